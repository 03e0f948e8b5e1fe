/*
 * Checks that the bundled manual PDF is copied byte for byte to external storage when the app
 * starts and is shown with its page count. It also checks that, with the copy deleted and the
 * storage permission denied, opening the screen requests the permission and reports the manual
 * missing. Two Robolectric shadows replace PdfRenderer and its Page: the renderer counts page
 * objects in the file's bytes, and each page has a fixed size and draws nothing, which is all the
 * viewer's page number and buttons need.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 16 (issue 6): the manual is copied to external storage and shown, or reported missing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManualViewerTest.ShadowPdfRenderer.class, ManualViewerTest.ShadowPage.class})
public class ManualViewerTest {

    /**
     * Robolectric has no PdfRenderer shadow and Android 15's fails in its constructor under it:
     * this one reads the file and counts its /Type/Page objects; its pages draw nothing.
     */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * Set by the constructor and returned by getPageCount; it stays zero for a file with no
         * page object.
         */
        private int pageCount;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // The whole descriptor is read into memory first, so the count covers every object in
            // the file.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read reports the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) pdf.write(buffer, 0, n);
            // ISO-8859-1 maps each byte to one char, so binary streams cannot break the text; the
            // lookahead skips the /Type /Pages tree node. For example "/Type /Page" counts once
            // and "/Type/Pages" not at all.
            Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1));
            while (page.find()) pageCount++;
            // A file without pages fails with IOException, as PdfRenderer's constructor does for
            // input that is not a PDF.
            if (pageCount == 0) throw new IOException("not a PDF");
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Any index gives a new Page that ShadowPage handles; the index is not checked against
            // pageCount.
            return Shadow.newInstanceOf(PdfRenderer.Page.class);
        }

        @Implementation
        protected void close() {
        }
    }

    /** A US Letter page (the size the placeholder manual gives) that draws nothing. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected int getWidth() {
            // 612 by 792 points is 8.5 by 11 inches at 72 points per inch.
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void copiedManualIsShownAndAMissingOneReported() throws Exception {
        AppDriver app = new AppDriver();
        // Asserted before the manual screen opens, so the copy must already exist once the app has
        // started.
        File manual = new File(Environment.getExternalStorageDirectory(), "Draverel Data/UDL2-MAN-001-201.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/UDL2-MAN-001-201.pdf")), Files.readAllBytes(manual.toPath()));
        app.open(R.id.menu_manual);
        // One page object in the file gives "Page 1 of 1", and with no second page the next button
        // is disabled.
        assertEquals("Page 1 of 1", ((TextView) app.navMenu.findViewById(R.id.manualPageNumber)).getText().toString());
        assertFalse(app.navMenu.findViewById(R.id.nextPageBtn).isEnabled());

        // The storage permission refused: the copy asks for it and the screen says the manual is missing.
        app.open(R.id.menu_bluetooth_connection);
        // Deleting the copy makes the next open copy again, and that copy now meets the denied
        // permission.
        assertTrue(manual.delete());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.open(R.id.menu_manual);
        // Asking for the permission comes first; the missing note follows.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.navMenu).getLastRequestedPermission().requestedPermissions[0]);
        AppDriver.waitFor("the missing note", () -> app.dialog("kOkayScreenTag") != null, 5000);
        ShadowAlertDialog note = shadowOf((AlertDialog) app.dialog("kOkayScreenTag"));
        assertEquals("Manual", note.getTitle().toString());
        assertTrue(note.getMessage().toString().startsWith("The manual was not found."));
        // Without the permission the file is not written again.
        assertFalse(manual.exists());
        app.answer("kOkayScreenTag", true); // OK lets the next note show (OkayScreen's flag is static)
    }
}

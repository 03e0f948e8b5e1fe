/*
 * Exercises Save, Load and Email of a configuration file from the configuration screen on a
 * connected unit. The system document picker is answered through Robolectric's shadow activity,
 * and each outcome is read from the okay dialog's text. Save writes composeConfigData's bytes to a
 * temp file through a registered content-resolver stream, and loading that file restores them. A
 * file with one flipped bit, a file over 100 KiB and a cancelled pick are each reported and leave
 * the parameters alone. Email passes the picked document, or a file in the app's configuration
 * folder as a file-provider URI, to an ACTION_SEND intent with read permission.
 */
package com.draverel.udl2config;

import static com.draverel.udl2config.ConfigurationTest.click;
import static com.draverel.udl2config.ConfigurationTest.openRow;
import static com.draverel.udl2config.ConfigurationTest.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Save, Load and Email of a .cfg file (GUIDE job 11) from the configuration list's last row; the
 * system document picker is answered as a user's pick would be.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFileTest {

    /** Answers the picker the app started with uri (null: the user backed out). */
    static void pick(AppDriver app, String action, Uri uri) {
        ShadowActivity activity = shadowOf(app.navMenu);
        // This takes the request off the queue, so each call answers the next request the app
        // started, in order.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // A null uri is sent as RESULT_CANCELED with no data; otherwise RESULT_OK carries the uri
        // as the intent's data, and the idle after it lets the app handle the result.
        activity.receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        app.idle();
    }

    /** The okay dialog's title and message, then closes it. */
    static String okay(AppDriver app) {
        AppDriver.waitFor("the okay dialog", () -> app.dialog("kOkayScreenTag") != null, 5000);
        // Returns only the text of the message view, then presses the positive button so a later
        // dialog can show.
        String text = ((TextView) app.dialog("kOkayScreenTag").findViewById(android.R.id.message)).getText().toString();
        app.answer("kOkayScreenTag", true);
        return text;
    }

    @Test
    public void saveLoadAndEmailAConfigurationFile() throws Exception {
        AppDriver app = new AppDriver().connect();
        ConfigurationView screen = (ConfigurationView) openRow(app, ConfigurationTest.FILES);
        // Both edits make the saved bytes differ from what the unit reported, so a later load can
        // be recognised.
        params().minimumEHPE = 42;
        params().notes[0] = 'N';
        byte[] saved = MBP_STRUCTS.udl2Status.composeConfigData();

        File dir = Files.createTempDirectory("cfg").toFile();
        File file = new File(dir, "site.cfg");
        // The phone's storage side of the picked document (Robolectric can't close a real one).
        shadowOf(app.navMenu.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            // A new stream on the temp file is opened each time the app asks; the IOException is
            // rethrown unchecked because a supplier cannot throw checked exceptions.
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        click(screen, R.id.saveConfigurationToFile);
        // Peeking leaves the request queued for pick; the suggested name carries the unit's serial
        // number 4521 padded to six digits.
        ShadowActivity.IntentForResult request = shadowOf(app.navMenu).peekNextStartedActivityForResult();
        assertEquals("udl2_004521.cfg", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        pick(app, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file));
        assertEquals("Saved the uDL2 config file site.cfg", okay(app));
        // The file must match byte for byte: magic key, version key, then the parameter block with
        // its FCS16.
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));

        // Loading the file brings the saved edits back.
        params().minimumEHPE = 7;
        // minimumEHPE was set to 7 first, so matching saved afterwards shows that the load
        // replaced the parameters.
        click(screen, R.id.loadConfigurationFromFile);
        pick(app, Intent.ACTION_GET_CONTENT, Uri.fromFile(file));
        assertTrue(okay(app).startsWith("Loaded the uDL2 config file"));
        assertArrayEquals(saved, MBP_STRUCTS.udl2Status.composeConfigData());

        // A damaged file, one too large and a cancelled pick are reported and change nothing.
        params().minimumEHPE = 7;
        // Offset 100 lies inside the parameter block, past the 8 key bytes, so the block's FCS16
        // check fails and loading reports a parse error.
        saved[100] ^= 1;
        File damaged = new File(dir, "damaged.cfg");
        Files.write(damaged.toPath(), saved);
        click(screen, R.id.loadConfigurationFromFile);
        pick(app, Intent.ACTION_GET_CONTENT, Uri.fromFile(damaged));
        assertTrue(okay(app).startsWith("Unable to parse the configuration file"));
        File large = new File(dir, "large.cfg");
        // 100 * 1024 + 1 = 102401 bytes; this is reported as a read error, not a parse error.
        Files.write(large.toPath(), new byte[100 * 1024 + 1]);
        click(screen, R.id.loadConfigurationFromFile);
        pick(app, Intent.ACTION_GET_CONTENT, Uri.fromFile(large));
        assertTrue(okay(app).startsWith("Unable to read the configuration file"));
        click(screen, R.id.loadConfigurationFromFile);
        // A null uri makes pick send RESULT_CANCELED.
        pick(app, Intent.ACTION_GET_CONTENT, null);
        assertTrue(okay(app).startsWith("Unable to load the file"));
        // 7 was set before the three failed loads, so it is still 7 only if none of them replaced
        // the parameters.
        assertEquals(7, params().minimumEHPE);

        // Email: the picked file goes to a share intent, with read access for the mail app.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // A mail activity accepting ACTION_SEND with content URIs gives the share intent something
        // to resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.navMenu.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.navMenu.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/site.cfg");
        click(screen, R.id.emailConfiguration);
        pick(app, Intent.ACTION_GET_CONTENT, document);
        // The share intent the app starts after the pick; its subject is built from the picked
        // document's file name.
        Intent mail = shadowOf(app.navMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(document, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("uDL2 Configuration site.cfg", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read flag lets the receiving mail app open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Android 9 and older hand over a file of the app's own folder: it goes as the app's
        // content URI, with read access too.
        IntentFilter anyFile = new IntentFilter(Intent.ACTION_SEND);
        anyFile.addCategory(Intent.CATEGORY_DEFAULT);
        anyFile.addDataType("*/*");
        // This filter accepts any data type, so the file-provider share below also resolves to the
        // mail activity.
        shadowOf(app.navMenu.getPackageManager()).addIntentFilterForActivity(mailApp, anyFile);
        File folder = new File(Environment.getExternalStorageDirectory(), Configurations.CONFIG_FOLDER_NAME);
        folder.mkdirs();
        File own = new File(folder, "site.cfg");
        Files.write(own.toPath(), saved);
        // Called directly with a file URI in the configuration folder; the expected stream maps it
        // to the file provider's configurations path under the same name.
        screen.onSendEmail(ConfigurationCallbackErrors.Success, "site", Uri.fromFile(own));
        mail = shadowOf(app.navMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.draverel.udl2config.fileprovider/configurations/site.cfg", stream.toString());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}

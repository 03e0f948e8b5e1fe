package com.draverel.udl2config;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Shows the manual that NavMenu.createManualFile copies to external storage, one page at a time.
 */
public class ManualViewer extends ViewContainer {
    private static final String TAG = "ManualViewer";

    private AppCompatImageView manualPage;
    private AppCompatTextView manualPageNumber;
    private AppCompatButton previousPageBtn;
    private AppCompatButton nextPageBtn;
    private PdfRenderer pdfRenderer;
    private int pageIndex = 0;

    public ManualViewer() {
        Log.d(TAG, "Manual Viewer View");
    }

    public static ManualViewer newInstance() {
        return new ManualViewer();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.manual_viewer_view, container, false);

        manualPage = mRootView.findViewById(R.id.manualPage);
        manualPageNumber = mRootView.findViewById(R.id.manualPageNumber);
        previousPageBtn = mRootView.findViewById(R.id.previousPageBtn);
        nextPageBtn = mRootView.findViewById(R.id.nextPageBtn);

        addClickListeners(mRootView, R.id.manual_viewer_view);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same path createManualFile writes; it is missing when the storage permission was
        // refused.
        File manualFile = new File(Environment.getExternalStorageDirectory(), "Draverel Data/UDL2-MAN-001-201.pdf");
        if (!manualFile.exists()) {
            okayScreen.start("Manual", "The manual was not found. Please allow this app to write to the STORAGE of your device and open the Manual again.");
            return;
        }
        try {
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(manualFile, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Log.e(TAG, "Unable to open the manual: " + e.getLocalizedMessage());
            okayScreen.start("Manual", "Unable to open the manual.");
            return;
        }
        showPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
    }

    /**
     * Renders the current page as wide as the screen. The buttons start disabled in the layout and
     * are enabled here only where another page exists.
     */
    private void showPage() {
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
        int width = getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
        // Pages render onto a transparent bitmap, so it is filled white first.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();

        manualPage.setImageBitmap(bitmap);
        manualPageNumber.setText(String.format(Locale.ENGLISH, "Page %d of %d", pageIndex + 1, pdfRenderer.getPageCount()));
        previousPageBtn.setEnabled(pageIndex > 0);
        nextPageBtn.setEnabled(pageIndex < pdfRenderer.getPageCount() - 1);
    }

    @Override
    public void onClick(View v) {
        if (pdfRenderer == null) {
            return;
        }

        if (v == previousPageBtn && pageIndex > 0) {
            pageIndex--;
        } else if (v == nextPageBtn && pageIndex < pdfRenderer.getPageCount() - 1) {
            pageIndex++;
        }
        showPage();
    }

    @Override
    public void updateUI() {
        // The manual needs no unit, so only the title is set here; pages are drawn by showPage.
        setTitle(R.string.title_manual);
    }
}

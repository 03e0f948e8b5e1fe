/*
 * Shows one-button alert dialogs, with an optional title and message, through a FragmentManager,
 * and lets only one exist at a time. start() checks a static AtomicBoolean shared by all instances
 * and also looks up the fragment tag. If neither finds a dialog, it sets the flag and commits a
 * transaction that adds an OkayScreenDialogFragment. The fragment builds the AlertDialog and keeps
 * its text across recreation in the saved-state Bundle. It clears the shared flag when OK is
 * pressed or the dialog is dismissed, so the next start() call can show a new dialog.
 */
package com.draverel.udl2config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.atomic.AtomicBoolean;

class OkayScreen {
    private static final String TAG = OkayScreen.class.getSimpleName();
    /**
     * Fragment tag under which the dialog is added and later looked up; it differs from TAG, which
     * only labels log lines.
     */
    private static final String OKAYSCREEN_TAG = "kOkayScreenTag";
    private final FragmentManager mFragmentManager;

    /**
     * Static, so every OkayScreen sees it; start() sets it and closing the dialog, by OK, back or
     * a touch outside, clears it.
     */
    private static AtomicBoolean isShowing = new AtomicBoolean(false);

    /**
     * Holds the title and message in plain fields that newInstance() sets. When the system
     * recreates the fragment, these fields start out null and are refilled from the saved Bundle.
     */
    public static class OkayScreenDialogFragment extends DialogFragment {
        private String mMessage;
        private String mTitle;

        public static OkayScreenDialogFragment newInstance(String title, String message) {
            OkayScreenDialogFragment frag = new OkayScreenDialogFragment();
            frag.mMessage = message;
            frag.mTitle = title;

            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("Message", mMessage);
            outState.putString("Title", mTitle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A null Bundle means a fresh instance whose fields newInstance() already set;
            // otherwise missing keys fall back to empty strings.
            if (savedInstanceState != null) {
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (mMessage != null && !mMessage.isEmpty()) {
                builder.setMessage(mMessage);
            }
            if (!mTitle.isEmpty()) {
                builder.setTitle(mTitle);
            }
            builder.setPositiveButton(R.string.ok, (dialog, which) -> isShowing.set(false));

            return builder.create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            isShowing.set(false);
        }
    }

    OkayScreen(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Both checks are needed: commit() only schedules the transaction, so just after one call the
     * tag lookup can still return null while the flag is already true.
     */
    synchronized void start(String title, String msg) {
        if (isShowing.get() || mFragmentManager.findFragmentByTag(OKAYSCREEN_TAG) != null) {
            Log.w(TAG, "Okay screen already exists, returning");
            return;
        }

        isShowing.set(true);
        OkayScreenDialogFragment newOkayScreen = OkayScreenDialogFragment.newInstance(title, msg);
        FragmentTransaction newOkayScreenTransaction = mFragmentManager.beginTransaction();
        newOkayScreenTransaction.add(newOkayScreen, OKAYSCREEN_TAG).show(newOkayScreen).commit();

        Log.i(TAG, "Start OkayScreen, title = \"" + title + "\", message = \"" + msg + "\"");
        if (msg == null) {
            Log.d(TAG, "ERROR!");
        }
    }
}

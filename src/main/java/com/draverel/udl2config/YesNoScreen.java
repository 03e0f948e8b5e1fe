package com.draverel.udl2config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Displays a small window with the given message and two buttons labeled Yes and No.
 */
class YesNoScreen {
    private static final String TAG = "YesNoScreen";
    private final FragmentManager mFragmentManager;

    YesNoScreen (FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Shows the YesNoScreen Dialog on the screen.
     *
     * @param strTitle Title of the YesNoScreen.
     * @param strMessage Message of the YesNoScreen.
     */
    public void start (String strTitle, String strMessage) {
        YesNoScreenDialogFragment frag = YesNoScreenDialogFragment.newInstance (strTitle, strMessage);
        // Each call adds a new fragment under the same tag. commit() throws if it runs after the
        // host has saved its state.
        mFragmentManager.beginTransaction().add(frag, "YesNoScreen").show(frag).commit();
        Log.i(TAG, "Start YesNoScreen, title = \"" + strTitle + "\", message = \"" + strMessage + "\"");
    }

    /**
     * Shows a dialog asking the user to confirm an action.
     */
    public static class YesNoScreenDialogFragment extends DialogFragment {
        private String mMessage;
        private String mTitle;

        /**
         * Used to send a notification back to the activity after the user responds.
         */
        public interface YesNoScreenListener {
            /**
             * Called when the user touches a button in the Dialog.
             * @param bYesSelected True if Yes was pressed, false if No
             * @param strTitle The "Title" that was passed to the constructor.
             */
            void onSelected(boolean bYesSelected, String strTitle);
        }

        static public YesNoScreenDialogFragment newInstance (String strTitle, String strMessage) {
            // Values are kept in fields, not arguments. After recreation they come back only
            // through onSaveInstanceState and onCreateDialog.
            YesNoScreenDialogFragment frag = new YesNoScreenDialogFragment(); // required zero argument constructor
            frag.mMessage = strMessage;
            frag.mTitle = strTitle;

            return frag;
        }

        @Override public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("Message", mMessage);
            outState.putString("Title", mTitle);
        }

        @Override public Dialog onCreateDialog(Bundle savedState) {
            if ( savedState != null ) {
                mMessage = savedState.getString("Message", ""); // only restore if not null, or we'll erase locally set values
                mTitle = savedState.getString("Title", ""); // only restore if not null, or we'll erase locally set values
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Title and message must be non-null; an empty string leaves that part off the dialog.
            if ( !mMessage.isEmpty() )
                builder.setMessage (mMessage);
            if ( !mTitle.isEmpty() )
                builder.setTitle (mTitle);

            if ( (getActivity()) != null ) {
                // The host activity must implement YesNoScreenListener. The title is passed back
                // so the listener can tell which question was answered, so each question needs a
                // distinct title.
                builder.setPositiveButton(R.string.yes,
                        (dialogInterface, i) -> ((YesNoScreenListener) getActivity()).onSelected(true, mTitle));

                builder.setNegativeButton(R.string.no,
                        (dialogInterface, i) -> ((YesNoScreenListener) getActivity()).onSelected(false, mTitle));
            }

            return builder.create();
        }
    }
}

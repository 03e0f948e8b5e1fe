/*
 * Replaces in-place editing of AppCompatEditText fields with a popup dialog of numeric entry
 * fields. The overriding addClickListeners walks the view tree and gives each edit text a focus
 * listener. When such a field gains focus, onFocusChange opens showTextDialog with the field's
 * text and cursor position. On Save & Close the subclass's textChangedAction receives the
 * sanitized text, then the keyboard is hidden and updateUI runs. The multi-field showTextDialog
 * gives each EditText its row index as its view id, and the buttons and listeners find the fields
 * again by those ids.
 */
package com.draverel.udl2config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;

/********************************************************************************************
 *                                         Class ViewContainerKeyboard                        *
 ********************************************************************************************/

public abstract class ViewContainerKeyboard extends ViewContainer implements View.OnFocusChangeListener {
    private static final String TAG = "ViewContainerKeyboard";

    /**
     * Set when a dialog is built, and reset to null by the Close button or by a save whose
     * saveAndClose returns false.
     */
    protected Dialog mDialog;

    /**
     * Passed as the dismiss listener by onFocusChange, so closing the field's dialog hides the
     * keyboard and moves focus away.
     */
    DialogInterface.OnDismissListener mOnDismissListener = dialog -> clearKeyboard();

    // Called when the State of any AppCompatCheckBox, SwitchCompat or any other CompoundButton changes
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Sends switch and checkbox changes through the subclass's onClick, so it handles them the
        // same way as button presses.
        onClick(compoundButton);
    }

    // Hides the Android Keyboard, if it is showing, and moves focus to R.id.sub_content_frame.
    public void clearKeyboard() {
        // A fragment that is not attached has no activity or context, so there is nothing to hide.
        if ( (getActivity() == null) || (getContext() == null) )
            return;

        // The sub content frame supplies the view passed for hiding the keyboard, then takes focus
        // away from the edit text that opened the dialog.
        MBP_STRUCTS.hideKeyboardFrom(getContext(), getActivity().findViewById(R.id.sub_content_frame));
        getActivity().findViewById(R.id.sub_content_frame).requestFocus();
    }

    /**
     * Extends ViewContainer in that it checks for AppCompatEditText fields and handles them differently than other controls
     *
     * Adds click listeners for controls with the given root.
     *
     * @param rootViewId The resource id of the root view. If no such view is found nothing will be set and
     *                   the method returns.
     */
    @Override
    public void addClickListeners (View view, int rootViewId) {
        ViewGroup rootView;

        if ( (rootView = view.findViewById(rootViewId)) == null ) {
            return;
        }

        for (int i = 0; i < rootView.getChildCount(); i++) {
            // The order of checks matters: RadioGroup and the edit text come before the general
            // ViewGroup case, so they get listeners and are not recursed into. A child group with
            // no id is looked up as NO_ID, findViewById returns null and that branch is skipped.
            if (rootView.getChildAt(i) instanceof AppCompatButton) {
                rootView.getChildAt(i).setOnClickListener(this);
            } else if (rootView.getChildAt(i) instanceof ImageButton) {
                rootView.getChildAt(i).setOnClickListener(this);
            } else if (rootView.getChildAt(i) instanceof SwitchCompat) {
                ((SwitchCompat) rootView.getChildAt(i)).setOnCheckedChangeListener(this);
            } else if (rootView.getChildAt(i) instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) rootView.getChildAt(i)).setOnCheckedChangeListener(this);
            } else if ( rootView.getChildAt(i) instanceof RadioGroup ) {
                RadioGroup radioGroup = (RadioGroup) (rootView.getChildAt(i));
                // The checked button is looked up in mRootView, not in rootView; after the check
                // is cleared the id is -1 and onClick receives null.
                radioGroup.setOnCheckedChangeListener((radioGroup1, i1) -> onClick(mRootView.findViewById(radioGroup1.getCheckedRadioButtonId())));
            } else if ( rootView.getChildAt(i) instanceof AppCompatEditText ) {
                // Edit texts react to gaining focus rather than to clicks, so reaching a field by
                // any means opens the dialog.
                rootView.getChildAt(i).setOnFocusChangeListener(this);
            } else if (rootView.getChildAt(i) instanceof ViewGroup) {
                addClickListeners (rootView.getChildAt(i), rootView.getChildAt(i).getId());
            }
        }
    }

    // Shows the text dialog when an AppCompatEditText gets focus
    @Override
    public void onFocusChange(View view, boolean bHasFocus) {
        // Acts only when focus is gained and the fragment is attached and not being removed;
        // losing focus does nothing.
        if ( bHasFocus && isAdded() && !isRemoving() && view instanceof AppCompatEditText ) {
            String strTitle = getDialogTitle(view);
            AppCompatEditText editText = (AppCompatEditText) view;
            // The cursor starts at the field's selection end, and sanitizeData passes the text
            // through unchanged.
            showTextDialog(strTitle, editText.getText().toString(), editText.getSelectionEnd(), mOnDismissListener, new TextDialogInterface() {
                @Override
                public boolean saveAndClose(String[] strText) {
                    textChangedAction(view, strText[0]);
                    clearKeyboard();
                    updateUI();
                    // Returning false makes the dialog dismiss itself after the save.
                    return false;
                }
                @Override
                public void close() { }
                @Override
                public String sanitizeData(String strText, int nWhichField) { return strText; }
            });
            Log.d(TAG, "showing text dialog");
        }
    }

    public abstract String getDialogTitle(View view);

    public abstract void textChangedAction(View view, String strText);

    /**
     * Fields are identified by index: sanitizeData gets the index as nWhichField, and saveAndClose
     * returns true to keep the dialog open with the sanitized values written back.
     */
    interface TextDialogInterface {
        void close ();
        String sanitizeData(String strText, int nWhichField);
        boolean saveAndClose (String[] strText);
    }

    public void showTextDialog(String title, String text, int selectionStart, DialogInterface.OnDismissListener onDismiss, TextDialogInterface onCloseClick) {
        // Wraps a single value in one-element arrays; the empty label causes its label view to be
        // hidden.
        showTextDialog( title, new String[]{""}, new String[]{text}, selectionStart, onDismiss, onCloseClick );
    }

    /**
     * Posted so the selection is set after the text is in place; a selection beyond the text is
     * skipped, e.g. 5 on "12" does nothing instead of making setSelection throw.
     */
    private static class TextEntrySetSelection implements Runnable {
        private final AppCompatEditText value;
        private final int selection;

        TextEntrySetSelection (AppCompatEditText value, int selection) {
            this.value = value;
            this.selection = selection;
        }

        @Override
        public void run() {
            if (value.length() >= selection) {
                value.setSelection(selection);
            }
        }
    }

    /**
     * Runs on both gaining and losing focus, rewriting the field with its sanitized text; the view
     * id is the field index.
     */
    private static class TextEntryOnFocusChangeListener implements View.OnFocusChangeListener {
        private final TextDialogInterface dialogInterface;

        TextEntryOnFocusChangeListener(TextDialogInterface dialogInterface) {
            this.dialogInterface = dialogInterface;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            AppCompatEditText editText = (AppCompatEditText)view;
            editText.setText( dialogInterface.sanitizeData(editText.getText().toString(), view.getId() ) );
        }
    }

    private static class TextEntryOnEditorActionListener implements TextView.OnEditorActionListener {
        private final TextDialogInterface dialogInterface;
        private final String[] labels;
        private final AppCompatButton saveAndCloseButton;

        TextEntryOnEditorActionListener(TextDialogInterface dialogInterface, String[] labels, AppCompatButton saveAndCloseButton) {
            this.dialogInterface = dialogInterface;
            this.labels = labels;
            this.saveAndCloseButton = saveAndCloseButton;

        }

        @Override
        public boolean onEditorAction(TextView textView, int selection, KeyEvent keyEvent) {

            textView.setText( dialogInterface.sanitizeData(textView.getText().toString(), textView.getId()) );
            // Ids equal row indexes, so with three labels the last field has id 2 and pressing
            // return there presses Save & Close.
            if ( textView.getId() == labels.length-1 ) // pressing return on the last field acts like pressing the "Save & Close" button (only works if the last field has focus)
                saveAndCloseButton.callOnClick();
            return false; // Returning true would consume the action.

        }
    }

    /**
     * Shows a dialog with several fields, instead of only one field.
     */
    public void showTextDialog(String szTitle, String[] labels, String[] text, int selectionStart, DialogInterface.OnDismissListener onDismiss, TextDialogInterface onCloseClick) {
        // Mismatched label and text arrays open no dialog.
        if (labels.length != text.length) {
            return;
        }

        if ( getContext() == null )
            return;

        Dialog dialog = new Dialog(getContext());
        mDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.textbox);

        AppCompatTextView title = dialog.findViewById(R.id.textboxTitle);
        title.setText(szTitle);

        LinearLayoutCompat textEntryFrame = dialog.findViewById(R.id.textEntryFrame);
        AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);
        AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < labels.length; i++) {
            View view = layoutInflater.inflate(R.layout.text_entry, textEntryFrame, false);

            AppCompatTextView label = view.findViewById(R.id.label);
            label.setVisibility(labels[i].isEmpty() ? View.GONE : View.VISIBLE);
            label.setText(labels[i]);

            AppCompatEditText editText = view.findViewById(R.id.editText);
            editText.setText(text[i]);
            // Every field accepts signed decimal numbers only, whatever the caller passes.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // The save button and the editor listener depend on these ids 0 to n-1 to read the
            // fields back.
            editText.setId(i); // Used to identify the view we're calling on.
            editText.setOnFocusChangeListener(new TextEntryOnFocusChangeListener(onCloseClick));
            editText.setOnEditorActionListener(new TextEntryOnEditorActionListener(onCloseClick, labels, saveAndCloseButton));

            textEntryFrame.addView(view);

            if (i == 0) { // place the cursor in the first EditText
                // Only the first field gets the caller's cursor position.
                editText.post(new TextEntrySetSelection(editText, selectionStart));
            }
        }

        // can't pass 'this' here since it's not defined as a DialogInterface
        dialog.setOnDismissListener(onDismiss);

        // Close discards the entered text; the dismiss listener set above still runs.
        closeButton.setOnClickListener(view -> {
            onCloseClick.close();
            dialog.dismiss();
            mDialog = null;
        });

        saveAndCloseButton.setOnClickListener(view -> {

            // Each value is sanitized with its index before saveAndClose sees it, e.g. row 1 is
            // sanitized with nWhichField 1.
            String[] strText = new String[labels.length];

            for (int i = 0; i < labels.length; i++) {
                strText[i] = onCloseClick.sanitizeData( ((AppCompatEditText)dialog.findViewById(i)).getText().toString(), i);
            }

            // False means success and closes the dialog.
            if ( onCloseClick.saveAndClose( strText ) == false ) {
                dialog.dismiss();
                mDialog = null;
            } else { // there's an error, update the contents which may have been altered
                // True keeps the dialog open and writes the sanitized values back, so the user
                // sees what was altered.
                for (int i = 0; i < labels.length; i++) {
                    AppCompatEditText editText = dialog.findViewById(i);
                    if ( editText != null )
                        editText.setText(strText[i]);
                }
            }
        });

        // The dialog is shown only when it has a window, with the soft keyboard forced visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }
}

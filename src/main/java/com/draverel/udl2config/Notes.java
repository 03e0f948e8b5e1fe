/*
 * Edits the free-text notes stored in udl2Status.paramData.notes. updateNotes copies the edit text
 * into a fixed 105-byte buffer with line breaks flattened to spaces and the last byte zeroed. It
 * runs on any touch of the root view and when the view is destroyed. updateUI writes the stored
 * notes back into the edit text, so the text has to be stored before clearKeyboard repaints the
 * field.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

public class Notes extends ViewContainer {
    private final static String TAG = Notes.class.getSimpleName();

    @Override
    public final String getTAG() {
        return TAG;
    }
    AppCompatEditText notesEditText;

    public static Notes newInstance() {
        return new Notes();
    }
    public Notes() {
        super();
        Log.d(TAG, "Notes View");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.notes_view, container, false);
        mRootView.setOnTouchListener(this::onTouch);
        notesEditText = mRootView.findViewById(R.id.notesEditText);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The notes are saved before leaving so that edits made without a later touch are not
        // lost.
        updateNotes();
        clearKeyboard();
    }
    public void clearKeyboard() {
        if (getActivity() == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Moving focus to the frame takes it away from the edit text before the keyboard is
        // hidden.
        View frame = getView().findViewById(R.id.sub_content_frame);
        frame.requestFocus();
        MBP_STRUCTS.hideKeyboardFrom(context, getActivity().getCurrentFocus());
        // This repaint overwrites the edit text from paramData, so callers must store any typed
        // text before calling this method.
        updateUI();
    }
    public void updateNotes() {
        // Index 104 is written below, so the padded buffer holds at least 105 bytes.
        byte[] txt = MBP_STRUCTS.paddedArray(notesEditText.getText().toString().getBytes(), 105);

        // replace line breaks with spaces
        for (int i = 0; i < txt.length; i++) {
            // Carriage returns and line feeds become spaces, so the notes are stored as one line.
            if (txt[i] == 0xA || txt[i] == 0xD) {
                txt[i] = 0x20;
            }
        }
        // The final byte is forced to zero, so the stored text always ends with a terminator even
        // when the input fills the buffer.
        txt[104] = 0;
        udl2Status.paramData.notes = txt;
        clearKeyboard();
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_notes);
        if (mBTService == null) {
            return;
        }
        notesEditText.setText(MBP_STRUCTS.toString(udl2Status.paramData.notes));
    }

    /**
     * Returning true consumes the touch after the notes are saved.
     */
    private boolean onTouch(View v, MotionEvent e) {
        updateNotes();
        return true;
    }
}

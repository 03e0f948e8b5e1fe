/*
 * Shows a screen with two device commands, reboot and set clock, each confirmed through a yes/no
 * dialog first. onClick builds the prompt and opens the dialog under a title from getDialogTitle.
 * onSelected compares the title it gets back against those same titles to pick the command. Reboot
 * runs on a background thread: two generic sends, a pause scaled by storage use, then repeated
 * pings until the unit answers.
 */
package com.draverel.udl2config;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class uDL2Commands extends ViewContainer implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {
    private static final String TAG = "uDL2Commands";

    private AppCompatButton rebootBtn;
    private AppCompatButton setUdl2ClockBtn;

    public uDL2Commands() {
        Log.d(TAG, "uDL2 Commands View");
    }
    public static uDL2Commands newInstance() {
        return new uDL2Commands();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.commands_view, container, false);

        rebootBtn = mRootView.findViewById(R.id.rebootBtn);
        setUdl2ClockBtn = mRootView.findViewById(R.id.setUdl2ClockBtn);

        // Registers this class's onClick for the inflated buttons, so the view equality checks in
        // onClick depend on the fields set just above.
        addClickListeners(mRootView, R.id.commands_view);

        return mRootView;
    }

    @Override
    public void onClick(View view) {
        // Without a service neither command can run, so clicks are ignored and no dialog opens.
        if (mBTService == null) {
            return;
        }

        if (view == rebootBtn) {
            String title = getDialogTitle(0);
            String msg = "Are you sure you want to reboot the uDL2?";
            yesNoScreen.start(title, msg);
        }

        if (view == setUdl2ClockBtn) {
            long currentTime = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
            // The formatter is a shared static, so its time zone is set on each click to show the
            // prompt in the device's local zone.
            MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());
            String msg = String.format(Locale.ENGLISH, "Are you sure you want to set the uDL2 clock to %s?",
                    MBP_STRUCTS.dateFormat.format(currentTime));
            yesNoScreen.start(getDialogTitle(1), msg);
        }
    }

    @Override
    public void updateUI() {
        // The title is set before the null check, so it appears even when no service is bound.
        setTitle(R.string.title_UDL2_commands);

        if (mBTService == null) {
            return;
        }

        enableControls(mBTService.isConnected());
    }

    @Override
    public void onSelected(boolean selected, String title) {
        if (selected) {
            // Dialog titles double as command identifiers, so they must match what onClick passed
            // to the dialog.
            if (getDialogTitle(0).equals(title)) {
                AsyncTask.execute(() -> {
                    BusyScreen.update("Rebooting...", 35);
                    // A true result from either call leads to the error message and ends the
                    // attempt.
                    if (mBTService.mMbp.SendWaitGeneric((byte) 0, (byte) 16, (byte) 1)) {
                        MBP_STRUCTS.SendError(getContext(), "Unable to Reboot unit");
                    } else if (mBTService.mMbp.SendWaitGeneric((byte) 10, (byte) 16, (byte) 1)) {
                        MBP_STRUCTS.SendError(getContext(), "Unable to Reboot unit");
                    } else {
                        // The reboot takes longer the more storage is in use
                        long waitTime = 4 + (long) (((udl2Status.storageUsedBytes / (float) udl2Status.storageTotalBytes) * 30));
                        SystemClock.sleep(waitTime * 1000);
                        boolean success = false;
                        // The break at 60 caps the loop at 60 pings, each followed by a wait with
                        // a limit of 500.
                        for (int i = 0; i <= 60; i++) {
                            if (i == 60) {
                                break;
                            }
                            BusyScreen.update("Rebooting...", 5);
                            Mbp.MbpError error = mBTService.mMbp.SendGeneric((byte) 0);
                            // A ping that cannot be sent ends the attempt at once rather than
                            // retrying.
                            if (error != Mbp.MbpError.Success) {
                                MBP_STRUCTS.SendError(getContext(), "Unable to send ping to uDL2");
                                return;
                            }
                            if (mBTService.mMbp.MessageWait((byte) -128, 500) == Mbp.MbpError.Success) {
                                success = true;
                                break;
                            }
                        }
                        if (!success) {
                            MBP_STRUCTS.SendError(getContext(), "Unable to reconnect with the uDL2.");
                        } else {
                            // After the unit answers, the initial read is run again.
                            mBTService.mMbp.InitialReadTask();
                        }
                    }
                });
            } else if (getDialogTitle(1).equals(title)) {
                mBTService.mMbp.SendSetRtc();
                mBTService.mMbp.SendWaitGenericTask((byte) 22);
                okayScreen.start("Success", "Set uDL2 Clock.");
            }
        }
        // Runs for every answer, including No, so the buttons reflect the current connection
        // state.
        updateUI();
    }

    public String getDialogTitle(int index) {
        switch (index) {
            case 0:
                return "Reboot";
            case 1:
                return "Set uDL2 Clock";
            default:
                // Any index other than 0 or 1 gives an empty title.
                return "";
        }
    }
}

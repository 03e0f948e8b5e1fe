/*
 * Lets the user toggle two firmware update prompt preferences held in the shared udl2Status. A
 * click on either switch copies its checked state into udl2Status and broadcasts a save request.
 * updateUI draws the switches back from udl2Status. While no service is bound, both do nothing
 * beyond setting the title.
 */
package com.draverel.udl2config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Screen with the two firmware update prompt switches. A change is stored in udl2Status and
 * NavMenu saves it on ACTION_MBP_SAVE; NavMenu.load() brings it back at the next start.
 */
public class ApplicationSettings extends ViewContainer {
    private static final String TAG = "ApplicationSettings";

    private SwitchCompat promptUdl2FwUpdateSwitch;
    private SwitchCompat promptUdlbt1FwUpdateSwitch;

    public ApplicationSettings() {
        Log.d(TAG, "Application Settings View");
    }

    public static ApplicationSettings newInstance() {
        return new ApplicationSettings();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.application_settings_view, container, false);

        promptUdl2FwUpdateSwitch = mRootView.findViewById(R.id.promptUdl2FwUpdateSwitch);
        promptUdlbt1FwUpdateSwitch = mRootView.findViewById(R.id.promptUdlbt1FwUpdateSwitch);

        addClickListeners(mRootView, R.id.application_settings_view);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Without a bound service the click is ignored, so udl2Status stays unchanged and no save
        // is requested.
        if (mBTService == null) {
            return;
        }

        // Views are matched by identity against the switches found in onCreateView; a click on any
        // other view still reaches the save broadcast below.
        if (v == promptUdl2FwUpdateSwitch) {
            udl2Status.promptUdl2FwUpdate = promptUdl2FwUpdateSwitch.isChecked();
        } else if (v == promptUdlbt1FwUpdateSwitch) {
            udl2Status.promptUdlbt1FwUpdate = promptUdlbt1FwUpdateSwitch.isChecked();
        }
        MBP_STRUCTS.SendBroadcast(getContext(), "com.draverel.mbp.ACTION_MBP_SAVE");
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_application_settings);
        if (mBTService == null) {
            return;
        }

        // udl2Status is the source of truth: the switches are redrawn from it rather than kept
        // from the last click.
        promptUdl2FwUpdateSwitch.setChecked(udl2Status.promptUdl2FwUpdate);
        promptUdlbt1FwUpdateSwitch.setChecked(udl2Status.promptUdlbt1FwUpdate);
        // The switches are enabled only while the unit is connected.
        enableControls(mBTService.isConnected());
    }
}

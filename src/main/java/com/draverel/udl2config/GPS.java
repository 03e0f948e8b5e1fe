/*
 * Edits three configFlags bits and two EHPE numbers in the shared udl2Status.paramData. Switch
 * clicks set or clear a bit with MngFlag, and text edits parse a whole number into the matching
 * field. Each change calls updateUI, which redraws every control from paramData. With no bound
 * service, clicks and edits are ignored and updateUI only sets the title.
 */
package com.draverel.udl2config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

/**
 * Screen for the GPS settings: configFlags bits 64, 128 and 65536 and the two minimum EHPE fields
 * of udl2Status.paramData, the same values ConfigurationTableView compares for its GPS row.
 */
public class GPS extends ViewContainerKeyboard {
    private final static String TAG = GPS.class.getSimpleName();

    @Override
    public final String getTAG() {
        return TAG;
    }
    /**
     * Each switch stands for one bit of configFlags: 64, 128 and 65536, which are bits 6, 7 and
     * 16.
     */
    private SwitchCompat gpsFlag64Switch;
    private SwitchCompat gpsFlag128Switch;
    private SwitchCompat gpsFlag65536Switch;
    private AppCompatEditText minimumEhpe;
    private AppCompatEditText minimumEhpeWaitTime;

    public static GPS newInstance() {
        return new GPS();
    }
    public GPS() {
        super();
        Log.d(TAG, "GPS View");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.gps_view, container, false);
        gpsFlag64Switch = mRootView.findViewById(R.id.gpsFlag64Switch);
        gpsFlag128Switch = mRootView.findViewById(R.id.gpsFlag128Switch);
        gpsFlag65536Switch = mRootView.findViewById(R.id.gpsFlag65536Switch);
        minimumEhpe = mRootView.findViewById(R.id.minimumEhpeEditText);
        minimumEhpeWaitTime = mRootView.findViewById(R.id.minimumEhpeWaitTimeEditText);
        addClickListeners(mRootView, R.id.gps_view);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.gpsFlag64Switch:
                // MngFlag ORs in the bit when checked and masks it out when not, e.g. configFlags
                // 5 becomes 69 when this switch is turned on and returns to 5 when it is turned
                // off.
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 64, ((SwitchCompat) v).isChecked());
                break;
            case R.id.gpsFlag128Switch:
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 128, ((SwitchCompat) v).isChecked());
                break;
            case R.id.gpsFlag65536Switch:
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 65536, ((SwitchCompat) v).isChecked());
                break;
            default:
                Log.w(TAG, "Unknown item selected!");
                break;
        }
        // Redrawing from paramData keeps the switches matching the stored bits.
        updateUI();
    }

    @Override
    public String getDialogTitle(View v) {
        // Only text fields get a dialog title; other views get an empty string, as do unknown text
        // fields.
        if (!(v instanceof AppCompatEditText)) {
            return "";
        }
        switch (v.getId()) {
            case R.id.minimumEhpeEditText:
                return "Minimum EHPE (m)";

            case R.id.minimumEhpeWaitTimeEditText:
                return "Minimum EHPE Wait Time (s)";

            default:
                return "";
        }
    }

    // This is triggered when user actually changes a value in a text field
    @Override
    public void textChangedAction(View v, String newValue) {
        // Empty text and a missing service leave the stored values unchanged.
        if (mBTService == null || newValue.isEmpty()) {
            return;
        }

        // Text that does not parse is logged and the field is redrawn from the stored value.
        try {
            // Negative entries are clamped, so "-5" stores 0; text beyond int range throws and is
            // caught below.
            int val = Math.max(0, Integer.parseInt(newValue));
            // A parsed value for any other view is dropped.
            if (v == minimumEhpe) {
                udl2Status.paramData.minimumEHPE = val;
            } else if (v == minimumEhpeWaitTime) {
                udl2Status.paramData.minimumEHPEWaitTimeSec = val;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // Runs on both paths, so the field shows the stored value: 0 after "-5", or the old value
        // after text that failed to parse.
        updateUI();
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_gps);
        if (mBTService == null) {
            return;
        }
        gpsFlag64Switch.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 64));
        gpsFlag128Switch.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 128));
        gpsFlag65536Switch.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 65536));
        // Locale.ENGLISH keeps the digits ASCII so they parse back with Integer.parseInt.
        minimumEhpe.setText(String.format(Locale.ENGLISH, "%d", udl2Status.paramData.minimumEHPE));
        minimumEhpeWaitTime.setText(String.format(Locale.ENGLISH, "%d", udl2Status.paramData.minimumEHPEWaitTimeSec));
    }
}

/*
 * Edits device timing values held in udl2Status.paramData: a sampling period, an instant-off cycle
 * period, duration and holdoff, two sampling delays, and time-display flags. Each period is a
 * millisecond int shown on day, hour, minute and second NumberPickers grouped under a parent
 * layout. A wheel change goes to numberPickerListener, which finds the picker's group by searching
 * the view tree. It rebuilds the total from the stored value with the moved part replaced, clamps
 * it, writes it back and calls updateUI(), which redraws every control from paramData. Text
 * fields, the switch and the radio buttons take the same write-then-updateUI path, and all edits
 * are ignored while mBTService is null.
 */
package com.draverel.udl2config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import java.util.Locale;

public class SampleTiming extends ViewContainerKeyboard {
    private static final String TAG = SampleTiming.class.getSimpleName();

    private NumberPicker samplingHours;
    private NumberPicker samplingMins;
    private NumberPicker samplingSecs;
    private NumberPicker disconnectCycleDays;
    private NumberPicker disconnectCycleHours;
    private NumberPicker disconnectCycleMins;
    private NumberPicker disconnectCycleSecs;
    private NumberPicker disconnectDurationDays;
    private NumberPicker disconnectDurationHours;
    private NumberPicker disconnectDurationMins;
    private NumberPicker disconnectDurationSecs;
    private NumberPicker disconnectHoldoffDays;
    private NumberPicker disconnectHoldoffHours;
    private NumberPicker disconnectHoldoffMins;
    private NumberPicker disconnectHoldoffSecs;
    private AppCompatEditText onOffSamplingDelay;
    private AppCompatEditText offOnSamplingDelay;
    private SwitchCompat timeDisplaySwitch;
    private LinearLayoutCompat timeDisplayView;
    private RadioGroup timeZone;

    public SampleTiming() {
        Log.d(TAG, "SampleTiming View");
    }

    public static SampleTiming newInstance() {
        return new SampleTiming();
    }

    /**
     * Shared by every picker through configurePicker(). Only the moved part comes from the wheel;
     * the other parts come from the stored value, not from the sibling pickers. updateUI() refills
     * the pickers with NumberPicker.setValue(), which does not fire this listener, so the redraw
     * does not loop back here.
     */
    NumberPicker.OnValueChangeListener numberPickerListener = (picker, oldVal, newVal) ->
    {
        // Skips the write and the redraw when the wheel lands on the value it left.
        if(oldVal == newVal)
        {
            return;
        }

        long secTimePeriod = 0;
        if (isViewAChildOf(picker.getId(), R.id.samplingPickers)) {
            secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.samplingCyclePeriod)/1000;
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectCyclePickers)){
            secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000;
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectDurationPickers)){
            secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCycleDuration)/1000;
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectHoldoffPickers)){
            secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffDelay)/1000;
        } else {
            Log.w(TAG, "Unknown picker!");
        }

        // Splits whole seconds into parts. For example, 90061 s gives 1 day and a remainder of
        // 3661 s, which gives 1 hour and a remainder of 61 s, which gives 1 minute and 1 second.
        long days = secTimePeriod / (24 * 3600);
        secTimePeriod = secTimePeriod - days * (24 * 3600);

        long hours = secTimePeriod / 3600;
        secTimePeriod = secTimePeriod - hours * 3600;

        long mins = secTimePeriod / 60;
        secTimePeriod = secTimePeriod - mins * 60;

        long secs = secTimePeriod;

        // Replaces only the part this picker controls. For example, with a stored 1 h 1 m 1 s and
        // the minutes wheel moved to 30, the total becomes 3600 + 1800 + 1 = 5401 s.
        switch (picker.getId()) {
            case R.id.samplingHours:
            case R.id.disconnectCycleHours:
            case R.id.disconnectDurationHours:
            case R.id.disconnectHoldoffHours:
                hours = newVal;
                break;
            case R.id.samplingMins:
            case R.id.disconnectCycleMins:
            case R.id.disconnectDurationMins:
            case R.id.disconnectHoldoffMins:
                mins = newVal;
                break;
            case R.id.samplingSecs:
            case R.id.disconnectCycleSecs:
            case R.id.disconnectDurationSecs:
            case R.id.disconnectHoldoffSecs:
                secs = newVal;
                break;
            case R.id.disconnectCycleDays:
            case R.id.disconnectDurationDays:
            case R.id.disconnectHoldoffDays:
                days = newVal;
                break;
            default:
                Log.w(TAG, "Unknown picker ID!");
        }

        // The sampling group has no days wheel, but any days taken from the stored value still
        // count here.
        secTimePeriod = days * 86400 + hours * 3600 + mins * 60 + secs;

        if (isViewAChildOf(picker.getId(), R.id.samplingPickers)) {
            // The sampling period is kept between 1 s and 12 h (43200 s). Like every group, it is
            // multiplied by 1000 before the int cast.
            if (secTimePeriod < 1) {secTimePeriod = 1;}
            if (secTimePeriod > 12 * 3600) {secTimePeriod = 12 * 3600;}
            udl2Status.paramData.samplingCyclePeriod = (int)(secTimePeriod * 1000);
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectCyclePickers)){
            // 28 days is 2,419,200 s, or 2,419,200,000 ms, which is above Integer.MAX_VALUE. The
            // int cast therefore keeps the low 32 bits, and each read of these fields in this
            // class passes through MBP_STRUCTS.unsigned.
            if (secTimePeriod > 28 * (24 * 3600)) {secTimePeriod = 28 * (24 * 3600);}
            udl2Status.paramData.instantOffCyclePeriod = (int)(secTimePeriod * 1000);

            // Keeps the duration below the period. A zero period forces a zero duration. A period
            // that is not longer than the duration pulls the duration down to one second under it;
            // for example, setting the period to 60 s with a 90 s duration leaves a 59 s duration.
            if (secTimePeriod == 0) {
                udl2Status.paramData.instantOffCycleDuration = 0;
            } else if (MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod) <=
                    MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCycleDuration)) {
                udl2Status.paramData.instantOffCycleDuration = (int)(MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod) - 1000);
            }
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectDurationPickers)){
            // Caps the duration at one second under the cycle period. For example, with a 3600 s
            // period, a chosen 2 h becomes 3600 s and then 3599 s. When the period is 0, the first
            // cap already gives 0 and the second step is skipped.
            if (secTimePeriod >= (MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000)) {secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000;}
            if ((secTimePeriod == (MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000)) && (MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000 != 0)) {
                secTimePeriod = MBP_STRUCTS.unsigned(udl2Status.paramData.instantOffCyclePeriod)/1000 - 1;
            }
            udl2Status.paramData.instantOffCycleDuration = (int)(secTimePeriod * 1000);
        }
        else if (isViewAChildOf(picker.getId(), R.id.disconnectHoldoffPickers)){
            // The holdoff stays between 10 s and 28 days.
            if (secTimePeriod < 10) {secTimePeriod = 10;}
            if (secTimePeriod > 28 * (24 * 3600)) {secTimePeriod = 28 * (24 * 3600);}
            udl2Status.paramData.instantOffDelay = (int)(secTimePeriod * 1000);
        } else {
            Log.w(TAG, "Unknown picker!");
        }

        // Redraws from paramData, so a clamped value shows on the wheels at once.
        updateUI();
    };

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public String getDialogTitle(View v) {
        if (!(v instanceof AppCompatEditText)) {
            return "";
        }
        switch (v.getId()) {
            case R.id.onOffSamplingDelay:
                return "On->Off Sampling Delay";

            case R.id.offOnSamplingDelay:
                return "Off->On Sampling Delay";

            default:
                return "";
        }
    }

    // This is triggered when user actually changes a value in a text field
    @Override
    public void textChangedAction(View v, String newValue) {

        // Empty text leaves both stored delays unchanged and skips the redraw.
        if (mBTService == null || newValue.isEmpty()) {
            return;
        }

        if (v == onOffSamplingDelay) {
            try {
                // Clamps the value to 0..1000 before the short cast, so "1500" stores 1000 and
                // "-5" stores 0. Text that does not parse is logged and leaves the stored value as
                // it was.
                int val = Integer.parseInt(newValue);
                val = val < 0 ? 0 : val;
                val = val > 1000 ? 1000 : val;
                udl2Status.paramData.samplingOffsetOff = (short) val;
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else if (v == offOnSamplingDelay) {
            try {
                int val = Integer.parseInt(newValue);
                val = val < 0 ? 0 : val;
                val = val > 1000 ? 1000 : val;
                udl2Status.paramData.samplingOffsetOn = (short) val;
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Rewrites both fields from paramData, so a clamped entry replaces what was typed.
        updateUI();
    }

    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.timeDisplaySwitch:
                // Bit 0x0100 follows the switch state. updateUI() reads it to show or hide
                // timeDisplayView and to set the switch.
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 0x0100, ((SwitchCompat) v).isChecked());
                // Scroll down to show the hidden radio buttons
                ((NestedScrollView) mRootView).arrowScroll(View.FOCUS_DOWN);
                break;
            case R.id.timeDisplayLocalButton:
                // Bit 0x0200 set selects local time and cleared selects UTC; updateUI() checks the
                // matching radio button from it.
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 0x0200, true);
                break;
            case R.id.timeDisplayUTCButton:
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, 0x0200, false);
                break;
            default:
                Log.w(TAG, "Unknown item selected!");
                break;
        }
        updateUI();
    }

    /**
     * Returns null when the ID is missing from the inflated layout, which leaves that field null.
     * The range starts at 0, so a picker's value equals its count of days, hours, minutes or
     * seconds. Wrapping is off, so the wheel stops at its ends instead of jumping from the maximum
     * back to 0.
     */
    NumberPicker configurePicker(int pickerId, int maxValue, String[] displayValues)
    {
        NumberPicker picker = mRootView.findViewById(pickerId);
        if (picker == null)
        {
            return null;
        }
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setDisplayedValues(displayValues);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(numberPickerListener);
        return picker;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView must be set before configurePicker() and the other lookups, because they all
        // search it.
        mRootView = inflater.inflate(R.layout.sample_timing_view, container, false);

        samplingHours = configurePicker(R.id.samplingHours, 12, getResources().getStringArray(R.array._0_to_12_h));
        samplingMins = configurePicker(R.id.samplingMins, 59, getResources().getStringArray(R.array._0_to_59_m));
        samplingSecs = configurePicker(R.id.samplingSecs, 59, getResources().getStringArray(R.array._0_to_59_s));
        disconnectCycleDays = configurePicker(R.id.disconnectCycleDays, 28, getResources().getStringArray(R.array._0_to_28_days));
        disconnectCycleHours = configurePicker(R.id.disconnectCycleHours, 23, getResources().getStringArray(R.array._0_to_23_h));
        disconnectCycleMins = configurePicker(R.id.disconnectCycleMins, 59, getResources().getStringArray(R.array._0_to_59_m));
        disconnectCycleSecs = configurePicker(R.id.disconnectCycleSecs, 59, getResources().getStringArray(R.array._0_to_59_s));
        // The duration days wheel tops out at 27, while the other day wheels reach 28.
        disconnectDurationDays = configurePicker(R.id.disconnectDurationDays, 27, getResources().getStringArray(R.array._0_to_28_days));
        disconnectDurationHours = configurePicker(R.id.disconnectDurationHours, 23, getResources().getStringArray(R.array._0_to_23_h));
        disconnectDurationMins = configurePicker(R.id.disconnectDurationMins, 59, getResources().getStringArray(R.array._0_to_59_m));
        disconnectDurationSecs = configurePicker(R.id.disconnectDurationSecs, 59, getResources().getStringArray(R.array._0_to_59_s));
        disconnectHoldoffDays = configurePicker(R.id.disconnectHoldoffDays, 28, getResources().getStringArray(R.array._0_to_28_days));
        disconnectHoldoffHours = configurePicker(R.id.disconnectHoldoffHours, 23, getResources().getStringArray(R.array._0_to_23_h));
        disconnectHoldoffMins = configurePicker(R.id.disconnectHoldoffMins, 59, getResources().getStringArray(R.array._0_to_59_m));
        disconnectHoldoffSecs = configurePicker(R.id.disconnectHoldoffSecs, 59, getResources().getStringArray(R.array._0_to_59_s));

        onOffSamplingDelay = mRootView.findViewById(R.id.onOffSamplingDelay);
        offOnSamplingDelay = mRootView.findViewById(R.id.offOnSamplingDelay);

        timeDisplaySwitch = mRootView.findViewById(R.id.timeDisplaySwitch);
        timeDisplayView = mRootView.findViewById(R.id.timeDisplayView);
        timeZone = mRootView.findViewById(R.id.timeDisplayRadioGroup);

        addClickListeners(mRootView, R.id.sample_timing_view);

        return mRootView;
    }

    /**
     * Searches depth-first under the view with ID group, recursing into nested groups by their
     * IDs. Returns false if group is not found or is not a ViewGroup. The listener may call it up
     * to four times per wheel change, once for each group it tests.
     */
    boolean isViewAChildOf(int childId, int group) {
        View v = mRootView.findViewById(group);
        if (v==null || !(v instanceof ViewGroup))
        {
            return false;
        }
        ViewGroup vGroup = (ViewGroup)v;

        for(int i = 0; i < vGroup.getChildCount(); i++) {
            v = vGroup.getChildAt(i);
            if(v.getId() == childId) {
                return true;
            } else if (v instanceof ViewGroup && isViewAChildOf(childId, v.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a millisecond period the same way as the listener and sets the wheels of the named
     * group. The sampling group has no days wheel, so only its hours, minutes and seconds are set.
     */
    void setPickerValues(int pickersId, int sampPeriodMsec)
    {
        long secTimePeriod = MBP_STRUCTS.unsigned(sampPeriodMsec) / 1000;

        long days = secTimePeriod / (24 * 3600);
        secTimePeriod = secTimePeriod - days * (24 * 3600);

        long hours = secTimePeriod / 3600;
        secTimePeriod = secTimePeriod - hours * 3600;

        long mins = secTimePeriod / 60;
        secTimePeriod = secTimePeriod - mins * 60;

        long secs = secTimePeriod;

        if (pickersId == R.id.samplingPickers)
        {
            samplingHours.setValue((int) hours);
            samplingMins.setValue((int) mins);
            samplingSecs.setValue((int) secs);
        } else if (pickersId == R.id.disconnectCyclePickers) {
            disconnectCycleDays.setValue((int)days);
            disconnectCycleHours.setValue((int)hours);
            disconnectCycleMins.setValue((int)mins);
            disconnectCycleSecs.setValue((int)secs);
        } else if (pickersId == R.id.disconnectDurationPickers) {
            disconnectDurationDays.setValue((int)days);
            disconnectDurationHours.setValue((int)hours);
            disconnectDurationMins.setValue((int)mins);
            disconnectDurationSecs.setValue((int)secs);
        } else if (pickersId == R.id.disconnectHoldoffPickers) {
            disconnectHoldoffDays.setValue((int)days);
            disconnectHoldoffHours.setValue((int)hours);
            disconnectHoldoffMins.setValue((int)mins);
            disconnectHoldoffSecs.setValue((int)secs);
        } else {
            Log.w(TAG, "Unknown picker!");
        }
    }

    @Override
    public void updateUI() {
        // The title is set even without a service; while mBTService is null the controls keep
        // whatever they already show.
        setTitle(R.string.title_sample_timing);
        if (mBTService == null) {
            return;
        }

        setPickerValues(R.id.samplingPickers, udl2Status.paramData.samplingCyclePeriod);
        setPickerValues(R.id.disconnectCyclePickers, udl2Status.paramData.instantOffCyclePeriod);
        setPickerValues(R.id.disconnectDurationPickers, udl2Status.paramData.instantOffCycleDuration);
        setPickerValues(R.id.disconnectHoldoffPickers, udl2Status.paramData.instantOffDelay);

        // Formats with Locale.ENGLISH so the digits are ASCII, the form Integer.parseInt in
        // textChangedAction() accepts.
        onOffSamplingDelay.setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(udl2Status.paramData.samplingOffsetOff)));
        offOnSamplingDelay.setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(udl2Status.paramData.samplingOffsetOn)));


        // One flag drives both the switch and the visibility of timeDisplayView, so they stay in
        // step.
        timeDisplaySwitch.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 0x0100));
        timeDisplayView.setVisibility(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 0x0100) ? View.VISIBLE : View.GONE);
        timeZone.check(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 0x0200) ?
                R.id.timeDisplayLocalButton : R.id.timeDisplayUTCButton);
    }
}

/*
 * Lets the user edit measurement settings held in udl2Status.paramData: bits of configFlags, the
 * coupon area and four overcurrent retry delays. Widgets are bound in onCreateView, and the input
 * range spinner gets its entries in onBtServiceConnected, which needs those bindings in place.
 * Each user action writes its value into the shared udl2Status first and then calls updateUI.
 * updateUI repaints every widget from that data, so the data rather than the widgets holds the
 * state. While mBTService is null no handler writes anything and updateUI only sets the title.
 */
package com.draverel.udl2config;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;
import java.util.Objects;

public class Measurements extends ViewContainerKeyboard {
    private final static String TAG = Measurements.class.getSimpleName();

    @Override
    public final String getTAG() {
        return TAG;
    }
    private SwitchCompat     ch1DcEnabled;
    private SwitchCompat     ch1InvPolarity;
    private LinearLayoutCompat ch1InvPolarityView;
    private SwitchCompat     ch1AcEnabled;
    private SwitchCompat     ch2DcEnabled;
    private SwitchCompat     ch2InvPolarity;
    private LinearLayoutCompat ch2InvPolarityView;
    private SwitchCompat     ch2AcEnabled;
    private AppCompatSpinner inputRangeSpinner;
    private RadioGroup       currentUnitsRadioGroup;
    private RadioGroup       tempSamplingUnits;
    private AppCompatRadioButton currentUnits;
    private AppCompatSpinner couponAreaUnitSpinner;
    /**
     * Index of the coupon area display unit: 0 shows the stored value as is (label amps_m2), and 1
     * to 3 scale it for display and entry. It lives only in this object and starts at 0, not in
     * paramData.
     */
    private int couponAreaUnitsIndex = 0;
    private SwitchCompat overcurrentRetryEnabled;
    private SwitchCompat tempSamplingSwitch;
    private AppCompatEditText couponArea;
    private LinearLayoutCompat couponAreaView;
    private LinearLayoutCompat inputRangeView;
    private LinearLayoutCompat overcurrentOptionsView;
    private LinearLayoutCompat tempSamplingView;

    public static Measurements newInstance() {
        return new Measurements();
    }
    public Measurements() {
        super();
        Log.d(TAG, "Measurements View");
    }

    /**
     * Input range is coded in two configFlags bits. Low sets BIT15 and clears BIT11, Medium clears
     * BIT15 and sets BIT11, and High clears both. No setter here writes both bits set.
     */
    void setLow() {
        Log.d(TAG, "LOW");
        udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT15_VALUE, true);
        udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT11_VALUE, false);
    }
    void setMedium() {
        Log.d(TAG, "MEDIUM");
        udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT15_VALUE, false);
        udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT11_VALUE, true);
    }

    void setHigh() {
        Log.d(TAG, "HIGH");
        udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT15_VALUE, false);
        udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags, DeviceSpecs.BIT11_VALUE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.measurements_view, container, false);
        ch1DcEnabled = mRootView.findViewById(R.id.ch1DcSamplingSwitch);
        ch1AcEnabled = mRootView.findViewById(R.id.ch1AcSamplingSwitch);
        ch1InvPolarity = mRootView.findViewById(R.id.ch1DcInvertSwitch);
        ch1InvPolarityView = mRootView.findViewById(R.id.ch1DcInvertView);
        ch2DcEnabled = mRootView.findViewById(R.id.ch2DcSamplingSwitch);
        ch2AcEnabled = mRootView.findViewById(R.id.ch2AcSamplingSwitch);
        ch2InvPolarity = mRootView.findViewById(R.id.ch2DcInvertSwitch);
        ch2InvPolarityView = mRootView.findViewById(R.id.ch2DcInvertView);
        inputRangeView = mRootView.findViewById(R.id.inputRangeView);
        inputRangeSpinner = mRootView.findViewById(R.id.inputRangeSpinner);
        currentUnitsRadioGroup = mRootView.findViewById(R.id.currentUnitsRadioGroup);
        currentUnits = mRootView.findViewById(R.id.currentUnitsAmpsPerAreaButton);
        couponAreaView = mRootView.findViewById(R.id.couponAreaView);
        couponArea = mRootView.findViewById(R.id.couponAreaEditText);
        couponAreaUnitSpinner = mRootView.findViewById(R.id.couponAreaSpinner);
        overcurrentRetryEnabled = mRootView.findViewById(R.id.overcurrentRetriesSwitch);
        overcurrentOptionsView = mRootView.findViewById(R.id.overcurrentOptionsView);
        tempSamplingSwitch = mRootView.findViewById(R.id.tempSamplingSwitch);
        tempSamplingUnits = mRootView.findViewById(R.id.tempSamplingRadioGroup);
        tempSamplingView = mRootView.findViewById(R.id.tempSamplingView);
        addClickListeners(mRootView, R.id.measurements_view);
        // Changing the unit only re-renders the field: the stored area stays the same and updateUI
        // converts it for the new index.
        couponAreaUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                couponAreaUnitsIndex = i;
                updateUI();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateUI();
            }
        });
        // The meaning of a position depends on the option mask 268435456 in mfgData.optionFlags.
        // With the mask set the list has three entries, 0→Low, 1→Medium and 2→High. Without it
        // there are two, 0→Medium and 1→High.
        inputRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mBTService == null) {
                    return;
                }
                Log.i(TAG, String.format("selected, configFlags = 0x%08X", udl2Status.paramData.configFlags));
                // updateUI maps the flags back to a position by the inverse of this switch, so a
                // selection it makes writes the same flags again. With the mask clear, position 0
                // calls setMedium, which also clears a BIT15 left set by other code.
                switch (i) {
                    case 0 :
                        if (MBP_STRUCTS.IsFlagSet(udl2Status.mfgData.optionFlags, 268435456)) {
                            setLow();
                        } else {
                            setMedium();
                        }
                        break;
                    case 1:
                        if (MBP_STRUCTS.IsFlagSet(udl2Status.mfgData.optionFlags, 268435456)) {
                            setMedium();
                        } else {
                            setHigh();
                        }
                        break;
                    case 2:
                        setHigh();
                        break;
                    default:
                        break;
                }
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateUI();
            }
        });
        return mRootView;
    }

    /**
     * The entries depend on the option mask in mfgData.optionFlags, so they can only be chosen
     * once device data is available. requireNonNull throws if the fragment has no context, and
     * inputRangeSpinner must already be bound by onCreateView.
     */
    @Override
    public void onBtServiceConnected(BTService btService) {
        super.onBtServiceConnected(btService);
        ArrayAdapter<CharSequence> adapter;
        if (MBP_STRUCTS.IsFlagSet(udl2Status.mfgData.optionFlags, 268435456)) {
            adapter = ArrayAdapter.createFromResource(Objects.requireNonNull(getContext()),
                R.array.input_3_range_array, android.R.layout.simple_spinner_dropdown_item);
        } else {
            adapter = ArrayAdapter.createFromResource(Objects.requireNonNull(getContext()),
                R.array.input_2_range_array,android.R.layout.simple_spinner_dropdown_item);
        }
        inputRangeSpinner.setAdapter(adapter);
    }

    /**
     * Maps each radio button or switch to one configFlags bit. Radio buttons write a fixed value,
     * and switches copy their checked state. The overcurrent options button opens the delay dialog
     * instead.
     */
    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }
        int id = v.getId();

        switch (id) {
            case R.id.currentUnitsAmpsButton:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT10_VALUE, false);
                break;

            case R.id.currentUnitsAmpsPerAreaButton:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT10_VALUE, true);
                break;

            case R.id.ch1DcSamplingSwitch:
                // The click is handled after the switch has toggled, so isChecked already gives
                // the new state the user chose.
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT0_VALUE, ((SwitchCompat) v).isChecked());
                break;

            case R.id.ch1AcSamplingSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT1_VALUE, ((SwitchCompat) v).isChecked());
                break;

            case R.id.ch1DcInvertSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT12_VALUE, ((SwitchCompat) v).isChecked());
                break;

            case R.id.ch2DcSamplingSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT2_VALUE, ((SwitchCompat) v).isChecked());
                break;

            case R.id.ch2AcSamplingSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT3_VALUE, ((SwitchCompat) v).isChecked());
                break;

            case R.id.ch2DcInvertSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT13_VALUE, ((SwitchCompat) v).isChecked());
                break;
            case R.id.overcurrentRetriesSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT18_VALUE, ((SwitchCompat) v).isChecked());
                break;
            case R.id.tempSamplingSwitch:
                udl2Status.paramData.configFlags =  MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT4_VALUE, ((SwitchCompat) v).isChecked());
                break;
            case R.id.tempSamplingFahrenheitButton:
                udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT5_VALUE, true);
                break;
            case R.id.tempSamplingCelciusButton:
                udl2Status.paramData.configFlags =MBP_STRUCTS.MngFlag(udl2Status.paramData.configFlags , DeviceSpecs.BIT5_VALUE, false);
                break;

            case R.id.overcurrentOptionsBtn:
                overcurrentOptionsBtnClicked();
                break;

            // Unknown ids change nothing, but updateUI still runs below.
            default:
                Log.w(TAG, "Unknown item selected!");
                break;
        }
        // Repainting after every click also shows or hides dependent rows. For example, clearing
        // ch1DcSamplingSwitch clears BIT0 and then hides ch1InvPolarityView.
        updateUI();
    }



    /**
     * Only the coupon area edit text has a keyboard dialog title. Any other view, and any view
     * that is not an AppCompatEditText, gets an empty string.
     */
    @Override
    public String getDialogTitle(View v) {
        if (!(v instanceof AppCompatEditText)) {
            return "";
        }
        switch (v.getId()) {
            case R.id.couponAreaEditText:
                return "Coupon Area";

            default:
                break;
        }
        return "";
    }

    /**
     * Converts the typed coupon area from the unit shown on screen back into the stored unit,
     * which index 0 shows unchanged.
     */
    @Override
    public void textChangedAction(View v, String data) {
        if (mBTService == null) {
            return;
        }

        // Empty input returns without repainting, so the field keeps the empty text until the next
        // updateUI.
        if (data.isEmpty()) {
            return;
        }

        if(v == couponArea) {
            try {
                float value = Float.parseFloat(data);
                // Each case divides by the square of the factor that updateUI multiplies by. For
                // example, typing 25 with index 1 (cm²) stores 25 / 100 / 100 = 0.0025, and
                // updateUI then shows 0.0025 × 10000 = 25.
                switch (couponAreaUnitsIndex) {
                    case 1:
                        value = value / 100 / 100;
                        break;
                    case 2:
                        value = value / 1000 / 1000;
                        break;
                    case 3:
                        value = value / 39.37008F / 39.37008F;
                        break;
                    default:
                        break;
                }
                udl2Status.paramData.couponArea = value;
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        updateUI();
    }

    /**
     * Shows a four-field dialog for the overcurrent retry delays in seconds, prefilled from
     * overCurrentRetryTimerDurSecs. Each entry is passed through sanitizeData and stored back on
     * save.
     */
    private void overcurrentOptionsBtnClicked() {
        String[] labels = new String[4];
        String[] data = new String[4];

        labels[0] = "First Retry Delay (s)";
        labels[1] = "Second Retry Delay (s)";
        labels[2] = "Third Retry Delay (s)";
        labels[3] = "Fourth Retry Delay (s)";
        // The delays are stored as shorts and shown through MBP_STRUCTS.unsigned. A stored short
        // of -1 is therefore shown in the same form that sanitizeData caps to, 65535.
        data[0] = String.format(Locale.ENGLISH,"%d", MBP_STRUCTS.unsigned(udl2Status.paramData.overCurrentRetryTimerDurSecs[0]));
        data[1] = String.format(Locale.ENGLISH,"%d", MBP_STRUCTS.unsigned(udl2Status.paramData.overCurrentRetryTimerDurSecs[1]));
        data[2] = String.format(Locale.ENGLISH,"%d", MBP_STRUCTS.unsigned(udl2Status.paramData.overCurrentRetryTimerDurSecs[2]));
        data[3] = String.format(Locale.ENGLISH,"%d", MBP_STRUCTS.unsigned(udl2Status.paramData.overCurrentRetryTimerDurSecs[3]));

        showTextDialog("Overcurrent Reconnect Retries Enabled", labels, data, data[0].length(), mOnDismissListener,
                new TextDialogInterface() {
                    @Override
                    public boolean saveAndClose(String[] result) {
                        try {
                            // sanitizeData caps entries at 65535, which does not fit a signed
                            // short. The cast stores 65535 as -1, and unsigned shows it as 65535
                            // again.
                            udl2Status.paramData.overCurrentRetryTimerDurSecs[0] = (short) Integer.parseInt(result[0]);
                            udl2Status.paramData.overCurrentRetryTimerDurSecs[1] = (short) Integer.parseInt(result[1]);
                            udl2Status.paramData.overCurrentRetryTimerDurSecs[2] = (short) Integer.parseInt(result[2]);
                            udl2Status.paramData.overCurrentRetryTimerDurSecs[3] = (short) Integer.parseInt(result[3]);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Unable to parse current calculator response");
                        }
                        clearKeyboard();
                        updateUI();
                        return false;
                    }

                    @Override
                    public void close() {
                        clearKeyboard();
                    }

                    // Clamps one field to 0..65535. For example, "-5" becomes "0" and "70000"
                    // becomes "65535". Text that does not parse, such as "abc", is replaced by the
                    // current stored delay for that index.
                    @Override
                    public String sanitizeData(String data, int index) {
                        int iData;
                        try {
                            iData = Integer.parseInt(data);
                        } catch (NumberFormatException e) {
                            return  String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(udl2Status.paramData.overCurrentRetryTimerDurSecs[index]));
                        }
                        if (iData < 0) {
                            return "0";
                        }
                        if (iData >= 65535) {
                            return "65535";
                        }
                        return data;
                    }
                });
        Log.d(TAG, "showing text dialog");
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_measurements);
        if (mBTService == null) {
            return;
        }
        // When the config mask 131072 is set, the coupon-specific controls are hidden and the
        // channel titles use the plain potential wording.
        boolean hideSettings = MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, 131072);
        float couponAreaData = udl2Status.paramData.couponArea;
        // Scales the stored area into the selected display unit and relabels the amps-per-area
        // button to match. For example, 0.0025 with index 2 shows 0.0025 × 1000 × 1000 = 2500 with
        // the amps_mm2 label.
        switch (couponAreaUnitsIndex) {
            case 1:
                couponAreaData = couponAreaData * 100 * 100;
                currentUnits.setText(R.string.amps_cm2);
                break;
            case 2:
                couponAreaData = couponAreaData * 1000 * 1000;
                currentUnits.setText(R.string.amps_mm2);
                break;
            case 3:
                couponAreaData = couponAreaData * 39.37008F * 39.37008F;
                currentUnits.setText(R.string.amps_in2);
                break;
            default:
                currentUnits.setText(R.string.amps_m2);
                break;
        }
        ch1DcEnabled.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT0_VALUE));
        ch1InvPolarity.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT12_VALUE));
        ch1AcEnabled.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT1_VALUE));
        ch2DcEnabled.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT2_VALUE));
        ch2InvPolarity.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT13_VALUE));
        ch2AcEnabled.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, DeviceSpecs.BIT3_VALUE));
        tempSamplingSwitch.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, DeviceSpecs.BIT4_VALUE));
        tempSamplingView.setVisibility(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, DeviceSpecs.BIT4_VALUE) ? View.VISIBLE : View.GONE);
        tempSamplingUnits.check(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT5_VALUE ) ? R.id.tempSamplingFahrenheitButton : R.id.tempSamplingCelciusButton);
        currentUnitsRadioGroup.check(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT10_VALUE) ? R.id.currentUnitsAmpsPerAreaButton : R.id.currentUnitsAmpsButton);
        // Inverse of the input range listener. With the option mask set, BIT11 gives position 1,
        // otherwise BIT15 gives 0 and neither gives 2. Without the mask, BIT11 gives 0 and
        // anything else gives 1.
        if (MBP_STRUCTS.IsFlagSet(udl2Status.mfgData.optionFlags, 268435456)) {
            inputRangeSpinner.setSelection(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT11_VALUE) ? 1 :
                MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  , DeviceSpecs.BIT15_VALUE) ? 0 : 2 );
        } else {
            inputRangeSpinner.setSelection(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT11_VALUE) ? 0 : 1);

        }
        // The titles are looked up on each repaint rather than kept in fields.
        AppCompatTextView ch1InputTitle = mRootView.findViewById(R.id.ch1Title);
        AppCompatTextView ch2InputTitle = mRootView.findViewById(R.id.ch2Title);
        ch1InputTitle.setText(hideSettings ? "Potential Sampling (CH1)" : "Coupon Potential Sampling (CH1)");
        ch2InputTitle.setText(hideSettings ? "Potential Sampling (CH2)" : "Coupon Current Sampling (CH2)");
        String areaFormat;
        // Fewer decimals for larger values. For example, 150 shows "150.0", 25 shows "25.00" and
        // 2.5 shows "2.500". A NaN passes none of the comparisons and falls to "%.0f".
        if (couponAreaData > 99) {
            areaFormat = "%.01f";
        } else if (couponAreaData > 9) {
            areaFormat = "%.02f";
        } else if (couponAreaData <= 9) {
            areaFormat = "%.03f";
        } else {
            areaFormat = "%.0f";
        }
        couponArea.setText(String.format(Locale.ENGLISH, areaFormat, couponAreaData));
        // Keeps the unit spinner on couponAreaUnitsIndex, which only the spinner listener changes.
        couponAreaUnitSpinner.setSelection(couponAreaUnitsIndex);
        overcurrentRetryEnabled.setChecked(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT18_VALUE));
        currentUnitsRadioGroup.setVisibility(hideSettings ? View.GONE : View.VISIBLE);
        // The coupon area row shows only in per-area current mode (BIT10 set) and when settings
        // are not hidden.
        couponAreaView.setVisibility(hideSettings || !MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT10_VALUE) ? View.GONE : View.VISIBLE);
        inputRangeView.setVisibility(hideSettings ? View.GONE : View.VISIBLE);
        overcurrentOptionsView.setVisibility(hideSettings ? View.GONE : View.VISIBLE);
        overcurrentOptionsView.setVisibility(hideSettings || !MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT18_VALUE) ? View.GONE : View.VISIBLE);
        // Each channel's polarity inversion row appears only while that channel's DC sampling bit
        // is set. The inversion bit itself is kept when the row is hidden.
        ch1InvPolarityView.setVisibility(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT0_VALUE) ? View.VISIBLE : View.GONE);
        ch2InvPolarityView.setVisibility(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags  ,DeviceSpecs.BIT2_VALUE) ? View.VISIBLE : View.GONE);
        tempSamplingView.setVisibility(MBP_STRUCTS.IsFlagSet(udl2Status.paramData.configFlags, DeviceSpecs.BIT4_VALUE) ? View.VISIBLE : View.GONE);
    }
}

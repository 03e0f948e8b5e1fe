/*
 * Shows a list that drives reading, writing and resetting the uDL2 configuration and links to its
 * sub-screens, marking in yellow any row whose edited values differ from those last read. The
 * inner adapter rebuilds a fixed list of eleven rows from the shared MBP_STRUCTS.udl2Status state,
 * and its button listener starts reads or writes through mBTService.mMbp. Results come back as
 * broadcasts to mMbpUpdateReceiver. A finished read stops the busy screen, and a finished write
 * sends two reboot commands on a background thread. A reboot notice waits, pings the unit until it
 * answers and then starts an initial read. Every broadcast that carries an action ends in
 * updateUI, which sets the title and rebuilds the rows.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * This fragment shows the configuration data on the udl2
 */
public class ConfigurationTableView extends TableViewContainer {

    private static final String TAG = "ConfigurationTableView";

    @Override
    public final String getTAG() { return TAG; }

    /************************************** ArrayAdapter **************************************/
    private ConfigurationCustomAdapter mAdapter;
    /**************************************
     * Instances
     **************************************/

    /**
     * View Constructor
     */
    public ConfigurationTableView() {
        // The constructor only logs; the adapter is built later in onActivityCreated, because it
        // needs a Context to get its LayoutInflater.
        Log.d(TAG,"New Configuration View");

    }

    /**
     * View Creation
     *
     * @return returns a new intsance of the fragment
     */
    public static ConfigurationTableView newInstance() {
        return new ConfigurationTableView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the adapter built in onActivityCreated on every resume; if that step returned
        // early for lack of a Context, mAdapter is still null here.
        setListAdapter(mAdapter);
    }

    /**
     * Creates adapter for the list
     *
     * @param savedInstanceState state of fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a Context no adapter can be made, so setup stops and the list gets neither an
        // adapter nor a click listener.
        if (getContext() == null) return;
        mAdapter = new ConfigurationCustomAdapter(getContext());
        setListAdapter(mAdapter);
        // Row clicks go to this fragment's onItemClick, which relies on the fixed row positions
        // laid out in updateData.
        getListView().setOnItemClickListener(this);
    }

    /**
     * Handles mbp messages about reading, writing and rebooting
     *
     * @param context packet context
     * @param intent  packet intent
     */
    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents with no action are dropped entirely, including the updateUI refresh at the end.
        if (action == null) return;
        switch (action) {
            case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                // Only ACTION_MBP_NEW_VALUES is acted on, and its message extra tells which
                // operation finished; a missing or unknown message falls through to the refresh
                // only.
                String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
                if (message != null) {
                    switch (message) {
                        case "com.draverel.mbp.MBP_READ_PARAMS":
                        case "com.draverel.mbp.MBP_INITIAL_READ":
                            // A finished read or initial read ends the busy screen started by the
                            // Read button or kept up by the reconnect path that calls
                            // InitialReadTask.
                            BusyScreen.stop();
                            break;
                        case "com.draverel.mbp.MBP_WRITE_PARAMS":
                            // Write completion sends two blocking commands away from the UI
                            // thread; AsyncTask.execute queues the Runnable on AsyncTask's shared
                            // serial executor, so it also waits behind any other such task.
                            AsyncTask.execute(() -> {
                                // A true result from SendWaitGeneric is handled as failure: an
                                // error is sent and the second command is skipped.
                                if (mBTService.mMbp.SendWaitGeneric((byte) 0, (byte) 16, (byte) 1)) {
                                    MBP_STRUCTS.SendError(getContext(), "Unable to Reboot unit");
                                    return;
                                }
                                // Sent only after the first command returned false; a failure here
                                // reports the same message.
                                if (mBTService.mMbp.SendWaitGeneric((byte) 10, (byte) 16, (byte) 1)) {
                                    MBP_STRUCTS.SendError(getContext(), "Unable to Reboot unit");
                                    return;
                                }
                            });
                            break;

                        case "com.draverel.mbp.MBP_REBOOTED":
                            // Wait for the unit to restart, then ping it until it answers
                            AsyncTask.execute(() -> {
                                BusyScreen.update("Rebooting...", 35);
                                // The wait before pinging is (used / total) * 30 + 4 seconds. A
                                // ratio of 0 waits 4 s and a ratio of 1 waits 34 s.
                                // The ratio is taken in float, so a part used counts and a
                                // total of 0 (not yet known) does not throw.
                                long waitSeconds = (long) ((MBP_STRUCTS.udl2Status.storageUsedBytes / (float) MBP_STRUCTS.udl2Status.storageTotalBytes) * 30) + 4;
                                // Example: with 250 of 1000 bytes used, 0.25 × 30 = 7.5 truncates
                                // to 7, plus 4 gives an 11 s sleep before the first ping.
                                SystemClock.sleep(waitSeconds * 1000);
                                // At most 60 ping rounds run, for i = 0 to 59; reaching i == 60
                                // means no round got a reply, so an error is sent and the initial
                                // read is never started.
                                for (int i = 0; i <= 60; i++) {
                                    if (i == 60) {
                                        MBP_STRUCTS.SendError(getContext(), "Unable to reconnect with the uDL2.");
                                        return;
                                    }
                                    BusyScreen.update("Rebooting...", 5);
                                    // A failed send aborts the whole reconnect at once instead of
                                    // trying the next round.
                                    if (mBTService.mMbp.SendGeneric((byte) 0) != Mbp.MbpError.Success) {
                                        MBP_STRUCTS.SendError(getContext(), "Unable to send ping to uDL2");
                                        return;
                                    }
                                    // A successful MessageWait ends the loop early; otherwise the
                                    // next round updates the busy screen and pings again.
                                    if (mBTService.mMbp.MessageWait((byte) -128, 500) == Mbp.MbpError.Success) {
                                        break;
                                    }
                                }
                                // Reached only through the break above, since every error path
                                // returns first.
                                mBTService.mMbp.InitialReadTask();
                            });
                            break;
                    }
                }
                break;
        }
        // Runs for any action, handled or not, so the rows always reflect the latest shared state
        // after a broadcast.
        updateUI();
    }

    /**
     * Handle fragment view clicks
     *
     * @param parent parent view group
     * @param v      this view
     * @param pos    position
     * @param id     identifier for item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Navigation needs the hosting activity, cast to NavMenu; positions 0 to 5 (buttons,
        // status, connections, mode) match no case and do nothing.
        if (getActivity() == null) return;

        // The cases must follow the order of addItem calls in updateData: positions 6 to 10 are
        // the five TABLE_KEY_NAV rows, from Measurements to Save/Load Configuration.
        switch (pos) {
            case 6: // Measurements
                ((NavMenu) getActivity()).loadFragment(Measurements.newInstance(), true, true);
                break;
            case 7: // Sampling Timing
                ((NavMenu) getActivity()).loadFragment(SampleTiming.newInstance(), true, true);
                break;
            case 8: // Notes
                ((NavMenu) getActivity()).loadFragment(Notes.newInstance(), true, true);
                break;
            case 9: // GPS
                ((NavMenu) getActivity()).loadFragment(GPS.newInstance(), true, true);
                break;
            case 10:    // Configuration
                ((NavMenu) getActivity()).loadFragment(ConfigurationView.newInstance(), true, true);
                break;
        }
    }

    /**
     * Updates data inside fragment
     */
    @Override
    public void updateUI() {
        setTitle(R.string.title_configuration);
        // Rows are rebuilt only once both the adapter and the Bluetooth service exist; the title
        // is set on every call.
        if (mAdapter != null && mBTService != null) mAdapter.updateData();
    }

    /********************************* Array Adapter ****************************************/
    private class ConfigurationCustomAdapter extends CustomListAdapter {

        /**
         * Indices 0 to 2 label the three buttons and 3 to 7 the five navigation rows, so a
         * navigation row's list position is its title index plus 3.
         */
        private final String[] configTitles = {
                "Read from uDL2",
                "Write to uDL2",
                "Reset to Defaults",
                "Measurements",
                "Sample Timing",
                "Notes",
                "GPS",
                "Save/Load Configuration",
        };

        // Handles the read, write and reset buttons (button id is the row position)
        private final View.OnClickListener buttonListener = v -> {
            // Without a Bluetooth service the click is ignored and the list is not refreshed.
            if (mBTService == null) return;
            // Button ids were set to their row positions in getView, so id 1 is Write, 2 is Reset
            // and any other id, in practice 0, is Read.
            switch (v.getId()) {
                case 1:
                    BusyScreen.update("Writing Config Data", 60);
                    // The write runs asynchronously; the busy screen stays until a later message
                    // stops it, after the write, reboot and initial read chain.
                    mBTService.mMbp.StartWriteParamData();
                    break;
                case 2:
                    Log.i(TAG, "Resetting to defaults");
                    // Only the local working copy is replaced with a default-constructed parameter
                    // set; nothing is sent to the unit and originalParamData is kept, so the
                    // status label and yellow rows compare against the last values read.
                    MBP_STRUCTS.udl2Status.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
                    break;
                default:
                    BusyScreen.update("Reading Config Data", 60);
                    // The result arrives as an MBP_READ_PARAMS message, which stops the busy
                    // screen.
                    mBTService.mMbp.StartReadParamData();
                    break;
            }
            // Rebuilding makes the enabled states, status label and highlights reflect the changed
            // state.
            updateData();
        };

        // Configuration mode switcher (flag 131072 set means potential mode)
        private final View.OnClickListener modeListener = v -> {
            if (mBTService == null) return;
            // Any clicked view other than the current-mode radio button counts as choosing
            // potential mode: MngFlag gets true for it and false for the current-mode button, and
            // its result is written back into configFlags.
            if (v.getId() != R.id.currentModeRadioButton)
                MBP_STRUCTS.udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(MBP_STRUCTS.udl2Status.paramData.configFlags, 131072, true);
            else
                MBP_STRUCTS.udl2Status.paramData.configFlags = MBP_STRUCTS.MngFlag(MBP_STRUCTS.udl2Status.paramData.configFlags, 131072, false);
            // A redraw is needed because the connection labels and widths, the checked radio
            // button and the mode highlight all depend on that bit.
            updateData();
        };

        private final LayoutInflater mInflater;

        /**
         * Custom adapter for the configuration list
         *
         * @param context context that is inflating the view
         */
        ConfigurationCustomAdapter(Context context) {
            // The inflater is fetched once from the given context and reused for every row.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // First build; if the service is not yet set, the list starts empty.
            updateData();
        }

        @Override
        public void updateData() {
            // clear old data
            clearData();
            // Rows are cleared before this check, so without a Bluetooth service the list shows
            // nothing at all.
            if (mBTService == null) return;

            // Add new data
            addItem("TABLE_KEY_BUTTON", configTitles[0]);
            // Fixed layout: positions 0 to 2 are buttons, 3 the status label, 4 connections, 5
            // mode and 6 to 10 navigation; getView, onItemClick and the pos - 5 colour index all
            // depend on this order.
            addItem("TABLE_KEY_BUTTON", configTitles[1]);
            addItem("TABLE_KEY_BUTTON", configTitles[2]);
            addItem("TABLE_KEY_ITEM");
            addItem("TABLE_KEY_CONNECTIONS");
            addItem("TABLE_KEY_MODE");
            addItem("TABLE_KEY_NAV", configTitles[3], 0);
            addItem("TABLE_KEY_NAV", configTitles[4], 1);
            addItem("TABLE_KEY_NAV", configTitles[5], 2);
            addItem("TABLE_KEY_NAV", configTitles[6], 3);
            addItem("TABLE_KEY_NAV", configTitles[7], 4);

            // Tells the list view the rows changed so it calls getView again for the visible
            // positions.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            View newView;
            // The mode bit is read from the working parameters for every row; it picks the checked
            // radio button and the connection labels and widths.
            boolean potentialMode = MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 131072);
            // A fresh holder and a freshly inflated view are made on each call; the holder becomes
            // the view's tag at the end.
            CustomListAdapter.ViewHolder holder = new CustomListAdapter.ViewHolder();
            switch (getItemViewType(pos)) {
                case TYPE_MODE: // Configuration mode
                    newView = mInflater.inflate(R.layout.row_label_mode, viewGroup, false);
                    RadioGroup rg = newView.findViewById(R.id.modeRadioGroup);
                    // Disable if not connected
                    rg.setEnabled(mBTService != null && mBTService.isConnected());
                    // The checked button mirrors the flag, so the redraw after modeListener shows
                    // the new choice.
                    rg.check(potentialMode ? R.id.potentialModeRadioButton : R.id.currentModeRadioButton);
                    newView.findViewById(R.id.potentialModeRadioButton).setOnClickListener(modeListener);
                    newView.findViewById(R.id.currentModeRadioButton).setOnClickListener(modeListener);
                    // The mode row sits at position 5, so it maps to colour index 0.
                    setBackgroundColor(newView, pos - 5);
                    break;
                case TYPE_CONNECTIONS: // View connections
                    newView = mInflater.inflate(R.layout.row_label_connections, viewGroup, false);
                    AppCompatTextView black = newView.findViewById(R.id.blackValue);
                    AppCompatTextView blue = newView.findViewById(R.id.blueValue);
                    AppCompatTextView red = newView.findViewById(R.id.redValue);
                    // One LayoutParams object is shared by all three labels, so they all take the
                    // same width: the reference width in potential mode, the coupon width
                    // otherwise.
                    ViewGroup.LayoutParams params = black.getLayoutParams();
                    params.width = (int) getResources().getDimension(potentialMode ? R.dimen.config_connections_reference_width : R.dimen.config_connections_coupon_width);
                    black.setLayoutParams(params);
                    red.setLayoutParams(params);
                    blue.setLayoutParams(params);
                    // The labels swap with the mode: Coupon, Ref Cell and Struct in current mode,
                    // and Reference, Potential 1 and Potential 2 in potential mode.
                    black.setText(potentialMode ? "Reference" : "Coupon");
                    red.setText(potentialMode ? "Potential 1" : "Ref Cell");
                    blue.setText(potentialMode ? "Potential 2" : "Struct");
                    break;
                case TYPE_BUTTON: // Buttons
                    newView = mInflater.inflate(R.layout.row_button, viewGroup, false);
                    holder.button = newView.findViewById(R.id.button);
                    if (holder.button == null) Log.e(TAG, "holder.button == null");
                    //disable if not connected
                    holder.button.setEnabled(mBTService != null && mBTService.isConnected());
                    // The id is set to the row position so buttonListener can tell Read (0), Write
                    // (1) and Reset (2) apart.
                    holder.button.setId(pos);
                    holder.button.setText(getText(pos));
                    holder.button.setOnClickListener(buttonListener);
                    break;
                case TYPE_ITEM:
                default: // Status label
                    // Used for the status row and for any type not listed; the text comes from
                    // getLabelText.
                    newView = mInflater.inflate(R.layout.row_label, viewGroup, false);
                    holder.textView = newView.findViewById(R.id.text);
                    holder.textView.setText(getLabelText());
                    break;
                case TYPE_SEPARATOR: // Separator
                    newView = mInflater.inflate(R.layout.row_separator, viewGroup, false);
                    break;
                case TYPE_NAVIGATION: // Navigation items
                    newView = mInflater.inflate(R.layout.row_navigation, viewGroup, false);
                    holder.textView = newView.findViewById(R.id.text);
                    holder.textView.setText(getText(pos));
                    // Navigation rows 6 to 10 map to colour indices 1 to 5; index 5, Save/Load
                    // Configuration, has no case in setBackgroundColor and stays white.
                    setBackgroundColor(newView, pos - 5);
                    break;
            }
            newView.setTag(holder);
            return newView;
        }

        // Gets text for label
        private String getLabelText() {
            // The connection is checked first; when connected, a compareTo result of 0 between the
            // working and last-read parameters counts as a match.
            if (mBTService == null || !mBTService.isConnected())
                return "Bluetooth not connected";
            else
                return (MBP_STRUCTS.udl2Status.paramData.compareTo(MBP_STRUCTS.udl2Status.originalParamData) == 0) ? "Configuration matches the uDL2" : "Configuration does not match the uDL2";
        }

        /**
         * Sets the background color for the row
         *
         * @param v     current view
         * @param index index for error checking (yellow means config differs from udl2 value)
         */
        private void setBackgroundColor(View v, int index) {
            if (mBTService == null) return;
            if (getContext() == null) return;
            // Every row passed in first gets white; without a service or Context it keeps the
            // background it was inflated with.
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            switch (index) {
                case 0:
                    // For the mode row, the outer view is gray and the inner modeView white, and
                    // modeView turns yellow only when the potential-mode bit differs.
                    v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grayBackground));
                    v.findViewById(R.id.modeView).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    // With no read yet there is nothing to compare, so no highlight is shown; each
                    // case below makes the same check.
                    if (MBP_STRUCTS.udl2Status.originalParamData == null) break;
                    if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 131072) !=
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 131072))
                        v.findViewById(R.id.modeView).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 1:
                    if (MBP_STRUCTS.udl2Status.originalParamData == null) break;
                    // Measurements row: yellow if any listed DeviceSpecs flag bit, couponArea or
                    // overCurrentRetryTimerDurSecs differs; the timer arrays are compared element
                    // by element with Arrays.equals.
                    if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT0_VALUE) !=
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT0_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT12_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT12_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT1_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT1_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT2_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT2_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT13_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT13_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT3_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT3_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT4_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT4_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT5_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT5_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT10_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT10_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT11_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT11_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT15_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT15_VALUE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, DeviceSpecs.BIT18_VALUE) !=
                                    MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, DeviceSpecs.BIT18_VALUE) ||
                            MBP_STRUCTS.udl2Status.originalParamData.couponArea != MBP_STRUCTS.udl2Status.paramData.couponArea ||
                            !Arrays.equals(MBP_STRUCTS.udl2Status.originalParamData.overCurrentRetryTimerDurSecs, MBP_STRUCTS.udl2Status.paramData.overCurrentRetryTimerDurSecs))
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 2:
                    if (MBP_STRUCTS.udl2Status.originalParamData == null) break;
                    // Sample Timing row: yellow if bit 256 or 512 differs, or any of the six
                    // sampling and instant-off timing fields.
                    if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 256) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 256) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 512) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 512) ||
                            MBP_STRUCTS.udl2Status.originalParamData.samplingCyclePeriod != MBP_STRUCTS.udl2Status.paramData.samplingCyclePeriod ||
                            MBP_STRUCTS.udl2Status.originalParamData.instantOffCyclePeriod != MBP_STRUCTS.udl2Status.paramData.instantOffCyclePeriod ||
                            MBP_STRUCTS.udl2Status.originalParamData.instantOffCycleDuration != MBP_STRUCTS.udl2Status.paramData.instantOffCycleDuration ||
                            MBP_STRUCTS.udl2Status.originalParamData.instantOffDelay != MBP_STRUCTS.udl2Status.paramData.instantOffDelay ||
                            MBP_STRUCTS.udl2Status.originalParamData.samplingOffsetOff != MBP_STRUCTS.udl2Status.paramData.samplingOffsetOff ||
                            MBP_STRUCTS.udl2Status.originalParamData.samplingOffsetOn != MBP_STRUCTS.udl2Status.paramData.samplingOffsetOn)
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 3:
                    if (MBP_STRUCTS.udl2Status.originalParamData == null) break;
                    // Notes row: both note values are converted with MBP_STRUCTS.toString, and any
                    // difference between the strings marks the row yellow.
                    if (MBP_STRUCTS.toString(MBP_STRUCTS.udl2Status.originalParamData.notes).compareTo(MBP_STRUCTS.toString(MBP_STRUCTS.udl2Status.paramData.notes)) != 0)
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
                case 4:
                    if (MBP_STRUCTS.udl2Status.originalParamData == null) break;
                    // GPS row: yellow if bit 64, 128 or 65536 differs, or either of the two
                    // minimum EHPE fields.
                    if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 64) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 64) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 128) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 128) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.originalParamData.configFlags, 65536) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.paramData.configFlags, 65536) ||
                            MBP_STRUCTS.udl2Status.originalParamData.minimumEHPE != MBP_STRUCTS.udl2Status.paramData.minimumEHPE ||
                            MBP_STRUCTS.udl2Status.originalParamData.minimumEHPEWaitTimeSec != MBP_STRUCTS.udl2Status.paramData.minimumEHPEWaitTimeSec)
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bgYellow));
                    break;
            }
        }
    }
}

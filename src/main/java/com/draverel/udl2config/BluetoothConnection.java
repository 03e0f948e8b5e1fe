/*
 * Drives the Bluetooth connect, scan and disconnect flow through the bound BTService, and shows
 * the firmware and serial numbers of the connected unit and its programmer. Service broadcasts
 * reach mGattUpdateReceiver and mMbpUpdateReceiver. These react to scan completion, disconnects
 * and the first config read, and both end in updateUI, which redraws from the service status and
 * udl2Status. The connect button's onClick checks the adapter, BLE support and permissions before
 * it acts on the status. A finished scan that found devices opens ShowDevicesFragmentDialog, which
 * reports the user's choice to the hosting activity through OnDeviceSelectedListener. onClick,
 * updateUI and updateConnectButton return early while mBTService is null.
 */
package com.draverel.udl2config;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.Locale;

/***
 * A Fragment
 */

public class BluetoothConnection extends ViewContainerKeyboard {
    private static final String TAG = "BluetoothConnection";

    /**
     * Bundle key under which the dialog saves its device array, so the list can be rebuilt when
     * the dialog is recreated.
     */
    private static final String SAVED_DEVICES = "com.draverel.SAVED_DEVICES";

    /**
     * Set by the MBP_INITIAL_READ message, and nothing in this class clears it. Until it is set,
     * MBP_RECURRING_TASK messages leave the busy screen running.
     */
    boolean initialReadComplete = false;
    private AppCompatTextView connectionText;
    private AppCompatTextView rmuFirmwareValue;
    private AppCompatTextView rmuSerialValue;
    private AppCompatTextView pgmFirmwareName;
    private AppCompatTextView pgmSerialName;
    private AppCompatTextView pgmFirmwareValue;
    private AppCompatTextView pgmSerialValue;
    private AppCompatButton versionTitle;
    private AppCompatButton connectBtn;

    @Override
    public final String getTAG() {return TAG;}


    /***
     * Empty constructor.
     *
     */
    public BluetoothConnection () {
        Log.d(TAG, "New BluetoothConnection");
    }


    /***
     * Required to instantiate a new BluetoothConnection.
     *
     * @return a new callback receiver fragment.
     */
    public static BluetoothConnection newInstance() {
        return new BluetoothConnection();
    }


    /***
     * Callback to handle any new config values
     * @param context
     * @param intent
     */
    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // Only ACTION_MBP_NEW_VALUES is examined. A null or different action, or an unrecognised
        // message, goes straight to updateUI.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                    String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
                    if (message != null) {
                        switch (message) {
                            case "com.draverel.mbp.MBP_INITIAL_READ":
                                initialReadComplete = true;
                                break;
                            case "com.draverel.mbp.MBP_RECURRING_TASK":
                                // Only stop the busy screen once the initial read has completed
                                if (initialReadComplete) {
                                    BusyScreen.stop();
                                }
                        }
                    }
                    break;
            }
        }
        // Runs for every broadcast, so the version and serial fields refresh whenever the service
        // posts values.
        updateUI();
    }

    /***
     * Monitor events that rely on the Gatt service
     * @param context
     * @param intent
     */
    @Override
    public void mGattUpdateReceiver(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, action);

        if (action != null) {
            switch(action)
            {
                case "com.draverel.btservice.ACTION_GATT_DISCONNECTED":
                    BusyScreen.stop();
                    break;
                // A scan result is acted on only while the status is STATE_CONNECTING (scanning);
                // in the rebooted or any other state it is ignored.
                case "com.draverel.btservice.ACTION_SCAN_COMPLETE":
                    if (mBTService.getStatus() == BTService.STATE_REBOOTING) break;

                    if (mBTService.getStatus() == BTService.STATE_CONNECTING) {
                        if (mBTService.foundDevices.isEmpty()) {
                            Log.d(TAG,"No devices found");
                            okayScreen.start(getString(R.string.noDevicesFoundTitle),getString(R.string.noDevicesFoundMsg));

                            // Called with true here, just as the cancel path in onClick does when
                            // a scan is abandoned.
                            mBTService.manualDisconnect(true);
                        } else {
                            // foundDevices is a map, and only its values are passed. The dialog
                            // sorts them by name before listing them.
                            ShowDevicesFragmentDialog devicesFragmentDialog = ShowDevicesFragmentDialog.newInstance(mBTService.foundDevices.values().toArray(new BluetoothDevice[0]));
                            // With cancelable off, back or an outside touch cannot close the
                            // dialog. The user must pick a device or press Cancel.
                            devicesFragmentDialog.setCancelable(false);
                            // If the fragment has no FragmentManager, the device list is silently
                            // not shown.
                            if (getFragmentManager() != null) {
                                devicesFragmentDialog.show(getFragmentManager(), "ShowDevices");
                            }
                        }
                    }
                    break;
            }
        }

        updateUI();
    }

    /***
     * Handle responses from the permissions request.
     *
     * @param requestCode the request code, 1 or 2
     * @param permissions the permission
     * @param grantResults whether it was granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Per the log lines, code 1 is the location request and 2 the Bluetooth request; other
        // codes do nothing. Case 1 falls into case 2 and both test grantResults[0]. A granted
        // location result therefore logs both messages, and a denied one runs both rationale
        // checks.
        switch (requestCode) {
            case 1:
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Location permissions granted");
                } else {
                    // permission denied, show dialog

                    if ((getActivity() != null) && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))){
                        // Shown only when shouldShowRequestPermissionRationale returns true for
                        // fine location.
                        okayScreen.start(getString(R.string.locationPermissionTitle),getString(R.string.locationPermissionMsg));
                    }

                }
                // fall through to the Bluetooth check
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Bluetooth permissions granted");
                } else {
                    // permission denied, show dialog

                    if ((getActivity() != null) && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.BLUETOOTH_CONNECT))){
                        // Either BLUETOOTH_SCAN or BLUETOOTH_CONNECT needing a rationale is enough
                        // to show the dialog.
                        okayScreen.start(getString(R.string.btPermissionTitle),getString(R.string.btPermissionMsg));
                    }

                }

                break;

        }
    }


    /***
     * Inflate the Bluetooth/Connection screen.
     *
     * @param inflater the LayoutInflater
     * @param container the ViewGroup
     * @param savedInstanceState the Bundle
     * @return a View the system will use to display the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mRootView, and every findViewById below reads from it, so
        // these fields are valid only after this runs.
        mRootView = inflater.inflate(R.layout.bt_connection_view, container, false);

        connectionText = mRootView.findViewById(R.id.connectText);

        versionTitle = mRootView.findViewById(R.id.versionTitle);
        connectBtn = mRootView.findViewById(R.id.connectBtn);
        rmuFirmwareValue = mRootView.findViewById(R.id.baseFirmwareValue);
        rmuSerialValue = mRootView.findViewById(R.id.baseSerialValue);
        pgmFirmwareValue = mRootView.findViewById(R.id.pgmFirmwareValue);
        pgmSerialValue = mRootView.findViewById(R.id.pgmSerialValue);
        pgmFirmwareName = mRootView.findViewById(R.id.pgmFirmware);
        pgmSerialName = mRootView.findViewById(R.id.pgmSerial);

        addClickListeners(mRootView, R.id.bt_connection_view);
        // The label starts as "v" plus VERSION_NAME, for example "v1.1.1". onClick compares
        // against exactly this string to decide which text to show next.
        versionTitle.setText(String.format(Locale.ENGLISH,"v%s", BuildConfig.VERSION_NAME));
        // Clearing the background makes the button look like plain text.
        versionTitle.setBackgroundDrawable(null);

        return mRootView;
    }

    @Override
    public String getDialogTitle(View field) {
        // Every field gets an empty dialog title on this screen.
        return "";
    }


    /***
     * Button handlers for the connection screen.
     *
     * @param v the view that was clicked on
     */
    @Override

    public void onClick(View v) {

        // Views are matched by id, so the clicked view must carry the ids of the views found in
        // onCreateView.
        if (v.getId() == versionTitle.getId()) {
            // User clicked the app version number, display the build.
            if (versionTitle.getText().equals(String.format(Locale.ENGLISH,"v%s", BuildConfig.VERSION_NAME))) {
                // Toggles the label: "v1.1.1" becomes "Build 1010107", and any other text turns
                // back into "v1.1.1".
                versionTitle.setText(String.format(Locale.ENGLISH,"Build %s",BuildConfig.VERSION_CODE));
            } else {
                versionTitle.setText(String.format(Locale.ENGLISH,"v%s", BuildConfig.VERSION_NAME));
            }
        } else if (v.getId() == connectBtn.getId()) {
            Log.d(TAG, "connectBtn clicked");

            if (mBTService != null)
                Log.d(TAG, "mBTService = " + mBTService.toString());
            else {
                // Not bound to the service yet: nothing to connect with.
                Log.d(TAG, "mBTService = null");
                return;
            }

            // Checks run in order and each returns early: adapter enabled (REQUEST_ENABLE_BT), then
            // the BLE feature, then NavMenu.hasPermissions(). The status switch runs only when all
            // pass.
            if ((mBTService.mBluetoothAdapter == null) || (!mBTService.mBluetoothAdapter.isEnabled())) {
                // A null adapter also triggers the enable request. After starting it, this click
                // does nothing more, so connecting needs another press.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BTService.REQUEST_ENABLE_BT);
                return;
            }

            if ((getContext() != null) && (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                okayScreen.start(getString(R.string.noBleTitle),getString(R.string.noBleMsg));

                return;
            } else {
                // The cast requires the host activity to be a NavMenu. When hasPermissions is
                // false, the click ends here with no message.
                if ((getActivity() != null) && (!((NavMenu) getActivity()).hasPermissions())) {
                    return;
                }
            }

            // Disconnected starts a scan, passing 4. Connected disconnects. Scanning or rebooting
            // cancels. Any other value is logged as an error.
            switch (mBTService.getStatus()) {
                case BTService.STATE_DISCONNECTED:
                    // start a scan
                    mBTService.startScanning(4);
                    break;
                case BTService.STATE_CONNECTED:
                    // disconnect
                    mBTService.manualDisconnect();

                    // The Handler is created on the thread running onClick, and the posted check
                    // runs there 100 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(()-> {
                        // Reads isConnected again when the delayed check runs. The busy screen
                        // appears only if the disconnect has not finished within 100 ms, and 60 is
                        // passed with a message promising up to a minute.
                        if (mBTService.isConnected()) { BusyScreen.update("Disconnecting... this can take up to a minute.", 60);}
                    }, 100);
                    updateUI();
                    // Returns after its own updateUI, so the shared updateUI at the end is not run
                    // twice.
                    return;
                case BTService.STATE_CONNECTING: // scanning
                case BTService.STATE_REBOOTING:
                    // A rebooting status is forced to DISCONNECTED before scanning stops and the
                    // disconnect is issued.
                    if (mBTService.getStatus() == BTService.STATE_REBOOTING)
                        mBTService.setStatus(BTService.STATE_DISCONNECTED);

                    mBTService.stopScanning();
                    mBTService.manualDisconnect(true);
                    break;
                default:
                    Log.e(TAG, "Unknown BTService state for connect button, " + mBTService.getStatus());
                    updateUI();
                    return;
            }
        } else {
            Log.w(TAG, "No code is implemented for this button yet");
        }

        // Reached by the version toggle, the DISCONNECTED, CONNECTING and REBOOTING cases, and
        // unhandled buttons.
        updateUI();
    }

    @Override
    public void textChangedAction(View view, String text) {

    }

    /***
     * Update the screen components.
     */
    @Override
    public void updateUI() {
        // The title is set before the null check, so it appears even when no service is bound.
        setTitle(R.string.title_bluetooth_connection);

        if (mBTService == null)
            return;

        updateConnectButton();

        rmuFirmwareValue.setEnabled(mBTService.isConnected());
        rmuSerialValue.setEnabled(mBTService.isConnected());
        pgmFirmwareValue.setEnabled(mBTService.isConnected());
        pgmSerialValue.setEnabled(mBTService.isConnected());
        // BTService.programmerType indexes PROGRAMMERTYPE_NAMES directly, so it must be a valid
        // index into that array.
        pgmFirmwareName.setText(String.format("%s Firmware",MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));
        pgmSerialName.setText(String.format("%s Serial",MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));

        if (mBTService.isConnected()) {
            // Version 123 prints as "1.23". The suffix is G3 for any boardType other than 0; for
            // boardType 0 it is G2 when optionFlags has 268435456 set and G1 otherwise. For
            // example, "1.23 G2".
            String rmuFirmware = String.format(Locale.ENGLISH,"%.02f G%d", MBP_STRUCTS.unsigned(udl2Status.appVersion) / 100.0f, udl2Status.boardType == 0 ? (MBP_STRUCTS.IsFlagSet(udl2Status.mfgData.optionFlags, 268435456) ? 2 : 1) : 3);
            rmuFirmwareValue.setText(rmuFirmware);
            // Zero-padded to six digits, so a serial of 4521 prints as "004521".
            String rmuSerial = String.format(Locale.ENGLISH,"%06d", MBP_STRUCTS.unsigned(udl2Status.serialNumber));
            rmuSerialValue.setText(rmuSerial);
            // Same hundredths scaling as the unit version, but with no generation suffix.
            String pgmFirmware = String.format(Locale.ENGLISH,"%.02f", MBP_STRUCTS.unsigned(udl2Status.ninaAppVersion) / 100.0f);
            pgmFirmwareValue.setText(pgmFirmware);
            String pgmSerial = String.format(Locale.ENGLISH,"%06d", MBP_STRUCTS.unsigned(udl2Status.ninaSerialNumber));
            pgmSerialValue.setText(pgmSerial);
        } else {
            // Placeholder strings are shown while disconnected.
            rmuFirmwareValue.setText(R.string._0);
            rmuSerialValue.setText(R.string._000000);
            pgmFirmwareValue.setText(R.string._0_00);
            pgmSerialValue.setText(R.string._000000);
        }
    }

    /**
     * Sets the status line and the button text from the service status. The connected case also
     * appends the device name.
     */
    public void updateConnectButton() {
        if (mBTService == null)
            return;

        // Statuses other than these four leave both texts as they were.
        switch (mBTService.getStatus()) {
            case BTService.STATE_DISCONNECTED:
                connectionText.setText(R.string.disconnectedText);
                connectBtn.setText(R.string.disconnectedBtn);
                break;
            case BTService.STATE_CONNECTING: // scanning
                connectionText.setText(R.string.scanningText);
                connectBtn.setText(R.string.scanningBtn);
                break;
            case BTService.STATE_CONNECTED:

                // The connected text, a space, then mBTService.mDeviceName.
                connectionText.setText(String.format("%s %s",getText(R.string.connectedText),mBTService.mDeviceName));
                connectBtn.setText(R.string.connectedBtn);
                break;
            case BTService.STATE_REBOOTING:
                connectionText.setText(R.string.rebootedText);
                connectBtn.setText(R.string.rebootedBtn);
                break;
        }
    }

    /**
     * Lists the found devices by name. The hosting activity must implement
     * OnDeviceSelectedListener, since every callback casts getActivity() to it.
     */
    public static class ShowDevicesFragmentDialog extends DialogFragment {

        public interface OnDeviceSelectedListener {
            void onDeviceSelected(BluetoothDevice device);
            void onDismiss();
        }

        /**
         * Set by newInstance or restored from the saved state. onCreateDialog sorts it in place.
         */
        BluetoothDevice[] devices;

        public static ShowDevicesFragmentDialog newInstance(BluetoothDevice[] devices) {
            ShowDevicesFragmentDialog frag = new ShowDevicesFragmentDialog();
            frag.devices = devices;
            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saving the array lets onCreateDialog rebuild the list after the system recreates the
            // dialog.
            outState.putParcelableArray(SAVED_DEVICES,devices);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            if (savedInstanceState != null)
            {

                // Restores the array, which a fragment recreated by the system no longer gets from
                // newInstance. Unparceled, it is a Parcelable[], so it is copied as devices.
                Parcelable[] saved = savedInstanceState.getParcelableArray(SAVED_DEVICES);
                devices = Arrays.copyOf(saved, saved.length, BluetoothDevice[].class);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.devicesFoundTitle);

            String [] items = new String[devices.length];

            // The sort must happen before items is filled, because the click handler maps the
            // clicked index straight into devices. For example, names B and A are listed as A then
            // B, and picking index 0 returns device A.
            Arrays.sort(devices, (o1, o2) -> o1.getName().compareTo(o2.getName()));

            for (int i = 0;i < devices.length;i++)
            {
                items[i] = devices[i].getName();
            }

            // With no activity, the dialog gets only its title, with no items or listeners.
            if (getActivity() != null) {
                builder.setItems(items, (dialog, which) -> ((OnDeviceSelectedListener)getActivity()).onDeviceSelected(devices[which]));

                // Add the buttons
                builder.setNegativeButton("Cancel", (dialog, id) -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
                // Dismissing or cancelling the dialog also reports onDismiss to the activity.
                builder.setOnDismissListener(dialog -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
                builder.setOnCancelListener(dialog -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}

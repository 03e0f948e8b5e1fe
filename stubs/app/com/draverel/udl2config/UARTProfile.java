package com.draverel.udl2config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Stand-in for the Nordic UART profile: writes to the unit's RX characteristic and announces
 * confirmed writes and TX notifications through LocalBroadcastManager.
 */
class UARTProfile {
    private static final String TAG = "UARTProfile";
    static final String BROADCAST_DATA_TRANSMITTED = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_TRANSMITTED";
    static final String BROADCAST_DATA_RECEIVED = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_RECEIVED";
    static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.EXTRA_DATA";

    private final Context mContext;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mRxCharacteristic;

    UARTProfile(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic rx) {
        mContext = context;
        mGatt = gatt;
        mRxCharacteristic = rx;
    }

    /** Writes one chunk (at most the link's MTU payload) to RX, with response. */
    void send(byte[] data) {
        mRxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mRxCharacteristic.setValue(data);
        if (!mGatt.writeCharacteristic(mRxCharacteristic)) Log.e(TAG, "RX write was not started");
    }

    void onDataSent() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_DATA_TRANSMITTED));
    }

    void onDataReceived(byte[] data) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_DATA_RECEIVED).putExtra(EXTRA_DATA, data));
    }
}

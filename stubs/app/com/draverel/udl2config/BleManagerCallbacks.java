package com.draverel.udl2config;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the Nordic BLE library's manager callbacks: the link events BTService handles. */
interface BleManagerCallbacks {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinklossOccur(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    void onDeviceNotSupported(BluetoothDevice device);
}

/*
 * Unlike the Nordic library's manager, this one has no bonding or battery-level handling, so
 * onBondingRequired, onBonded and shouldEnableBatteryLevelNotifications are never called.
 */
package com.draverel.udl2config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Nordic BLE library's manager: opens the GATT link to a unit, finds the Nordic
 * UART service, enables TX notifications and reports each step to its BleManagerCallbacks.
 */
class BleManager {
    private static final String TAG = "BleManager";
    static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BleManagerCallbacks mCallbacks;
    BluetoothDevice mBluetoothDevice;
    UARTProfile mProfile;
    private BluetoothGatt mGatt;
    private boolean mUserDisconnect = false;

    BleManager(Context context, BleManagerCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    void connect(BluetoothDevice device) {
        Log.d(TAG, "connect " + device.getAddress());
        mBluetoothDevice = device;
        mUserDisconnect = false;
        mCallbacks.onDeviceConnecting(device);
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        if (mGatt == null) return;
        Log.d(TAG, "disconnect");
        mUserDisconnect = true;
        mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
        mGatt.disconnect();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status=" + status + ", state=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected(gatt.getDevice());
                if (!gatt.discoverServices()) mCallbacks.onError(gatt.getDevice(), "Unable to discover services", status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (gatt == mGatt) mGatt = null;
                mProfile = null;
                if (!mUserDisconnect) mCallbacks.onLinklossOccur(gatt.getDevice());
                mCallbacks.onDeviceDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Service discovery failed", status);
                return;
            }
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(UART_RX_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UART_TX_UUID);
            BluetoothGattDescriptor cccd = tx == null ? null : tx.getDescriptor(CCCD_UUID);
            if (rx == null || cccd == null) {
                Log.e(TAG, "Nordic UART service not found");
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                disconnect();
                return;
            }
            mProfile = new UARTProfile(mContext, gatt, rx);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.setCharacteristicNotification(tx, true) || !gatt.writeDescriptor(cccd))
                mCallbacks.onError(gatt.getDevice(), "Unable to enable notifications", status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mCallbacks.onDeviceReady(gatt.getDevice());
            else mCallbacks.onError(gatt.getDevice(), "Unable to enable notifications", status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) mCallbacks.onError(gatt.getDevice(), "Write failed", status);
            else if (mProfile != null) mProfile.onDataSent();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mProfile != null) mProfile.onDataReceived(characteristic.getValue());
        }
    };
}

/*
 * Methods a Bluetooth screen provides: a log tag, two broadcast handlers, a UI refresh and a
 * service-connected callback.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;

interface BluetoothFragmentInterface {
    String getTAG();
    void mMbpUpdateReceiver(Context context, Intent intent);
    void mGattUpdateReceiver(Context context, Intent intent);
    void updateUI();
    void onBtServiceConnected(BTService btService);
}

/*
 * Drives the Connect button through each check that can stop it from scanning. Bluetooth off
 * starts the system enable request, and missing LE support gives an okay note, again after that
 * note was closed with back. Missing permissions are requested with code 2, after a rationale
 * dialog when the package manager says one is due. A denial then reaches the Bluetooth Connection
 * screen, which explains it.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: the checks behind the Connect button on SDK 35. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The pair the Connect button asks for, in the order the request lists them.
     */
    private static final String[] BT = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Waits for the okay dialog, reads its title, then answers OK, since another okay note cannot
     * show until this one is answered.
     */
    private static String okayTitle(AppDriver app) {
        AppDriver.waitFor("the okay dialog", () -> app.dialog("kOkayScreenTag") != null, 5000);
        String title = shadowOf((AlertDialog) app.dialog("kOkayScreenTag")).getTitle().toString();
        app.answer("kOkayScreenTag", true); // OK frees the okay screen for the next one
        return title;
    }

    @Test
    public void bluetoothOffAsksToEnableAndNoLeExplains() {
        AppDriver app = new AppDriver();
        // With the adapter disabled, Connect starts the enable request for a result instead of
        // scanning.
        BluetoothAdapter.getDefaultAdapter().disable();
        app.click(R.id.connectBtn);
        ShadowActivity.IntentForResult request = shadowOf(app.navMenu).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        // Bluetooth is back on, but LE is now reported missing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the okay dialog", () -> app.dialog("kOkayScreenTag") != null, 5000);
        app.dialog("kOkayScreenTag").cancel(); // closed with back, not OK
        app.idle();
        // A note closed with back must still let the next press show it again, so the title is
        // read from this second note.
        app.click(R.id.connectBtn);
        assertEquals("Bluetooth LE not supported", okayTitle(app));
        assertFalse("no scan", app.navMenu.mBTService.isScanning());
    }

    @Test
    public void missingPermissionsAreRequestedWithRationaleWhenDueAndADenialExplains() {
        AppDriver app = new AppDriver();
        // Both permissions are denied in the shadow application, so the check fails for each.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BT);
        app.click(R.id.connectBtn);
        ShadowActivity.PermissionsRequest request = shadowOf(app.navMenu).getLastRequestedPermission();
        // Code 2 is the one passed back to onRequestPermissionsResult further down.
        assertEquals(2, request.requestCode);
        assertArrayEquals(BT, request.requestedPermissions);
        assertFalse("no scan", app.navMenu.mBTService.isScanning());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With a rationale due for the scan permission, the next press shows the explanation
        // instead of asking at once.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        app.click(R.id.connectBtn);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bluetooth permission needed", shadowOf(rationale).getTitle().toString());
        assertSame("asked only after the rationale", request, shadowOf(app.navMenu).getLastRequestedPermission());
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.idle();
        // The positive button makes a new request, so the last request is no longer the first one.
        assertNotSame(request, shadowOf(app.navMenu).getLastRequestedPermission());

        // the user denies: the answer reaches the Bluetooth Connection screen, which explains
        app.navMenu.onRequestPermissionsResult(2, BT, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling lets the result reach the screen's handler before the note is read.
        app.idle();
        assertEquals("Bluetooth permission needed", okayTitle(app));
    }
}

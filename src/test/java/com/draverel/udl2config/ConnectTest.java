/*
 * Drives the Bluetooth connection life cycle through AppDriver and simulated Udl2Unit devices: the
 * scan and sorted device list, connecting with the initial read into MBP_STRUCTS.udl2Status and
 * the header texts, disconnecting, and link loss during a read. Other tests restore the device
 * list from a parcel, tap connect before the service is bound, and destroy a directly built
 * BTService. Each asynchronous step is awaited with AppDriver.waitFor up to a timeout in
 * milliseconds. Every test runs with the PhoneClock shadow.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.annotation.Config;

/**
 * GUIDE jobs 2 and 3: scan, device list, connect with the initial read, disconnect, link loss,
 * and the Bluetooth service's own start and end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneClock.class)
public class ConnectTest {

    private static String text(AppDriver app, int id) {
        return ((TextView) app.navMenu.findViewById(id)).getText().toString();
    }

    private static String okayMessage(AppDriver app) {
        // Waits up to 10 s for the dialog tagged kOkayScreenTag, then reads its message through
        // the Robolectric shadow.
        AppDriver.waitFor("the okay dialog", () -> app.dialog("kOkayScreenTag") != null, 10000);
        return shadowOf((AlertDialog) app.dialog("kOkayScreenTag")).getMessage().toString();
    }

    @Test
    public void connectsToTheUnitPickedFromTheSortedListAndDisconnects() {
        AppDriver app = new AppDriver();
        // The AppDriver's own unit has serial 4521; this second one has serial 1234, so sorting by
        // name puts it first.
        Udl2Unit.install(1234, 112, 102, 100); // found second, listed first
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the device list", () -> app.dialog("ShowDevices") != null, 10000);
        ListAdapter list = ((AlertDialog) app.dialog("ShowDevices")).getListView().getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("uDLBT1-001234", list.getItem(0).toString());
        assertEquals("uDLBT1-004521", list.getItem(1).toString());
        ((AlertDialog) app.dialog("ShowDevices")).getListView().performItemClick(null, 1, 1);
        // The test waits for a connected link, the GPS fix count and no busy state, up to 30 s.
        AppDriver.waitFor("the initial read", () -> app.navMenu.mBTService.isConnected()
                && MBP_STRUCTS.udl2Status.gpsInfo.satsInFix == 8 && !app.busy(), 30000);

        uDL2Status status = MBP_STRUCTS.udl2Status;
        assertEquals(4521, status.serialNumber);
        assertEquals(112, status.appVersion);
        assertEquals(102, status.ninaAppVersion);
        assertEquals(4521, status.ninaSerialNumber);
        assertEquals(0x40000000, status.mfgData.optionFlags);
        assertEquals(1000, status.paramData.samplingCyclePeriod);
        assertEquals(3.92f, status.batteryVolts, 0.001f);
        assertEquals(0x12, status.faults);
        assertEquals(2, status.faultHistory.entries.size());
        assertEquals(0x12, status.faultHistory.entries.get(1).faults);
        assertEquals(455017000, status.gpsInfo.latitude);
        assertEquals(32, status.gpsInfo.snr[1]);
        assertEquals("Connected to uDLBT1-004521", text(app, R.id.connectText));
        // App version 112 is shown as 1.12 and 102 as 1.02.
        assertEquals("1.12 G1", text(app, R.id.baseFirmwareValue));
        assertEquals("004521", text(app, R.id.baseSerialValue));
        assertEquals("1.02", text(app, R.id.pgmFirmwareValue));
        assertEquals("004521", text(app, R.id.pgmSerialValue));
        assertNull(app.dialog("YesNoScreen"));

        // While connected, the same button disconnects.
        app.click(R.id.connectBtn); // Disconnect
        AppDriver.waitFor("the link to drop", () -> !app.navMenu.mBTService.isConnected()
                && text(app, R.id.connectBtn).equals("Connect"), 10000);
        app.idle();
        // A disconnect asked for by the user shows no okay dialog, unlike a lost link, and the
        // header returns to zeros.
        assertNull(app.dialog("kOkayScreenTag"));
        assertEquals("000000", text(app, R.id.baseSerialValue));
        assertEquals("0.00", text(app, R.id.pgmFirmwareValue));
    }

    @Test
    public void aLinkLostDuringTheReadShowsUdl2Disconnected() {
        AppDriver app = new AppDriver();
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the device list", () -> app.dialog("ShowDevices") != null, 10000);
        ((AlertDialog) app.dialog("ShowDevices")).getListView().performItemClick(null, 0, 0);
        // Waits only until the serial is read, so the link drops part-way through the initial
        // read.
        AppDriver.waitFor("the read to begin", () -> MBP_STRUCTS.udl2Status.serialNumber == 4521, 30000);
        app.unit.dropLink();
        assertEquals("uDL2 Disconnected", okayMessage(app));
        assertEquals(BTService.STATE_DISCONNECTED, app.navMenu.mBTService.getStatus());
        assertEquals("Connect", text(app, R.id.connectBtn));
        app.answer("kOkayScreenTag", true);
    }

    @Test
    public void aFrameCutOffByALostLinkLeavesTheNextLinkFreeToSend() {
        AppDriver app = new AppDriver().connect();
        // A frame is queued just before the drop; the test passes only if the later connect()
        // completes, so a half-sent frame must not block the next link.
        app.navMenu.mBTService.mMbp.SendGeneric((byte) 0); // on its way out as the link drops
        app.unit.dropLink();
        assertEquals("uDL2 Disconnected", okayMessage(app));
        app.answer("kOkayScreenTag", true);
        app.connect();
    }

    @Test
    public void theDeviceListIsRestoredFromItsParceledState() {
        AppDriver app = new AppDriver();
        BluetoothConnection.ShowDevicesFragmentDialog list =
                BluetoothConnection.ShowDevicesFragmentDialog.newInstance(new BluetoothDevice[]{app.unit.device});
        // commitNow attaches the dialog at once, so its state can be saved on the next line.
        app.navMenu.getSupportFragmentManager().beginTransaction().add(list, "ShowDevices").commitNow();
        Bundle state = new Bundle();
        list.onSaveInstanceState(state);
        // as after the process was killed: the state comes back from a parcel
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        list.onCreateDialog(Bundle.CREATOR.createFromParcel(parcel));
        assertEquals(app.unit.device.getAddress(), list.devices[0].getAddress());
    }

    @Test
    public void connectBeforeTheServiceIsBoundDoesNothing() {
        AppStart.phone();
        Application application = RuntimeEnvironment.getApplication();
        // Binding to BTService now fails, so the activity never gets its service.
        shadowOf(application).declareComponentUnbindable(new ComponentName(application, BTService.class));
        NavMenu navMenu = Robolectric.buildActivity(NavMenu.class).setup().get();
        navMenu.findViewById(R.id.connectBtn).performClick();
        // The connect tap has no service to use, so the status text stays as it was.
        assertEquals("Not connected", ((TextView) navMenu.findViewById(R.id.connectText)).getText().toString());
    }

    @Test
    public void destroyingTheServiceStopsItsScanAndClosesItsLink() {
        AppStart.phone();
        Udl2Unit unit = Udl2Unit.install(4521, 112, 102, 100);
        // The service is built without an activity and given a link and a scan, so destroy has
        // both to end.
        ServiceController<BTService> controller = Robolectric.buildService(BTService.class).create();
        BTService service = controller.get();
        service.connect(unit.device);
        AppDriver.waitFor("the link", service::isConnected, 10000);
        ShadowBluetoothLeScanner scanner = shadowOf(service.mBluetoothAdapter.getBluetoothLeScanner());
        service.startScanning(0);
        AppDriver.waitFor("the scan", () -> !scanner.getScanCallbacks().isEmpty(), 5000);
        controller.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // Destroy must remove every scan callback and close every GATT opened to the unit.
        assertTrue(shadowOf(unit.device).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
    }

    @Test
    public void noUdl2InRangeThenCancelInTheList() {
        AppDriver app = new AppDriver();
        // The only device in range has a name the app does not list.
        shadowOf(app.unit.device).setName("Headset-77"); // a device in range, but no uDLBT1
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the okay dialog", () -> app.dialog("kOkayScreenTag") != null, 10000);
        assertEquals("No devices found", shadowOf((AlertDialog) app.dialog("kOkayScreenTag")).getTitle().toString());
        assertNull(app.dialog("ShowDevices"));
        assertEquals(BTService.STATE_DISCONNECTED, app.navMenu.mBTService.getStatus());
        app.answer("kOkayScreenTag", true);

        shadowOf(app.unit.device).setName(app.unit.name);
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the device list", () -> app.dialog("ShowDevices") != null, 10000);
        // Cancel is the negative answer; after it no GATT has been opened to the unit.
        app.answer("ShowDevices", false); // Cancel
        AppDriver.waitFor("the list to close", () -> app.dialog("ShowDevices") == null, 5000);
        assertEquals(BTService.STATE_DISCONNECTED, app.navMenu.mBTService.getStatus());
        assertEquals("Connect", text(app, R.id.connectBtn));
        assertTrue(shadowOf(app.unit.device).getBluetoothGatts().isEmpty());
    }
}

/*
 * Drives the uDLBT1 firmware update from the prompt's yes to the end, with PhoneClock shadowing
 * the clock. Broadcasts shaped like the DFU library's reports move the busy screen, and the
 * completed report leads on to the reconnect, the VincII update and a fresh read. Two further
 * tests cover a VincII image the unit keeps refusing and the abort after the fourth starting
 * report. The helpers send one report and idle the app, so each assertion sees the screen after
 * the app has handled it.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The uDLBT1 update (GUIDE job 4): the yes starts the DFU; the DfuService Android creates for it
 * follows the DFU library's progress broadcasts on the busy screen, and its completion brings the
 * reconnect, the VincII update and a new initial read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneClock.class)
public class DfuServiceTest {

    /** A progress broadcast as the DFU library sends it. */
    private static void progress(AppDriver app, int progress) {
        // Sent through the application's LocalBroadcastManager with the unit's device address and
        // part 1 of 1, the extras a DFU progress broadcast carries.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, app.unit.device.getAddress())
                        .putExtra(DfuBaseService.EXTRA_DATA, progress)
                        .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        // Idling runs the delivered broadcast and the UI changes it posts before the caller
        // asserts on the screen.
        app.idle();
    }

    private static String busyMessage(AppDriver app) {
        // Reads the busy dialog's message line; if no busy dialog shows, app.dialog gives null and
        // this call throws.
        return ((TextView) app.dialog("kBusyScreenTag").findViewById(R.id.busyScreenMessage)).getText().toString();
    }

    @Test
    public void theUdlbt1UpdateRunsThroughDfuServiceToTheReconnect() {
        // These versions make the uDLBT1 prompt the one awaited below.
        AppDriver app = new AppDriver(112, 101);
        // VincII starts at 99 so the later VincII update has something to change; the end of the
        // test expects 100.
        app.unit.vincVersion = 99;
        app.connect();
        FirmwareTest.waitForPrompt(app, "Update uDLBT1 Firmware");
        // Cleared so the next started service taken below is the one the yes launches, not the
        // BTService started with the app.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        app.answer("YesNoScreen", true);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
        assertEquals(app.unit.device.getAddress(), start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

        // Built from the captured start intent so the service sees the same extras; creating it is
        // what makes the app follow progress broadcasts, which the destroy at the end undoes.
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, start).create();
        progress(app, DfuBaseService.PROGRESS_STARTING);
        // The starting report shows the checking text for part 1 before any percentage arrives.
        assertEquals("Checking uDLBT1 Part 1 Firmware File", busyMessage(app));
        app.unit.dropLink(); // the radio restarts into its DFU mode: no disconnect message
        // Idling lets the link loss be handled before the check that no okay dialog came up.
        app.idle();
        assertNull(app.dialog("kOkayScreenTag"));
        progress(app, 45);
        assertEquals("Updating uDLBT1 Firmware part 1/2", busyMessage(app));
        // The percentage from EXTRA_DATA, 45 here, goes to the busy screen's progress bar
        // unchanged.
        assertEquals(45, ((ProgressBar) app.dialog("kBusyScreenTag").findViewById(R.id.busyScreenProgress)).getProgress());

        app.unit.ninaVersion = 102; // what the DFU wrote
        app.unit.batteryVolts = 4.05f; // only a new read sees it
        // Completion starts the rest of the chain; the wait below allows up to 40000 for the
        // reconnect, the VincII update and the read.
        progress(app, DfuBaseService.PROGRESS_COMPLETED);
        // Matching the new battery value proves a read took place after the reconnect, since the
        // status held before completion still has the old value.
        AppDriver.waitFor("the reconnect, the VincII update and the read", () -> app.navMenu.mBTService.isConnected()
                && MBP_STRUCTS.udl2Status.batteryVolts == 4.05f && !app.busy(), 40000);
        assertEquals(100, app.unit.vincVersion);
        assertEquals(102, MBP_STRUCTS.udl2Status.ninaAppVersion);
        // The version 102 that the DFU wrote shows as 1.02, two decimals after dividing by 100.
        assertEquals("1.02", ((TextView) app.navMenu.findViewById(R.id.pgmFirmwareValue)).getText().toString());
        // A finished update must not be followed by another firmware prompt.
        assertNull(app.dialog("YesNoScreen"));

        service.destroy();
        // Once the service is destroyed, a progress report no longer brings the busy screen back.
        progress(app, 60); // no longer followed
        assertNull(app.dialog("kBusyScreenTag"));
    }

    @Test
    public void aVincIiImageTheUnitRefusesEndsInAnError() {
        AppDriver app = new AppDriver();
        app.unit.vincVersion = 99;
        app.unit.refusedCommand = 2; // every try of the image's first block
        app.unit.refusals = 5;
        Mbp.updatingFw = true; // the uDLBT1's DFU has completed: the next link updates the VincII
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the device list", () -> app.dialog("ShowDevices") != null, 10000);
        ((AlertDialog) app.dialog("ShowDevices")).getListView().performItemClick(null, 0, 0);
        // With the refusals set on the unit, the update ends in the okay dialog and VincII stays
        // at 99.
        AppDriver.waitFor("the error", () -> app.dialog("kOkayScreenTag") != null, 30000);
        assertEquals("Unable to update the uDLBT1 firmware.",
                shadowOf((AlertDialog) app.dialog("kOkayScreenTag")).getMessage().toString());
        assertEquals(99, app.unit.vincVersion);
        // Answering OK releases the okay screen so a later test can show its own.
        app.answer("kOkayScreenTag", true);
    }

    @Test
    public void theFourthDfuStartAbortsWithAnError() {
        AppDriver app = new AppDriver();
        // Built with no intent, since only its following of progress reports matters here.
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class).create();
        // Three starting reports in a row are tolerated and raise no error.
        for (int i = 0; i < 3; i++) progress(app, DfuBaseService.PROGRESS_STARTING);
        assertNull(app.dialog("kOkayScreenTag"));
        // The fourth starting report trips the limit: the error shows and the app broadcasts the
        // DFU library's abort action.
        progress(app, DfuBaseService.PROGRESS_STARTING);
        AppDriver.waitFor("the error", () -> app.dialog("kOkayScreenTag") != null, 5000);
        assertEquals("Unable to update the uDLBT1 firmware.",
                shadowOf((AlertDialog) app.dialog("kOkayScreenTag")).getMessage().toString());
        // The last BROADCAST_ACTION intent sent is the one checked for the abort action.
        Intent abort = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (DfuBaseService.BROADCAST_ACTION.equals(i.getAction())) abort = i;
        }
        assertEquals(DfuBaseService.ACTION_ABORT, abort.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
        app.answer("kOkayScreenTag", true);
        // The library's aborted report is fed back before the service is destroyed; after that the
        // service must no longer report entering DFU mode.
        progress(app, DfuBaseService.PROGRESS_ABORTED);
        service.destroy();
        assertFalse(DfuService.isEnteringDfuMode());
    }
}

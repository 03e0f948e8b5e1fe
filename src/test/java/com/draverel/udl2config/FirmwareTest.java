/*
 * Checks the firmware prompts that follow connecting. A yes to the uDL2 prompt updates the unit
 * and re-reads it, and a unit found in its bootloader is updated with no prompt at all. A no to
 * the uDLBT1 prompt moves on to the uDL2 prompt, and turning off both settings switches stops both
 * on the next connection. waitForPrompt is shared with DfuServiceTest.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GUIDE job 4: the firmware prompts after the initial read and the uDL2 update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneClock.class)
public class FirmwareTest {

    /** Waits for the yes/no prompt with this title. */
    static void waitForPrompt(AppDriver app, String title) {
        // Matches the title as well as presence, because both firmware prompts use the same
        // YesNoScreen tag.
        AppDriver.waitFor(title, () -> app.dialog("YesNoScreen") != null
                && title.equals(String.valueOf(shadowOf((AlertDialog) app.dialog("YesNoScreen")).getTitle())), 10000);
    }

    private static void disconnect(AppDriver app) {
        // The Connect button also ends an open link; waiting until mBTService reports no
        // connection keeps the next connect from meeting a link still going down.
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the link to drop", () -> !app.navMenu.mBTService.isConnected(), 10000);
    }

    @Test
    public void outdatedUdl2IsUpdatedAfterYes() {
        AppDriver app = new AppDriver(110, 102);
        app.unit.storageUsed = 0; // the shortest wait for the reboot
        app.connect();
        waitForPrompt(app, "Update uDL2 Firmware");
        app.unit.batteryVolts = 4.05f; // only a read after the update sees it
        app.answer("YesNoScreen", true);
        // All three must hold at once: the new battery value, a live link and no busy screen,
        // because the update reboots the unit and drops the link on the way.
        AppDriver.waitFor("the update and the re-read", () -> MBP_STRUCTS.udl2Status.batteryVolts == 4.05f
                && app.navMenu.mBTService.isConnected() && !app.busy(), 40000);
        assertEquals(112, app.unit.appVersion);
        assertFalse(app.unit.inBootloader);
        assertEquals(112, MBP_STRUCTS.udl2Status.appVersion);
        // The Bluetooth screen shows version 112 as 1.12 followed by G1.
        assertEquals("1.12 G1", ((TextView) app.navMenu.findViewById(R.id.baseFirmwareValue)).getText().toString());
        // One more idle, so that a prompt posted after the read would be showing before the null
        // checks.
        app.idle();
        assertNull(app.dialog("YesNoScreen"));
        assertNull(app.dialog("kOkayScreenTag"));
    }

    @Test
    public void aUnitInItsBootloaderIsUpdatedAtOnce() {
        AppDriver app = new AppDriver(110, 102);
        app.unit.inBootloader = true;
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the device list", () -> app.dialog("ShowDevices") != null, 10000);
        ((AlertDialog) app.dialog("ShowDevices")).getListView().performItemClick(null, 0, 0);
        // the application does not answer (3 pings of 5 s), the bootloader does: update, reboot, read
        AppDriver.waitFor("the update and the read", () -> MBP_STRUCTS.udl2Status.serialNumber == 4521
                && MBP_STRUCTS.udl2Status.gpsInfo.satsInFix == 8 && !app.busy(), 60000);
        // The serial number and fix count come only from the full read, so seeing them proves the
        // read followed the update and reboot.
        assertEquals(112, app.unit.appVersion);
        assertFalse(app.unit.inBootloader);
        assertEquals(112, MBP_STRUCTS.udl2Status.appVersion);
        assertNull(app.dialog("YesNoScreen"));
    }

    @Test
    public void aNoToTheUdlbt1PromptChainsToTheUdl2PromptAndTheSettingsSilenceBoth() {
        AppDriver app = new AppDriver(110, 101).connect();
        waitForPrompt(app, "Update uDLBT1 Firmware");
        app.answer("YesNoScreen", false);
        waitForPrompt(app, "Update uDL2 Firmware");
        app.answer("YesNoScreen", false);
        assertNull(app.dialog("YesNoScreen"));
        // Two noes leave the unit on its old version.
        assertEquals(110, app.unit.appVersion);

        app.open(R.id.menu_application_settings);
        // Both prompt switches off; the next connection reads the same old versions without
        // asking.
        app.click(R.id.promptUdl2FwUpdateSwitch);
        app.click(R.id.promptUdlbt1FwUpdateSwitch);
        // Back to the Bluetooth Connection screen first, where the Connect button lives.
        app.open(R.id.menu_bluetooth_connection);
        disconnect(app);
        app.connect();
        app.idle();
        // The read still sees 110 and 101, yet no prompt follows.
        assertEquals(110, MBP_STRUCTS.udl2Status.appVersion);
        assertEquals(101, MBP_STRUCTS.udl2Status.ninaAppVersion);
        assertNull(app.dialog("YesNoScreen"));
    }
}

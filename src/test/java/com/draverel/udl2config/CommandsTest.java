/*
 * Checks the uDL2 Commands screen on a connected unit. A yes to Reboot makes the app wait for the
 * unit and redo its initial read, which shows in the MBP_INITIAL_READ broadcast and in a fault
 * value set on the unit only after the first read. Set uDL2 Clock asks under its title and changes
 * nothing on no. On yes, the clock read back lands within 2 s of the phone's.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 12: the uDL2 Commands screen's Reboot and Set uDL2 Clock, each after yes/no. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Absolute difference in seconds between rtc, taken through MBP_STRUCTS.unsigned, and the
     * phone's clock, so a unit clock ahead or behind counts alike.
     */
    private static long offFromNow(int rtc) {
        return Math.abs(MBP_STRUCTS.unsigned(rtc) - System.currentTimeMillis() / 1000);
    }

    @Test
    public void rebootWaitsForTheUnitAndReadsItAgain() {
        AppDriver app = new AppDriver();
        app.unit.storageUsed = 0; // the shortest wait after the reboot: 4 s
        app.connect();
        app.open(R.id.menu_UDL2_commands);
        // Registered after connecting, so the first read's broadcast cannot end the wait below.
        List<String> messages = app.mbpMessages();
        app.unit.faults = 0x40; // seen only by a read after the reboot
        app.click(R.id.rebootBtn);
        app.answer("YesNoScreen", true);
        AppDriver.waitFor("the read after the reboot", () -> messages.contains("com.draverel.mbp.MBP_INITIAL_READ"), 30000);
        assertEquals(0x40, MBP_STRUCTS.udl2Status.faults);
        assertTrue(app.navMenu.mBTService.isConnected());
        assertNull("no error", app.dialog("kOkayScreenTag"));
    }

    @Test
    public void setClockAsksUnderItsTitleAndSetsTheUnitOnlyAfterYes() {
        AppDriver app = new AppDriver().connect();
        int wrong = MBP_STRUCTS.udl2Status.rtcTime;
        // More than 60 s off, so a clock set near now can be told apart from the starting value.
        assertTrue("the unit's clock starts off by more than a minute", offFromNow(wrong) > 60);
        app.open(R.id.menu_UDL2_commands);

        app.click(R.id.setUdl2ClockBtn);
        AppDriver.waitFor("the prompt", () -> app.dialog("YesNoScreen") != null, 5000);
        assertEquals("Set uDL2 Clock", shadowOf((AlertDialog) app.dialog("YesNoScreen")).getTitle().toString());
        app.answer("YesNoScreen", false);
        // Lets the app run for 1 s, so a clock command sent despite the no would have had time to
        // change rtcTime.
        AppStart.idleUntil(() -> false, 1000);
        assertNull(app.dialog("kOkayScreenTag"));
        assertEquals(wrong, MBP_STRUCTS.udl2Status.rtcTime);

        app.click(R.id.setUdl2ClockBtn);
        app.answer("YesNoScreen", true);
        AppDriver.waitFor("the clock read back near now", () -> offFromNow(MBP_STRUCTS.udl2Status.rtcTime) <= 2, 10000);
        app.answer("kOkayScreenTag", true); // the success note; OK lets the next note show
    }
}

package com.draverel.udl2config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15 (issue 6): a firmware prompt switch flipped in Application Settings is kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @Test
    public void flippedSwitchSurvivesARestartOfNavMenu() {
        AppDriver app = new AppDriver();
        app.open(R.id.menu_application_settings);
        SwitchCompat udl2 = app.navMenu.findViewById(R.id.promptUdl2FwUpdateSwitch);
        assertFalse(udl2.isEnabled());
        app.open(R.id.menu_bluetooth_connection);
        app.connect();
        app.open(R.id.menu_application_settings);
        udl2 = app.navMenu.findViewById(R.id.promptUdl2FwUpdateSwitch);
        assertTrue(udl2.isEnabled());
        assertTrue(udl2.isChecked());
        udl2.performClick();
        app.idle();
        assertFalse(MBP_STRUCTS.udl2Status.promptUdl2FwUpdate);

        // The link is closed before the app is (else the first NavMenu reports the closed link).
        app.open(R.id.menu_bluetooth_connection);
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the link to drop", () -> !app.navMenu.mBTService.isConnected(), 10000);

        // A new start: fresh status (both prompts on) and a new NavMenu that loads the saved settings.
        AppDriver again = new AppDriver();
        assertFalse(MBP_STRUCTS.udl2Status.promptUdl2FwUpdate);
        assertTrue(MBP_STRUCTS.udl2Status.promptUdlbt1FwUpdate);
        again.open(R.id.menu_application_settings);
        assertFalse(((SwitchCompat) again.navMenu.findViewById(R.id.promptUdl2FwUpdateSwitch)).isChecked());
        assertTrue(((SwitchCompat) again.navMenu.findViewById(R.id.promptUdlbt1FwUpdateSwitch)).isChecked());
    }
}

/*
 * Starts the app once, with the uDL2 prompt setting stored as off, and checks the first screen.
 * BTService is started, the drawer and Bluetooth Connection screen show with zeroed unit fields,
 * the version title toggles on each tap, and the stored settings reach udl2Status.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String text(NavMenu navMenu, int id) {
        return ((TextView) navMenu.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsConnectionScreenWithServiceHeadersAndSettings() {
        // Committed before the activity starts, so the stored false is what the app reads at
        // launch; the uDLBT1 setting is not written and reads as true below.
        RuntimeEnvironment.getApplication().getSharedPreferences("NavMenu", 0).edit()
                .putBoolean("com.draverel.PROMPT_UDL2_FW_UPDATE", false).commit();
        NavMenu navMenu = new AppDriver().navMenu;

        // The first service started is BTService, which comes up with the app.
        assertEquals(BTService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(navMenu.findViewById(R.id.drawer_layout));
        assertNotNull(navMenu.findViewById(R.id.nav_view));
        assertTrue(navMenu.activeFragment instanceof BluetoothConnection);
        assertEquals("Bluetooth Connection", ((Toolbar) navMenu.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Not connected", text(navMenu, R.id.connectText));
        assertEquals("Connect", text(navMenu, R.id.connectBtn));
        // Before any read, the unit fields show zero values in their display formats.
        assertEquals("0", text(navMenu, R.id.baseFirmwareValue));
        assertEquals("000000", text(navMenu, R.id.baseSerialValue));
        assertEquals("0.00", text(navMenu, R.id.pgmFirmwareValue));

        assertEquals("v1.1.1", text(navMenu, R.id.versionTitle));
        // Each tap swaps between the version name and the build number.
        navMenu.findViewById(R.id.versionTitle).performClick();
        assertEquals("Build 1010107", text(navMenu, R.id.versionTitle));
        navMenu.findViewById(R.id.versionTitle).performClick();
        assertEquals("v1.1.1", text(navMenu, R.id.versionTitle));

        assertNotNull(navMenu.mBTService);
        // 112 is the uDL2 version the app treats as current, the same value FirmwareTest expects
        // after an update.
        assertEquals(112, navMenu.mBTService.mMbp.UDL2_FIRMWARE_CURRENT());
        assertFalse(MBP_STRUCTS.udl2Status.promptUdl2FwUpdate);
        assertTrue(MBP_STRUCTS.udl2Status.promptUdlbt1FwUpdate);
    }
}

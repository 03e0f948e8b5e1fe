package com.draverel.udl2config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The configuration list (GUIDE job 6) and its GPS sub-screen (job 10, issue 6), driven through the
 * drawer, the list rows and the text dialog against the stand-in unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    static final int READ = 0, WRITE = 1, RESET = 2, LABEL = 3, MODE = 5, MEASUREMENTS = 6, TIMING = 7, NOTES = 8, GPS_ROW = 9, FILES = 10;

    static MBP_STRUCTS.T_PARAM_PARAMETERS params() {
        return MBP_STRUCTS.udl2Status.paramData;
    }

    /** The configuration list, opened from the drawer when it isn't showing. */
    static ConfigurationTableView list(AppDriver app) {
        if (!(app.navMenu.activeFragment instanceof ConfigurationTableView)) app.open(R.id.menu_configuration);
        return (ConfigurationTableView) app.navMenu.activeFragment;
    }

    /** The row as the list draws it now. */
    static View row(AppDriver app, int pos) {
        ListView listView = list(app).getListView();
        return listView.getAdapter().getView(pos, null, listView);
    }

    static boolean yellow(AppDriver app, View v) {
        return ((ColorDrawable) v.getBackground()).getColor() == ContextCompat.getColor(app.navMenu, R.color.bgYellow);
    }

    static String label(AppDriver app) {
        return text(row(app, LABEL), R.id.text);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a list row, as a user opens a sub-screen; returns the screen shown. */
    static Fragment openRow(AppDriver app, int pos) {
        ListView listView = list(app).getListView();
        listView.performItemClick(row(app, pos), pos, pos);
        AppDriver.waitFor("the sub-screen", () -> app.navMenu.activeFragment.isResumed(), 5000);
        app.idle();
        return app.navMenu.activeFragment;
    }

    static void back(AppDriver app) {
        app.navMenu.onBackPressed();
        app.idle();
    }

    /** Fills the showing text dialog's fields and taps Save & Close. */
    static void fillDialog(AppDriver app, String... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no text dialog", dialog != null && dialog.isShowing());
        for (int i = 0; i < values.length; i++) {
            EditText field = dialog.findViewById(i);
            assertTrue("field " + i + " shown to type in", field.isShown());
            field.setText(values[i]);
        }
        dialog.findViewById(R.id.saveAndCloseButton).performClick();
        app.idle();
        assertFalse(dialog.isShowing());
    }

    /** Taps an entry field (it gains focus and opens the text dialog) and enters value. */
    static void enter(AppDriver app, Fragment screen, int fieldId, String value) {
        screen.getView().findViewById(fieldId).requestFocus();
        app.idle();
        fillDialog(app, value);
    }

    static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    @Test
    public void gpsEditTurnsItsRowYellowAndWriteStoresItInTheUnit() {
        AppDriver app = new AppDriver();
        app.unit.storageUsed = app.unit.storageTotal = 0; // its storage not known yet
        app.connect();
        assertEquals("Configuration matches the uDL2", label(app));
        assertFalse(yellow(app, row(app, GPS_ROW)));

        GPS gps = (GPS) openRow(app, GPS_ROW);
        click(gps, R.id.gpsFlag64Switch);
        click(gps, R.id.gpsFlag65536Switch);
        ((EditText) gps.getView().findViewById(R.id.minimumEhpeEditText)).setText(""); // an emptied field
        enter(app, gps, R.id.minimumEhpeEditText, "25");
        enter(app, gps, R.id.minimumEhpeWaitTimeEditText, "-4");
        assertEquals(64 | 65536, params().configFlags & (64 | 128 | 65536));
        assertEquals(25, params().minimumEHPE);
        assertEquals(0, params().minimumEHPEWaitTimeSec);
        assertEquals("25", text(gps.getView(), R.id.minimumEhpeEditText));

        back(app);
        assertTrue(yellow(app, row(app, GPS_ROW)));
        assertEquals("Configuration does not match the uDL2", label(app));

        // Write: the block goes to EEPROM 0 (the unit refuses the whole first attempt, the second
        // goes through), the unit reboots, is pinged and read again.
        app.unit.refusedCommand = 3;
        app.unit.refusals = 5;
        byte[] written = params().compose().array();
        MBP_STRUCTS.T_PARAM_PARAMETERS before = MBP_STRUCTS.udl2Status.originalParamData;
        row(app, WRITE).findViewById(WRITE).performClick();
        AppDriver.waitFor("write, reboot and re-read", () -> MBP_STRUCTS.udl2Status.originalParamData != before && !app.busy(), 30000);
        assertArrayEquals(written, Arrays.copyOf(app.unit.eeprom, MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE));
        assertEquals(25, params().minimumEHPE);
        assertEquals("Configuration matches the uDL2", label(app));
        assertFalse(yellow(app, row(app, GPS_ROW)));
    }

    @Test
    public void readDiscardsEditsResetGivesDefaultsAndModeSwitches() {
        AppDriver app = new AppDriver();
        // The unit holds other values than the factory ones.
        MBP_STRUCTS.T_PARAM_PARAMETERS held = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        held.samplingCyclePeriod = 60000;
        held.minimumEHPE = 3;
        System.arraycopy(held.compose().array(), 0, app.unit.eeprom, 0, MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE);
        app.connect();
        byte[] unitBlock = held.compose().array();

        // Potential mode sets flag 131072, relabels the connections and marks the mode row.
        row(app, MODE).findViewById(R.id.potentialModeRadioButton).performClick();
        assertTrue(MBP_STRUCTS.IsFlagSet(params().configFlags, 131072));
        assertEquals("Reference", text(row(app, 4), R.id.blackValue));
        assertTrue(yellow(app, row(app, MODE).findViewById(R.id.modeView)));
        row(app, MODE).findViewById(R.id.currentModeRadioButton).performClick();
        assertFalse(MBP_STRUCTS.IsFlagSet(params().configFlags, 131072));

        // Reset to Defaults: the factory values, only locally.
        row(app, RESET).findViewById(RESET).performClick();
        assertArrayEquals(new MBP_STRUCTS.T_PARAM_PARAMETERS().compose().array(), params().compose().array());
        assertEquals("Configuration does not match the uDL2", label(app));
        assertTrue(yellow(app, row(app, TIMING)));
        assertTrue(yellow(app, row(app, GPS_ROW)));
        assertArrayEquals(unitBlock, Arrays.copyOf(app.unit.eeprom, MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE));

        // Read from uDL2 brings back what the unit holds, with its battery, though it refuses the
        // first attempt.
        app.unit.refusedCommand = 2;
        app.unit.refusals = 2;
        app.unit.batteryVolts = 4.05f;
        row(app, READ).findViewById(READ).performClick();
        AppDriver.waitFor("the read", () -> params().minimumEHPE == 3 && MBP_STRUCTS.udl2Status.batteryVolts == 4.05f
                && !app.busy(), 20000);
        assertArrayEquals(unitBlock, params().compose().array());
        assertEquals("Configuration matches the uDL2", label(app));
        assertFalse(yellow(app, row(app, TIMING)));
    }
}

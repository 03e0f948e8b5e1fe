package com.draverel.udl2config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 5: the Detailed Status screen, read afresh from the unit when opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DetailedStatusTest {

    @Test
    public void openingReadsTheUnitAndShowsEverySection() {
        AppDriver app = new AppDriver().connect();
        // changed on the unit after the initial read: shown only if the screen reads the unit again
        app.unit.batteryVolts = 3.41f;
        app.unit.gps.latitude = 123456789;
        List<String> messages = app.mbpMessages();
        DetailedStatus screen = (DetailedStatus) app.open(R.id.menu_detailed_status);
        AppDriver.waitFor("the read's end", () -> messages.contains("com.draverel.mbp.MBP_NEW_READINGS"), 10000);
        String rows = AppDriver.rows(screen);
        for (String row : new String[]{"UNIT INFO=", "Serial=004521", "App Firmware=1.12", "GPS STATUS=",
                "Latitude=12.34568 ", "Position Valid=Yes", "BATTERY STATUS=", "Potential=3.41 V", "Charge Status=Charging",
                "REAL TIME CLOCK=", "UTC Time=", "CALIBRATION=", "Temperature=21.5", "DATALOGGER=", "Used=393216 readings",
                "Total=2097152 readings", "FACTORY OPTIONS=", "CAL V2="}) {
            assertTrue(row + " in\n" + rows, rows.contains(row));
        }
    }
}

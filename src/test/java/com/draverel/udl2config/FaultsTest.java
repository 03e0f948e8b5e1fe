package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14 (issue 6): the Faults screen's current faults, fault history and Clear Faults. */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {

    @Test
    public void showsFaultsAndHistoryAndClearsThemAfterYes() {
        AppDriver app = new AppDriver().connect();
        Faults screen = (Faults) app.open(R.id.menu_faults);
        String rows = AppDriver.rows(screen);
        assertTrue(rows, rows.contains("Current Faults=0x00000012\n"));
        // the stand-in's two history entries, 2 h and 10 min before its clock, in their order
        assertTrue(rows, rows.matches("(?s).*FAULT HISTORY=null\n[^\n]+ \\(UTC\\)=0x00000002\n[^\n]+ \\(UTC\\)=0x00000012\n"));

        ListView list = screen.getListView();
        assertTrue(list.getChildAt(0).findViewById(R.id.button).performClick());
        app.answer("YesNoScreen", true);
        AppDriver.waitFor("the cleared list", () -> AppDriver.rows(screen).contains("Current Faults=None\n"), 10000);
        assertTrue(AppDriver.rows(screen).endsWith("FAULT HISTORY=null\nNone=\n"));
        assertEquals(0, app.unit.faults);
        assertTrue(app.unit.faultHistory.entries.isEmpty());
    }
}

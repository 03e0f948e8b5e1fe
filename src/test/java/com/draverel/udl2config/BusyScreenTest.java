/*
 * Checks the busy dialog shown under kBusyScreenTag through AppDriver. Pressing Connect starts a
 * scan whose dialog has an indeterminate bar and the scan message, and a second press closes it at
 * once. Progress set from another thread with BusyScreen.update makes the bar determinate. Later
 * updates move the bar and keep the message, and the dialog closes itself between 4.9 s and 5.1 s
 * after the last update.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Issue 4: the busy dialog that the link and task code drive. */
@RunWith(RobolectricTestRunner.class)
public class BusyScreenTest {

    /**
     * Throws a NullPointerException when no busy dialog shows, because dialog then returns null.
     */
    private static String message(AppDriver app) {
        return ((TextView) app.dialog("kBusyScreenTag").findViewById(R.id.busyScreenMessage)).getText().toString();
    }

    @Test
    public void scanShowsItsMessageAndCancelStopsIt() {
        AppDriver app = new AppDriver();
        app.click(R.id.connectBtn);
        AppDriver.waitFor("the scan message", app::busy, 5000);
        assertEquals("Scanning...", message(app));
        assertTrue(((ProgressBar) app.dialog("kBusyScreenTag").findViewById(R.id.busyScreenProgress)).isIndeterminate());

        app.click(R.id.connectBtn); // Cancel: the scan stops, long before its 4 s limit
        // The second press is handled inside click's idle, so the dialog is already gone when this
        // is checked.
        assertFalse(app.busy());
        assertEquals("Connect", ((TextView) app.navMenu.findViewById(R.id.connectBtn)).getText().toString());
    }

    @Test
    public void progressIsShownAndTheTimeLimitClosesIt() throws InterruptedException {
        AppDriver app = new AppDriver();
        // A task thread drives it, as ClearStorage does.
        Thread task = new Thread(() -> BusyScreen.update("Clearing uDL2 storage", 5, 0.25f));
        // Joining before idle makes sure update has run on its thread before the main looper runs
        // to apply it.
        task.start();
        task.join();
        app.idle();
        Dialog dialog = app.dialog("kBusyScreenTag");
        ProgressBar bar = dialog.findViewById(R.id.busyScreenProgress);
        assertFalse(bar.isIndeterminate());
        assertEquals(25, bar.getProgress());

        // Called on the test thread with no message; the next lines check that the earlier message
        // stays and the bar moves to 75.
        BusyScreen.update(5, 0.75f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clearing uDL2 storage", message(app));
        assertEquals(75, bar.getProgress());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(app.busy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse("closed by its time limit", app.busy());
    }
}

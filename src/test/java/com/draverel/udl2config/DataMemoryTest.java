package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: Data Memory's storage bar and Clear Memory with its progress in the busy dialog (issue 4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneClock.class)
public class DataMemoryTest {

    private static float bar(AppDriver app) {
        BarChart chart = app.navMenu.findViewById(R.id.memory_used_chart);
        return chart.getData() == null ? -1 : chart.getData().getDataSets().get(0).getValues().get(0).getY();
    }

    @Test
    public void storageBarAndClearMemoryWithProgress() {
        AppDriver app = new AppDriver().connect();
        app.open(R.id.menu_data_memory);
        // 3 MiB of 16 MiB used
        AppDriver.waitFor("the storage bar", () -> bar(app) == 18.75f, 5000);
        BarChart chart = app.navMenu.findViewById(R.id.memory_used_chart);
        assertEquals(0f, chart.getAxisLeft().getAxisMinimum(), 0f);
        assertEquals(100f, chart.getAxisLeft().getAxisMaximum(), 0f);

        // PhoneClock keeps the clear's 100 ms polls real, so the busy dialog shows between them; it
        // is read after each of its updates (this receiver runs after BusyScreen's, registered earlier).
        int[] shown = {-1}; // the highest progress shown with the clear's message
        ContextCompat.registerReceiver(app.navMenu, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Dialog busy = app.dialog("kBusyScreenTag");
                if (busy != null) {
                    ProgressBar progress = busy.findViewById(R.id.busyScreenProgress);
                    CharSequence message = ((TextView) busy.findViewById(R.id.busyScreenMessage)).getText();
                    if ("Clearing uDL2 storage".contentEquals(message) && !progress.isIndeterminate())
                        shown[0] = Math.max(shown[0], progress.getProgress());
                }
            }
        }, BusyScreen.makeBusyScreenUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        app.click(R.id.clearMemoryBtn);
        app.answer("YesNoScreen", true);
        AppDriver.waitFor("the clear to end", () -> app.unit.storageUsed == 0 && !app.busy() && bar(app) == 0f, 10000);
        assertTrue("progress shown " + shown[0], shown[0] > 0);
        assertEquals(0, MBP_STRUCTS.udl2Status.storageUsedBytes);
    }
}

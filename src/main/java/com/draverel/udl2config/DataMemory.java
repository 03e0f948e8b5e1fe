/*
 * Shows how much of the uDL2's storage is in use as a single 0 to 100 percent bar, and lets the
 * user clear that storage after confirming. onCreateView inflates the layout, hides every axis
 * decoration and pins both Y axes to 0 to 100, then posts updateUI so it runs after layout.
 * updateUI sets the title, redraws the bar from udl2Status and enables controls only while the
 * Bluetooth service is connected. The clear button opens a yes/no dialog, and onSelected calls
 * ClearStorage only when the confirmed tag matches getDialogTitle(0), refreshing the screen
 * afterwards either way.
 */
package com.draverel.udl2config;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataMemory extends ViewContainer implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {
    private static final String TAG = "DataMemory";
    private AppCompatButton  clearMemory;
    private BarChart memoryUsedChart;

    public DataMemory() {
        Log.d(TAG, "Data Memory View");
    }

    public static DataMemory newInstance() {
        return new DataMemory();
    }

    @Override
    public final String getTAG() {return TAG;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.data_memory_view, container, false);
        // Deferring until after layout lets updateChartData read a non-zero chart width and height
        // when it centres the description.
        mRootView.post(this::updateUI);

        clearMemory = mRootView.findViewById(R.id.clearMemoryBtn);
        memoryUsedChart = mRootView.findViewById(R.id.memory_used_chart);
        XAxis xAxis = memoryUsedChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);

        memoryUsedChart.getAxisRight().setEnabled(true);
        memoryUsedChart.getAxisRight().setDrawAxisLine(false);
        memoryUsedChart.getAxisRight().setDrawLabels(false);
        memoryUsedChart.getAxisRight().setDrawGridLines(false);

        // With both axes fixed at 0 to 100, the bar height reads directly as a percentage: 50
        // fills half the chart.
        memoryUsedChart.getAxisRight().setAxisMinimum(0);
        memoryUsedChart.getAxisRight().setAxisMaximum(100);
        memoryUsedChart.setVisibleYRange(0, 100, memoryUsedChart.getAxisRight().getAxisDependency());

        memoryUsedChart.getAxisLeft().setEnabled(true);
        memoryUsedChart.getAxisLeft().setDrawAxisLine(false);
        memoryUsedChart.getAxisLeft().setDrawLabels(false);
        memoryUsedChart.getAxisLeft().setDrawGridLines(false);

        memoryUsedChart.getAxisLeft().setAxisMinimum(0);
        memoryUsedChart.getAxisLeft().setAxisMaximum(100);
        memoryUsedChart.setVisibleYRange(0, 100, memoryUsedChart.getAxisLeft().getAxisDependency());

        memoryUsedChart.setDrawGridBackground(false);
        memoryUsedChart.getLegend().setEnabled(false);
        memoryUsedChart.setDrawBorders(true);

        addClickListeners(mRootView, R.id.data_memory_view);
        return mRootView;
    }

    /**
     * Gives 0 when disconnected. Otherwise, for example, used 499 and total 999 give 500*100/1000
     * = 50.0, then ×100, round and ÷100 give 50.00, two decimals. The +1 keeps the divisor at
     * least 1, so a total of 0 never divides by zero, and 0 of 0 gives 100.
     */
    private float getMemoryUsedPercent() {
        if (mBTService.isConnected())
            return Math.round((((udl2Status.storageUsedBytes + 1) * 100.0f)
                    / (udl2Status.storageTotalBytes + 1)) * 100.0f) / 100.0f;
        return 0.0f;
    }

    void updateChartData() {
        List<BarEntry> yVals = new ArrayList<>();
        // The one bar sits at x=0, and a bar width of 1.0 makes it span the chart.
        yVals.add(new BarEntry(0, getMemoryUsedPercent()));

        BarDataSet set = new BarDataSet(yVals, "");
        set.setColor(getResources().getColor(R.color.brightGreen));
        set.setHighlightEnabled(false);

        BarData data = new BarData();
        data.setValueTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        data.addDataSet(set);
        data.setBarWidth(1.0f);
        data.setDrawValues(false);
        memoryUsedChart.setData(data);

        Description description = new Description();
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale, e.g.
        // "50.00".
        description.setText(String.format(Locale.ENGLISH, "%.02f", getMemoryUsedPercent()));
        description.setTypeface(Typeface.DEFAULT_BOLD);
        // Placed at the chart's centre and 7 units lower, so the percentage text sits over the
        // middle of the bar.
        description.setPosition((float)memoryUsedChart.getWidth() / 2,
                (float)memoryUsedChart.getHeight() / 2 + 7.0f);
        memoryUsedChart.setDescription(description);
        memoryUsedChart.invalidate();

        if (memoryUsedChart.getData().getDataSetCount() > 0) {
            set.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until the service exists, since the confirmation later calls into
        // mBTService.
        if (mBTService == null)
            return;

        if (v == clearMemory) {
            // onSelected acts only when the tag it receives equals getDialogTitle(0), so this
            // title and that check must stay the same.
            yesNoScreen.start(getDialogTitle(0), "Are you sure you want to clear memory from the uDL2?");
        }
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_data_memory);
        // The title is set even without the service, but the chart and the enabled state are left
        // as they were.
        if (mBTService == null)
            return;

        updateChartData();

        enableControls(mBTService.isConnected());
    }

    @Override
    public void onSelected(boolean isConfirmed, String fragtag) {
        if (isConfirmed) {
            if (getDialogTitle(0).equals(fragtag)) {
                mBTService.mMbp.ClearStorage();
            }
        }
        // Runs whether or not the user confirmed, so the chart shows the storage level after any
        // clear.
        updateUI();
    }

    /**
     * Any index other than 0 gives an empty string.
     */
    public String getDialogTitle(int which) {
        String title = "";
        switch (which) {
            case 0:
                title = "Clear Memory";
                break;
        }
        return title;
    }
}

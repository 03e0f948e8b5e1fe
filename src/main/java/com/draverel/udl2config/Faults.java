/*
 * Rebuilds a flat list from the shared udl2Status each time updateUI runs: a button row, the
 * current fault word, then one dated row per fault history entry. The button opens yesNoScreen
 * with the title from getDialogTitle(0). onSelected matches that title before calling ClearFaults.
 * The receiver refreshes the list again once the clear is reported.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment showing the unit's fault word and fault history, with a Clear Faults button that asks
 * yes/no before it clears them on the unit.
 */
public class Faults extends TableViewContainer implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {
    private static final String TAG = "Faults";

    /**
     * Created in onActivityCreated, so updateUI skips the refresh while it is still null.
     */
    private FaultsAdapter mAdapter;

    @Override
    public final String getTAG() {
        return TAG;
    }

    public Faults() {
        Log.d(TAG, "New Faults View");
    }

    public static Faults newInstance() {
        return new Faults();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new FaultsAdapter(getContext());
        setListAdapter(mAdapter);
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // ClearFaults reads the faults back before it reports MBP_FAULTS_CLEARED.
        if ("com.draverel.mbp.MBP_FAULTS_CLEARED".equals(intent.getStringExtra("com.draverel.EXTRA_MESSAGE"))) {
            updateUI();
        }
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_faults);
        if (mAdapter != null && mBTService != null)
            mAdapter.updateData();
    }

    @Override
    public void onSelected(boolean isConfirmed, String title) {
        // The title check keeps a confirmation from another yes/no dialog from clearing faults;
        // the list is refreshed whatever the answer.
        if (isConfirmed && getDialogTitle(0).equals(title)) {
            mBTService.mMbp.ClearFaults();
        }
        updateUI();
    }

    public String getDialogTitle(int which) {
        return which == 0 ? "Clear Faults" : "";
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) { }

    private String faultsText(int faults) {
        // Zero reads as "None"; other words print as eight hex digits, e.g. 5 becomes 0x00000005
        // and -1 becomes 0xFFFFFFFF.
        return faults == 0 ? "None" : String.format(Locale.ENGLISH, "0x%08X", faults);
    }

    private class FaultsAdapter extends CustomListAdapter {
        FaultsAdapter(Context context) {
            super();
            configure(context);
        }

        @Override
        public void updateData() {
            // Clearing first makes each call rebuild the whole list instead of appending to it.
            clearData();
            addItem(TABLE_KEY_BUTTON, getDialogTitle(0));
            addItem(TABLE_KEY_HEADING, "FAULTS");
            // Reads the fault word straight from udl2Status, so the row shows whatever the last
            // read left there.
            addItem(TABLE_KEY_ITEM, "Current Faults", faultsText(MBP_STRUCTS.udl2Status.faults));
            addItem(TABLE_KEY_SEPARATOR);
            addItem(TABLE_KEY_HEADING, "FAULT HISTORY");
            // Entry times are unsigned RTC seconds in UTC.
            MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (MBP_STRUCTS.T_FAULT_HISTORY.Entry entry : MBP_STRUCTS.udl2Status.faultHistory.entries) {
                // unsigned widens the time to a long before scaling to milliseconds, so a time of
                // -1 reads as 4294967295 seconds rather than a date before 1970.
                addItem(TABLE_KEY_ITEM, MBP_STRUCTS.dateFormat.format(new Date(MBP_STRUCTS.unsigned(entry.time) * 1000L)) + " (UTC)",
                        faultsText(entry.faults));
            }
            // An empty history still gets a single "None" row under its heading.
            if (MBP_STRUCTS.udl2Status.faultHistory.entries.isEmpty())
                addItem(TABLE_KEY_ITEM, "None", "");

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are shown disabled, and the button can't be pressed, while the link is down.
            ViewHolder holder = new ViewHolder();

            switch (getItemViewType(position)) {
                // Any type other than header, separator or button, including plain items, uses the
                // two-text detail layout.
                default:
                    convertView = mInflater.inflate(R.layout.row_item_detail, parent, false);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setEnabled(mBTService.isConnected());
                    holder.detailTextView = convertView.findViewById(R.id.text2);
                    holder.detailTextView.setEnabled(mBTService.isConnected());

                    holder.textView.setText(getText(position));
                    holder.detailTextView.setText(getItem(position).getString(BUNDLE_KEY_DETAIL));
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.row_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setEnabled(mBTService.isConnected());

                    holder.textView.setText(getText(position));
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.row_separator, parent, false);
                    break;
                case TYPE_BUTTON:
                    convertView = mInflater.inflate(R.layout.row_button, parent, false);
                    holder.button = convertView.findViewById(R.id.button);
                    holder.button.setEnabled(mBTService.isConnected());
                    holder.button.setText(getText(position));
                    // The dialog's answer comes back through onSelected with this same title.
                    holder.button.setOnClickListener(v -> yesNoScreen.start(getDialogTitle(0),
                            "Are you sure you want to clear the faults on the uDL2?"));
                    break;
            }

            convertView.setTag(holder);

            return convertView;
        }
    }
}

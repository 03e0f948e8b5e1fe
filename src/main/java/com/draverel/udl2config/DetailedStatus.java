/*
 * Shows a device status screen as a list of heading, title/detail and separator rows built from
 * the shared MBP_STRUCTS.udl2Status record. The setup methods format that record into detail lists
 * that sit beside fixed or rebuilt title lists. The adapter's updateData walks the sections in a
 * fixed order and uses loadData to pair each title after the heading with one detail. When the
 * Bluetooth service connects, the lists are filled from the values already held and a fresh read
 * is requested if the link is up. Each later update refills them and redraws.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DetailedStatus extends TableViewContainer
{

	/**
	 * Index 0 is the section heading, and each later title pairs with the detail one index lower,
	 * so setupStaticDetails must add exactly four unit values.
	 */
	private final ArrayList<String> unitInfoTitles = new ArrayList<String>(Arrays
			.asList("UNIT INFO", "Serial", "Unit Type", "App Firmware", "Boot Firmware"));
	private final ArrayList<String> unitInfoDetails = new ArrayList<String>(2);

	/**
	 * Nothing in this class fills the comms lists, so loadData adds no rows for them and only the
	 * separator after that section appears.
	 */
	ArrayList<String> commsStatusTitles = new ArrayList<String>();
	ArrayList<String> commsStatusDetails = new ArrayList<String>();

	/**
	 * Four titles follow the heading, matched by the four battery values setupStaticDetails adds.
	 */
	private final ArrayList<String> batteryStatusTitles = new ArrayList<String>(Arrays
			.asList("BATTERY STATUS", "Charge Status", "Potential", "Temperature", "Low Limit"));
	private final ArrayList<String> batteryStatusDetails = new ArrayList<String>(2);

	private final ArrayList<String> realTimeClockTitles = new ArrayList<String>(Arrays
			.asList("REAL TIME CLOCK", "Local Time", "UTC Time"));
	private final ArrayList<String> realTimeClockDetails = new ArrayList<String>(2);

	private final ArrayList<String> calibrationTitles = new ArrayList<String>(Arrays
			.asList("CALIBRATION", "Date", "Temperature"));
	private final ArrayList<String> calibrationDetails = new ArrayList<String>(2);

	/**
	 * Rebuilt by setupFactoryOptions. It has no title list: each entry becomes its own row under a
	 * fixed heading.
	 */
	ArrayList<String> factoryOptionsDetails = new ArrayList<String>();

	/**
	 * Rebuilt together with the details in setupGpsText, giving eleven titles for ten values.
	 */
	private ArrayList<String> gpsStatusTitles = new ArrayList<String>();
	private final ArrayList<String> gpsStatusDetails = new ArrayList<String>(2);

	private ArrayList<String> dataloggerTitles = new ArrayList<String>(Arrays
			.asList("DATALOGGER", "Used", "Total"));
	ArrayList<String> dataLoggerDetails = new ArrayList<String>();

	String TAG = "DetailedStatus";

	@Override     public final String getTAG() { return TAG; }
	public DetailedStatus()
	{
		Log.d(TAG, "New Detailed Status View");
	}

	public static DetailedStatus newInstance()
	{
		return new DetailedStatus();
	}

	@Override
	public void mMbpUpdateReceiver(Context context, Intent intent)
	{
		// The lists hold copies of the values, so each new reading refills them before the redraw.
		setupStaticDetails();
		setupGpsText();
		setupFactoryOptions();
		updateUI();
	}

	private DetailedStatusAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter is created once here and attached again in onResume.
		mAdapter = new DetailedStatusAdapter(this.getContext());
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.setListAdapter(mAdapter);
		updateUI();
	}

	@Override
	public void onBtServiceConnected(BTService btService)
	{
		super.onBtServiceConnected(btService);

		// The lists are filled from the values already held before any read, so a redraw before
		// the reply has matching counts and is not rejected by loadData.
		setupStaticDetails();
		setupGpsText();
		setupFactoryOptions();

		// A read is requested only when the link is up; otherwise the screen keeps the held
		// values.
		if (btService.isConnected())
			btService.mMbp.ReadDetailedStatus();
	}

	@Override
	public void updateUI()
	{
		setTitle(R.string.title_detailed_status);
		// The title is set on every call, but rows are rebuilt only once both the adapter and the
		// service exist, since getView asks the service for its connection state.
		if (mAdapter != null && mBTService != null)
			mAdapter.updateData();
	}

	public void loadData(CustomListAdapter adapter, ArrayList<String> titles, ArrayList<String> details)
	{
		// Two empty lists add no rows. Otherwise there must be one more title than details (the
		// heading plus one title per value), or the section is logged and skipped. Example: unit
		// info has 5 titles, so before setup fills its details it logs sizes 5 and 0 and adds
		// nothing.
		if (titles.size() == 0 && details.size() == 0)
			return;
		else if (titles.size()-1 != details.size())
		{
			Log.e(TAG, "Error in loading data... title size = " + titles.size()
					+ ", detail size = " + details.size());
			return;
		}

		adapter.addItem("TABLE_KEY_HEADING", titles.get(0));

		// Title i pairs with detail i-1, so 'Serial' at index 1 gets the first unit detail.
		for (int i = 1; i < titles.size(); i++)
			adapter.addItem("TABLE_KEY_ITEM", titles.get(i), details.get(i-1));
	}

	private class DetailedStatusAdapter extends CustomListAdapter
	{
		DetailedStatusAdapter(Context context)
		{
			super();
			configure(context);
		}

		@Override
		public void updateData()
		{
			// Rows are rebuilt from scratch on each call. A separator follows every section, even
			// one that loadData skipped.
			clearData();
			loadData(this, unitInfoTitles, unitInfoDetails);      addItem("TABLE_KEY_SEPARATOR");
			loadData(this, gpsStatusTitles, gpsStatusDetails);    addItem("TABLE_KEY_SEPARATOR");
			loadData(this, commsStatusTitles, commsStatusDetails);    addItem("TABLE_KEY_SEPARATOR");
			loadData(this, batteryStatusTitles, batteryStatusDetails);addItem("TABLE_KEY_SEPARATOR");
			loadData(this, realTimeClockTitles, realTimeClockDetails);addItem("TABLE_KEY_SEPARATOR");
			loadData(this, calibrationTitles, calibrationDetails);    addItem("TABLE_KEY_SEPARATOR");
			loadData(this, dataloggerTitles, dataLoggerDetails);      addItem("TABLE_KEY_SEPARATOR");
			// Factory options are added as single-text items with no detail value.
			addItem("TABLE_KEY_HEADING", "FACTORY OPTIONS");
			for (String factoryOption: factoryOptionsDetails)
				addItem("TABLE_KEY_ITEM", factoryOption);

			notifyDataSetChanged();
		}


		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Headings and separators have their own rows. Any other type is a title/detail row.
			// Text is shown disabled while the link is down.
			int type = getItemViewType(position);
			ViewHolder holder = new ViewHolder();

			switch (type)
			{
				default:
					convertView = mInflater.inflate(R.layout.row_item_detail, parent, false);
					holder.textView = convertView.findViewById(R.id.text);
					// The enabled state is read from the service on every draw, so mBTService must
					// be set before rows are shown.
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
				// Separators carry no text, so their holder stays empty.
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.row_separator, parent, false);
					break;
			}

			convertView.setTag(holder);

			return convertView;
		}
	}   // DetailedStatusAdapter

	private void setupFactoryOptions()
	{
		// Cleared first so that repeated updates do not append duplicates.
		factoryOptionsDetails.clear();
		if (MBP_STRUCTS.udl2Status.mfgData.optionFlags == 0)
			factoryOptionsDetails.add("None");
		else
		{
			// Bits 28 and 29 are tested in reverse: a clear bit adds the line. Example: flags
			// 0x40000000 on boardType 1 give 'UDL2-G3 MODEL', 'HI SENSITIVITY' and 'CAL V2'. Flags
			// 0x30000000 add nothing at all, leaving the FACTORY OPTIONS heading alone.
			if (!MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.mfgData.optionFlags, 0x10000000))
			{
				if (MBP_STRUCTS.udl2Status.boardType == 1)
					factoryOptionsDetails.add(("UDL2-G3 MODEL"));
				else
					factoryOptionsDetails.add("UDL2-G2 MODEL");
			}

			if (!MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.mfgData.optionFlags, 0x20000000))
				factoryOptionsDetails.add("HI SENSITIVITY");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.mfgData.optionFlags, 0x40000000))
				factoryOptionsDetails.add("CAL V2");

			if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.mfgData.optionFlags, 0x80000000))
				factoryOptionsDetails.add("PROTOTYPE");
		}
	}

	private void setupGpsText()
	{
		// Titles and details are both rebuilt, so their counts stay at eleven and ten.
		gpsStatusTitles.clear(); gpsStatusDetails.clear();
		gpsStatusTitles.add("GPS STATUS");
		// Coordinates are divided by 10^7 and altitude by 100. Latitude 515000000 shows as
		// '51.50000 ', and altitude 12345 shows as '123.45 m'.
		gpsStatusTitles.add("Latitude");  gpsStatusDetails.add(String.format(Locale.ENGLISH,"%.05f ", MBP_STRUCTS.udl2Status.gpsInfo.latitude / 10000000.0));
		gpsStatusTitles.add("Longitude"); gpsStatusDetails.add(String.format(Locale.ENGLISH,"%.05f ", MBP_STRUCTS.udl2Status.gpsInfo.longitude / 10000000.0));
		gpsStatusTitles.add("Altitude");  gpsStatusDetails.add(String.format(Locale.ENGLISH,"%.02f m" , MBP_STRUCTS.udl2Status.gpsInfo.altitude / 100.0));
		gpsStatusTitles.add("Position Valid");
		// Shows 'Yes' only when both solValid and hpodValid are nonzero.
		gpsStatusDetails.add(((MBP_STRUCTS.udl2Status.gpsInfo.solValid == 0) ||
		                      (MBP_STRUCTS.udl2Status.gpsInfo.hpodValid == 0)) ? "No" : "Yes");
		gpsStatusTitles.add("Time");      gpsStatusDetails.add(String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d (UTC)",
				MBP_STRUCTS.udl2Status.gpsInfo.utcYear, MBP_STRUCTS.udl2Status.gpsInfo.utcMonth, MBP_STRUCTS.udl2Status.gpsInfo.utcDay,
				MBP_STRUCTS.udl2Status.gpsInfo.utcHours, MBP_STRUCTS.udl2Status.gpsInfo.utcMinutes, MBP_STRUCTS.udl2Status.gpsInfo.utcSeconds));
		gpsStatusTitles.add("Time Valid");
		// Time validity rests only on timeMarkSeconds being nonzero, not on the date fields above.
		gpsStatusDetails.add(((MBP_STRUCTS.udl2Status.gpsInfo.timeMarkSeconds == 0)) ? "No" : "Yes");
		gpsStatusTitles.add("Sats in Fix");
		gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.udl2Status.gpsInfo.satsInFix));
		gpsStatusTitles.add("Sats Tracked");
		gpsStatusDetails.add(MBP_STRUCTS.toString(MBP_STRUCTS.udl2Status.gpsInfo.satsTracked));

		// Sort satellites by signal strength, strongest first, keeping SVIDs paired with their SNR
		byte temp;
		// Bubble sort over indices 0 to 11, so both arrays need at least 12 entries. Pass i walks
		// from index 11 down to i+1 and moves a higher snr toward the front, leaving the largest
		// remaining value at index i. Bytes compare as signed. The sort rewrites the shared arrays
		// in place, so the new order persists for other readers.
		for (int i = 0; i < 11; i++)
		{
			for(int j = 0; j < 11-i; j++)
			{
				if(MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j] > MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j-1])
				{
					temp = MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j];
					MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j] = MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j-1];
					MBP_STRUCTS.udl2Status.gpsInfo.snr[11-j-1] = temp;
					temp = MBP_STRUCTS.udl2Status.gpsInfo.svid[11-j];
					MBP_STRUCTS.udl2Status.gpsInfo.svid[11-j] = MBP_STRUCTS.udl2Status.gpsInfo.svid[11-j-1];
					MBP_STRUCTS.udl2Status.gpsInfo.svid[11-j-1] = temp;
				}
			}
		}

		// Both arrays are printed after the same swaps, so entries at the same position belong to
		// the same satellite.
		gpsStatusTitles.add("SVID"); gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.udl2Status.gpsInfo.svid));

		gpsStatusTitles.add("C/No"); gpsStatusDetails.add(MBP_STRUCTS.toDecString(MBP_STRUCTS.udl2Status.gpsInfo.snr));
	}

	private void setupStaticDetails()
	{
		// gpsStatusDetails is cleared here too, so setupGpsText must run after this method.
		// Without it, the GPS section has eleven titles and no details, and loadData skips it.
		unitInfoDetails.clear(); gpsStatusDetails.clear();
		batteryStatusDetails.clear(); realTimeClockDetails.clear();
		calibrationDetails.clear(); dataLoggerDetails.clear();

		// Zero-padded to six digits: 1234 shows as '001234'.
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.udl2Status.serialNumber));
		// boardType 0 gives G2 when bit 28 is set and G1 otherwise; any other boardType gives G3.
		String model = String.format(Locale.ENGLISH, "G%d", (MBP_STRUCTS.udl2Status.boardType == 0) ?
				                              (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.udl2Status.mfgData.optionFlags,
						                                0x10000000) ? 2 : 1) : 3);
		unitInfoDetails.add(model);
		// Versions are divided by 100: 102 shows as '1.02'.
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.udl2Status.appVersion / 100.0));
		unitInfoDetails.add(String.format(Locale.ENGLISH, "%.02f", MBP_STRUCTS.udl2Status.bootVersion / 100.0));

		batteryStatusDetails.add(MBP_STRUCTS.udl2Status.batteryCharging ? "Charging" : "Charge Done");
		batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V", MBP_STRUCTS.udl2Status.batteryVolts));
		batteryStatusDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.udl2Status.batteryTemperature));
		// The threshold is divided by 1000 before printing: 3300 shows as '3.30 V'.
		batteryStatusDetails.add(String.format(Locale.ENGLISH, "%.02f V",
				                      MBP_STRUCTS.udl2Status.paramData.batteryLowThreshold/1000.0f));

		// The shared dateFormat switches zones, so each format call must follow its own
		// setTimeZone. It is left set to UTC afterwards.
		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getDefault());
		// rtcTime is read as unsigned seconds and scaled to milliseconds, and the same Date is
		// printed in both zones.
		Date date = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.udl2Status.rtcTime) * 1000L);
		realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (Local)", MBP_STRUCTS.dateFormat.format(date)));
		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		realTimeClockDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(date)));

		MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		date = new Date(MBP_STRUCTS.unsigned(MBP_STRUCTS.udl2Status.mfgData.calDate) * 1000L);
		calibrationDetails.add(String.format(Locale.ENGLISH, "%s (UTC)", MBP_STRUCTS.dateFormat.format(date)));
		// calTemperature is divided by 100: 2512 is passed on as 25.12.
		calibrationDetails.add(MBP_STRUCTS.temperatureString(MBP_STRUCTS.udl2Status.mfgData.calTemperature / 100f));

		// Each stored reading takes 8 bytes
		dataLoggerDetails.add(String.format(Locale.ENGLISH, "%.0f readings",
				       MBP_STRUCTS.udl2Status.storageUsedBytes / 8.0f));
		// Both counts are bytes divided by 8 and rounded to whole numbers: 8000 bytes shows as
		// '1000 readings'.
		dataLoggerDetails.add(String.format(Locale.ENGLISH, "%.0f readings",
				       MBP_STRUCTS.udl2Status.storageTotalBytes / 8.0f));
	}

	/**
	 * Rows have no tap action.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) { }
}

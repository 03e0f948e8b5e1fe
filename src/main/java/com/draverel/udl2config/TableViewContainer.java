/*
 * Base for list fragments that work with a BTService. It keeps the service passed to
 * onBtServiceConnected(). On each resume it takes the busy, okay and yes-no dialog helpers from
 * the hosting NavMenu activity, then calls the subclass's updateUI(). Subclasses supply item-click
 * handling and updateUI(); the GATT and MBP receiver hooks are empty defaults.
 */
package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

public abstract class TableViewContainer extends ListFragment implements BluetoothFragmentInterface, AdapterView.OnItemClickListener {
    private static final String TAG = TableViewContainer.class.getSimpleName();
    /**
     * Null until onBtServiceConnected() is called; nothing in this class clears it again.
     */
    protected BTService mBTService;
    public BusyScreen busyScreen;
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;

    @Override
    public void onBtServiceConnected(BTService btService) {
        mBTService = btService;
    }

    public TableViewContainer() {
        Log.d(TAG, "New TableViewContainer View");
    }

    public void setTitle(int title) {
        // getString() needs the fragment attached to a context, so a detached fragment leaves the
        // title unchanged.
        if (this.isAdded()) {
            this.setTitle(this.getString(title));
        }
    }

    public void setTitle(String title) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "setTitle() activity == null");
            return;
        }
        // Writes to the activity's one toolbar, so the fragment that calls this last sets the
        // title.
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_list_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The cast requires the host activity to be a NavMenu. The helpers are read again on
            // every resume, so they come from the activity hosting the fragment at that time.
            busyScreen = ((NavMenu) getActivity()).busyScreen;
            okayScreen = ((NavMenu) getActivity()).okayScreen;
            yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
        }
        // Runs after the helpers are assigned so that updateUI() can use them.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public abstract void onItemClick(AdapterView<?> l, View v, int position, long id);

    @Override
    public abstract void updateUI();

    @Override
    public void mGattUpdateReceiver(Context context, Intent intent) {
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
    }
}

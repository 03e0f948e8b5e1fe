/*
 * Runs the app's screens inside one activity. A navigation drawer picks a fragment, loadFragment
 * swaps it into content_frame, and the activity keeps it as activeFragment and activeFragmentTag.
 * BTService is started if needed and bound on every resume. When it connects, the firmware header
 * and the saved prompt settings are loaded and the active fragment gets the service through
 * updateFragment. Two broadcast receivers, registered in onResume and unregistered in onPause,
 * handle firmware-update prompts, errors, disconnects and scans before passing each intent on to
 * the active fragment. Dialog answers and permission results come back here and are either handled
 * or forwarded in the same way.
 */
package com.draverel.udl2config;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Taking the dialog listener roles lets the device picker and the yes/no dialogs report to the
 * activity. The activity then acts on the firmware prompts itself and forwards every other answer
 * to activeFragment.
 */
public class NavMenu extends AppCompatActivity
                        implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener,
        BluetoothConnection.ShowDevicesFragmentDialog.OnDeviceSelectedListener,
        YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
     * bind from onResume completes. Several paths check it before posting updateFragment, but the
     * receivers and dialog callbacks dereference it directly.
     */
    public BTService mBTService;

    /**
     * The fragment most recently put into content_frame, or re-found after a restore or a
     * back-stack pop. Callers cast it to BluetoothFragmentInterface, and onSelected casts it to
     * YesNoScreenListener, so fragments loaded here are expected to implement those interfaces.
     */
    protected Fragment activeFragment;
    /**
     * Written with activeFragment and saved in onSaveInstanceState, so a recreated activity can
     * find its restored fragment by this tag.
     */
    protected String activeFragmentTag;

    /**
     * These three dialog helpers are rebuilt in every onResume, so each one holds the fragment
     * manager of the current activity instance.
     */
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;
    public BusyScreen busyScreen;

    private static final String TAG = "NavMenu";
    public final String getTAG() { return TAG; }

    /**
     * Acts only while both the BluetoothConnection screen and the "ShowDevices" picker are
     * present. Otherwise the selection is ignored and the picker is left alone.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // Pass this information along to whoever needs it
        BluetoothConnection bluetoothConnection = (BluetoothConnection)getSupportFragmentManager().findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog showDevicesFragmentDialog = (BluetoothConnection.ShowDevicesFragmentDialog)getSupportFragmentManager().findFragmentByTag("ShowDevices");
        if(bluetoothConnection != null) {
            if(showDevicesFragmentDialog != null) {
                BusyScreen.update("Connecting to " + device.getName() + "...", 10);
                // Sets programmerType to the index of the first PROGRAMMERTYPE_NAMES entry that
                // the device name starts with, compared case-sensitively. For example, with names
                // {"AB","CD"} and a device called "CD-7", the loop stops at index 1. If no entry
                // matches, the previous programmerType stays.
                for(int ii = 0; ii < MBP_STRUCTS.PROGRAMMERTYPE_NAMES.length; ++ii) {
                    if(device.getName().regionMatches(false,0,MBP_STRUCTS.PROGRAMMERTYPE_NAMES[ii],0,MBP_STRUCTS.PROGRAMMERTYPE_NAMES[ii].length())) {
                        BTService.programmerType = ii;
                        break;
                    }
                }
                // The connection is requested before the picker is removed. Progress and failures
                // then arrive as broadcasts through mGattUpdateReceiver.
                mBTService.connect(device);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(showDevicesFragmentDialog).commit();
            }
        }
    }

    /**
     * Called when the picker is dismissed without a choice. The disconnect is flagged as manual,
     * which the ACTION_MBP_ERROR branch checks so it does not raise an error dialog for it.
     */
    @Override
    public void onDismiss() {
        // Pass this information along to whoever needs it
        BluetoothConnection bluetoothConnection = (BluetoothConnection)getSupportFragmentManager().findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog showDevicesFragmentDialog = (BluetoothConnection.ShowDevicesFragmentDialog)getSupportFragmentManager().findFragmentByTag("ShowDevices");
        if(bluetoothConnection != null) {
            if(showDevicesFragmentDialog != null) {
                mBTService.manualDisconnect(true);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(showDevicesFragmentDialog).commit();
                // Refreshed after the picker is gone, so the connection screen reflects the
                // disconnected state.
                bluetoothConnection.updateUI();
            }
        }
    }

    /**
     * Dispatches on the dialog title, since all yes/no dialogs report here. The two firmware
     * titles are handled in the activity. Any other title belongs to a dialog opened by the active
     * fragment.
     */
    @Override
    public void onSelected(boolean answer, String title) {
        if(title.equals(getString(R.string.UpdateUDLBT1FirmwareTitle))) {
            if(answer) {
                // "Yes" to the UDLBT1 prompt starts that update only when programmerType is 0. For
                // other types the answer has no effect here.
                if(BTService.programmerType == 0) {
                    mBTService.mMbp.Udlbt1UpdateFirmware(true);
                }
            } else {
                // Declining the UDLBT1 update chains to the uDL2 prompt when that prompt is
                // enabled and needed. Versions are stored in hundredths, so appVersion 105 is
                // shown as v1.05.
                if (MBP_STRUCTS.udl2Status.promptUdl2FwUpdate && mBTService.mMbp.Udl2NeedsUpdate()) {
                    yesNoScreen.start(getString(R.string.UpdateUDL2FirmwareTitle),
                            String.format(Locale.ENGLISH, "The firmware in the uDL2 is outdated. " +
                                            "Would you like to update it from v%.02f to v%.02f?",
                                    MBP_STRUCTS.udl2Status.appVersion / 100.0f,
                                    mBTService.mMbp.UDL2_FIRMWARE_CURRENT() / 100.0f));
                } else {
                    // With no further prompt to show, the busy screen that was waiting behind the
                    // dialog is closed.
                    BusyScreen.stop();
                }
            }
        } else if(title.equals(getString(R.string.UpdateUDL2FirmwareTitle))) {
            if (answer) {
                // The busy screen stays up during the update. ACTION_MBP_FW_WRITE in
                // mMbpUpdateReceiver is one of the places that stops it.
                BusyScreen.update("Updating uDL2 Firmware...", 30);
                mBTService.mMbp.Udl2UpdateFirmware(false);
            } else {
                BusyScreen.stop();
            }
        } else {
            // Requires the active fragment to implement YesNoScreenListener; the cast fails
            // otherwise.
            YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener fragment = (YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener) activeFragment;
            fragment.onSelected(answer, title);
        }
    }

    // hasPermissions requests through this activity, so the answer goes on to the screen that reacts to it.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding assumes activeFragment is set, which holds once onCreate has loaded or
        // restored a fragment.
        activeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static boolean askOnce = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; a missing value falls back to "BluetoothConnection" there.
        outState.putString("ActiveFragmentTag", activeFragmentTag);
    }

    /**-----------------------------------*/
    /** onCreate()                        */
    /** ----------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A started service keeps running after the activity unbinds, so it is started only when
        // not already running. The activity then only binds to it.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"OnCreate()");
        askOnce = true;

        if(!isMyServiceRunning(BTService.class)) {
            Log.d(TAG, "Started BTService");
            startService(new Intent(this, BTService.class));
        }
        setContentView(R.layout.activity_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Material UI has a custom toggle, which we need to give access to...
        mDrawerToggle = new SmoothActionBarDrawerToggle(NavMenu.this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null)
            drawer.setDrawerListener(mDrawerToggle);
        setDrawerState(true);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
        }

        // Every push or pop then calls shouldDisplayHomeUp, which switches between the drawer icon
        // and the up arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Load the BluetoothConnection fragment on startup...
        if (savedInstanceState == null) {
            loadFragment(BluetoothConnection.newInstance(),false, true);
        } else {
            activeFragmentTag = savedInstanceState.getString("ActiveFragmentTag", "BluetoothConnection");
            activeFragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
        }

        // Posted rather than run so any pending fragment transaction can attach the fragment
        // first.
        if (mBTService != null) {
            Handler handler = new Handler(this.getMainLooper());
            handler.post(updateFragment);
        }
    }

    /**
     * Hands the current service to the active fragment and then refreshes its UI. It is posted to
     * the main looper after commits and run directly after a back-stack pop. It stops early when
     * the fragment is not attached, because the fragment cannot update its views then.
     */
    Runnable updateFragment = new Runnable() {
        @Override
        public void run() {
            if (!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
                return;
            }
            if(mBTService != null) {
                ((BluetoothFragmentInterface)activeFragment).onBtServiceConnected(mBTService);
            }
            ((BluetoothFragmentInterface)activeFragment).updateUI();
        }
    };

    /**
     * UDL2Link setup hookup to Service connection
     */
    @Override
    public void onResume(){
        super.onResume();
        shouldDisplayHomeUp();
        Intent gattServiceIntent = new Intent(this, BTService.class);
        bindService(gattServiceIntent, getConnection(), BIND_AUTO_CREATE);

        busyScreen = BusyScreen.getInstance();
        // Configured with the current fragment manager and application context before the busy
        // screen's receiver is registered below.
        busyScreen.configure(getSupportFragmentManager(), getApplicationContext());
        this.okayScreen = new OkayScreen(getSupportFragmentManager());
        this.yesNoScreen = new YesNoScreen(getSupportFragmentManager());

        ContextCompat.registerReceiver(this, mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, busyScreen.UpdateReceiver, BusyScreen.makeBusyScreenUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs only once per activity instance. The file-exists check inside makes later attempts
        // cheap, for example when the manual menu entry is chosen.
        if(!createManualOnce) {
            createManualFile();
            createManualOnce = true;
        }
    }

    /**
     * An instance field, so a recreated activity tries to copy the manual again on its first
     * resume.
     */
    boolean createManualOnce = false;

    @Override
    public void onPause() {
        // Reverses onResume step by step. Skipping any of these would leave the service bound or a
        // receiver registered after the activity stops being visible.
        super.onPause();
        unbindService(getConnection());
        this.unregisterReceiver(mGattUpdateReceiver);
        this.unregisterReceiver(mMbpUpdateReceiver);
        this.unregisterReceiver(busyScreen.UpdateReceiver);
        busyScreen.pause();
    }

    private void setBtService(BTService service) {
        this.mBTService = service;
    }

    /**
     * Returns the single connection object, since unbindService needs the same instance that was
     * passed to bindService.
     */
    public final ServiceConnection getConnection() {
        return mServiceConnection;
    }
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Rebinding in each onResume calls this again. The guard re-initialises only when the
            // service reference or the status structure was cleared, for example by
            // onServiceDisconnected below.
            if(mBTService == null || MBP_STRUCTS.udl2Status == null) {
                setBtService(((BTService.LocalBinder) service).getService());
                // load() writes into MBP_STRUCTS.udl2Status, so it runs after the service is
                // stored and its firmware header has been read from the assets.
                mBTService.mMbp.loadFwHeader(getAssets());
                load();
                if(activeFragment != null) {
                    Handler handler = new Handler(getMainLooper());
                    handler.post(updateFragment);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both makes the next onServiceConnected pass the guard and reload
            // everything.
            mBTService = null;
            MBP_STRUCTS.udl2Status = null;
        }
    };

    /**
     * Returns true if a service of the given class is currently running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  this class supports the mechanism that delays your action until the drawer is idle...
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable runnable;

        SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Invalidating the options menu makes it rebuild as the drawer opens or closes.
            invalidateOptionsMenu();
        }

        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }
        public void onDrawerStateChanged(int newState){
            super.onDrawerStateChanged(newState);
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        void runWhenIdle(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    SmoothActionBarDrawerToggle mDrawerToggle;

    /**
     * Enabled shows the drawer icon and lets the drawer open. Disabled locks it closed and turns
     * the toolbar button into an up arrow that calls onSupportNavigateUp. syncState applies the
     * change to the toolbar icon.
     */
    public void setDrawerState(boolean isEnabled) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer == null)
            return;

        if (isEnabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.setToolbarNavigationClickListener((v)-> onSupportNavigateUp());
            mDrawerToggle.syncState();
        }
    }

    /**
     * This should be called any time we are adding or popping from the back stack
     */
    public void shouldDisplayHomeUp(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //show up button when there is a back stack
            if (hasBackStack()) {
                // Enable back button
                setDrawerState(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_SHOW_TITLE |
                    ActionBar.DISPLAY_USE_LOGO);
            } else {
                // show "hamburger" menu
                actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_SHOW_TITLE );
                setDrawerState(true);
            }
        } else {
            Log.e(TAG, "actionBar = null");
        }
    }

    private boolean hasBackStack() {
        // Only transactions added with putOnBackstack count here. Drawer navigation uses no back
        // stack, so it never shows the arrow.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    /**
     * We have to override this function for the back button to work.
     * </p>
     * Options handled->
     * <li>The hamburger menu is open, so just close it.
     * <li>There is a list of fragments, so we need to do a pop state.
     * <li>Another screen is shown, so go back to the BluetoothConnection screen.
     * <li>There is nothing else to open, we are HOME!
     */
    @Override
    public void onBackPressed() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if ((drawer != null) && (drawer.isDrawerOpen(GravityCompat.START))) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // the back stack is full. Remove most recent fragment...
            if (hasBackStack()) {
                popBackStack();
                shouldDisplayHomeUp();
            }
            // backstack is empty, if on home then exit
            else {
                // A new instance is created only to read its tag, which is then used to look up
                // the live home fragment. If that differs from activeFragment, home is loaded
                // immediately without a back-stack entry and the drawer item is re-checked.
                // Pressing back on home falls through to the default behaviour.
                BluetoothConnection homeFrag = BluetoothConnection.newInstance();
                if (activeFragment != getSupportFragmentManager().findFragmentByTag(homeFrag.getTAG())) {
                    loadFragment(homeFrag,false, true);
                    navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    //activate arrow when backstack is not empty
    @Override
    public boolean onSupportNavigateUp() {
        if (hasBackStack()) {
            popBackStack();
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the menu item unhandled here.
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        int menuID = item.getItemId();

        // Checked at once so the drawer highlights the choice before the deferred fragment swap
        // runs.
        item.setChecked(true);

        loadFragmentWithId(menuID);

        if (drawer != null) {
            // Closing the drawer brings it back to STATE_IDLE, which runs the transaction queued
            // by loadFragmentWithId, so the swap happens after the close animation.
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void popBackStack() {
        // popBackStackImmediate finishes the pop synchronously, so findFragmentById returns the
        // fragment now shown. Fragments that do not implement BluetoothFragmentInterface update
        // activeFragment but not the tag or the UI.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (activeFragment instanceof BluetoothFragmentInterface) {
                activeFragmentTag = ((BluetoothFragmentInterface) activeFragment).getTAG();
                updateFragment.run();
            }
        }
    }

    /**
     * Maps drawer ids to screens. All go through the deferred, no-back-stack loadFragment.
     */
    private void loadFragmentWithId(int id) {
        NavigationView navigationView = findViewById(R.id.nav_view);

        switch (id) {
            case R.id.menu_detailed_status:
                loadFragment(DetailedStatus.newInstance());
                break;

            case R.id.menu_configuration:
                loadFragment(ConfigurationTableView.newInstance());
                break;

            case R.id.menu_UDL2_commands:
                loadFragment(uDL2Commands.newInstance());
                break;

            case R.id.menu_application_settings:
                loadFragment(ApplicationSettings.newInstance());
                break;
            case R.id.menu_data_memory:
                loadFragment(DataMemory.newInstance());
                break;
            case R.id.menu_faults:
                loadFragment(Faults.newInstance());
                break;
            case R.id.menu_manual:
                // Tries to copy the manual to external storage before the viewer opens. If
                // permission is still pending, the copy is skipped this time.
                createManualFile();
                loadFragment(ManualViewer.newInstance());
                break;
            // Placing default beside the home case sends any unknown id to the BluetoothConnection
            // screen.
            default:
            case R.id.menu_bluetooth_connection:
                loadFragment(BluetoothConnection.newInstance());
                break;
        }
    }

    /**
     * Deferred until the drawer is idle and not added to the back stack.
     */
    public void loadFragment(Fragment fragment) {
        loadFragment(fragment, new Bundle(), false, false);
    }

    public void loadFragment(Fragment fragment, boolean set_back_stack, boolean now) {
        loadFragment(fragment, new Bundle(), set_back_stack, now);
    }

    /**
     *
     * @param newFragment the new BluetoothFragmentInterface to implement.
     * @param arguments pass it any "system data" that might be important for the fragment
     * @param putOnBackstack sets this fragment to work with the "back" button or not
     * @param fragmentReplace if true, it will do the replacing immediately
     */
    private void loadFragment(final Fragment newFragment, final Bundle arguments, final boolean putOnBackstack, final boolean fragmentReplace) {
        newFragment.setArguments(arguments);

        // Replaces the fragment
        Runnable run_me = () -> {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Add the fragment to the 'content_frame' layout
            fragmentTransaction.replace(R.id.content_frame, newFragment, ((BluetoothFragmentInterface)newFragment).getTAG());

            // Adds a backstack (or sets a fade in/out)
            if (putOnBackstack) {
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
            } else {
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            // commit is asynchronous, so activeFragment points at the new fragment before it is
            // attached. For that reason updateFragment is posted and checks isAdded.
            fragmentTransaction.commit();
            activeFragment = newFragment;
            activeFragmentTag = ((BluetoothFragmentInterface)activeFragment).getTAG();

            if(mBTService != null) {
                Handler handler = new Handler(this.getMainLooper());
                handler.post(updateFragment);
            }
        };

        // Immediate replacement is used at startup and when back returns home. Otherwise the
        // change waits for the drawer to go idle, as happens after onNavigationItemSelected closes
        // it.
        if (fragmentReplace)
            run_me.run();
        else
            //New fragment will be added once the drawer is idle
            mDrawerToggle.runWhenIdle(run_me);
    }

    /* MbpUpdateReceiver handles updates coming from the Mbp library and
     * passes them to the activeFragment.
     */
    BroadcastReceiver mMbpUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // The error extra defaults to 0 when absent. Any value other than Success's raw value
            // stops the whole intent, including the forwarding to the fragment.
            if(intent.getIntExtra("error", 0) != Mbp.MbpError.Success.rawValue) {
                Log.d(TAG, "Received MbpError " + intent.getIntExtra("error",0));
                return;
            }

            if(action == null) {
                return;
            }

            YesNoScreen yesNoScreen = null;

            switch(action) {
                // Only the message extra distinguishes these updates; new readings need no
                // activity action and go straight to the fragment.
                case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                    String value = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
                    if (value == null) {
                        break;
                    }
                    switch (value) {
                        case "com.draverel.mbp.MBP_INITIAL_READ":
                        case "com.draverel.mbp.MBP_PGMFW_UPDATE_NEEDED":
                            // The UDLBT1 prompt comes first and is forced when the message is
                            // PGMFW_UPDATE_NEEDED, whatever the prompt setting. The uDL2 prompt is
                            // then offered from onSelected after that answer, or directly below
                            // when no UDLBT1 prompt is due.
                            if ((MBP_STRUCTS.udl2Status.promptUdlbt1FwUpdate && mBTService.mMbp.UdlBt1NeedsUpdate()) || value.equals("com.draverel.mbp.MBP_PGMFW_UPDATE_NEEDED")) {
                                BusyScreen.stop();
                                yesNoScreen = NavMenu.this.yesNoScreen;
                                yesNoScreen.start(getString(R.string.UpdateUDLBT1FirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the UDLBT1 is outdated. " +
                                                        "Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.udl2Status.ninaAppVersion / 100.0f,
                                                mBTService.mMbp.UDLBT1_FIRMWARE_CURRENT() / 100.0f));
                                // Ends the inner switch, so the uDL2 check below is skipped while
                                // the UDLBT1 prompt is open.
                                break;
                            }
                            if (MBP_STRUCTS.udl2Status.promptUdl2FwUpdate && mBTService.mMbp.Udl2NeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen = NavMenu.this.yesNoScreen;
                                yesNoScreen.start(getString(R.string.UpdateUDL2FirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the uDL2 is outdated. " +
                                                "Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.udl2Status.appVersion / 100.0f,
                                                mBTService.mMbp.UDL2_FIRMWARE_CURRENT() / 100.0f));
                            } else {
                                BusyScreen.stop();
                            }
                            break;
                        case "com.draverel.mbp.MBP_NEW_READINGS":
                            break;
                        default:
                            Log.i(TAG,"Unable to handle " + value);

                    }
                    break;
                case "com.draverel.mbp.ACTION_MBP_UDL_NOT_RESPONDING":
                    // When the UDL2 does not respond on it's regular intervals, it is most likely in the bootloader
                    // Indicate to the user that we are attempting to contact the uDL2 bootloader, and issue ping
                    BusyScreen.update("Attempting to contact the uDL2 bootloader", 30);
                    // The boot-mode flag is set before the ping, so the ping goes out with the
                    // device treated as in its bootloader. It is cleared again if the ping fails.
                    mBTService.mMbp.udl2InBootMode = true;
                    // A true result is treated as failure here: the flag is reset, an error is
                    // broadcast, and the intent is not forwarded to the fragment.
                    if(mBTService.mMbp.SendWaitGeneric((byte) 0, (byte) 16, (byte) 0)) {
                        // we failed to ping the bootloader, user aborts and tries again.
                        mBTService.mMbp.udl2InBootMode = false;
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping uDL2 bootloader! Verify uDL2 is powered.");
                        return;
                    } else {
                        // we successfully pinged the bootloader, upon user confirm, update FW
                        String updateMsg = String.format(Locale.ENGLISH, "The firmware in the " +
                                        MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " is outdated. " +
                                        "This will update it from v%.02f to v%.02f.",
                                MBP_STRUCTS.udl2Status.ninaAppVersion / 100.0f,
                                mBTService.mMbp.UDLBT1_FIRMWARE_CURRENT() / 100.0f);

                        // This dialog has only a positive button, so the only choice offered is to
                        // start the UDLBT1 update.
                        AlertDialog.Builder builder = new AlertDialog.Builder(NavMenu.this);
                        builder.setMessage(updateMsg);
                        builder.setTitle("The uDLBT1 needs Firmware Update");
                        builder.setPositiveButton(R.string.ok, (dialog, id) -> mBTService.mMbp.Udlbt1UpdateFirmware(true));
                        builder.create().show();
                    }
                    break;
                case "com.draverel.mbp.ACTION_MBP_ERROR":
                    // Check if disconnect action has caused this error message. If so, we don't need another okay dialog.
                    if(mBTService.isManualDisconnect()) {
                        Log.d(TAG, "Manually disconnected, not displaying okay screen.");
                    } else {
                        BusyScreen.stop();

                        String title = intent.getStringExtra("com.draverel.EXTRA_TITLE");
                        if (title == null || title.isEmpty()) {
                            // A missing or empty title falls back to the generic error string.
                            title = NavMenu.this.getString(R.string.ERROR_MSG);
                        }
                        NavMenu.this.okayScreen.start(title, intent.getStringExtra("com.draverel.EXTRA_MESSAGE"));
                        // The disconnect extra defaults to true, so an error disconnects unless
                        // the sender sets the extra to false.
                        boolean doDisconnect = intent.getBooleanExtra("com.draverel.EXTRA_DISCONNECT", true);
                        if (doDisconnect) {
                            mBTService.manualDisconnect(true);
                        }
                    }
                    break;
                case "com.draverel.mbp.ACTION_MBP_SAVE":
                    //on mbpSaveConfigSync
                        save();
                    break;
                case "com.draverel.mbp.ACTION_MBP_FW_WRITE":
                    // A finished firmware write ends the busy screen started for the update.
                    BusyScreen.stop();
                    break;
                default:
                    break;
            }
            // The forwarding below is skipped when no fragment has been loaded yet.
            if(activeFragment == null) {
                Log.e(TAG, "activeFragment == null");
                return;
            }

            ((BluetoothFragmentInterface) activeFragment).mMbpUpdateReceiver(context, intent);
            // The fragment receives the intent even when detached; only the UI refresh needs it
            // attached.
            if (!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
                return;
            }
            ((BluetoothFragmentInterface)activeFragment).updateUI();
        }
    };

    /**  This is the BTService receiver. It forwards Bluetooth connection broadcasts to the active fragment
     * and handles connecting, disconnecting, rebooting and scanning.
     */
    BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(activeFragment == null) {
                Log.e(TAG, "NULLL!");
                return;
            }
            ((BluetoothFragmentInterface)activeFragment).mGattUpdateReceiver(context, intent);
            ((BluetoothFragmentInterface)activeFragment).updateUI();

            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT":
                    BusyScreen.stop();
                    okayScreen.start(getString(R.string.pairingErrorTitle),getString(R.string.pairingErrorMsg));
                    break;
                case "com.draverel.btservice.ACTION_GATT_REBOOTING":
                    /* Rebooting! */
                    BusyScreen.start("Rebooting... ");
                    break;
                case "com.draverel.btservice.ACTION_GATT_CONNECTED":
                    // The flag shows the connection came back during a firmware update. It is
                    // cleared first, then either the next update step starts or the initial read
                    // proceeds. The busy screen is restarted after either branch.
                    if(Mbp.updatingFw) {
                        Mbp.updatingFw = false;
                        // Begin firmware update now
                        if(mBTService.mMbp.VincNeedsUpdate()) {
                            mBTService.mMbp.VincUpdateFirmware();
                        } else {
                            mBTService.mMbp.InitialReadTask();
                        }
                    } else {
                        /* If we are not in App mode, Initial Read, Udl2 will prompt udlbt1 update
                         * If udl2 in bootloader, UDL2_NOT_RESPONDING intent will take over.
                         */
                        mBTService.mMbp.InitialReadTask();
                    }
                    BusyScreen.start("Rebooting... ");
                    break;
                case "com.draverel.btservice.ACTION_GATT_DISCONNECTED":
                    // Disconnects are expected during firmware updates, scans and DFU resets.
                    // Those cases return before the status data is cleared and before any dialog
                    // appears.
                    if(Mbp.updatingFw) {
                        /* Do not handle BT disconnects while attempting to update UDL2 FW */
                        Log.i(TAG, "Updating firmware, ignoring disconnect message");
                        break;
                    }
                    /* If we need to scan, we lose connection. That's okay */
                    if(mBTService.isScanning()) {
                        Log.i(TAG, "Scanning, ignoring disconnect message");
                        break;
                    }

                    if(intent.getBooleanExtra("com.draverel.btservice.EXTRA_DFU_DISCONNECT",false)) {
                        // This is a DFU disconnect, leave the busyscreen and okayscreen alone
                        Log.i(TAG, "DFU Disconnect, don't stop busyscreen or error message");
                        break;
                    }
                    // clear mbp data
                    MBP_STRUCTS.udl2Status.clearData();
                    // stop busyscreen
                    BusyScreen.stop();
                    // show okayscreen with error message
                    boolean manual_dc = intent.getBooleanExtra("com.draverel.btservice.EXTRA_MANUAL_DISCONNECT", false);
                    // The manual flag defaults to false, so a disconnect broadcast without it
                    // shows the error dialog.
                    if (manual_dc) {
                        Log.i(TAG, "Manual disconnect, no error message");
                    } else {
                        okayScreen.start("ERROR","uDL2 Disconnected");
                    }
                    break;
                case "com.draverel.btservice.ACTION_SCAN_COMPLETE":
                    BusyScreen.stop();
                    // Scanning is stopped before the status is checked, so a scan started by the
                    // reconnect request ends in the disconnected state.
                    mBTService.stopScanning();

                    // Only a scan started by ACTION_RECONNECT_TO_LAST_DEVICE leaves STATE_REBOOTING,
                    // so other scans end without a disconnect.
                    if(mBTService.getStatus() == BTService.STATE_REBOOTING) {
                        mBTService.setStatus(BTService.STATE_DISCONNECTED);
                        mBTService.manualDisconnect();
                    }
                    break;
                case "com.draverel.btservice.ACTION_RECONNECT_TO_LAST_DEVICE":
                    // STATE_REBOOTING marks a scan started here. If the scan completes with the
                    // status unchanged, it is reset to STATE_DISCONNECTED and the link is dropped.
                    mBTService.setStatus(BTService.STATE_REBOOTING);
                    mBTService.startScanning(10);
                    break;
                default:
                    break;
            }
        }
    };

    /** Loads the firmware update prompt settings */
    public void load(){
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        MBP_STRUCTS.udl2Status.promptUdl2FwUpdate = pref.getBoolean("com.draverel.PROMPT_UDL2_FW_UPDATE", true);
        MBP_STRUCTS.udl2Status.promptUdlbt1FwUpdate = pref.getBoolean("com.draverel.PROMPT_UDLBT1_FW_UPDATE", true);
    }

    /**
     * apply() writes asynchronously, so a load() right after this may still read the earlier
     * values.
     */
    public void save(){
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("com.draverel.PROMPT_UDL2_FW_UPDATE", MBP_STRUCTS.udl2Status.promptUdl2FwUpdate);
        editor.putBoolean("com.draverel.PROMPT_UDLBT1_FW_UPDATE", MBP_STRUCTS.udl2Status.promptUdlbt1FwUpdate);
        editor.apply();
    }

    // Returns true if the Bluetooth (Android 12+) or fine location permissions have been granted by the user
    public boolean hasPermissions() {
        // on Android 12+ need new BT permissions
        if(android.os.Build.VERSION.SDK_INT >= 31) {
            // From API 31 on, scanning and connecting both need runtime grants; both must be
            // granted for success.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                    // Permission granted
                    return true;
                }
            }
            // Set up permission gathering logic
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                // Explain to the user why we need the Bluetooth permissions
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.btPermissionTitle))
                        .setMessage(getResources().getString(R.string.btPermissionMsg))
                        .setPositiveButton("Allow Bluetooth Permission", (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2))
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            // ignore
                        })
                        .show();
            } else {
                // Both permissions are requested together, so a single result covers the scan and
                // the connect grants.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}, 2);
            }
        } else {
            // Below API 31 the fine location grant alone decides the result.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Log.i(TAG, "Location Permission granted!");
                return true;
            }
            // Set up permission gathering logic
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain to the user why we need the location permission
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.locationPermissionTitle))
                        .setMessage(getResources().getString(R.string.locationPermissionMsg))
                        .setPositiveButton("Allow Location Permission", (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1))
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            // ignore
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        // Permission is not granted
        return false;
    }

    /**
     * Copies the bundled manual PDF into a folder on external storage once. An existing file ends
     * the call at once, and a missing write permission starts a request (code 0) or shows an
     * explanation, so the copy only happens on a later call after the grant.
     */
    private void createManualFile() {
        String extDir = Environment.getExternalStorageDirectory().toString();
        File path = new File(extDir, "/Draverel Data/");
        File manual_file = new File(path,"UDL2-MAN-001-201.pdf");
        if(manual_file.exists()) {
            // The manual file already exists
            return;
        }

        try {
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    okayScreen.start("Need write STORAGE permission","To view the manual, please allow this app to write to the STORAGE your device");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                return;
            }

            // mkdir returns false when the folder already exists. Only a folder that is still
            // missing afterwards stops the copy.
            if(!path.mkdir() && !path.isDirectory()) {
                Log.e(TAG, "Directory not made, failing!");

                // Only logs whether a standard sibling folder exists; the method returns either
                // way.
                if(new File(extDir, "Alarms").isDirectory()) {
                    Log.e(TAG, "Alarms exists!");
                }
                return;
            }
            if (!manual_file.exists()) {
                try {
                    // createNewFile returning false means the file appeared since the check above,
                    // so the copy is skipped.
                    if (!manual_file.createNewFile()) {
                        Log.e(TAG, "Unable to create the file");
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The asset is opened only once the file is there to copy it into.
                InputStream manual_asset = getAssets().open("UDL2-MAN-001-201.pdf");
                int read;
                OutputStream os = new FileOutputStream(manual_file);
                byte[] buffer = new byte[1024];
                try {
                    do {
                        // Copies in 1024-byte chunks until read returns 0 or -1. For example, a
                        // 2500-byte asset is written as 1024, 1024 and 452 bytes.
                        read = manual_asset.read(buffer);
                        if (read > 0) {
                            os.write(buffer, 0, read);
                        }
                    } while (read > 0);
                    os.close();
                    manual_asset.close();
                } catch(IOException e) {
                    e.printStackTrace();
                    // Both streams are closed on a copy failure before returning. The outer
                    // catches take failures to open the asset or the output file.
                    os.close();
                    manual_asset.close();
                    return;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

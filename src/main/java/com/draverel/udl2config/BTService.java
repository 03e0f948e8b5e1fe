/*
 * Runs a bound Android service that scans for BLE devices whose names match known programmer
 * prefixes, connects to one through a BleManager and exchanges byte messages with it over a UART
 * profile. Outgoing messages queue in unsentMsgs: send() takes the head, sendBuffer() splits it
 * into BT_MTU-byte packets, and a transmit task on the mBtQueue timer writes one packet at a time,
 * waiting for a data-transmitted broadcast before the next one goes out. Incoming bytes arrive as
 * local broadcasts and go to the Mbp object for parsing. Connection events reach setStatus(),
 * which clears the queues on disconnect and broadcasts an action for the new status. Many methods
 * synchronize on the service because timer tasks, scan callbacks and the broadcast receiver all
 * touch the same queues and flags.
 */
package com.draverel.udl2config;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BTService extends Service implements BleManagerCallbacks {
	/**
	 * Used twice: as the number of write attempts per packet in transmit(), and as the number of
	 * whole-message attempts send() allows before it resets.
	 */
	final int TRANSMIT_TRIES = 2;
	private final IBinder mBinder = new LocalBinder(); //connect to bt service

    public final static int REQUEST_ENABLE_BT = 1;

	/**
	 * The head entry is the message in flight; it is removed only when its last packet is
	 * confirmed, or dropped when it is null.
	 */
	private final ArrayList<ByteBuffer> unsentMsgs = new ArrayList<>(); //list of bytebuffers that have not been sent yet
	/**
	 * Holds the chunks of the head message only; index 0 is the chunk being written, removed when
	 * the data-transmitted broadcast confirms it.
	 */
	private final ArrayList<ByteBuffer> packets = new ArrayList<>(); //list of packets to be sent next
	/**
	 * Created with the service object, so the scan timeout runs on the thread that constructs the
	 * service.
	 */
	private final Handler mScanHandler = new Handler();	//delay handler for timed event of scanning for devices
	/**
	 * Keyed by advertised name, so two devices sharing a name keep only the latest; cleared at the
	 * start of each scan.
	 */
	public HashMap<String, BluetoothDevice> foundDevices = new HashMap<>(); //saves last found devices so we can identify what types we have
    private BluetoothManager mBluetoothManager; //bluetooth connection manager
    public BluetoothAdapter mBluetoothAdapter;
	private UARTProfile mProfile; //uart profile info
	private String mDeviceAddress;
	public String mDeviceName;
	public Mbp mMbp; //machine interface obj
	/**
	 * Static, so shared by every instance; counts attempts at the current head message and is
	 * zeroed when its last packet is confirmed or on reset.
	 */
	private static int sendTries = 0;	//count how many times sending failed
	/**
	 * Chunk size in bytes; a 45-byte message is split into packets of 20, 20 and 5 bytes.
	 */
	public static int BT_MTU = 20; //bt packet buffer size
	static int programmerType = 0; //index into MBP_STRUCTS.PROGRAMMERTYPE_NAMES of the connected device
	private static final int BT_QUEUE_DELAY = 10;//msec
	static final int CONNECT_TRIALS_INVALID = -1;
	/**
	 * Set back to CONNECT_TRIALS_INVALID on every status change.
	 */
	int connectTrials = CONNECT_TRIALS_INVALID;
	/**
	 * Send polling, packet transmits and the delayed scan start all run on this one daemon thread,
	 * one after another, never at once.
	 */
	private Timer mBtQueue = new Timer(true); //timer for transmitting
	private Timer mGattQueue = new Timer(true); //timer for gatt reads/writes
	private boolean mScanning = false;
	private boolean mManualDisconnect = false;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_REBOOTING = 3;
    public static final String ACTION_GATT_DISCONNECTED = "com.draverel.btservice.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_CONNECTING = "com.draverel.btservice.ACTION_GATT_CONNECTING";
	public static final String ACTION_GATT_CONNECTED = "com.draverel.btservice.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_REBOOTING = "com.draverel.btservice.ACTION_GATT_REBOOTING";
	public static final String ACTION_SCAN_COMPLETE = "com.draverel.btservice.ACTION_SCAN_COMPLETE";
	public static final String ACTION_GATT_DEVICE_UNABLE_TO_CONNECT = "com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT";
	public static final String ACTION_DEVICE_FOUND = "com.draverel.btservice.ACTION_DEVICE_FOUND";
	public static final String ACTION_RECONNECT_TO_LAST_DEVICE = "com.draverel.btservice.ACTION_RECONNECT_TO_LAST_DEVICE";
	/**
	 * Lists the actions a client can filter on; makeGattUpdateIntentFilter() adds each one.
	 */
	public static final String ActionStrings[] = {
			ACTION_GATT_DISCONNECTED,
			ACTION_GATT_CONNECTING,
			ACTION_GATT_CONNECTED,
			ACTION_GATT_REBOOTING,
			ACTION_SCAN_COMPLETE,
			ACTION_GATT_DEVICE_UNABLE_TO_CONNECT,
			ACTION_DEVICE_FOUND,
			ACTION_RECONNECT_TO_LAST_DEVICE
	};
	private static final String
			TAG = BTService.class.getSimpleName();
	public static final String EXTRA_DFU_DISCONNECT = "com.draverel.btservice.EXTRA_DFU_DISCONNECT";
	public static final String EXTRA_MANUAL_DISCONNECT = "com.draverel.btservice.EXTRA_MANUAL_DISCONNECT";
	/**
	 * Posted by startScanning() only when a timeout is given; stopScanning() removes it, so a
	 * manual stop keeps the scan-complete broadcast from firing later.
	 */
	Runnable mScanTimeout = () -> {
		Log.d(TAG, "Scan timeout");
		stopScanning();
		MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_SCAN_COMPLETE);
	};
    public static synchronized IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		for(String s:ActionStrings) intentFilter.addAction(s);
		return intentFilter;
	}
	private boolean mConnectActive = false; //true while a connection is active, blocks reconnecting during a reboot
	/**
	 * Written by the receiver and polled by the transmit task's wait loop on the timer thread, so
	 * the wait ends as soon as a confirmation arrives.
	 */
	private boolean writeComplete = true; //set false while writing to bluetooth and true when confirmed that write completed
	/**
	 * While true, send() starts no new message; cleared when a message's last packet is confirmed,
	 * after a transmit failure, on reset and on disconnect.
	 */
	private boolean isBusy = false; //set true while send()ing
	public boolean isManualDisconnect(){return mManualDisconnect;}
    /**
     * Makes a nested reset() call return at once while one is running.
     */
    private boolean mBtResetting = false; //set to true while data queue is reset
	private int mStatus = STATE_DISCONNECTED;

	public synchronized String getAddress() {
		return mDeviceAddress;
	}
	@Override
	public synchronized IBinder onBind(Intent intent) {return mBinder;}

	@Override
	public synchronized boolean onUnbind(Intent intent){return super.onUnbind(intent);}

	/**
	 * Created in onCreate() and set to null in onDestroy(); every connect and disconnect goes
	 * through it.
	 */
	private BleManager bleManager = null;
	@Override
	public synchronized void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		// Passes this service as the callback target, so the onDevice... methods below receive the
		// connection events.
		bleManager = new BleManager(getApplicationContext(), this);
		mMbp = new Mbp(this); //initialize the interface object
		initialize();
		IntentFilter changes = new IntentFilter();
		// Listens for the UART profile's data-received and data-transmitted broadcasts; the
		// transmitted one is what advances the packet queue.
		changes.addAction("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_RECEIVED");
		changes.addAction("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_TRANSMITTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, changes);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		stopScanning();
		bleManager.disconnect();
		// Cancelling the timers drops any pending send polling, transmit or scan-start tasks.
		mBtQueue.cancel();
		mGattQueue.cancel();
		bleManager = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
	}

	/**
	 * Fetches the system BluetoothManager once and its adapter on each call; returns false when
	 * either is missing.
	 */
	private synchronized boolean initialize() {
		Log.d(TAG, "initialize");
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	@Override
	public void onDeviceConnecting(BluetoothDevice device){
		setStatus(STATE_CONNECTING);
		// Reads the name from the BleManager's own device field, not from the callback argument.
		mDeviceName = bleManager.mBluetoothDevice.getName();
	}
	protected DfuService dfuService = new DfuService();

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
        // Keeps the DFU helper pointed at the device that just connected or disconnected.
        dfuService.UpdateDevice(device);
	}

	@Override
	public void onDeviceDisconnecting(BluetoothDevice device){}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		// With no profile, transmit() logs instead of writing until onDeviceReady() supplies a new
		// one.
		mProfile = null;
        dfuService.UpdateDevice(device);
        setStatus(STATE_DISCONNECTED);
	}

	@Override
	public void onLinklossOccur(BluetoothDevice device){}

	@Override
	public void onDeviceReady(BluetoothDevice device) {
		// Writes go through this profile, so messages can be written only after the device is
		// ready, not merely connected.
		mProfile = (UARTProfile) bleManager.mProfile;
		setStatus(STATE_CONNECTED);
	}

	@Override
	public void onBondingRequired(BluetoothDevice device){}

	@Override
	public void onBonded(BluetoothDevice device){}

	@Override
	public void onError(BluetoothDevice device, String message, int errorCode) {
		Log.e(TAG, "Err" + errorCode + ": " + message);
		// Errors while entering DFU mode are logged but not reported to the user.
		if (!DfuService.isEnteringDfuMode()) MBP_STRUCTS.SendError(getApplicationContext(), message);
	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device){
		return false;
	}

	@Override
	public void onDeviceNotSupported(BluetoothDevice device){}


	/**
	 * Returned from onBind(), so a bound client can call getService() and use this instance
	 * directly.
	 */
	class LocalBinder extends Binder { //binder used to attach activity to this service
		BTService getService() {
			return BTService.this;
		}
	}


	/**
	 * Stores the address first so deviceFound() can match it during a reboot, and stops scanning
	 * before connecting.
	 */
	public synchronized void connect(BluetoothDevice device){
        mDeviceAddress = device.getAddress();
		stopScanning();
        bleManager.connect(device);
	}

	public synchronized boolean isConnected(){
        return getStatus() == STATE_CONNECTED;
	}


	public synchronized void manualDisconnect(){manualDisconnect(false);}


	/**
	 * Sets mManualDisconnect for 400 ms, so a disconnect broadcast sent in that window carries
	 * EXTRA_MANUAL_DISCONNECT as true. With force, reset() broadcasts the disconnected status at
	 * once; without it, the status change is left to the disconnect callback.
	 */
	public synchronized void manualDisconnect(boolean force){
		mManualDisconnect = true;
		bleManager.disconnect();
		reset(force);
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				mManualDisconnect = false;
			}}, 400
		);
	}

	/**
	 * Drops all queued work: pending timer tasks, both packet queues, the busy flag, the retry
	 * count and the Mbp state.
	 */
	private synchronized void reset(boolean force) { //resets all packet buffers and variables
        if(mBtResetting) return;
        Log.d(TAG, "reset(), force = " + force + ", manual = " + mManualDisconnect);
        mBtResetting = true;
        // While rebooting, the old transmit timer is not cancelled, so tasks already scheduled on
        // it, such as a pending scan start, still run; either way, new tasks go to a fresh timer.
        if(mStatus != STATE_REBOOTING && mBtQueue != null) mBtQueue.cancel(); mBtQueue = null;
        mBtQueue = new Timer(true);
        mGattQueue.cancel(); mGattQueue.purge();
        mGattQueue = new Timer(true); //create new data write queue
        packets.clear();
		unsentMsgs.clear();
        isBusy = false;
		sendTries = 0;
        mMbp.reset();
        mBtResetting = false;
        // force is what turns a reset into a disconnected status; send() and the CRC error path in
        // the receiver both pass true.
        if(force) setStatus(STATE_DISCONNECTED);
	}


	//status accessors; setStatus broadcasts every change of status
	public synchronized int getStatus(){return mStatus;}

    /**
     * Does nothing when the status is unchanged, so each broadcast marks a real change; it goes
     * out as a system broadcast on the application context, not through the local manager used for
     * UART data.
     */
    public synchronized void setStatus(int newstatus) {
		if(newstatus == mStatus) return; //reduce duplicate change setting
        mStatus = newstatus;
		String status = ""; String stext = "";
		connectTrials = CONNECT_TRIALS_INVALID;

		Intent intent = new Intent();
		switch (mStatus) {
			case STATE_DISCONNECTED:
				stext = "DISCONNECTED";
				status = ACTION_GATT_DISCONNECTED;
				// A later connection starts with empty queues and with send() free to start a new
				// message.
				unsentMsgs.clear();
				packets.clear();
				isBusy = false;
				mConnectActive = false;
				// Tells receivers whether the drop is part of entering DFU mode and whether it
				// came within manualDisconnect()'s 400 ms window.
				intent.putExtra(EXTRA_DFU_DISCONNECT, DfuService.isEnteringDfuMode());
				intent.putExtra(EXTRA_MANUAL_DISCONNECT, isManualDisconnect());
				break;
			case STATE_CONNECTING:
				stext = "CONNECTING";
				status = ACTION_GATT_CONNECTING;
				break;
			case STATE_CONNECTED:
				stext = "CONNECTED";
				status = ACTION_GATT_CONNECTED;
				break;
			case STATE_REBOOTING:
				stext = "REBOOTING";
				status = ACTION_GATT_REBOOTING;
				mConnectActive = false;
				break;
		}
		intent.setAction(status);
		Log.i(TAG, "***  NEW STATUS - " + stext + " ***");
		BTService.this.getApplicationContext().sendBroadcast(intent);
	}


    /**
     * Appends to the queue, so messages go out in the order given; while disconnected, the message
     * is refused and the queue is cleared.
     */
    public synchronized void sendMessage(ByteBuffer data)
    {
        if(mStatus == STATE_DISCONNECTED)
        {
        	Log.e(TAG, "Device disconnected, cannot send packet");
        	unsentMsgs.clear();
        	return;
        }
		unsentMsgs.add(data);
    	send();
    }


    private synchronized void send()
	{
			// Each call that finds a message in flight, or no message at all, schedules another
			// send() 10 ms later on the transmit timer, so a queued message starts once isBusy
			// clears.
			if(isBusy || unsentMsgs.size() <= 0)
			{
				mBtQueue.schedule(new TimerTask(){
					public void run() {
						send();
					}},BT_QUEUE_DELAY
				);
				return;
			}

            // With TRANSMIT_TRIES at 2, the first attempt raises sendTries to 1; a failed transmit
            // calls send() again, raising it to 2; a second failure reaches this check, where
            // reset(true) empties unsentMsgs.
            if(sendTries >= TRANSMIT_TRIES)
			{
				Log.e(TAG, "Too many send failures, ending the connection...");
				reset(true);
			}
			// Checked again because reset() above may have emptied the queue.
			if(unsentMsgs.size()>0)
			{
				sendBuffer(unsentMsgs.get(0));
				sendTries++;
			}

    }


    private synchronized void sendBuffer(ByteBuffer buffer)
    {
			// A null head is dropped and the next message is tried after 10 ms; if none is left,
			// this falls through and schedules a transmit that finds no packets.
			if(buffer==null)
			{
				Log.e(TAG, "tried to send null buffer");
				unsentMsgs.remove(0);
				if(!unsentMsgs.isEmpty())
				{
					mBtQueue.schedule(new TimerTask(){
						public void run() {
							send();
						} },BT_QUEUE_DELAY
					);
					return;
				}
			}
			else
			{
				isBusy = true;
				int length = 0;
				// The message length is taken from capacity(), not remaining().
				while(length < buffer.capacity())
				{
					//create buffer to send, split into chunks of BT_MTU bytes
					int l = buffer.capacity() - length;
					if(l>BT_MTU) l= BT_MTU;
					ByteBuffer packet = MBP_STRUCTS.subByteBufferOf(buffer, length, l);
					packets.add(packet);
					length+=l;
				}
			}
		// Reached with a non-null buffer; the transmit task writes packets.get(0), and the
		// receiver schedules each later packet after a confirmation.
		mBtQueue.schedule(transmit(), BT_QUEUE_DELAY); //write the packet when our data write queue says its good to continue
    }


        /**
         * Returns a new task on each call because a TimerTask can be scheduled only once.
         */
        private synchronized TimerTask transmit()
        {
        	return new TimerTask(){
        		// Runs on the timer thread without the service lock during its wait, so the
        		// receiver can take the lock and set writeComplete.
        		public void run() {
        			if(packets.size()>0)
					{
						// Cleared before the write so the wait below ends only on a confirmation
						// that arrives after this point.
						writeComplete = false;
						ByteBuffer packet = packets.get(0);
						int tries = 0;
						// Each pass writes the head packet and busy-waits for writeComplete; a
						// timeout counts one try and rewrites the same packet, and a lost
						// connection ends the loop by setting tries to the maximum.
						while(isConnected() && !writeComplete && (tries<TRANSMIT_TRIES))
						{
							if(packet==null || !packet.hasArray())
							{
								Log.e(TAG,"No array found");
							}
							else{
								Log.d(TAG,String.format(Locale.ENGLISH, "\t%02d", packet.capacity()) + "\t--> " + MBP_STRUCTS.toHexString(packet));
								if(mProfile != null) mProfile.send(packet.array());
								else Log.e(TAG, "mProfile is null");
							}
							// Each attempt waits up to 5 seconds, so one packet can hold the timer
							// thread for about 10.2 seconds: two waits plus two 100 ms sleeps.
							final int timeoutMs = 5000;
							Calendar timeout = Calendar.getInstance();
							timeout.add(Calendar.MILLISECOND, timeoutMs);
							while(!writeComplete) //loops here waiting until the connection writes OK or timeout
							{
								if(isConnected()==false)
								{
									tries = TRANSMIT_TRIES;
									break;
								}
								if(Calendar.getInstance().after(timeout))
								{
									Log.e(TAG, "sendBuffer Timeout after " + timeoutMs + "ms");
									// After a timeout, the loop pauses 100 ms before the next
									// attempt on the same packet.
									tries++;
									SystemClock.sleep(100);
									break;
								}
							}

						}
						// After both tries fail, the packets are dropped but the message stays at
						// the head of unsentMsgs. If still connected, send() rebuilds it, so the
						// whole message is resent from its first chunk. Until then isBusy keeps
						// the polling send() from rebuilding it beside the retry.
						synchronized (BTService.this) {
							if(tries>=TRANSMIT_TRIES)
							{
								packets.clear();
								// Resends only while connected; otherwise isBusy stays set and the
								// message stays queued.
								if(isConnected()){
									Log.e(TAG,"Failed all " + TRANSMIT_TRIES + " packet retries, resending message...");
									packets.clear();
									isBusy = false;
									send();
								}
							}
						}
					}
        			else Log.i(TAG, "No more packets.");
        		}};
        }



	public synchronized boolean isScanning(){return mScanning;}


	/**
	 * Stops whichever scanner startScanning() used and cancels the pending timeout; returns at
	 * once if no scan is marked active.
	 */
	public synchronized void stopScanning() {
		if(!mScanning){Log.d(TAG,"Previously stopped scanning");return;}
		Log.d(TAG,"Stop Scanning");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			if(mBleScanner!=null)
			{
				mBleScanner.stopScan(mBleScannerCallback);
				mBleScanner = null;
			}
		} else mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
		mScanHandler.removeCallbacks(mScanTimeout);
		mScanning = false;
	}


    /**
     * A timeoutSec of zero or less starts a scan with no timeout, which runs until stopScanning()
     * ends it, for example through connect().
     */
    public synchronized void startScanning(final int timeoutSec) {
		Log.d(TAG, "startScanning = " + mScanning);
		if(!mScanning){
			mScanning = true;
            // The scan starts on the transmit timer after 10 ms, not immediately. mScanning is
            // already true, so a second call in that gap is ignored, and a stopScanning() in that
            // gap keeps the scan from starting.
            mBtQueue.schedule(new TimerTask(){ public void run() {
                if(!isScanning()) return; // stopped within the delay
                Log.d(TAG, "Start Scanning");
                // During a reboot the rebooting status is kept, so deviceFound() keeps treating
                // results as reconnect candidates.
                if(mStatus != STATE_REBOOTING) setStatus(STATE_CONNECTING);
                foundDevices.clear();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    Log.d(TAG, "Using new BLE scanner");
                    ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                    mBleScannerCallback = new BleScanCallback();
                    mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // An empty filter list reports every advertiser; names are filtered in
                    // deviceFound().
                    mBleScanner.startScan(new ArrayList<>(), scanSettings, mBleScannerCallback);
                } else {
                    Log.d(TAG, "Using old BLE scanner");
                    mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
                }
                if(timeoutSec > 0){
                    BusyScreen.update("Scanning...", timeoutSec);
                    // Converted to milliseconds as a long: a timeout of 30 posts the stop 30000 ms
                    // later.
                    mScanHandler.postDelayed(mScanTimeout, timeoutSec*1000L);
                }
            }}, BT_QUEUE_DELAY);
		}
    }

	/**
	 * Feeds single and batched results into deviceFound(); a failed scan turns the default adapter
	 * off and reports an error.
	 */
	private class BleScanCallback extends ScanCallback {
		@Override public void onScanResult(int callbackType, ScanResult result) {
			deviceFound(result.getDevice());
		}

		@Override public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result:results) deviceFound(result.getDevice());
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "BLE Scan Failed with code " + errorCode);
			BluetoothAdapter.getDefaultAdapter().disable();
			mBleScanner = null;
			MBP_STRUCTS.SendError(getApplicationContext(),
					"Scanning failed, please try rebooting the tablet to fix this issue.");
		}
	};
	BluetoothLeScanner mBleScanner = null;
	BleScanCallback mBleScannerCallback = null;
	/**
	 * Called by both scanner callbacks without taking the service lock.
	 */
	public void deviceFound(BluetoothDevice device) {
		Log.i(TAG,"mDeviceFoundCallback BLE device found: " + device.getName() + "; MAC " + device.getAddress());

		//make sure the device actually exists
		if(device.getName()==null || device.getAddress()==null) return;

		//make sure the name filter matches
		boolean match = false;
		// A name matches when it starts with any programmer-type name, compared case-sensitively,
		// or with "uDLBT", so "uDLBT-42" passes on its first five characters; the "uDLBT" test
		// sits inside the loop, so an empty name list matches nothing.
		for(String name : MBP_STRUCTS.PROGRAMMERTYPE_NAMES)
		{
			if(device.getName().regionMatches(false, 0, name, 0, name.length())
					|| device.getName().regionMatches(false, 0, "uDLBT", 0, 5))
			{
				Log.d(TAG,"match success");
				match = true;
				break;
			}
		}
		if(!match){Log.d(TAG,"match failed");return;}

		//if during a reboot, just connect to last device
		if(mStatus==STATE_REBOOTING){
			// During a reboot only the previously connected address is accepted, and connect() is
			// skipped while mConnectActive is set; matching devices are not added to foundDevices.
			if(device.getAddress().equals(mDeviceAddress)){if (!mConnectActive) {
				Log.d(TAG, "Rebooting, connecting to previously connected device " + device.getName());
				connect(device);
			} else Log.d(TAG, "Rebooting, but mConnectActive == true");
			} else Log.d(TAG, "Rebooting, " +
					"but address doesn't match. Prev = " + mDeviceAddress + ", New = " + device.getAddress());
			return;
		}

		//if the device does not exist, add it to the list
		if(foundDevices.containsKey(device.getName()))
		{
			// A known name with a different device replaces the entry without a broadcast; only a
			// name new to this scan broadcasts ACTION_DEVICE_FOUND.
			if(!device.equals(foundDevices.get(device.getName())))
			{
				Log.d(TAG,"Device already exists, updating");
				foundDevices.remove(device.getName());
				foundDevices.put(device.getName(), device);
			}
		} else{
			foundDevices.put(device.getName(), device);
			MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_DEVICE_FOUND);
		}
	}



    /**
     * Used before Lollipop; its synchronized locks the callback object, not the service.
     */
    private final BluetoothAdapter.LeScanCallback	mDeviceFoundCallback =
		new BluetoothAdapter.LeScanCallback() {
			@Override
			public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                deviceFound(device);
			}
	};


	
	//======================================================================================
	// DATA RECEIVE BROADCAST
	//======================================================================================	
	private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Locks the service, as send(), sendBuffer() and the transmit tasks do, since all of them
			// change packets, unsentMsgs and isBusy.
			synchronized (BTService.this) {
				final String action = intent.getAction();
				if(action == null){Log.e(TAG, "mConnectionReceiver action = null"); return;}
				switch (action) {
					case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_RECEIVED": {
						byte[] rxMsg = intent.getByteArrayExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DATA");
						Log.d(TAG, String.format(Locale.ENGLISH, "\t%02d", rxMsg.length) + "\t<-- " + MBP_STRUCTS.toHexString(ByteBuffer.wrap(rxMsg)));
						ByteArrayInputStream rxByteStream = new ByteArrayInputStream(rxMsg);
						// Each notification's bytes go to Mbp as a stream; a CRC error from
						// parsing resets the queues and broadcasts disconnected.
						Mbp.MbpError error = mMbp.RxProcess(rxByteStream);
						if (error == Mbp.MbpError.CrcError) {reset(true);}
						break;
					}
					case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_DATA_TRANSMITTED":
						// Confirms the head packet and either schedules the next one or, after the
						// last, finishes the message and starts the next queued one.
						if(packets.size()>0){
							packets.remove(0);
							if(packets.size()>0) mBtQueue.schedule(transmit(), BT_QUEUE_DELAY);
							else{
								sendTries = 0;
								isBusy = false;
								// A link lost before this confirmation arrived has already emptied the queue.
								if(!unsentMsgs.isEmpty()) unsentMsgs.remove(0);
								//if there are more messages to be sent, call send again
								if(unsentMsgs.size()>0) send();
							}
						}
						// Set after the queue update; because the timer runs one task at a time,
						// the next packet's task starts only after the waiting transmit sees this
						// and ends.
						writeComplete = true;
						break;
				}
			}
		}
	};
}

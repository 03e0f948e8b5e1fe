/*
 * Updates device firmware through the Nordic DFU library and listens to its own progress and log
 * events to drive BusyScreen and a static flag. UpdateDevice must set the target device before
 * UpdateFirmware builds a DfuServiceInitiator for the bundled zip and starts this service class.
 * The listeners registered in onCreate and removed in onDestroy track the process. Starting sets
 * enteringDfuMode and counts attempts, progress feeds BusyScreen, and abort clears the flag.
 * Completion clears the flag, sets Mbp.updatingFw and broadcasts a reconnect request.
 */
package com.draverel.udl2config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuService extends DfuBaseService
		implements DfuProgressListener, DfuLogListener
{

	private static final String TAG = "DfuService";
	/**
	 * True while the device is being put into DFU mode; cleared when DFU completes or is aborted.
	 */
	static boolean enteringDfuMode = false;
	/**
	 * Static, so it can be read without a service instance; every read is logged.
	 */
	public static boolean isEnteringDfuMode() { Log.i(TAG, "isEnteringDfuMode() = " + enteringDfuMode); return enteringDfuMode; }
	Context mContext;
	BluetoothDevice mBluetoothDevice = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate()");
		// The service itself serves as the listener context until UpdateFirmware replaces
		// mContext.
		mContext = this;

		DfuServiceListenerHelper.registerProgressListener(mContext, this);
		DfuServiceListenerHelper.registerLogListener(mContext, this);

		// Notification channels exist only from Android O, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createDfuNotificationChannel(this);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

		DfuServiceListenerHelper.unregisterProgressListener(mContext, this);
		DfuServiceListenerHelper.unregisterLogListener(mContext, this);
    }

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createDfuNotificationChannel(Context context)
	{
		String channelId = "dfu";
		String channelName = context.getString(R.string.dfu_channel_name);
		String channelDescription = context.getString(R.string.dfu_channel_description);
		int channelImportance = NotificationManager.IMPORTANCE_LOW;
		int channelLockscreenVisibility = Notification.VISIBILITY_PUBLIC;
		NotificationChannel dfuChannel;
		
		// Create the notification channel.
		dfuChannel = new NotificationChannel( channelId, channelName, channelImportance );
		dfuChannel.setDescription(channelDescription);
		dfuChannel.setShowBadge( false );
		dfuChannel.setLockscreenVisibility(channelLockscreenVisibility);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(dfuChannel);
	}

	/**
	 * Counts process starts since the last UpdateFirmware call; onDfuProcessStarting aborts once
	 * it passes 2.
	 */
	int retries;
	@SuppressLint("MissingPermission")
    public void UpdateFirmware(boolean forceDfu, Context context)
    {
        this.mContext = context;

        if (context == null)
        {
            Log.e(TAG, "CONTEXT == null");
            return;
        }

        // mBluetoothDevice must already be set by UpdateDevice, because its address and name are
        // read here.
        retries = 0;
        // Packet receipt notifications are on only below Android M. The bond is not kept, the
        // buttonless secure service is allowed, the library's own notification is off, and the
        // image comes from a raw resource.
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator( mBluetoothDevice.getAddress() )
                .setDeviceName(mBluetoothDevice.getName())
                .setForceDfu(forceDfu)
                .setKeepBond(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setZip(R.raw.dfu_boot_v102_app_v102_sd_v0x101)
                .setDisableNotification(true);

        dfuServiceInitiator.start(this.mContext, DfuService.class);
    }

    void UpdateDevice(BluetoothDevice device) { mBluetoothDevice = device;    }

    /**
     * Returns no activity; UpdateFirmware turns the library's notification off.
     */
    @Override
	protected Class<? extends Activity> getNotificationTarget() {
		Log.w(TAG, "getNotificationTarget");
		return null;
	}

    @Override
	public void onDeviceConnecting(String deviceAddress)      { Log.i(TAG, "onDeviceConnecting"); }

	@Override
	public void onDeviceConnected(String deviceAddress)       { Log.i(TAG, "onDeviceConnected");  }

	/**
	 * The last partsTotal reported by onProgressChanged, shared by all instances.
	 */
	static int totalParts = 1;
	@Override
    public void onDfuProcessStarting(String deviceAddress)
    {
        Log.i(TAG, "onDfuProcessStarting");
        enteringDfuMode = true;

        BusyScreen.update( String.format(Locale.ENGLISH, "Checking uDLBT1 Part %d Firmware File", 1), 30 );

        // retries is checked before it is incremented, so the first three starts see 0, 1 and 2
        // and the fourth sees 3. The fourth start then broadcasts the library's abort action and
        // reports an error.
        if (retries > 2)
        {
            Intent abortAction = new Intent();
            abortAction.setAction(DfuBaseService.BROADCAST_ACTION);
            abortAction.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
            sendBroadcast(abortAction);
            MBP_STRUCTS.SendError(this, "Unable to update the uDLBT1 firmware.");
        }

        retries++;
    }

    @Override
	public void onDfuProcessStarted(String deviceAddress)     { Log.i(TAG, "onDfuProcessStarted"); }

	@Override
	public void onEnablingDfuMode(String deviceAddress)       { Log.i(TAG, "onEnablingDfuMode");  }

	@Override
	public void onProgressChanged(String deviceAddress, int percent, float speed,
	                              float avgSpeed, int currentPart, int partsTotal)
    {
	    // The label shows partsTotal+1 as the total, so part 1 of 2 reads 'part 1/3'. percent
	    // becomes a fraction: 45 gives 0.45.
	    totalParts = partsTotal;
        BusyScreen.update( String.format(Locale.ENGLISH,"Updating uDLBT1 Firmware part %d/%d",
                            currentPart, partsTotal+1),
                            15, percent/100.0f );
        Log.i(TAG, String.format(Locale.ENGLISH, "Current speed = %f, avgSpeed = %f", speed, avgSpeed));
    }

    @Override
	public void onFirmwareValidating(String deviceAddress)    { Log.i(TAG, "onFirmwareValidating"); }

	@Override
	public void onDeviceDisconnecting(String deviceAddress)   { Log.i(TAG, "onDeviceDisconnecting"); }

	@Override
	public void onDeviceDisconnected(String deviceAddress)    { Log.i(TAG, "onDeviceDisconnected"); }

	@Override
	public void onDfuCompleted(String deviceAddress)
    {
        Log.i(TAG, "onDfuCompleted");
        // The flag is cleared and Mbp.updatingFw is set before the reconnect-to-last-device
        // broadcast goes out.
        enteringDfuMode = false;
        Mbp.updatingFw = true;
        MBP_STRUCTS.SendBroadcast(this, "com.draverel.btservice.ACTION_RECONNECT_TO_LAST_DEVICE");
    }

    @Override
	public void onDfuAborted(String deviceAddress)            { Log.i(TAG, "onDfuAborted"); enteringDfuMode = false; }

	/**
	 * Errors are only logged; enteringDfuMode is left unchanged.
	 */
	@Override
	public void onError(String deviceAddress, int error, int errorType, String message)
                        { Log.e(TAG, String.format(Locale.ENGLISH, "onError %d, type %d, %s",
                          error, errorType, message)); }

    @Override
	public void onLogEvent(String deviceAddress, int level, String message)
    {
		// INFO and APPLICATION both map to info, and unknown levels log as debug.
		switch (level)
        {
			case DfuService.LOG_LEVEL_DEBUG:       Log.d(TAG, message);  break;
            case DfuService.LOG_LEVEL_VERBOSE:     Log.v(TAG, message);  break;
            case DfuService.LOG_LEVEL_INFO:
            case DfuService.LOG_LEVEL_APPLICATION: Log.i(TAG, message);  break;
            case DfuService.LOG_LEVEL_WARNING:     Log.w(TAG, message);  break;
            case DfuService.LOG_LEVEL_ERROR:       Log.e(TAG, message);  break;
            default:                               Log.d(TAG, message);
		}
	}
}

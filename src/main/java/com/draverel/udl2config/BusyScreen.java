/*
 * Shows one non-cancellable progress dialog driven by broadcasts. configure must run first to set
 * the context, fragment manager and main-thread handler; until then post logs and drops every
 * static call. start, update and stop build an intent and post sends it within the app's package.
 * UpdateReceiver then either closes the dialog, or stores the message, shows or refreshes the
 * single dialog fragment and re-arms the timeout. close cancels that timeout and removes the
 * fragment, and pause also forgets the fragment manager.
 */
package com.draverel.udl2config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The progress dialog of the link, firmware, storage and command tasks. The static calls may come
 * from any thread: they only broadcast the update through the configured context, and
 * UpdateReceiver applies it on the main thread. Each update shows the dialog and lets it stay
 * that many seconds without a further update before it closes by itself. The user can't cancel it.
 */
class BusyScreen {
    private static final String TAG = "BusyScreen";
    private static final String BUSYSCREEN_TAG = "kBusyScreenTag";
    private static final String ACTION_BUSY_SCREEN_UPDATE = "com.draverel.busyscreen.ACTION_UPDATE";
    private static final String EXTRA_MESSAGE = "com.draverel.EXTRA_MESSAGE";
    private static final String EXTRA_SECONDS = "com.draverel.busyscreen.EXTRA_SECONDS";
    private static final String EXTRA_PROGRESS = "com.draverel.busyscreen.EXTRA_PROGRESS";
    private static final String EXTRA_STOP = "com.draverel.busyscreen.EXTRA_STOP";
    /**
     * The time limit of start().
     */
    private static final int START_SECONDS = 60;
    /**
     * A progress below 0 shows an indeterminate wait.
     */
    private static final float NO_PROGRESS = -1.0f;

    private static final BusyScreen instance = new BusyScreen();

    /**
     * volatile because post reads it from whichever thread calls the static methods, while
     * configure sets it elsewhere.
     */
    private volatile Context mContext;
    private FragmentManager mFragmentManager;
    private Handler mHandler;
    private BusyScreenDialogFragment mDialog;
    /**
     * Kept across updates so that update(int, float), which sends no message, shows the previous
     * text.
     */
    private String mMessage = "";
    /**
     * One Runnable instance so that removeCallbacks can cancel the timeout posted earlier.
     */
    private final Runnable mTimeout = this::close;

    public final BroadcastReceiver UpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the pending timeout first means each update restarts the countdown: after
            // update("x", 5) and then update("y", 10) two seconds later, the dialog closes ten
            // seconds after the second update, not three.
            mHandler.removeCallbacks(mTimeout);
            if (intent.getBooleanExtra(EXTRA_STOP, false)) {
                close();
                return;
            }
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            // A null message comes from update(int, float) and keeps mMessage.
            if (message != null) {
                mMessage = message;
            }
            show(intent.getFloatExtra(EXTRA_PROGRESS, NO_PROGRESS));
            // Multiplying by 1000L gives a long, so large second counts don't overflow int
            // milliseconds; with no seconds extra the limit is START_SECONDS.
            mHandler.postDelayed(mTimeout, intent.getIntExtra(EXTRA_SECONDS, START_SECONDS) * 1000L);
        }
    };

    public static class BusyScreenDialogFragment extends DialogFragment {
        private String mMessage = "";
        private float mProgress = NO_PROGRESS;
        private TextView mMessageView;
        private ProgressBar mProgressBar;

        /**
         * Values are stored so onCreateDialog can apply them; before the views exist only the
         * fields change.
         */
        void set(String message, float progress) {
            mMessage = message;
            mProgress = progress;
            if (mMessageView != null) {
                apply();
            }
        }

        private void apply() {
            mMessageView.setText(mMessage);
            mProgressBar.setIndeterminate(mProgress < 0);
            if (mProgress >= 0) {
                // Progress is a fraction scaled to whole units, e.g. 0.456 becomes
                // Math.round(45.6) = 46.
                mProgressBar.setProgress(Math.round(mProgress * 100));
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View view = requireActivity().getLayoutInflater().inflate(R.layout.busy_screen, null);
            mMessageView = view.findViewById(R.id.busyScreenMessage);
            mProgressBar = view.findViewById(R.id.busyScreenProgress);
            apply();
            setCancelable(false);
            return new AlertDialog.Builder(getActivity()).setView(view).create();
        }
    }

    static BusyScreen getInstance() {
        return instance;
    }

    static IntentFilter makeBusyScreenUpdateIntentFilter() {
        return new IntentFilter(ACTION_BUSY_SCREEN_UPDATE);
    }

    /**
     * Updates are sent through context and shown with fragmentManager.
     */
    void configure(FragmentManager fragmentManager, Context context) {
        mFragmentManager = fragmentManager;
        mContext = context;
        // The handler uses the main looper, so the timeout close runs on the main thread whatever
        // thread called configure.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Closes the dialog while the host is paused; the next update shows it again.
     */
    void pause() {
        close();
        // With no fragment manager, show logs and skips creating a dialog until configure supplies
        // one again.
        mFragmentManager = null;
    }

    static void start(String message) {
        send(message, START_SECONDS, NO_PROGRESS);
    }

    static void update(String message, int seconds) {
        send(message, seconds, NO_PROGRESS);
    }

    static void update(String message, int seconds, float progress) {
        send(message, seconds, progress);
    }

    /**
     * Keeps the last message.
     */
    static void update(int seconds, float progress) {
        send(null, seconds, progress);
    }

    static void stop() {
        post(new Intent(ACTION_BUSY_SCREEN_UPDATE).putExtra(EXTRA_STOP, true));
    }

    private static void send(String message, int seconds, float progress) {
        post(new Intent(ACTION_BUSY_SCREEN_UPDATE).putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_SECONDS, seconds).putExtra(EXTRA_PROGRESS, progress));
    }

    private static void post(Intent intent) {
        final Context context = instance.mContext;
        if (context == null) {
            Log.w(TAG, "Not configured, update dropped");
            return;
        }
        // setPackage limits the broadcast to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void show(float progress) {
        // An existing dialog is updated in place, so repeated updates never stack dialogs.
        if (mDialog != null) {
            mDialog.set(mMessage, progress);
            return;
        }
        if (mFragmentManager == null) {
            Log.w(TAG, "No fragment manager, busy screen not shown");
            return;
        }
        mDialog = new BusyScreenDialogFragment();
        mDialog.set(mMessage, progress);
        // commitAllowingStateLoss lets the transaction commit even after the host's state has been
        // saved, where commit would throw.
        mFragmentManager.beginTransaction().add(mDialog, BUSYSCREEN_TAG).commitAllowingStateLoss();
        Log.i(TAG, "Start BusyScreen, message = \"" + mMessage + "\"");
    }

    private void close() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeout);
        }
        if (mDialog != null && mFragmentManager != null) {
            mFragmentManager.beginTransaction().remove(mDialog).commitAllowingStateLoss();
        }
        // Cleared even when no fragment manager is available, so the next show builds a fresh
        // fragment.
        mDialog = null;
    }
}

package com.draverel.udl2config;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as the phone: Bluetooth on, LE present, permissions granted,
 * one current uDL2 unit in range, BTService created and bound, then NavMenu launched and let run
 * for a while, and the screen saved to target/start.png. Run: mvn test -Dtest=AppStart
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final String TAG = "AppStart";

    @Test
    public void start() throws IOException {
        phone();
        Udl2Unit.install(4521, 112, 102, 100);
        NavMenu navMenu = launch();
        idleUntil(() -> false, 3000);
        screenshot(navMenu, new File("target/start.png"));
    }

    /** The phone's side: Bluetooth on, the LE feature and the app's runtime permissions granted. */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The BTService of the last launch: its receiver stays in the process-wide LocalBroadcastManager. */
    private static BTService lastService;

    /**
     * Destroys the BTService of an earlier launch (an earlier test), creates BTService, hands it to
     * NavMenu's bindService, then launches NavMenu up to resumed.
     */
    static NavMenu launch() {
        Application app = RuntimeEnvironment.getApplication();
        if (lastService != null) lastService.onDestroy();
        BTService service = lastService = Robolectric.buildService(BTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTService.class),
                service.onBind(new Intent(app, BTService.class)));
        return Robolectric.buildActivity(NavMenu.class).setup().get();
    }

    /**
     * Runs the main looper, its clock kept at least at real time, while the app's timer threads
     * run, until done is true or timeoutMs of real time have passed. Returns done's last value.
     */
    static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        final long start = System.currentTimeMillis();
        final long clockStart = SystemClock.uptimeMillis();
        while (!done.getAsBoolean()) {
            final long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeoutMs) return false;
            final long behind = clockStart + elapsed - SystemClock.uptimeMillis();
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            else shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
        return true;
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i(TAG, "screenshot " + file);
    }
}

package com.draverel.udl2config;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's clock: SystemClock.sleep blocks for real, as on a phone. Robolectric's
 * sleep only moves its clock on, so a thread polling with sleep(1) (Mbp.MessageWait) runs the
 * main looper's clock far ahead of real time and the app's timeouts (busy screen, scan) fire
 * early. Use with @Config(shadows = PhoneClock.class).
 */
@Implements(SystemClock.class)
public class PhoneClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.dallevan.decom.fp.start;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Android's clock as the start runs it: as on a phone, SystemClock.sleep keeps the calling thread
 * waiting for that long (Robolectric's clock only moves its time on, so the app's background loops,
 * which pace themselves with it, would otherwise run flat out). The start moves the clock on in
 * step with real time.
 */
@Implements(SystemClock.class)
public class PhoneSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

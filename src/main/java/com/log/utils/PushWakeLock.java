/*
 * Reports whether the screen is interactive and turns the screen on for the push popup through one
 * static wake lock. acquireCpuWakeLock does nothing while a lock object is kept. releaseCpuLock
 * releases that lock if it is held and drops it, so the next acquire creates and acquires a new
 * one.
 */
package com.log.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Screen state and the wake lock that turns the screen on for the push popup.
 */
public class PushWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    @SuppressWarnings("deprecation")
    public static void acquireCpuWakeLock(Context context) {
        // This guard means a second acquire before a release still leaves only one lock acquired.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "log:PushWakeLock");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            if (sCpuWakeLock.isHeld()) {
                sCpuWakeLock.release();
            }
            sCpuWakeLock = null;
        }
    }
}

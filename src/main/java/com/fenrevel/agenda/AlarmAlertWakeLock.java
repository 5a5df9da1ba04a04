/*
 * Holds one process-wide partial wake lock in a static field. acquireCpuWakeLock creates and
 * acquires it, and returns early while the field is set. releaseCpuLock releases the lock and
 * clears the field, so the next acquire builds a new lock.
 */
package com.fenrevel.agenda;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class AlarmAlertWakeLock {

	 // Partial wakelock to keep CPU on
    private static PowerManager.WakeLock sCpuWakeLock;
    
    public static void acquireCpuWakeLock(Context context) {
        Log.v("AgendaWakeLock", "Acquiring cpu wake lock");
        if (sCpuWakeLock != null) {
            return;
        }

        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
        		PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AgendaWakeLock");
        // With reference counting off, the repeated acquire calls below need only one release to
        // free the lock.
        sCpuWakeLock.setReferenceCounted(false);
        if (!sCpuWakeLock.isHeld()) {
        	sCpuWakeLock.acquire();
        }
        sCpuWakeLock.acquire();
    }
    
    /** Releases the CPU wake lock */
    public static void releaseCpuLock() {
        Log.v("AgendaWakeLock", "Releasing cpu wake lock");
        if (sCpuWakeLock != null && sCpuWakeLock.isHeld()) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}

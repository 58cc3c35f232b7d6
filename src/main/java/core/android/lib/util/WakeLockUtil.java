/*
 * Acquires a partial wake lock, with or without a timeout, and releases it; the CPU keeps running
 * while the lock is held.
 */
package core.android.lib.util;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockUtil {

    // a held partial wake lock; a negative timeout holds it until released
    public static PowerManager.WakeLock acquire(final Context context, final String tag, final long timeout) {
        final PowerManager power = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
        final PowerManager.WakeLock wakeLock = power.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, tag );
        if ( timeout < 0 ) {
            wakeLock.acquire();
        } else {
            wakeLock.acquire( timeout );
        }
        return wakeLock;
    }

    public static void release(final PowerManager.WakeLock wakeLock) {
        // The check skips a lock that is no longer held, such as one whose timeout ran out, since
        // Android throws when a reference-counted lock is released too often.
        if ( wakeLock.isHeld() ) {
            wakeLock.release();
        }
    }

}

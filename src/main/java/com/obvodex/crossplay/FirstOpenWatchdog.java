/*
 * A watchdog posted every second on the activity's waitHandler. It finishes the activity when the
 * native first-open counter has not changed for MainActivity.FIRST_OPEN_STALL_MS. Any change in
 * the count, up or down, counts as progress, and it stops reposting once the activity is finishing
 * or destroyed.
 */
package com.obvodex.crossplay;

import android.os.SystemClock;
import android.util.Log;

public final class FirstOpenWatchdog implements Runnable {
    public final MainActivity activity;
    public long lastCount = 0L;
    /**
     * Uptime of the last count change, seeded at construction, so the stall clock starts when the
     * watchdog is created.
     */
    public long lastProgressAt;

    public FirstOpenWatchdog(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.lastProgressAt = SystemClock.uptimeMillis();
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long count = this.lastCount;
        try {
            count = MainActivity.firstOpenCount();
        } catch (UnsatisfiedLinkError ignored) {
            // Native library not loaded: no progress is counted.
        }
        if (count != this.lastCount) {
            this.lastCount = count;
            this.lastProgressAt = now;
        }
        if (now - this.lastProgressAt >= MainActivity.FIRST_OPEN_STALL_MS) {
            Log.w("Nimbus", "first-open: no pipeline progress for 120 s at " + count + ", closed");
            mainActivity.finish();
        } else {
            mainActivity.waitHandler.postDelayed(this, 1000L);
        }
    }
}

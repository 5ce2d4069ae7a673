package com.obvodex.crossplay;

import android.os.Handler;

/** Once the terms are accepted and the age is answered, hands the background
 *  task to the activity's executor; while a game is running it retries every
 *  500 ms, a limited number of times. */
public final class StartupWaiter implements Runnable {

    public final LauncherActivity activity;

    public int attempts;

    public StartupWaiter(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        LauncherActivity a = activity;
        // No repost on any of these early returns; only the game-running branch below retries.
        if (a.isFinishing() || a.isDestroyed()) return;
        if (!a.hasWindowFocus()) return;
        if (a.termsPending || !LaunchConfig.hasAcceptedCurrentTerms(a)
                || LaunchConfig.readOnlineAllowed(a) < 0) return;
        if (a.gameRunning()) {
            // The counter is never reset, so this gives at most 59 reposts, about 29.5 s at 500 ms
            // each.
            if (++attempts < 60) {
                new Handler(a.getMainLooper()).postDelayed(this, 500);
            }
            return;
        }
        // With no store, or while searching or busy, the task is skipped and not retried.
        if (a.store != null && !a.searching && !a.busy) {
            a.io.execute(new ActionRunnable(1, this));
        }
    }
}

/*
 * Checks on the main Handler whether first-open is blocked, and retries every 500 ms while it is.
 * Once it is not, it hands the check to ActionRunnable kind 0 on the io executor.
 */
package com.obvodex.crossplay;

import android.os.Handler;

public final class FirstOpenPoller implements Runnable {
    public final LauncherActivity activity;
    public final Handler main;

    public FirstOpenPoller(LauncherActivity activity, Handler main) {
        this.activity = activity;
        this.main = main;
    }

    @Override
    public final void run() {
        LauncherActivity a = this.activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        if (a.firstOpenBlocked()) {
            // Polling stops silently after the shared counter reaches 240, about two minutes.
            if (++a.firstOpenPolls < 240) main.postDelayed(this, 500L);
            return;
        }
        a.io.execute(new ActionRunnable(0, this));
    }
}

package com.obvodex.crossplay;

import android.os.Handler;

/** Checks every 300 ms (up to ~20 s) whether the running game has ended;
 *  then re-renders and runs the continuation. */
public final class GameStopWaiter implements Runnable {
    public final LauncherActivity activity;
    public final Runnable onDone;
    public final Handler handler;
    public int attempts;

    public GameStopWaiter(LauncherActivity activity, Runnable onDone, Handler handler) {
        this.activity = activity;
        this.onDone = onDone;
        this.handler = handler;
    }

    @Override public void run() {
        LauncherActivity a = activity;
        if (!a.gameRunning()) {
            a.render();
            if (onDone != null) onDone.run();
            return;
        }
        // This gives 66 reposts at 300 ms, about 19.8 s. The 67th check gives up without running
        // onDone.
        if (++attempts > 66) {
            a.toast("The running game did not end; try again", false);
            return;
        }
        // Reposts on the caller's handler, so checks stay on that handler's thread.
        handler.postDelayed(this, 300);
    }
}

/*
 * Runnable whose four untyped slots are cast according to mode. Mode 0 polls a native progress
 * buffer and forwards changes to a ProgressListener. Mode 1, mode 2 and every other value pass the
 * slots, in order, to runWorkTask, finishWork or finishScouterWork on the LauncherActivity held in
 * a.
 */
package com.obvodex.crossplay;

import android.app.ProgressDialog;

import java.nio.ByteBuffer;

/**
 * Runnable carrying four objects; mode 0 reports the native progress buffer, and the other
 * modes hand work results to a LauncherActivity.
 */
public final class ProgressPoller implements Runnable {
    public final Object a, b, c, d;
    public final int mode;

    public ProgressPoller(Object a, Object b, Object c, Object d, int mode) {
        this.mode = mode; this.a = a; this.b = b; this.c = c; this.d = d;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // a is the lock, b the stop flag, c the buffer (done at offset 0, total at 8).
                Object lock = a;
                boolean[] stop = (boolean[]) b;
                ByteBuffer prog = (ByteBuffer) c;
                ProgressListener cb = (ProgressListener) d;
                // Because last starts at 0, nothing is reported until done first moves off zero,
                // and after that a report goes out only when done changes, not when total alone
                // changes.
                long last = 0L;
                synchronized (lock) {
                    while (!stop[0]) {
                        long done = prog.getLong(0), total = prog.getLong(8);
                        if (done != last) {
                            last = done;
                            cb.onProgress(done, total);
                        }
                        // wait releases the lock for up to 200 ms, so the buffer is reread about
                        // five times a second; an interrupt ends polling without a final report.
                        try { lock.wait(200); } catch (InterruptedException e) { return; }
                    }
                }
                break;
            }
            case 1:
                ((LauncherActivity) a).runWorkTask((ThrowingTask) b, (ProgressDialog) c, (Runnable) d);
                break;
            case 2:
                ((LauncherActivity) a).finishWork((ProgressDialog) b, (String) c, (Runnable) d);
                break;
            default:
                ((LauncherActivity) a).finishScouterWork((MultiPartRarException) b, (String) c, (Runnable) d);
                break;
        }
    }
}

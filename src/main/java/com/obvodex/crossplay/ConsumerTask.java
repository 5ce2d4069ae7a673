/*
 * Consumer that passes each received String, plus the stored activity and target, to runWork or
 * onScouterWorkDone by mode; the raw Consumer type moves the casts into accept.
 */
package com.obvodex.crossplay;

import android.app.ProgressDialog;

import java.util.function.Consumer;

public final class ConsumerTask implements Consumer {
    public final int mode;
    public final LauncherActivity activity;
    public final Object target;

    public ConsumerTask(LauncherActivity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                {
                    ProgressDialog dialog = (ProgressDialog) target;
                    String line = (String) value;
                    LauncherActivity.runWork(activity, dialog, line);
                    return;
                }
            // Every mode but 0 treats target as a String name, and a target of another type throws
            // ClassCastException.
            default:
                {
                    String name = (String) target;
                    String line = (String) value;
                    LauncherActivity.onScouterWorkDone(activity, name, line);
                    return;
                }
        }
    }
}

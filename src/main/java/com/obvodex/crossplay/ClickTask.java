/*
 * Adapts a dialog click to one of three LauncherActivity callbacks chosen by mode. It forwards the
 * stored activity and Runnable together with the dialog and the clicked button.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;

public final class ClickTask implements DialogInterface.OnClickListener {
    public final Runnable action;
    public final int mode;
    public final LauncherActivity activity;

    public ClickTask(LauncherActivity activity, Runnable action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                LauncherActivity.onCanStartGameConfirm(activity, action, dialogInterface, which);
                return;
            case 1:
                LauncherActivity.firstAccessRun(activity, action, dialogInterface, which);
                return;
            // Any mode other than 0 or 1 goes to runWithAllFiles.
            default:
                LauncherActivity.runWithAllFiles(activity, action, dialogInterface, which);
                return;
        }
    }
}

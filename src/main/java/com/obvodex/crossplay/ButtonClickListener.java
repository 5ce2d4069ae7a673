/*
 * Dialog click listener whose mode picks the action. The stored target is cast to whatever that
 * action needs: a Runnable, a MainActivity, an Activity to finish, or an int array.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public ButtonClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                LauncherActivity.runAfterClick((Runnable) target, dialogInterface, which);
                return;
            case 1:
                MainActivity.onDialogClick((MainActivity) target, dialogInterface, which);
                return;
            case 2:
                ((Activity) target).finishAffinity();
                return;
            // getButton(-1) is DialogInterface.BUTTON_POSITIVE; target must be an int array with
            // at least one slot.
            default:
                // Remember the chosen item and let the positive button confirm it
                ((int[]) target)[0] = which;
                ((AlertDialog) dialogInterface).getButton(-1).setEnabled(true);
                return;
        }
    }

}

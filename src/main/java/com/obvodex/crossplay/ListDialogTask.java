/*
 * Dialog click listener that forwards two stored lists, a flag, the dialog and the clicked index
 * to a LauncherActivity handler; mode 0 selects onListDialogClick and every other mode
 * onListDialogChoice.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ListDialogTask implements DialogInterface.OnClickListener {
    public final ArrayList first;
    public final ArrayList second;
    public final boolean flag;
    public final int mode;
    public final LauncherActivity activity;

    public ListDialogTask(LauncherActivity activity, ArrayList first, ArrayList second, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The lists are passed by reference, so any change a handler makes to them is seen by
        // whoever built this task.
        switch (mode) {
            case 0:
                LauncherActivity.onListDialogClick(activity, first, second, flag, dialogInterface, which);
                return;
            default:
                LauncherActivity.onListDialogChoice(activity, first, second, flag, dialogInterface, which);
                return;
        }
    }
}

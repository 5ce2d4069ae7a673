/*
 * Dialog click listener that forwards each click, with the dialog and the clicked item, to one
 * static LauncherActivity handler picked by kind, so one class serves several dialogs.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;

public final class LauncherDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LauncherActivity activity;

    public LauncherDialogListener(LauncherActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                LauncherActivity.uiActivateCancel(activity, dialog, which);
                return;
            case 1:
                LauncherActivity.rarFolderAnswer(activity, dialog, which);
                return;
            case 2:
                LauncherActivity.onPromptRarFolderAnswer(activity, dialog, which);
                return;
            case 3:
                LauncherActivity.rarPromptCancel(activity, dialog, which);
                return;
            // Any kind outside 0 to 3, negative ones included, reaches canStartGameChoice.
            default:
                LauncherActivity.canStartGameChoice(activity, dialog, which);
        }
    }
}

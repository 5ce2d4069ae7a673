package com.obvodex.crossplay;

import android.content.DialogInterface;

/** Counts a dialog as closed and repaints the live UI. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    @Override public void onDismiss(DialogInterface d) {
        // Clamped at 0 so an extra dismiss cannot drive the count negative.
        LauncherActivity.openDialogs = Math.max(0, LauncherActivity.openDialogs - 1);
        // The core receives the new count before the repaint below.
        UiView.uiDialog(LauncherActivity.openDialogs);
        UiView live = LauncherActivity.liveUi;
        if (live != null) live.surface.invalidate(); // repaint immediately
    }
}

package com.obvodex.crossplay;

import android.app.AlertDialog;
import android.content.Context;

/** Dialog builder that counts open dialogs for the UI and repaints it when a
 *  dialog opens or is dismissed. */
public final class TrackedDialogBuilder extends AlertDialog.Builder {
    public TrackedDialogBuilder(Context c) { super(c); }

    @Override public AlertDialog show() {
        android.app.AlertDialog d = super.show();
        // Counted only after show() returns, matching the decrement in DialogDismissListener.
        LauncherActivity.openDialogs++;
        UiView.uiDialog(LauncherActivity.openDialogs);
        UiView live = LauncherActivity.liveUi;
        if (live != null) live.surface.invalidate();
        // This replaces any dismiss listener given to the builder, so the count always drops on
        // dismiss.
        d.setOnDismissListener(new DialogDismissListener());
        return d;
    }
}

/*
 * When a dialog is cancelled, reopens a follow-up dialog from LaunchConfig on the stored activity
 * unless that activity is finishing. Kind 0 reopens the terms dialog and any other kind asks for
 * the birth year; both cast callback to DialogTask.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.content.DialogInterface;

/** Shows a follow-up dialog, chosen by kind, when a dialog is cancelled. */
public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    public final Runnable callback;
    public final Activity activity;
    public final int kind;

    public CancelDismissListener(Activity a, Runnable t, int k) {
        kind = k;
        activity = a;
        callback = t;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        Activity act = activity;
        if (act.isFinishing()) {
            return;
        }
        switch (kind) {
            case 0: LaunchConfig.showTermsDialog(act, false, 0, (DialogTask) callback); break;
            default: LaunchConfig.askBirthYear(act, (DialogTask) callback); break;
        }
    }
}

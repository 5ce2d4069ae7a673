/*
 * Stateless key listener that hands every dialog key event to LauncherActivity.onPadBuilderKey and
 * returns its result as whether the key was consumed.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class KeyDismissListener implements DialogInterface.OnKeyListener {
    public KeyDismissListener() {
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return LauncherActivity.onPadBuilderKey(dialogInterface, keyCode, keyEvent);
    }

}

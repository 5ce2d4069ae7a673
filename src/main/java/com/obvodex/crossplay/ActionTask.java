/*
 * Wraps one of four static LauncherActivity calls as a Runnable; run() picks the call by the
 * stored mode and passes the stored activity and string through unchanged.
 */
package com.obvodex.crossplay;

public final class ActionTask implements Runnable {
    public final int mode;
    public final LauncherActivity activity;
    public final String value;

    public ActionTask(LauncherActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LauncherActivity.openComponentPicker(activity, value);
                return;
            case 1:
                LauncherActivity.selectBundledComponent(activity, value);
                return;
            case 2:
                LauncherActivity.afterCleanupNetwork(activity, value);
                return;
            // Every mode other than 0, 1 or 2 lands here, negative values included.
            default:
                LauncherActivity.handleAction(activity, value);
                return;
        }
    }

}

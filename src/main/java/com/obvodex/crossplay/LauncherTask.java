/*
 * Wraps a call to one of two static LauncherActivity methods as a Runnable. The constructor used
 * fixes kind, and run passes the same five stored values to relaunchRoom when kind is 0 and to
 * launchCodeFrom otherwise.
 */
package com.obvodex.crossplay;

/** Runs one of two launcher actions on the activity. */
public final class LauncherTask implements Runnable {
    public final int kind;
    public final LauncherActivity activity;

    public final int number;
    public final boolean enabled;
    public final String label;
    public final boolean silent;

    /**
     * Kind comes from which constructor is used, not from a field argument. This one runs
     * relaunchRoom.
     */
    public LauncherTask(LauncherActivity activity, int number, boolean enabled,
                        String label, boolean silent) {
        kind = 0;
        this.activity = activity;
        this.number = number;
        this.enabled = enabled;
        this.label = label;
        this.silent = silent;
    }

    /**
     * Takes the same values as the other constructor in a different parameter order; this
     * constructor selects launchCodeFrom.
     */
    public LauncherTask(LauncherActivity activity, String label, boolean enabled,
                        boolean silent, int number) {
        kind = 1;
        this.activity = activity;
        this.label = label;
        this.enabled = enabled;
        this.silent = silent;
        this.number = number;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                LauncherActivity.relaunchRoom(activity, number, enabled, label, silent);
                break;
            // Only the second constructor sets kind to 1, so only tasks built by it reach this
            // branch.
            default:
                LauncherActivity.launchCodeFrom(activity, number, enabled, label, silent);
                break;
        }
    }
}

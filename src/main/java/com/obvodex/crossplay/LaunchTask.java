/*
 * Runnable that passes the stored activity and argument array to handleLaunchArgs,
 * processLaunchArgs or applyLaunchArgs, chosen by mode; any mode other than 0 or 1 reaches
 * applyLaunchArgs.
 */
package com.obvodex.crossplay;

public final class LaunchTask implements Runnable {
    public final int mode;
    public final LauncherActivity activity;
    public final String[] args;

    public LaunchTask(LauncherActivity activity, String[] args, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LauncherActivity.handleLaunchArgs(activity, args);
                return;
            case 1:
                LauncherActivity.processLaunchArgs(activity, args);
                return;
            default:
                LauncherActivity.applyLaunchArgs(activity, args);
                return;
        }
    }

}

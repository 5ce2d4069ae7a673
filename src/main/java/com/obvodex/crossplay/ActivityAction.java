/*
 * Dispatches to one static LauncherActivity step, picked by the integer mode fixed at
 * construction, so a single Runnable class can be posted for many different no-argument actions.
 * The step receives the activity captured in the constructor, and run returns straight after the
 * call.
 */
package com.obvodex.crossplay;

/** Runs one no-argument LauncherActivity step, chosen by mode. */
public final class ActivityAction implements Runnable {
    public final int mode;
    public final LauncherActivity activity;

    public ActivityAction(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0 and 2 to 13 each have their own step; mode 1, negative values and anything above
        // 13 all fall to default and run cancelSearchStep.
        switch (mode) {
            case 0:
                LauncherActivity.vaultSync(activity);
                return;
            case 2:
                LauncherActivity.quickMatchStart(activity);
                return;
            case 3:
                LauncherActivity.startMatchQueue(activity);
                return;
            case 4:
                LauncherActivity.componentsStep(activity);
                return;
            case 5:
                LauncherActivity.onComponentInstalled(activity);
                return;
            case 6:
                LauncherActivity.openQuickLobby(activity);
                return;
            case 7:
                LauncherActivity.showGraphicsNoticeIfFront(activity);
                return;
            case 8:
                LauncherActivity.startUpScouter(activity);
                return;
            case 9:
                LauncherActivity.announceComponents(activity);
                return;
            case 10:
                LauncherActivity.openFindFromFiles(activity);
                return;
            case 11:
                LauncherActivity.showHostCode(activity);
                return;
            case 12:
                LauncherActivity.onActivityResultDone(activity);
                return;
            case 13:
                LauncherActivity.startUpCleanup(activity);
                return;
            default:
                LauncherActivity.cancelSearchStep(activity);
                return;
        }
    }
}

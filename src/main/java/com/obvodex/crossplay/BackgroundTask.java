/*
 * Wraps one static LauncherActivity background step as a ThrowingTask, so the step's IO,
 * interrupt, digest and JSON exceptions leave run for whatever executes the task instead of being
 * caught here. The mode chosen at construction picks the step, and the captured activity is its
 * only argument.
 */
package com.obvodex.crossplay;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/** Runs one LauncherActivity background step on the io thread, chosen by mode. */
public final class BackgroundTask implements ThrowingTask {
    public final int mode;
    public final LauncherActivity activity;

    public BackgroundTask(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        // Modes 0 to 5 name a step each; 6 and every other value, negatives included, run
        // runStartUp.
        switch (mode) {
            case 0:
                LauncherActivity.prepareQuickMatch(activity);
                return;
            case 1:
                LauncherActivity.refreshQuickLobby(activity);
                return;
            case 2:
                LauncherActivity.findImportLoop(activity);
                return;
            case 3:
                LauncherActivity.prepareComponents(activity);
                return;
            case 4:
                LauncherActivity.prepareHostCode(activity);
                return;
            case 5:
                LauncherActivity.pingServers(activity);
                return;
            default:
                LauncherActivity.runStartUp(activity);
                return;
        }
    }
}

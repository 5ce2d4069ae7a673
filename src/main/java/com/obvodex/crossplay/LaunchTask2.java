/*
 * Wraps one of two LauncherActivity calls in a Runnable. The constructor used picks kind, and run
 * switches on it, casting payload back to the type that constructor stored.
 */
package com.obvodex.crossplay;

import java.io.Serializable;
import java.util.ArrayList;

/** Runs one of two LauncherActivity steps, chosen by kind. */
public final class LaunchTask2 implements Runnable {
    public final int kind;
    public final LauncherActivity activity;
    public final Serializable payload;
    public final ArrayList list;
    public final boolean flag;

    public LaunchTask2(LauncherActivity activity, ArrayList a, ArrayList b,
            boolean refresh) {
        this.kind = 0;
        this.activity = activity;
        this.list = a;
        // The second list is kept in payload and cast back to ArrayList in run.
        this.payload = b;
        this.flag = refresh;
    }

    public LaunchTask2(LauncherActivity activity, String gameId, ArrayList installs,
            boolean refresh) {
        this.kind = 1;
        this.activity = activity;
        this.payload = gameId;
        this.list = installs;
        this.flag = refresh;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: LauncherActivity.vaultStepLists(activity, list,
                    (java.util.ArrayList) payload, flag); break;
            // Any kind other than 0 lands here; only the String constructor sets kind 1, so
            // payload is a String in that case.
            default: LauncherActivity.vaultStepFor(activity, (String) payload, list, flag); break;
        }
    }
}

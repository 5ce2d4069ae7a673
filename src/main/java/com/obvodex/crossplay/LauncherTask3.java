/*
 * A Runnable that hands a stored launcher, payload, flag and index to one of three static
 * LauncherActivity methods, chosen by kind.
 */
package com.obvodex.crossplay;

import java.io.Serializable;
import java.util.ArrayList;

public final class LauncherTask3 implements Runnable {
    public final int kind;
    public final LauncherActivity launcher;
    public final Serializable payload;
    public final boolean enabled;
    public final int index;

    /**
     * This constructor always sets kind 2, the code-launch branch, with the payload as the code
     * string.
     */
    public LauncherTask3(LauncherActivity launcherActivity, String code, boolean enabled, int index) {
        this.kind = 2;
        this.launcher = launcherActivity;
        this.payload = code;
        this.enabled = enabled;
        this.index = index;
    }

    /**
     * Kinds 0 and 1 expect the ArrayList payload. Passing 2 here would cast the list to String and
     * throw a ClassCastException.
     */
    public LauncherTask3(LauncherActivity launcherActivity, ArrayList arrayList, int index, boolean enabled, int kind) {
        this.kind = kind;
        this.launcher = launcherActivity;
        this.payload = arrayList;
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        LauncherActivity launcherActivity = this.launcher;
        Serializable serializable = this.payload;
        switch (this.kind) {
            case 0: {
                LauncherActivity.vaultStepError(launcherActivity, (ArrayList)serializable, this.index, this.enabled);
                return;
            }
            case 1: {
                LauncherActivity.vaultStepFrom(launcherActivity, (ArrayList)serializable, this.index, this.enabled);
                return;
            }
            default: {
                // launchWithCode takes the flag before the index, which is the reverse of the
                // vault helpers.
                LauncherActivity.launchWithCode(launcherActivity, (String)serializable, this.enabled, this.index);
                return;
            }
        }
    }
}

/*
 * ThrowingTask that defers one static LauncherActivity call picked by kind, casting its two stored
 * arguments to the types that call takes: String[] and String for kinds 0 and 1,
 * MultiPartRarException and Uri for any other kind. Checked exceptions from the call pass out of
 * run to whoever runs the task, and arguments of the wrong type fail there with
 * ClassCastException.
 */
package com.obvodex.crossplay;

import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public final class LauncherTask2 implements ThrowingTask {
    public final int kind;
    public final LauncherActivity activity;
    public final Serializable argA;
    public final Comparable argB;

    public LauncherTask2(LauncherActivity activity, Serializable argA, Comparable argB, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.argA = argA;
        this.argB = argB;
    }

    @Override
    public final void run() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        switch (kind) {
            case 0:
                LauncherActivity.describeComponents(activity, (String[]) argA, (String) argB);
                return;
            case 1:
                LauncherActivity.uiActivateWith(activity, (String[]) argA, (String) argB);
                return;
            default:
                LauncherActivity.importVaultUri(activity, (MultiPartRarException) argA, (Uri) argB);
                return;
        }
    }
}

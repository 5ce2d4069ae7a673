/*
 * Records acceptance of the Terms of Use when Accept is pressed. It rejects a configured version
 * below 1, builds an app description from the package info, reads the current version from the
 * bundled terms asset, and writes terms_version, the accepted date and app to terms-accepted.txt.
 * AgeAnswerListener later reads that same record and copies these three fields forward.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Accept on the Terms of Use dialog: records the acceptance via a tmp file,
 *  FileDescriptor.sync() and a rename, and only then dismisses the dialog and
 *  runs the continuation. If the record fails the dialog stays open. */
public final class TermsAcceptListener implements View.OnClickListener {

    /**
     * Only checked as a guard; the version written comes from the terms asset at click time.
     */
    public final int termsVersion;
    public final Activity activity;
    public final AlertDialog dialog;
    public final Runnable onAccepted;

    public TermsAcceptListener(int termsVersion, Activity activity, AlertDialog dialog, DialogTask onAccepted) {
        this.termsVersion = termsVersion;
        this.activity = activity;
        this.dialog = dialog;
        this.onAccepted = onAccepted;
    }

    @Override
    public void onClick(View v) {
        Context context = activity;
        int version = termsVersion;
        if (version < 1) {
            Toast.makeText(context,
                    "The Terms of Use could not be read from this app.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean recorded = false;
        String app;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName 1.2 and version code 5 give "1.2 (5)" followed by the
            // package name; a failed lookup falls back to unknown.
            app = pi.versionName + " (" + pi.getLongVersionCode() + ") " + context.getPackageName();
        } catch (Exception e) {
            app = "unknown";
        }
        String text = LaunchConfig.readAnnotation(LaunchConfig.readAsset("terms/terms_of_use.txt", context), "version");
        int current = LaunchConfig.parseVersion(text);
        // If the asset yields no version of 1 or more, nothing is written and the failure toast is
        // shown.
        if (current >= 1) {
            String accepted = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            // Newlines in the app text become spaces so each key stays on its own line for the
            // prefix-based reader.
            String body = "terms_version=" + current
                    + "\naccepted=" + accepted
                    + "\napp=" + (app == null || app.isEmpty() ? "unknown" : app.replace('\n', ' '))
                    + "\n";
            File real = new File(context.getFilesDir(), "terms-accepted.txt");
            File tmp = new File(real.getPath() + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    // The data is synced to storage before the rename, so the file that appears
                    // under the real name is complete.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // The move replaces the old file in one step, so a failed move leaves the earlier
                // record in place.
                java.nio.file.Files.move(tmp.toPath(), real.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                recorded = true;
            } catch (Exception ex) {
                // On failure only the temporary file is removed.
                tmp.delete();
            }
        }
        if (!recorded) {
            Toast.makeText(context,
                    "Could not record the acceptance on this device.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        dialog.dismiss();
        if (onAccepted != null) onAccepted.run();
    }
}

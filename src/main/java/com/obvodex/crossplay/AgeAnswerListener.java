/*
 * Turns an age answer into one of three bands and rewrites the acceptance record with that band
 * added. The answer arrives as a count of years back in answerHolder[0]. The listener copies
 * terms_version, accepted and app from the current record, appends online_allowed, age_band and
 * age_asked, and replaces the file through a temporary file. Only a successful write dismisses the
 * dialog and runs onAnswered; otherwise a toast appears and the dialog stays open.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Confirm button of the age question: derives an age band from the answer
 *  and writes only the band, today's date and the existing acceptance data
 *  to {@code terms-accepted.txt} (tmp + sync + rename); the answer itself is
 *  not stored. */
public final class AgeAnswerListener implements View.OnClickListener {

    /**
     * One-element holder whose first slot is the selected number of years back; a negative value
     * makes the click do nothing.
     */
    public final int[] answerHolder;
    public final int currentYear;
    public final Activity activity;
    public final AlertDialog dialog;
    public final Runnable onAnswered;

    public AgeAnswerListener(int[] answerHolder, int currentYear, Activity activity, AlertDialog dialog, DialogTask onAnswered) {
        this.answerHolder = answerHolder;
        this.currentYear = currentYear;
        this.activity = activity;
        this.dialog = dialog;
        this.onAnswered = onAnswered;
    }

    @Override
    public void onClick(View v) {
        int[] answer = answerHolder;
        int yearsBack = answer[0];
        if (yearsBack < 0) return;
        int today = currentYear;
        int birthYear = today - yearsBack;
        int band = -1;
        // Answers more than 120 years back are rejected.
        if (birthYear >= today - 120 && birthYear <= today) {
            // Age is one less than the years back, so 13 gives age 12 and band 0, 14 gives age 13
            // and band 1, and 19 gives age 18 and band 2.
            int age = today - birthYear - 1;
            band = age < 13 ? 0 : (age < 18 ? 1 : 2);
        }
        boolean recorded = false;
        Context context = activity;
        int b = band;
        if (b >= 0 && b <= 2) {
            // Unless the existing record yields a terms version of zero or more, nothing is
            // written and the failure toast is shown.
            String existing = LaunchConfig.readAcceptanceRecord(context);
            int version = LaunchConfig.parseTermsVersion(existing);
            if (version >= 0) {
                String[] lines = existing.split("\n", -1);
                String accepted = "";
                String app = "unknown";
                // Splitting with limit -1 keeps trailing empty lines. A later accepted= or app=
                // line overwrites an earlier one, and a carriage return from CRLF text is dropped.
                for (String ln : lines) {
                    if (ln.startsWith("accepted=")) {
                        accepted = ln.substring(9).replace("\r", "");
                    } else if (ln.startsWith("app=")) {
                        app = ln.substring(4).replace("\r", "");
                    }
                }
                // Bands 1 and 2 allow online features; band 0 does not.
                String body = "terms_version=" + version
                        + "\naccepted=" + accepted
                        + "\napp=" + app
                        + "\nonline_allowed=" + (b >= 1 ? "yes" : "no")
                        + "\nage_band=" + (b == 0 ? "under13" : b == 1 ? "13to17" : "adult")
                        + "\nage_asked=" + new SimpleDateFormat("yyyy-MM-dd",
                                Locale.ROOT).format(new Date())
                        + "\n";
                File real = new File(context.getFilesDir(), "terms-accepted.txt");
                File tmp = new File(real.getPath() + ".tmp");
                try {
                    FileOutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.getFD().sync(); // durable before rename
                    } finally {
                        out.close();
                    }
                    java.nio.file.Files.move(tmp.toPath(), real.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    recorded = true;
                } catch (Exception e) {
                    // Any failure in writing, syncing or moving removes the temporary file and
                    // leaves recorded false.
                    tmp.delete();
                }
            }
        }
        if (!recorded) {
            Toast.makeText(context,
                    "Could not record the answer on this device.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Log.i("Nimbus", "age answered: online features "
                + (b >= 1 ? "on" : "off") + " (only the age band is stored, not the year)");
        dialog.dismiss();
        if (onAnswered != null) onAnswered.run();
    }
}

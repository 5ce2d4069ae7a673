/*
 * Static helpers for a launcher: the terms, privacy and birth-year dialogs, reading and
 * cross-checking the terms-accepted.txt record in app storage, filling lobby and relay defaults
 * into a key=value config, and unpacking compressed disc images. The consent checks chain
 * together. readAcceptanceRecord supplies the raw record, and the parse methods pull
 * terms_version, age_band and online_allowed from it and check them against each other.
 * isOnlineAllowed and canUseVoiceChat then combine those results with the bundled terms version
 * and a shared preference. decodeDiscImage sniffs the first bytes and sends RVZ/WIA files down a
 * random-access path and GCZ or CISO files down a buffered-stream path; each decoder writes the
 * image in order to one sink and reports progress as it goes.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Launcher helpers: the terms and consent dialogs, the terms-accepted.txt record,
 * config merging, and decompression of GCZ, CISO and RVZ/WIA disc images.
 */
public abstract class LaunchConfig {
    // Region ids, index-aligned with regionNames.
    public static final int[] regionIds = {
            -1, 2, 6, 19, 0, 8, 1, 7, 17, 4, 5, 20, 21, 9, 18, 10, 11
    };
    /**
     * Seventeen names, one per id in regionIds. Index 0 pairs the automatic choice with id -1 and
     * index 4 pairs with id 0, so lookups must go by index, not by id value.
     */
    public static final String[] regionNames = {
            "AUTO / LOWEST PING", "MEMPHIS", "KANSAS CITY", "MEXICO CITY",
            "SAN FRANCISCO", "SAN FRANCISCO 2", "NEW YORK", "NEW YORK 2",
            "SAO PAULO", "AMSTERDAM", "LONDON", "TEL AVIV", "JOHANNESBURG",
            "SINGAPORE", "TOKYO", "BANGALORE", "SYDNEY"
    };

    /**
     * Four comma-separated host:port lists, each one the previous list with more hosts appended;
     * the IPv6 host is written in brackets so the colon before the port stays separate from the
     * address.
     */
    public static final String[] relayLists = {
            "203.0.113.1:28700,203.0.113.2:28700",
            "203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700",
            "203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700,"
                    + "[2001:db8::4]:28700",
            "203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700,"
                    + "[2001:db8::4]:28700,"
                    + "203.0.113.5:28700,203.0.113.6:28700"
    };

    /**
     * Literal-length distribution in the form buildFseTable takes: one count per symbol, with -1
     * marking a low-probability symbol that gets exactly one slot. The 36 entries sum to 64 when
     * each -1 counts as 1, which fills a table of accuracy log 6.
     */
    public static final int[] defaultLitLenDist = {4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 3, 2, 1, 1, 1, 1, 1, -1, -1, -1, -1};
    /**
     * Match-length distribution over 53 symbols: 57 from the positive counts plus seven -1 slots
     * gives 64, again a log-6 table.
     */
    public static final int[] defaultMatchLenDist = {1, 4, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Offset distribution over 29 symbols: its counts plus five -1 slots sum to 32, which fills a
     * table of accuracy log 5.
     */
    public static final int[] defaultOffsetDist = {1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, -1, -1, -1, -1, -1};
    /**
     * Maps a literal-length code to its base value; the code covers base up to base + 2^extra - 1,
     * with extra taken from litLenExtraBits. Code 16 has base 16 and one extra bit, covering
     * 16-17. Code 24 has base 48 and four extra bits, covering 48-63, which ends just below code
     * 25's base of 64.
     */
    public static final int[] litLenBase = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 24,
            28, 32, 40, 48, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    /**
     * Extra bits per literal-length code, index-aligned with litLenBase; codes 0-15 need none
     * because each names a single length.
     */
    public static final int[] litLenExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3,
            3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Maps a match-length code to its base value, starting at 3 for code 0; index-aligned with
     * matchLenExtraBits.
     */
    public static final int[] matchLenBase = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37, 39, 41, 43, 47, 51, 59, 67, 83, 99, 131, 259, 515,
            1027, 2051, 4099, 8195, 16387, 32771, 65539};
    /**
     * Extra bits per match-length code. Code 32 has base 35 and one bit, covering 35-36 and ending
     * before code 33's base of 37; the last code, 52, adds 16 bits to base 65539.
     */
    public static final int[] matchLenExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Streams the file through SHA-256 in 64 KiB reads, so memory use does not grow with the file;
     * an empty file still yields the digest of no input.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Formats each of the 32 digest bytes as two lowercase hex digits, giving a 64-character
        // string. %02x keeps the leading zero and prints negative bytes unsigned, so 0x0a gives 0a
        // and -1 gives ff.
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    // document 0 is the Terms of Use, 1 the Privacy Notice.
    public static void showTermsDialog(Activity activity, boolean reviewOnly, int document,
                                       DialogTask callback) {
        // Only the Terms of Use can be accepted or declined. The privacy notice and review mode
        // get a single close button and no acceptance statement.
        boolean closeOnly = reviewOnly || document == 1;
        String text;
        if (document == 1) {
            text = readAsset("terms/privacy_notice.txt", activity);
        } else {
            text = readAsset("terms/terms_of_use.txt", activity);
        }
        // The privacy notice always counts as version 1. For the terms, a missing asset makes
        // readAsset return an empty string; readAnnotation then finds no @-line and returns null,
        // and parseVersion turns that into -1.
        int version;
        if (document == 1) {
            version = 1;
        } else {
            version = parseVersion(readAnnotation(text, "version"));
        }
        boolean draft = isDraft(text);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 14 dp converted to pixels: on a density-3.0 screen that is 42 px, with 21 px
        // as the half step.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 14.0F);
        int halfPadding = padding / 2;
        layout.setPadding(padding, halfPadding, padding, 0);

        TextView header = new TextView(activity);
        String title = readAnnotation(text, "title");
        String label = readAnnotation(text, "label");
        header.setText((title == null ? "Nimbus Terms of Use" : title)
                + ", version " + (label == null ? "?" : label)
                + (draft ? "  -  DRAFT" : ""));
        // Unless the text carries exactly "@status FINAL", the header is tagged DRAFT and drawn in
        // amber instead of blue.
        header.setTextColor(draft ? Color.rgb(255, 214, 96) : Color.rgb(156, 170, 214));
        header.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.setTextSize(12.0F);
        layout.addView(header);

        // The scroll view is focusable even in touch mode so that the requestFocus call at the end
        // can land on it, and key presses then scroll the long body.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(true);
        scroll.setFocusableInTouchMode(true);
        String summary = readAnnotation(text, "summary");
        // When present, the summary is added to the outer layout before the scroll view, so it
        // stays in sight while the body scrolls.
        if (summary != null) {
            TextView summaryView = new TextView(activity);
            summaryView.setText(summary);
            summaryView.setTextColor(Color.rgb(156, 170, 214));
            summaryView.setTextSize(12.5F);
            int thirdPadding = padding / 3;
            summaryView.setPadding(0, thirdPadding, 0, thirdPadding);
            layout.addView(summaryView);
        }
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);

        TextView body = new TextView(activity);
        CharSequence content;
        // A version below 1 for the terms means the asset or its @version line could not be read,
        // so a single error line replaces the body. The dialog is still shown, and
        // TermsAcceptListener receives that version.
        if (version < 1 && document == 0) {
            content = "The Terms of Use could not be read from this app. Reinstall Nimbus.";
        } else {
            // Renders the body: "## " headings, "- " list items, **bold** and *emphasis*.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String[] lines = text.split("\n", -1);
            int index = 0;
            // Skips the leading block of @-annotations and any blank lines after it, so metadata
            // never appears in the body and the text does not open with empty paragraphs.
            while (index < lines.length && lines[index].startsWith("@")) {
                index++;
            }
            while (index < lines.length && lines[index].isEmpty()) {
                index++;
            }
            // Bold and emphasis state lasts beyond a single line. A ** or * opened on one line and
            // closed on a later one styles everything between, including the spaces that join the
            // lines.
            boolean inBold = false;
            boolean inEmphasis = false;
            boolean atParagraphStart = true;
            int emphasisStart = -1;
            for (; index < lines.length; index++) {
                String line = lines[index];
                // A blank line ends the paragraph with one empty line. Further blank lines add
                // nothing because atParagraphStart is already set. The previous line's joining
                // space stays in place before the break.
                if (line.isEmpty()) {
                    if (!atParagraphStart) {
                        builder.append("\n\n");
                    }
                    atParagraphStart = true;
                    continue;
                }
                // Only the heading marker is dropped; the heading's text still goes through the **
                // and * parsing below.
                boolean heading = line.startsWith("## ");
                if (heading) {
                    line = line.substring(3);
                }
                // A "- " item inside a paragraph starts on its own line: the joining space from
                // the previous line is removed and a blank line is inserted. The dash itself stays
                // in the text. At the start of a paragraph no break is needed.
                if (line.startsWith("- ") && !atParagraphStart && builder.length() > 0) {
                    if (builder.charAt(builder.length() - 1) == ' ') {
                        builder.delete(builder.length() - 1, builder.length());
                    }
                    builder.append("\n\n");
                }
                int lineStart = builder.length();
                // boldStart begins at the line start when bold carries over from an earlier line
                // or the line is a heading; otherwise it stays -1 until a ** opens.
                int boldStart = (inBold || heading) ? lineStart : -1;
                int position = 0;
                while (position < line.length()) {
                    // The ** test comes before the single-* test, so "**" is never read as two
                    // emphasis markers. Marker characters are never appended; only the text
                    // between them is.
                    if (line.startsWith("**", position)) {
                        if (!inBold) {
                            boldStart = builder.length();
                            inBold = true;
                        } else {
                            // An empty pair such as "****" leaves boldStart equal to the current
                            // length, so no zero-length span is set.
                            if (boldStart >= 0 && builder.length() > boldStart) {
                                builder.setSpan(new StyleSpan(Typeface.BOLD), boldStart, builder.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.setSpan(new ForegroundColorSpan(Color.WHITE), boldStart, builder.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            inBold = false;
                            boldStart = -1;
                        }
                        position += 2;
                    } else if (line.charAt(position) == '*') {
                        if (!inEmphasis) {
                            emphasisStart = builder.length();
                            inEmphasis = true;
                        } else {
                            if (emphasisStart >= 0 && builder.length() > emphasisStart) {
                                builder.setSpan(new StyleSpan(Typeface.BOLD), emphasisStart, builder.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.setSpan(new ForegroundColorSpan(Color.WHITE), emphasisStart,
                                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            emphasisStart = -1;
                            inEmphasis = false;
                        }
                        position++;
                    } else {
                        builder.append(line.charAt(position));
                        position++;
                    }
                }
                // Bold that continues on the next line is styled up to the end of this one.
                if (inBold && boldStart >= 0 && builder.length() > boldStart && !heading) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), boldStart, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.WHITE), boldStart, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A heading line is styled whole in bold amber at 1.12× size and then ends its own
                // paragraph, so the next line starts without a joining space.
                if (heading) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), lineStart, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.rgb(255, 214, 96)), lineStart, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(1.12F), lineStart, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append("\n\n");
                    atParagraphStart = true;
                } else {
                    // Ordinary lines are joined by one space, so wrapped source lines flow
                    // together as a single paragraph.
                    builder.append(' ');
                    atParagraphStart = false;
                }
            }
            content = builder;
        }
        body.setText(content);
        body.setTextColor(Color.rgb(206, 216, 244));
        body.setTextSize(15.0F);
        body.setLineSpacing(0.0F, 1.15F);
        body.setPadding(0, halfPadding, halfPadding, halfPadding);
        scroll.addView(body);
        int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        // The scroll area takes 46% of the screen height in landscape and 55% in portrait; on a
        // 1080×2400 portrait screen that is 1320 px.
        int scrollHeight = Math.round(heightPixels * (heightPixels < widthPixels ? 0.46F : 0.55F));
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight));
        // The acceptance statement appears only when the dialog can be accepted, and it sits below
        // the scroll area so it stays in view.
        if (!closeOnly) {
            TextView statementView = new TextView(activity);
            String statement = readAnnotation(text, "statement");
            statementView.setText(statement == null ? "I agree to the terms." : statement);
            statementView.setTextColor(Color.rgb(255, 240, 200));
            statementView.setTypeface(Typeface.DEFAULT_BOLD);
            statementView.setTextSize(14.0F);
            statementView.setPadding(0, halfPadding, 0, 0);
            layout.addView(statementView);
        }
        AlertDialog.Builder dialogBuilder = LauncherActivity.padBuilder(activity)
                .setTitle(document == 1 ? "Privacy Notice" : closeOnly ? "Terms of Use" : "Before you play")
                .setView(layout)
                .setCancelable(false);
        if (closeOnly) {
            // A null listener still dismisses the dialog on click, which is all review mode needs.
            dialogBuilder.setPositiveButton("CLOSE", null);
        } else {
            // ACCEPT is added with a null listener here and given its real listener after show().
            // Replacing the button's own click handler skips the builder's automatic dismiss, and
            // TermsAcceptListener is handed the dialog.
            dialogBuilder.setPositiveButton("ACCEPT", null)
                    .setNegativeButton("DECLINE", new ButtonClickListener(2, activity));
        }
        if (document == 0) {
            dialogBuilder.setNeutralButton("PRIVACY NOTICE", null);
        }
        AlertDialog dialog = dialogBuilder.create();
        if (!closeOnly) {
            dialog.setOnCancelListener(new CancelDismissListener(activity, callback, 0));
        }
        // show() must come before getButton, which returns null until the dialog has been shown.
        // The neutral and positive buttons are rewired only after this call.
        dialog.show();
        if (document == 0) {
            // Replacing the neutral button's click handler keeps this dialog open while
            // ActionClickListener handles the press.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(activity, 1));
        }
        if (!closeOnly) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new TermsAcceptListener(version, activity, dialog, callback));
        }
        scroll.requestFocus();
    }

    /**
     * Lists 101 years, newest first. With current year Y, index 0 is Y and index 100 is Y - 100,
     * so a chosen index maps to a year by subtracting it from Y.
     */
    public static void askBirthYear(Activity activity, DialogTask callback) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String[] years = new String[101];
        for (int index = 0; index < 101; index++) {
            years[index] = Integer.toString(currentYear - index);
        }
        // Shared with the list listener and AgeAnswerListener; -1 until a choice is stored.
        int[] selection = {-1};
        // No item is preselected (-1), and back presses and outside touches cannot cancel the
        // dialog.
        AlertDialog dialog = LauncherActivity.padBuilder(activity).setTitle("What year were you born?")
                .setCancelable(false)
                .setSingleChoiceItems(years, -1, new ButtonClickListener(3, selection))
                .setPositiveButton("CONTINUE", null)
                .create();
        dialog.setOnCancelListener(new CancelDismissListener(activity, callback, 1));
        dialog.show();
        // CONTINUE is disabled only after show(), because getButton needs a shown dialog. It is
        // then rewired so AgeAnswerListener handles the press instead of the automatic dismiss.
        // AgeAnswerListener gets the shared selection and the same year used to build the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new AgeAnswerListener(selection, currentYear, activity, dialog, callback));
    }

    /**
     * Reads the whole asset as UTF-8. Any failure, including a missing asset, yields an empty
     * string instead of an exception, and callers treat that as text with no annotations.
     */
    public static String readAsset(String name, Context context) {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // Value of the first "key=value" line for key, skipping # and ; comments.
    public static String readConfigValue(String config, String key) {
        // Lines are split on \n and trimmed, so \r endings and surrounding spaces fall away: "
        // relay = a:1 \r" gives "a:1". A key present with nothing after "=" returns an empty
        // string, while an absent key returns null.
        for (String line : config.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                int equals = trimmed.indexOf('=');
                // Only the first "=" splits key from value, so a value may itself contain "=".
                if (equals >= 0 && trimmed.substring(0, equals).trim().equals(key)) {
                    return trimmed.substring(equals + 1).trim();
                }
            }
        }
        return null;
    }

    /**
     * Voice chat needs all three conditions: online play allowed by the acceptance record, an age
     * band other than 0, and the voice.chat preference, which is false until setVoiceChatEnabled
     * stores true. A band of -1 does not block on its own.
     */
    public static boolean canUseVoiceChat(Context context) {
        return isOnlineAllowed(context) && readAgeBand(context) != 0
                && context.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getBoolean("voice.chat", false);
    }

    /**
     * Writes to a sibling .tmp file, forces it to storage with sync, then renames it over the
     * target, so the target is replaced only by a complete file. A newline is always appended to
     * contents. If the rename fails, the temporary file is deleted and an IOException is thrown; a
     * stale .tmp left by an earlier run is truncated by the next write.
     */
    public static void writeFileAtomic(File file, String contents) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write((contents + "\n").getBytes("UTF-8"));
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("cannot rename " + temporary);
        }
    }

    /**
     * Passes when the stored version is at least the bundled asset's version and that asset
     * version is 1 or more. A stored 3 against an asset 2 passes; a missing record or an
     * unreadable asset, each giving -1, fails.
     */
    public static boolean hasAcceptedCurrentTerms(Context context) {
        int accepted = readAcceptedTermsVersion(context);
        int current = parseVersion(readAnnotation(readAsset("terms/terms_of_use.txt", context), "version"));
        return current >= 1 && accepted >= current;
    }

    /**
     * Files over 4096 bytes are ignored, which bounds how much is read. A missing, oversized or
     * unreadable file gives -1, the same value parseTermsVersion returns for a missing or
     * malformed terms_version line.
     */
    public static int readAcceptedTermsVersion(Context context) {
        File file = new File(context.getFilesDir(), "terms-accepted.txt");
        if (file.isFile() && file.length() <= 4096L) {
            try (InputStream input = new FileInputStream(file)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                return parseTermsVersion(new String(output.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    // 0 under 13, 1 for 13 to 17, 2 adult, -1 when the record is missing or invalid.
    public static int readAgeBand(Context context) {
        // The band counts only when the record is non-empty, has a valid terms_version and passes
        // parseOnlineAllowed's consistency check. An unknown band (-2) is folded into -1 here, so
        // callers only ever see -1 to 2.
        String record = readAcceptanceRecord(context);
        int band = -1;
        if (!record.isEmpty() && parseTermsVersion(record) >= 0 && parseOnlineAllowed(record) >= 0) {
            int parsed = parseAgeBand(record);
            if (parsed >= 0) {
                band = parsed;
            }
        }
        return band;
    }

    /**
     * Builds a decoding table of 2^accuracyLog states for symbols 0 to maxSymbol-1, so
     * distribution needs at least maxSymbol entries. Its counts, with each -1 taken as one, must
     * fill the table exactly or the spread check below throws.
     */
    public static FseTable buildFseTable(int[] distribution, int maxSymbol, int accuracyLog)
            throws IOException {
        int tableSize = 1 << accuracyLog;
        int tableMask = tableSize - 1;
        FseTable table = new FseTable();
        table.tableLog = accuracyLog;
        table.symbols = new int[tableSize];
        table.numBits = new int[tableSize];
        table.baseValues = new int[tableSize];

        // symbolNext starts at each symbol's count and is bumped once for each state the symbol
        // owns; those successive values drive numBits and baseValues below.
        int[] symbolNext = new int[maxSymbol];
        int highThreshold = tableMask;
        // Low-probability (-1) symbols take the top slots.
        for (int symbol = 0; symbol < maxSymbol; symbol++) {
            int count = distribution[symbol];
            if (count == -1) {
                // Filling down from the last slot, each -1 symbol owns exactly one state.
                // highThreshold ends just below the lowest such slot, and the spread loop never
                // writes above it.
                table.symbols[highThreshold--] = symbol;
                symbolNext[symbol] = 1;
            } else {
                symbolNext[symbol] = count;
            }
        }

        // The step is odd for the sizes used here (for 64 it is 32 + 8 + 3 = 43), so it is coprime
        // with the power-of-two size and the walk passes through every slot before coming back to
        // 0.
        int step = (tableSize >> 1) + (tableSize >> 3) + 3;
        int position = 0;
        for (int symbol = 0; symbol < maxSymbol; symbol++) {
            for (int i = 0; i < distribution[symbol]; i++) {
                table.symbols[position] = symbol;
                do {
                    position = (position + step) & tableMask;
                } while (position > highThreshold);
            }
        }
        // Landing back on slot 0 after the last placement shows the counts filled every slot below
        // highThreshold. Any other total leaves the walk somewhere else, and the table is
        // rejected.
        if (position != 0) {
            throw new IOException("zstd: bad FSE table");
        }

        // Each state takes the symbol's next nextState value. bits is accuracyLog minus
        // floor(log2(nextState)), and baseValue is (nextState << bits) - tableSize. In a 64-state
        // table, a count-2 symbol gets nextState 2 and then 3: both read 5 bits, from bases 0 and
        // 32. A -1 symbol gets nextState 1 and reads all 6 bits from base 0.
        for (int index = 0; index < tableSize; index++) {
            int symbol = table.symbols[index];
            int nextState = symbolNext[symbol]++;
            int bits = accuracyLog - (31 - Integer.numberOfLeadingZeros(nextState));
            table.numBits[index] = bits;
            table.baseValues[index] = (nextState << bits) - tableSize;
        }
        return table;
    }

    // Decompresses an RVZ/WIA, GCZ or CISO GameCube disc image into sink.
    public static void decodeDiscImage(FileChannel source, OutputStream sink,
                                       DecompressProgress progress)
            throws IOException {
        final int readSize = 1 << 20;
        byte[] header = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(header);
        int read = 0;
        // Reads up to 8 bytes by absolute position, which leaves the channel position untouched,
        // and stops early at end of file.
        while (buffer.hasRemaining()) {
            int count = source.read(buffer, read);
            if (count < 0) break;
            read += count;
        }
        // With fewer than 8 bytes, only the first four are offered, or fewer for a tiny file,
        // which detectImageFormat rejects. This keeps the CISO block-size test away from unread
        // zero bytes. RVZ/WIA alone goes to the channel decoder, which reads its tables and groups
        // by offset.
        if (detectImageFormat(read < 8 ? Arrays.copyOf(header, Math.min(read, 4))
                : header) == 3) {
            decodeRvzImage(source, sink, progress);
            return;
        }
        InputStream input;
        // The channel is rewound because the stream decoders expect the image from byte 0. mark(8)
        // and reset let readHeaderBytes look at up to 8 bytes without consuming them.
        source.position(0);
        input = new BufferedInputStream(Channels.newInputStream(source), readSize);
        input.mark(8);
        byte[] magic = readHeaderBytes(input);
        input.reset();
        switch (detectImageFormat(magic)) {
            case 1:
                decodeGczImage(input, sink, progress);
                return;
            case 2:
                decodeCisoImage(input, sink, progress);
                return;
        }
        throw new IOException("This is not a GCZ or CISO disc image "
                + "(RVZ/WIA need a seekable file).");
    }

    private static void decodeRvzImage(FileChannel source, OutputStream sink,
                                       DecompressProgress progress)
            throws IOException {
        // The 72-byte file header holds the disc-info size at offset 12 and the output image size
        // at offset 36; readAt fills the buffer from the given file offset.
        byte[] fileHeader = new byte[72];
        RvzDecompressor.readAt(source, 0L, fileHeader, 72);
        if (!RvzDecompressor.isValidMagic(fileHeader)) {
            throw new IOException("This is not an RVZ or WIA file.");
        }
        // Once isValidMagic has accepted the header, the first byte decides the RVZ flag, which
        // changes the allowed compression types and the group-entry layout.
        boolean isRvz = fileHeader[0] == 'R';
        RvzDecompressor disc = new RvzDecompressor(isRvz);
        int discInfoSize = RvzDecompressor.readInt(12, fileHeader);
        disc.isoFileSize = RvzDecompressor.readLong(36, fileHeader);
        // The disc-info block must be 213 to 220 bytes. The buffer is always 220 bytes but only
        // discInfoSize of them are read, so a shorter block leaves the tail zero, including any
        // property bytes past its end.
        if (discInfoSize < 213 || discInfoSize > 220) {
            throw new IOException("This is not a valid RVZ/WIA file.");
        }
        byte[] discInfo = new byte[220];
        RvzDecompressor.readAt(source, 72L, discInfo, discInfoSize);
        int discType = RvzDecompressor.readInt(0, discInfo);
        disc.compressionType = RvzDecompressor.readInt(4, discInfo);
        disc.chunkSize = RvzDecompressor.readInt(12, discInfo);
        // These 128 bytes from offset 16 of the disc info are written verbatim as the first 128
        // bytes of the output image.
        System.arraycopy(discInfo, 16, disc.discHeader, 0, 128);
        int partitionCount = RvzDecompressor.readInt(144, discInfo);
        int rawDataCount = RvzDecompressor.readInt(180, discInfo);
        long rawDataTableOffset = RvzDecompressor.readLong(184, discInfo);
        int rawDataTableSize = RvzDecompressor.readInt(192, discInfo);
        int groupCount = RvzDecompressor.readInt(196, discInfo);
        long groupTableOffset = RvzDecompressor.readLong(200, discInfo);
        int groupTableSize = RvzDecompressor.readInt(208, discInfo);
        // At most 7 compressor property bytes are used, matching the 7 copied from offset 213.
        disc.propsLength = Math.min(discInfo[212] & 0xff, 7);
        System.arraycopy(discInfo, 213, disc.propsBuffer, 0, 7);
        // Only disc type 1 with no partitions is handled; anything else is refused before any
        // table is read.
        if (discType != 1 || partitionCount != 0) {
            throw new IOException("This is a Wii disc: only GameCube discs are used.");
        }
        int compressionType = disc.compressionType;
        // Compression types run 0-4 for WIA and 0-5 for RVZ, with 1 refused for RVZ. The caps
        // bound the buffers: chunks up to 64 MiB, at most 100000 raw-data entries (2.4 MB of
        // table) and 40 million groups. The image must also hold at least the 128 header bytes.
        if (compressionType < 0 || compressionType > (isRvz ? 5 : 4) || (isRvz && compressionType == 1)
                || disc.chunkSize <= 0 || disc.chunkSize > 67108864
                || rawDataCount <= 0 || groupCount <= 0
                || rawDataCount > 100000 || groupCount > 40000000
                || disc.isoFileSize < 128L) {
            throw new IOException("Unsupported RVZ/WIA settings.");
        }

        // The stored table sizes may not exceed the file's own size, which bounds the
        // compressed-table buffers allocated below.
        long sourceSize = source.size();
        if (rawDataTableSize < 0 || rawDataTableSize > sourceSize
                || groupTableSize < 0 || groupTableSize > sourceSize) {
            throw new IOException("The RVZ file is damaged (tables).");
        }

        // Raw-data entries are 24 bytes: offset (8), size (8), first group index (4) and group
        // count (4). Group entries are offset and size at 4 bytes each, plus a 4-byte packed size
        // in RVZ.
        int groupEntrySize = isRvz ? 12 : 8;
        int rawDataBytes = rawDataCount * 24;
        byte[] compressedRawTable = new byte[rawDataTableSize];
        byte[] rawTable = new byte[rawDataBytes];
        RvzDecompressor.readAt(source, rawDataTableOffset, compressedRawTable, rawDataTableSize);
        // decompress must produce exactly the expected table size; any other count is treated as a
        // damaged table.
        if (disc.decompress(disc.compressionType, compressedRawTable, rawDataTableSize, rawTable, rawDataBytes)
                != rawDataBytes) {
            throw new IOException("The RVZ file is damaged (tables).");
        }
        int groupBytes = groupCount * groupEntrySize;
        byte[] compressedGroupTable = new byte[groupTableSize];
        byte[] groupTable = new byte[groupBytes];
        RvzDecompressor.readAt(source, groupTableOffset, compressedGroupTable, groupTableSize);
        if (disc.decompress(disc.compressionType, compressedGroupTable, groupTableSize, groupTable, groupBytes)
                != groupBytes) {
            throw new IOException("The RVZ file is damaged (tables).");
        }
        disc.rawDataOffsets = new long[rawDataCount];
        disc.rawDataSizes = new long[rawDataCount];
        disc.groupIndices = new int[rawDataCount];
        disc.groupCounts = new int[rawDataCount];
        for (int index = 0; index < rawDataCount; index++) {
            int entry = index * 24;
            disc.rawDataOffsets[index] = RvzDecompressor.readLong(entry, rawTable);
            disc.rawDataSizes[index] = RvzDecompressor.readLong(entry + 8, rawTable);
            disc.groupIndices[index] = RvzDecompressor.readInt(entry + 16, rawTable);
            disc.groupCounts[index] = RvzDecompressor.readInt(entry + 20, rawTable);
        }
        disc.groupOffsets = new int[groupCount];
        disc.groupSizes = new int[groupCount];
        disc.packedSizes = new int[groupCount];
        boolean rvzGroups = disc.isRvz;
        for (int index = 0; index < groupCount; index++) {
            int entry = index * groupEntrySize;
            // Group offsets are stored in 4-byte units: the read below shifts the unsigned value
            // left by 2, so a stored 0x100 means file offset 1024.
            disc.groupOffsets[index] = RvzDecompressor.readInt(entry, groupTable);
            disc.groupSizes[index] = RvzDecompressor.readInt(entry + 4, groupTable);
            disc.packedSizes[index] = rvzGroups ? RvzDecompressor.readInt(entry + 8, groupTable) : 0;
        }

        // These buffers are reused for every chunk. Compressed data may be up to 4096 bytes larger
        // than a chunk and packed data up to 65536 larger. The junk generator and the zero block
        // are shared across all entries.
        int chunkSize = disc.chunkSize;
        byte[] compressedChunk = new byte[chunkSize + 4096];
        byte[] chunk = new byte[chunkSize];
        byte[] packed = new byte[chunkSize + 65536];
        LaggedFibonacciRng junk = new LaggedFibonacciRng();
        byte[] zeros = new byte[65536];
        // position is the next output offset. Starting it at 128 after the header lets a chunk
        // that begins at 0 skip the bytes the header already supplied.
        sink.write(disc.discHeader, 0, 128);
        long written = 128L;
        long position = 128L;
        for (int entry = 0; entry < rawDataCount; entry++) {
            long size = disc.rawDataSizes[entry];
            if (size == 0L) {
                continue;
            }
            long start = disc.rawDataOffsets[entry];
            // Chunks are counted from the 32768-aligned start at or below the entry's offset. For
            // start 32896, misalignment is 128, so chunks begin at 32768 and cover size + 128
            // bytes.
            long misalignment = start % 32768L;
            long alignedStart = start - misalignment;
            long alignedSize = size + misalignment;
            // Zero-fill any gap before this raw data area.
            while (position < disc.rawDataOffsets[entry]) {
                int gap = (int) Math.min(disc.rawDataOffsets[entry] - position, 65536);
                sink.write(zeros, 0, gap);
                position += gap;
                written += gap;
            }
            // An entry owns groupCounts[entry] consecutive groups starting at groupIndices[entry];
            // a group index outside the table is rejected as damage.
            for (int chunkIndex = 0; chunkIndex < disc.groupCounts[entry]; chunkIndex++) {
                long chunkLength = disc.chunkSize;
                long chunkOffset = chunkIndex * chunkLength;
                if (chunkOffset >= alignedSize) {
                    break;
                }
                // The last chunk is cut to what is left of alignedSize. With alignedSize 300000
                // and 131072-byte chunks, that gives two full chunks and a third of 37856 bytes.
                int length = (int) Math.min(chunkLength, alignedSize - chunkOffset);
                int group = disc.groupIndices[entry] + chunkIndex;
                if (group < 0 || group >= groupCount) {
                    throw new IOException("The RVZ file is damaged (group table).");
                }
                int groupSize = disc.groupSizes[group];
                int groupCompression = disc.compressionType;
                if (rvzGroups) {
                    // In RVZ the top bit marks a compressed group.
                    if ((groupSize & 0x80000000) == 0) {
                        groupCompression = 0;
                    }
                    groupSize &= 0x7fffffff;
                }
                // A group of size zero becomes a chunk of zero bytes and is never read from the
                // file.
                if (groupSize == 0) {
                    Arrays.fill(chunk, 0, length, (byte) 0);
                } else {
                    // This bound equals compressedChunk's length, so the read that follows always
                    // fits in the buffer.
                    if (groupSize > disc.chunkSize + 4096) {
                        throw new IOException("The RVZ file is damaged (group size).");
                    }
                    RvzDecompressor.readAt(source, (disc.groupOffsets[group] & 0xffffffffL) << 2,
                            compressedChunk, groupSize);
                    // A non-zero packed size, which only RVZ entries can carry, means the group
                    // decompresses to a run list that is then expanded into chunk. Otherwise the
                    // group decompresses straight into chunk.
                    int packedSize = disc.packedSizes[group];
                    if (packedSize != 0) {
                        if (packedSize < 0 || packedSize > disc.chunkSize + 65536
                                || disc.decompress(groupCompression, compressedChunk, groupSize, packed, packedSize)
                                != packedSize) {
                            throw new IOException("The RVZ file is damaged (group " + group + ").");
                        }
                        // Unpack runs of stored bytes and of generated junk data.
                        long dataOffset = chunkOffset;
                        int packedPosition = 0;
                        int outPosition = 0;
                        while (outPosition < length) {
                            // Each run starts with a 4-byte size field. Its top bit marks
                            // generated junk, and its low 31 bits give the run length, which must
                            // fit in what is left of the chunk.
                            int dataStart = packedPosition + 4;
                            if (dataStart > packedSize) {
                                throw new IOException("bad packing");
                            }
                            int sizeField = RvzDecompressor.readInt(packedPosition, packed);
                            boolean isJunk = sizeField < 0;
                            int runLength = sizeField & 0x7fffffff;
                            int runEnd = outPosition + runLength;
                            if (runEnd > length) {
                                throw new IOException("bad packing");
                            }
                            if (isJunk) {
                                // A junk run takes 72 packed bytes: the size field plus a 17-word
                                // (68-byte) seed.
                                packedPosition += 72;
                                if (packedPosition > packedSize) {
                                    throw new IOException("bad packing");
                                }
                                // junk.state must hold at least 521 ints. junk.size is the byte
                                // position within that buffer, and it restarts at 0 for every
                                // seed.
                                junk.size = 0;
                                int[] junkBuffer = (int[]) junk.state;
                                int word;
                                for (word = 0; word < 17; word++) {
                                    junkBuffer[word] = RvzDecompressor.readInt(word * 4 + dataStart, packed);
                                }
                                // Expands the seed to 521 words, the 2084-byte buffer that
                                // junk.size walks through.
                                for (; word < 521; word++) {
                                    junkBuffer[word] = (junkBuffer[word - 17] << 23)
                                            ^ (junkBuffer[word - 16] >>> 9) ^ junkBuffer[word - 1];
                                }
                                // Each word has its third byte replaced by bits 18-25 of the
                                // original word (value >>> 2, masked), and then its byte order is
                                // reversed.
                                for (word = 0; word < 521; word++) {
                                    int value = junkBuffer[word];
                                    junkBuffer[word] = Integer.reverseBytes((value & ~0xff0000)
                                            | ((value >>> 2) & 0xff0000));
                                }
                                // Four refill() calls run before any byte is taken, so output
                                // starts from the buffer as it stands after them.
                                for (int round = 0; round < 4; round++) {
                                    junk.refill();
                                }
                                // Junk data restarts at every 32768-byte boundary of the disc, so
                                // a run that begins inside a sector first skips dataOffset % 32768
                                // generated bytes. The 2084-byte buffer (521 words × 4) is
                                // refilled by refill() each time it is used up. For dataOffset
                                // 40000 the skip is 7232 = 3 × 2084 + 980: three refills, then
                                // position 980.
                                int skip = (int) (dataOffset % 32768L);
                                while (skip > 0) {
                                    int step = Math.min(2084 - junk.size, skip);
                                    int newPosition = junk.size += step;
                                    skip -= step;
                                    if (newPosition == 2084) {
                                        junk.refill();
                                        junk.size = 0;
                                    }
                                }
                                int remaining = runLength;
                                while (remaining > 0) {
                                    // Bytes come from each int low byte first. With junk.size 981,
                                    // word 245 supplies its bytes 1 to 3, and the walk then moves
                                    // on to word 246.
                                    int bufferPosition = junk.size;
                                    int byteInWord = bufferPosition & 3;
                                    int step = Math.min(4 - byteInWord, remaining);
                                    int value = junkBuffer[bufferPosition >> 2];
                                    for (int index = 0; index < step; index++) {
                                        chunk[outPosition + index] = (byte) (value >>> ((byteInWord + index) * 8));
                                    }
                                    outPosition += step;
                                    remaining -= step;
                                    // Reaching 2084 bytes refills the buffer and resets the
                                    // position, so one run may span several buffers.
                                    if ((junk.size += step) == 2084) {
                                        junk.refill();
                                        junk.size = 0;
                                    }
                                }
                            } else {
                                // A stored run copies the runLength bytes that follow its size
                                // field, and the next size field starts right after them.
                                packedPosition = dataStart + runLength;
                                if (packedPosition > packedSize) {
                                    throw new IOException("bad packing");
                                }
                                System.arraycopy(packed, dataStart, chunk, outPosition, runLength);
                            }
                            dataOffset += runLength;
                            outPosition = runEnd;
                        }
                    } else if (disc.decompress(groupCompression, compressedChunk, groupSize, chunk, length)
                            != length) {
                        throw new IOException("The RVZ file is damaged (group " + group + ").");
                    }
                }
                // Writes only from the current output position up to the image size. Overlap with
                // earlier output is skipped and anything past isoFileSize is dropped. With
                // position 128 and a chunk starting at 0, writing begins at index 128 of chunk.
                long chunkStart = alignedStart + chunkOffset;
                long chunkEnd = Math.min(length + chunkStart, disc.isoFileSize);
                long from = Math.max(position, chunkStart);
                if (chunkEnd > from) {
                    long count = chunkEnd - from;
                    sink.write(chunk, (int) (from - chunkStart), (int) count);
                    written += count;
                    position = chunkEnd;
                }
                // Progress fires on chunk 0 of each entry and on every 64th chunk after it, which
                // keeps callbacks infrequent.
                if (progress != null && (chunkIndex & 0x3f) == 0) {
                    progress.onProgress(written, disc.isoFileSize);
                }
            }
        }
        long isoFileSize = disc.isoFileSize;
        // Output must reach exactly isoFileSize. Falling short means the raw-data entries ended
        // before the image did.
        if (position != isoFileSize) {
            throw new IOException("The RVZ file is incomplete.");
        }
        if (progress != null) {
            progress.onProgress(written, isoFileSize);
        }
    }

    public static boolean isDraft(String text) {
        String status = readAnnotation(text, "status");
        return status == null || !status.equals("FINAL");
    }

    /**
     * Counts the non-comment lines whose trimmed key matches and stops at the second. The
     * increment runs only after the key has matched, so other lines leave count alone.
     * "relay=a\nrelay=b" gives true, as does a repeated key with an empty value.
     */
    public static boolean hasDuplicateKey(String config, String key) {
        int count = 0;
        for (String line : config.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                int equals = trimmed.indexOf('=');
                if (equals >= 0 && trimmed.substring(0, equals).trim().equals(key) && ++count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects up to 8 bytes, looping because a stream may return fewer than asked. Fewer than 4
     * bytes yields an empty array, which detectImageFormat reports as unknown; otherwise the array
     * holds 4 to 8 bytes.
     */
    public static byte[] readHeaderBytes(InputStream input) throws IOException {
        byte[] header = new byte[8];
        int read = 0;
        while (read < header.length) {
            int count = input.read(header, read, header.length - read);
            if (count <= 0) break;
            read += count;
        }
        return read < 4 ? new byte[0] : Arrays.copyOf(header, read);
    }

    // Reads an "@key value" line from the leading block of @-lines.
    public static String readAnnotation(String body, String key) {
        // Scanning stops at the first line not starting with "@", so annotations after the body
        // are ignored. The key must be followed by a space or tab: for key "title", both "@titles
        // X" and a bare "@title" miss. The first match wins, and trimming its value drops any \r.
        for (String line : body.split("\n", -1)) {
            if (!line.startsWith("@")) break;
            String prefix = "@".concat(key);
            if (line.startsWith(prefix) && line.length() > prefix.length()
                    && (line.charAt(prefix.length()) == ' '
                    || line.charAt(prefix.length()) == '\t')) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /**
     * Decodes count bytes by table lookup. Each step reads tree.size bits as an index, writes
     * keys[index] as the byte, then subtracts values[index] from bitPosition. The stream must
     * finish with bitPosition at exactly 0, otherwise it is reported as bad.
     */
    public static void decodeHuffmanStream(
            IntTablePair tree, byte[] data, int offset, int limit, byte[] out, int outOffset, int count)
            throws IOException {
        ZstdBitReader reader = new ZstdBitReader(data, offset, limit);
        for (int i = 0; i < count; i++) {
            int symbol = (int) reader.readBits(tree.size);
            out[outOffset + i] = (byte) tree.keys[symbol];
            reader.bitPosition -= tree.values[symbol];
        }
        if (reader.bitPosition != 0) {
            throw new IOException("zstd: bad Huffman stream");
        }
    }

    /**
     * Any I/O failure, including a missing file, reports 0, the same as an unknown format.
     */
    public static int detectFileFormat(File file) {
        try (InputStream input = new FileInputStream(file)) {
            return detectImageFormat(readHeaderBytes(input));
        } catch (IOException e) {
            return 0;
        }
    }

    // 1 GCZ, 2 CISO, 3 RVZ/WIA, 0 unknown.
    public static int detectImageFormat(byte[] header) {
        // Arrays under 4 bytes are unknown. The GCZ and CISO tests compare fixed magic bytes,
        // while the RVZ/WIA test is left to isValidMagic.
        if (header.length < 4) return 0;
        if ((header[0] & 0xff) == 0x01 && (header[1] & 0xff) == 0xc0
                && (header[2] & 0xff) == 0x0b && (header[3] & 0xff) == 0xb1) {
            return 1;
        }
        if (header[0] == 'C' && header[1] == 'I' && header[2] == 'S' && header[3] == 'O') {
            // A CISO header whose block size field is 24 is not taken as a disc image.
            return header.length >= 8 && readIntLe(header, 4) == 24 ? 0 : 2;
        }
        if (RvzDecompressor.isValidMagic(header)) {
            return 3;
        }
        return 0;
    }

    /**
     * Reads four bytes little-endian: 00 80 00 00 gives 0x8000, which is 32768. A set top bit in
     * the fourth byte gives a negative int.
     */
    public static int readIntLe(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Works from the last byte down, shifting each earlier byte in below the ones already read, so
     * byte offset+7 ends up most significant: 01 followed by seven zero bytes gives 1.
     */
    public static long readLongLe(byte[] data, int offset) {
        long value = 0;
        for (int index = 7; index >= 0; index--) {
            value = (value << 8) | (data[offset + index] & 0xff);
        }
        return value;
    }

    // Fills lobby and relay settings that the config lacks from the defaults.
    public static String mergeDefaultConfig(String config, String defaults) {
        // If config repeats either lobby key, no lobby default is added at all, and merged starts
        // out as config unchanged.
        String merged = config;
        if (!hasDuplicateKey(config, "lobby_rb") && !hasDuplicateKey(config, "lobby_rb_pub")) {
            String lobby = readConfigValue(config, "lobby_rb");
            String lobbyKey = readConfigValue(config, "lobby_rb_pub");
            String defaultLobby = readConfigValue(defaults, "lobby_rb");
            String defaultLobbyKey = readConfigValue(defaults, "lobby_rb_pub");
            // Defaults apply only when the default lobby is non-empty and its key is exactly 64
            // hex digits. Each default is added only when config lacks that key and what config
            // already has matches the other default. So a config with only "lobby_rb=custom" gets
            // nothing: a user's own lobby is never paired with the default key.
            if (defaultLobby != null && !defaultLobby.isEmpty() && defaultLobbyKey != null
                    && defaultLobbyKey.matches("[0-9a-fA-F]{64}")) {
                // A line written as "lobby_rb=" reads as an empty string, not null. It therefore
                // counts as present and blocks both defaults, because "" never equals the
                // non-empty default.
                boolean addLobby = lobby == null && (lobbyKey == null || lobbyKey.equals(defaultLobbyKey));
                boolean addLobbyKey = lobbyKey == null && (lobby == null || lobby.equals(defaultLobby));
                if (addLobby || addLobbyKey) {
                    StringBuilder builder = new StringBuilder(config);
                    // A newline is added first only when config is non-empty and lacks one, so the
                    // appended lines start on a line of their own.
                    if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
                        builder.append('\n');
                    }
                    if (addLobby) {
                        builder.append("lobby_rb=");
                        builder.append(defaultLobby);
                        builder.append('\n');
                    }
                    if (addLobbyKey) {
                        builder.append("lobby_rb_pub=");
                        builder.append(defaultLobbyKey);
                        builder.append('\n');
                    }
                    merged = builder.toString();
                }
            }
        }
        // The relay step reads merged, so it sees any lobby lines just added. hasNonEmptyValue
        // treats "relay=" as missing, so an empty relay value gets filled, unlike the lobby keys
        // above.
        String defaultRelay = readConfigValue(defaults, "relay");
        String defaultRelayKey = readConfigValue(defaults, "relay_key");
        boolean hasRelay = hasNonEmptyValue(merged, "relay");
        boolean hasRelayKey = hasNonEmptyValue(merged, "relay_key");
        // The relay key default must be 64 hex digits, like the lobby key, while the relay list
        // only needs to be non-empty.
        boolean fillRelay = !hasRelay && defaultRelay != null && !defaultRelay.isEmpty();
        boolean fillRelayKey = !hasRelayKey && defaultRelayKey != null
                && defaultRelayKey.matches("[0-9a-fA-F]{64}");
        if (fillRelay || fillRelayKey) {
            // Fill the first empty "relay=" / "relay_key=" lines in place.
            StringBuilder builder = new StringBuilder();
            boolean relayDone = false;
            boolean relayKeyDone = false;
            // Rebuilds merged line by line. The limit -1 keeps the trailing empty string after a
            // final newline, so every piece, that empty one included, is written back followed by
            // a newline.
            for (String line : merged.split("\n", -1)) {
                String trimmed = line.trim();
                int equals = trimmed.indexOf('=');
                String key;
                if (equals >= 0 && !trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                    key = trimmed.substring(0, equals).trim();
                } else {
                    key = "";
                }
                // Only the first empty relay line is replaced, in its own place; its indentation
                // and the spacing around "=" are not kept. Comment lines get key "" and so never
                // match.
                if (fillRelay && !relayDone && key.equals("relay")
                        && trimmed.substring(equals + 1).trim().isEmpty()) {
                    builder.append("relay=");
                    builder.append(defaultRelay);
                    relayDone = true;
                } else if (fillRelayKey && !relayKeyDone && key.equals("relay_key")) {
                    if (trimmed.substring(equals + 1).trim().isEmpty()) {
                        builder.append("relay_key=");
                        builder.append(defaultRelayKey);
                        relayKeyDone = true;
                    } else {
                        builder.append(line);
                    }
                } else {
                    builder.append(line);
                }
                builder.append('\n');
            }
            String rebuilt = builder.toString();
            // Undoes the extra newline the rebuild adds. "a=1\n" splits into "a=1" and "", becomes
            // "a=1\n\n", and is cut back to "a=1\n". "a=1" becomes "a=1\n" and is cut back to
            // "a=1" below. The rebuilt text keeps merged's ending.
            if (rebuilt.endsWith("\n\n") && merged.endsWith("\n")) {
                rebuilt = rebuilt.substring(0, rebuilt.length() - 1);
            }
            String trimmedResult = !merged.endsWith("\n") && rebuilt.endsWith("\n")
                    ? rebuilt.substring(0, rebuilt.length() - 1) : rebuilt;
            // Append whatever had no empty line to fill.
            StringBuilder result = new StringBuilder(trimmedResult);
            if (result.length() > 0 && result.charAt(result.length() - 1) != '\n') {
                result.append('\n');
            }
            // Defaults that found no empty line to fill are appended here. For an empty config the
            // rebuild gives "", no newline is added first, and the result is "relay=" plus the
            // default list on its own line, then the key line if it is also filled.
            if (fillRelay && !relayDone) {
                result.append("relay=");
                result.append(defaultRelay);
                result.append('\n');
            }
            if (fillRelayKey && !relayKeyDone) {
                result.append("relay_key=");
                result.append(defaultRelayKey);
                result.append('\n');
            }
            merged = result.toString();
        }
        return merged;
    }

    /**
     * Unlike readConfigValue, scans past the first match: "relay=\nrelay=x" returns true because
     * the second line has a value. Lines starting with # or ; never count.
     */
    public static boolean hasNonEmptyValue(String config, String key) {
        for (String line : config.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                int equals = trimmed.indexOf('=');
                if (equals >= 0 && trimmed.substring(0, equals).trim().equals(key)
                        && !trimmed.substring(equals + 1).trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts only plain decimal digits after trimming, so signs, inner spaces and decimal points
     * give -1. Leading zeros are allowed, so " 007\r" gives 7. Null or empty text gives -1.
     */
    public static int parseVersion(String text) {
        if (text == null) return -1;
        String value = text.trim();
        // At most nine digits, so Integer.parseInt cannot overflow.
        if (value.isEmpty() || value.length() > 9) return -1;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (c < '0' || c > '9') return -1;
        }
        return Integer.parseInt(value);
    }

    /**
     * Both conditions must hold: the current bundled terms have been accepted, and the record says
     * online_allowed=yes consistently with its age band. A -1 anywhere along the way means no.
     */
    public static boolean isOnlineAllowed(Context context) {
        return hasAcceptedCurrentTerms(context) && readOnlineAllowed(context) == 1;
    }

    /**
     * A record with no valid terms_version counts as absent and gives -1 without looking at
     * online_allowed.
     */
    public static int readOnlineAllowed(Context context) {
        String record = readAcceptanceRecord(context);
        return !record.isEmpty() && parseTermsVersion(record) >= 0 ? parseOnlineAllowed(record) : -1;
    }

    /**
     * Loops because read may return fewer bytes than asked. End of stream before length bytes
     * throws EOFException, which the disc decoders let pass to their caller. A length of 0 reads
     * nothing.
     */
    public static void readFully(InputStream input, byte[] buffer, int length) throws IOException {
        int read;
        for (int offset = 0; offset < length; offset += read) {
            read = input.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new EOFException("The compressed disc file is truncated.");
            }
        }
    }

    // Reads a zstd FSE table description; returns the number of bytes used.
    public static int decodeFseDistribution(byte[] data, int offset, int size, int[] counts, int maxSymbol,
                                            int[] tableLogOut, int maxTableLog) throws IOException {
        // The first 4 bits give the table log minus 5, so values 0-15 mean logs 5-20, capped by
        // maxTableLog. remaining starts at 2^tableLog + 1, and each count is taken from it; the
        // header is valid only if it ends at exactly 1.
        BitReader2 reader = new BitReader2(data, offset, offset + size);
        int accuracy = (int) reader.readBits(4);
        int tableLog = accuracy + 5;
        if (tableLog > maxTableLog) {
            throw new IOException("zstd: table log too large");
        }
        int threshold = 1 << tableLog;
        int remaining = threshold + 1;
        // Count fields start tableLog + 1 bits wide and narrow as remaining falls.
        int bits = accuracy + 6;
        int symbol = 0;
        boolean previousZero = false;
        int next;
        decode:
        for (; remaining > 1 && symbol <= maxSymbol; symbol = next) {
            if (previousZero) {
                // Runs of zero counts are coded in 2-bit repeat fields.
                int repeatEnd = symbol;
                // A field of 3 adds three zeros and reads another field; any other value adds that
                // many zeros and ends the run. After a zero count at symbol 4, fields 3 then 1
                // zero symbols 5 to 8. The 300001 + maxSymbol cap stops an endless chain of 3s.
                while (true) {
                    int repeat = (int) reader.readBits(2);
                    repeatEnd += repeat;
                    if (repeat != 3) {
                        if (repeatEnd > maxSymbol + 1) {
                            throw new IOException("zstd: bad table");
                        }
                        for (; symbol < repeatEnd; symbol++) {
                            counts[symbol] = 0;
                        }
                        // A run that reaches past the last symbol ends decoding without reading
                        // another count field.
                        if (symbol > maxSymbol) {
                            break decode;
                        }
                        break;
                    }
                    if (repeatEnd > 300001 + maxSymbol) {
                        throw new IOException("zstd: bad table");
                    }
                }
            }
            // Values below max fit in bits - 1 bits; larger ones take the full width. At the start
            // with tableLog 6: threshold 64, remaining 65, bits 7, and max = 128 - 1 - 65 = 62. A
            // 6-bit value under 62 is taken as is, while a 7-bit value of 64 or more has 62
            // subtracted.
            int max = threshold * 2 - 1 - remaining;
            int lowBits = bits - 1;
            int value = (int) reader.peekBits(lowBits);
            int consumed;
            if (value < max) {
                // Consumes the peeked bits by hand and records the total in reader.total, from
                // which the returned byte count comes.
                reader.bits >>>= lowBits;
                reader.bitCount -= lowBits;
                consumed = reader.total + lowBits;
            } else {
                value = (int) reader.peekBits(bits);
                if (value >= threshold) {
                    value -= max;
                }
                // The next bits sit at the low end of reader.bits, so shifting right drops the
                // bits just peeked.
                reader.bits >>>= bits;
                reader.bitCount -= bits;
                consumed = reader.total + bits;
            }
            reader.total = consumed;
            // The field holds count + 1. A field of 0 gives -1, a low-probability symbol that
            // still takes one slot and one unit of remaining. A field of 1 gives a zero count,
            // which turns on repeat decoding for the following symbols.
            value--;
            remaining -= value < 0 ? 1 : value;
            next = symbol + 1;
            counts[symbol] = value;
            previousZero = value == 0;
            // Once remaining drops below threshold, the width and threshold shrink to remaining's
            // top bit: remaining 20 gives threshold 16 and bits 5.
            if (remaining < threshold) {
                if (remaining <= 1) {
                    // remaining 1 means all probability has been assigned; the current symbol is
                    // counted as done before leaving.
                    symbol = next;
                    break;
                }
                int leadingZeros = Integer.numberOfLeadingZeros(remaining);
                bits = 32 - leadingZeros;
                threshold = 1 << (31 - leadingZeros);
            }
        }
        if (remaining != 1) {
            throw new IOException("zstd: bad table counts");
        }
        tableLogOut[0] = tableLog;
        // Symbols after the last decoded one get count 0, so counts needs maxSymbol + 1 entries.
        for (; symbol <= maxSymbol; symbol++) {
            counts[symbol] = 0;
        }
        // Rounds the consumed bit total up to whole bytes: 19 bits report 3 bytes.
        return (reader.total + 7) / 8;
    }

    // 0 under 13, 1 for 13 to 17, 2 adult, -1 when missing, -2 when unknown.
    public static int parseAgeBand(String record) {
        // The last age_band line wins, but any unrecognised value returns -2 at once, even after a
        // valid line. A \r before the newline is removed, so "age_band=adult\r" gives 2.
        int band = -1;
        for (String line : record.split("\n", -1)) {
            if (line.startsWith("age_band=")) {
                String value = line.substring(9).replace("\r", "").trim();
                if (value.equals("under13")) {
                    band = 0;
                } else if (value.equals("13to17")) {
                    band = 1;
                } else {
                    if (!value.equals("adult")) {
                        return -2;
                    }
                    band = 2;
                }
            }
        }
        return band;
    }

    // 1 or 0 for online_allowed; -1 when missing, malformed or not matching the age band.
    public static int parseOnlineAllowed(String record) {
        // The last valid online_allowed line wins; a value other than yes or no stops the scan
        // with -1.
        int allowed = -1;
        for (String line : record.split("\n", -1)) {
            if (line.startsWith("online_allowed=")) {
                String value = line.substring(15).replace("\r", "").trim();
                if (value.equals("yes")) {
                    allowed = 1;
                } else {
                    if (!value.equals("no")) {
                        allowed = -1;
                        break;
                    }
                    allowed = 0;
                }
            }
        }
        // Then cross-checks the age band: an unknown band, a known band without a valid
        // online_allowed, or a mismatch all give -1. Bands 1 and 2 require yes and band 0 requires
        // no. With no age_band line, the online_allowed value stands alone, so band 1 with
        // "online_allowed=no" gives -1.
        int band = parseAgeBand(record);
        if (band == -2) {
            return -1;
        }
        if (band >= 0 && allowed < 0) {
            return -1;
        }
        if (band >= 0 && allowed != (band >= 1 ? 1 : 0)) {
            return -1;
        }
        return allowed;
    }

    /**
     * Same limits as readAcceptedTermsVersion: a missing, oversized (over 4096 bytes) or
     * unreadable file gives an empty string, which readAgeBand and readOnlineAllowed treat as no
     * record.
     */
    public static String readAcceptanceRecord(Context context) {
        File file = new File(context.getFilesDir(), "terms-accepted.txt");
        if (file.isFile() && file.length() <= 4096L) {
            try (InputStream input = new FileInputStream(file)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * The last terms_version line wins, and one malformed value anywhere returns -1 at once.
     * parseVersion's trim strips a trailing \r.
     */
    public static int parseTermsVersion(String record) {
        int version = -1;
        for (String line : record.split("\n", -1)) {
            if (line.startsWith("terms_version=")) {
                version = parseVersion(line.substring(14));
                if (version < 0) {
                    return -1;
                }
            }
        }
        return version;
    }

    /**
     * commit writes synchronously, so canUseVoiceChat sees the new value as soon as this returns.
     * voice.asked is set to true whichever way the choice went.
     */
    public static void setVoiceChatEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putBoolean("voice.chat", enabled)
                .putBoolean("voice.asked", true)
                .commit();
    }

    // CISO: the header marks which blocks are stored; blocks not stored are written as zeros.
    private static void decodeCisoImage(InputStream input, OutputStream sink,
                                        DecompressProgress progress)
            throws IOException {
        // The 32768-byte header holds 4 magic bytes, a little-endian block size, and a map of
        // 32760 one-byte block flags.
        final int headerSize = 0x8000;
        byte[] header = new byte[headerSize];
        readFully(input, header, headerSize);

        int blockSize = readIntLe(header, 4);
        // Block sizes from 32 KiB to 64 MiB are accepted; the size sets both block buffers below.
        if (blockSize < 0x8000 || blockSize > 0x4000000) {
            throw new IOException("This is not a valid CISO file.");
        }
        int blocks = headerSize - 8;
        int lastAllocated = -1;
        int allocated = 0;
        // Only a flag of exactly 1 counts as stored. Output ends after the last stored block, so
        // unstored blocks after it are not written at all.
        for (int index = 0; index < blocks; index++) {
            if (header[8 + index] == 1) {
                lastAllocated = index;
                allocated++;
            }
        }
        if (lastAllocated < 0) {
            throw new IOException("The CISO file holds no data.");
        }

        byte[] block = new byte[blockSize];
        byte[] zeroBlock = new byte[blockSize];
        // The progress total counts stored bytes only, and zero blocks add nothing: flags 1, 0, 1
        // with 32 KiB blocks write 98304 bytes but report 65536.
        long totalBytes = (long) allocated * blockSize;
        long decompressedSize = 0;
        for (int index = 0; index <= lastAllocated; index++) {
            if (header[8 + index] == 1) {
                int filled = 0;
                // Stored blocks follow the header back to back in map order. A short final read is
                // padded with zeros to a full block, while a block with no bytes at all means the
                // file is truncated.
                while (filled < block.length) {
                    int count = input.read(block, filled, block.length - filled);
                    if (count <= 0) break;
                    filled += count;
                }
                if (filled == 0) {
                    throw new EOFException("The CISO file is truncated.");
                }
                Arrays.fill(block, filled, block.length, (byte) 0);
                sink.write(block, 0, block.length);
                decompressedSize += blockSize;
            } else {
                sink.write(zeroBlock, 0, zeroBlock.length);
            }
            // Reports every 32 blocks, then once more with the full total at the end.
            if (progress != null && (index & 0x1f) == 0) {
                progress.onProgress(decompressedSize, totalBytes);
            }
        }
        if (progress != null) {
            progress.onProgress(totalBytes, totalBytes);
        }
    }

    private static void decodeGczImage(InputStream input, OutputStream sink,
                                       DecompressProgress progress)
            throws IOException {
        // The 32-byte header gives, little-endian, the compressed data size at 8, the image size
        // at 16, the block size at 24 and the block count at 28; only bytes 8-31 are used here.
        final int headerSize = 32;
        byte[] gczHeader = new byte[headerSize];
        readFully(input, gczHeader, headerSize);
        long compressedSize = readLongLe(gczHeader, 8);
        long decompressedSize = readLongLe(gczHeader, 16);
        int blockSize = readIntLe(gczHeader, 24);
        int blocks = readIntLe(gczHeader, 28);
        // The caps bound allocations at 16 MiB blocks and 4 million blocks, which means a pointer
        // table of at most 32 MB. The blocks together must cover the image size.
        if (blockSize <= 0 || blockSize > 0x1000000
                || blocks <= 0 || blocks > 4_000_000
                || blocks * (long) blockSize < decompressedSize) {
            throw new IOException("This is not a valid GCZ file.");
        }

        int pointerSize = blocks * 8;
        byte[] table = new byte[pointerSize];
        readFully(input, table, pointerSize);
        // The 4-byte entries after the pointer table are not used.
        long tailSize = blocks * 4L;
        long skipped = 0;
        while (skipped < tailSize) {
            long count = input.skip(tailSize - skipped);
            if (count <= 0) throw new EOFException("The GCZ file is truncated.");
            skipped += count;
        }

        byte[] block = new byte[blockSize];
        byte[] compressed = new byte[blockSize + 1024];
        Inflater inflater = new Inflater();
        long done = 0;
        try {
            long previousEnd = 0;
            for (int index = 0; index < blocks; index++) {
                // Pointers are offsets into the data that follows the tables. Blocks must lie back
                // to back starting at 0, each ending where the next pointer begins and the last
                // ending at compressedSize.
                long pointer = readLongLe(table, index * 8);
                long offset = pointer & 0x7fff_ffff_ffff_ffffL;
                // The top bit marks a block stored uncompressed.
                boolean storedRaw = (pointer >>> 63) != 0;
                long end = index + 1 < blocks
                        ? readLongLe(table, (index + 1) * 8) & 0x7fff_ffff_ffff_ffffL
                        : compressedSize;
                // Every block but the last expands to blockSize, and the last gets the remainder:
                // 3 blocks of 16384 for a 40000-byte image leave 40000 - 32768 = 7232.
                int expectedSize = (int) (index + 1 < blocks
                        ? blockSize : decompressedSize - blockSize * (long) index);
                // A stored block may not exceed blockSize + 1024, the compressed buffer's length.
                // A last block of size 0 or less means the image size and block count disagree.
                if (offset != previousEnd || end < offset
                        || end - offset > blockSize + 1024L
                        || expectedSize <= 0 || expectedSize > blockSize) {
                    throw new IOException(
                            "The GCZ file is damaged (block " + index + ").");
                }
                previousEnd = end;
                int size = (int) (end - offset);
                readFully(input, compressed, size);
                // A raw block must be exactly its expected size and is copied to the sink
                // unchanged.
                if (storedRaw) {
                    if (size != expectedSize) {
                        throw new IOException(
                                "The GCZ file is damaged (block " + index + ").");
                    }
                    sink.write(compressed, 0, size);
                } else {
                    // Each block is its own zlib stream, so the inflater is reset before every
                    // block.
                    inflater.reset();
                    inflater.setInput(compressed, 0, size);
                    int produced = 0;
                    while (produced < expectedSize && !inflater.finished()) {
                        int count;
                        try {
                            count = inflater.inflate(
                                    block, produced, expectedSize - produced);
                        } catch (DataFormatException error) {
                            throw new IOException("The GCZ file is damaged (block "
                                    + index + ").");
                        }
                        // A zero-byte inflate that needs more input or a dictionary cannot
                        // progress, so the loop stops and the size check below reports the block
                        // as damaged.
                        if (count == 0 && (inflater.needsInput()
                                || inflater.needsDictionary())) {
                            break;
                        }
                        produced += count;
                    }
                    if (produced != expectedSize) {
                        throw new IOException(
                                "The GCZ file is damaged (block " + index + ").");
                    }
                    sink.write(block, 0, expectedSize);
                }
                done += expectedSize;
                // Progress fires every 256 blocks and once more after the last one.
                if (progress != null && (index & 0xff) == 0) {
                    progress.onProgress(done, decompressedSize);
                }
            }
        } finally {
            // end() frees the inflater's native memory, even when a block fails.
            inflater.end();
        }
        if (progress != null) {
            progress.onProgress(done, decompressedSize);
        }
    }
}

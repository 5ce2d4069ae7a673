package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherActivity extends Activity {
    boolean busy;
    long lastHomeBack;
    LinearLayout panel;
    /**
     * The volatile flags are written from the io thread and read on the UI thread.
     */
    volatile int queueEpoch;
    volatile boolean searching;
    GameLibrary store;
    volatile boolean termsPending;
    UiView ui;
    volatile boolean vaultAsking;
    volatile boolean vaultPending;
    /**
     * One worker thread, so io tasks run strictly in submit order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    String page = "home";
    int selectedGame = 1;
    final int cyan = android.graphics.Color.rgb(0x6f, 0xee, 0xdd);
    int sceneSelection = 0;
    final ArrayDeque<String> backStack;
    final ArrayDeque<Integer> backGames;
    String compReturn;
    String findReturn;
    String mapReturn;

    private void postWorkMessage(final ProgressDialog dialog, final String message) {
        runOnUiThread(new DispatchTask2(dialog, message, 2));
    }

    private void finishWork(final ProgressDialog dialog, final String error, final Runnable onDone) {
        // busy is cleared before the callback, so onDone can start new work. On error only the
        // message shows and onDone is not run.
        busy = false;
        dialog.dismiss();
        if (error != null) {
            message(error);
        } else {
            onDone.run();
        }
    }

    private void runWorkTask(final ThrowingRunnable work, final ProgressDialog dialog, final Runnable onDone) {
        String error;
        try {
            work.run();
            error = null;
        } catch (Exception e) {
            error = e.getMessage();
        }
        // The work runs on the calling thread; the result is handed to the UI thread.
        runOnUiThread(new ProgressPoller(this, dialog, error, onDone, 2));
    }

    public static void runScouterWork(LauncherActivity activity, final MultiPartRarException err, final String title, final Runnable retried) {
        activity.scouterWorkNow(err, title, retried);
    }

    public static void launchCodeFrom(LauncherActivity activity, int gameIndex, boolean online, String code, boolean freePlay) {
        activity.launchCodeNow(code, online, freePlay, gameIndex);
    }

    public static void onComponentDetailsConfirm(LauncherActivity activity, ArrayList items, String gameId, DialogInterface dialog, int which) {
        activity.componentDetailsConfirmed(items, gameId, dialog, which);
    }

    public static void onComponentDetailsCancel(LauncherActivity activity, String label, DialogInterface dialog, int which) {
        activity.componentDetailsCancelled(label, dialog, which);
    }

    /**
     * Pages with no back handling of their own collapse to home; "mode" belongs to game.
     */
    public static String normalizePage(String page) {
        switch (page) {
            case "crt":
            case "capsules":
            case "shrine":
            case "more":
                return "home";
            case "mode":
                return "game";
            default:
                return page;
        }
    }

    public static void launchGame2(LauncherActivity activity, int gameIndex, int launchMode, String peer, boolean freeplay, boolean memoryCard) {
        activity.launchNow(gameIndex, launchMode, peer, freeplay, memoryCard);
    }

    public static void afterCleanupNetwork(LauncherActivity activity, String gameId) {
        activity.cleanupNetworkDone(gameId);
    }

    public static void applyRestoredLinks(LauncherActivity activity, int[] counts) {
        activity.restoreLinksNow(counts);
    }

    public static AlertDialog.Builder padBuilder(Context context) {
        AlertDialog.Builder builder = new TrackedDialogBuilder(context);
        builder.setOnKeyListener(new KeyDismissListener());
        return builder;
    }

    public static String primaryPath(String storageUri) {
        // The 8 characters of "primary:" are dropped. Example: "primary:Download/a.iso" gives
        // "/storage/emulated/0/Download/a.iso"; null or any other volume gives null.
        return storageUri != null && storageUri.startsWith("primary:") ? "/storage/emulated/0/" + storageUri.substring(8) : null;
    }

    private static JSONObject ps2MatchResult(java.io.File storage, String discId, String matchId) {
        // Paths are tried in this order, and the first valid file wins.
        String[] status_paths = {"out/netplay.status", "user/netplay.status"};
        for (String status_path : status_paths) {
            java.io.File status = new java.io.File(storage, status_path);
            if (status.isFile()) {
                try (java.io.FileInputStream s = new java.io.FileInputStream(status)) {
                    String matchId2 = "", outcome = "";
                    String field = "";
                    String ramHash = "";
                    // At most 64 KB is read, and lines split on LF or CRLF. A repeated key keeps
                    // its last value, and a missing key stays empty, so it fails the check below.
                    for (String ln : new String(GameLibrary.readBoundedBytes(65536, s), java.nio.charset.StandardCharsets.UTF_8).split("\\r?\\n")) {
                        if (ln.startsWith("match_id=")) {
                            matchId2 = ln.substring(9);
                        } else if (ln.startsWith("outcome=")) {
                            outcome = ln.substring(8);
                        } else if (ln.startsWith("outcome_field=")) {
                            field = ln.substring(14);
                        } else if (ln.startsWith("outcome_hash=")) {
                            ramHash = ln.substring(13);
                        }
                    }
                    // A status file counts only if its match id equals the current one, outcome is
                    // 1 to 3, field is all digits and the hash is exactly 16 lowercase hex digits
                    // other than sixteen zeros. Any other file is skipped and the next path is
                    // tried.
                    if (!matchId.equals(matchId2) || !outcome.matches("[1-3]") || !field.matches("[0-9]+") || !ramHash.matches("[0-9a-f]{16}") || "0000000000000000".equals(ramHash)) {
                        continue;
                    }
                    // A digit string too long for a long throws here. The catch below then skips
                    // to the next path.
                    long f = Long.parseLong(field);
                    if (f <= 0) {
                        continue;
                    }
                    // These keys and ranges match what cleanupNetwork checks on outcome.json, so
                    // either source passes the same test.
                    return new JSONObject().put("match_id", matchId2).put("game", discId).put("winner", Integer.parseInt(outcome)).put("field", f).put("ram_hash", ramHash);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public static void onWorkDone(LauncherActivity activity, ProgressDialog dialog, String error, Runnable onDone) {
        activity.finishWork(dialog, error, onDone);
    }

    public static void onScouterWorkDone(LauncherActivity activity, String lead, String label) {
        activity.scouterWorkFinished(lead, label);
    }

    public static void onActivityResultDone(LauncherActivity activity) {
        activity.activityResultFinished();
    }

    public static void onPromptRarFolderAnswer(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.promptRarFolderAnswered(dialog, which);
    }

    public static void runStartUp(LauncherActivity activity) throws IOException {
        activity.startUpNow();
    }

    public static void quickMatchWithEpoch(LauncherActivity activity, String game, int launchMode, int epoch) {
        activity.quickMatchWithEpochNow(game, launchMode, epoch);
    }

    public static void showWorkProgress(ProgressDialog dialog, String message) {
        setWorkMessage(dialog, message);
    }

    public static void onCreateStartUp(LauncherActivity activity, Bundle savedInstanceState, boolean terms) {
        activity.startUpFromCreate(savedInstanceState, terms);
    }

    public static void uiActivateStep(LauncherActivity activity, String[] arguments) {
        activity.uiActivateNow(arguments);
    }

    public static void promptRarFolderStep(LauncherActivity activity) {
        activity.promptRarFolderNow();
    }

    public static void pickAssetStep(LauncherActivity activity, int which, DialogInterface dialog, int item) {
        activity.pickAssetChoice(which, dialog, item);
    }

    public static void vaultStepFrom(LauncherActivity activity, ArrayList fields, int index, boolean forward) {
        activity.vaultStepNow(null, fields, index, forward);
    }

    public static void publicMatchStep(LauncherActivity activity, String[] queries) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.publicMatchNow(queries);
    }

    public static void onCanStartGameConfirm(LauncherActivity activity, Runnable afterClose, DialogInterface dialog, int which) {
        activity.startGameConfirmed(afterClose, dialog, which);
    }

    public static void cancelSearchStep(LauncherActivity activity) {
        activity.cancelSearchNow();
    }

    public static void componentsStep(LauncherActivity activity) {
        activity.buildComponents();
    }

    public static void quickMatchStart(LauncherActivity activity) {
        activity.quickMatchNow();
    }

    public void afterTerms(Bundle saved, boolean alive) {
        if (LaunchConfig.readOnlineAllowed(this) < 0) {
            termsPending = true;
            page = "home";
            page = normalizePage("home");
            render();
            LaunchConfig.showBirthYearDialog(this, new DialogTask(this, saved, alive, 1));
        } else {
            startUp(saved, alive);
        }
    }

    public boolean allFilesGranted() {
        boolean everything = false;
        try {
            // isExternalStorageManager does not exist before API 30, so Throwable is caught and
            // the flag stays false.
            everything = Environment.isExternalStorageManager();
        } catch (Throwable ignored) {
        }
        java.io.File storage = Environment.getExternalStorageDirectory();
        // Only without a usable storage root does the system flag decide.
        if (storage == null || !storage.isDirectory()) {
            return everything;
        }
        /* With the storage root present, a write probe decides. */
        java.io.File probe = new java.io.File(storage, ".nimbus-access-probe-" + android.os.Process.myPid());
        boolean writable = false;
        try {
            writable = probe.createNewFile();
        } catch (Exception ignored) {
        } finally {
            try {
                probe.delete();
            } catch (Exception ignored) {
            }
        }
        // With a storage root, the write probe alone decides, whatever the system flag said.
        return writable;
    }

    public String appVersionLabel() {
        try {
            // Locale.ROOT keeps the upper-casing independent of the device language. Any failure,
            // including a null versionName, gives "NIMBUS".
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName.toUpperCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return "NIMBUS";
        }
    }

    public void back() {
        if (searching) {
            cancelSearch();
        }
        // These pages return to the saved back entry when one exists. On find, the two findState
        // flags checked must both be clear, or the find-specific branch below handles it.
        if ((page.equals("game") || page.equals("map") || page.equals("servers") || page.equals("components") || page.equals("hostcode") || page.equals("queue") || page.equals("matches") || (page.equals("find") && SceneView.findState()[0] != 1 && SceneView.findState()[5] != 1)) && !backStack.isEmpty()) {
            page = backStack.peek();
            Integer n = backGames.peek();
            // The saved game index is applied only if it lies in 0 to maxKnownGameIndex minus 1,
            // otherwise the current selection stays.
            if (n != null && n >= 0 && n < store.maxKnownGameIndex()) {
                selectedGame = n;
            }
            render();
            return;
        }
        switch (page) {
            case "map":
                page = mapReturn;
                render();
                return;
            case "components":
                go(compReturn);
                return;
            case "find":
                // With flag 5 set the summary closes and the page leaves; with flag 0 set the
                // search only stops and the page stays.
                if (SceneView.findState()[5] == 1) {
                    UiView.uiFindSummaryDone();
                } else if (SceneView.findState()[0] == 1) {
                    SceneView.findStop();
                    return;
                }
                page = findReturn;
                render();
                return;
            case "game":
            case "settings":
            case "files":
            case "friends":
                go("home");
                return;
            case "servers":
                go("settings");
                return;
            case "matches":
            case "hostcode":
            case "queue":
                go("game");
                return;
            case "home":
                long now = SystemClock.uptimeMillis();
                // A second back within 2.5 s on home quits; the first one only arms the timer and
                // shows the hint.
                if (now - lastHomeBack < 2500L) {
                    super.onBackPressed();
                    return;
                } else {
                    lastHomeBack = now;
                    toast("Press B again to quit", true);
                    return;
                }
            default:
                go("home");
                return;
        }
    }

    public void beforeFrame() {
    }

    public Button button(String text, final Runnable run) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(cyan);
        b.setTypeface(Typeface.MONOSPACE);
        b.setAllCaps(false);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.rgb(15, 30, 34));
        g.setCornerRadius(dp(7));
        g.setStroke(dp(1), Color.rgb(60, 112, 110));
        b.setBackground(g);
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setOnClickListener(v -> {
            buttonClicked(run, v);
        });
        b.setMinHeight(dp(42));
        return b;
    }

    public boolean canStartGame() {
        return canStartGame(null);
    }

    public boolean canStartGame(final Runnable afterClose) {
        if (termsPending || !LaunchConfig.isTermsAccepted(this)) {
            toast("Accept the Terms of Use first", false);
            return false;
        }
        if (walkerBlock("game start (host / join / matchmaking / play)")) {
            return false;
        }
        if (!gameRunning()) {
            return true;
        }
        int running = runningGame();
        // Only indices 0 to 15 are looked up in gameNames; anything else gets a generic name.
        String name = running >= 0 && running < 16 ? GameLibrary.gameNames[running] : "the running game";
        AlertDialog confirm = LauncherActivity.padBuilder(this).setTitle("End " + name + "?").setMessage("Anything since your last save in " + name + " is lost." + (afterClose != null ? " Then the new game starts." : "") + " Component changes apply to the next launch.").setPositiveButton("End and play", new ClickTask(this, afterClose, 2)).setNegativeButton("Go back", new LauncherDialogListener(this, 4)).show();
        try {
            // Focus starts on "Go back" so a stray pad confirm does not end the running game.
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        } catch (Exception ignored) {
        }
        // False while the dialog is up; starting afterwards is left to the positive button.
        return false;
    }

    public void cancelSearch() {
        searching = false;
        // The epoch is bumped on the calling thread before the cancel is queued, so queue work
        // started under the old epoch can compare and see it is outdated.
        queueEpoch++;
        io.execute(new ActivityAction(this, 14));
    }

    public int capsuleGame() {
        // Returns 3 unless the selection is 3, 4 or at least 5. Example: 0, 1 and 2 give 3, 4
        // gives 4, 7 gives 7.
        return selectedGame != 3 && selectedGame != 4 && selectedGame < 5 ? 3 : selectedGame;
    }

    public void cleanupNetwork(boolean preventRematch) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        // Nothing is reported while offline or while the game process is still alive.
        if (!online() || gameRunning()) {
            return;
        }
        String game = store.prefs.getString("network.game", GameLibrary.gameCodes[selectedGame]);
        String matchId = store.prefs.getString("network.match", "");
        if (!matchId.isEmpty()) {
            java.io.File storage = GameLibrary.getStorageDir(this);
            JSONObject outcome = GameLibrary.isSonyDiscId(game) ? ps2MatchResult(storage, game, matchId) : null;
            File outcomeFile = new File(storage, "games/" + game + "/out/outcome.json");
            if (outcome == null && outcomeFile.isFile()) {
                try (FileInputStream input = new FileInputStream(outcomeFile)) {
                    // The outcome file is capped at 64 KB; a read or parse failure leaves outcome
                    // null.
                    String text = new String(GameLibrary.readBoundedBytes(64 * 1024, input), java.nio.charset.StandardCharsets.UTF_8);
                    outcome = new JSONObject(text);
                } catch (Exception ignored) {
                }
            }
            // The same rules apply to both sources. An outcome for another match or game, or out
            // of range, counts as no outcome and the match is aborted.
            if (outcome != null && matchId.equals(outcome.optString("match_id")) && game.equals(outcome.optString("game")) && outcome.optInt("winner") >= 1 && outcome.optInt("winner") <= 3 && outcome.optLong("field") > 0 && outcome.optString("ram_hash").matches("[0-9a-f]{16}")) {
                String result = matchId + "\t" + outcome.getInt("winner") + "\t" + outcome.getLong("field") + "\t" + outcome.getString("ram_hash");
                String[] reply = NetworkClient.requestLobby(this, store, "result", game, result);
                /* Reported: the match is not submitted again. */
                store.prefs.edit().putString("network.reported", matchId).remove("network.match").commit();
                int attempt = 0;
                // Up to 4 more lookups, 500 ms apart, so at most about 2 s extra on the io thread.
                // Without "verified" the note only says submitted.
                while (attempt < 4 && !"verified".equals(reply[4])) {
                    Thread.sleep(500);
                    reply = NetworkClient.requestLobby(this, store, "match", game, matchId);
                    ++attempt;
                }
                final String note = "Player " + outcome.getInt("winner") + " won. " + ("verified".equals(reply[4]) ? "Result verified." : "Result submitted.");
                runOnUiThread(new ActionTask(this, note, 2));
            } else {
                // No usable outcome: the match is aborted and forgotten either way.
                NetworkClient.requestLobby(this, store, "abort", game, matchId);
                store.prefs.edit().remove("network.match").commit();
            }
        }
        String ad = store.prefs.getString("network.ad", "");
        if (!ad.isEmpty()) {
            NetworkClient.requestLobby(this, store, "withdraw", game, ad);
            store.prefs.edit().remove("network.ad").commit();
        }
        if (preventRematch) {
            String[] state = NetworkClient.requestLobby(this, store, "pending", game, "");
            // A pending id of empty or "0" means no match, and the one just reported is left
            // alone.
            if (!state[3].isEmpty() && !state[3].equals("0") && !state[3].equals(store.prefs.getString("network.reported", ""))) {
                NetworkClient.requestLobby(this, store, "abort", game, state[3]);
            }
            NetworkClient.requestLobby(this, store, "cancel", game, "");
        }
    }

    public void componentDetails() {
        final int game = selectedGame;
        final String gid = GameLibrary.gameCodes[game];
        final String[] label = {""};
        work("Reading component versions…", new LauncherTask2(this, label, gid, 0), new CallbackTask(this, label, gid, 3));
    }

    public void components() {
        panel.addView(text("COMPONENTS", 18, cyan));
        panel.addView(text("Changes apply on the next game launch", 12, Color.LTGRAY));
        Spinner gameSelect = new Spinner(this);
        // Only games below maxKnownGameIndex are offered.
        gameSelect.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOf(GameLibrary.gameNames, store.maxKnownGameIndex())));
        gameSelect.setSelection(selectedGame);
        panel.addView(gameSelect);
        gameSelect.setOnItemSelectedListener(new GameSpinnerListener(this));
        /* Detail rows first, the back row below them. */
        String[] kinds = {"core", "host", "renderer"};
        for (String kind : kinds) {
            row(button("Replace " + kind, new ActionTask(this, kind, 0)),
                button("Use bundled " + kind, new ActionTask(this, kind, 1)));
        }
        row(button("Back", new ActivityAction(this, 4)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pad keys are sent back to ui whenever focus sits elsewhere, except in a text field, so
        // typing is not interrupted.
        if (ui != null && ui.getParent() != null && !ui.hasFocus() && getCurrentFocus() != null && !(getCurrentFocus() instanceof EditText)) {
            ui.requestFocus();
        } else if (ui != null && ui.getParent() != null && getCurrentFocus() == null) {
            ui.requestFocus();
        }
        return super.dispatchKeyEvent(event);
    }

    public int dp(float value) {
        // Example: 7 dp at density 2.75 is 19.25 and rounds to 19 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void endRunningGame(final Runnable after) {
        try {
            startActivity(new Intent(this, MainActivity.class).putExtra("end_session", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception error) {
            toast("The running game could not be ended", false);
            return;
        }
        final Handler waitHandler = new Handler(getMainLooper());
        // The first check waits 600 ms so the game can react to the end request.
        waitHandler.postDelayed(new GameStopWaiter(this, after, waitHandler), 600L);
    }

    public void enterFind(String query) {
        /* Relink available files before the search starts. */
        try {
            int linked = store.relinkAvailable(true);
            // Example: 1 gives "1 file linked", 3 gives "3 files linked".
            if (linked > 0) {
                message(linked + " file" + (linked == 1 ? "" : "s") + " linked from NimbusProjectDBZ.");
            }
        } catch (Throwable error) {
            /* Best effort: the search still starts. */
        }
        SceneView.findStart(query == null ? "" : query, knownDirs());
        page = "find";
        sceneSelection = 0;
        render();
    }

    public String filesNote() {
        return " Your files are only read, and nothing is uploaded. An import copies the file into NimbusProjectDBZ, and Nimbus keeps a copy of your PS2 saves in Documents/NimbusProjectDBZ so they survive a reinstall.";
    }

    public void findMyFiles() {
        withAllFiles(new ActivityAction(this, 10));
    }

    public void firstAccess(final Runnable then) {
        /* Asked once; later calls run straight on. */
        if (allFilesGranted() || store.prefs.getBoolean("allfiles.asked", false)) {
            then.run();
            return;
        }
        store.prefs.edit().putBoolean("allfiles.asked", true).commit();
        LauncherActivity.padBuilder(this).setTitle("Allow access to your files").setMessage("Nimbus can find your own discs, ROMs and texture packs in Downloads and other folders. Android asks you to allow \"All files access\" once." + filesNote()).setPositiveButton("OPEN SETTINGS", new ClickTask(this, then, 1)).setNegativeButton("NOT NOW", new ButtonClickListener(0, then)).setOnCancelListener(di -> firstAccessCancelled(then, di)).show();
    }

    public boolean firstOpenBlocked() {
        // Any dialog, job, search, lost focus or running game postpones the first-open step.
        return termsPending || vaultPending || vaultAsking || busy || searching || !hasWindowFocus() || gameRunning();
    }

    public void firstOpenWhenIdle() {
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new FirstOpenPoller(this, handler), 700L);
    }

    public boolean gameRunning() {
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
                // The game runs in this package's ":game" process; a null process list counts as
                // not running.
                if (process.processName.equals(getPackageName() + ":game")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void go(String target) {
        page = target;
        render();
    }
}

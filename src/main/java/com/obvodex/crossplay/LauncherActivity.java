package com.obvodex.crossplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/** Launcher UI and game launch. */
public final class LauncherActivity extends Activity {
    static final int FIRST_OPEN_TRIES = 2;
    static final int G_COMP = 8;
    static final int G_FIND = 4;
    static final int G_HOSTLAN = 7;
    static final int G_HOSTNET = 5;
    static final int G_JOIN = 6;
    static final int G_LOCAL = 2;
    static final int G_MAP = 9;
    static final int G_PLAY = 1;
    static final int G_QUICK = 3;
    static final int G_ROOM = 11;
    static final int G_ROOMJOIN = 12;
    static final int G_SHRINE = 10;
    static final int G_SLOT = 200;
    static final String ONLINE_OFF = "Online features are not available on this device. Offline play works.";
    static boolean WALKER;
    static int crt;
    static UiView liveUi;
    static int openDialogs;
    static final boolean FRIENDS_ON = friendsOn();
    static int uiSize = 1;
    Runnable afterAllFiles;
    Runnable afterFirstAccess;
    boolean backing;
    boolean busy;
    int firstOpenPolls;
    boolean inFront;
    long lastHomeBack;
    String lastPage;
    boolean libraryPartyPickPending;
    LinearLayout panel;
    MultiPartRarException pendingRarNeed;
    volatile int queueEpoch;
    FrameLayout root;
    volatile boolean searching;
    GameLibrary store;
    volatile boolean termsPending;
    UiView ui;
    volatile boolean vaultAsking;
    volatile boolean vaultPending;
    /**
     * A single thread runs submitted tasks one at a time in submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    String page = "home";
    String kind = "";
    String componentGame = "GZ3E70";
    int slot = -1;
    int selectedGame = 1;
    int libraryPartyPick = -1;
    final int amber = Color.rgb(255, 191, 74);
    final int cyan = Color.rgb(111, 238, 221);
    final HashSet vaultNotNow = new HashSet<>();
    final FriendsPartyManager friends = new FriendsPartyManager(this);
    String pendingHostCode = "";
    int hostSeats = 2;
    boolean hostPublic = true;
    int sceneSelection = 0;
    String[] roomIds = new String[0];
    String[] roomLabels = new String[0];
    String[] latency;
    int[] latencyMs;
    int[] serverRows;
    final ArrayDeque backStack;
    final ArrayDeque backGames;
    int lastGame;
    final HashMap savedFocus;
    int shownRunning;
    String compReturn;
    String findReturn;
    String mapReturn;

    public LauncherActivity() {
        // Both latency arrays hold 22 entries; "" means no text yet and -1 means no measurement
        // yet.
        latency = new String[22];
        latencyMs = new int[22];
        serverRows = new int[0];
        Arrays.fill(latency, "");
        Arrays.fill(latencyMs, -1);
        backStack = new ArrayDeque<>();
        backGames = new ArrayDeque<>();
        lastGame = -1;
        savedFocus = new HashMap<>();
        shownRunning = -2;
        compReturn = "game";
        findReturn = "files";
        mapReturn = "files";
    }

    public static String focusKey(String page, int game) {
        // Only the game page is keyed per game, e.g. "game:3", so each game keeps its own saved
        // focus while other pages share one entry.
        return page.equals("game") ? "game:" + game : page;
    }

    public static boolean friendsOn() {
        try {
            // Throwable is caught so that linkage errors, not just exceptions, turn the feature
            // off instead of failing class initialisation of FRIENDS_ON.
            return FriendsClient.isVoiceAvailable();
        } catch (Throwable missing) {
            return false;
        }
    }

    private void afterTermsAccepted(Bundle bundle, boolean termsReady) {
        termsPending = false;
        startUp(bundle, termsReady);
    }

    private void onButtonClick(Runnable action, View view) {
        // Clicks that arrive while busy are dropped, not queued.
        if (!busy) {
            action.run();
        }
    }

    private void onEndRunningGameChosen(Runnable next, DialogInterface dialog, int which) {
        endRunningGame(next);
    }

    private void onResumeGameChosen(DialogInterface dialog, int which) {
        resumeGame();
    }

    private void cancelSearchCleanup() {
        try {
            // Cleanup failures are ignored, so cancelling a search cannot raise an error.
            cleanupNetwork(true);
        } catch (Exception ignored) {
        }
    }

    private void showCleanupToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Writes into out[0] a report of the launcher version and the core, host and renderer chosen for the game.
    private void buildComponentDetails(String[] out, String game) throws PackageManager.NameNotFoundException,
            IOException, NoSuchAlgorithmException, JSONException {
        GameLibrary store = this.store;
        StringBuilder builder = new StringBuilder("Selected for next game launch\nLauncher: ");
        Context context = store.context;
        builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        builder.append(" (installed APK)\n\n");
        String[] parts = {"core", "host", "renderer"};
        for (int index = 0; index < 3; index++) {
            String part = parts[index];
            File file = new File(store.componentPath(part, game));
            String hash = ReleaseTicket.hex(ReleaseTicket.digest(file));
            String key = GameLibrary.componentKey(part, game);
            SharedPreferences prefs = store.prefs;
            String version;
            // A stored key means the part was replaced; without it, the version comes from the
            // manifest.
            if (prefs.contains(key)) {
                // A replaced component carries its release data in component.json beside it.
                JSONObject object;
                try (InputStream stream = new FileInputStream(new File(file.getParentFile(), "component.json"))) {
                    // The metadata read is capped at 65536 bytes.
                    object = new JSONObject(new String(GameLibrary.readLimited(65536, stream), StandardCharsets.UTF_8));
                }
                String[] ticket = ReleaseTicket.check(file.getParentFile(), object);
                // A component whose ticket does not check out is still listed, but as CUSTOM.
                version = ticket != null ? ticket[1] : "CUSTOM";
            } else if (part.equals("core")) {
                JSONObject versions = store.manifest().optJSONObject("core_versions");
                // Manifest entries that are absent fall back to the literal label "SHA256", and
                // the hash prefix below still identifies the file.
                version = versions != null ? versions.optString(game, "SHA256") : "SHA256";
            } else if (part.equals("host") && GameLibrary.isAgb(game)) {
                // getString throws JSONException if the agb host entry is missing, so the whole
                // report fails rather than falling back.
                version = store.manifest().getJSONObject("runtime_release").getJSONObject("hosts").getString("agb");
            } else if (part.equals("host") && GameLibrary.isPs2(game)) {
                version = store.manifest().getJSONObject("runtime_release").getJSONObject("hosts").optString("ps2", "SHA256");
            } else if (part.equals("host") && GameLibrary.isPsp(game)) {
                version = store.manifest().getJSONObject("runtime_release").getJSONObject("hosts").getString("psp");
            } else {
                version = store.manifest().getJSONObject("runtime_release").optString(part, "SHA256");
            }
            builder.append(part);
            builder.append(": ");
            builder.append(prefs.contains(key) ? "REPLACED " : "BUNDLED ");
            builder.append(version);
            builder.append(" / ");
            // Only the first 12 hex characters of the digest are shown, e.g. 12 of the 64 for a
            // SHA-256.
            builder.append(hash.substring(0, 12));
            if (store.hasRollback(part, game)) {
                builder.append(" [rollback available]");
            }
            builder.append('\n');
        }
        out[0] = builder.append("\nRenderer selection applies to all games. Host selection applies to its console system.\nRollback restores the previous selection; it does not change saves or linked files.")
                .toString();
    }

    private void rollBackComponent(ArrayList<String> parts, int which, String game) throws IOException,
            NoSuchAlgorithmException, JSONException {
        GameLibrary store = this.store;
        String part = parts.get(which);
        // Holding the store's lock keeps the applied file and the two preference keys from being
        // changed between the check and the commit.
        synchronized (store) {
            String key = GameLibrary.componentKey(part, game);
            if (!store.hasRollback(part, game)) {
                throw new IOException("No previous selection for ".concat(part));
            }
            // An empty previous value means the bundled component was in use before.
            String previous = store.prefs.getString(key + ".previous", "");
            // The file is applied before the preferences are written, so a failed commit below
            // leaves the file applied while the keys still name the old selection.
            if (!previous.isEmpty()) {
                store.applyComponent(new File(previous), part, game);
            }
            String current = store.prefs.getString(key, "");
            // The current selection becomes the new rollback target.
            SharedPreferences.Editor editor = store.prefs.edit().putString(key + ".previous", current);
            if (previous.isEmpty()) {
                // Removing the key rather than storing an empty string makes prefs.contains(key)
                // false, which is what marks a part as bundled.
                editor.remove(key);
            } else {
                editor.putString(key, previous);
            }
            // commit() is used instead of apply() so a failed write surfaces as an IOException
            // inside the background task.
            if (!editor.commit()) {
                throw new IOException("Cannot save rollback");
            }
        }
    }

    private void onComponentRolledBack(ArrayList<String> parts, int which) {
        message("Previous " + parts.get(which) + " selected for next launch.");
    }

    private void onRollbackComponentChosen(ArrayList<String> parts, String game, DialogInterface dialog, int which) {
        scouterWork("Checking previous component", () -> rollBackComponent(parts, which, game),
                () -> onComponentRolledBack(parts, which));
    }

    private void showRollbackChoices(String game, DialogInterface dialog, int which) {
        ArrayList<String> parts = new ArrayList<>();
        String[] all = {"core", "host", "renderer"};
        for (int index = 0; index < 3; index++) {
            String part = all[index];
            if (store.hasRollback(part, game)) {
                parts.add(part);
            }
        }
        // Only parts with a stored rollback are offered, and an empty list shows a message instead
        // of an empty dialog.
        if (parts.isEmpty()) {
            message("No previous component selections yet.");
            return;
        }
        padBuilder(this).setTitle("Restore previous selection")
                .setItems(parts.toArray(new String[0]),
                        (chooser, chosen) -> onRollbackComponentChosen(parts, game, chooser, chosen))
                .setNegativeButton("Cancel", null).show();
    }

    private void showComponentDetails(String[] details, String game) {
        TextView view = text(details[0], 14, -1);
        view.setGravity(Gravity.LEFT);
        view.setPadding(dp(16.0F), dp(12.0F), dp(16.0F), dp(12.0F));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        padBuilder(this).setTitle("Components \u2014 " + GameLibrary.titles[selectedGame]).setView(scroll)
                .setPositiveButton("Done", null)
                .setNeutralButton("Roll back\u2026", (dialog, which) -> showRollbackChoices(game, dialog, which))
                .show();
    }

    private void pickComponentFile(String kind) {
        this.kind = kind;
        // The target game is captured now, so changing the selection while the picker is open does
        // not redirect the chosen file.
        componentGame = GameLibrary.gameIds[selectedGame];
        slot = -1;
        // The result comes back through onActivityResult with request code 11.
        startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*")
                .addCategory("android.intent.category.OPENABLE"), 11);
    }

    private void selectBundledComponent(String part) {
        GameLibrary store = this.store;
        String game = GameLibrary.gameIds[selectedGame];
        try {
            // An empty path selects the bundled component for this part and game.
            store.selectComponent(part, game, "");
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so that this method needs no throws
            // clause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        message("Bundled " + part + " selected for the next launch.");
    }

    private void returnHomeFromComponents() {
        page = "home";
        render();
    }

    private void openFindFromFiles() {
        findReturn = "files";
        enterFind(null);
    }

    private void openAllFilesSettings(Runnable afterFirstAccess, DialogInterface dialog, int which) {
        this.afterFirstAccess = afterFirstAccess;
        try {
            // The per-package settings screen is tried first and the general all-files screen
            // second.
            startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            } catch (Exception e1) {
                // If neither settings screen exists, the pending callback is cleared and run at
                // once so the flow continues without the permission.
                this.afterFirstAccess = null;
                afterFirstAccess.run();
            }
        }
    }

    private static void runAfterFirstAccessDeclined(Runnable next, DialogInterface dialog, int which) {
        next.run();
    }

    private static void runAfterFirstAccessCancelled(Runnable next, DialogInterface dialog) {
        next.run();
    }

    private void joinFromDialog(EditText code, DialogInterface dialog, int which) {
        joinEnteredCode(code.getText().toString().trim());
    }

    private void relaunch(int game, int mode, String joinCode, boolean quickVersus, boolean matched) {
        launch(game, mode, joinCode, quickVersus, matched);
    }

    private void prepareLaunch(int game, int mode, boolean match) throws IOException, NoSuchAlgorithmException,
            JSONException {
        store.ensureRuntime();
        // The disc check runs before any netplay or match setup, so a missing disc fails early
        // with a message for the user.
        if (!store.hasLinkedDisc(GameLibrary.discFor(game))) {
            throw new IOException("Link this game's disc in the shrine.");
        }
        String[] gameIds = GameLibrary.gameIds;
        // Netplay setup runs only for the network modes 1 to 3; local mode 4 skips it.
        if (mode >= 1 && mode <= 3) {
            store.prepareNetplay(gameIds[game]);
        }
        if (match) {
            store.prepareMatch(gameIds[game]);
        }
    }

    private void startGameActivity(int game, boolean quickVersus, int mode, String joinCode, boolean matched) {
        // shared_screen is set only for local two-player mode (4) on games 3 and 4, while local2
        // is set for every mode-4 launch.
        Intent intent = new Intent(this, MainActivity.class).putExtra("game", GameLibrary.gameIds[game])
                .putExtra("launcher", true)
                .putExtra("relay_index", store.prefs.getInt("relay_index", -1)).putExtra("quick_versus", quickVersus)
                .putExtra("np_name", npName()).putExtra("shared_screen", mode == 4 && (game == 3 || game == 4))
                .putExtra("local2", mode == 4);
        // Modes 1 and 3 host a session, so only they get a listening port.
        if (mode == 1 || mode == 3) {
            intent.putExtra("host_port", "27960");
        }
        // A seat count is passed only when both the game and the chosen setting exceed two;
        // two-seat hosting relies on the receiver's default.
        if ((mode == 1 || mode == 3) && GameLibrary.maxSeats(game) > 2 && seatsFor(game) > 2) {
            intent.putExtra("np_seats", seatsFor(game));
        }
        if (mode == 1) {
            intent.putExtra("internet", true);
        }
        if (mode == 2) {
            intent.putExtra("join", joinCode);
        }
        // The match id is read from preferences that prepareMatch is expected to have filled
        // before this runs.
        if (matched) {
            intent.putExtra("match_id", store.prefs.getString("network.match", ""));
        }
        if (mode == 4) {
            Toast.makeText(this, "Connect two controllers; use F1 Controls for port assignments.", Toast.LENGTH_LONG).show();
        }
        // The page is switched and rendered before the game starts, so returning to the launcher
        // shows the game page.
        page = "game";
        sceneSelection = 0;
        render();
        startActivity(intent);
    }

    private void launchCodeAgain(String code, boolean match, int game) {
        launchCode(code, match, game);
    }

    private void prepareCodeLaunch(boolean match) throws IOException, NoSuchAlgorithmException, JSONException {
        store.ensureRuntime();
        if (match) {
            store.prepareMatch(GameLibrary.gameIds[selectedGame]);
        }
    }
}

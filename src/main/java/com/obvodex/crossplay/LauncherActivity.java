/*
 * Runs the launcher screen: the current page, the selected game and a back history live in fields,
 * render() turns them into state for the native UiView, and uiActivate, uiContext, uiSecond and
 * uiTab map UI ids to launch, import, network and settings actions. Slow steps go through work()
 * or scouterWork(), which set busy and queue a ThrowingTask on the single-thread io executor;
 * runWorkTask and runScouterTask post the outcome back with runOnUiThread, and finishWork or
 * finishScouterWork clear busy. Game starts pass canStartGame and an online check, prepare assets
 * on io, then start MainActivity with extras for mode, seats, relay and match. Lobby calls go
 * through NetworkClient.requestLobby and keep match, advert and report state in the store's prefs
 * under network.* keys, which cleanupNetwork reads to report or withdraw. At creation the terms
 * dialog and the askBirthYear prompt come before startUp restores the saved page.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launcher UI and game launch. */
public final class LauncherActivity extends Activity {
    static final int FIRST_OPEN_TRIES = 2;
    /**
     * Ids of the game page's actions, matched in uiActivate's "game" case. G_SLOT plus a slot
     * number from 0 to 35 picks that slot's asset, so ids 200 to 235 are slots. G_QUICK through
     * G_HOSTLAN (3 to 7) form the range refused for the game with code UCES00422.
     */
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
    /** Walker mode: UI actions are blocked and only logged. */
    static boolean WALKER;
    /**
     * CRT look flag, reloaded from the ui.crt pref on every render; nonzero means on, and settings
     * id 3 flips it between 0 and 1.
     */
    static int crt;
    /**
     * The UiView this activity created; onDestroy clears it only while it still points at this
     * activity's view, so a newer activity's view is left in place.
     */
    static UiView liveUi;
    static int openDialogs;
    /**
     * Computed once when the class loads. It is false whenever the voice check throws, including a
     * Throwable raised because the client class cannot be loaded.
     */
    static final boolean FRIENDS_ON = friendsOn();
    /**
     * Interface size: 0 compact, 1 normal, 2 large. Reloaded from the ui.size pref on every
     * render; settings id 4 cycles it as (uiSize + 1) % 3.
     */
    static int uiSize = 1;
    /**
     * Set before the all-files settings screen opens. onResume runs it once if access was granted
     * by then, and drops it otherwise, so a refusal discards the waiting step.
     */
    Runnable afterAllFiles;
    /**
     * Set by firstAccessRun before opening settings. onResume runs it once on return, whether or
     * not access was granted.
     */
    Runnable afterFirstAccess;
    /**
     * True only while onBackPressed runs back(). render() checks it so the page being left is not
     * pushed onto the back stack during a back step.
     */
    boolean backing;
    /**
     * Set by work() and scouterWork() until their outcome is handled. While set, clicks on
     * button(), uiActivate, openFind, openMap, openTab, startFindImports and new work are ignored.
     */
    boolean busy;
    int firstOpenPolls;
    /**
     * True between onResume and onPause; refreshRunning and showGraphicsNoticeIfFront do nothing
     * while the activity is not in front.
     */
    boolean inFront;
    /**
     * Uptime of the last Back press on the home page; a second press within 2500 ms leaves the
     * activity.
     */
    long lastHomeBack;
    /**
     * Page shown by the previous render; null before the first render, which keeps the back stack
     * and focus memory untouched on that first pass.
     */
    String lastPage;
    /**
     * Set by pickLibraryGame and cleared when the party's "use the library game" row (kind 9)
     * consumes the pick; saved across recreation.
     */
    boolean libraryPartyPickPending;
    LinearLayout panel;
    /**
     * A multi-part archive import waiting on the user. promptRarFolder sets it; the folder-picker
     * result or runPendingRarNeed take it and clear it so it runs at most once.
     */
    MultiPartRarException pendingRarNeed;
    /**
     * Raised on every search start and cancel. matchSearch carries the epoch it began with and
     * drops its result, or skips error reporting, once the two differ.
     */
    volatile int queueEpoch;
    FrameLayout root;
    /**
     * True while a quick-match search runs; cleared by cancelSearch, by a found match and by a
     * failure in the current epoch.
     */
    volatile boolean searching;
    /**
     * Store of prefs, library folders, catalog and import helpers, created in onCreate; most
     * methods read it without a null check, so they rely on onCreate having run.
     */
    ContainerProbe store;
    /**
     * True while the terms or age prompt is open; canStartGame refuses and firstOpenBlocked holds
     * the first open until it clears.
     */
    volatile boolean termsPending;
    UiView ui;
    /**
     * True while one round of save-vault questions is open; vaultCheck refuses to start another
     * until vaultDone(boolean) clears it.
     */
    volatile boolean vaultAsking;
    /**
     * True while the start-up vault round runs; it holds back the first open through
     * firstOpenBlocked.
     */
    volatile boolean vaultPending;
    /** The last RESTORE's count, the last single finding's error, the finding being asked about. */
    volatile int vaultRestored;
    volatile String vaultError;
    volatile String[] vaultItem;
    /** Refusals waiting for vaultSync to write them on the io thread. */
    final java.util.concurrent.ConcurrentLinkedQueue<String[]> vaultDeclines = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * One worker thread, so io tasks run one at a time in submission order; a task queued behind a
     * looping one such as keepAdvertising waits until that loop ends.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Current page key. normalizePage maps crt, capsules, shrine and more to home and mode to
     * game, so those keys never reach the page switches.
     */
    String page = "home";
    /**
     * Component kind being picked, "core", "host" or "renderer"; reset to "" when an asset slot is
     * picked instead. Saved across recreation.
     */
    String kind = "";
    /**
     * Game code the pending component pick belongs to; captured with kind when the picker opens so
     * a later change of selectedGame does not redirect the install.
     */
    String componentGame = "GZ3E70";
    /**
     * Asset slot the open picker is for, or -1. onActivityResult reads it for request codes 10 and
     * 12.
     */
    int slot = -1;
    /**
     * Index into ContainerProbe.gameCodes and gameNames; saved across recreation and restored by
     * back() when the stored index is in range.
     */
    int selectedGame = 1;
    /**
     * Library game chosen for the party, or -1; startUp restores it and openTab copies it into the
     * party's selection when not in a party.
     */
    int libraryPartyPick = -1;
    final int amber = Color.rgb(255, 191, 74);
    final int cyan = Color.rgb(111, 238, 221);
    /**
     * Keys "f[0]/f[1]" of vault findings put off with NOT NOW. The set lives only in memory, so
     * those findings are offered again after the process restarts.
     */
    final HashSet vaultNotNow = new HashSet<>();
    // The friends & party screen.
    final FriendsPartyManager friends = new FriendsPartyManager(this);
    /**
     * Join code from the lobby's "makecode" reply; shown on the hostcode page, where an empty
     * value shows NO SERVER AVAILABLE.
     */
    String pendingHostCode = "";
    /**
     * Wanted host seat count. onCreate clamps the np_seats pref to 2 through 8; seatsFor clamps it
     * again to the game's controller slots.
     */
    int hostSeats = 2;
    /**
     * Whether START HOSTING lists the match through listAndLaunch (true) or hosts by code only
     * (false); toggled by hostcode id 3.
     */
    boolean hostPublic = true;
    int sceneSelection = 0;
    /**
     * roomIds and roomLabels are parallel arrays filled by refreshQuickLobby; the label at row i
     * joins the room id at the same index.
     */
    String[] roomIds = new String[0];
    String[] roomLabels = new String[0];
    int[] latencyMs;       // per relay: round trip in ms, negative when there is none
    String[] latency;      // text shown per relay, e.g. "OFFLINE"
    int[] serverRows;      // row i of SERVERS is relay serverRows[i]
    /**
     * backStack and backGames are parallel stacks of page and game index. render pushes and pops
     * both together, so their tops always describe the same earlier screen.
     */
    final ArrayDeque<String> backStack;
    final ArrayDeque<Integer> backGames;
    int lastGame;
    /**
     * Focus id remembered per focusKey as a page is left; render restores it when that page and
     * game come back.
     */
    final HashMap savedFocus;
    /**
     * Game index last passed to uiSetRunning. It starts at -2, which runningGame never returns, so
     * the first refreshRunning sees a change and renders.
     */
    int shownRunning;
    /**
     * Pages that Back returns to from components, find and map; set when those pages are opened
     * from another page.
     */
    String compReturn;
    String findReturn;
    String mapReturn;

    /**
     * Relay arrays have 22 entries. A latencyMs of -1 means nothing measured and an empty latency
     * text shows a blank cell until pingServers fills them.
     */
    public LauncherActivity() {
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

    /**
     * The game page keeps a separate focus for each game, for example "game:3"; every other page
     * keeps one focus under its own name.
     */
    public static String focusKey(String page, int game) {
        return page.equals("game") ? "game:" + game : page;
    }

    /**
     * Catches Throwable rather than Exception, so a missing class or linkage error also gives
     * false instead of stopping class initialisation.
     */
    public static boolean friendsOn() {
        try {
            return FriendsClient.isVoiceAvailable();
        } catch (Throwable missing) {
            return false;
        }
    }

    /**
     * Clears termsPending and goes straight to startUp, without the online-age check that
     * afterTerms adds.
     */
    private void afterTermsAccepted(Bundle bundle, boolean termsReady) {
        termsPending = false;
        startUp(bundle, termsReady);
    }

    /**
     * Clicks are dropped while busy, so a second tap cannot queue work behind a running task.
     */
    private void onButtonClick(Runnable action, View view) {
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
        ContainerProbe store = this.store;
        StringBuilder builder = new StringBuilder("Selected for next game launch\nLauncher: ");
        Context context = store.context;
        // versionName of the installed package heads the report.
        builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        builder.append(" (installed APK)\n\n");
        String[] parts = {"core", "host", "renderer"};
        for (int index = 0; index < 3; index++) {
            String part = parts[index];
            // resolveNativeLibrary gives the file the next launch would use, so the hash reflects
            // either the replaced or the bundled copy.
            File file = new File(store.resolveNativeLibrary(part, game));
            String hash = ReleaseTicket.toHex(ReleaseTicket.sha256File(file));
            String key = ContainerProbe.componentKey(part, game);
            SharedPreferences prefs = store.prefs;
            String version;
            // A pref under componentKey marks a replaced component. Its version is the ticket's
            // second field, or CUSTOM when checkReleaseTicket returns null.
            if (prefs.contains(key)) {
                // A replaced component carries its release data in component.json beside it.
                JSONObject object;
                try (InputStream stream = new FileInputStream(new File(file.getParentFile(), "component.json"))) {
                    object = new JSONObject(new String(ContainerProbe.readBoundedBytes(65536, stream), StandardCharsets.UTF_8));
                }
                String[] ticket = ReleaseTicket.checkReleaseTicket(file.getParentFile(), object);
                version = ticket != null ? ticket[1] : "CUSTOM";
            } else if (part.equals("core")) {
                // A bundled core takes its version from core_versions keyed by game code; without
                // that object or entry the text is the literal "SHA256".
                JSONObject versions = store.getCatalog().optJSONObject("core_versions");
                version = versions != null ? versions.optString(game, "SHA256") : "SHA256";
            } else if (part.equals("host") && ContainerProbe.isGbaCode(game)) {
                // getJSONObject and getString throw JSONException when the entry is absent, so the
                // whole report fails for that case, while the optString branches fall back to
                // "SHA256".
                version = store.getCatalog().getJSONObject("runtime_release").getJSONObject("hosts").getString("agb");
            } else if (part.equals("host") && ContainerProbe.isPs2Code(game)) {
                version = store.getCatalog().getJSONObject("runtime_release").getJSONObject("hosts").optString("ps2", "SHA256");
            } else if (part.equals("host") && ContainerProbe.isPspCode(game)) {
                version = store.getCatalog().getJSONObject("runtime_release").getJSONObject("hosts").getString("psp");
            } else {
                version = store.getCatalog().getJSONObject("runtime_release").optString(part, "SHA256");
            }
            builder.append(part);
            builder.append(": ");
            builder.append(prefs.contains(key) ? "REPLACED " : "BUNDLED ");
            builder.append(version);
            builder.append(" / ");
            // Only the first 12 hex digits of the hash are printed.
            builder.append(hash.substring(0, 12));
            if (store.hasPreviousSelection(part, game)) {
                builder.append(" [rollback available]");
            }
            builder.append('\n');
        }
        // out is a one-element array so the io task can hand the finished text to the UI step that
        // shows it.
        out[0] = builder.append("\nRenderer selection applies to all games. Host selection applies to its console system.\nRollback restores the previous selection; it does not change saves or linked files.")
                .toString();
    }

    /**
     * Swaps the current and previous selection under the store's lock. The previous path becomes
     * current, or the key is removed when previous was empty, which reads as BUNDLED; the current
     * value becomes the new previous, so a second rollback swaps back. Example: current /a,
     * previous /b gives current /b, previous /a.
     */
    private void rollBackComponent(ArrayList<String> parts, int which, String game) throws IOException,
            NoSuchAlgorithmException, JSONException {
        ContainerProbe store = this.store;
        String part = parts.get(which);
        synchronized (store) {
            String key = ContainerProbe.componentKey(part, game);
            // With no previous selection nothing is changed; the IOException message reaches the
            // user through scouterWork.
            if (!store.hasPreviousSelection(part, game)) {
                throw new IOException("No previous selection for ".concat(part));
            }
            String previous = store.prefs.getString(key + ".previous", "");
            // Only a non-empty previous path is handed to reusePreviousComponent; an empty one
            // means the bundled part comes back.
            if (!previous.isEmpty()) {
                store.reusePreviousComponent(new File(previous), part, game);
            }
            String current = store.prefs.getString(key, "");
            // The current selection becomes the new rollback target.
            SharedPreferences.Editor editor = store.prefs.edit().putString(key + ".previous", current);
            if (previous.isEmpty()) {
                editor.remove(key);
            } else {
                editor.putString(key, previous);
            }
            // A failed commit throws, so the success message is not shown for a swap that was not
            // stored.
            if (!editor.commit()) {
                throw new IOException("Cannot save rollback");
            }
        }
    }

    private void onComponentRolledBack(ArrayList<String> parts, int which) {
        message("Previous " + parts.get(which) + " selected for next launch.");
    }

    private void onRollbackComponentChosen(ArrayList<String> parts, String game, DialogInterface dialog, int which) {
        // The rollback runs on io behind the scouter; the message step runs on the UI thread only
        // if no exception was thrown.
        scouterWork("Checking previous component", () -> rollBackComponent(parts, which, game),
                () -> onComponentRolledBack(parts, which));
    }

    /**
     * Lists only the parts that have a previous selection for this game; with none, a message
     * replaces the dialog.
     */
    private void showRollbackChoices(String game, DialogInterface dialog, int which) {
        ArrayList<String> parts = new ArrayList<>();
        String[] all = {"core", "host", "renderer"};
        for (int index = 0; index < 3; index++) {
            String part = all[index];
            if (store.hasPreviousSelection(part, game)) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            message("No previous component selections yet.");
            return;
        }
        padBuilder(this).setTitle("Restore previous selection")
                .setItems(parts.toArray(new String[0]),
                        (chooser, chosen) -> onRollbackComponentChosen(parts, game, chooser, chosen))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * details[0] is the text built by buildComponentDetails. The neutral button opens the rollback
     * list for the same game code.
     */
    private void showComponentDetails(String[] details, String game) {
        TextView view = text(details[0], 14, -1);
        view.setGravity(Gravity.LEFT);
        view.setPadding(dp(16.0F), dp(12.0F), dp(16.0F), dp(12.0F));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        padBuilder(this).setTitle("Components \u2014 " + ContainerProbe.gameNames[selectedGame]).setView(scroll)
                .setPositiveButton("Done", null)
                .setNeutralButton("Roll back\u2026", (dialog, which) -> showRollbackChoices(game, dialog, which))
                .show();
    }

    /**
     * Opens a document picker with request code 11. kind and the game code are stored first, and
     * slot is reset so onActivityResult treats the result as a component install.
     */
    private void pickComponentFile(String kind) {
        this.kind = kind;
        componentGame = ContainerProbe.gameCodes[selectedGame];
        slot = -1;
        startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*")
                .addCategory("android.intent.category.OPENABLE"), 11);
    }

    /**
     * selectComponent with an empty path chooses the bundled part. An IOException is rethrown
     * unchecked, so the confirmation is not shown and the caller sees the failure.
     */
    private void selectBundledComponent(String part) {
        ContainerProbe store = this.store;
        String game = ContainerProbe.gameCodes[selectedGame];
        try {
            store.selectComponent(part, game, "");
        } catch (IOException e) {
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

    /**
     * Tries the per-app all-files settings screen, then the general one. If neither can start, the
     * pending step is cleared and run at once; otherwise onResume runs it after the user returns.
     */
    private void firstAccessRun(Runnable afterFirstAccess, DialogInterface dialog, int which) {
        this.afterFirstAccess = afterFirstAccess;
        try {
            startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
            } catch (Exception e1) {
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

    /**
     * Runs on io inside work(). Modes 1 to 3 are the network modes and need an online release of
     * the game; match adds the quick-versus preparation. Any exception message is shown instead of
     * starting the game.
     */
    private void prepareLaunch(int game, int mode, boolean match) throws IOException, NoSuchAlgorithmException,
            JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(game))) {
            throw new IOException("Link this game's disc in the shrine.");
        }
        String[] gameIds = ContainerProbe.gameCodes;
        if (mode >= 1 && mode <= 3) {
            store.requireOnlineRelease(gameIds[game]);
        }
        if (match) {
            store.prepareQuickVersus(gameIds[game]);
        }
    }

    /**
     * Mode 0 plays, 1 hosts over the internet, 2 joins with joinCode, 3 hosts on LAN and 4 is
     * local two-player. The page changes to game and renders before MainActivity starts, so
     * returning lands there.
     */
    private void startGameActivity(int game, boolean quickVersus, int mode, String joinCode, boolean matched) {
        Intent intent = new Intent(this, MainActivity.class).putExtra("game", ContainerProbe.gameCodes[game])
                .putExtra("launcher", true)
                .putExtra("relay_index", store.prefs.getInt("relay_index", -1)).putExtra("quick_versus", quickVersus)
                .putExtra("np_name", npName()).putExtra("shared_screen", mode == 4 && (game == 3 || game == 4))
                .putExtra("local2", mode == 4);
        // Both hosting modes, 1 and 3, get the host port.
        if (mode == 1 || mode == 3) {
            intent.putExtra("host_port", "27960");
        }
        // np_seats is sent only when both the game's controller slots and the chosen seats exceed
        // two; two-player hosting leaves the extra out.
        if ((mode == 1 || mode == 3) && ContainerProbe.getControllerSlots(game) > 2 && seatsFor(game) > 2) {
            intent.putExtra("np_seats", seatsFor(game));
        }
        if (mode == 1) {
            intent.putExtra("internet", true);
        }
        if (mode == 2) {
            intent.putExtra("join", joinCode);
        }
        // The match id comes from network.match, which matchSearch stores when the lobby returned
        // a token.
        if (matched) {
            intent.putExtra("match_id", store.prefs.getString("network.match", ""));
        }
        if (mode == 4) {
            Toast.makeText(this, "Connect two controllers; use F1 Controls for port assignments.", Toast.LENGTH_LONG).show();
        }
        page = "game";
        sceneSelection = 0;
        render();
        startActivity(intent);
    }

    private void launchCodeAgain(String code, boolean match, int game) {
        launchCode(code, match, game);
    }

    /**
     * Runs on io for a code launch; unlike prepareLaunch it does not check the disc link or the
     * online release.
     */
    private void prepareCodeLaunch(boolean match) throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (match) {
            store.prepareQuickVersus(ContainerProbe.gameCodes[selectedGame]);
        }
    }

    /**
     * Always an internet host with the given code on the fixed port; np_seats is added only above
     * two seats, and the match id only for a matched game.
     */
    private void startGame(String host, boolean quickVersus, boolean matched, int seats) {
        page = "game";
        sceneSelection = 0;
        render();
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("game", ContainerProbe.gameCodes[selectedGame])
                .putExtra("launcher", true)
                .putExtra("host_port", "27960")
                .putExtra("internet", true)
                .putExtra("host_code", host)
                .putExtra("relay_index",
                        store.prefs.getInt("relay_index", -1))
                .putExtra("quick_versus", quickVersus)
                .putExtra("np_name", npName());
        if (matched) {
            intent.putExtra("match_id",
                    store.prefs.getString("network.match", ""));
        }
        if (seats > 2) {
            intent.putExtra("np_seats", seats);
        }
        startActivity(intent);
    }

    /** Re-enters {@link #launchRoom} with the same arguments. */
    private void relaunchRoom(int code, boolean create, String host, boolean publish) {
        launchRoom(code, create, host, publish);
    }

    /** Reads the room lobby settings into {@code boot} and checks that the game's disc is linked. */
    private void checkRoomPrerequisites(String[] boot, int game, boolean create, boolean publish,
                int seats) throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        boot[0] = ContainerProbe.readNetplaySetting("lobby_rb", this);
        boot[1] = ContainerProbe.readNetplaySetting("lobby_rb_pub", this);
        // Both lobby settings must be non-empty; otherwise the room start stops with this message.
        if (boot[0].isEmpty() || boot[1].isEmpty()) {
            throw new java.io.IOException(
                    "Room play needs lobby_rb in netplay.ini");
        }
        // The saved-path check uses the remapped slot, not the raw game index.
        if (!store.hasSavedPath(ContainerProbe.remapSlot(game))) {
            throw new java.io.IOException("Link this game's disc in the shrine.");
        }
        store.requireOnlineRelease(ContainerProbe.gameCodes[game]);
        // Only a created room that is published is announced to the friends service, with the seat
        // count as text.
        if (create && publish) {
            String friendCode = ContainerProbe.gameCodes[game];
            FriendsClient.requestFriends(this, "game", friendCode,
                    store.getCompatibility(friendCode), Integer.toString(seats));
        }
    }

    /** Starts the game in room mode, either creating a room or joining {@code join}. */
    private void startRoomGame(int game, boolean create, String[] boot, int seats,
                boolean publish, String join) {
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("game", ContainerProbe.gameCodes[game])
                .putExtra("launcher", true)
                .putExtra("np_name", npName())
                .putExtra("np_tag_color", friends.tagColorHex())
                .putExtra("np_room", create ? "create" : "join")
                .putExtra("np_room_lobby", boot[0])
                .putExtra("np_room_lobby_pub", boot[1])
                .putExtra("np_seats", seats)
                .putExtra("party_publish", create && publish);
        // The code is trimmed only for joining; a created room sends no join code.
        if (!create) {
            intent.putExtra("np_room_join", join.trim());
        }
        page = "game";
        sceneSelection = 0;
        render();
        startActivity(intent);
    }

    /**
     * First advertisement of a hosted game: on success, stores the ad id and game in prefs.
     * {@code advertised} drops to false on any failure.
     */
    private void advertiseLobby(String game, int seats, String hostCode, final boolean[] advertised) {
        try {
            String[] ad = NetworkClient.requestLobby(this, store, "advertise",
                    game, seats > 2 ? hostCode + '\t' + seats : hostCode);
            // The advert id in reply field 2 is kept so cleanupNetwork can withdraw it later.
            store.prefs.edit()
                    .putString("network.ad", ad[2])
                    .putString("network.game", game)
                    .commit();
        } catch (Exception ignored) {
            advertised[0] = false;
        }
    }

    /** Re-advertises every 15s, up to 120 times, while the game runs; stops when the game is
     *  gone, the server answers "1", or a request fails. */
    private void keepAdvertising(String game, int seats, String hostCode) {
        for (int tick = 0; tick < 120; tick++) {
            try {
                // The sleep comes first, so the first renewal is 15 s after launch; 120 rounds
                // bound the loop to about 30 minutes.
                Thread.sleep(15_000);
                if (!gameRunning()) {
                    return;
                }
                String[] ad = NetworkClient.requestLobby(this, store, "advertise",
                        game, seats > 2 ? hostCode + '\t' + seats : hostCode);
                // Reply field 3 equal to "1" ends the renewals.
                if ("1".equals(ad[3])) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /** Launches the hosted game; keeps the lobby ad alive only if the first advertisement worked. */
    private void hostAfterLobbyCheck(final boolean[] advertised, final String hostCode, final int seats,
                final String game) {
        if (!advertised[0]) {
            Toast.makeText(this, "Lobby unreachable: hosting privately. "
                    + "Share the join code.", Toast.LENGTH_LONG).show();
            // Both branches host by code with the chosen seat count; only the listed branch also
            // keeps the advert alive on io.
            launchCode(hostCode, false, seats);
        } else {
            launchCode(hostCode, false, seats);
            io.execute(() -> keepAdvertising(game, seats, hostCode));
        }
    }

    /** Imports a picked disc image, archive or game folder into the library slot for {@code code}. */
    private void importPickedUri(int code, Uri uri) throws IOException, NoSuchAlgorithmException {
        // The slot check is repeated before each import path below.
        ContainerProbe.requireSlotAvailable(code);
        String[] codes = ContainerProbe.gameCodes;
        // Core slots take a single file; every other slot takes a folder picked as a tree URI,
        // handled in the else branch.
        if (ContainerProbe.isCoreIndex(code)) {
            ContentResolver resolver = store.context.getContentResolver();
            // Zip local-file-header magic "PK\3\4".
            boolean isZip;
            try (InputStream in = resolver.openInputStream(uri)) {
                byte[] h = new byte[4];
                int n = 0;
                // read may return fewer bytes than asked, so it loops until four bytes arrive or
                // the stream ends; a file shorter than four bytes is not treated as a zip.
                while (n < 4) {
                    int r = in.read(h, n, 4 - n);
                    if (r <= 0) {
                        break;
                    }
                    n += r;
                }
                isZip = n == 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
            } catch (Exception ignored) {
                isZip = false;
            }
            if (isZip) {
                ContainerProbe.requireSlotAvailable(code);
                // A native reader over the file descriptor is tried first; when the descriptor or
                // the reader is null, the plain stream import below runs instead.
                try (ParcelFileDescriptor zip = store.openReadDescriptor(uri);
                     ArchiveReader reader = zip != null ? Nxi.openZipFd(zip.getFd()) : null) {
                    if (reader != null) {
                        store.importDiscFromArchive(code, reader);
                        return;
                    }
                }
                // No native reader: import from a plain stream.
                try (InputStream d = store.context.getContentResolver().openInputStream(uri)) {
                    store.importDiscFromStream(code, d);
                }
                return;
            }
            // Checked only when the file is not a zip, so the zip test decides first.
            if (ContainerProbe.isSevenZipUri(store.context.getContentResolver(), uri)) {
                ContainerProbe.requireSlotAvailable(code);
                try (ParcelFileDescriptor s7zImage = store.openReadDescriptor(uri);
                     ArchiveReader reader = s7zImage != null ? Nxi.openSevenZipFd(s7zImage.getFd()) : null) {
                    if (reader != null) {
                        store.extractDiscFrom7zEngine(code, reader);
                        return;
                    }
                }
                // No native reader: import through the file channel.
                try (ParcelFileDescriptor pfd = store.context.getContentResolver().openFileDescriptor(uri, "r");
                     FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    store.extractDiscFrom7z(code, in.getChannel());
                }
                return;
            }
            // Archives recognised by content or display name go through importFromUri with no tree
            // and false as the last argument.
            if (ContainerProbe.isRarUri(store.context.getContentResolver(), uri, store.queryDisplayName(uri))) {
                store.importFromUri(code, uri, null, false);
                return;
            }
            // Slots for which isGbaRomSlot is true skip the format sniff and go to the staging
            // copy.
            if (!ContainerProbe.isGbaRomSlot(code)) {
                // Content sniff decides whether the file is imported directly through its channel.
                boolean direct;
                try (InputStream peek = store.context.getContentResolver().openInputStream(uri)) {
                    // detectImageFormat returns 0 for an unrecognised header; any other value, or
                    // a peek that failed, decides the path.
                    direct = LaunchConfig.detectImageFormat(LaunchConfig.readHeaderBytes(peek)) != 0;
                } catch (Exception ignored) {
                    direct = false;
                }
                if (direct) {
                    ContainerProbe.requireSlotAvailable(code);
                    try (ParcelFileDescriptor s = store.context.getContentResolver().openFileDescriptor(uri, "r");
                         FileInputStream fin = new FileInputStream(s.getFileDescriptor())) {
                        store.decompressDiscImage(code, fin.getChannel());
                    }
                    return;
                }
            }
            // Copy the image into a staging folder, validating its header first, then move it
            // into the library.
            store.checkFreeSpace(store.getContentSize(uri));
            File tmpDir = store.newIncomingDir();
            File tmpImage = new File(tmpDir, "image");
            try {
                int slot = ContainerProbe.gameIndexForSlot(code);
                String[] names = ContainerProbe.gameNames;
                boolean copied = false;
                try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri)) {
                    // The fast copy needs a plain descriptor; otherwise copied stays false and the
                    // streaming copy below runs.
                    if (descriptor != null && Nxi.isPlainFd(descriptor.getFd())) {
                        int headerSize = ContainerProbe.getHeaderSize(code);
                        byte[] header = new byte[headerSize];
                        try (InputStream in = store.context.getContentResolver().openInputStream(uri)) {
                            LaunchConfig.readFully(in, header, headerSize);
                        }
                        String why;
                        // A compressed header on an extended code is described through
                        // describeCompressedImage; any non-null reason rejects the file before
                        // copying.
                        if (ContainerProbe.isExtendedCode(code)
                                && ContainerProbe.isCsoHeader(headerSize, header)) {
                            why = store.describeCompressedImage(code, uri);
                        } else {
                            why = ContainerProbe.checkDiscHeader(code, header);
                        }
                        if (why != null) {
                            throw new java.io.IOException(
                                    "This image does not match " + names[slot]
                                    + " \u2014 " + ContainerProbe.describeRequiredDisc(code)
                                    + " (" + why + ").");
                        }
                        // bytesTotal and bytesDone feed the scouter's progress bar during the
                        // native copy.
                        store.bytesTotal = store.getContentSize(uri);
                        store.bytesDone = 0L;
                        try {
                            int fd = descriptor.getFd();
                            boolean scanDol = !ContainerProbe.isGbaRomSlot(code);
                            // A one-element array lets the progress object remember the last
                            // megabyte it reported.
                            long[] lastMb = {-1L};
                            DecompressProgress progress = new DecompressProgress(store, lastMb, 2);
                            byte[] pathBytes = tmpImage.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            Nxi.copyWithProgress(progress,
                                    listener -> Nxi.copyFd(fd, pathBytes, scanDol, listener));
                            copied = true;
                        } catch (java.io.IOException e) {
                            // An out-of-space failure is turned into a readable message; other
                            // IOExceptions pass through unchanged.
                            if (Nxi.isOutOfSpace(e)) {
                                throw new java.io.IOException(
                                        "Not enough free storage to copy the disc image. "
                                        + "Free some space and try again.");
                            }
                            throw e;
                        }
                    }
                }
                if (!copied) {
                    // Stream in chunks: a disc image is far too large to hold in memory.
                    try (InputStream in = store.context.getContentResolver().openInputStream(uri);
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpImage), 1048576)) {
                        int headerSize = ContainerProbe.getHeaderSize(code);
                        byte[] header = new byte[headerSize];
                        // The header is read and checked before anything reaches the staging file,
                        // so a mismatched image leaves only an empty file that the catch removes.
                        LaunchConfig.readFully(in, header, headerSize);
                        String why;
                        if (ContainerProbe.isExtendedCode(code)
                                && ContainerProbe.isCsoHeader(headerSize, header)) {
                            why = store.describeCompressedImage(code, uri);
                        } else {
                            why = ContainerProbe.checkDiscHeader(code, header);
                        }
                        if (why != null) {
                            throw new java.io.IOException(
                                    "This image does not match " + names[slot]
                                    + " \u2014 " + ContainerProbe.describeRequiredDisc(code)
                                    + " (" + why + ").");
                        }
                        // The header is already consumed from the stream, so it is written first
                        // and the byte count starts at its size.
                        out.write(header);
                        long copiedBytes = headerSize;
                        store.bytesTotal = store.getContentSize(uri);
                        store.bytesDone = copiedBytes;
                        byte[] buffer = new byte[262144];
                        long[] lastMb = {-1L};
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            out.write(buffer, 0, read);
                            copiedBytes += read;
                            store.bytesDone = copiedBytes;
                            // Progress is reported per whole MiB. Example: at 5,300,000 bytes,
                            // 5,300,000 >> 20 is 5, and the listener is called only when that
                            // number changes.
                            long mb = copiedBytes >> 20;
                            Consumer<String> listener = store.progressListener;
                            if (listener != null && mb != lastMb[0]) {
                                lastMb[0] = mb;
                                listener.accept("Copying into NimbusProjectDBZ: " + mb + " MB");
                            }
                        }
                    }
                }
                // The destination is chosen from the library, slot, game code and display name;
                // moveReplacing puts the staged image over any earlier one.
                File dest = ContainerProbe.romOrDiscDir(store.getLibraryDir(), code, codes[slot],
                        store.queryDisplayName(uri));
                ContainerProbe.moveReplacing(tmpImage, dest);
                ContainerProbe.deleteRecursively(tmpDir);
                // The old saved path is cleared and the pref then points at the library copy; the
                // .uri entry is removed since the link is now a local file.
                store.clearSavedPath(code, dest.getAbsolutePath());
                store.prefs.edit().putString(ContainerProbe.assetFileName(code), dest.getAbsolutePath())
                        .remove(ContainerProbe.assetFileName(code) + ".uri").commit();
                return;
            } catch (Exception e) {
                ContainerProbe.deleteRecursively(tmpDir);
                throw e;
            }
        } else {
            // Folder import: the tree is copied into staging, then texture or pack slots are
            // checked before the move.
            File tmp = store.newIncomingDir();
            try {
                store.copyTreeFolder(uri, DocumentsContract.getTreeDocumentId(uri), tmp, 0);
                if (ContainerProbe.isGbaTextureSlot(code)) {
                    ContainerProbe.validateTextureFolder(tmp);
                } else if (ContainerProbe.isExtendedIndex(code)) {
                    ContainerProbe.checkPackFolder(tmp, code);
                }
            } catch (Exception e) {
                ContainerProbe.deleteRecursively(tmp);
                throw e;
            }
            File dest = ContainerProbe.mediaDirFor(store.getLibraryDir(), code,
                    codes[ContainerProbe.gameIndexForSlot(code)]);
            ContainerProbe.moveReplacing(tmp, dest);
            store.clearSavedPath(code, dest.getAbsolutePath());
            // Keep read access to the picked folder.
            store.context.getContentResolver()
                    .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The tree URI is stored under .uri next to the path, which knownDirs later reads to
            // add that folder to searches.
            store.prefs.edit()
                    .putString(ContainerProbe.assetFileName(code), dest.getAbsolutePath())
                    .putString(ContainerProbe.assetFileName(code) + ".uri", uri.toString())
                    .commit();

        }
    }

    /**
     * Request code for the folder pick in openFolderPicker; onActivityResult sends that result to
     * the pending multi-part archive import.
     */
    private static final int PICK_FOLDER = 14;

    // Picks the importer by content type: split archive, 7z-style source or plain zip source.
    private void handlePickedUri(int slot, Uri uri) throws IOException {
        ContainerProbe store = this.store;
        ContainerProbe.requireSlotAvailable(slot);
        Context context = store.context;
        if (ContainerProbe.isRarUri(context.getContentResolver(), uri, store.queryDisplayName(uri))) {
            // Unlike importPickedUri, this passes true as the last argument of importFromUri.
            store.importFromUri(slot, uri, null, true);
        } else if (ContainerProbe.isSevenZipUri(context.getContentResolver(), uri)) {
            ContainerProbe.requireSlotAvailable(slot);
            try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri);
                 ArchiveReader rar = descriptor == null ? null : Nxi.openSevenZipFd(descriptor.getFd())) {
                if (rar != null) {
                    store.pack7zSource(slot, rar);
                    return;
                }
            }
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                store.extract7zChannel(slot, in.getChannel());
            }
        } else {
            // Anything not recognised as split or 7z-style is treated as a zip source.
            try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri);
                 ArchiveReader zip = descriptor == null ? null : Nxi.openZipFd(descriptor.getFd())) {
                if (zip != null) {
                    store.packZipSource(slot, zip);
                    return;
                }
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                store.unzipStream(slot, in);
            }
        }
    }

    /**
     * Tries the file directly under primary storage, as p.path inside the picked tree's folder,
     * and resolves the first volume from it. needsAllFilesAccess picks the pack import over the
     * disc extraction. An IOException is rethrown; any other failure falls back to importing
     * through the content URI with the tree.
     */
    private void importFromTreeUri(MultiPartRarException p, Uri tree) throws IOException {
        try {
            String docId = DocumentsContract.getTreeDocumentId(tree);
            String primary = primaryPath(docId);
            if (primary != null) {
                File cand = new File(primary, p.path);
                if (cand.isFile() && cand.canRead()) {
                    String vol = Nxi.resolveRarFirstVolume(cand);
                    File volFile = new File(vol);
                    if (p.needsAllFilesAccess) store.importRarPack(p.volumeIndex, volFile, null, null);
                    else store.extractDiscFromRar(p.volumeIndex, volFile, null, null);
                    return;
                }
            }
        } catch (IOException thrown) {
            throw thrown;
        } catch (Exception ignored) {
            // Fall back to importing through the content URI.
        }
        store.importFromUri(p.volumeIndex, p.uri, tree, p.needsAllFilesAccess);
    }

    // Verifies a component package against its manifest, then commits it as the selected component.
    private void installComponent(Uri uri, String expectedKind, String expectedGame) throws IOException, NoSuchAlgorithmException, JSONException {
        // The upload is staged under baseDir with a random name; the finally block deletes it in
        // every case.
        File zipFile = new File(store.baseDir, "incoming-" + UUID.randomUUID() + ".zip");
        File temp = new File(store.baseDir, "stage-" + UUID.randomUUID());
        temp.mkdirs();
        try {
            try (InputStream in = store.context.getContentResolver().openInputStream(uri)) {
                // writeHashed caps the archive at 2147483648 bytes, that is 2 GiB.
                ContainerProbe.writeHashed(in, zipFile, 2147483648L);
            }
            try (ZipFile archive = new ZipFile(zipFile)) {
                ZipEntry manifestEntry = archive.getEntry("component.json");
                if (manifestEntry == null) throw new IOException("Missing component.json");
                JSONObject m;
                try (InputStream manifestIn = archive.getInputStream(manifestEntry)) {
                    // The manifest is read with a 64 KiB bound before parsing.
                    m = new JSONObject(new String(ContainerProbe.readBoundedBytes(65536, manifestIn), StandardCharsets.UTF_8));
                }
                // The manifest must declare schema 1, the expected kind, arm64-v8a and api 1; a
                // core must also name this game.
                if (m.getInt("schema") != 1 || !m.getString("kind").equals(expectedKind) || !m.getString("abi").equals("arm64-v8a") || m.getInt("api") != 1) throw new IOException("Incompatible component type or API");
                if (expectedKind.equals("core") && !expectedGame.equals(m.optString("game"))) throw new IOException("Core is for another game");
                JSONArray files = m.getJSONArray("files");
                HashSet<String> names = new HashSet<>();
                long payloadTotal = 0;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    String path = f.getString("path");
                    // File names must be flat: no slash, no backslash, not "..", and no
                    // duplicates, since names.add returns false for a repeat.
                    if (path.contains("/") || path.contains("\\") || path.equals("..") || !names.add(path)) throw new IOException("Invalid component path");
                    ZipEntry e = archive.getEntry(path);
                    long size = f.getLong("size");
                    // Each file must exist, declare a size from 0 to 1 GiB equal to its zip entry
                    // size, and keep the running total within 2 GiB. Example: three files of 800
                    // MiB pass one by one, but the third raises the total to 2400 MiB and is
                    // rejected.
                    if (e == null || size < 0 || size > 1073741824L || e.getSize() != size
                            || (payloadTotal += size) > 2147483648L) throw new IOException("Invalid component file size");
                    File target = new File(temp, path);
                    String actual;
                    try (InputStream entryInput = archive.getInputStream(e)) {
                        actual = ContainerProbe.writeHashed(entryInput, target, size);
                    }
                    // Written length and SHA-256 must both match the manifest; each file is then
                    // made read-only, and failure to do so aborts.
                    if (target.length() != size || !actual.equals(f.getString("sha256"))) throw new IOException("Component checksum mismatch");
                    if (!target.setReadOnly()) throw new IOException("Cannot protect installed component");
                }
                String library = m.getString("library");
                // The library named in the manifest must be one of the listed files; it is then
                // checked for the kind and game.
                if (!names.contains(library)) throw new IOException("Missing component library");
                ContainerProbe.validateNativeLibrary(new File(temp, library), expectedKind, expectedGame);
                // A host for a game without state support must ship state_layout.android among its
                // files.
                if (expectedKind.equals("host") && !ContainerProbe.hasStateSupport(expectedGame) && !names.contains("state_layout.android")) throw new IOException("Host update must include its save-state layout");
                ZipEntry ticketEntry = archive.getEntry("release.ticket");
                // The release ticket is optional; when present, at most 320 bytes are copied and
                // the signature must check out against the manifest.
                if (ticketEntry != null) {
                    try (InputStream ticketIn = archive.getInputStream(ticketEntry);
                         FileOutputStream out = new FileOutputStream(new File(temp, "release.ticket"))) {
                        out.write(ContainerProbe.readBoundedBytes(320, ticketIn));
                    }
                    if (ReleaseTicket.checkReleaseTicket(temp, m) == null) throw new IOException("Component release signature is invalid");
                }
                // The manifest is stored beside the files as component.json, which
                // buildComponentDetails later reads.
                try (FileOutputStream out = new FileOutputStream(new File(temp, "component.json"))) {
                    out.write(m.toString().getBytes(StandardCharsets.UTF_8));
                }
                File destination = new File(store.baseDir, "installed-" + UUID.randomUUID());
                // After a successful rename the staging folder no longer exists, so the finally
                // block leaves the installed copy alone.
                if (!temp.renameTo(destination)) throw new IOException("Cannot commit component");
                store.selectComponent(expectedKind, expectedGame, new File(destination, library).getAbsolutePath());
            }
        } finally {
            zipFile.delete();
            if (temp.exists()) ContainerProbe.deleteRecursively(temp);
        }
    }

    private void onComponentInstalled() {
        render();
        message("Component installed. It will be used on the next game launch.");
    }

    /**
     * Unlike afterTermsAccepted, this goes through afterTerms, so the age prompt can still come
     * next.
     */
    private void onTermsAccepted(Bundle savedState, boolean checked) {
        termsPending = false;
        afterTerms(savedState, checked);
    }

    private void showGraphicsNoticeIfFront() {
        if (inFront && !isFinishing() && !isDestroyed()) graphicsNotice();
    }

    private void setFindReturn(String p) {
        findReturn = p;
        enterFind(null);
    }

    /**
     * B and Escape cancel the dialog on key up; both key down and key up are consumed so the press
     * does not reach other handlers.
     */
    private static boolean onPadKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean b = keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE;
        if (b && event.getAction() == KeyEvent.ACTION_UP) dialog.cancel();
        return b;
    }

    private void onPickAssetYes(int slot, DialogInterface d, int w) {
        pickAssetWith(slot, true);
    }

    private void onPickAssetNo(int slot, DialogInterface d, int w) {
        pickAssetWith(slot, false);
    }

    /**
     * Runs on io: prepares assets, requires a linked disc, then keeps the lobby's code from reply
     * field 2 for the hostcode page.
     */
    private void prepareHostCode() throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game’s disc first.");
        pendingHostCode = NetworkClient.requestLobby(this, store,
                "makecode", ContainerProbe.gameCodes[selectedGame], "")[2];
    }

    private void showHostCode() {
        page = "hostcode";
        sceneSelection = 0;
        render();
    }

    private void importRarAfterPrompt(MultiPartRarException p) throws IOException {
        store.importFromUri(p.volumeIndex, p.uri, null, p.needsAllFilesAccess);
    }

    /**
     * The pending need is taken and cleared first, so this runs at most once; the title reads
     * Unpacking or Linking by needsAllFilesAccess.
     */
    private void runPendingRarNeed() {
        MultiPartRarException p = pendingRarNeed;
        pendingRarNeed = null;
        if (p != null)
            scouterWork((p.needsAllFilesAccess ? "Unpacking " : "Linking ") + slotName(p.volumeIndex),
                    () -> importRarAfterPrompt(p), new ActivityAction(this, 12));
    }

    /**
     * afterAllFiles is set before settings opens; onResume runs the import only if access was
     * granted by then.
     */
    private void openAllFilesSettings(DialogInterface d, int w) {
        afterAllFiles = this::runPendingRarNeed;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Opens the folder picker at Documents with read and persistable grants; the result arrives
     * under PICK_FOLDER.
     */
    private void openFolderPicker(DialogInterface d, int w) {
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        tree.putExtra("android.provider.extra.INITIAL_URI",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
        startActivityForResult(tree, PICK_FOLDER);
    }

    private void clearPendingRarNeed(DialogInterface d, int w) {
        pendingRarNeed = null;
    }

    /**
     * Runs on io: makes a code, stores it in created[0] for the next step, advertises it, and
     * keeps the advert id and game so cleanupNetwork can withdraw them.
     */
    private void createPublicMatch(String[] created) throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game's disc first.");
        String code = NetworkClient.requestLobby(this, store,
                "makecode", ContainerProbe.gameCodes[selectedGame], "")[2];
        created[0] = code;
        String[] advertised = NetworkClient.requestLobby(this, store,
                "advertise", ContainerProbe.gameCodes[selectedGame], code);
        store.prefs.edit().putString("network.ad", advertised[2])
                .putString("network.game", ContainerProbe.gameCodes[selectedGame]).commit();
    }

    private void waitForPlayersLeave(String[] created) {
        // Renews the advertisement every 15 s while the game runs, up to 120 times,
        // and stops once the lobby answers "1" or a request fails.
        for (int i = 0; i < 120; i++) {
            try {
                Thread.sleep(15_000);
                if (!gameRunning()) break;
                String[] ads = NetworkClient.requestLobby(this, store,
                        "advertise", ContainerProbe.gameCodes[selectedGame], created[0]);
                if ("1".equals(ads[3])) break;
            } catch (Exception ignored) {
                break;
            }
        }
    }

    /**
     * Hosts with the new code, then queues LaunchTask on io with the created array.
     */
    private void onPublicMatchReady(String[] created) {
        launchCode(created[0]);
        io.execute(new LaunchTask(this, created, 1));
    }

    private void onQuickMatchClick() {
        quickMatch();
    }

    /**
     * Clears leftover match, advert and queue state before a new search starts.
     */
    private void prepareQuickMatch() throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game's disc first.");
        cleanupNetwork(true);
    }

    /**
     * A result that arrives after a cancel, an epoch change or while the activity ends is dropped
     * and a cleanup task is queued. The host side launches its code as a quick match; the other
     * side joins with the code in mode 2.
     */
    private void onQuickMatchFound(int epoch, int game, boolean host, String code) {
        if (!searching || epoch != queueEpoch || isFinishing() || isDestroyed()) {
            io.execute(new ActivityAction(this, 14));
            return;
        }
        searching = false;
        selectedGame = game;
        if (host) launchCode(code, true);
        else launch(game, MODE_JOIN, code, true);
    }

    private void onQuickMatchFailed(Exception error) {
        page = "game";
        render();
        message(error.getMessage());
    }

  private static final int MODE_JOIN = 2;

  /**
   * Polls the lobby until a match forms, decides host or guest from the reply, then exchanges a
   * join code and hands it to the UI thread.
   */
  private void matchSearch(String game, int epoch, int gameIndex) {
    // token is cleared once the match is handed to the UI; otherwise the network state is cleaned up
    String token="";
    try {
      ContainerProbe probe=store;
      String action="queue";
      String[] queued;
      // The first request is "queue", later ones "poll" once a second. The loop ends when the
      // search is cancelled, the epoch changes, or reply field 2 is no longer "0"; field 3 holds
      // the match token.
      while(true) {
        queued=NetworkClient.requestLobby(this,probe,action,game,"");
        if(!searching||epoch!=queueEpoch||!"0".equals(queued[2])) {token=queued[3];break;}
        Thread.sleep(1000);probe=store;action="poll";
      }
      // A real token is stored as network.match so cleanupNetwork can report or abort that match
      // later.
      if(!token.isEmpty() && !"0".equals(token)) {
        store.prefs.edit().putString("network.match",token).putString("network.game",game).commit();
      }
      if(!searching||epoch!=queueEpoch) return;
      String handoff="";
      // Reply field 4 equal to "0" makes this device the host.
      boolean host="0".equals(queued[4]);
      if(host) {
        // The host makes a join code and posts it to the match as "token\tcode".
        String code=NetworkClient.requestLobby(this,store,"makecode",game,"")[2];
        NetworkClient.requestLobby(this,store,"code",game,token+"\t"+code);handoff=code;
      } else {
        String token2=token;
        // The guest asks for the match every second until field 3 carries the host's code; a
        // non-zero field 2 with no code means the match ended.
        while(searching&&epoch==queueEpoch) {
          String seat[]=NetworkClient.requestLobby(this,store,"match",game,token2);
          if(!seat[3].isEmpty()){handoff=seat[3];break;}
          if(!"0".equals(seat[2]))throw new IOException("Match ended before it started");
          Thread.sleep(1000);
        }
      }
      // A cancelled search or an empty code returns here with token still set, so the finally
      // block cleans up.
      if(!searching||epoch!=queueEpoch||handoff.isEmpty()) return;
      String finalToken2 = handoff; boolean finalHost = host;
      // token becomes null once the UI has the match, so the finally block skips cleanup for a
      // live match.
      runOnUiThread(()->onQuickMatchFound(epoch,gameIndex,finalHost,finalToken2));token=null;
    } catch(Exception exception) {
      // Errors are shown only for the current epoch; an older search fails quietly.
      if(epoch==queueEpoch){searching=false;runOnUiThread(new DispatchTask2(this,exception,3));}
    } finally {if(token!=null){try{cleanupNetwork(true);}catch(Exception ignored){}}}
  }

  /**
   * The epoch and game index are captured now, so a later change of selectedGame does not alter
   * the running search.
   */
  private void startMatchQueue() {
    searching=true;final int epoch=++queueEpoch,gameIndex=selectedGame;
    final String game=ContainerProbe.gameCodes[gameIndex];
    page="queue";sceneSelection=0;render();
    io.execute(new DispatchTask(this,game,epoch,gameIndex));
  }

  /**
   * Rows start at reply index 2 as "id\tlabel"; blank rows are skipped. Example: reply [a, b,
   * "r1\tHost", ""] gives ids [r1] and labels [Host].
   */
  private void refreshQuickLobby() throws IOException,NoSuchAlgorithmException,JSONException {
    store.prepareAssets();String[] lobby=NetworkClient.requestLobby(this,store,"list",ContainerProbe.gameCodes[selectedGame],"");java.util.ArrayList<String>ids=new java.util.ArrayList<>(),labels=new java.util.ArrayList<>();
    for(int index=2;index<lobby.length;index++) if(!lobby[index].isEmpty()){String[]row=lobby[index].split("\\t");ids.add(row[0]);labels.add(row[1]);}
    roomIds=ids.toArray(new String[0]);roomLabels=labels.toArray(new String[0]);
  }

  private void openQuickLobby(){page="matches";sceneSelection=0;render();}
  /**
   * Passes seconds + 1 as the poll count, moving refreshRunning one step closer to its limit of
   * 10.
   */
  private void refreshRunningLater(int seconds){refreshRunning(seconds+1);}

  private void countRelinked(int[]count){count[0]=store.relinkAvailable(false);}
  /**
   * The text uses "link" for one and "links" otherwise; zero gives the nothing-to-restore text.
   */
  private void showRestoreResult(int[] count){render();UiView.uiMapRefresh();message(count[0]>0?count[0]+" link"+(count[0]==1?"":"s")+" restored from the project folder.":"Nothing to restore: the folder has no unlinked files.");}

  private void activityResultFinished(){render();UiView.uiMapRefresh();}

  private void setScouterOn(String title,String path){
    SceneView.setScouter(true,store.bytesDone,store.bytesTotal,title.toUpperCase(java.util.Locale.ROOT),path);
  }

  private void postCallback(String title,String path){
    runOnUiThread(new CallbackTask(this,title,path,2));
  }

  /**
   * Clears busy and keep-screen-on and hides the scouter. A pending multi-part archive wins over
   * an error, and an error over the done step, so done runs only on clean success.
   */
  void finishScouterWork(MultiPartRarException pack,String error,Runnable action){
    busy=false;getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    SceneView.setScouter(false,0,-1,"","");
    if(pack!=null)promptRarFolder(pack);else if(error!=null)message(error);else action.run();
  }

  /**
   * MultiPartRarException is caught before Exception so it opens the folder prompt instead of an
   * error text; a null message falls back to toString.
   */
  private void runScouterTask(ThrowingTask work,Runnable after){
    MultiPartRarException pack=null;String error=null;
    try{work.run();}
    catch(MultiPartRarException missingPack){pack=missingPack;}
    catch(Exception failure){error=failure.getMessage()!=null?failure.getMessage():failure.toString();}
    final MultiPartRarException finalPack=pack;final String finalError=error;
    runOnUiThread(new ProgressPoller(this,finalPack,finalError,after,3));
  }

  // servers without a measured latency sort last
  private int compareLatency(Integer first,Integer second){
    // A negative latency counts as Integer.MAX_VALUE, so unmeasured relays sort last. Example: 40
    // ms and -1 compare as 40 against MAX_VALUE, and the 40 ms relay comes first.
    int firstMs = latencyMs[first]<0?Integer.MAX_VALUE:latencyMs[first], secondMs = latencyMs[second]>=0?latencyMs[second]:Integer.MAX_VALUE;
    return Integer.compare(firstMs,secondMs);
  }

  private void joinWithText(int game,EditText input,DialogInterface sourceDialog,int which){
    launch(game,MODE_JOIN,input.getText().toString().trim());
  }

  /**
   * Item 2 opens a join-code dialog; items 0, 1 and 3 launch directly in that mode.
   */
  private void onPlayChoice(int game,DialogInterface sourceDialog,int which){
    if(which==2){EditText input=new EditText(this);input.setSingleLine();input.setHint("Join code or address:port/token");padBuilder(this).setTitle("Join game").setView(input).setPositiveButton("Join",(dialog,inner)->joinWithText(game,input,dialog,inner)).setNegativeButton("Cancel",null).show();}
    else launch(game,which,"");
  }

  /**
   * Runs on io. Each entry is "game\ttype\tpath", split into three so a path may contain tabs;
   * "WAIT" sleeps 200 ms and polls again, and null ends the loop. A failed import reports false
   * with the entry's game.
   */
  private void findImportLoop() throws InterruptedException{
    String import_;
    while((import_=SceneView.findNextImport())!=null){
      if(import_.equals("WAIT")){Thread.sleep(200);continue;}
      String[] parts=import_.split("\t",3);int game=Integer.parseInt(parts[0]),type=Integer.parseInt(parts[1]);
      try{String[] result=store.importFile(game,type,new java.io.File(parts[2])).split("\t",2);SceneView.findImportDone(true,Integer.parseInt(result[0]),result[1]);}catch(Exception error){SceneView.findImportDone(false,game,"");}
    }
  }

  /**
   * Copies legacy links that point outside the library into it, checks them, and repoints the
   * prefs. The .migrated-1 marker is written only once every link has moved, so failures are
   * retried on the next start.
   */
  private void startUpMigration() throws IOException{
    store.cleanUpStaleFiles();java.io.File library=store.getLibraryDir();ContainerProbe.createFolderLayout(library);java.io.File marker=new java.io.File(library,".migrated-1");
    if(!marker.exists()){
      // counts links that could not be moved; the marker is only written when none are left
      int remaining=0;
      // All 36 slots are checked; slots for which isIndex28 is true are skipped.
      for(int target=0;target<36;target++){
        if(ContainerProbe.isIndex28(target))continue;String legacy=store.prefs.getString(ContainerProbe.assetFileName(target),"");
        // Empty links, baked links and links already inside the library are skipped. The prefix
        // includes the separator, so /a/lib2/x is not taken as inside /a/lib.
        if(legacy.isEmpty()||legacy.equals(store.getBakedLinkPath(target))||legacy.startsWith(library.getAbsolutePath()+java.io.File.separator))continue;
        int game=ContainerProbe.gameIndexForSlot(target);boolean moved;
        try{
          if(ContainerProbe.isCoreIndex(target)){
            java.io.File scratch=store.newIncomingDir();java.io.File work = new java.io.File(scratch,"image");String originalName;
            try{
              // Content URIs are streamed with MiB progress into the scratch image; plain paths
              // are copied as files.
              if(legacy.startsWith("content:")){Uri source=Uri.parse(legacy);originalName=store.queryDisplayName(source);try(java.io.InputStream in=store.context.getContentResolver().openInputStream(source);java.io.OutputStream out=new java.io.BufferedOutputStream(new java.io.FileOutputStream(work),1024*1024)){byte[] buffer=new byte[256*1024];int read;long progressStep=-1;store.bytesTotal=store.getContentSize(source);long copied=0;store.bytesDone=0;while((read=in.read(buffer))!=-1){out.write(buffer,0,read);copied+=read;store.bytesDone=copied;long progress=copied>>20;Consumer listener=store.progressListener;if(listener!=null&&progress!=progressStep){progressStep=progress;listener.accept("Moving "+ContainerProbe.gameNames[game]+" into NimbusProjectDBZ: "+progress+" MB");}}}}
              else{java.io.File original=new java.io.File(legacy);originalName=original.getName();ContainerProbe.copyFile(original,work);}
              // describeDiscImage returns non-null for an image that no longer fits the slot; the
              // catch then removes scratch and the link counts as not moved.
              String proof=ContainerProbe.describeDiscImage(target,ContainerProbe.readHeader(work,ContainerProbe.getHeaderSize(target)),work);
              if(proof!=null)throw new IOException("link no longer matches");java.io.File image=ContainerProbe.romOrDiscDir(library,target,ContainerProbe.gameCodes[game],originalName);ContainerProbe.moveReplacing(work,image);ContainerProbe.deleteRecursively(scratch);store.clearSavedPath(target,image.getAbsolutePath());store.prefs.edit().putString(ContainerProbe.assetFileName(target),image.getAbsolutePath()).remove(ContainerProbe.assetFileName(target)+".uri").commit();moved=true;
            }catch(Exception imageError){try{ContainerProbe.deleteRecursively(scratch);}catch(Exception ignored){}throw imageError;}
          } else{
            java.io.File scratch=store.newIncomingDir();
            try{
              Consumer listener=store.progressListener;
              if(listener!=null)listener.accept("Moving the "+ContainerProbe.gameNames[game]+" pack into NimbusProjectDBZ…");
              // Pack folders are copied, checked like a folder import, moved into the library and
              // repointed.
              ContainerProbe.copyDirectory(new java.io.File(legacy),scratch);if(ContainerProbe.isGbaTextureSlot(target))ContainerProbe.validateTextureFolder(scratch);else if(ContainerProbe.isExtendedIndex(target))ContainerProbe.checkPackFolder(scratch,target);java.io.File directory=ContainerProbe.mediaDirFor(library,target,ContainerProbe.gameCodes[game]);ContainerProbe.moveReplacing(scratch,directory);store.clearSavedPath(target,directory.getAbsolutePath());store.prefs.edit().putString(ContainerProbe.assetFileName(target),directory.getAbsolutePath()).commit();moved=true;
            }catch(Exception directoryError){try{ContainerProbe.deleteRecursively(scratch);}catch(Exception ignored){}throw directoryError;}
          }
        }catch(Exception ignored){moved=false;}
        // Any failure only raises remaining; the old link stays as it was.
        if(!moved)remaining++;
      }
      // The marker holds a single byte; its presence is all that is checked.
      if(remaining==0)try(java.io.FileOutputStream out=new java.io.FileOutputStream(marker)){out.write(1);}
    }
    // After the move, available files are relinked, saves are exported and the vault round starts.
    store.relinkAvailable(false);store.exportSavesAndMigrate();vaultGate();
  }

  /**
   * Removes prefs for links whose stored image fails isStoredImageValid, relinks from the library
   * when any were removed, then exports saves and starts the vault round.
   */
  private void startUpCleanup(){
    store.cleanUpStaleFiles();
    int removed=0;
    for(int target=0;target<36;target++){
      if(!store.hasSavedPath(target))continue;
      if(!store.isStoredImageValid(target)){store.prefs.edit().remove(ContainerProbe.assetFileName(target)).remove(ContainerProbe.assetFileName(target)+".uri").commit();removed++;}
    }
    if(removed>0)store.relinkAvailable(true);
    if(removed>0)runOnUiThread(new ActivityAction(this,12));
    store.exportSavesAndMigrate();vaultGate();
  }

  /**
   * Without the migration marker the move runs behind the scouter; otherwise a task goes to io
   * directly.
   */
  private void startUpScouter(){
    java.io.File marker=new java.io.File(store.getLibraryDir(),".migrated-1");
    if(!marker.exists())scouterWork("Moving links into NimbusProjectDBZ",new BackgroundTask(this,6),new ActivityAction(this,12));
    else io.execute(new ActivityAction(this,13));
  }

  /**
   * Reply fields from index 2 give one value per relay. An empty value leaves -1 and a blank
   * label; "-1" gives -1 and OFFLINE; any other value is parsed and truncated. Example: "37.8"
   * becomes 37 ms with the label "37.8 MS".
   */
  private void pingServers() throws IOException,NoSuchAlgorithmException,JSONException {
    store.prepareAssets();String[] lobby=NetworkClient.requestLobby(this,store,"ping",ContainerProbe.gameCodes[selectedGame],"");
    for(int index=0;index<22;index++){
      String value=index+2<lobby.length?lobby[index+2]:"";if(value==null)value="";latencyMs[index]=value.isEmpty()||value.equals("-1")?-1:(int)Double.parseDouble(value);
      latency[index]=value.isEmpty()?"":(latencyMs[index]<0?"OFFLINE":value+" MS");
    }
  }

  /**
   * Item 0 means two players, so which + 2 is the seat count; it is saved to np_seats and a LAN
   * host (mode 3) starts.
   */
  private void setSeatsAndLaunch(DialogInterface dialog,int which){hostSeats=which+2;store.prefs.edit().putInt("np_seats",hostSeats).commit();launch(selectedGame,3,"");}

  /**
   * Selects the bundled core, host and renderer for the selected game in that order; the first
   * IOException stops the rest and is rethrown unchecked.
   */
  private void prepareComponents() {
    for(String component:new String[]{"core","host","renderer"}) {
      try{store.selectComponent(component,ContainerProbe.gameCodes[selectedGame],"");}
      catch(IOException error){throw new IllegalStateException(error.getMessage(),error);}
    }
  }

  private void announceComponents(){message("Bundled components selected for the next launch.");}

  /**
   * Reply field 2 of the lobby's "join" answer is the code the next step launches with.
   */
  private void joinRoom(String[] handoff,String room) throws IOException,NoSuchAlgorithmException,JSONException {
    handoff[0]=NetworkClient.requestLobby(this,store,"join",ContainerProbe.gameCodes[selectedGame],room)[2];
  }

  private void launchJoined(String[] handoff){launch(selectedGame,MODE_JOIN,handoff[0]);}

  /**
   * Removes the link and its .uri and sets unlinked.<slot>, then renders.
   */
  private void clearLinkChoice(int target,DialogInterface dialog,int which) {
    store.prefs.edit().remove(ContainerProbe.assetFileName(target)).remove(ContainerProbe.assetFileName(target)+".uri").putBoolean("unlinked."+target,true).commit();render();
  }

  private void vaultCheckRun(java.util.ArrayList<String[]>findings,boolean cancelled){vaultStep(findings,0,cancelled);}

  /**
   * Successful or not, the round moves on to the next finding.
   */
  private void afterVaultItem(String error,java.util.ArrayList<String[]>findings,int nextIndex,boolean cancelled){
    if(error==null)toast("Saved game used",true);else message(error);vaultStep(findings,nextIndex+1,cancelled);
  }

  /**
   * Applies vaultItem after a reset; the result lands in vaultError for the UI step that reads it.
   */
  private void vaultPrompt(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled){
    store.getSaveVault().reset();
    vaultError=store.getSaveVault().apply(vaultItem);
    runOnUiThread(new LauncherTask3(this,findings,index,cancelled,0));
  }

  private void vaultPromptYes(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new LauncherTask3(this,findings,index,cancelled,1));
  }

  /**
   * Drains the declines queue only once SaveVault.loaded is true; until then refusals wait in the
   * queue.
   */
  private void vaultSync(LauncherBase launching){
    SaveVault vault=store.getSaveVault();
    synchronized(vault){
      synchronized(vault){
        if(SaveVault.loaded){
          for(String[] refused;(refused=vaultDeclines.poll())!=null;)vault.decline(refused);
        }
      }
    }
  }

  /**
   * NEVER: the finding joins vaultDeclines for vaultSync, a task goes to io, and the next finding
   * is asked.
   */
  private void vaultContinue(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    vaultDeclines.add(vaultItem);
    io.execute(new ActivityAction(this,0));
    vaultStep(findings,index+1,cancelled);
  }

  /**
   * NOT NOW: only the in-memory vaultNotNow set records it, so it comes back after a restart.
   */
  private void vaultContinueAlt(LauncherBase launching,java.util.ArrayList<String[]>findings,int index,boolean cancelled,DialogInterface dialog,int which){
    vaultNotNow.add(vaultItem[0]+"/"+vaultItem[1]);
    io.execute(new ActivityAction(this,0));
    vaultStep(findings,index+1,cancelled);
  }

  /**
   * An empty message means every chosen save was restored; the round then moves to index 1, the
   * shared-folder findings.
   */
  private void vaultDone(String message,int count,java.util.ArrayList<String[]>findings,boolean cancelled){
    toast(count+(message.isEmpty()?" saved game"+(count==1?"":"s")+" restored":" restored, some could not be used"),message.isEmpty());if(!message.isEmpty())message(message);vaultStep(findings,1,cancelled);
  }

  /**
   * Runs on io: applies each finding after a reset, counts successes and joins error texts by
   * newline, then stores the count in vaultRestored for the UI step.
   */
  private void vaultRunNext(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings0,boolean cancelled){
    Iterator<?> iterator=queue.iterator();
    int count=0;String errors="";
    while(iterator.hasNext()){
      String[] finding=(String[])iterator.next();
      store.getSaveVault().reset();
      String error=store.getSaveVault().apply(finding);if(error==null)count++;else errors+=(errors.isEmpty()?"":"\n")+error;
    }
    vaultRestored=count;
    runOnUiThread(new LaunchTask2(this,errors,findings0,cancelled));
  }

  private void vaultRunNextAsync(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings1,boolean cancelled,DialogInterface dialog,int which){
    io.execute(new LaunchTask2(this,queue,findings1,cancelled));
  }

  /**
   * NOT NOW on the RESTORE prompt: each listed finding is remembered for this run and the round
   * moves on to the shared findings.
   */
  private void vaultAfterRun(java.util.ArrayList<?>queue,java.util.ArrayList<String[]>findings2,boolean cancelled,DialogInterface dialog,int which){
    Iterator<?> iterator=queue.iterator();
    while(iterator.hasNext()){
      String[] finding=(String[])iterator.next();
      vaultNotNow.add(finding[0]+"/"+finding[1]);
    }
    vaultStep(findings2,1,cancelled);
  }

  private void openAllFilesSettings(Runnable onceGranted,DialogInterface dialog,int which){afterAllFiles=onceGranted;try{startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,Uri.parse("package:"+getPackageName())));}catch(Exception ignored){startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));}}

  private static void setDialogMessage(ProgressDialog dialog, String text) {
    dialog.setMessage(text);
  }

    private void postWorkMessage(final ProgressDialog dialog, final String message) {
        runOnUiThread(new DispatchTask2(dialog, message, 2));
    }

    /**
     * Clears busy before dismissing; an error message replaces the done step.
     */
    void finishWork(final ProgressDialog dialog, final String error, final Runnable onDone) {
        busy = false;
        dialog.dismiss();
        if (error != null) {
            message(error);
        } else {
            onDone.run();
        }
    }

    /**
     * Runs on io; the message falls back to toString when null, and the result is posted to the UI
     * thread.
     */
    void runWorkTask(final ThrowingTask work, final ProgressDialog dialog, final Runnable onDone) {
        String error;
        try {
            work.run();
            error = null;
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        runOnUiThread(new ProgressPoller(this, dialog, error, onDone, 2));
    }

    public static void runScouterWork(LauncherActivity activity, final MultiPartRarException err, final String title, final Runnable retried) {
        activity.finishScouterWork(err, title, retried);
    }

    public static void launchCodeFrom(LauncherActivity activity, int seats, boolean quickVersus, String code, boolean matched) {
        activity.startGame(code, quickVersus, matched, seats);
    }

    public static void onComponentDetailsConfirm(LauncherActivity activity, ArrayList items, String gameId, DialogInterface dialog, int which) {
        activity.onRollbackComponentChosen(items, gameId, dialog, which);
    }

    /**
     * Despite its name, opens the rollback choice list.
     */
    public static void onComponentDetailsCancel(LauncherActivity activity, String label, DialogInterface dialog, int which) {
        activity.showRollbackChoices(label, dialog, which);
    }

    /**
     * Pages that no longer exist as screens fold into home or game, so saved state naming them
     * still opens a valid page.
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

    public static void relaunch(LauncherActivity activity, int gameIndex, int launchMode, String peer, boolean freeplay, boolean memoryCard) {
        activity.relaunch(gameIndex, launchMode, peer, freeplay, memoryCard);
    }

    /**
     * Shows its text argument as a long toast.
     */
    public static void afterCleanupNetwork(LauncherActivity activity, String gameId) {
        activity.showCleanupToast(gameId);
    }

    public static void applyRestoredLinks(LauncherActivity activity, int[] counts) {
        activity.showRestoreResult(counts);
    }

    public static AlertDialog.Builder padBuilder(Context context) {
        AlertDialog.Builder builder = new TrackedDialogBuilder(context);
        builder.setOnKeyListener(new KeyDismissListener());
        return builder;
    }

    /**
     * Maps a primary-volume document id to a path. Example: "primary:Download/x" gives
     * "/storage/emulated/0/Download/x"; any other volume gives null.
     */
    public static String primaryPath(String storageUri) {
        return storageUri != null && storageUri.startsWith("primary:") ? "/storage/emulated/0/" + storageUri.substring(8) : null;
    }

    /**
     * Reads out/netplay.status, then user/netplay.status, under the storage root. A file counts
     * only if its match id matches, outcome is 1 to 3, field is a positive number and the hash is
     * 16 lower-case hex digits other than all zeros; the first such file gives the result,
     * otherwise null.
     */
    private static JSONObject ps2MatchResult(java.io.File storage, String discId, String matchId) {
        String[] status_paths = {"out/netplay.status", "user/netplay.status"};
        for (String status_path : status_paths) {
            java.io.File status = new java.io.File(storage, status_path);
            if (status.isFile()) {
                try (java.io.FileInputStream s = new java.io.FileInputStream(status)) {
                    String matchId2 = "", outcome = "";
                    String field = "";
                    String ramHash = "";
                    for (String ln : new String(ContainerProbe.readBoundedBytes(65536, s), java.nio.charset.StandardCharsets.UTF_8).split("\\r?\\n")) {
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
                    if (!matchId.equals(matchId2) || !outcome.matches("[1-3]") || !field.matches("[0-9]+") || !ramHash.matches("[0-9a-f]{16}") || "0000000000000000".equals(ramHash)) {
                        continue;
                    }
                    long f = Long.parseLong(field);
                    if (f <= 0) {
                        continue;
                    }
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
        activity.postCallback(lead, label);
    }

    public static void onActivityResultDone(LauncherActivity activity) {
        activity.activityResultFinished();
    }

    /**
     * Opens the folder picker, whatever its name suggests.
     */
    public static void onPromptRarFolderAnswer(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.openFolderPicker(dialog, which);
    }

    /**
     * Runs the link migration.
     */
    public static void runStartUp(LauncherActivity activity) throws IOException {
        activity.startUpMigration();
    }

    public static void quickMatchWithEpoch(LauncherActivity activity, String game, int epoch, int gameIndex) {
        activity.matchSearch(game, epoch, gameIndex);
    }

    public static void showWorkProgress(ProgressDialog dialog, String message) {
        setDialogMessage(dialog, message);
    }

    public static void onCreateStartUp(LauncherActivity activity, Bundle savedInstanceState, boolean terms) {
        activity.onTermsAccepted(savedInstanceState, terms);
    }

    /**
     * Launches a join with handoff[0] in mode 2.
     */
    public static void uiActivateStep(LauncherActivity activity, String[] arguments) {
        activity.launchJoined(arguments);
    }

    public static void promptRarFolderStep(LauncherActivity activity) {
        activity.runPendingRarNeed();
    }

    public static void pickAssetStep(LauncherActivity activity, int which, DialogInterface dialog, int item) {
        activity.onPickAssetYes(which, dialog, item);
    }

    /**
     * Applies vaultItem; the fields list is passed on for the next step.
     */
    public static void vaultStepFrom(LauncherActivity activity, ArrayList fields, int index, boolean forward) {
        activity.vaultPrompt(null, fields, index, forward);
    }

    public static void publicMatchStep(LauncherActivity activity, String[] queries) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.createPublicMatch(queries);
    }

    public static void onCanStartGameConfirm(LauncherActivity activity, Runnable afterClose, DialogInterface dialog, int which) {
        activity.onEndRunningGameChosen(afterClose, dialog, which);
    }

    public static void cancelSearchStep(LauncherActivity activity) {
        activity.cancelSearchCleanup();
    }

    public static void componentsStep(LauncherActivity activity) {
        activity.returnHomeFromComponents();
    }

    public static void quickMatchStart(LauncherActivity activity) {
        activity.onQuickMatchClick();
    }

    public static void vaultSync(LauncherActivity activity) {
        activity.vaultSync((LauncherBase) null);
    }

    public static void startMatchQueue(LauncherActivity activity) {
        activity.startMatchQueue();
    }

    public static void onComponentInstalled(LauncherActivity activity) {
        activity.onComponentInstalled();
    }

    public static void openQuickLobby(LauncherActivity activity) {
        activity.openQuickLobby();
    }

    public static void showGraphicsNoticeIfFront(LauncherActivity activity) {
        activity.showGraphicsNoticeIfFront();
    }

    public static void startUpScouter(LauncherActivity activity) {
        activity.startUpScouter();
    }

    public static void announceComponents(LauncherActivity activity) {
        activity.announceComponents();
    }

    public static void openFindFromFiles(LauncherActivity activity) {
        activity.openFindFromFiles();
    }

    public static void showHostCode(LauncherActivity activity) {
        activity.showHostCode();
    }

    public static void startUpCleanup(LauncherActivity activity) {
        activity.startUpCleanup();
    }

    public static void prepareQuickMatch(LauncherActivity activity) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        activity.prepareQuickMatch();
    }

    public static void refreshQuickLobby(LauncherActivity activity) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.refreshQuickLobby();
    }

    public static void findImportLoop(LauncherActivity activity) throws InterruptedException {
        activity.findImportLoop();
    }

    public static void prepareComponents(LauncherActivity activity) {
        activity.prepareComponents();
    }

    public static void prepareHostCode(LauncherActivity activity) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.prepareHostCode();
    }

    public static void pingServers(LauncherActivity activity) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.pingServers();
    }

    public static void clearLinkChoice(LauncherActivity activity, int target, DialogInterface dialog, int which) {
        activity.clearLinkChoice(target, dialog, which);
    }

    public static void onPickAssetNo(LauncherActivity activity, int slot, DialogInterface dialog, int which) {
        activity.onPickAssetNo(slot, dialog, which);
    }

    public static void onPlayChoice(LauncherActivity activity, int game, DialogInterface dialog, int which) {
        activity.onPlayChoice(game, dialog, which);
    }

    public static void openComponentPicker(LauncherActivity activity, String kind) {
        activity.pickComponentFile(kind);
    }

    public static void selectBundledComponent(LauncherActivity activity, String part) {
        activity.selectBundledComponent(part);
    }

    /**
     * Sets the find page's return target and opens find.
     */
    public static void handleAction(LauncherActivity activity, String page) {
        activity.setFindReturn(page);
    }

    /**
     * Turns the scouter display on with the title and path.
     */
    public static void scouterWorkDone(LauncherActivity activity, String title, String path) {
        activity.setScouterOn(title, path);
    }

    public static void showComponentDetails(LauncherActivity activity, String[] details, String game) {
        activity.showComponentDetails(details, game);
    }

    public static void runScouterWork(LauncherActivity activity, ThrowingTask work, Runnable after) {
        activity.runScouterTask(work, after);
    }

    public static void firstAccessRun(LauncherActivity activity, Runnable then, DialogInterface dialog, int which) {
        activity.firstAccessRun(then, dialog, which);
    }

    public static void runWithAllFiles(LauncherActivity activity, Runnable then, DialogInterface dialog, int which) {
        activity.openAllFilesSettings(then, dialog, which);
    }

    public static void runWork(LauncherActivity activity, ProgressDialog dialog, String message) {
        activity.postWorkMessage(dialog, message);
    }

    public static boolean onPadBuilderKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return onPadKey(dialog, keyCode, event);
    }

    /**
     * Hosts with created[0] and queues the follow-up task.
     */
    public static void handleLaunchArgs(LauncherActivity activity, String[] created) {
        activity.onPublicMatchReady(created);
    }

    /**
     * Runs the advert-renewal loop for created[0].
     */
    public static void processLaunchArgs(LauncherActivity activity, String[] created) {
        activity.waitForPlayersLeave(created);
    }

    public static void applyLaunchArgs(LauncherActivity activity, String[] handoff) {
        activity.launchJoined(handoff);
    }

    public static void vaultStepLists(LauncherActivity activity, ArrayList queue, ArrayList findings, boolean cancelled) {
        activity.vaultRunNext(queue, findings, cancelled);
    }

    public static void vaultStepFor(LauncherActivity activity, String message, ArrayList findings, boolean cancelled) {
        activity.vaultDone(message, activity.vaultRestored, findings, cancelled);
    }

    /**
     * Sets the seat count from the chosen item and starts a LAN host.
     */
    public static void uiActivateCancel(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.setSeatsAndLaunch(dialog, which);
    }

    public static void rarFolderAnswer(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.openAllFilesSettings(dialog, which);
    }

    public static void rarPromptCancel(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.clearPendingRarNeed(dialog, which);
    }

    public static void canStartGameChoice(LauncherActivity activity, DialogInterface dialog, int which) {
        activity.onResumeGameChosen(dialog, which);
    }

    public static void launchGame(LauncherActivity activity, int game, int mode, String joinCode, boolean quickVersus, boolean matched) {
        activity.startGameActivity(game, quickVersus, mode, joinCode, matched);
    }

    public static void relaunchRoom(LauncherActivity activity, int code, boolean create, String host, boolean publish) {
        activity.relaunchRoom(code, create, host, publish);
    }

    public static void describeComponents(LauncherActivity activity, String[] out, String game) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        activity.buildComponentDetails(out, game);
    }

    public static void uiActivateWith(LauncherActivity activity, String[] handoff, String room) throws IOException, NoSuchAlgorithmException, JSONException {
        activity.joinRoom(handoff, room);
    }

    /**
     * Imports a multi-part archive from the picked tree.
     */
    public static void importVaultUri(LauncherActivity activity, MultiPartRarException need, Uri tree) throws IOException {
        activity.importFromTreeUri(need, tree);
    }

    public static void vaultStepError(LauncherActivity activity, ArrayList findings, int index, boolean cancelled) {
        activity.afterVaultItem(activity.vaultError, findings, index, cancelled);
    }

    public static void launchWithCode(LauncherActivity activity, String code, boolean match, int game) {
        activity.launchCodeAgain(code, match, game);
    }

    public static void onListDialogClick(LauncherActivity activity, ArrayList queue, ArrayList findings, boolean cancelled, DialogInterface dialog, int which) {
        activity.vaultRunNextAsync(queue, findings, cancelled, dialog, which);
    }

    public static void onListDialogChoice(LauncherActivity activity, ArrayList queue, ArrayList findings, boolean cancelled, DialogInterface dialog, int which) {
        activity.vaultAfterRun(queue, findings, cancelled, dialog, which);
    }

    public static void importPickedUri(LauncherActivity activity, int slot, Uri uri) throws IOException, NoSuchAlgorithmException {
        activity.importPickedUri(slot, uri);
    }

    public static void handlePickedUri(LauncherActivity activity, int slot, Uri uri) throws IOException {
        activity.handlePickedUri(slot, uri);
    }

    public static void runAfterClick(Runnable next, DialogInterface dialog, int which) {
        runAfterFirstAccessDeclined(next, dialog, which);
    }

    public static void countRelinked(LauncherActivity activity, int[] count) {
        activity.countRelinked(count);
    }

    public static void importRarAfterPrompt(LauncherActivity activity, MultiPartRarException need) throws IOException {
        activity.importRarAfterPrompt(need);
    }

    public static void joinDialogOk(LauncherActivity activity, EditText code, DialogInterface dialog, int which) {
        activity.joinFromDialog(code, dialog, which);
    }

    public static void afterTermsAccepted(LauncherActivity activity, Bundle bundle, boolean termsReady) {
        activity.afterTermsAccepted(bundle, termsReady);
    }

    public static void onQuickMatchError(LauncherActivity activity, Exception error) {
        activity.onQuickMatchFailed(error);
    }

    public static void refreshRunningLater(LauncherActivity activity, int seconds) {
        activity.refreshRunningLater(seconds);
    }

    /**
     * A negative readOnlineAllowed result puts startUp behind the askBirthYear prompt;
     * termsPending stays true meanwhile, so game starts are refused.
     */
    public void afterTerms(Bundle saved, boolean alive) {
        if (LaunchConfig.readOnlineAllowed(this) < 0) {
            termsPending = true;
            page = normalizePage("home");
            render();
            LaunchConfig.askBirthYear(this, new DialogTask(this, saved, alive, 1));
        } else {
            startUp(saved, alive);
        }
    }

    /**
     * isExternalStorageManager sits in a try so a platform without it leaves false. When the
     * storage root exists, the write probe alone decides, even if the manager flag said yes.
     */
    public boolean allFilesGranted() {
        boolean everything = false;
        try {
            everything = Environment.isExternalStorageManager();
        } catch (Throwable ignored) {
        }
        java.io.File storage = Environment.getExternalStorageDirectory();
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
        return writable;
    }

    public String appVersionLabel() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName.toUpperCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return "NIMBUS";
        }
    }

    /**
     * On subpages with history, Back peeks rather than pops: render then sees the page equal to
     * the top and pops it, because backing is set. The game index is restored only if it is in
     * range.
     */
    public void back() {
        if (searching) {
            cancelSearch();
        }
        // The find page uses history only when no search is running and no summary is shown; those
        // states are handled in the switch below.
        if ((page.equals("game") || page.equals("map") || page.equals("servers") || page.equals("components") || page.equals("hostcode") || page.equals("queue") || page.equals("matches") || (page.equals("find") && SceneView.findState()[0] != 1 && SceneView.findState()[5] != 1)) && !backStack.isEmpty()) {
            page = backStack.peek();
            Integer n = backGames.peek();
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
                // A shown summary is closed and Back continues; a running search is only stopped
                // and the page stays.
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
                // A second Back on home within 2500 ms leaves; the first shows a hint and records
                // the time.
                long now = SystemClock.uptimeMillis();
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
            onButtonClick(run, v);
        });
        b.setMinHeight(dp(42));
        return b;
    }

    public boolean canStartGame() {
        return canStartGame(null);
    }

    /**
     * Checks run in order: terms, walker mode, then a running game. With a game running it asks to
     * end it and returns false; afterClose reruns the caller once the game has ended.
     */
    public boolean canStartGame(final Runnable afterClose) {
        if (termsPending || !LaunchConfig.hasAcceptedCurrentTerms(this)) {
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
        String name = running >= 0 && running < 16 ? ContainerProbe.gameNames[running] : "the running game";
        AlertDialog confirm = LauncherActivity.padBuilder(this).setTitle("End " + name + "?").setMessage("Anything since your last save in " + name + " is lost." + (afterClose != null ? " Then the new game starts." : "") + " Component changes apply to the next launch.").setPositiveButton("End and play", new ClickTask(this, afterClose, 0)).setNegativeButton("Go back", new LauncherDialogListener(this, 4)).show();
        try {
            // Focus goes to "Go back", so a quick press of A does not end the running game.
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Raising the epoch makes the running matchSearch drop its result; a cleanup task follows on
     * io.
     */
    public void cancelSearch() {
        searching = false;
        queueEpoch++;
        io.execute(new ActivityAction(this, 14));
    }

    /**
     * Returns selectedGame when it is 3, 4 or 5 and above, else 3. Example: 1 gives 3, 4 gives 4,
     * 7 gives 7.
     */
    public int capsuleGame() {
        return selectedGame != 3 && selectedGame != 4 && selectedGame < 5 ? 3 : selectedGame;
    }

    /**
     * Does nothing offline or while the game process runs. A stored match is reported when a valid
     * outcome exists, otherwise aborted; then any advert is withdrawn, and with preventRematch a
     * pending match is aborted and the queue cancelled.
     */
    public void cleanupNetwork(boolean preventRematch) throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (!online() || gameRunning()) {
            return;
        }
        String game = store.prefs.getString("network.game", ContainerProbe.gameCodes[selectedGame]);
        String matchId = store.prefs.getString("network.match", "");
        if (!matchId.isEmpty()) {
            java.io.File storage = ContainerProbe.storageRoot(this);
            // The status-file result is tried first for codes passing isPs2Code; otherwise
            // games/<code>/out/outcome.json is read with a 64 KiB bound.
            JSONObject outcome = ContainerProbe.isPs2Code(game) ? ps2MatchResult(storage, game, matchId) : null;
            File outcomeFile = new File(storage, "games/" + game + "/out/outcome.json");
            if (outcome == null && outcomeFile.isFile()) {
                try (FileInputStream input = new FileInputStream(outcomeFile)) {
                    String text = new String(ContainerProbe.readBoundedBytes(64 * 1024, input), java.nio.charset.StandardCharsets.UTF_8);
                    outcome = new JSONObject(text);
                } catch (Exception ignored) {
                }
            }
            // The outcome must name this match and game, a winner from 1 to 3, a positive field
            // and a 16-digit hex hash, or the match is aborted instead.
            if (outcome != null && matchId.equals(outcome.optString("match_id")) && game.equals(outcome.optString("game")) && outcome.optInt("winner") >= 1 && outcome.optInt("winner") <= 3 && outcome.optLong("field") > 0 && outcome.optString("ram_hash").matches("[0-9a-f]{16}")) {
                String result = matchId + "\t" + outcome.getInt("winner") + "\t" + outcome.getLong("field") + "\t" + outcome.getString("ram_hash");
                String[] reply = NetworkClient.requestLobby(this, store, "result", game, result);
                /* Reported: the match is not submitted again. */
                store.prefs.edit().putString("network.reported", matchId).remove("network.match").commit();
                int attempt = 0;
                // Checks the match up to four more times, 500 ms apart, until reply field 4 reads
                // "verified"; the note says submitted if it never does.
                while (attempt < 4 && !"verified".equals(reply[4])) {
                    Thread.sleep(500);
                    reply = NetworkClient.requestLobby(this, store, "match", game, matchId);
                    ++attempt;
                }
                final String note = "Player " + outcome.getInt("winner") + " won. " + ("verified".equals(reply[4]) ? "Result verified." : "Result submitted.");
                runOnUiThread(new ActionTask(this, note, 2));
            } else {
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
            // A pending match is aborted only if it is real and not the one already reported.
            if (!state[3].isEmpty() && !state[3].equals("0") && !state[3].equals(store.prefs.getString("network.reported", ""))) {
                NetworkClient.requestLobby(this, store, "abort", game, state[3]);
            }
            NetworkClient.requestLobby(this, store, "cancel", game, "");
        }
    }

    /**
     * The version text is built on io into label[0], then shown with the game code.
     */
    public void componentDetails() {
        final int game = selectedGame;
        final String gid = ContainerProbe.gameCodes[game];
        final String[] label = {""};
        work("Reading component versions…", new LauncherTask2(this, label, gid, 0), new CallbackTask(this, label, gid, 3));
    }

    public void components() {
        panel.addView(text("COMPONENTS", 18, cyan));
        panel.addView(text("Changes apply on the next game launch", 12, Color.LTGRAY));
        Spinner gameSelect = new Spinner(this);
        // The spinner lists the first maxKnownGameIndex game names.
        gameSelect.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOf(ContainerProbe.gameNames, store.maxKnownGameIndex())));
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

    /**
     * Pulls focus back to the native UI when focus sits elsewhere or nowhere, except when a text
     * field holds it, so pad keys keep driving the launcher.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ui != null && ui.getParent() != null && !ui.hasFocus() && getCurrentFocus() != null && !(getCurrentFocus() instanceof EditText)) {
            ui.requestFocus();
        } else if (ui != null && ui.getParent() != null && getCurrentFocus() == null) {
            ui.requestFocus();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Rounds to whole pixels. Example: at density 2.75, dp(7) is 19.25 and gives 19.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Asks the running game to end its session, then GameStopWaiter runs 600 ms later with the
     * next step; if the game cannot be reached, nothing waits.
     */
    public void endRunningGame(final Runnable after) {
        try {
            startActivity(new Intent(this, MainActivity.class).putExtra("end_session", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception error) {
            toast("The running game could not be ended", false);
            return;
        }
        final Handler waitHandler = new Handler(getMainLooper());
        waitHandler.postDelayed(new GameStopWaiter(this, after, waitHandler), 600L);
    }

    public void enterFind(String query) {
        /* Relink available files before the search starts. */
        try {
            // Files already in the library are relinked first; the count is reported only when
            // above zero.
            int linked = store.relinkAvailable(true);
            if (linked > 0) {
                message(linked + " file" + (linked == 1 ? "" : "s") + " linked from NimbusProjectDBZ.");
            }
        } catch (Throwable error) {
            /* Best effort: the search still starts. */
        }
        // A null query starts an empty search over knownDirs.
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

    /**
     * The question is asked once: after the first showing the allfiles.asked pref makes later
     * calls run straight on. The pref is written before the dialog, so closing the app mid-dialog
     * still counts.
     */
    public void firstAccess(final Runnable then) {
        /* Asked once; later calls run straight on. */
        if (allFilesGranted() || store.prefs.getBoolean("allfiles.asked", false)) {
            then.run();
            return;
        }
        store.prefs.edit().putBoolean("allfiles.asked", true).commit();
        LauncherActivity.padBuilder(this).setTitle("Allow access to your files").setMessage("Nimbus can find your own discs, ROMs and texture packs in Downloads and other folders. Android asks you to allow \"All files access\" once." + filesNote()).setPositiveButton("OPEN SETTINGS", new ClickTask(this, then, 1)).setNegativeButton("NOT NOW", new ButtonClickListener(0, then)).setOnCancelListener(di -> runAfterFirstAccessCancelled(then, di)).show();
    }

    /**
     * The first open waits for terms, the vault round, busy work, a search, window focus and any
     * running game.
     */
    public boolean firstOpenBlocked() {
        return termsPending || vaultPending || vaultAsking || busy || searching || !hasWindowFocus() || gameRunning();
    }

    public void firstOpenWhenIdle() {
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new FirstOpenPoller(this, handler), 700L);
    }

    /**
     * A game runs when a process named "<package>:game" is alive.
     */
    public boolean gameRunning() {
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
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

    // Warn when the native runner logged that it cannot start graphics here. The log's write
    // stamp is remembered, so each new log shows the notice once. A missing or oversized log
    // simply stays silent.
    public void graphicsNotice() {
        try {
            File log = new File(getExternalFilesDir(null), "native.log");
            long stamp = log.lastModified();
            // lastModified is 0 for a missing file; a log above 1 MiB is skipped.
            if (stamp == 0 || log.length() > 1 << 20) {
                return;
            }
            SharedPreferences prefs = getSharedPreferences("launcher", MODE_PRIVATE);
            // Each log write time is shown once; a match with the stored stamp, or a running game,
            // skips the notice.
            if (prefs.getLong("gfx_notice.t", 0) == stamp || gameRunning()) {
                return;
            }
            boolean refused = false;
            String graphics = null;
            try (BufferedReader reader = new BufferedReader(new FileReader(log))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int r = line.indexOf("Refusing Vulkan on ");
                    if (r >= 0) {
                        int space = line.indexOf(": it has", r);
                        // 19 is the length of the marker text searched for above; the part after
                        // it, up to ": it has" or the line end, is shown.
                        graphics = line.substring(r + 19,
                                space > r ? space : line.length());
                    }
                    if (line.contains("Nimbus could not start graphics on this device")) {
                        refused = true;
                    }
                }
            }
            if (!refused) {
                return;
            }
            // The stamp is stored before the dialog, so the same log never shows the notice twice.
            prefs.edit().putLong("gfx_notice.t", stamp).apply();
            new AlertDialog.Builder(this)
                .setTitle("The game could not start")
                .setMessage("Nimbus could not start graphics on this device."
                    + (graphics != null ? "\n\nGraphics: " + graphics : "")
                    + "\n\nIt needs a Vulkan graphics driver that can change render state per draw "
                    + "(Vulkan 1.3, or the extension VK_EXT_extended_dynamic_state). A system "
                    + "update for this device may bring a newer driver.")
                .setPositiveButton("OK", null)
                .show();
        } catch (Throwable ignored) {
            // The notice is informational; it must never break startup.
        }
    }

    public void joinDialog() {
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setHint("Join code or address:port/token");
        padBuilder(this).setTitle("Join game").setView(field)
            .setPositiveButton("Join", (d, w) -> joinEnteredCode(field.getText().toString().trim()))
            .setNegativeButton("Cancel", null).show();
    }

    // A ten-character room code joins a Ridge Racer 2 room; anything else connects directly.
    public void joinEnteredCode(String code) {
        // Dashes and spaces are removed and the rest upper-cased; the alphabet leaves out I, L, O
        // and U. Example: "abcd-efgh-jk" becomes "ABCDEFGHJK", ten characters, and opens the room
        // path.
        if (code.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT)
                .matches("[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{10}")) {
            // Looks up the index of code UCES00422; without it the room join is refused.
            int index = Arrays.asList(ContainerProbe.gameCodes).indexOf("UCES00422");
            if (index < 0) {
                toast("Ridge Racer 2 is not available", false);
                return;
            }
            selectedGame = index;
            launchRoom(index, false, code, false);
        } else {
            launch(selectedGame, MODE_JOIN, code);
        }
    }

    // Folders the user has used: the library folder, granted tree locations and the folders
    // of saved paths.
    public String[] knownDirs() {
        // A LinkedHashSet keeps the library first and drops repeats.
        LinkedHashSet<String> dirs = new LinkedHashSet<>();
        String lib = store.getLibraryDir().getAbsolutePath();
        dirs.add(lib);
        for (int slot = 0; slot < 36; slot++) {
            SharedPreferences prefs = store.prefs;
            String uri = prefs.getString(ContainerProbe.assetFileName(slot) + ".uri", "");
            if (uri.startsWith("content:")) {
                try {
                    String disk = primaryPath(
                        DocumentsContract.getTreeDocumentId(Uri.parse(uri)));
                    if (disk != null) {
                        dirs.add(disk);
                    }
                } catch (Exception ignored) {
                }
            }
            String path = store.getSavedPath(slot);
            // Paths inside the library are already covered by its own entry.
            if (path.startsWith("/") && !path.startsWith(lib)) {
                String parent = new File(path).getParent();
                if (parent != null) {
                    dirs.add(parent);
                }
            }
        }
        return dirs.toArray(new String[0]);
    }

    public void launch(int game, int mode, String joinCode) {
        // Works out whether the launch is a listed network game. Example: mode 4 on game 0 gives
        // true, mode 4 on game 2 gives false, game 3 in mode 1 gives true, game 6 in mode 2 gives
        // true.
        launch(game, mode, joinCode, false,
            mode == 4 && game != 2 || (game == 3 || game == 4) && (mode == 1 || mode == 3)
                || game >= 5 && (mode == 1 || mode == 2 || mode == 3));
    }

    public void launch(int game, int mode, String joinCode, boolean quickMatch) {
        // A quick match counts as listed unless the game is 2 or the mode is join; games 5 and up
        // count in modes 1 to 3.
        launch(game, mode, joinCode, quickMatch,
            (quickMatch && game != 2 && mode != 2) || (game >= 5 && (mode == 1 || mode == 2 || mode == 3)));
    }

    public void launch(int game, int mode, String joinCode, boolean quickMatch, boolean listed) {
        String[] codes = ContainerProbe.gameCodes;
        // Ridge Racer 2 only starts in modes 0 and 4.
        if (mode != 0 && mode != 4 && game >= 0 && game < 16
            && "UCES00422".equals(codes[game])) {
            Log.w("Nimbus", "refused: game " + game + " is not in Quick Match or public lists (mode " + mode + ")");
            toast("Ridge Racer 2 is not in Quick Match or public lists.", false);
            return;
        }
        // UCES00422 is never a net game, even when listed.
        boolean netGame = listed && game >= 0 && game < 16
            && !"UCES00422".equals(codes[game]);
        // The retry lambda reruns the same launch after a running game has been ended.
        if (!canStartGame(() -> launch(game, mode, joinCode, quickMatch, listed))) {
            return;
        }
        // Network modes 1 to 3 need online features; modes 0 and 4 start offline.
        if (mode >= 1 && mode <= 3 && !online()) {
            Log.w("Nimbus", "refused: netplay start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        work("Preparing " + ContainerProbe.gameNames[game] + "\u2026", () -> prepareLaunch(game, mode, netGame),
            new LauncherRunnable(this, game, netGame, mode, joinCode, quickMatch));
    }

    public void launchCode(String code) {
        launchCode(code, false);
    }

    public void launchCode(String code, boolean quickMatch) {
        // A code join without a seat count uses 2 seats.
        launchCode(code, quickMatch, 2);
    }

    public void launchCode(String code, boolean quickMatch, int seats) {
        if (!canStartGame(() -> launchCode(code, quickMatch, seats))) {
            return;
        }
        if (!online()) {
            Log.w("Nimbus", "refused: netplay start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        int selected = selectedGame;
        // Games 3, 4 and 5 and up are net games, and a quick match adds every game but 2;
        // UCES00422 is excluded.
        boolean netGame = (selected == 3 || selected == 4 || (quickMatch && selected != 2) || selected >= 5)
            && selected >= 0 && selected < 16
            && !"UCES00422".equals(ContainerProbe.gameCodes[selected]);
        work("Preparing " + ContainerProbe.gameNames[selectedGame] + "\u2026", () -> prepareCodeLaunch(netGame),
            new LauncherTask(this, code, netGame, quickMatch, seats));
    }

    // Hosts a new room for the game, or joins the room with the given code.
    public void launchRoom(int game, boolean hosting, String join, boolean publish) {
        if (!canStartGame(() -> launchRoom(game, hosting, join, publish))) {
            return;
        }
        if (!online()) {
            Log.w("Nimbus", "refused: room start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        String[] room = new String[2];
        // A join needs a code of at least four characters after trimming.
        if (!hosting && (join == null || join.trim().length() < 4)) {
            toast("Need the room code", false);
            return;
        }
        // Seats follow the party size when in a party, else the game's controller slots;
        // always between two and eight.
        int seats = 0;
        if (friends.inParty) {
            if (friends.inParty && friends.partyInfo != null) {
                try { seats = Integer.parseInt(friends.partyInfo[2]); } catch (Exception ignored) { }
            }
            seats = Math.max(2, seats);
        } else {
            seats = ContainerProbe.getControllerSlots(game);
        }
        // Seats are clamped to 2 through 8. Example: a party of 5 gives 5; an unreadable party
        // size gives 2; a game with 12 slots outside a party gives 8.
        final int seatCount = Math.max(2, Math.min(8, seats));
        work("Preparing " + ContainerProbe.gameNames[game] + "\u2026", () -> checkRoomPrerequisites(room, game, hosting, publish, seatCount),
            () -> startRoomGame(game, hosting, room, seatCount, publish, join));
    }

    // Lists the match publicly, then hosts it.
    public void listAndLaunch(String hostCode, int seats) {
        if (!online()) {
            Log.w("Nimbus", "refused: listing a match while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        if (walkerBlock("host online (listed: advertise)")) {
            return;
        }
        String gameCode = ContainerProbe.gameCodes[selectedGame];
        // advertised starts true and advertiseLobby sets it false on failure; the next step reads
        // it.
        boolean[] advertised = { true };
        work("Listing the match\u2026", () -> advertiseLobby(gameCode, seats, hostCode, advertised), () -> hostAfterLobbyCheck(advertised, hostCode, seats, gameCode));
    }

    // Bit per slot with a saved path, plus the catalog's slots in a personal edition.
    public long mask() {
        long mask = 0;
        for (int slot = 0; slot < 36; slot++) {
            if (store.hasSavedPath(slot)) {
                // 36 slots fit in one 64-bit long. Example: saved paths in slots 0 and 5 give
                // 0b100001.
                mask |= 1L << slot;
            }
        }
        boolean personal = false;
        try {
            personal = store.getCatalog().optString("edition").equals("personal");
        } catch (Exception ignored) {
        }
        if (personal) {
            // In a personal edition every known game's remapped slot is marked, linked or not.
            for (int slot = 0; slot < store.maxKnownGameIndex(); slot++) {
                mask |= 1L << ContainerProbe.remapSlot(slot);
            }
        }
        return mask;
    }

    /**
     * Short texts of up to 150 characters become a toast plus an accessibility announcement when
     * the UI exists; longer texts, or no UI, open a dialog.
     */
    public void message(String text) {
        if (isFinishing()) {
            return;
        }
        if (text == null) {
            text = "Something went wrong.";
        }
        if (ui != null && text.length() <= 150) {
            toast(text, false);
            ui.announceForAccessibility(text);
            return;
        }
        padBuilder(this).setMessage(text).setPositiveButton("OK", null).show();
    }

    /**
     * Builds the row table for pages not drawn natively; render copies its rows into parallel
     * arrays for uiModel.
     */
    public RowTable model() {
        RowTable table;
        String game = ContainerProbe.gameNames[selectedGame];
        switch (page) {
            case "servers" -> {
                table = new RowTable(3, "SERVER SELECTION");
                table.subtitle = "A|ENTER|Choose;B|ESC|Back";
                int current = store.prefs.getInt("relay_index", -1);
                // serverRows is rebuilt here, so row numbers used by uiActivate match what was
                // last drawn.
                serverRows = serverMenu(current);
                table.addRow(500, 1, 1 << 11, 6, "TEST LATENCY", "", "");
                for (int row = 0; row < serverRows.length; row++) {
                    int relay = serverRows[row];
                    String text = relay >= 0 ? latency[relay] : "";
                    // The current relay and OFFLINE relays get their own flag bits.
                    table.addRow(row, 2,
                        (current == relay ? 1 << 4 : 0) | ("OFFLINE".equals(text) ? 1 << 13 : 0),
                        current == relay ? 9 : 25,
                        serverName(relay), text,
                        row == 0 ? "The relays nearest to both players" : "");
                }
            }
            case "components" -> {
                table = new RowTable(3, "COMPONENTS");
                table.subtitle = "A|ENTER|Select;B|ESC|Back";
                table.addRow(0, 2, 0, 14, "Game", game, "");
                table.addRow(1, 2, 0, 24, "Replace core", "", "A signed component file");
                table.addRow(2, 2, 0, 24, "Replace host", "", "");
                table.addRow(3, 2, 0, 24, "Replace renderer", "", "");
                table.addRow(4, 2, 0, 30, "Versions / rollback", "",
                    "What the next launch uses; put the previous one back");
                table.addRow(5, 2, 0, 29, "Restore bundled", "", "");
                table.addRow(-1, 8, 0, 0,
                    "Changes apply to the next game launch. Saves and linked files are not touched.", "", "");
            }
            case "settings" -> {
                table = new RowTable(3, "SETTINGS");
                table.level = -1;
                table.subtitle = "A|ENTER|Change;LB RB|Q E|Tabs;B|ESC|Library";
                int preferredRelay = store.prefs.getInt("relay_index", -1);
                table.addRow(-1, 4, 0, 0, "NETWORK", "", "");
                if (!online()) {
                    table.addRow(-1, 8, 0, 0,
                        "Online features are not available on this device. Offline play works.", "", "");
                } else {
                    table.addRow(1, 2, 0, 25, "Server", serverName(preferredRelay),
                        "Where your online games meet (join codes carry it)");
                    // Finds the smallest measured ping over all 22 relays for the NEAREST label.
                    int best = -1;
                    for (int relay = 0; relay < 22; relay++) {
                        int rtt = latencyMs[relay];
                        if (rtt >= 0 && (best < 0 || rtt < best)) {
                            best = rtt;
                        }
                    }
                    table.addRow(2, 2, 0, 6, "Test server pings",
                        best >= 0 ? "NEAREST " + best + " MS" : "", "Measures every relay at once");
                    table.addRow(-1, 12, 0, 0, "Relays", Integer.toString(16), "");
                    boolean onRequests = FRIENDS_ON
                        && friends.statusMessage.isEmpty() && !friends.friendCode.isEmpty();
                    table.addRow(-1, 12, onRequests ? 1 << 4 : 0, 0, "Friends service",
                        !FRIENDS_ON ? "NOT IN THIS BUILD"
                            : !friends.statusMessage.isEmpty() ? friends.statusMessage
                            : friends.friendCode.isEmpty() ? "NOT CONTACTED YET" : "CONNECTED", "");
                }
                table.addRow(-1, 4, 0, 0, "DISPLAY", "", "");
                table.addRow(3, 3, crt != 0 ? 8 : 0, 27, "CRT look", "",
                    "Scanlines and a curved-glass vignette over the whole launcher");
                table.addRow(4, 2, 0, 30, "Interface size",
                    uiSize == 0 ? "COMPACT" : uiSize == 2 ? "LARGE" : "NORMAL", "");
                table.addRow(-1, 4, 0, 0, "STORAGE", "", "");
                boolean broad = allFilesGranted();
                table.addRow(10, 2, broad ? 1 << 4 : 1 << 5, 5, "All files access",
                    broad ? "ALLOWED" : "NOT ALLOWED", "Find My Files needs it to look in Downloads and other apps' folders");
                table.addRow(-1, 12, 0, 0, "Project folder", store.getLibraryDir().getAbsolutePath(), "");
                table.addRow(-1, 4, 0, 0, "GAMES", "", "");
                table.addRow(6, 2, 0, 24, "Components", "", "For " + game);
                // Party voice rows are left out when the age band is 0.
                if (FRIENDS_ON && online() && LaunchConfig.readAgeBand(this) != 0) {
                    table.addRow(-1, 4, 1 << 6, 0, "PARTY VOICE", "", "");
                    table.addRow(11, 3,
                        getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("voice.chat", false) ? 8 : 0,
                        12, "Party voice chat", "",
                        LaunchConfig.readAgeBand(this) == 1
                            ? "Off until you turn it on. Ask a parent or guardian first. Your voice is sent live to your party."
                            : "Off until you turn it on. Your voice is sent live to the members of your party; you can mute anyone or leave at any time.");
                    table.addRow(7, 3, friends.openMic ? 8 : 0, 12, "Open mic", "",
                        "Off: push to talk (TALK in the voice notification)");
                    table.addRow(8, 2, 0, 2, "Voice volume",
                        Math.round(friends.masterVolume * 100) + "%", "");
                    table.addRow(9, 2, 0, 12, "Mic gain",
                        Math.round(friends.micVolume * 100) + "%", "");
                }
                table.addRow(-1, 4, 0, 0, "CONTROLS", "", "");
                table.addRow(-1, 8, 0, 0,
                    "Touch: tap to choose, hold for more (unlink, remove), swipe to scroll. Pad: D-pad or stick to move, A select, B back, X unlink, Y find my files, L1 R1 switch tabs. In a game: tap the four-star Dragon Ball for the game menu, hold it to edit the touch layout.", "", "");
                table.addRow(-1, 4, 0, 0, "ABOUT", "", "");
                table.addRow(-1, 12, 0, 0, "Nimbus", "ALPHA 2.4", "");
                String terms = LaunchConfig.readAsset("terms/terms_of_use.txt", this);
                String termsLabel = LaunchConfig.readAnnotation(terms, "label");
                table.addRow(21, 2, 0, 30, "Terms of Use",
                    "VERSION " + (termsLabel != null ? termsLabel : "?") + (LaunchConfig.isDraft(terms) ? " DRAFT" : ""),
                    "Read the terms you accepted");
                String privacy = LaunchConfig.readAsset("terms/privacy_notice.txt", this);
                table.addRow(22, 2, 0, 30, "Privacy Notice",
                    "PLACEHOLDER".equals(LaunchConfig.readAnnotation(privacy, "status"))
                        ? "IN PREPARATION"
                        : "VERSION " + (LaunchConfig.readAnnotation(privacy, "label") != null
                            ? LaunchConfig.readAnnotation(privacy, "label") : "?")
                            + (LaunchConfig.isDraft(privacy) ? " DRAFT" : ""),
                    "How Nimbus handles your data");
                table.addRow(-1, 8, 0, 0, "Interface type: Lato by Lukasz Dziedzic, SIL Open Font License 1.1. Pixel type: DejaVu Sans Mono (Bitstream Vera licence). UnRAR source code copyright (c) Alexander Roshal.", "", "");
            }
            case "friends" -> { return friends.buildFriendsPage(); }
            case "hostcode" -> {
                table = new RowTable(0, "HOST ONLINE");
                table.selected = selectedGame;
                table.title = game;
                table.subtitle = "A|ENTER|Select;Y|Y|Copy code;B|ESC|Back";
                table.addRow(1, 9, 0, 0, pendingHostCode.isEmpty() ? "NO SERVER AVAILABLE"
                    : pendingHostCode, "", "THE OTHER PLAYER JOINS WITH THIS CODE");
                // The Players row appears only when hasSeatChoice() is true. Its hint says "one console
                // per device" above four slots.
                if (hasSeatChoice()) {
                    table.addRow(2, 2, 0, 2, "Players", Integer.toString(seatsFor(selectedGame)),
                        "2 to " + ContainerProbe.getControllerSlots(selectedGame)
                            + (ContainerProbe.getControllerSlots(selectedGame) > 4 ? " (one console per device)" : " (one fighter per device)"));
                }
                table.addRow(3, 3, hostPublic ? 8 : 0, 30, "Listed in Find Matches", "",
                    "Anyone may join; off = only people with the code");
                table.addRow(4, 1, 0, 16, "COPY CODE", "", "");
                table.addRow(5, 1, 1, 1, "START HOSTING", "", "");
                table.addRow(-1, 8, 0, 0,
                    "Any network, no port forwarding. The game waits until the other player has joined. If the lobby cannot be reached the game is hosted privately: share the code.", "", "");
            }
            case "queue" -> {
                table = new RowTable(0, "QUICK MATCH");
                table.selected = selectedGame;
                table.title = game;
                table.subtitle = "B|ESC|Leave the queue";
                table.addRow(-1, 8, 0, 0,
                    "Searching for a player of this game with the same core. The longer-queued player hosts; the game starts by itself.", "", "");
                table.addRow(1, 1, 1 << 2 | 1 << 11, 10, "CANCEL", "", "");
            }
            default -> {
                table = new RowTable(0, "FIND MATCHES");
                table.selected = selectedGame;
                table.title = game;
                table.subtitle = "A|ENTER|Select;B|ESC|Back";
                table.addRow(600, 1, 1, 6, "HOST A PUBLIC MATCH", "", "");
                table.addRow(601, 1, 0, 29, "REFRESH", "", "");
                table.addRow(-1, 4, 0, 0, "PUBLIC GAMES OF THIS TITLE", "", "");
                // At most 8 rooms are shown; uiActivate's default case uses the same cap.
                int shown = Math.min(8, roomLabels.length);
                if (shown == 0) {
                    table.addRow(-1, 8, 0, 0,
                        "No public game of this title right now. Host one, or try Quick Match.", "", "");
                }
                for (int row = 0; row < shown; row++) {
                    table.addRow(row, 2, 0, 14, roomLabels[row], "JOIN", "");
                }
            }
        }
        return table;
    }

    // Name shown to other players: the friends tag, else the device model, cut to 24
    // characters with anything outside [0-9A-Za-z._-] turned into '_'.
    public String npName() {
        String raw = FRIENDS_ON ? friends.savedTag() : "";
        if (raw.isEmpty()) {
            String model = Build.MODEL;
            raw = model != null ? model : "";
        }
        StringBuilder clean = new StringBuilder();
        // Stops at 24 kept characters and turns other characters into underscores. Example: "My
        // Phone #2" becomes "My_Phone__2"; an empty result becomes "Player".
        for (int i = 0; i < raw.length() && clean.length() < 24; i++) {
            char c = raw.charAt(i);
            boolean ok = c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '-' || c == '_' || c == '.';
            clean.append(ok ? c : '_');
        }
        return clean.length() == 0 ? "Player" : clean.toString();
    }

    /**
     * Results without data, or with a result code other than -1, are ignored. Codes 10 and 12 link
     * or unpack the asset in slot, 13 scans a picked folder, 11 installs a component, and
     * PICK_FOLDER resumes the pending multi-part import.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != -1 || intent == null || intent.getData() == null) return;
        Uri data = intent.getData(); String title; ThrowingTask task; ActivityAction done;
        if (requestCode == 10) { int s = slot; title = "Linking " + slotName(s); task = new UriTask(this, s, data, 0); done = new ActivityAction(this, 12); }
        else if (requestCode == 12) { int s = slot; title = "Unpacking " + slotName(s); task = new UriTask(this, s, data, 1); done = new ActivityAction(this, 12); }
        else if (requestCode == 13) { String path = null;
            try { path = primaryPath(DocumentsContract.getTreeDocumentId(data)); } catch (Exception e) { }
            if (path != null && new File(path).isDirectory()) { enterFind(path); return; }
            message("That folder cannot be scanned directly under Android storage rules. The usual search covers Download, Documents and the rest of shared storage; or link files from the dragon balls.");
            return; }
        else if (requestCode == 11) { String k = kind, game = componentGame;
            scouterWork("Checking component", () -> installComponent(data, k, game), new ActivityAction(this, 5)); return; }
        else if (requestCode == PICK_FOLDER) { MultiPartRarException need = pendingRarNeed; pendingRarNeed = null; if (need == null) return;
            title = (need.needsAllFilesAccess ? "Unpacking " : "Linking ") + slotName(need.volumeIndex); task = new LauncherTask2(this, need, data, 2); done = new ActivityAction(this, 12); }
        else return;
        scouterWork(title, task, done); }

    /**
     * backing is reset in finally, so an exception in back() cannot leave render skipping the back
     * stack.
     */
    @Override public void onBackPressed() { backing = true; try { back(); } finally { backing = false; } }

    /**
     * Marks the activity as in front, rechecks the running game and the graphics notice, and
     * queues a task 2 s later. Settings returns are handled here: afterFirstAccess runs in every
     * case, afterAllFiles only with access.
     */
    @Override public void onResume() { super.onResume(); inFront = true; refreshRunning(0); graphicsNotice();
        new Handler(getMainLooper()).postDelayed(new ActivityAction(this, 7), 2000L);

        if (afterFirstAccess != null) { Runnable r = afterFirstAccess; afterFirstAccess = null; r.run(); }
        if (afterAllFiles != null && allFilesGranted()) { Runnable r = afterAllFiles; afterAllFiles = null; r.run(); }
        else if (afterAllFiles != null) afterAllFiles = null;
        new Handler(getMainLooper()).postDelayed(new StartupWaiter(this), 500L);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); if (ui != null) { ui.requestLayout(); ui.surface.invalidate(); } }

    /**
     * Seats are clamped to 2 through 8 at once. Before the terms are accepted only home is drawn
     * and startUp waits for the dialog's callback.
     */
    @Override public void onCreate(Bundle s) { super.onCreate(s); store = new ContainerProbe(this); hostSeats = Math.max(2, Math.min(8, store.prefs.getInt("np_seats", 2)));
        boolean first = s == null || s.getBoolean("termsPending", false);
        // Until the terms are accepted, only the home page is shown behind the terms dialog.
        if (!LaunchConfig.hasAcceptedCurrentTerms(this)) {
            termsPending = true; page = normalizePage("home"); render();
            LaunchConfig.showTermsDialog(this, false, 0, new DialogTask(this, s, first, 0));
            return;
        }
        afterTerms(s, first);
    }

    @Override public void onDestroy() { if (liveUi == ui) liveUi = null; super.onDestroy(); }

    /**
     * Stores the page, picker state and selected game that startUp reads back after recreation.
     */
    @Override public void onSaveInstanceState(Bundle s) { s.putBoolean("termsPending", termsPending); s.putString("page", page); s.putInt("slot", slot); s.putString("kind", kind); s.putString("componentGame", componentGame); s.putInt("game", selectedGame); s.putInt("libraryPartyPick", libraryPartyPick); s.putBoolean("libraryPartyPickPending", libraryPartyPickPending); super.onSaveInstanceState(s); }

    public boolean online() { return LaunchConfig.isOnlineAllowed(this); }

    /**
     * The page is captured now, so find returns to where it was opened from.
     */
    public void openFind() { if (busy) return; String p = page; withAllFiles(new ActionTask(this, p, 3)); }

    public void openMap() { if (busy) return; mapReturn = page; page = "map"; sceneSelection = 0; render(); }

    /**
     * Tab 1 marks friends as used and, when not in a party, takes the library pick as the party
     * game before starting voice and refreshing; the other tabs just open.
     */
    public void openTab(int tab) { if (busy) return;
        if (tab == 1) {
            if (FRIENDS_ON && online()) { store.prefs.edit().putBoolean("friends.used", true).commit();
                FriendsPartyManager f = friends; if (!f.inParty) f.selectedGameIndex = f.activity.libraryPartyPick; f.startVoiceLoop(); f.refresh(); }
            go("friends");
        } else go(new String[]{"home", "friends", "files", "settings"}[tab]); }

    /**
     * Slots from 3 up that are neither ROM nor core slots are packs: a dialog offers an archive or
     * a folder. Other slots pick a single file.
     */
    public void pickAsset(int slot) { if (ContainerProbe.isIndex28(slot)) return;
        if (slot >= 3 && !ContainerProbe.isGbaRomSlot(slot) && !ContainerProbe.isCoreIndex(slot)) {
            padBuilder(this).setTitle(slotName(slot))
                    .setMessage("Pick the pack archive (.zip, .7z or .rar) as downloaded, or a folder you unpacked yourself.")
                    .setPositiveButton("Pick the ZIP", new SlotChoiceListener(this, slot, 1))
                    .setNeutralButton("Pick a folder", new SlotChoiceListener(this, slot, 2)).setNegativeButton("Cancel", null).show();
            return; }
        pickAssetWith(slot, false); }

    public void pickAssetWith(int slot, boolean archive) { this.slot = slot; kind = "";
        // Packs above the discs are linked as folders unless an archive was asked for.
        boolean document = !(slot >= 3 && !ContainerProbe.isGbaRomSlot(slot) && !ContainerProbe.isCoreIndex(slot) && !archive);
        Intent intent = new Intent(document ? "android.intent.action.OPEN_DOCUMENT" : "android.intent.action.OPEN_DOCUMENT_TREE");
        if (document) { intent.setType("*/*"); intent.addCategory("android.intent.category.OPENABLE"); }
        intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3A".concat(document ? "Download" : "Documents")));
        intent.addFlags(65);
        // Archive picks use request code 12, the rest 10; onActivityResult unpacks or links
        // accordingly.
        startActivityForResult(intent, archive ? 12 : 10); }

    public void pickFindFolder() { Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE"); intent.addFlags(65);
        intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
        startActivityForResult(intent, 13); }

    public void pickLibraryGame(int libraryPartyPick) { this.libraryPartyPick = libraryPartyPick; selectedGame = libraryPartyPick; libraryPartyPickPending = true; }

    public void prepareHost() { work("Preparing host…", new BackgroundTask(this, 4), new ActivityAction(this, 11)); }

    /**
     * Keeps the need so the folder result or the settings return can finish the import.
     */
    public void promptRarFolder(MultiPartRarException pendingRarNeed) { this.pendingRarNeed = pendingRarNeed;
        padBuilder(this).setTitle("Multi-part RAR archive")
                .setMessage("\"" + pendingRarNeed.path
                + "\" is part of a multi-volume RAR set (.rar / .r00\u2026 or .partN.rar), and Android's file picker only shared that single file.\n\nAllow All files access so Nimbus can read the other parts alongside it (including in Downloads), or pick the subfolder holding all parts.")
                .setPositiveButton("All files access", new LauncherDialogListener(this, 1)).setNeutralButton("Pick folder", new LauncherDialogListener(this, 2))
                .setNegativeButton("Cancel", new LauncherDialogListener(this, 3)).show(); }

    public void publicMatch() { String[] code = {""}; work("Creating match…", new DecodeTask(this, code, 5), new LaunchTask(this, code, 0)); }

    public void onPause() { inFront = false; super.onPause(); }

    /**
     * Renders when the running game changed; after a game ends, voice restarts if friends were
     * used. While a game shows as running, FriendsCreateTask is queued every 500 ms until n
     * reaches 10.
     */
    public void refreshRunning(final int n) { if (isFinishing() || isDestroyed() || !inFront || store == null || ui == null) return;
        int r = runningGame(); if (r != shownRunning) { render(); if (r < 0 && FRIENDS_ON && online() && store.prefs.getBoolean("friends.used", false)) { friends.startVoiceLoop(); friends.refresh(); } }
        if (n < 10 && shownRunning >= 0) new Handler(getMainLooper()).postDelayed(new FriendsCreateTask(this, n, 1), 500L); }

    /**
     * The ActivityAction handed to canStartGame reruns the step after a running game ends.
     */
    public void quickMatch() { if (!canStartGame(new ActivityAction(this, 2))) return; if (!online()) { Log.w("Nimbus", "refused: matchmaking while online features are off"); toast("Online features are not available on this device. Offline play works.", false); return; } work("Preparing matchmaking…", new BackgroundTask(this, 0), new ActivityAction(this, 3)); }

    public void refreshRooms() { work("Finding matches…", new BackgroundTask(this, 1), new ActivityAction(this, 6)); }

    /**
     * shownRunning is updated here, so refreshRunning compares against what was last drawn.
     */
    public void render() { UiView.uiSetRunning(shownRunning = runningGame());
        page = normalizePage(page);
        // The count passed is maxKnownGameIndex minus 5.
        SceneView.setPspCount(store.maxKnownGameIndex() - 5);
        // The back stack only changes when the page actually changes.
        if (lastPage != null && !page.equals(lastPage)) {
            // Top-level tabs start a fresh history.
            if ("home".equals(page) || "files".equals(page) || "settings".equals(page) || "friends".equals(page)) {
                backStack.clear(); backGames.clear();
            } else if (!backing && (backStack.isEmpty() || !backStack.peek().equals(page) || (!backGames.isEmpty() && backGames.peek() != selectedGame))) {
                // An entry is pushed only if the top is not already the page and game being left.
                if (backStack.isEmpty() || !backStack.peek().equals(lastPage) || (!backGames.isEmpty() && backGames.peek() != lastGame)) {
                    backStack.push(lastPage); backGames.push(lastGame);
                }
            } else if (!backStack.isEmpty() && backStack.peek().equals(page)) {
                // Returning to the page on top of the stack pops its entry.
                backStack.pop();
                if (!backGames.isEmpty()) backGames.pop();
            }
        }
        // Focus is remembered per page and game as it is left, and restored as it is entered.
        if (ui != null && (!page.equals(lastPage) || ("game".equals(page) && selectedGame != lastGame))) {
            if (lastPage != null) { int lf = UiView.uiFocus();
                // On Home, focus on the panel is stored as the game the panel belongs to.
                if ("home".equals(lastPage) && (lf == 102 || (lf <= -10 && lf >= -13))) {
                    // Focus on the panel or tab bar is stored as the panel's game, or the selected
                    // game when the panel game is out of range.
                    int pg = UiView.uiPanelGame(); lf = (pg >= 0 && pg < store.maxKnownGameIndex()) ? pg : selectedGame; }
                savedFocus.put(focusKey(lastPage, lastGame), lf); }
            String key = focusKey(page, selectedGame);
            int restore = savedFocus.containsKey(key) ? (Integer) savedFocus.get(key) : -999;
            // Arriving on Home never lands on the panel; the cursor goes to the game instead.
            if ("home".equals(page) && restore <= -10 && restore >= -13) restore = selectedGame;
            UiView.uiSetFocus(restore);
        }
        lastPage = page; lastGame = selectedGame;
        // Only absolute paths are handed to the scene; other slots are left empty.
        String[] packRoots = new String[36];
        for (int c = 0; c < 36; c++) { String p = store.getSavedPath(c); packRoots[c] = p.startsWith("/") ? p : ""; }
        SceneView.setProject(store.getLibraryDir().getAbsolutePath(), packRoots);
        crt = store.prefs.getInt("ui.crt", 0); uiSize = store.prefs.getInt("ui.size", 1);
        // The native view is created on the first render only; later renders reuse it.
        if (ui == null) { UiView view = new UiView(this, new FileByteSource(0, this)); liveUi = view; ui = view; setContentView(view); ui.requestFocus();
            UiView.uiSettings(crt, uiSize, 1, -1);
        }
        UiView.uiSettings(crt, uiSize, 1, -1);
        String playerName = FRIENDS_ON ? friends.savedTag() : ""; if (playerName.isEmpty()) playerName = "PLAYER";
        // The party size is parsed from partyInfo field 2; a non-numeric value would throw here.
        int partyCount = FRIENDS_ON && friends.inParty && friends.partyInfo != null ? Integer.parseInt(friends.partyInfo[2]) : 0; boolean isOnline = online(); UiView.uiSetOnline(isOnline);
        UiView.uiStatus(playerName.toUpperCase(Locale.ROOT), isOnline ? partyCount : 0, !isOnline ? "OFFLINE" : (FRIENDS_ON && !friends.friendCode.isEmpty() && friends.statusMessage.isEmpty()) ? "ONLINE" : "16 RELAYS", isOnline && FRIENDS_ON && friends.statusMessage.isEmpty(), appVersionLabel());
        // The ui_walker extra turns walker mode on; no shown line turns it back off.
        if (getIntent().getBooleanExtra("ui_walker", false)) WALKER = true;
        if (getIntent().getBooleanExtra("ui_trace", false)) UiView.uiTrace(new File(getExternalFilesDir(null), "ui-trace.jsonl").getAbsolutePath());
        long m = mask();
        // State codes: home 0, game 1, files 2, find 3, map 4; every other page is drawn from
        // model() with code 9.
        switch (page) { case "game": ui.setState(1, m, selectedGame); break; case "files": ui.setState(2, m, -1); break; case "find": ui.setState(3, m, -1); break; case "map": ui.setState(4, m, -1); break; default: if ("home".equals(page)) ui.setState(0, m, -1);
                else { RowTable t = model(); ArrayList<Object[]> r = t.rows; int n = r.size(); int[] cl = new int[n], cp = new int[n], cr = new int[n], cg = new int[n], fl = new int[n]; String[] nm = new String[n], ln = new String[n], el = new String[n];
                    for (int i = 0; i < n; i++) { Object[] c = r.get(i); cl[i] = (Integer) c[0]; cp[i] = (Integer) c[1]; cr[i] = (Integer) c[2]; cg[i] = (Integer) c[3]; fl[i] = (Integer) c[4]; nm[i] = (String) c[5]; ln[i] = (String) c[6]; el[i] = (String) c[7]; }
                    UiView.uiModel(t.columns, t.id, t.selected, t.level, t.label, t.title, t.subtitle, cl, cp, cr, cg, fl, nm, ln, el); ui.setState(9, m, selectedGame); }
            break; } }

    public void restoreLinks() { int[] found = {0}; scouterWork("Looking in NimbusProjectDBZ", new DecodeTask(this, found, 3), new DispatchTask2(this, found, 1)); }

    public void resumeGame() { try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } catch (Exception e) { toast("The game could not be brought back", false); } }

    public void roomJoinDialog() { EditText field = new EditText(this); field.setSingleLine(); field.setHint("Room code");
        padBuilder(this).setTitle("Join a room").setView(field).setPositiveButton("Join", new DialogClickListener(this, field, 3)).setNegativeButton("Cancel", null).show(); }

    public void row(Button... buttons) { LinearLayout group = new LinearLayout(this);
        for (Button button : buttons) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(43.0F), 1.0F); params.setMargins(dp(5.0F), dp(4.0F), dp(5.0F), dp(4.0F)); group.addView(button, params); }
        panel.addView(group); }

    /**
     * Reads the game code from the game-running file; -1 when no game process runs, the file is
     * unreadable or the code is unknown.
     */
    public int runningGame() { if (!gameRunning()) return -1; try { String code = new String(Files.readAllBytes(new File(getFilesDir(), "game-running").toPath()), "UTF-8").trim(); return Arrays.asList(ContainerProbe.gameCodes).indexOf(code); } catch (Exception e) { return -1; } }

    public void sceneAction(int action) { uiActivate(action); }

    /**
     * Progress resets to unknown before the task starts; the task and done step go to io together.
     */
    public void scouterWork(String title, ThrowingTask task, Runnable done) { if (busy) return; busy = true;
        // Keep the screen on while the work runs.
        getWindow().addFlags(128);
        store.bytesDone = 0L; store.bytesTotal = -1L;
        SceneView.setScouter(true, 0L, -1L, title.toUpperCase(Locale.ROOT), "PREPARING");
        store.progressListener = new ConsumerTask(this, title, 1);
        io.execute(new CallbackTask(this, task, done, 4)); }

    /**
     * Example: hostSeats 6 on a 4-slot game gives 4; hostSeats 2 on a 1-slot game gives 2.
     */
    public int seatsFor(int game) { return Math.max(2, Math.min(ContainerProbe.getControllerSlots(game), hostSeats)); }

    // Server choices: -1 first, then the servers; once any latency is known, only measured ones
    // (plus the current one), sorted by latency.
    public int[] serverMenu(int current) { int[] ids = LaunchConfig.regionIds; boolean anyMeasured = false;
        // regionIds entries 1 to 16 are the relays; entry 0 is not offered.
        for (int k = 1; k < 17; k++) if (latencyMs[ids[k]] >= 0) anyMeasured = true;
        ArrayList<Integer> list = new ArrayList<>();
        for (int k = 1; k < 17; k++) { int id = ids[k]; if (!anyMeasured || latencyMs[id] >= 0 || id == current) list.add(id); }
        if (anyMeasured) list.sort((a1, a2) -> compareLatency(a1, a2));
        // Entry 0 of the menu is -1, the first row drawn.
        int[] menu = new int[list.size() + 1]; menu[0] = -1;
        for (int k = 0; k < list.size(); k++) menu[k + 1] = list.get(k);
        return menu; }

    /**
     * Looks through regionIds 0 to 16; an unknown id gives "?".
     */
    public String serverName(int id) { for (int k = 0; k < 17; k++) if (LaunchConfig.regionIds[k] == id) return LaunchConfig.regionNames[k]; return "?"; }

    public void showPlay(int game) { String[] options = {"Play", "Host Internet game", "Join by code", "Host LAN game"};
        padBuilder(this).setTitle(ContainerProbe.gameNames[game]).setItems(options, new SlotChoiceListener(this, game, 3)).show(); }

    /**
     * Slots 0 to 2 are discs and 3 to 5 textures for titles 0 to 2; slot 6 and movie slots are
     * movies; later slots use the game from gameIndexForSlot. Example: slot 4 gives title 1's
     * textures.
     */
    public String slotName(int slot) { String[] titles = ContainerProbe.gameNames;
        if (ContainerProbe.isMoviesIndex(slot)) return titles[ContainerProbe.gameIndexForSlot(slot)] + " HD movies";
        if (slot < 7) return slot < 3 ? titles[slot] + " disc" : slot < 6 ? titles[slot - 3] + " textures" : "SAGAS HD movies";
        return titles[ContainerProbe.gameIndexForSlot(slot)] + (ContainerProbe.isGbaRomSlot(slot) ? " ROM" : ContainerProbe.isCoreIndex(slot) ? " DISC" : " HD PACK"); }

    /**
     * findState[0] == 1 means a search is running and [2] is the number of findings; -3 queues all
     * findings and -2 the selection.
     */
    public void startFindImports(boolean all) { if (busy) return; int[] state = SceneView.findState();
        if (state[0] == 1) { message("Still searching \u2014 B stops the search and keeps what was found so far."); return; }
        if (state[2] == 0) return;
        SceneView.findQueue(all ? -3 : -2);
        scouterWork("Importing found files", new BackgroundTask(this, 2), new ActivityAction(this, 12)); }

    /**
     * A saved bundle restores page and picker state; a fresh start opens home. Only a first start
     * runs the first-open poll and the file-access question.
     */
    public void startUp(Bundle bundle, boolean firstStart) {
        if (bundle != null) {
            page = bundle.getString("page", "home");
            slot = bundle.getInt("slot", -1);
            kind = bundle.getString("kind", "");
            componentGame = bundle.getString("componentGame", "GZ3E70");
            selectedGame = bundle.getInt("game", 1);
            libraryPartyPick = bundle.getInt("libraryPartyPick", -1);
            libraryPartyPickPending = bundle.getBoolean("libraryPartyPickPending", false);
        } else page = "home";
        page = normalizePage(page);
        render();
        if (FRIENDS_ON && online() && store.prefs.getBoolean("friends.used", false)) friends.startVoiceLoop();
        if (firstStart) firstOpenWhenIdle();
        if (firstStart) firstAccess(new ActivityAction(this, 8));
    }

    public void testLatency() {
        if (!online()) {
            Log.w("Nimbus", "refused: relay latency test while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        work("Measuring relay latency\u2026", new BackgroundTask(this, 5), new ActivityAction(this, 12));
    }

    public boolean hasSeatChoice() { return ContainerProbe.getControllerSlots(selectedGame) > 2; }

    public TextView text(String s, int sp, int c) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextColor(c); v.setTextSize(sp); v.setTypeface(android.graphics.Typeface.MONOSPACE);
        v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); return v;
    }

    /**
     * The timestamp is seconds since the UI started, or 0 before a UI exists.
     */
    public void toast(final String s, final boolean ok) {
        UiView.uiToast(s, ok, ui != null ? (android.os.SystemClock.uptimeMillis() - ui.startTime) / 1000.0f : 0.0f);
        if (ui != null) ui.surface.invalidate();
    }

    /**
     * Ignored while busy. -30 is Back and -10 to -13 are tabs 0 to 3; other ids depend on the
     * page.
     */
    public void uiActivate(int id) {
        if (busy) return;
        if (id == -30) { onBackPressed(); return; }   // back
        if (id <= -10 && id >= -13) {                  // tab bar: -10..-13
            openTab(-10 - id); return;
        }
        String[] gc = ContainerProbe.gameCodes;
        switch (page) {
            case "home":
                // 102 is the panel's game: the running game with a linked disc resumes, any other
                // opens its game page.
                if (id == 102) {
                    int g = UiView.uiPanelGame();
                    if (g >= 0 && g < store.maxKnownGameIndex()) {
                        pickLibraryGame(g);
                        if (g == runningGame() && store.hasSavedPath(ContainerProbe.remapSlot(g))) resumeGame();
                        else go("game");
                    }
                } else if (id == 100 || id == 101) openFind();
                else if (id >= 0 && id < store.maxKnownGameIndex()) { pickLibraryGame(id); go("game"); }
                break;
            case "find":
                int[] fst = SceneView.findState();
                if (id == 950) { UiView.uiFindSummaryDone(); page = findReturn; render(); break; }
                if (id == 900) { startFindImports(true); break; }
                if (id == 901) {
                    if (fst[0] == 1) SceneView.findStop(); else enterFind(null);
                    break;
                }
                if (id == 902) { pickFindFolder(); break; }
                // A finding id selects that finding and imports it alone.
                if (id >= 0 && id < fst[2]) {
                    SceneView.findSelect(id); startFindImports(false);
                }
                break;
            case "game":
                // UCES00422 refuses ids 3 to 7; play, local, components, map and rooms stay open.
                if (selectedGame >= 0 && selectedGame < 16
                        && "UCES00422".equals(gc[selectedGame])
                        && id >= G_QUICK && id <= G_HOSTLAN) {
                    toast("Ridge Racer 2 is not in Quick Match or public lists.", false);
                    break;
                }
                switch (id) {
                    case G_PLAY:
                        pickLibraryGame(selectedGame);
                        if (selectedGame == runningGame()) resumeGame();
                        else launch(selectedGame, 0, ""); break;
                    case G_LOCAL: launch(selectedGame, 4, ""); break;
                    case G_QUICK: quickMatch(); break;
                    case G_FIND: refreshRooms(); break;
                    case G_HOSTNET: prepareHost(); break;
                    case G_JOIN: joinDialog(); break;
                    case G_HOSTLAN:                                         // host LAN: player count
                        if (!hasSeatChoice()) { launch(selectedGame, 3, ""); break; }
                        // Items run from 2 players to the game's slot count.
                        String[] labels = new String[ContainerProbe.getControllerSlots(selectedGame) - 1];
                        for (int i = 0; i < labels.length; i++) labels[i] = (i + 2) + " players";
                        padBuilder(this).setTitle("Host LAN: players")
                                .setItems(labels, new LauncherDialogListener(this, 0)).show();
                        break;
                    case G_COMP: compReturn = "game"; go("components"); break;
                    case G_MAP: openMap(); break;
                    case G_ROOM: launchRoom(selectedGame, true, "", false); break;
                    case G_ROOMJOIN: roomJoinDialog(); break;
                    default:
                        // 200+slot: asset slot
                        if (id >= G_SLOT && id < G_SLOT + 36) pickAsset(id - G_SLOT);
                        break;
                }
                break;
            case "friends": {
                LauncherActivity owner = friends.activity;
                if (id == 701) {
                    // Cycles through the known games and wraps to 0.
                    owner.selectedGame = (owner.selectedGame + 1) % owner.store.maxKnownGameIndex();
                } else if (id == 702) { owner.prepareHost(); break; }
                else if (id == 703) { owner.joinDialog(); break; }
                else if (id == 704) { owner.launch(owner.selectedGame, 3, ""); break; }
                else if (id == 705) { friends.statusMessage = ""; friends.refresh(); }
                else {
                    if (owner.walkerBlock("friends / party action") || id < 0) break;
                    ArrayList rows = friends.menuRows;
                    if (id >= rows.size()) break;
                    int[] row = (int[]) rows.get(id);
                    Executor executor = friends.backgroundExecutor;
                    switch (row[0]) {
                        case 0:
                            friends.showTextPrompt("Claim your tag", "3-15 letters, digits, _ . -", new FriendInputAction(friends, 0));
                            break;
                        case 1:
                            friends.sendRequest("accept", ((String[]) friends.pendingInvites.get(row[1]))[1], "", "");
                            break;
                        case 2: {                                   // choose the party game
                            if (!friends.isPartyLeader) break;
                            String[] state = friends.partyInfo;
                            if (state != null && (state[10].equals("1") || friends.partyInfo[10].equals("2"))) {
                                owner.message("The party is " + (friends.partyInfo[10].equals("1") ? "searching" : "matched")
                                        + ": stop the search first.");
                                break;
                            }
                            ArrayList<Integer> games = new ArrayList<>();
                            ArrayList<String> names = new ArrayList<>();
                            int current = friends.selectedGameIndex;
                            if (current < 0) {
                                String[] partyState = friends.partyInfo;
                                current = partyState != null ? FriendsPartyManager.findGameIndex(partyState[4]) : -1;
                            }
                            int checked = -1;
                            for (int g = 0; g < owner.store.maxKnownGameIndex() && g < 16; g++) {
                                if (owner.store.hasSavedPath(ContainerProbe.remapSlot(g))) {
                                    if (g == current) checked = games.size();
                                    games.add(g);
                                    names.add(FriendsPartyManager.gameName(g) + " (up to " + ContainerProbe.getControllerSlots(g) + " players)");
                                }
                            }
                            if (games.isEmpty()) { owner.message("Pick a game that is ready on this device."); break; }
                            padBuilder(owner).setTitle("Party game")
                                    .setSingleChoiceItems(names.toArray(new String[0]), checked, new DialogClickListener(friends, games, 0))
                                    .setNegativeButton("Cancel", null).show();
                            break;
                        }
                        case 3: {                                   // party member: mute toggle
                            String peer = ((String[]) friends.partyMembers.get(row[1]))[1];
                            if (friends.isBlocked(peer)) { owner.message("Blocked: long-press the player to unblock."); break; }
                            if (peer.equals(friends.ownPlayerId)) {
                                friends.selfMuted ^= true;
                                friends.sendVoiceCmd("{\"cmd\":\"self_mute\",\"on\":" + friends.selfMuted + "}");
                                friends.saveVoiceSettings();
                                owner.render();
                                break;
                            }
                            HashMap voices = friends.voicePeers;
                            if (voices.containsKey(peer)) {
                                HashSet muted = friends.mutedPeers;
                                if (!muted.remove(peer)) muted.add(peer);
                                friends.sendVoiceCmd("{\"cmd\":\"mute\",\"peer\":" + Objects.toString(voices.get(peer))
                                        + ",\"on\":" + muted.contains(peer) + "}");
                                friends.savePeerVoice(peer);
                            }
                            owner.render();
                            break;
                        }
                        case 4: {                                   // start a match with the party
                            if (friends.selectedGameIndex < 0) { owner.message("Pick a game first (tap the PARTY row)."); break; }
                            int partySize = Integer.parseInt(friends.partyInfo[2]);
                            if (friends.partyInfo[10].equals("1") || friends.partyInfo[10].equals("2")) {
                                owner.message("The party is " + (friends.partyInfo[10].equals("1") ? "searching" : "matched")
                                        + ": stop the search first.");
                                break;
                            }
                            if (ContainerProbe.isUcesCode(friends.selectedGameIndex)) {
                                int game = friends.selectedGameIndex;
                                owner.selectedGame = game;
                                owner.launchRoom(game, true, "", true);
                                break;
                            }
                            int maxPlayers = ContainerProbe.getControllerSlots(friends.selectedGameIndex);
                            if (partySize > maxPlayers) {
                                owner.message(FriendsPartyManager.gameName(friends.selectedGameIndex) + " allows up to " + maxPlayers
                                        + " players (party has " + partySize + ").");
                                break;
                            }
                            int game = friends.selectedGameIndex;
                            // Seat count is the party size, at least 2.
                            int seats = partySize <= 2 ? 2 : partySize;
                            executor.execute(new GameCreateTask(friends, game, seats));
                            break;
                        }
                        case 5: {                                   // public 2v2 queue
                            // While already searching, this sends a "game" action for the party
                            // game instead of queuing again. When matched it only informs.
                            // Otherwise it resets matchStartedMillis and joins the queue.
                            if (friends.partyInfo[10].equals("1")) {
                                int game = friends.selectedGameIndex;
                                friends.sendRequest("game", gc[game], friends.compatibilityFor(game), "2");
                                break;
                            }
                            if (friends.partyInfo[10].equals("2")) { owner.message("Matched: the game starts by itself."); break; }
                            friends.matchStartedMillis = 0L;
                            int game = friends.selectedGameIndex;
                            friends.sendRequest("queue", gc[game], friends.compatibilityFor(game), "");
                            owner.message("Searching a public 2v2 as a team: the game starts by itself.");
                            break;
                        }
                        case 6: {
                            friends.openMic ^= true;
                            friends.sendVoiceCmd("{\"cmd\":\"open_mic\",\"on\":" + friends.openMic + "}");
                            friends.saveVoiceSettings();
                            owner.render();
                            break;
                        }
                        case 7: {
                            // Volume steps 0.5, 0.75, 1.0, 1.25, 1.5, then back to 0.5 since 1.5
                            // reaches 1.45.
                            friends.masterVolume = friends.masterVolume >= 1.45f ? 0.5f : friends.masterVolume + 0.25f;
                            friends.sendVoiceCmd("{\"cmd\":\"master\",\"value\":" + friends.masterVolume + "}");
                            friends.saveVoiceSettings();
                            owner.render();
                            break;
                        }
                        case 8: {
                            friends.stopVoice();
                            friends.sendRequest("leave", "", "", "");
                            break;
                        }
                        case 9: {                                   // use the game picked in the library
                            if (!owner.online()) break;
                            int game = friends.firstInstalledGame(owner.libraryPartyPick);
                            if (game < 0) { owner.message("Pick a game that is ready on this device."); break; }
                            friends.selectedGameIndex = game;
                            owner.libraryPartyPickPending = false;
                            executor.execute(new FriendsCreateTask(friends, game, 0));
                            break;
                        }
                        case 10: {                                  // friend row: accept request or invite
                            String[] entry = (String[]) friends.friendEntries.get(row[1]);
                            if (entry[3].equals("2")) friends.sendRequest("accept_friend", entry[1], "", "");
                            else if (entry[3].equals("3")) {
                                friends.sendRequest("invite", entry[1], "", "");
                                owner.message("Invited " + entry[2] + ".");
                            }
                            break;
                        }
                        case 11:
                            friends.showTextPrompt("Add a friend", "Their tag or friend code (XXXX-XXXX)", new FriendInputAction(friends, 1));
                            break;
                        case 12:
                            owner.go("home");
                            break;
                        case 13: {
                            int rr2 = FriendsPartyManager.findGameIndex("UCES00422");
                            if (rr2 < 0) { owner.message("Ridge Racer 2 is not available in this build."); break; }
                            owner.selectedGame = rr2;
                            owner.roomJoinDialog();
                            break;
                        }
                        case 14:
                            padBuilder(owner).setTitle("RR2 car tag color")
                                    .setSingleChoiceItems(FriendsPartyManager.TAG_COLOR_NAMES, friends.getTagColorIndex(), new SettingsClickListener(friends, 0))
                                    .setNegativeButton("Cancel", null).show();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Only ids 701 and 705 reach this render; the other friends branches break out
                // before it.
                owner.render();
                break;
            }
            case "hostcode":
                if (id == 2 && hasSeatChoice()) {                          // change player count
                    // Seats cycle up by one and wrap to 2 after the game's slot count.
                    hostSeats = (seatsFor(selectedGame) >= ContainerProbe.getControllerSlots(selectedGame)) ? 2 : seatsFor(selectedGame) + 1;
                    store.prefs.edit().putInt("np_seats", hostSeats).commit(); render(); break;
                }
                if (id == 3) { hostPublic = !hostPublic; render(); break; } // public/private
                if (id == 1 || id == 4) {                             // copy the join code
                    ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("Nimbus join code", pendingHostCode));
                    toast("Join code copied.", true); break;
                }
                if (id == 5) {
                    if (hostPublic) listAndLaunch(pendingHostCode, hasSeatChoice() ? seatsFor(selectedGame) : 2);
                    else launchCode(pendingHostCode, false, hasSeatChoice() ? seatsFor(selectedGame) : 2);
                    break;
                } break;
            case "queue":
                cancelSearch();
                go("game");
                break;
            case "components":
                // Id 0 cycles the game; ids 1 to 3 pick a core, host or renderer file with request
                // code 11.
                if (id == 0) { selectedGame = (selectedGame + 1) % store.maxKnownGameIndex(); render(); }
                else if (id >= 1 && id <= 3) {
                    kind = new String[]{"", "core", "host", "renderer"}[id];
                    componentGame = gc[selectedGame];
                    startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                            .setType("*/*").addCategory(android.content.Intent.CATEGORY_OPENABLE), 11);
                }
                else if (id == 4) componentDetails();
                else if (id == 5) work("Restoring bundled components…", new BackgroundTask(this, 3), new ActivityAction(this, 9));
                break;
            case "servers":
                if (id == 500) testLatency();
                else if (id >= 0 && id < serverRows.length) {
                    store.prefs.edit().putInt("relay_index", serverRows[id]).commit(); render();
                }
                break;
            case "map":
                if (id == 1) { UiView.uiMapRefresh(); break; }
                if (id == 2) { restoreLinks(); break; }
                if (id == 3) { uiActivate2Files(7); break; }
                if (id == 4) { openFind(); break; }
                // Ids 3000 to 3099 are map nodes; the node's game opens when in range.
                if (id >= 3000 && id < 3100) {
                    int g = UiView.uiNodeGame(id);
                    if (g >= 0 && g < store.maxKnownGameIndex()) { selectedGame = g; go("game"); }
                }
                break;
            case "files":
                if (id == 1) findMyFiles();
                else if (id == 2) pickFindFolder();
                else if (id == 5) openMap();
                else if (id == 6) restoreLinks();
                else if (id == 7) message("NimbusProjectDBZ is at " + store.getLibraryDir().getAbsolutePath()
                        + " (inside the app's storage; it is removed when Nimbus is uninstalled). Restore links adopts whatever you copy into textures/<GAMEID>.");
                else if (id >= G_SLOT && id < G_SLOT + 36) pickAsset(id - G_SLOT);
                break;
            case "settings":
                if (id == 1) go("servers");
                else if (id == 2) testLatency();
                else if (id == 3) { store.prefs.edit().putInt("ui.crt", crt != 0 ? 0 : 1).commit(); render(); }
                else if (id == 4) { store.prefs.edit().putInt("ui.size", (uiSize + 1) % 3).commit(); render(); }
                else if (id == 6) { compReturn = "settings"; go("components"); }
                else if (id == 7) { friends.openMic = !friends.openMic; friends.sendVoiceCmd("{\"cmd\":\"open_mic\",\"on\":" + friends.openMic + "}"); friends.saveVoiceSettings(); render(); }
                else if (id == 8) { friends.masterVolume = friends.masterVolume >= 1.45f ? 0.5f : friends.masterVolume + 0.25f; friends.sendVoiceCmd("{\"cmd\":\"master\",\"value\":" + friends.masterVolume + "}"); friends.saveVoiceSettings(); render(); }
                else if (id == 9) friends.showVolumeDialog("Mic gain", null);
                else if (id == 10) withAllFiles(new ActivityAction(this, 12));
                else if (id == 11) {
                    boolean enable = !getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("voice.chat", false);
                    LaunchConfig.setVoiceChatEnabled(this, enable);
                    if (enable) friends.refresh();
                    else friends.stopVoice();
                    render();
                }
                else if (id == 21) LaunchConfig.showTermsDialog(this, true, 0, null);
                else if (id == 22) LaunchConfig.showTermsDialog(this, true, 1, null);
                break;
            default: // rooms
                // Room rows follow the same 8-row cap as model().
                int items = Math.min(8, roomLabels.length);
                if (id >= 0 && id < items) {
                    final String ticket = roomIds[id];
                    final String[] side = {""};
                    work("Joining match…", new LauncherTask2(this, side, ticket, 1),
                            new LaunchTask(this, side, 2));
                } else if (id == 600) publicMatch();
                else if (id == 601) refreshRooms();
                break;
        }
    }

    /**
     * Runs a files-page action from another page, then puts the page back.
     */
    public void uiActivate2Files(int which) { String p = page; page = "files"; uiActivate(which); page = p; }

    /**
     * In walker mode the action is logged and toasted and the caller must stop.
     */
    public boolean walkerBlock(String what) {
        if (!WALKER) return false;
        String m = "walker: blocked " + what;
        Log.i("NimbusUI", m);
        toast(m, false);
        return true;
    }

    public void vaultGate() {
        vaultCheck(true);
    }

    public void vaultCheck(boolean swapNow) {
        // Only with a loaded vault, and one round of questions at a time. The start-up round
        // (swapNow) also holds the first open until it is done.
        synchronized (this) {
            if (!SaveVault.loaded || vaultAsking) return;
            vaultAsking = true;
            if (swapNow) vaultPending = true;
        }
        io.execute(() -> {
            ArrayList<String[]> findings = new ArrayList<>();
            try { findings = store.getSaveVault().offers(); } catch (Exception e) { Log.w("nimbus-vault", "offers: " + e); }
            ArrayList<String[]> offered = findings;
            runOnUiThread(() -> {
                // Findings put off with NOT NOW are not asked about again while the app runs.
                offered.removeIf(f -> vaultNotNow.contains(f[0] + "/" + f[1]));
                vaultCheckRun(offered, swapNow);
            });
        });
    }

    /**
     * Ends the round; only the start-up round clears vaultPending.
     */
    public void vaultDone(boolean was) {
        vaultAsking = false;
        if (was) vaultPending = false;
        render();
    }

    /** Asks the player about saved games found from before. */
    public void vaultStep(ArrayList accepted, int index, boolean was) {
        if (isFinishing()) { vaultDone(was); return; }
        ArrayList found = new ArrayList<>();
        ArrayList later = new ArrayList<>();
        Iterator it = accepted.iterator();
        // Saves the vault kept go into one RESTORE prompt; ones only in the shared folder (they
        // may come from another install) are asked about one at a time.
        while (it.hasNext()) {
            String[] f = (String[]) it.next();
            if ("shared".equals(f[2])) later.add(f); else found.add(f);
        }
        // Index 0 is the RESTORE prompt for vault saves; index k from 1 asks shared finding k-1.
        // Example: two shared findings ask at indices 1 and 2, and index 3 ends the round.
        if (index == 0) {
            if (found.isEmpty()) {
                vaultStep(accepted, 1, was);
                return;
            }
            StringBuilder text = new StringBuilder("Nimbus found saved games from before:\n");
            Iterator foundIt = found.iterator();
            while (foundIt.hasNext()) {
                String[] f = (String[]) foundIt.next();
                text.append("\n  " + f[1] + " (" + f[0] + ")");
            }
            text.append("\n\nRestore them to this device? Nothing the games already have is replaced.");
            padBuilder(this).setTitle("Saved games found").setMessage(text.toString()).setCancelable(false)
                    .setPositiveButton("RESTORE", new ListDialogTask(this, found, accepted, was, 0))
                    .setNegativeButton("NOT NOW", new ListDialogTask(this, found, accepted, was, 1)).show();
            return;
        }
        int at = index - 1;
        if (at < later.size()) {
            String[] f = (String[]) later.get(at);
            vaultItem = f;
            padBuilder(this).setTitle("Saved game found").setMessage("In the shared saves folder:\n\n  " + f[1] + " (" + f[0]
                    + ")\n\nUse it on this device? Nothing the game already has is replaced.").setCancelable(false)
                    .setPositiveButton("USE IT", (d, w) -> vaultPromptYes(null, accepted, index, was, d, w))
                    .setNeutralButton("NOT NOW", (d, w) -> vaultContinueAlt(null, accepted, index, was, d, w))
                    .setNegativeButton("NEVER", (d, w) -> vaultContinue(null, accepted, index, was, d, w)).show();
            return;
        }
        vaultDone(was);
    }

    public void uiSecond() {
        // The second action button: copy code on hostcode, restore links on map, import all on
        // find, else open find.
        if (page.equals("hostcode")) uiActivate(4);
        else if (page.equals("map"))   uiActivate(2);
        else if (page.equals("find"))  uiActivate(900);
        else openFind();
    }

    public void uiContext(int focus) {
        // Remove a saved game path.
        if ((page.equals("game") || page.equals("files"))
                && focus >= G_SLOT && focus < G_SLOT + 36) {
            final int id = focus - G_SLOT;
            if (!store.hasSavedPath(id)) return;
            padBuilder(this).setMessage("Remove the link for " + slotName(id)
                            + "? The file stays in NimbusProjectDBZ.")
                    .setPositiveButton("Remove link", new SlotChoiceListener(this, id, 0))
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        if (page.equals("friends") && focus >= 0) {
            FriendsPartyManager friends = this.friends;
            ArrayList rows = friends.menuRows;
            if (focus < rows.size()) {
                int[] row = (int[]) rows.get(focus);
                int kind = row[0];
                LauncherActivity owner = friends.activity;
                AlertDialog.Builder builder;
                if (kind == 10) {
                    // A friend in the list: offer to remove them.
                    String[] entry = (String[]) friends.friendEntries.get(row[1]);
                    builder = padBuilder(owner).setMessage("Remove " + entry[2] + "?")
                            .setPositiveButton("Remove", new DialogClickListener(friends, entry, 1))
                            .setNegativeButton("Cancel", null);
                } else if (kind == 3) {
                    // A party member: volume, report, block and, for the host, removal.
                    String[] member = (String[]) friends.partyMembers.get(row[1]);
                    String memberId = member[1];
                    String memberName = member[2];
                    // No menu for one's own row.
                    if (memberId.equals(friends.ownPlayerId)) return;
                    ArrayList<String> items = new ArrayList<>();
                    items.add("Volume\u2026");
                    items.add("Report\u2026");
                    items.add(friends.isBlocked(memberId) ? "Unblock" : "Block");
                    if (friends.isPartyLeader) {
                        items.add("Remove from the party");
                    }
                    builder = padBuilder(owner).setTitle(memberName)
                            .setItems(items.toArray(new String[0]),
                                    new MenuClickListener(friends, items, memberId, memberName));
                } else {
                    if (kind == 7) friends.showVolumeDialog("Mic gain", null);
                    return;
                }
                builder.show();
            }
            return;
        }
        if (page.equals("find")) { uiActivate(901); return; }
        if (page.equals("map"))  { UiView.uiMapRefresh(); return; }
        if (page.equals("files") && focus == 2) { pickFindFolder(); return; }
    }

    public void uiTab(int direction) {
        // Files, find and map all belong to the files tab.
        int n = page.equals("friends") ? 1
              : (page.equals("files") || page.equals("find") || page.equals("map")) ? 2
              : (page.equals("settings") || page.equals("servers")) ? 3 : 0;
        n = (n + direction + 4) % 4;
        openTab(n);
    }

    /**
     * With access it runs at once; otherwise a dialog offers settings and NOT NOW drops the step.
     */
    public void withAllFiles(final Runnable then) {
        if (allFilesGranted()) { then.run(); return; }
        padBuilder(this).setTitle("Allow access to your files")
                .setMessage("Find My Files looks through your Downloads and other folders for your own discs, ROMs and texture packs. "
                        + "Android asks you to allow \"All files access\" for Nimbus once." + filesNote())
                .setPositiveButton("OPEN SETTINGS", new ClickTask(this, then, 2))
                .setNegativeButton("NOT NOW", null).show();
    }

    /** Runs a task on the io thread behind a modal spinner. */
    public void work(String msg, ThrowingTask task, Runnable done) {
        if (busy) return;
        busy = true;
        // The spinner cannot be cancelled, so only the task's outcome closes it.
        ProgressDialog spin = new ProgressDialog(this);
        spin.setMessage(msg);
        spin.setCancelable(false);
        spin.show();
        store.progressListener = new ConsumerTask(this, spin, 0);
        io.execute(new ProgressPoller(this, task, spin, done, 1));
    }

    /**
     * Throws any Throwable as an unchecked type by letting the compiler infer T, so a checked
     * exception escapes without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable s) throws T { throw (T) s; }
}

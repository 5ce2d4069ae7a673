package com.obvodex.crossplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {
    static final boolean FRIENDS_ON = friendsOn();
    static boolean WALKER;

    final ExecutorService io = Executors.newSingleThreadExecutor();
    GameLibrary store; LinearLayout panel; String page = "home", kind = "", componentGame = "GZ3E70";
    int slot = -1, selectedGame = 1; boolean busy, backing; volatile boolean termsPending;
    int libraryPartyPick = -1; boolean libraryPartyPickPending; final FriendsPartyManager friends = new FriendsPartyManager(this);
    RarNeed pendingRarNeed; String mapReturn; int hostSeats = 2; int sceneSelection = 0;
    int[] latencyMs; static int crt; static int uiSize = 1; final ArrayDeque backStack = new ArrayDeque(), backGames = new ArrayDeque(); String lastPage; int lastGame; final HashMap savedFocus = new HashMap(); UiView ui; static UiView liveUi; int shownRunning = -1; Runnable afterFirstAccess; Runnable afterAllFiles;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { super.onActivityResult(requestCode, resultCode, intent);
        // Nothing happens unless the result code is -1 and a URI came back, so cancelled pickers
        // are silent.
        if (resultCode != -1 || intent == null || intent.getData() == null) return;
        Uri data = intent.getData(); String title; ThrowingTask task; ActivityAction done;
        // The slot is copied now because the task runs later on the worker thread, and the field
        // can change if another picker opens first.
        if (requestCode == 10) { int s = slot; title = "Linking " + slotName(s); task = new SlotUriTask(this, s, data, 0); done = new ActivityAction(this, 12); }
        else if (requestCode == 12) { int s = slot; title = "Unpacking " + slotName(s); task = new SlotUriTask(this, s, data, 1); done = new ActivityAction(this, 12); }
        else if (requestCode == 13) { String path = null;
            // Any failure to resolve the tree to a path leaves it null, which leads to the message
            // below.
            try { path = primaryPath(DocumentsContract.getTreeDocumentId(data)); } catch (Exception e) { }
            if (path != null && new File(path).isDirectory()) { enterFind(path); return; }
            message("That folder cannot be scanned directly under Android storage rules. The usual search covers Download, Documents and the rest of shared storage; or link files from the dragon balls.");
            return; }
        else if (requestCode == 11) { String k = kind, game = componentGame;
            // Kind and game are copied so the background check uses the values from when the
            // result arrived.
            scouterWork("Checking component", () -> checkComponent(data, k, game), new ActivityAction(this, 5)); return; }
        else if (requestCode == 14) { RarNeed need = pendingRarNeed; pendingRarNeed = null; if (need == null) return;
            title = (need.unpack ? "Unpacking " : "Linking ") + slotName(need.slot); task = new RarNeedTask(this, need, data, 2); done = new ActivityAction(this, 12); }
        else return;
        scouterWork(title, task, done); }

    /**
     * The backing flag stops render from pushing the page being left, so going back pops the
     * history instead of growing it; the finally block clears it even if back throws.
     */
    @Override public void onBackPressed() { backing = true; try { back(); } finally { backing = false; } }

    @Override public void onResume() { super.onResume(); inFront = true; refreshRunning(0); graphicsNotice();
        new Handler(getMainLooper()).postDelayed(new ActivityAction(this, 7), 2000L);

        // Each one-shot callback is cleared before it runs, so a run that leads to another resume
        // does not repeat it.
        if (afterFirstAccess != null) { Runnable r = afterFirstAccess; afterFirstAccess = null; r.run(); }
        // If all files access is still not granted on return, the waiting action is discarded and
        // never runs later.
        if (afterAllFiles != null && allFilesGranted()) { Runnable r = afterAllFiles; afterAllFiles = null; r.run(); }
        else if (afterAllFiles != null) afterAllFiles = null;
        new Handler(getMainLooper()).postDelayed(new StartupWaiter(this), 500L);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); if (ui != null) { ui.requestLayout(); ui.surface.invalidate(); } }

    /**
     * The stored seat count is clamped to 2..8. For example, 12 becomes 8 and 0 becomes 2.
     */
    @Override public void onCreate(Bundle s) { super.onCreate(s); store = new GameLibrary(this); hostSeats = Math.max(2, Math.min(8, store.prefs.getInt("np_seats", 2)));
        // This counts as a first start either on a fresh launch or when the saved state shows the
        // terms were still pending.
        boolean first = s == null || s.getBoolean("termsPending", false);
        // Until the terms are accepted, only the home page is shown behind the terms dialog.
        if (!LaunchConfig.isTermsAccepted(this)) {
            termsPending = true; page = "home"; page = normalizePage(page); render();
            LaunchConfig.showTermsDialog(this, false, 0, new DialogTask(this, s, first, 0));
            return;
        }
        afterTerms(s, first);
    }

    /**
     * The shared view is cleared only if it is still this activity's view, so a newer instance
     * keeps its own.
     */
    @Override public void onDestroy() { if (liveUi == ui) liveUi = null; super.onDestroy(); }

    @Override public void onSaveInstanceState(Bundle s) { s.putBoolean("termsPending", termsPending); s.putString("page", page); s.putInt("slot", slot); s.putString("kind", kind); s.putString("componentGame", componentGame); s.putInt("game", selectedGame); s.putInt("libraryPartyPick", libraryPartyPick); s.putBoolean("libraryPartyPickPending", libraryPartyPickPending); super.onSaveInstanceState(s); }

    public boolean online() { return LaunchConfig.onlineAllowed(this); }

    public void openFind() { if (busy) return; String p = page; withAllFiles(new PageAction(this, p, 3)); }

    public void openMap() { if (busy) return; mapReturn = page; page = "map"; sceneSelection = 0; render(); }

    public void openTab(int tab) { if (busy) return;
        if (tab == 1) {
            if (FRIENDS_ON && online()) { store.prefs.edit().putBoolean("friends.used", true).commit();
                // The library's party pick is copied only while not already in a party.
                FriendsPartyManager f = friends; if (!f.inParty) f.partyPick = f.activity.libraryPartyPick; f.loadVoiceSettings(); f.requestFriendsRefresh(); }
            go("friends");
        } else go(new String[]{"home", "friends", "files", "settings"}[tab]); }

    public void pickAsset(int slot) { if (GameLibrary.isFixedSlot(slot)) return;
        if (slot >= 3 && !GameLibrary.isRom(slot) && !GameLibrary.isDisc(slot)) {
            padBuilder(this).setTitle(slotName(slot))
                    .setMessage("Pick the pack archive (.zip, .7z or .rar) as downloaded, or a folder you unpacked yourself.")
                    .setPositiveButton("Pick the ZIP", new SlotChoiceListener(this, slot, 1))
                    .setNeutralButton("Pick a folder", new SlotChoiceListener(this, slot, 2)).setNegativeButton("Cancel", null).show();
            return; }
        pickAssetWith(slot, false); }

    public void pickAssetWith(int slot, boolean archive) { this.slot = slot; kind = "";
        // Packs above the discs are linked as folders unless an archive was asked for.
        boolean document = !(slot >= 3 && !GameLibrary.isRom(slot) && !GameLibrary.isDisc(slot) && !archive);
        // A single file opens in Download; a pack folder is picked as a tree starting in
        // Documents.
        Intent intent = new Intent(document ? "android.intent.action.OPEN_DOCUMENT" : "android.intent.action.OPEN_DOCUMENT_TREE");
        if (document) { intent.setType("*/*"); intent.addCategory("android.intent.category.OPENABLE"); }
        intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3A".concat(document ? "Download" : "Documents")));
        intent.addFlags(65);
        // Archives use request 12, which unpacks them; everything else uses 10, which links them.
        startActivityForResult(intent, archive ? 12 : 10); }

    public void pickFindFolder() { Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE"); intent.addFlags(65);
        intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
        startActivityForResult(intent, 13); }

    public void pickLibraryGame(int libraryPartyPick) { this.libraryPartyPick = libraryPartyPick; selectedGame = libraryPartyPick; libraryPartyPickPending = true; }

    public void prepareHost() { work("Preparing host…", new BackgroundTask(this, 4), new ActivityAction(this, 11)); }

    public void promptRarFolder(RarNeed pendingRarNeed) { this.pendingRarNeed = pendingRarNeed;
        padBuilder(this).setTitle("Multi-part RAR archive")
                .setMessage("\"" + pendingRarNeed.fileName
                + "\" is part of a multi-volume RAR set (.rar / .r00\u2026 or .partN.rar), and Android's file picker only shared that single file.\n\nAllow All files access so Nimbus can read the other parts alongside it (including in Downloads), or pick the subfolder holding all parts.")
                .setPositiveButton("All files access", new RarPromptListener(this, 1)).setNeutralButton("Pick folder", new RarPromptListener(this, 2))
                .setNegativeButton("Cancel", new RarPromptListener(this, 3)).show(); }

    /**
     * The one-element array lets the background task pass the match code to the result action.
     */
    public void publicMatch() { String[] code = {""}; work("Creating match…", new ResultTask(this, code, 5), new MatchResultAction(this, code, 0)); }

    public void onPause() { inFront = false; super.onPause(); }

    boolean inFront;
    /**
     * Polling stops once the activity is finishing, in the background, or not yet set up.
     */
    public void refreshRunning(final int n) { if (isFinishing() || isDestroyed() || !inFront || store == null || ui == null) return;
        // The page is re-rendered only when the running game changes. When a game has ended,
        // friends data is refreshed if friends were ever used.
        int r = runningGame(); if (r != shownRunning) { render(); if (r < 0 && FRIENDS_ON && online() && store.prefs.getBoolean("friends.used", false)) { friends.loadVoiceSettings(); friends.requestFriendsRefresh(); } }
        // The delayed re-check is scheduled only while n is below 10 and a game is shown as
        // running.
        if (n < 10 && shownRunning >= 0) new Handler(getMainLooper()).postDelayed(new FriendsCreateTask(this, n, 1), 500L); }

    public void quickMatch() { if (!canStartGame(new ActivityAction(this, 2))) return; if (!online()) { Log.w("Nimbus", "refused: matchmaking while online features are off"); toast("Online features are not available on this device. Offline play works.", false); return; } work("Preparing matchmaking…", new BackgroundTask(this, 0), new ActivityAction(this, 3)); }

    public void refreshRooms() { work("Finding matches…", new BackgroundTask(this, 1), new ActivityAction(this, 6)); }

    /**
     * shownRunning is updated on every render, so refreshRunning compares against what was last
     * drawn.
     */
    public void render() { UiView.uiSetRunning(shownRunning = runningGame());
        page = normalizePage(page);
        SceneView.setPspCount(store.maxKnownGameIndex() - 5);
        // The back stack only changes when the page actually changes.
        if (lastPage != null && !page.equals(lastPage)) {
            // Top-level tabs start a fresh history.
            if ("home".equals(page) || "files".equals(page) || "settings".equals(page) || "friends".equals(page)) {
                backStack.clear(); backGames.clear();
            } else if (!backing && (backStack.isEmpty() || !((String) backStack.peek()).equals(page) || (!backGames.isEmpty() && ((Integer) backGames.peek()) != selectedGame))) {
                // Push the page being left only if it is not already on top with the same game, so
                // repeated renders of one page never stack duplicate entries.
                if (backStack.isEmpty() || !((String) backStack.peek()).equals(lastPage) || (!backGames.isEmpty() && ((Integer) backGames.peek()) != lastGame)) {
                    backStack.push(lastPage); backGames.push(lastGame);
                }
            } else if (!backStack.isEmpty() && ((String) backStack.peek()).equals(page)) {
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
                    // A panel game outside 0 to maxKnownGameIndex()-1 falls back to the selected
                    // game.
                    int pg = UiView.uiPanelGame(); lf = (pg >= 0 && pg < store.maxKnownGameIndex()) ? pg : selectedGame; }
                savedFocus.put(focusKey(lastPage, lastGame), lf); }
            String key = focusKey(page, selectedGame);
            // -999 is passed when nothing has been saved for this page and game.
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
        if (ui == null) { UiView view = new UiView(this, new UiCallback(0, this)); liveUi = view; ui = view; setContentView(view); ui.requestFocus();
            UiView.uiSettings(crt, uiSize, 1, -1);
        }
        UiView.uiSettings(crt, uiSize, 1, -1);
        String playerName = FRIENDS_ON ? friends.getPlayerTag() : ""; if (playerName.isEmpty()) playerName = "PLAYER";
        // partyInfo[2] must hold a decimal integer, or parseInt throws here.
        int partyCount = FRIENDS_ON && friends.inParty && friends.partyInfo != null ? Integer.parseInt(friends.partyInfo[2]) : 0; boolean isOnline = online(); UiView.uiSetOnline(isOnline);
        // The status reads OFFLINE when offline, ONLINE with a friend code and no status message,
        // and "16 RELAYS" otherwise.
        UiView.uiStatus(playerName.toUpperCase(Locale.ROOT), isOnline ? partyCount : 0, !isOnline ? "OFFLINE" : (FRIENDS_ON && !friends.friendCode.isEmpty() && friends.statusMessage.isEmpty()) ? "ONLINE" : "16 RELAYS", isOnline && FRIENDS_ON && friends.statusMessage.isEmpty(), appVersionLabel());
        if (getIntent().getBooleanExtra("ui_walker", false)) WALKER = true;
        if (getIntent().getBooleanExtra("ui_trace", false)) UiView.uiTrace(new File(getExternalFilesDir(null), "ui-trace.jsonl").getAbsolutePath());
        long m = mask();
        switch (page) { case "game": ui.setState(1, m, selectedGame); break; case "files": ui.setState(2, m, -1); break; case "find": ui.setState(3, m, -1); break; case "map": ui.setState(4, m, -1); break; default: if ("home".equals(page)) ui.setState(0, m, -1);
                else { RowTable t = model(); ArrayList r = t.rows; int n = r.size(); int[] cl = new int[n], cp = new int[n], cr = new int[n], cg = new int[n], fl = new int[n]; String[] nm = new String[n], ln = new String[n], el = new String[n];
                    // Each row is eight fields, five Integers then three Strings, in exactly this
                    // order.
                    for (int i = 0; i < n; i++) { Object[] c = (Object[]) r.get(i); cl[i] = (Integer) c[0]; cp[i] = (Integer) c[1]; cr[i] = (Integer) c[2]; cg[i] = (Integer) c[3]; fl[i] = (Integer) c[4]; nm[i] = (String) c[5]; ln[i] = (String) c[6]; el[i] = (String) c[7]; }
                    UiView.uiModel(t.columns, t.id, t.selected, t.level, t.label, t.title, t.subtitle, cl, cp, cr, cg, fl, nm, ln, el); ui.setState(9, m, selectedGame); }
            break; } }

    public void restoreLinks() { int[] found = {0}; scouterWork("Looking in NimbusProjectDBZ", new ResultTask(this, found, 3), new CountResultAction(this, found, 1)); }

    public void resumeGame() { try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } catch (Exception e) { toast("The game could not be brought back", false); } }

    public void roomJoinDialog() { EditText field = new EditText(this); field.setSingleLine(); field.setHint("Room code");
        padBuilder(this).setTitle("Join a room").setView(field).setPositiveButton("Join", new TextDialogListener(this, field, 3)).setNegativeButton("Cancel", null).show(); }

    public void row(Button... buttons) { LinearLayout group = new LinearLayout(this);
        for (Button button : buttons) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(43.0F), 1.0F); params.setMargins(dp(5.0F), dp(4.0F), dp(5.0F), dp(4.0F)); group.addView(button, params); }
        panel.addView(group); }

    /**
     * Returns the index of the code in the game-running file, or -1 when no game runs, the file is
     * unreadable, or the code is unknown.
     */
    public int runningGame() { if (!gameRunning()) return -1; try { String code = new String(Files.readAllBytes(new File(getFilesDir(), "game-running").toPath()), "UTF-8").trim(); return Arrays.asList(GameLibrary.gameCodes).indexOf(code); } catch (Exception e) { return -1; } }

    public void sceneAction(int action) { uiActivate(action); }

    /**
     * Only one job runs at a time; calls made while busy are ignored.
     */
    public void scouterWork(String title, ThrowingTask task, Runnable done) { if (busy) return; busy = true;
        // Keep the screen on while the work runs.
        getWindow().addFlags(128);
        store.progressDone = 0L; store.progressTotal = -1L;
        SceneView.setScouter(true, 0L, -1L, title.toUpperCase(Locale.ROOT), "PREPARING");
        store.progressListener = new ScouterProgress(this, title, 1);
        // The single-thread executor runs jobs one after another off the main thread.
        io.execute(new WorkRunner(this, task, done, 4)); }

    /**
     * Host seats are capped by the game's maximum but never go below 2. For example, six host
     * seats in a four-seat game give 4.
     */
    public int seatsFor(int game) { return Math.max(2, Math.min(GameLibrary.maxSeats(game), hostSeats)); }

    // Server choices: -1 first, then the servers; once any latency is known, only measured ones
    // (plus the current one), sorted by latency.
    public int[] serverMenu(int current) { int[] ids = LaunchConfig.serverIds; boolean anyMeasured = false;
        // Indices 1 to 16 of serverIds are the offered servers. A negative latency counts as
        // unmeasured. latencyMs must be assigned and indexable by every server id before this
        // runs.
        for (int k = 1; k < 17; k++) if (latencyMs[ids[k]] >= 0) anyMeasured = true;
        ArrayList<Integer> list = new ArrayList<>();
        for (int k = 1; k < 17; k++) { int id = ids[k]; if (!anyMeasured || latencyMs[id] >= 0 || id == current) list.add(id); }
        if (anyMeasured) list.sort((a1, a2) -> compareByLatency(a1, a2));
        // The menu is one longer than the list. For example, three measured servers plus an
        // unmeasured current one give five entries, starting with -1.
        int[] menu = new int[list.size() + 1]; menu[0] = -1;
        for (int k = 0; k < list.size(); k++) menu[k + 1] = list.get(k);
        return menu; }

    /**
     * Index 0 is searched here as well; an unknown id gives "?".
     */
    public String serverName(int id) { for (int k = 0; k < 17; k++) if (LaunchConfig.serverIds[k] == id) return LaunchConfig.serverNames[k]; return "?"; }

    public void showPlay(int game) { String[] options = {"Play", "Host Internet game", "Join by code", "Host LAN game"};
        padBuilder(this).setTitle(GameLibrary.gameTitles[game]).setItems(options, new SlotChoiceListener(this, game, 3)).show(); }

    public String slotName(int slot) { String[] titles = GameLibrary.gameTitles;
        if (GameLibrary.isMovieSlot(slot)) return titles[GameLibrary.gameOf(slot)] + " HD movies";
        // Movie slots are checked first. Slots 0-2 are discs, 3-5 are textures for games 0-2, and
        // 6 is the SAGAS movies. For example, slot 4 gives gameTitles[1] + " textures".
        if (slot < 7) return slot < 3 ? titles[slot] + " disc" : slot < 6 ? titles[slot - 3] + " textures" : "SAGAS HD movies";
        return titles[GameLibrary.gameOf(slot)] + (GameLibrary.isRom(slot) ? " ROM" : GameLibrary.isDisc(slot) ? " DISC" : " HD PACK"); }

    public void startFindImports(boolean all) { if (busy) return; int[] state = SceneView.findState();
        // The search must finish or be stopped before importing. Nothing happens when state[2] is
        // 0.
        if (state[0] == 1) { message("Still searching \u2014 B stops the search and keeps what was found so far."); return; }
        if (state[2] == 0) return;
        // -3 queues all found files, -2 the other set.
        SceneView.findQueue(all ? -3 : -2);
        scouterWork("Importing found files", new BackgroundTask(this, 2), new ActivityAction(this, 12)); }
}

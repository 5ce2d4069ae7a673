package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class LauncherActivity extends Activity {
    static int crt;
    static final boolean FRIENDS_ON = friendsOn();
    /**
     * 0 is COMPACT and 2 is LARGE. Every other value shows as NORMAL.
     */
    static int uiSize = 1;
    ContainerProbe store;
    UiView ui;
    final FriendsPartyManager friends = new FriendsPartyManager(this);

    String page = "home";
    int selectedGame = 1;
    /**
     * Empty shows as NO SERVER AVAILABLE.
     */
    String pendingHostCode = "";
    boolean hostPublic = true;

    String[] roomLabels = new String[0];
    /**
     * Read for relays 0..21 on the settings page.
     */
    int[] latencyMs;       // per relay: round trip in ms, negative when there is none
    String[] latency;      // text shown per relay, e.g. "OFFLINE"
    int[] serverRows;      // row i of SERVERS is relay serverRows[i]

    // Warn when the native runner logged that it cannot start graphics here. The log's write
    // stamp is remembered, so each new log shows the notice once. A missing or oversized log
    // simply stays silent.
    public void graphicsNotice() {
        try {
            File log = new File(getExternalFilesDir(null), "native.log");
            long stamp = log.lastModified();
            // lastModified() returns 0 for a missing file. Logs over 1 MiB (1 << 20 bytes) are not
            // read.
            if (stamp == 0 || log.length() > 1 << 20) {
                return;
            }
            SharedPreferences prefs = getSharedPreferences("launcher", MODE_PRIVATE);
            // No notice while a game runs. The stamp is only stored once a notice is actually
            // shown, so a log skipped here is read again next time.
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
                        // 19 is the length of "Refusing Vulkan on ", so the name starts right
                        // after that marker. It ends before ": it has" when that follows the
                        // marker, else at the line's end. When several lines match, the last one
                        // wins.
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
            // The stamp is stored before the dialog is shown. If showing fails, the same log still
            // stays silent afterwards.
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
        // Dashes and spaces are dropped and case is folded only for the test, so "abcd-efgh-jk"
        // matches as "ABCDEFGHJK". The 32-symbol alphabet leaves out I, L, O and U. The unstripped
        // text is what gets passed on.
        if (code.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT)
                .matches("[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{10}")) {
            // This is -1 when the game list has no UCES00422 entry, so a room code cannot be
            // joined.
            int index = Arrays.asList(ContainerProbe.gameCodes).indexOf("UCES00422");
            if (index < 0) {
                toast("Ridge Racer 2 is not available", false);
                return;
            }
            selectedGame = index;
            launchRoom(index, false, code, false);
        } else {
            // Anything that is not a room code is a direct join in mode 2 for the current
            // selection.
            launch(selectedGame, 2, code);
        }
    }

    // Folders the user has used: the library folder, granted tree locations and the folders
    // of saved paths.
    public String[] knownDirs() {
        LinkedHashSet<String> dirs = new LinkedHashSet<>();
        String lib = store.getLibraryDir().getAbsolutePath();
        dirs.add(lib);
        // Slots 0..35, which also fit the long bit mask in mask().
        for (int slot = 0; slot < 36; slot++) {
            SharedPreferences prefs = store.prefs;
            String uri = prefs.getString(ContainerProbe.assetKey(slot) + ".uri", "");
            // Granted tree locations are turned into a disk path. A URI that cannot be resolved is
            // skipped.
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
            // Paths inside the library folder add nothing, because it is already the first entry.
            // The LinkedHashSet keeps first-seen order and drops repeats.
            if (path.startsWith("/") && !path.startsWith(lib)) {
                String parent = new File(path).getParent();
                if (parent != null) {
                    dirs.add(parent);
                }
            }
        }
        return dirs.toArray(new String[0]);
    }

    public void launch(int game, int mode, String dialshock) {
        // && binds tighter than ||. A game is listed in mode 4 unless it is game 2, in modes 1 or
        // 3 for games 3 and 4, and in modes 1 to 3 for games 5 and up. For example, game 3 in mode
        // 2 is unlisted, while game 5 in mode 2 is listed.
        launch(game, mode, dialshock, false,
            mode == 4 && game != 2 || (game == 3 || game == 4) && (mode == 1 || mode == 3)
                || game >= 5 && (mode == 1 || mode == 2 || mode == 3));
    }

    public void launch(int game, int mode, String dialshock, boolean quickMatch) {
        // A quick match is listed unless the game is 2 or the mode is 2. Games 5 and up are listed
        // in modes 1 to 3 either way.
        launch(game, mode, dialshock, quickMatch,
            (quickMatch && game != 2 && mode != 2) || (game >= 5 && (mode == 1 || mode == 2 || mode == 3)));
    }

    public void launch(int game, int mode, String dialshock, boolean quickMatch, boolean listed) {
        String[] codes = ContainerProbe.gameCodes;
        // Ridge Racer 2 only starts in modes 0 and 4.
        if (mode != 0 && mode != 4 && game >= 0 && game < 16
            && "UCES00422".equals(codes[game])) {
            Log.w("Nimbus", "refused: game " + game + " is not in Quick Match or public lists (mode " + mode + ")");
            toast("Ridge Racer 2 is not in Quick Match or public lists.", false);
            return;
        }
        // A Ridge Racer 2 start is never a net game, even when listed.
        boolean netGame = listed && game >= 0 && game < 16
            && !"UCES00422".equals(codes[game]);
        // The lambda repeats this same call with the same arguments.
        if (!canStartGame(() -> launch(game, mode, dialshock, quickMatch, listed))) {
            return;
        }
        // Only modes 1 to 3 need online features, so offline play in modes 0 and 4 goes on.
        if (mode >= 1 && mode <= 3 && !online()) {
            Log.w("Nimbus", "refused: netplay start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        work("Preparing " + ContainerProbe.gameNames[game] + "\u2026", () -> launchPrepared(game, mode, netGame),
            new LaunchStep(this, game, netGame, mode, dialshock, quickMatch));
    }

    public void launchCode(String code) {
        launchCode(code, false);
    }

    public void launchCode(String code, boolean quickMatch) {
        // A code join without a mode uses mode 2.
        launchCode(code, quickMatch, 2);
    }

    public void launchCode(String code, boolean quickMatch, int mode) {
        if (!canStartGame(() -> launchCode(code, quickMatch, mode))) {
            return;
        }
        if (!online()) {
            Log.w("Nimbus", "refused: netplay start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        int selected = selectedGame;
        // This grouping ends in a bounds check and the Ridge Racer 2 exclusion. Game 2 counts only
        // when it is not a quick match and is 3, 4 or 5 and up, which it never is, so it is never
        // a net game here.
        boolean netGame = (selected == 3 || selected == 4 || (quickMatch && selected != 2) || selected >= 5)
            && selected >= 0 && selected < 16
            && !"UCES00422".equals(ContainerProbe.gameCodes[selected]);
        work("Preparing " + ContainerProbe.gameNames[selectedGame] + "\u2026", () -> launchCodePrepared(netGame),
            new RoomCodeStep(this, code, netGame, quickMatch, mode));
    }

    // Hosts a new room for the game, or joins the room with the given code.
    public void launchRoom(int game, boolean hosting, String dialshock, boolean quickMatch) {
        if (!canStartGame(() -> launchRoom(game, hosting, dialshock, quickMatch))) {
            return;
        }
        if (!online()) {
            Log.w("Nimbus", "refused: room start while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        // The same array goes to both the prepared step and the fallback.
        String[] room = new String[2];
        // A joiner needs at least four characters after trimming. A host needs no code.
        if (!hosting && (dialshock == null || dialshock.trim().length() < 4)) {
            toast("Need the room code", false);
            return;
        }
        // Seats follow the party size when in a party, else the game's controller slots;
        // always between two and eight.
        int seats = 0;
        if (friends.inParty) {
            if (friends.inParty && friends.partyInfo != null) {
                // A missing or non-numeric size leaves 0, which the next line raises to 2.
                try { seats = Integer.parseInt(friends.partyInfo[2]); } catch (Exception ignored) { }
            }
            seats = Math.max(2, seats);
        } else {
            seats = ContainerProbe.getControllerSlots(game);
        }
        // Clamped to 2..8. A party of 12 gets 8 seats, and a game with one controller slot gets 2.
        final int seatCount = Math.max(2, Math.min(8, seats));
        work("Preparing " + ContainerProbe.gameNames[game] + "\u2026", () -> launchRoomPrepared(room, game, hosting, quickMatch, seatCount),
            () -> launchRoomFallback(game, hosting, room, seatCount, quickMatch, dialshock));
    }

    // Lists the match publicly, then hosts it.
    public void listAndLaunch(String dirtyCode, int game) {
        if (!online()) {
            Log.w("Nimbus", "refused: listing a match while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        if (walkerBlock("host online (listed: advertise)")) {
            return;
        }
        String gameCode = ContainerProbe.gameCodes[selectedGame];
        // A one-element array lets both lambdas read and change the same flag.
        boolean[] advertised = { true };
        work("Listing the match\u2026", () -> listMatchPrepared(gameCode, game, dirtyCode, advertised), () -> listMatchFallback(advertised, dirtyCode, game, gameCode));
    }

    // Bit per slot with a saved path, plus the catalog's slots in a personal edition.
    public long mask() {
        long mask = 0;
        for (int slot = 0; slot < 36; slot++) {
            if (store.hasSavedPath(slot)) {
                mask |= 1L << slot;
            }
        }
        boolean personal = false;
        try {
            personal = store.getCatalog().optString("edition").equals("personal");
        } catch (Exception ignored) {
        }
        if (personal) {
            // The personal edition also sets the bit of each remapped slot below
            // maxKnownGameIndex(). A catalog that throws leaves personal false.
            for (int slot = 0; slot < store.maxKnownGameIndex(); slot++) {
                mask |= 1L << ContainerProbe.remapSlot(slot);
            }
        }
        return mask;
    }

    public void message(String text) {
        // A finishing activity shows nothing.
        if (isFinishing()) {
            return;
        }
        if (text == null) {
            text = "Something went wrong.";
        }
        // Short texts of up to 150 chars become a toast plus an accessibility announcement. Longer
        // ones, or any text before ui exists, get a dialog.
        if (ui != null && text.length() <= 150) {
            toast(text, false);
            ui.announceForAccessibility(text);
            return;
        }
        padBuilder(this).setMessage(text).setPositiveButton("OK", null).show();
    }

    public RowTable model() {
        RowTable table;
        String game = ContainerProbe.gameNames[selectedGame];
        // Any unknown page falls through to FIND MATCHES.
        switch (page) {
            case "servers" -> {
                table = new RowTable(3, "SERVER SELECTION");
                table.subtitle = "A|ENTER|Choose;B|ESC|Back";
                int current = store.prefs.getInt("relay_index", -1);
                // Rebuilt on every model() call, so the row-to-relay map follows the current menu.
                // A relay of -1 gets no latency text.
                serverRows = serverMenu(current);
                table.addRow(500, 1, 1 << 11, 6, "TEST LATENCY", "", "");
                for (int row = 0; row < serverRows.length; row++) {
                    int relay = serverRows[row];
                    String text = relay >= 0 ? latency[relay] : "";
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
                    int best = -1;
                    // Relays 0..21 are scanned, so latencyMs needs at least 22 entries. Negative
                    // round trips are skipped, and best keeps the smallest, e.g. 80, -1, 35 gives
                    // 35.
                    for (int relay = 0; relay < 22; relay++) {
                        int rtt = latencyMs[relay];
                        if (rtt >= 0 && (best < 0 || rtt < best)) {
                            best = rtt;
                        }
                    }
                    table.addRow(2, 2, 0, 6, "Test server pings",
                        best >= 0 ? "NEAREST " + best + " MS" : "", "Measures every relay at once");
                    table.addRow(-1, 12, 0, 0, "Relays", Integer.toString(16), "");
                    // Marked only when friends are built in, no status message is set and a friend
                    // code exists.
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
                    // Band 1 gets the text that asks for a parent or guardian.
                    table.addRow(11, 3,
                        getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("voice.chat", false) ? 8 : 0,
                        12, "Party voice chat", "",
                        LaunchConfig.readAgeBand(this) == 1
                            ? "Off until you turn it on. Ask a parent or guardian first. Your voice is sent live to your party."
                            : "Off until you turn it on. Your voice is sent live to the members of your party; you can mute anyone or leave at any time.");
                    table.addRow(7, 3, friends.openMic ? 8 : 0, 12, "Open mic", "",
                        "Off: push to talk (TALK in the voice notification)");
                    // Stored as fractions, so 0.75 shows as "75%".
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
                String terms = LaunchConfig.readAssetText("terms/terms_of_use.txt", this);
                String termsLabel = LaunchConfig.readAnnotation(terms, "label");
                table.addRow(21, 2, 0, 30, "Terms of Use",
                    "VERSION " + (termsLabel != null ? termsLabel : "?") + (LaunchConfig.isDraft(terms) ? " DRAFT" : ""),
                    "Read the terms you accepted");
                String privacy = LaunchConfig.readAssetText("terms/privacy_notice.txt", this);
                // A PLACEHOLDER status shows IN PREPARATION. Otherwise the label, or "?" when
                // missing, is shown, plus DRAFT for a draft.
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
                // The Players row appears only when tttSeats() is true. Its hint says "one console
                // per device" above four slots.
                if (tttSeats()) {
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
                // At most eight rooms are shown, and each row id is its index in roomLabels.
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
        String raw = FRIENDS_ON ? friends.getPlayerTag() : "";
        if (raw.isEmpty()) {
            String model = Build.MODEL;
            raw = model != null ? model : "";
        }
        StringBuilder clean = new StringBuilder();
        // Each UTF-16 char is checked alone, so a character outside the BMP becomes "__". For
        // example, "My Tab #2" gives "My_Tab__2".
        for (int i = 0; i < raw.length() && clean.length() < 24; i++) {
            char c = raw.charAt(i);
            boolean ok = c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '-' || c == '_' || c == '.';
            clean.append(ok ? c : '_');
        }
        // The result is only empty when the raw name was empty.
        return clean.length() == 0 ? "Player" : clean.toString();
    }

}

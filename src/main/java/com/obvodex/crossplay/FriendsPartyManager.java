/*
 * Holds the state behind the friends and party page and turns it into page rows. applyPartyState
 * splits a state answer (an array of text lines) into the invite, friend and member lists and the
 * party row. buildFriendsPage reads those fields to fill a RowTable, and it rebuilds menuRows,
 * which maps each clickable row number to an action and an index. sendRequest and refresh run
 * their tasks on one single-thread executor. joinVoice and startVoiceLoop post work to the
 * main-thread handler, and refreshVoiceState fills the voice peer sets that the member rows show.
 * Voice settings, per-peer volume and mute, the saved tag and the tag colour are kept in the
 * activity store's shared preferences.
 */
package com.obvodex.crossplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The friends & party page: state parsing, page rows, party voice and the player's
 *  RR2 car tag colour. */
public final class FriendsPartyManager {
    /**
     * Parallel to TAG_COLOR_HEX, so one index picks both the name and the hex value; the loops in
     * tagColorHex and getTagColorIndex are bounded by 7, the length of both arrays.
     */
    public static final String[] TAG_COLOR_NAMES =
            {"Gold", "White", "Cyan", "Green", "Pink", "Orange", "Purple"};
    /**
     * Matched as exact strings against the "rr2.tag_color" preference; entry 0 is the fallback for
     * a missing or unknown stored value.
     */
    public static final String[] TAG_COLOR_HEX =
            {"ffffb9", "ffffff", "55ddff", "77ee88", "ff88cc", "ffb055", "bb99ff"};
    /**
     * Set by startVoiceLoop the first time it runs while online, so the voice preferences are read
     * at most once per manager.
     */
    public boolean voicePrefsLoaded;
    public boolean pendingRebuild;
    public int friendCount;
    public boolean inParty, isPartyLeader;
    /**
     * Set when startVoiceLoop posts the LoopTask and checked there, so a second call does not post
     * a second loop; nothing in this class clears it.
     */
    public boolean pollLoopPosted;
    /**
     * Shown as "MIC OFF" on your own member row and stored as "voice.self_mute".
     */
    public boolean selfMuted;
    public long lastMatchId;
    public long lastVoiceCheckTime;
    public long lastRebuildTime;
    public long activeMatchId;
    public long matchStartedMillis;
    public boolean voiceDialogPending;
    /**
     * A single worker thread runs the friends calls and refreshes submitted here one at a time, in
     * submission order.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    // Friends & party page state (snapshot of the last state answer).
    public String playerTag = "", friendCode = "", ownPlayerId = "", statusMessage = "";
    public final java.util.ArrayList pendingInvites = new java.util.ArrayList();   // "inv" rows
    public final java.util.ArrayList friendEntries = new java.util.ArrayList();   // "f" rows
    public final java.util.ArrayList partyMembers = new java.util.ArrayList();  // "m" rows
    /**
     * Fields read from this row: [2] member count, [3] leader position in partyMembers, [4] game
     * code, [7] non-empty while playing, and [10] "1" while searching or "2" once matched.
     */
    public String[] partyInfo = null;                                              // "p" row
    public long lastRefreshId = -1;
    public long lastUpdateId = -1;
    // Game selected on the party card; -1 until picked or taken from the party row.
    public int selectedGameIndex = -1;
    /**
     * Starts true, but startVoiceLoop replaces it with the stored "voice.open_mic". That
     * preference is forced to false the first time, so push-to-talk is the effective default.
     */
    public boolean openMic = true;     // open mic (voice-activated) vs push-to-talk
    /**
     * Fractions where 1f means 100%; the volume dialog allows 0 to 2 (200%).
     */
    public float masterVolume = 1f, micVolume = 1f;
    public int matchSeat = -1;
    public String matchStatus = "";
    /**
     * Player id to Float gain; an id with no entry is read as 1f everywhere in this class.
     */
    public final HashMap peerVolumes;
    /**
     * Player ids whose mute state savePeerVoice stores as "voice.mute.<id>".
     */
    public final HashSet mutedPeers;
    /**
     * "off", "connecting", "failed" or "unavailable" are set here; any other value comes from the
     * "state" line of the voice status.
     */
    public String voiceState;
    /**
     * Player id to the Integer in the third field of a "peer" status line; the page only checks
     * whether an id is present.
     */
    public final HashMap voicePeers;
    public final HashSet talkingPeers;
    // What each row of the friends page does: { action, extra }.
    public final java.util.ArrayList menuRows;
    /**
     * The code joinVoice last tried to start. failedVoiceCode holds a code whose start failed;
     * that code is not retried until a different one arrives.
     */
    public String voiceCode;
    public String failedVoiceCode;
    public final LauncherActivity activity;
    /**
     * Runs the LoopTask and the delayed voice status check on the main thread.
     */
    public final Handler mainHandler;

    public FriendsPartyManager(LauncherActivity activity) {
        peerVolumes = new HashMap();
        mutedPeers = new HashSet();
        voiceState = "off";
        voicePeers = new HashMap();
        talkingPeers = new HashSet();
        menuRows = new java.util.ArrayList();
        voiceCode = "";
        failedVoiceCode = "";
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Matches by prefix in either direction over the first 16 entries of ContainerProbe.gameCodes,
     * and the first hit wins. For example, both "ab" and "abcd" match an entry "abc". Null and
     * empty codes return -1 before the loop, because every string starts with "" and would
     * otherwise match index 0.
     */
    public static int findGameIndex(String code) {
        if (code == null || code.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < 16; i++) {
            if (ContainerProbe.gameCodes[i].startsWith(code) || code.startsWith(ContainerProbe.gameCodes[i])) {
                return i;
            }
        }
        return -1;
    }

    // The value of the first "code" row, or "" when there is none.
    public static String parseCode(String[] lines) {
        for (int i = 2; i < lines.length; i++) {
            if (lines[i].startsWith("code\t")) {
                return lines[i].substring(5).split("\t")[0];
            }
        }
        return "";
    }

    // Short label for one "f" row: relationship and presence.
    public static String friendStatusText(String[] f) {
        // Field 3 is the relationship and field 4 the presence. Both must be numbers or parseInt
        // throws. The relationship is checked first, so a pending request hides presence.
        int state = Integer.parseInt(f[3]);
        int presence = Integer.parseInt(f[4]);
        if (state == 2) return "WANTS TO BE FRIENDS";
        if (state == 1) return "REQUEST SENT";
        if (presence == 2) {
            // Field 5 is the friend's game code. It is shown by name when findGameIndex knows it,
            // else as the raw code.
            int game = findGameIndex(f[5]);
            return "IN GAME " + (game >= 0 ? ContainerProbe.gameNames[game] : f[5]);
        }
        if (presence == 3) return "IN A PARTY";
        if (presence == 1) return "ONLINE";
        return "OFFLINE";
    }

    public static String gameName(int game) {
        // Any index outside 0..15, including the -1 meaning "none", reads as "-".
        return game >= 0 && game < 16 ? ContainerProbe.gameNames[game] : "-";
    }

    // User-facing text for a failed friends call.
    public static String describeError(Throwable failure) {
        // UnsatisfiedLinkError, which is thrown when a native library can't be loaded, is a
        // LinkageError. Any other failure shows its message, and String.valueOf turns a null
        // message into "null".
        if (failure instanceof LinkageError) {
            return "Friends & party are not available in this build (native library missing).";
        }
        return String.valueOf(failure.getMessage());
    }

    // Parses a state answer: lines from index 2 on are tab-separated rows keyed by their first field.
    public final void applyPartyState(String[] lines) {
        // Lists, the party flag and the party row are cleared first, so anything missing from this
        // answer disappears. playerTag, friendCode and ownPlayerId are not cleared and keep their
        // earlier values when the answer has no "me", "pid" or "tag" row.
        pendingInvites.clear();
        friendEntries.clear();
        partyMembers.clear();
        inParty = false;
        partyInfo = null;
        for (int i = 2; i < lines.length; i++) {
            // The -1 limit keeps trailing empty fields, so a row ending in empty columns still has
            // those indexes (for example an empty game code in field 4).
            String[] f = lines[i].split("\t", -1);
            switch (f[0]) {
                case "me":
                    playerTag = f[1];
                    // The "me" row: field 1 is the tag and field 3 the friend count, which must be
                    // numeric.
                    friendCount = Integer.parseInt(f[3]);
                    break;
                case "inv":
                    pendingInvites.add(f);
                    break;
                case "p":
                    partyInfo = f;
                    inParty = true;
                    break;
                case "m":
                    partyMembers.add(f);
                    break;
                case "f":
                    friendEntries.add(f);
                    break;
                case "pid":
                    ownPlayerId = f[1];
                    friendCode = f[2];
                    break;
                // Rows are applied in order, so a later "tag" or "pid" row overwrites friendCode
                // set by an earlier one.
                case "tag":
                    playerTag = f[1];
                    friendCode = f[2];
                    break;
                default:
                    break;
            }
        }
        // Remember the tag for later reads (see savedTag).
        if (!playerTag.isEmpty()) {
            try { activity.store.prefs.edit().putString("friends.tag", playerTag).apply(); } catch (Throwable ignored2) {}
        }
        // The leader is the member whose list position equals the number in field 3 of the "p"
        // row, and we lead only when that member's id (field 1) equals ownPlayerId. The index
        // must fall inside partyMembers or get() throws IndexOutOfBoundsException.
        isPartyLeader = inParty && !partyMembers.isEmpty()
                && ((String[]) partyMembers.get(Integer.parseInt(partyInfo[3])))[1].equals(ownPlayerId);
        // A leader keeps their own pick once one is set; anyone else always takes the party row's
        // code. An unknown code makes selectedGameIndex -1.
        if (inParty && !partyInfo[4].isEmpty() && (!isPartyLeader || selectedGameIndex < 0)) {
            selectedGameIndex = findGameIndex(partyInfo[4]);   // followers see the leader's pick
        }
    }

    public final boolean isBlocked(String pid) {
        // Blocked players are stored as "block.<pid>" booleans, and a missing key counts as not
        // blocked.
        return activity.store.prefs.getBoolean("block." + pid, false);
    }

    // No-op when offline; "tag" requests go to their own task.
    public final void sendRequest(String op, String p0, String p1, String p2) {
        if (!activity.online()) {
            return;
        }
        // Tag requests ignore p1 and p2 and go to a MessageTask instead of a
        // FriendsCallTask.
        if (op.equals("tag")) {
            // Only p0 is passed on, together with the constant 0.
            backgroundExecutor.execute(new MessageTask(this, p0, 0));
        } else {
            backgroundExecutor.execute(new FriendsCallTask(this, op, p0, p1, p2));
        }
    }

    public final String compatibilityFor(int game) {
        try {
            // Any exception from the store lookup gives an empty string instead of reaching the
            // caller.
            return activity.store.getCompatibility(ContainerProbe.gameCodes[game]);
        } catch (Exception e) {
            return "";
        }
    }

    public final void showTextPrompt(String title, String hint, FriendInputAction callback) {
        // Single-line EditText. On OK, DialogClickListener gets the callback, this view and the
        // constant 2; Cancel just closes.
        TextView view = new EditText(activity);
        view.setSingleLine();
        view.setHint(hint);
        LauncherActivity.padBuilder(activity).setTitle(title).setView(view)
                .setPositiveButton("OK", new DialogClickListener(callback, view, 2))
                .setNegativeButton("Cancel", null).show();
    }

    public final RowTable buildFriendsPage() {
        RowTable page = new RowTable(1, "FRIENDS");
        // The subtitle lists button hints separated by ";", and each hint is pad button | key |
        // label.
        page.level = -1;
        page.subtitle = "A|ENTER|Select;X|X|Remove / kick;L1 R1|Q E|Tabs;B|ESC|Library";
        // Offline, the page gets two information rows and returns before menuRows is rebuilt, so
        // menuRows keeps its earlier contents.
        if (!activity.online()) {
            page.addRow(-1, 4, 0, 0, "ONLINE FEATURES", "", "");
            page.addRow(-1, 8, 0, 0, "Online features are not available on this device. Offline play works.", "", "");
            return page;
        }
        // Build the row label list alongside a parallel "what does row N do" table.
        java.util.ArrayList rowDefs = menuRows;   // { action, extra }
        rowDefs.clear();
        java.util.ArrayList labels = new java.util.ArrayList();
        if (playerTag.isEmpty()) {
            labels.add("CLAIM YOUR TAG (FIRST COME)");
            // Action 0, the tag claim, is offered only while no tag is known.
            rowDefs.add(new int[]{0, 0});
        }
        labels.add("RR2 CAR TAG COLOR: " + TAG_COLOR_NAMES[getTagColorIndex()]);
        rowDefs.add(new int[]{14, 0});
        // One row per invite; extra is the invite's index, and field 2 of an invite row is shown
        // as the host's name.
        for (int i = 0; i < pendingInvites.size(); i++) {
            labels.add("JOIN " + ((String[]) pendingInvites.get(i))[2] + "'S PARTY");
            rowDefs.add(new int[]{1, i});
        }
        if (inParty) {
            // Uses the local pick when there is one, else the game code on the party row.
            int game = selectedGameIndex >= 0 ? selectedGameIndex : findGameIndex(partyInfo[4]);
            // State suffix: "1" means searching and "2" means matched. Matched with a non-empty
            // matchStatus becomes "MATCHED, STARTING". Otherwise a non-empty field 7 means
            // playing.
            String gstate = partyInfo[10].equals("1") ? " SEARCHING"
                            : partyInfo[10].equals("2") ? (matchStatus.isEmpty() ? " MATCHED" : " MATCHED, STARTING")
                            : partyInfo[7].isEmpty() ? "" : " PLAYING";
            labels.add("GAME " + partyInfo[2] + "/" + ContainerProbe.getControllerSlots(game)
                    + ": " + gameName(game) + gstate);
            rowDefs.add(new int[]{2, 0});
            for (int i = 0; i < partyMembers.size(); i++) {
                String[] member = (String[]) partyMembers.get(i);
                boolean isSelf = member[1].equals(ownPlayerId);
                String voice = talkingPeers.contains(member[1]) ? "TALKING"
                        : isSelf ? (selfMuted ? "MIC OFF" : "YOU")
                        : mutedPeers.contains(member[1]) ? "MUTED"
                        : voicePeers.containsKey(member[1]) ? "VOICE" : "-";
                // A stored 0.5f shows as 50%; ids without a stored volume show 100%.
                int percent = Math.round(((Float) peerVolumes.getOrDefault(member[1], 1f)) * 100);
                labels.add((i == Integer.parseInt(partyInfo[3]) ? "* " : "  ") + member[2]
                        + "  " + voice + "  " + percent + "%");
                rowDefs.add(new int[]{3, i});
            }
            if (isPartyLeader) {
                // With more than two members and a game with more than two controller slots, the
                // label reads "(2V2)" at exactly four members and "(3)" otherwise. With two slots
                // or fewer it reads "(2 PLAYERS)".
                int members = Integer.parseInt(partyInfo[2]);
                labels.add(ContainerProbe.isUcesCode(selectedGameIndex)
                        ? "START RR2 WITH PARTY"
                        : "PLAY TOGETHER: " + gameName(selectedGameIndex)
                        + (members > 2 ? (ContainerProbe.getControllerSlots(selectedGameIndex) > 2
                        ? (members == 4 ? " (2V2)" : " (3)") : " (2 PLAYERS)") : ""));
                rowDefs.add(new int[]{4, 0});
                // Team search is offered only for a game with more than two slots, a party of at
                // most two, and a non-UCES game.
                if (ContainerProbe.getControllerSlots(selectedGameIndex) > 2 && members <= 2
                        && !ContainerProbe.isUcesCode(selectedGameIndex)) {
                    labels.add(partyInfo[10].equals("1") ? "SEARCHING 2V2 AS A TEAM: TAP STOPS"
                            : partyInfo[10].equals("2") ? "MATCHED: THE GAME STARTS BY ITSELF"
                            : "SEARCH PUBLIC 2V2 AS A TEAM");
                    rowDefs.add(new int[]{5, 0});
                }
            }
            labels.add("VOICE " + voiceState.toUpperCase()
                    + ": " + (openMic ? "OPEN MIC (GATED)" : "PUSH TO TALK")
                    + (selfMuted ? " MUTED" : ""));
            rowDefs.add(new int[]{6, 0});
            labels.add("VOICE VOLUME " + Math.round(masterVolume * 100)
                    + "%   MIC " + Math.round(micVolume * 100) + "%   16 KBIT/S");
            rowDefs.add(new int[]{7, 0});
            labels.add("LEAVE THE PARTY");
            rowDefs.add(new int[]{8, 0});
        } else {
            labels.add("START A PARTY");
            rowDefs.add(new int[]{9, 0});
        }
        // One row per friend; extra is the index into friendEntries.
        for (int i = 0; i < friendEntries.size(); i++) {
            String[] friend = (String[]) friendEntries.get(i);
            labels.add(friend[2] + "  " + friendStatusText(friend));
            rowDefs.add(new int[]{10, i});
        }
        labels.add("ADD FRIEND: TAG OR CODE");
        rowDefs.add(new int[]{11, 0});
        labels.add("JOIN A ROOM BY CODE");
        rowDefs.add(new int[]{13, 0});
        labels.add("BACK");
        rowDefs.add(new int[]{12, 0});
        String[] labelArr = (String[]) labels.toArray(new String[0]);
        // Falls back when the build has no friends service, or when a status message is set but no
        // tag is known yet. These rows use fixed ids 701 to 705, not menuRows positions.
        if (!LauncherActivity.FRIENDS_ON || (!statusMessage.isEmpty() && playerTag.isEmpty())) {
            // Service not in this build or not answering yet: offer the play-with-a-friend rows instead.
            int gameIndex = activity.selectedGame;
            page.addRow(-1, 4, 1088, 0, "FRIENDS SERVICE", "", "");
            page.addRow(-1, 8, 5120, 0,
                LauncherActivity.FRIENDS_ON
                        ? statusMessage : "Friends & party are not in this build.", "", "");
            page.addRow(-1, 8, 1024, 0,
                "Tags, friend lists, parties and party voice need the friends service. "
                + "Everything here works without it.", "", "");
            if (LauncherActivity.FRIENDS_ON) {
                page.addRow(705, 1, 3136, 29, "TRY AGAIN", "", "");
            }
            page.addRow(-1, 4, 0, 0, "PLAY WITH A FRIEND NOW", "", "");
            page.addRow(701, 2, 0, 14, "Game", gameName(gameIndex), "Tap to change");
            page.addRow(702, 2, 1, 6, "Invite by code", "", "Host online and send your friend the 20-letter code");
            page.addRow(703, 2, 0, 26, "Join a friend's code", "", "They host, you type or paste the code");
            page.addRow(704, 2, 0, 7, "Host LAN", "", "Same network");
            return page;
        }
        // Heading and info rows pass -1 as their id; action rows pass their menuRows position.
        page.addRow(-1, 12, 1024, 0, "Your tag", playerTag.isEmpty() ? "NO TAG YET" : playerTag.toUpperCase(Locale.ROOT), "");
        page.addRow(-1, 12, 1024, 0, "Friend code", friendCode, "");
        page.addRow(-1, 12, 1040, 0, "Friends", Integer.toString(friendCount), "");
        page.addRow(-1, 4, 1088, 0, "PARTY", inParty ? partyInfo[2] + "/8" : "UP TO 8", "");
        boolean friendsShown = false;
        // Walks rowDefs in the order the first pass built it, so each action row's id is its
        // position in menuRows.
        for (int row = 0; row < rowDefs.size(); row++) {
            int[] def = (int[]) rowDefs.get(row);
            switch (def[0]) {
                case 0:
                    page.addRow(row, 2, 1, 13, "Claim your tag", "", "First come; friends find you by it");
                    break;
                case 1:
                    page.addRow(row, 2, 65, 2, "Join " + ((String[]) pendingInvites.get(def[1]))[2] + "'s party", "JOIN", "A party invite");
                    break;
                case 2: {
                    int game = selectedGameIndex >= 0 ? selectedGameIndex : findGameIndex(partyInfo[4]);
                    int capacity = ContainerProbe.getControllerSlots(game);
                    int members = Integer.parseInt(partyInfo[2]);
                    // Flag 32 is added when the party has more members than the game has
                    // controller slots; 0x440 is always set.
                    page.addRow(row, 2, (members > capacity ? 32 : 0) | 0x440, 14,
                        gameName(game),
                        partyInfo[10].equals("1") ? "SEARCHING" : partyInfo[10].equals("2") ? "MATCHED"
                        : partyInfo[7].isEmpty() ? (isPartyLeader ? "CHANGE" : "") : "PLAYING",
                        (isPartyLeader ? "Leader picks game" : "Selected game") + "  -  "
                        + partyInfo[2] + "/" + capacity + " players");
                    break;
                }
                case 3: {
                    String[] member = (String[]) partyMembers.get(def[1]);
                    boolean isSelf = member[1].equals(ownPlayerId);
                    boolean talking = talkingPeers.contains(member[1]);
                    String voice = talking ? "TALKING"
                            : isSelf ? (selfMuted ? "MIC OFF" : "YOU")
                            : mutedPeers.contains(member[1]) ? "MUTED"
                            : voicePeers.containsKey(member[1]) ? "VOICE" : "";
                    // The leader is the member at the position given in field 3 of the party row.
                    boolean leaderRow = def[1] == Integer.parseInt(partyInfo[3]);
                    page.addRow(row, 6, (talking ? 256 : 0) | ((leaderRow ? 128 : 0) | 0x440), 0,
                        member[2], voice + "  " + Math.round(((Float) peerVolumes.getOrDefault(member[1], 1f)) * 100) + "%",
                        leaderRow ? "Leader" : "");
                    // Field 4 of the row just added: member index + 2.
                    page.rows.get(page.rows.size() - 1)[4] = def[1] + 2;
                    break;
                }
                case 4: {
                    int game = selectedGameIndex >= 0 ? selectedGameIndex : findGameIndex(partyInfo[4]);
                    int capacity = ContainerProbe.getControllerSlots(game);
                    int members = Integer.parseInt(partyInfo[2]);
                    // True when the party outgrows the game. For example, 4 members with 2 slots
                    // adds the row "(max 2, party has 4)" under the button.
                    boolean short_ = members > capacity;
                    page.addRow(row, 1, (short_ ? 2 : 0) | 0xc01, 1,
                        ContainerProbe.isUcesCode(game) ? "START RR2 WITH PARTY"
                            : "PLAY TOGETHER" + (short_ || members <= 2 ? "" : members == 4 ? "  (2V2)" : "  (3)"),
                        "", "");
                    if (short_) page.addRow(-1, 8, 5120, 0,
                            "Too many players for " + gameName(game) + " (max " + capacity
                            + ", party has " + members + ").", "", "");
                    break;
                }
                case 5:
                    page.addRow(row, 1, 3136, 20, partyInfo[10].equals("1") ? "SEARCHING 2V2: STOP"
                            : partyInfo[10].equals("2") ? "MATCHED: STARTING" : "SEARCH PUBLIC 2V2 AS A TEAM", "", "");
                    break;
                case 6:
                    if (LaunchConfig.canUseVoiceChat(activity)) {
                        String voiceError = VoiceStateService.lastError;
                    }
                    page.addRow(row, 3, (openMic ? 8 : 0) | 0x440, 12, "Open mic",
                        voiceState.toUpperCase(Locale.ROOT), openMic ? "Noise gate on" : "Push to talk (2+ in party)");
                    // With push-to-talk an extra "HOLD TO TALK" row follows, with id -1.
                    if (!openMic) {
                        page.addRow(-1, 1, 3138, 12, "HOLD TO TALK", "", "");
                    }
                    break;
                case 7:
                    page.addRow(row, 2, 1088, 2, "Voice volume",
                        Math.round(masterVolume * 100) + "%  MIC " + Math.round(micVolume * 100) + "%",
                        "Hold for the mic gain");
                    break;
                case 8:
                    page.addRow(row, 1, 3076, 10, "LEAVE THE PARTY", "", "");
                    break;
                case 9:
                    page.addRow(row, 1, 3136, 11, "START A PARTY", "", "");
                    break;
                case 10: {
                    String[] friend = (String[]) friendEntries.get(def[1]);
                    // The "FRIENDS" heading is added once, before the first friend row only.
                    if (!friendsShown) {
                        page.addRow(-1, 4, 0, 0, "FRIENDS", "", "");
                        friendsShown = true;
                    }
                    int friendState = Integer.parseInt(friend[3]), friendGame = Integer.parseInt(friend[4]);
                    // Flags come from presence (field 4) and relationship (field 3): presence 1 or
                    // 2 adds 0x10, presence 3 adds 0x40, presence 0 with relationship 3 adds
                    // 0x2000, and relationship 2 adds 32.
                    int friendFlags = (friendGame == 1 || friendGame == 2 ? 0x10 : 0) | (friendGame == 3 ? 0x40 : 0) | (friendGame == 0 && friendState == 3 ? 0x2000 : 0)
                            | (friendState == 2 ? 32 : 0);
                    String action;
                    // An incoming request offers ACCEPT. Otherwise a friend already in your party
                    // shows "IN YOUR PARTY", and a friend with relationship 3 who is not offline
                    // shows "INVITE".
                    if (friendState == 2) {
                        action = "ACCEPT";
                    } else {
                        boolean inYourParty = false;
                        if (inParty) {
                            Iterator iterator = partyMembers.iterator();
                            while (iterator.hasNext()) {
                                String[] entry = (String[]) iterator.next();
                                if (entry.length > 1 && entry[1].equals(friend[1])) {
                                    inYourParty = true;
                                    break;
                                }
                            }
                        }
                        action = inYourParty ? "IN YOUR PARTY"
                                : friendState == 3 && friendGame != 0 ? "INVITE" : "";
                    }
                    page.addRow(row, 7, friendFlags, 0, friend[2], action, friendStatusText(friend));
                    // Field 4 of the row just added: a 1..7 index derived from the friend's id.
                    page.rows.get(page.rows.size() - 1)[4] = Math.abs(friend[1].hashCode()) % 7 + 1;
                    break;
                }
                case 11:
                    page.addRow(row, 2, 0, 11, "Add a friend", "", "By tag or friend code (XXXX-XXXX)");
                    break;
                case 13:
                    page.addRow(row, 2, 0, 26, "Join a room by code", "", "A friend's private room code");
                    break;
                case 14:
                    page.addRow(row, 2, 0, 13, "RR2 car tag color", TAG_COLOR_NAMES[getTagColorIndex()],
                        "Shown above your car to other racers");
                    break;
                default:
                    break;
            }
        }
        // The status message, when set, is always the last row.
        if (!statusMessage.isEmpty()) {
            page.addRow(-1, 8, 0x1000, 0, statusMessage, "", "");
        }
        return page;
    }

    // The given game when it is installed, else the first installed one, else -1.
    public final int firstInstalledGame(int game) {
        // A game counts as installed when the store has a saved path for its remapped slot;
        // indexes at or beyond maxKnownGameIndex are never used.
        if (game >= 0 && game < activity.store.maxKnownGameIndex() && activity.store.hasSavedPath(ContainerProbe.remapSlot(game))) {
            return game;
        }
        for (int i = 0; i < activity.store.maxKnownGameIndex(); i++) {
            if (activity.store.hasSavedPath(ContainerProbe.remapSlot(i))) {
                return i;
            }
        }
        return -1;
    }

    public final void refresh() {
        if (!activity.online()) {
            return;
        }
        // A kind-0 FriendsSyncTask on the background executor; offline, nothing is queued.
        FriendsSyncTask task = new FriendsSyncTask(this, 0);
        backgroundExecutor.execute(task);
    }

    public final void savePeerVoice(String pid) {
        try {
            // Stored per player as "voice.vol.<id>" and "voice.mute.<id>"; any failure while
            // writing is dropped.
            activity.store.prefs.edit().putFloat("voice.vol." + pid, (Float) peerVolumes.getOrDefault(pid, 1.0F))
                    .putBoolean("voice.mute." + pid, mutedPeers.contains(pid)).apply();
        } catch (Throwable ignored) {}
    }

    public final void saveVoiceSettings() {
        try {
            // Writes the four global voice settings that startVoiceLoop reads back.
            activity.store.prefs.edit().putBoolean("voice.open_mic", openMic).putBoolean("voice.self_mute", selfMuted)
                    .putFloat("voice.master", masterVolume).putFloat("voice.mic", micVolume).apply();
        } catch (Throwable ignored) {}
    }

    public final String savedTag() {
        // The in-memory tag wins; otherwise the "friends.tag" value written by applyPartyState is
        // used, and "" on any failure.
        if (!playerTag.isEmpty()) {
            return playerTag;
        }
        try {
            return activity.store.prefs.getString("friends.tag", "");
        } catch (Throwable e) {
            return "";
        }
    }

    // Volume slider 0..200%: the mic gain when peer is null, else that peer's volume.
    public final void showVolumeDialog(String title, String peer) {
        ProgressBar bar = new SeekBar(activity);
        // The slider counts in percent: a gain of 0.75 starts at 75, and 200 is the top. On OK,
        // DialogChoiceListener gets this manager, the bar, the peer and 0.
        bar.setMax(200);
        bar.setProgress(Math.round((peer == null ? micVolume : ((Float) peerVolumes.getOrDefault(peer, 1f)).floatValue())
                * 100f));
        LauncherActivity.padBuilder(activity).setTitle(title).setView(bar)
                .setPositiveButton("OK", new DialogChoiceListener(this, bar, peer, 0)).show();
    }

    public final void startVoiceLoop() {
        if (!activity.online()) {
            return;
        }
        if (!voicePrefsLoaded) {
            voicePrefsLoaded = true;
            try {
                // Push-to-talk is the default, applied once.
                if (!activity.store.prefs.getBoolean("voice.ptt_default", false)) {
                    activity.store.prefs.edit().putBoolean("voice.open_mic", false).putBoolean("voice.ptt_default", true).commit();
                }
                openMic = activity.store.prefs.getBoolean("voice.open_mic", false);
                selfMuted = activity.store.prefs.getBoolean("voice.self_mute", false);
                masterVolume = activity.store.prefs.getFloat("voice.master", 1.0F);
                micVolume = activity.store.prefs.getFloat("voice.mic", 1.0F);
            } catch (Throwable ignored) {}
        }
        if (pollLoopPosted) {
            return;
        }
        pollLoopPosted = true;
        // The loop is posted only after the preferences above are loaded.
        mainHandler.post(new LoopTask(0, this));
    }

    public final void joinVoice(String code, boolean host) {
        if (!activity.online()) {
            Log.w("Nimbus", "refused: party voice while online features are off");
            return;
        }
        // Checks run in this order: online, device allows voice, non-empty code, native voice
        // present, then earlier failure.
        if (!LaunchConfig.canUseVoiceChat(activity)) {
            Log.w("Nimbus", "refused: party voice chat is off on this device");
            return;
        }
        if (code.equals("")) {
            return;
        }
        if (!FriendsClient.isVoiceAvailable()) {
            // The missing-library message is shown only on the first attempt, while voiceState is
            // not yet "unavailable".
            if (!voiceState.equals("unavailable")) {
                voiceState = "unavailable";
                activity.message("Party voice is not in this build (native library missing).");
            }
            return;
        }
        // A failed start is reported once; the same code is then not retried.
        if (!VoiceStateService.lastError.isEmpty()) {
            String error = VoiceStateService.lastError;
            VoiceStateService.lastError = "";
            failedVoiceCode = voiceCode;
            voiceState = "failed";
            activity.message(error);
        }
        // Returns without acting for a code that already failed, and for the current code while
        // the service runs.
        if (code.equals(failedVoiceCode) || code.equals(voiceCode) && VoiceStateService.isVoiceRunning(activity)) {
            return;
        }
        voiceCode = code;
        if (!activity.online()) {
            return;
        }
        // A result of 0 means granted. Without the microphone permission it asks for it (request
        // code 77) and returns. voiceCode is already set, but the service isn't running, so a
        // later call with the same code gets past the check above.
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO",
                    "android.permission.POST_NOTIFICATIONS"}, 77);
            return;
        }
        // The state is set to "connecting" before the result is known. A FriendsSyncTask (kind 3)
        // on the main thread reads the voice status 1.5 s later.
        activity.startForegroundService(new Intent(activity, VoiceStateService.class).setAction("com.obvodex.crossplay.VOICE_START")
                .putExtra("code", code).putExtra("host", host).putExtra("pid", ownPlayerId).putExtra("open_mic", openMic));
        voiceState = "connecting";
        mainHandler.postDelayed(new FriendsSyncTask(this, 3), 1500L);
    }

    // Takes voiceState, voicePeers and talkingPeers from the voice status (form: see
    // FriendsClient.voiceStatus). With the voice service not running, voice is "off" unless it
    // is "unavailable", or "connecting"/"failed" as joinVoice left it.
    public final void refreshVoiceState() {
        // Both sets are cleared first, so peers missing from the new status disappear.
        voicePeers.clear();
        talkingPeers.clear();
        if (!VoiceStateService.isVoiceRunning(activity)) {
            if (!voiceState.equals("unavailable") && !voiceState.equals("connecting") && !voiceState.equals("failed")) {
                voiceState = "off";
            }
            return;
        }
        try {
            // "state\t<value>" sets voiceState; "peer\t<id>\t<n>\t<flag>" adds a peer, who counts
            // as talking when the flag is "1". A failure part way through keeps the lines read so
            // far.
            for (String line : FriendsClient.voiceStatus().split("\n")) {
                String[] f = line.split("\t", -1);
                if (f[0].equals("state") && f.length > 1) {
                    voiceState = f[1];
                } else if (f[0].equals("peer") && f.length > 3) {
                    voicePeers.put(f[1], Integer.valueOf(f[2]));
                    if (f[3].equals("1")) talkingPeers.add(f[1]);
                }
            }
        } catch (Throwable ignored) {}
    }

    // Sends one command to the voice engine (forms: see FriendsClient.voiceCmd) while the voice
    // service runs.
    public final void sendVoiceCmd(String json) {
        // Commands sent while the voice service isn't running are dropped.
        if (VoiceStateService.isVoiceRunning(activity)) {
            FriendsClient.voiceCmd(json);
        }
    }

    // Ends party voice: the engine stops and the voice service with it.
    public final void stopVoice() {
        // "unavailable" is kept, so stopping does not hide that the native library is missing.
        if (!voiceState.equals("unavailable")) {
            voiceState = "off";
        }
        if (VoiceStateService.isVoiceRunning(activity)) {
            try { FriendsClient.voiceStop(); } catch (Throwable ignored) {}
            activity.stopService(new Intent(activity, VoiceStateService.class));
        }
    }

    public final String tagColorHex() {
        SharedPreferences prefs = activity.store.prefs;
        // A stored value that isn't one of the seven hex strings reads as the first colour.
        String stored = prefs.getString("rr2.tag_color", TAG_COLOR_HEX[0]);
        for (int i = 0; i < 7; i++) {
            if (TAG_COLOR_HEX[i].equals(stored)) {
                return stored;
            }
        }
        return TAG_COLOR_HEX[0];
    }

    public final int getTagColorIndex() {
        // Because tagColorHex only returns listed values, the loop always finds a match; 0 is the
        // fallback.
        String hex = tagColorHex();
        for (int i = 0; i < 7; i++) {
            if (TAG_COLOR_HEX[i].equals(hex)) {
                return i;
            }
        }
        return 0;
    }
}

package com.obvodex.crossplay;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class LauncherActivity extends Activity {

    static final boolean FRIENDS_ON = friendsOn();
    String page = "home";
    ContainerProbe store;
    final FriendsPartyManager friends = new FriendsPartyManager(this);
    boolean libraryPartyPickPending;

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
        // The page is normalized whether it was restored or defaulted, so render sees a value
        // normalizePage accepts.
        page = normalizePage(page);
        render();
        // Friends connect on start only when the feature is compiled on, online features are
        // available, and friends were used before.
        if (FRIENDS_ON && online() && store.prefs.getBoolean("friends.used", false)) friends.connect();
        if (firstStart) firstOpenWhenIdle();
        if (firstStart) firstAccess(new LaunchTask(this, 8));
    }

    /**
     * Refuses with a log line and a toast when online features are off. Otherwise it runs the
     * latency work in the background.
     */
    public void testLatency() {
        if (!online()) {
            Log.w("Nimbus", "refused: relay latency test while online features are off");
            toast("Online features are not available on this device. Offline play works.", false);
            return;
        }
        work("Measuring relay latency\u2026", new LauncherTask2(this, 5), new LaunchTask(this, 12));
    }
    int slot = -1;
    String kind = "", compReturn, findReturn, componentGame = "GZ3E70";
    boolean busy;

    static int uiSize = 1, crt;
    int selectedGame = 1, libraryPartyPick = -1;
    String pendingHostCode = "";
    int hostSeats = 2;
    boolean hostPublic = true;
    /**
     * True when the selected game has more than 2 controller slots, which enables the player-count
     * choice.
     */
    public boolean tttSeats() { return ContainerProbe.getControllerSlots(selectedGame) > 2; }

    UiView ui;
    public TextView text(String s, int sp, int c) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextColor(c); v.setTextSize(sp); v.setTypeface(android.graphics.Typeface.MONOSPACE);
        v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); return v;
    }

    public void toast(final String s, final boolean ok) {
        // The toast gets seconds since the UI began rendering (1500 ms gives 1.5), or 0 with no
        // UI.
        UiView.uiToast(s, ok, ui != null ? (android.os.SystemClock.uptimeMillis() - ui.renderStartMs) / 1000.0f : 0.0f);
        if (ui != null) ui.surface.invalidate();
    }

    String[] roomIds = {}, roomLabels = {};
    int[] serverRows;
    public void uiActivate(int id) {
        // While a task is busy, every id is ignored, back included.
        if (busy) return;
        if (id == -30) { onBackPressed(); return; }   // back
        // Tab ids count downward: -10 opens tab 0 and -13 opens tab 3.
        if (id <= -10 && id >= -13) {                  // tab bar: -10..-13
            openTab(-10 - id); return;
        }
        String[] gc = ContainerProbe.gameCodes;
        switch (page) {
            case "home":
                if (id == 102) {
                    int g = UiView.uiPanelGame();
                    if (g >= 0 && g < store.maxKnownGameIndex()) {
                        pickLibraryGame(g);
                        // The game resumes only if it is the running one and its remapped slot has
                        // a saved path. Otherwise the game page opens.
                        if (g == runningGame() && store.hasSavedPath(ContainerProbe.remapSlot(g))) resumeGame();
                        else go("game");
                    }
                } else if (id == 100 || id == 101) openFind();
                else if (id >= 0 && id < store.maxKnownGameIndex()) { pickLibraryGame(id); go("game"); }
                break;
            case "find":
                int[] fst = SceneView.findState();
                // 950 closes the find summary and returns to the page stored in findReturn.
                if (id == 950) { UiView.uiFindSummaryDone(); page = findReturn; render(); break; }
                if (id == 900) { startFindImports(true); break; }
                if (id == 901) {
                    // fst[0] == 1 stops the find; any other state starts one. Selectable ids are
                    // bounded by fst[2].
                    if (fst[0] == 1) SceneView.findStop(); else enterFind(null);
                    break;
                }
                if (id == 902) { pickFindFolder(); break; }
                if (id >= 0 && id < fst[2]) {
                    SceneView.findSelect(id); startFindImports(false);
                }
                break;
            case "game":
                // For the UCES00422 game, ids 3 to 7 (quick match, room list, host, join, host
                // LAN) are refused. The index is range-checked before gc is read.
                if (selectedGame >= 0 && selectedGame < 16
                        && "UCES00422".equals(gc[selectedGame])
                        && id >= 3 && id <= 7) {
                    toast("Ridge Racer 2 is not in Quick Match or public lists.", false);
                    break;
                }
                switch (id) {
                    case 1:
                        pickLibraryGame(selectedGame);
                        if (selectedGame == runningGame()) resumeGame();
                        else launch(selectedGame, 0, ""); break;
                    case 2: launch(selectedGame, 4, ""); break;
                    case 3: quickMatch(); break;
                    case 4: refreshRooms(); break;
                    case 5: prepareHost(); break;
                    case 6: joinDialog(); break;
                    case 7:                                         // host LAN: player count
                        // Games with 2 or fewer controller slots host LAN directly. Otherwise
                        // labels run from 2 to the slot count: 4 slots gives "2 players", "3
                        // players", "4 players".
                        if (!tttSeats()) { launch(selectedGame, 3, ""); break; }
                        String[] labels = new String[ContainerProbe.getControllerSlots(selectedGame) - 1];
                        for (int i = 0; i < labels.length; i++) labels[i] = (i + 2) + " players";
                        padBuilder(this).setTitle("Host LAN: players")
                                .setItems(labels, new LauncherDialogListener(this, 0)).show();
                        break;
                    case 8: compReturn = "game"; go("components"); break;
                    case 9: openMap(); break;
                    case 11: launchRoom(selectedGame, true, "", false); break;
                    case 12: roomJoinDialog(); break;
                    default:
                        // 200+slot: asset slot
                        if (id >= 200 && id < 236) pickAsset(id - 200);
                        break;
                }
                break;
            case "friends": {
                LauncherActivity owner = friends.activity;
                if (id == 701) {
                    // Steps to the next known game, wrapping from the last index back to 0.
                    owner.selectedGame = (owner.selectedGame + 1) % owner.store.maxKnownGameIndex();
                } else if (id == 702) { owner.prepareHost(); break; }
                else if (id == 703) { owner.joinDialog(); break; }
                else if (id == 704) { owner.launch(owner.selectedGame, 3, ""); break; }
                else if (id == 705) { friends.notice = ""; friends.requestFriendsRefresh(); }
                else {
                    // Any other id indexes friends.menuRows. In each row, row[0] selects the
                    // action and row[1], where used, indexes the matching list (invites, party
                    // members, friends).
                    if (owner.walkerBlock("friends / party action") || id < 0) break;
                    ArrayList rows = friends.menuRows;
                    if (id >= rows.size()) break;
                    int[] row = (int[]) rows.get(id);
                    Executor executor = friends.executor;
                    switch (row[0]) {
                        case 0:
                            friends.askText("Claim your tag", "3-15 letters, digits, _ . -", new FriendsTextAction(friends, 0));
                            break;
                        case 1:
                            friends.sendAction("accept", ((String[]) friends.invites.get(row[1]))[1], "", "");
                            break;
                        case 2: {                                   // choose the party game
                            if (!friends.isLeader) break;
                            String[] state = friends.partyState;
                            // partyState[10] is "1" while searching and "2" once matched. The
                            // party game cannot change in either state.
                            if (state != null && (state[10].equals("1") || friends.partyState[10].equals("2"))) {
                                owner.message("The party is " + (friends.partyState[10].equals("1") ? "searching" : "matched")
                                        + ": stop the search first.");
                                break;
                            }
                            ArrayList<Integer> games = new ArrayList<>();
                            ArrayList<String> names = new ArrayList<>();
                            int current = friends.partyGame;
                            // With no local party game yet, the game code at partyState[4] picks
                            // the pre-checked entry. -1 leaves nothing checked.
                            if (current < 0) {
                                String[] partyState = friends.partyState;
                                current = partyState != null ? FriendsPartyManager.gameIndex(partyState[4]) : -1;
                            }
                            int checked = -1;
                            // Only games with a saved path are offered, capped at index 15.
                            // checked is a position in this filtered list, not a game index.
                            for (int g = 0; g < owner.store.maxKnownGameIndex() && g < 16; g++) {
                                if (owner.store.hasSavedPath(ContainerProbe.remapSlot(g))) {
                                    if (g == current) checked = games.size();
                                    games.add(g);
                                    names.add(FriendsPartyManager.gameTitle(g) + " (up to " + ContainerProbe.getControllerSlots(g) + " players)");
                                }
                            }
                            if (games.isEmpty()) { owner.message("Pick a game that is ready on this device."); break; }
                            padBuilder(owner).setTitle("Party game")
                                    .setSingleChoiceItems(names.toArray(new String[0]), checked, new PartyGamePick(friends, games, 0))
                                    .setNegativeButton("Cancel", null).show();
                            break;
                        }
                        case 3: {                                   // party member: mute toggle
                            String peer = ((String[]) friends.partyMembers.get(row[1]))[1];
                            if (friends.isBlocked(peer)) { owner.message("Blocked: long-press the player to unblock."); break; }
                            if (peer.equals(friends.selfId)) {
                                friends.selfMuted ^= true;
                                String tag = VoiceStateService.tag;
                                friends.saveVoiceSettings();
                                owner.render();
                                break;
                            }
                            HashMap voices = friends.voicePeers;
                            if (voices.containsKey(peer)) {
                                HashSet muted = friends.mutedPeers;
                                // remove returns false when the peer was not muted, so one call
                                // toggles the mute either way. Only peers present in voicePeers
                                // can be toggled.
                                if (!muted.remove(peer)) muted.add(peer);
                                Objects.toString(voices.get(peer));
                                String tag = VoiceStateService.tag;
                                friends.applyMute(peer);
                            }
                            owner.render();
                            break;
                        }
                        case 4: {                                   // start a match with the party
                            if (friends.partyGame < 0) { owner.message("Pick a game first (tap the PARTY row)."); break; }
                            int partySize = Integer.parseInt(friends.partyState[2]);
                            if (friends.partyState[10].equals("1") || friends.partyState[10].equals("2")) {
                                owner.message("The party is " + (friends.partyState[10].equals("1") ? "searching" : "matched")
                                        + ": stop the search first.");
                                break;
                            }
                            // Room games skip the controller-slot limit and go straight to a party
                            // room.
                            if (ContainerProbe.isRoomGame(friends.partyGame)) {
                                int game = friends.partyGame;
                                Math.max(2, Math.min(8, partySize));
                                owner.selectedGame = game;
                                owner.launchRoom(game, true, "", true);
                                break;
                            }
                            int maxPlayers = ContainerProbe.getControllerSlots(friends.partyGame);
                            if (partySize > maxPlayers) {
                                owner.message(FriendsPartyManager.gameTitle(friends.partyGame) + " allows up to " + maxPlayers
                                        + " players (party has " + partySize + ").");
                                break;
                            }
                            int game = friends.partyGame;
                            // A party of 1 still gets 2 seats; a party of 3 gets 3.
                            int seats = partySize <= 2 ? 2 : partySize;
                            executor.execute(new PartyMatchTask(friends, game, seats));
                            break;
                        }
                        case 5: {                                   // public 2v2 queue
                            // While already searching, this sends a "game" action for the party
                            // game instead of queuing again. When matched it only informs.
                            // Otherwise it resets queueStartMs and joins the queue.
                            if (friends.partyState[10].equals("1")) {
                                int game = friends.partyGame;
                                friends.sendAction("game", gc[game], friends.gameKey(game), "2");
                                break;
                            }
                            if (friends.partyState[10].equals("2")) { owner.message("Matched: the game starts by itself."); break; }
                            friends.queueStartMs = 0L;
                            int game = friends.partyGame;
                            friends.sendAction("queue", gc[game], friends.gameKey(game), "");
                            owner.message("Searching a public 2v2 as a team: the game starts by itself.");
                            break;
                        }
                        case 6: {
                            friends.openMic ^= true;
                            String tag = VoiceStateService.tag;
                            friends.saveVoiceSettings();
                            owner.render();
                            break;
                        }
                        case 7: {
                            // Cycles 0.5, 0.75, 1.0, 1.25, 1.5, then back to 0.5. The 1.45
                            // threshold makes the tap after 1.5 wrap.
                            friends.masterVolume = friends.masterVolume >= 1.45f ? 0.5f : friends.masterVolume + 0.25f;
                            String tag = VoiceStateService.tag;
                            friends.saveVoiceSettings();
                            owner.render();
                            break;
                        }
                        case 8: {
                            String tag = VoiceStateService.tag;
                            friends.sendAction("leave", "", "", "");
                            break;
                        }
                        case 9: {                                   // use the game picked in the library
                            if (!owner.online()) break;
                            // Only a library pick that readyGame accepts is used. The pending flag
                            // is cleared once it is.
                            int game = friends.readyGame(owner.libraryPartyPick);
                            if (game < 0) { owner.message("Pick a game that is ready on this device."); break; }
                            friends.partyGame = game;
                            owner.libraryPartyPickPending = false;
                            executor.execute(new PartyGameTask(friends, game, 0));
                            break;
                        }
                        case 10: {                                  // friend row: accept request or invite
                            String[] entry = (String[]) friends.friendList.get(row[1]);
                            // entry[3] "2" accepts a friend request and "3" sends a party invite.
                            // Any other state does nothing.
                            if (entry[3].equals("2")) friends.sendAction("accept_friend", entry[1], "", "");
                            else if (entry[3].equals("3")) {
                                friends.sendAction("invite", entry[1], "", "");
                                owner.message("Invited " + entry[2] + ".");
                            }
                            break;
                        }
                        case 11:
                            friends.askText("Add a friend", "Their tag or friend code (XXXX-XXXX)", new FriendsTextAction(friends, 1));
                            break;
                        case 12:
                            owner.go("home");
                            break;
                        case 13: {
                            int rr2 = FriendsPartyManager.gameIndex("UCES00422");
                            if (rr2 < 0) { owner.message("Ridge Racer 2 is not available in this build."); break; }
                            owner.selectedGame = rr2;
                            owner.roomJoinDialog();
                            break;
                        }
                        case 14:
                            padBuilder(owner).setTitle("RR2 car tag color")
                                    .setSingleChoiceItems(FriendsPartyManager.CAR_TAG_COLORS, friends.carTagColor(), new CarTagColorPick(friends, 0))
                                    .setNegativeButton("Cancel", null).show();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Only ids 701 and 705 reach this render. Ids 702 to 704 and every menu-row action
                // leave through a break that exits the page switch, so they skip it.
                owner.render();
                break;
            }
            case "hostcode":
                if (id == 2 && tttSeats()) {                          // change player count
                    // Cycles the seat count from 2 up to the game's controller slots, then back to
                    // 2. With 4 slots: 2, 3, 4, 2. commit writes synchronously before the render.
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
                    // Public hosting lists the room and then launches. Private hosting launches on
                    // the code alone. Games with 2 or fewer slots always use 2 seats.
                    if (hostPublic) listAndLaunch(pendingHostCode, tttSeats() ? seatsFor(selectedGame) : 2);
                    else launchCode(pendingHostCode, false, tttSeats() ? seatsFor(selectedGame) : 2);
                    break;
                } break;
            case "queue":
                // Any input on the queue page cancels the search and returns to the game page.
                cancelSearch();
                go("game");
                break;
            case "components":
                if (id == 0) { selectedGame = (selectedGame + 1) % store.maxKnownGameIndex(); render(); }
                else if (id >= 1 && id <= 3) {
                    // Ids 1 to 3 select the component kind; the "" entry only fills index 0.
                    // Request code 11 identifies this picker's result.
                    kind = new String[]{"", "core", "host", "renderer"}[id];
                    componentGame = gc[selectedGame];
                    startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                            .setType("*/*").addCategory(android.content.Intent.CATEGORY_OPENABLE), 11);
                }
                else if (id == 4) componentDetails();
                else if (id == 5) work("Restoring bundled components…", new LauncherTask2(this, 3), new LaunchTask(this, 9));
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
                // Map node ids use the range 3000 to 3099. The game is selected only if the node
                // maps to a known game.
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
                else if (id >= 200 && id < 236) pickAsset(id - 200);
                break;
            case "settings":
                if (id == 1) go("servers");
                else if (id == 2) testLatency();
                else if (id == 3) { store.prefs.edit().putInt("ui.crt", crt != 0 ? 0 : 1).commit(); render(); }
                else if (id == 4) { store.prefs.edit().putInt("ui.size", (uiSize + 1) % 3).commit(); render(); }
                else if (id == 6) { compReturn = "settings"; go("components"); }
                else if (id == 7) { friends.openMic = !friends.openMic; String tag = VoiceStateService.tag; friends.saveVoiceSettings(); render(); }
                else if (id == 8) { friends.masterVolume = friends.masterVolume >= 1.45f ? 0.5f : friends.masterVolume + 0.25f; String tag = VoiceStateService.tag; friends.saveVoiceSettings(); render(); }
                else if (id == 9) friends.showVolumeDialog("Mic gain", null);
                else if (id == 10) withAllFiles(new LaunchTask(this, 12));
                else if (id == 11) {
                    // Reads the stored voice chat flag and saves its opposite. Enabling it also
                    // refreshes friends.
                    boolean enable = !getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("voice.chat", false);
                    LaunchConfig.saveVoiceChatPreference(this, enable);
                    if (enable) friends.requestFriendsRefresh();
                    else { String tag = VoiceStateService.tag; }
                    render();
                }
                else if (id == 21) LaunchConfig.showTermsDialog(this, true, 0, null);
                else if (id == 22) LaunchConfig.showTermsDialog(this, true, 1, null);
                break;
            default: // rooms
                // Only the first 8 room labels are selectable, even if more rooms were listed.
                int items = Math.min(8, roomLabels.length);
                if (id >= 0 && id < items) {
                    final String ticket = roomIds[id];
                    // A one-element array is used so the join task and its completion callback
                    // share a value that both can read and write.
                    final String[] side = {""};
                    work("Joining match…", new JoinMatchTask(this, side, ticket, 1),
                            new JoinMatchDone(this, side, 2));
                } else if (id == 600) publicMatch();
                else if (id == 601) refreshRooms();
                break;
        }
    }

    /**
     * Forces the page to "files" before dispatching, so the id is read as a files action. The map
     * page's id 3 becomes files id 7, which shows the library location message.
     */
    public void uiActivate2Files(int which) { page = "files"; uiActivate(which); }
}

/*
 * A Runnable that dispatches on kind to one of five actions, casting the target and the
 * Serializable payload to the types each action expects. Kind 0 applies a new party state array to
 * a FriendsPartyManager and then reacts to it: it settles a pending game pick, sets up voice,
 * follows the leader into a game, opens or closes matches, and redraws the friends page. Kinds 1
 * to 3 forward to static LauncherActivity helpers. Any other kind performs the presence sync
 * started by ActivityTask and then clears presenceBusy. A kind paired with the wrong payload type
 * fails with a ClassCastException.
 */
package com.obvodex.crossplay;

import android.app.ProgressDialog;

import java.io.Serializable;
import java.util.concurrent.Executor;

public final class DispatchTask2 implements Runnable {
    /**
     * Chooses the branch, and the target and payload types must match it.
     */
    public final int kind;
    public final Object target;
    public final Serializable payload;

    public DispatchTask2(Object object, Serializable serializable, int kind) {
        this.kind = kind;
        this.target = object;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        Object object = this.target;
        Serializable serializable = this.payload;
        switch (this.kind) {
            case 0: {
                FriendsPartyManager party = (FriendsPartyManager) object;
                // partyInfo is read by index after this call. Fields [1], [2], [8] and [11] are
                // parsed as numbers, and a non-numeric value throws from this task.
                party.applyPartyState((String[]) serializable);
                party.statusMessage = "";
                LauncherActivity activity = party.activity;
                if (!party.inParty) {
                    party.stopVoice();
                } else {
                    // The pending pick is applied only on the friends page, by the leader, with
                    // [2] equal to "1" and [10] equal to "0". A game request is sent only when the
                    // pick differs from the current game in [4].
                    if (activity.page.equals("friends") && activity.libraryPartyPickPending && party.isPartyLeader
                            && "1".equals(party.partyInfo[2]) && "0".equals(party.partyInfo[10])) {
                        int pick = party.firstInstalledGame(activity.libraryPartyPick);
                        // A negative pick leaves the request pending for a later state.
                        if (pick >= 0) {
                            activity.libraryPartyPickPending = false;
                            party.selectedGameIndex = pick;
                            String[] gameIds = ContainerProbe.gameCodes;
                            if (!gameIds[pick].equals(party.partyInfo[4])) {
                                party.sendRequest("game", gameIds[pick], party.compatibilityFor(pick), "2");
                            }
                        }
                    }
                    // When the refresh id changes, lastUpdateId is synced to the current update
                    // id. This keeps an update that arrives with a new refresh from triggering the
                    // follow launch below.
                    long refreshId = Long.parseLong(party.partyInfo[1]);
                    if (refreshId != party.lastRefreshId) {
                        party.lastRefreshId = refreshId;
                        party.lastUpdateId = Long.parseLong(party.partyInfo[8]);
                    }
                    int members = Integer.parseInt(party.partyInfo[2]);
                    Executor executor = party.backgroundExecutor;
                    // Without voice permission, the prompt is offered only while the "voice.asked"
                    // flag is unset and there are two or more members. voiceDialogPending keeps a
                    // second dialog from opening, and a leader passes an empty channel.
                    if (!LaunchConfig.canUseVoiceChat(activity)) {
                        party.stopVoice();
                        if (!activity.getSharedPreferences("launcher", 0).getBoolean("voice.asked", false)
                                && activity.online() && LaunchConfig.readAgeBand(activity) != 0 && members >= 2
                                && (party.isPartyLeader || !party.partyInfo[9].isEmpty())) {
                            boolean leader = party.isPartyLeader;
                            String channel = leader ? "" : party.partyInfo[9];
                            if (!party.voiceDialogPending && !activity.isFinishing()) {
                                party.voiceDialogPending = true;
                                activity.runOnUiThread(new DialogTask(party, channel, leader, 2));
                            }
                        }
                    } else if (party.isPartyLeader && members >= 2 && party.partyInfo[9].isEmpty()) {
                        // With voice allowed, a leader with two or more members and no channel
                        // hands off to FriendsSyncTask, any member with a channel joins it, and
                        // otherwise voice stops.
                        executor.execute(new FriendsSyncTask(party, 1));
                    } else if (members >= 2 && !party.partyInfo[9].isEmpty()) {
                        party.joinVoice(party.partyInfo[9], party.isPartyLeader);
                    } else {
                        party.stopVoice();
                    }
                    long updateId = Long.parseLong(party.partyInfo[8]);
                    // A non-leader follows the party into a game once per new update id. This
                    // needs a launch code in [7] and no voice dialog open.
                    if (!party.isPartyLeader && !party.partyInfo[7].isEmpty() && updateId != party.lastUpdateId
                            && !party.voiceDialogPending) {
                        int game = FriendsPartyManager.findGameIndex(party.partyInfo[4]);
                        if (game >= 0 && activity.store.hasSavedPath(ContainerProbe.remapSlot(game))) {
                            // While a game runs, lastUpdateId keeps its old value, so the launch
                            // is retried on a later state.
                            if (!activity.gameRunning()) {
                                party.lastUpdateId = updateId;
                                activity.selectedGame = game;
                                // Games flagged by isUcesCode go through launchRoom, and all
                                // others go through launch with 2.
                                if (ContainerProbe.isUcesCode(game)) {
                                    activity.launchRoom(game, false, party.partyInfo[7], false);
                                } else {
                                    activity.launch(game, 2, party.partyInfo[7]);
                                }
                            }
                        } else {
                            // lastUpdateId is not updated here, so this message repeats on every
                            // state with the same update id until a refresh id change resyncs it.
                            activity.message("Party game " + party.partyInfo[4] + " is not linked on this device.");
                        }
                    }
                    // A nonzero activeMatchId marks an open match. It is closed once more
                    // than 15000 ms have passed since matchStartedMillis and no game is running.
                    // lastMatchId takes its id, which the match check below compares
                    // against.
                    if (party.activeMatchId != 0L) {
                        // Example: a match started at 10000 ms is closed on the first state after
                        // 25000 ms in which no game is running.
                        if (System.currentTimeMillis() - party.matchStartedMillis > 15000L && !activity.gameRunning()) {
                            long closed = party.activeMatchId;
                            // Seat 0 is passed as host to the close task.
                            boolean isHost = party.matchSeat == 0;
                            party.activeMatchId = 0L;
                            party.lastMatchId = closed;
                            party.matchStatus = "";
                            executor.execute(new MatchCloseTask(party, isHost, closed));
                        }
                    } else {
                        String[] info = party.partyInfo;
                        // With no match open, phase "2" plus a nonzero match id that differs from
                        // lastMatchId starts one, but only while no game runs.
                        if (info != null && info[10].equals("2")) {
                            long matchId = Long.parseLong(party.partyInfo[11]);
                            if (matchId != 0L && matchId != party.lastMatchId && !activity.gameRunning()) {
                                int game = FriendsPartyManager.findGameIndex(party.partyInfo[4]);
                                if (game >= 0 && activity.store.hasSavedPath(ContainerProbe.remapSlot(game))) {
                                    // The match starts on the background executor, and lastMatchId
                                    // is not set in this branch.
                                    executor.execute(new FirstOpenTask(party, matchId, game, 1));
                                } else {
                                    activity.message("Match game " + party.partyInfo[4] + " is not linked on this device.");
                                    // Recording the id stops this message from repeating for the
                                    // same match.
                                    party.lastMatchId = matchId;
                                }
                            }
                        }
                    }
                    // Every in-party pass takes voiceState and the voice peers from the voice status.
                    party.refreshVoiceState();
                }
                // Runs whether or not the player is in a party, so leaving a party also redraws
                // the friends page.
                if (activity.page.equals("friends")) {
                    activity.render();
                }
                return;
            }
            case 1: {
                // Kinds 1 to 3 only unpack the target and payload and forward them to static
                // LauncherActivity methods.
                LauncherActivity.applyRestoredLinks((LauncherActivity) object, (int[]) serializable);
                return;
            }
            case 2: {
                LauncherActivity.showWorkProgress((ProgressDialog) object, (String) serializable);
                return;
            }
            case 3: {
                LauncherActivity.onQuickMatchError((LauncherActivity) object, (Exception) serializable);
                return;
            }
            default: {
                // Here the target is the ActivityTask that started the thread, and the payload is
                // the game extra from its intent.
                String game = (String) serializable;
                MainActivity activity = ((ActivityTask) object).activity;
                try {
                    // Online permission is checked again at run time, and the request is sent only
                    // when FriendsClient.isVoiceAvailable() is true.
                    if (LaunchConfig.isOnlineAllowed(activity) && FriendsClient.isVoiceAvailable()) {
                        FriendsClient.requestFriends(activity, "sync", "2", game, "");
                    }
                } catch (Throwable throwable) {
                }
                // Cleared after every outcome, including a swallowed throwable, so the next 15000
                // ms tick may start another sync.
                activity.presenceBusy = false;
                return;
            }
        }
    }
}

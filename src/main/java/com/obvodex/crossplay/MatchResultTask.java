/*
 * Takes a match found by matchmaking and starts playing it, either as host or as a joining seat.
 * The six-argument constructor selects joining (mode 1) and ignores its fourth argument; the
 * five-argument one selects hosting (mode 0). Both paths claim the match in the session state, set
 * the selected game, show a message and launch.
 */
package com.obvodex.crossplay;

public final class MatchResultTask implements Runnable {
    public final int mode;

    public final FriendsPartyManager session;

    public final long matchId;

    public final int slot;
    public final int game;
    public final String code;

    public MatchResultTask(FriendsPartyManager session, long matchId, int slot, int unused, int game, String code) {
        this.mode = 1;
        this.session = session;
        this.matchId = matchId;
        this.slot = slot;
        this.game = game;
        this.code = code;
    }

    public MatchResultTask(FriendsPartyManager session, long matchId, int slot, int game, String code) {
        this.mode = 0;
        this.session = session;
        this.matchId = matchId;
        this.slot = slot;
        this.game = game;
        this.code = code;
    }

    @Override public void run() {
        switch (this.mode) {
        case 0: {
        final LauncherActivity a = session.activity;
        // Each match is taken at most once. An active match or an id equal to lastMatchId makes
        // the task return with no state change.
        if (session.activeMatchId != 0 || session.lastMatchId == matchId) return;
        session.activeMatchId = matchId;
        // The host always sits in seat 0; slot is only shown in the message and passed to
        // launchCode.
        session.matchSeat = 0;
        session.matchStartedMillis = System.currentTimeMillis();
        session.matchStatus = "hosting";
        a.selectedGame = game;
        a.message("Matched: hosting " + FriendsPartyManager.gameName(game) + " for " + slot);
        a.launchCode(code, false, slot);
            break;
        }
        default: {
        final LauncherActivity a = session.activity;
        // Same single-claim guard as the hosting branch.
        if (session.activeMatchId != 0 || session.lastMatchId == matchId) return;
        session.activeMatchId = matchId;
        session.matchSeat = slot;
        session.matchStartedMillis = System.currentTimeMillis();
        session.matchStatus = "joining";
        a.selectedGame = game;
        // Seats are shown one-based: slot 0 reads as seat 1.
        a.message("Matched: joining " + FriendsPartyManager.gameName(game) + " as seat " + (slot + 1));
        // Joins with mode 2 and the match code.
        a.launch(game, 2, code);
            break;
        }
        }
    }
}

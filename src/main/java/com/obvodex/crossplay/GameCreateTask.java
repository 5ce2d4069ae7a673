package com.obvodex.crossplay;

import android.app.Activity;

/** Background part of creating a game: registers the game, requests a code,
 *  starts the session and hands the result or the error to the main
 *  thread. */
public final class GameCreateTask implements Runnable {

    public final FriendsPartyManager session;

    public final int gameIndex;
    public final int players;

    public GameCreateTask(FriendsPartyManager session, int gameIndex, int players) {
        this.session = session;
        this.gameIndex = gameIndex;
        this.players = players;
    }

    @Override public void run() {
        final int i = gameIndex;
        final int p = players;
        final FriendsPartyManager session = this.session;
        final Activity a = session.activity;
        try {
            // The steps run in order: register the game, get a code, start the session. A failure
            // stops the rest.
            FriendsClient.requestFriends(a, "game", ContainerProbe.gameCodes[i],
                    session.compatibilityFor(i), Integer.toString(p));
            String code = FriendsPartyManager.parseCode(
                    FriendsClient.requestFriends(a, "makecode", "", "", ""));
            FriendsClient.requestFriends(a, "session", code, "", "");
            // Runs off the UI thread; the success and error results are posted back to it.
            a.runOnUiThread(new DispatchTask(session, i, code, p));
        } catch (Throwable t) {
            final String msg = FriendsPartyManager.describeError(t);
            // MessageTask mode 1 carries the error text to the UI.
            a.runOnUiThread(new MessageTask(session, msg, 1));
        }
    }
}

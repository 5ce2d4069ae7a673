/*
 * Tells the friends service that a match has closed, passing the match id and the path of the
 * netplay status file under the storage root.
 */
package com.obvodex.crossplay;

import java.io.File;

/** Sends the match close notice when requested; failures are ignored. */
public final class MatchCloseTask implements Runnable {

    public final FriendsPartyManager session;

    public final boolean notifyClose;
    public final long matchId;

    public MatchCloseTask(FriendsPartyManager session, boolean notifyClose, long matchId) {
        this.session = session;
        this.notifyClose = notifyClose;
        this.matchId = matchId;
    }

    @Override public void run() {
        final long matchId = this.matchId;
        final LauncherActivity ctx = session.activity;
        // With notifyClose false the task returns before touching storage or the network.
        if (!notifyClose) return;
        try {
            // The status file path is sent in absolute form as the third argument.
            File st = new File(ContainerProbe.storageRoot(ctx), "user/netplay.status");
            FriendsClient.requestFriends(ctx, "mclose", Long.toString(matchId),
                    st.getAbsolutePath(), "");
        } catch (Throwable ex) {
            // best effort
        }
    }
}

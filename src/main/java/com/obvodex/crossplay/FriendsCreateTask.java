/*
 * Runnable whose kind picks the job: kind 0 treats owner as a FriendsPartyManager and index as a
 * game, and any other kind treats owner as a LauncherActivity and hands index to
 * refreshRunningLater. Kind 0 makes its requests on the calling thread and posts the outcome to
 * the UI thread.
 */
package com.obvodex.crossplay;

import android.app.Activity;

public final class FriendsCreateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;

    public FriendsCreateTask(Object owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // Creates a party and reports the selected game; on success the friends
                // list is refreshed, on failure the error is shown.
                int g = index;
                FriendsPartyManager self = (FriendsPartyManager) owner;
                Activity a = self.activity;
                try {
                    FriendsClient.requestFriends(a, "create", "", "", "");
                    // An index outside gameCodes throws here and, like any request failure, ends
                    // in the catch block as a kind 3 message instead of reaching the refresh.
                    String code = ContainerProbe.gameCodes[g];
                    String gid0 = self.compatibilityFor(g);
                    FriendsClient.requestFriends(a, "game", code, gid0, "2");
                    a.runOnUiThread(new FriendsSyncTask(self, 2));
                } catch (Throwable e) {
                    final String m = FriendsPartyManager.describeError(e);
                    a.runOnUiThread(new MessageTask(self, m, 3));
                }
                return;
            }
            default:
                LauncherActivity.refreshRunningLater((LauncherActivity) owner, index);
        }
    }
}

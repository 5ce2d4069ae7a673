/*
 * Runnable for friends work keyed by kind: kind 0 syncs status, kind 1 gets a code and registers
 * it for voice, and kinds 2 and 3 call refresh and refreshVoiceState on the owner. The request
 * kinds hand their results to the UI thread through DispatchTask2 or MessageTask.
 */
package com.obvodex.crossplay;

import android.app.Activity;

public final class FriendsSyncTask implements Runnable {
    public final int kind;
    public final FriendsPartyManager owner;

    public FriendsSyncTask(FriendsPartyManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        FriendsPartyManager self = owner;
        switch (kind) {
            case 0: {
                LauncherActivity a = self.activity;
                try {
                    int running = a.runningGame();
                    // Status sent is "2" while a game runs (runningGame at least 0), else "3" in a
                    // party, else "1"; e.g. running -1 with inParty true gives "3".
                    String gs = (running >= 0) ? "2" : (self.inParty ? "3" : "1");
                    String gc = "";
                    // Only indices 0 to 15 look up a game code; a running game outside that range
                    // is still reported with status "2" but an empty code.
                    if (running >= 0 && running < 16)
                        gc = ContainerProbe.gameCodes[running];
                    String[] r = FriendsClient.requestFriends(a, "sync", gs, gc, "");
                    a.runOnUiThread(new DispatchTask2(self, r, 0));
                } catch (Throwable e) {
                    final String m = FriendsPartyManager.describeError(e);
                    a.runOnUiThread(new MessageTask(self, m, 4));
                }
                return;
            }
            case 1: {
                Activity a = self.activity;
                try {
                    String[] r = FriendsClient.requestFriends(a, "makecode", "", "", "");
                    final String code = FriendsPartyManager.parseCode(r);
                    FriendsClient.requestFriends(a, "voice", code, "", "");
                    // The code reaches the UI as a kind 2 message only after both requests
                    // succeed.
                    a.runOnUiThread(new MessageTask(self, code, 2));
                } catch (Throwable e) {
                    // Failures are ignored.
                }
                return;
            }
            case 2:
                self.refresh();
                return;
            case 3: {
                // Reads the voice state and the peers from the voice status.
                self.refreshVoiceState();
                return;
            }
            // Any kind above 3 only marks matchStatus as waiting.
            default:
                self.matchStatus = "waiting";
        }
    }
}

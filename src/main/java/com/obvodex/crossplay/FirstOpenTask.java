/*
 * Runs one of two jobs picked by kind. Kind 0 runs on the UI thread after ActionRunnable's check:
 * it rechecks the activity, stores the build stamp and the incremented try count, then starts
 * MainActivity with the first_open extra. Other kinds poll a party match off the UI thread, with
 * buildStamp holding the match id and tries holding a game index. They post a LastStampSetter,
 * MatchResultTask, FriendsSyncTask or error MessageTask back to the UI thread.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Kind 0 starts the first-open shader run; other kinds poll the party's match.
 */
public final class FirstOpenTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long buildStamp;
    public final int tries;

    public FirstOpenTask(Object owner, long buildStamp, int tries, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.buildStamp = buildStamp;
        this.tries = tries;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LauncherActivity a = ((FirstOpenPoller) owner).activity;
                // The activity can finish, or first-open can become blocked, between the post and
                // this run.
                if (!a.isFinishing() && !a.isDestroyed() && !a.firstOpenBlocked()) {
                    int t = tries + 1;
                    // commit writes synchronously, so the attempt is counted before MainActivity
                    // starts.
                    a.store.prefs.edit().putLong("first_open.build", buildStamp).putInt("first_open.tries", t).commit();
                    Log.i("Nimbus", "first-open: starting the shader initialisation (try " + t + ")");
                    a.startActivity(new Intent(a, MainActivity.class).putExtra("first_open", true));
                }
                return;
            }
            default: {
                long matchId = buildStamp;
                FriendsPartyManager me = (FriendsPartyManager) owner;
                Activity a = me.activity;
                try {
                    String[] sane = FriendsClient.requestFriends(a, "mpoll", Long.toString(matchId), "", "");
                    String[] s = null;
                    // Lines from index 2 are scanned, and the last one starting with "match\t"
                    // wins. The -1 limit keeps empty trailing fields, so s[5] can be an empty code
                    // instead of missing.
                    for (int i = 2; i < sane.length; i++) if (sane[i].startsWith("match\t")) s = sane[i].split("\t", -1);
                    // With no match line, nothing is posted to the UI thread.
                    if (s == null) return;
                    int state = Integer.parseInt(s[1]);
                    int seat = Integer.parseInt(s[2]);
                    int players = Integer.parseInt(s[3]);
                    String code = s[5];
                    Runnable r;
                    // States 2 and 4 or above only record the match id.
                    if (state == 2 || state >= 4) {
                        r = new LastStampSetter(me, matchId);
                    } else {
                        int game = tries;
                        // Seat 0 (the host) gets a new code, registers it with mcode, and only then posts
                        // the result.
                        if (seat == 0) {
                            // The host's new code is registered with "mcode" before the result
                            // task is built.
                            code = FriendsPartyManager.parseCode(FriendsClient.requestFriends(a, "makecode", "", "", ""));
                            FriendsClient.requestFriends(a, "mcode", Long.toString(matchId), code, "");
                            r = new MatchResultTask(me, matchId, players, game, code);
                        } else if (!code.isEmpty() && (state == 1 || state == 3)) {
                            r = new MatchResultTask(me, matchId, seat, players, game, code);
                        } else {
                            r = new FriendsSyncTask(me, 4);
                        }
                    }
                    a.runOnUiThread(r);
                } catch (Throwable t) {
                    String failure = FriendsPartyManager.describeError(t);
                    // Kind 4 falls to MessageTask's default case, which only stores the text as
                    // the status.
                    a.runOnUiThread(new MessageTask(me, failure, 4));
                }
                return;
            }
        }
    }
}

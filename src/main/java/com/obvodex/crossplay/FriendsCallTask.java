/*
 * Performs one friends request with the given action and parameters, then posts the result to the
 * UI thread. The response lines go to a CallbackTask together with the same action.
 */
package com.obvodex.crossplay;

import android.app.Activity;

public final class FriendsCallTask implements Runnable {
    public final FriendsPartyManager controller;
    public final String action;
    public final String param1;
    public final String param2;
    public final String param3;

    public FriendsCallTask(FriendsPartyManager controller, String action, String param1, String param2, String param3) {
        this.controller = controller;
        this.action = action;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    @Override
    public final void run() {
        String action = this.action;
        String param1 = this.param1;
        String param2 = this.param2;
        String param3 = this.param3;
        FriendsPartyManager self = this.controller;
        Activity a = self.activity;
        try {
            String[] sane = FriendsClient.requestFriends(a, action, param1, param2, param3);
            a.runOnUiThread(new CallbackTask(self, action, sane));
        } catch (Throwable t) {
            String failure = FriendsPartyManager.describeError(t);
            // Any Throwable becomes a kind-1 MessageTask, which shows the described error, and no
            // callback is posted.
            a.runOnUiThread(new MessageTask(self, failure, 1));
        }
    }
}

/*
 * Runs a job that carries one string, with kind choosing the case. Kind 0 calls FriendsClient
 * directly and posts either a callback or an error message to the UI thread. The other kinds show,
 * join voice with, or store the string through the FriendsPartyManager and its activity.
 */
package com.obvodex.crossplay;

import java.io.File;

/**
 * Friends jobs that carry one message, chosen by kind: 0 claims a tag, 1 shows the message, 2 joins
 * voice, 3 shows it and refreshes, others keep it as the status.
 */
public final class MessageTask implements Runnable {
    public final int kind;
    public final FriendsPartyManager controller;
    public final String message;

    public MessageTask(FriendsPartyManager controller, String message, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String pendingTag = message;
                FriendsPartyManager me = controller;
                LauncherActivity a = me.activity;
                String[] sane;
                try {
                    // The tag claim calls FriendsClient.call with the settings path and
                    // lobby-identity.ini from the files directory, not requestFriends.
                    sane = FriendsClient.call(
                            FriendsClient.settingsPath(a),
                            new File(a.getFilesDir(), "lobby-identity.ini").getAbsolutePath(),
                            "tag", pendingTag, "", "");
                } catch (Throwable t) {
                    String failure = FriendsPartyManager.describeError(t);
                    // On failure the error is shown and no callback follows.
                    a.runOnUiThread(new MessageTask(me, failure, 1));
                    return;
                }
                StringBuilder pending = new StringBuilder();
                // Each line from index 2 that starts with "free\t" adds its remainder after a
                // space, so "free\tabc" appends " abc".
                for (int i = 2; i < sane.length; i++) if (sane[i].startsWith("free\t")) pending.append(' ').append(sane[i].substring(5));
                a.runOnUiThread(new CallbackTask(me, sane, pending, 0));
                return;
            }
            case 1:
                controller.activity.message(message);
                return;
            case 2:
                controller.joinVoice(message, true);
                return;
            case 3: {
                FriendsPartyManager me = controller;
                me.activity.message(message);
                me.refresh();
                return;
            }
            default:
                // The text is only stored and is not displayed.
                controller.statusMessage = message;
                return;
        }
    }
}

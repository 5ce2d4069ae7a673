package com.obvodex.crossplay;

import android.content.DialogInterface;

/** Confirm button: stores the preference, re-renders the settings or friends
 *  page, then joins the given channel or, without one, refreshes friends. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final FriendsPartyManager session;

    public final String action;
    public final boolean flag;

    public ConfirmClickListener(FriendsPartyManager session, String action, boolean flag) {
        this.session = session;
        this.action = action;
        this.flag = flag;
    }

    @Override public void onClick(DialogInterface d, int w) {
        // The pending flag is cleared before any work that could throw.
        session.voiceDialogPending = false;
        LauncherActivity a = session.activity;
        // The preference is saved before joining or refreshing.
        LaunchConfig.setVoiceChatEnabled(a, true);
        if (a.page.equals("settings") || a.page.equals("friends")) a.render();
        String action = this.action;
        // action must be non-null; empty means refresh only.
        if (action.isEmpty()) {
            session.refresh();
        } else {
            session.joinVoice(action, flag);
        }
    }
}

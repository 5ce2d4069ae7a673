package com.obvodex.crossplay;

import android.content.DialogInterface;

/**
 * Kind 0 saves a tag colour choice; any other kind turns voice chat off.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FriendsPartyManager owner;

    public SettingsClickListener(FriendsPartyManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Colour choice: save the picked entry of FriendsPartyManager.TAG_COLOR_HEX,
                // then close the dialog and redraw.
                LauncherActivity a = owner.activity;
                a.store.prefs.edit().putString("rr2.tag_color",
                        FriendsPartyManager.TAG_COLOR_HEX[which]).apply();
                dialog.dismiss();
                a.render();
                return;
            }
            default: {
                // Clears the pending flag, saves the voice chat preference as off
                // and redraws Settings or Friends if one of them is showing.
                owner.voiceDialogPending = false;
                LauncherActivity a = owner.activity;
                LaunchConfig.setVoiceChatEnabled(a, false);
                if (a.page.equals("settings") || a.page.equals("friends")) a.render();
            }
        }
    }
}

/*
 * Runnable that either continues activity start-up or shows the party voice chat prompt. Modes 0
 * and 1 read first as a LauncherActivity and second as a Bundle, passing the flag on. Other modes
 * read first as a FriendsPartyManager and second as a String.
 */
package com.obvodex.crossplay;

import android.os.Bundle;

public final class DialogTask implements Runnable {
    public final Object first;
    public final boolean flag;
    public final int mode;
    public final Object second;

    public DialogTask(Object first, Object second, boolean flag, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    LauncherActivity.onCreateStartUp((LauncherActivity) this.first, (Bundle) this.second, this.flag);
                    return;
                }
            case 1:
                {
                    LauncherActivity.afterTermsAccepted((LauncherActivity) this.first, (Bundle) this.second, this.flag);
                    return;
                }
            default:
                {
                    FriendsPartyManager manager = (FriendsPartyManager) this.first;
                    LauncherActivity activity = manager.activity;
                    // Age band 1 gets the title that asks for a parent or guardian.
                    // setCancelable(false) forces a choice: YES passes the string and flag to
                    // ConfirmClickListener, and NOT NOW goes to SettingsClickListener with mode 1.
                    LauncherActivity.padBuilder(activity)
                            .setTitle(LaunchConfig.readAgeBand(activity) == 1 ? "Turn on party voice chat? Ask a parent or guardian first."
                            : "Turn on party voice chat?")
                            .setMessage("Your voice is sent live to the members of your party. You can mute anyone or leave at any time.")
                            .setCancelable(false).setPositiveButton("YES", new ConfirmClickListener(manager, (String) this.second, this.flag))
                            .setNegativeButton("NOT NOW", new SettingsClickListener(manager, 1)).show();
                    return;
                }
        }
    }
}

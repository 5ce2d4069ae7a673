package com.obvodex.crossplay;

/** Runs either a party game launch or a launcher call, chosen by {@link #mode}. */
public final class DispatchTask implements Runnable {
    public final Object owner;
    public final String text;
    public final int n1, n2;
    public final int mode;

    /**
     * Mode 1 starts a quick match with this id, code and start epoch.
     */
    public DispatchTask(LauncherActivity a, String id, int code, int startEpoch) {
        mode = 1; owner = a; text = id; n1 = code; n2 = startEpoch;
    }

    public DispatchTask(FriendsPartyManager m, int action, String nick, int allow) {
        mode = 0; owner = m; n1 = action; text = nick; n2 = allow;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                LauncherActivity.quickMatchWithEpoch((LauncherActivity) owner, text, n1, n2);
                break;
            // Mode 0 selects game n1 on the manager's activity, then launches the nick with n2 as
            // the allow value.
            default: {
                LauncherActivity a = ((FriendsPartyManager) owner).activity;
                a.selectedGame = n1;
                a.launchCode(text, false, n2);
            }
        }
    }
}

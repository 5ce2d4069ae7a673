package com.obvodex.crossplay;

/** Runs either a party game launch or a launcher call, chosen by {@link #mode}. */
public final class DispatchTask implements Runnable {
    public final Object owner;
    public final String text;
    public final int n1, n2;
    public final int mode;

    /**
     * Mode 1 runs the quick-match search for this game, epoch and game index.
     */
    public DispatchTask(LauncherActivity a, String game, int epoch, int gameIndex) {
        mode = 1; owner = a; text = game; n1 = epoch; n2 = gameIndex;
    }

    public DispatchTask(FriendsPartyManager m, int game, String code, int seats) {
        mode = 0; owner = m; n1 = game; text = code; n2 = seats;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1:
                LauncherActivity.quickMatchWithEpoch((LauncherActivity) owner, text, n1, n2);
                break;
            // Mode 0 selects game n1 on the manager's activity, then launches code text with n2
            // seats.
            default: {
                LauncherActivity a = ((FriendsPartyManager) owner).activity;
                a.selectedGame = n1;
                a.launchCode(text, false, n2);
            }
        }
    }
}

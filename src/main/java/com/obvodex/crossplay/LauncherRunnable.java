/*
 * Holds the arguments for one later call to LauncherActivity.relaunch or launchGame; run passes
 * activity and the five stored values in the same field order either way.
 */
package com.obvodex.crossplay;

/**
 * The two constructors differ in argument order. kind records which one was used and picks
 * relaunch (0) or launchGame (1).
 */
public final class LauncherRunnable implements Runnable {
    public final int kind;
    public final LauncherActivity activity;
    public final int slot;
    public final int index;
    public final String label;
    public final boolean flagA;
    public final boolean flagB;

    public LauncherRunnable(LauncherActivity activity, int slot, int index, String text, boolean selector, boolean commit) {
        this.kind = 0;
        this.activity = activity;
        this.slot = slot;
        this.index = index;
        this.label = text;
        this.flagA = selector;
        this.flagB = commit;
    }

    /**
     * The boolean live comes third here but is stored in flagA, so run passes it to launchGame
     * after index and label, in the fifth argument place; flagA therefore means selector for kind
     * 0 and live for kind 1.
     */
    public LauncherRunnable(LauncherActivity activity, int slot, boolean live, int index, String text, boolean commit) {
        this.kind = 1;
        this.activity = activity;
        this.slot = slot;
        this.flagA = live;
        this.index = index;
        this.label = text;
        this.flagB = commit;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                LauncherActivity.relaunch(activity, slot, index, label, flagA, flagB);
                return;
            default:
                LauncherActivity.launchGame(activity, slot, index, label, flagA, flagB);
        }
    }
}

/*
 * Routes a dialog click to one static LauncherActivity handler chosen by mode. It passes along the
 * activity and slot fixed at construction together with the dialog and the clicked index, so one
 * listener class serves several dialogs about a slot.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;

/**
 * A dialog choice about one slot or game. Mode 0 removes the slot's link, 1 and 2 pick the pack
 * as an archive or as a folder, and any other mode starts the chosen play option.
 */
public final class SlotChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LauncherActivity activity;
    public final int slot;

    public SlotChoiceListener(LauncherActivity activity, int slot, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0, 1 and 2 are matched exactly; any other value, negatives included, goes to
        // onPlayChoice.
        switch (mode) {
            case 0:
                LauncherActivity.clearLinkChoice(activity, slot, dialog, which);
                return;
            case 1:
                LauncherActivity.pickAssetStep(activity, slot, dialog, which);
                return;
            case 2:
                LauncherActivity.onPickAssetNo(activity, slot, dialog, which);
                return;
            default:
                LauncherActivity.onPlayChoice(activity, slot, dialog, which);
                return;
        }
    }
}

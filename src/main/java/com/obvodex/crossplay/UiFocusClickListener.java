package com.obvodex.crossplay;

import android.view.View;

/** Tap on a UI item: focuses it, then activates it. */
public final class UiFocusClickListener implements View.OnClickListener {
    public final UiView ui;
    public final int index;

    public UiFocusClickListener(UiView ui, int index) {
        this.ui = ui;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // Focus is set before activation, so the activated item is also the focused one.
        UiView.uiSetFocus(index);
        ((LauncherActivity) ui.actions.ref).uiActivate(index);
    }
}

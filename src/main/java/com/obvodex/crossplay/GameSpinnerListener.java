/*
 * Keeps the launcher's selectedGame equal to the spinner position; clearing the selection leaves
 * the last index in place.
 */
package com.obvodex.crossplay;

import android.view.View;
import android.widget.AdapterView;

/** Game selection spinner. */
public final class GameSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final LauncherActivity activity;
    public GameSpinnerListener(LauncherActivity activity) { this.activity = activity; }

    @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
        // The position is used directly as the game index.
        activity.selectedGame = position;
    }

    @Override public void onNothingSelected(AdapterView<?> p) { }
}

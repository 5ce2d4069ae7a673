package com.obvodex.crossplay;

import android.app.Activity;
import android.view.View;

/** Click listener: mode 0 forwards the click to MainActivity, any other mode
 *  shows the terms dialog. */
public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final Activity activity;

    public ActionClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (mode) {
        case 0:
            // mode 0 requires the activity to be a MainActivity.
            MainActivity.invokeWaitOverlayClick((MainActivity) activity, v);
            break;
        default:
            // Any mode other than 0 opens the terms dialog.
            LaunchConfig.showTermsDialog(activity, true, 1, null);
            break;
        }
    }
}

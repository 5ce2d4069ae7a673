/*
 * The start command's host, not a test: under Robolectric and the stand-ins in stubs/, it starts the
 * launcher as a user does (the package's MAIN/LAUNCHER intent), lets it run for a few seconds and
 * prints what it shows: the page, each dialog's title, message, items and buttons, and the toasts.
 * Run: mvn -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obvodex.crossplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.obvodex.crossplay.stubs.BundledLibraries;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BundledLibraries.install(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Set<Dialog> seen = new HashSet<>();
        String page = null;
        String toast = null;
        for (int tick = 0; tick < 50; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = activity instanceof LauncherActivity ? ((LauncherActivity) activity).page : null;
            if (!Objects.equals(now, page)) System.out.println("page: " + (page = now));
            if (ShadowUiView.toastText != null && !ShadowUiView.toastText.equals(toast)) {
                System.out.println("toast: " + (toast = ShadowUiView.toastText));
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (seen.add(d) && d instanceof AlertDialog) print((AlertDialog) d);
            }
        }
        System.out.println(activity.isFinishing() ? "the launcher closed" : "the launcher is running");
    }

    private static void print(AlertDialog d) {
        System.out.println("dialog: " + shadowOf(d).getTitle());
        show(d.getWindow().getDecorView());
        if (d.getListView() != null && d.getListView().getAdapter() != null) {
            for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
                System.out.println("  - " + d.getListView().getAdapter().getItem(i));
            }
        }
    }

    /** Prints the texts a dialog shows (message or its own views) and its buttons, in view order. */
    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            System.out.println("  [" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString().replace('\n', ' ');
            System.out.println("  " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }
}

/*
 * Runs one of several small jobs picked by kind, and each case casts target to the type it
 * expects, so a kind paired with the wrong target throws ClassCastException. Kind 0 runs on the io
 * executor that FirstOpenPoller posts to, and it hands a FirstOpenTask back to the UI thread. Kind
 * 1 does the start-up work for a StartupWaiter's activity. Kind 3 acts on the press point a UiView
 * stored, and any other kind rebuilds a UiView's accessibility buttons from a flat int array.
 */
package com.obvodex.crossplay;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;

/**
 * Small launcher jobs, chosen by kind: 0 the first-open shader check, 1 the start-up save work,
 * 2 the game's library view, 3 a long press, others the accessibility-button sync.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    /**
     * Must be the type the case for kind casts to: FirstOpenPoller, StartupWaiter, MainActivity,
     * UiView, or UiRenderView for any other value.
     */
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                FirstOpenPoller me = (FirstOpenPoller) target;
                LauncherActivity a = me.activity;
                try {
                    File folder = new File(ContainerProbe.storageRoot(a), "shader-cache");
                    int due = SceneView.precompileDue(new File(a.getApplicationInfo().nativeLibraryDir, "libsagas_live_graphics.so").getAbsolutePath(), folder.getAbsolutePath());
                    long build = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).lastUpdateTime;
                    // The try count resets to 0 whenever the stored build stamp differs from this
                    // install's lastUpdateTime. For example, with a stored 100 and a build of 200,
                    // tries is 0, so an update gets fresh attempts.
                    int tries = a.store.prefs.getLong("first_open.build", 0L) == build ? a.store.prefs.getInt("first_open.tries", 0) : 0;
                    Log.i("Nimbus", "first-open: due=" + due + " tries=" + tries + " of 2 folder=" + folder);
                    // The build and the try count travel with the task so that the UI thread can
                    // store tries plus one before it launches.
                    if (due == 1 && tries < LauncherActivity.FIRST_OPEN_TRIES)
                        a.runOnUiThread(new FirstOpenTask(me, build, tries, 0));
                } catch (Throwable t) {
                    // Any failure, including a missing package entry, is only logged and nothing
                    // is posted.
                    Log.w("Nimbus", "first-open: " + t);
                }
                return;
            }
            case 1: {
                LauncherActivity a = ((StartupWaiter) target).activity;
                // Saves are exported and migrated before the vault check and the network cleanup
                // run.
                a.store.exportSavesAndMigrate();
                a.vaultCheck(false);
                // Network cleanup runs only when online, and its exceptions are swallowed so the
                // start-up job still returns normally.
                try {
                    if (a.online()) {
                        a.cleanupNetwork(true);
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 2:
                MainActivity.invokeShowLibrary((MainActivity) target);
                return;
            case 3: {
                UiView ui = (UiView) target;
                // A long press is ignored while the view is scrolling.
                if (!ui.scrolling) {
                    int id = ui.hitTest(ui.downX, ui.downY);
                    // A hitTest result of -999 is skipped, so nothing is marked handled.
                    if (id != -999) {
                        ui.handled = true;
                        UiView.uiSetFocus(id);
                        ((LauncherActivity) ui.actions.ref).uiContext(id);
                        ui.surface.invalidate();
                    }
                }
                return;
            }
            default: {
                UiView ui = ((UiRenderView) target).ui;
                // The flag is cleared before the compare, so it is cleared even when nothing is
                // rebuilt.
                ui.dirty = false;
                int[] cells = UiView.uiItems();
                if (Arrays.equals(cells, ui.cellsCopy)) return;
                ui.cellsCopy = cells;
                while (ui.getChildCount() > 1) ui.removeViewAt(1);
                // The scale maps source coordinates to the view's size, and a source size of zero
                // or less keeps a factor of 1. For example, a width of 1080 over a source width of
                // 540 gives sx 2.
                float sx = ui.sourceWidth > 0 ? (float) ui.getWidth() / ui.sourceWidth : 1f;
                float sy = ui.sourceHeight > 0 ? (float) ui.getHeight() / ui.sourceHeight : 1f;
                // The cells come in groups of five: id, x, y, width, height. The i + 4 bound drops
                // a trailing group that is incomplete.
                for (int i = 0; i + 4 < cells.length; i += 5) {
                    final int id = cells[i];
                    View button = new View(ui.getContext());
                    button.setContentDescription(UiView.uiLabel(id));
                    // The buttons take no input focus but stay important for accessibility, so
                    // screen readers can reach them.
                    button.setFocusable(false);
                    button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    button.setOnClickListener(new UiFocusClickListener(ui, id));
                    button.setAccessibilityDelegate(new ButtonAccessibilityDelegate());
                    // Each size is at least 1 pixel, so a cell width of 0 still gives a width of
                    // 1.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, Math.round(cells[i + 3] * sx)), Math.max(1, Math.round(cells[i + 4] * sy)));
                    lp.leftMargin = Math.round(cells[i + 1] * sx);
                    lp.topMargin = Math.round(cells[i + 2] * sy);
                    ui.addView(button, lp);
                }
                return;
            }
        }
    }
}

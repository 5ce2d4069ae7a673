/*
 * A FrameLayout that declares native entry points into the scene library and handles controller
 * keys. The static block loads SDL3 when it is present and requires scene. dispatchKeyEvent maps
 * button B to the activity's back action and limits held directional keys to one step per 150 ms
 * through the shared lastNavTime field. Keys it does not handle, and all non-down actions, go on
 * to the FrameLayout.
 */
package com.obvodex.crossplay;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class SceneView extends FrameLayout {
    static {
        // SDL3 is optional here; the scene library is required.
        try { System.loadLibrary("SDL3"); } catch (Throwable ignored) {}
        // Unlike the SDL3 load, a failure here is not caught, so the error propagates out of class
        // initialisation.
        System.loadLibrary("scene");
    }

    /* native */ private static native void renderScene(int[] core,
            int w, int h, int version, int mpwSize, float immCount, String version2,
            String[] saveSet);
    /* native */ public static native void setProject(String libraryDir, String[] slotPaths);
    /* native */ public static native void setPspEnabled(boolean enabled);
    /* native */ public static native void setPspCount(int count);

    /* native */ public static native void setScouter(boolean enabled, long bytesDone, long bytesTotal,
            String title, String status);

    /* native */ public static native void findStart(String folder, String[] knownDirs);

    /* native */ public static native void findStop();

    /* native */ public static native void findQueue(int command);

    /* native */ public static native void findSelect(int id);

    /* native */ public static native int[] findState();

    /* native */ public static native String findNextImport();

    /* native */ public static native void findImportDone(boolean success, int  hits, String row);
    /* native */ public static native int precompileDue(String graphicsLibrary, String shaderCacheDir);

    /**
     * Uptime in milliseconds of the last accepted directional step, shared by all four directions.
     */
    public long lastNavTime;

    protected SceneView() {
        super(null);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Math.min(this.getWidth() / 320.0F, this.getHeight() / 240.0F);
        this.getWidth();
        this.getHeight();
        throw null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and other actions fall through to the
        // FrameLayout.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // KEYCODE_BUTTON_B acts as back
            if (code == KeyEvent.KEYCODE_BUTTON_B) {
                ((Activity) this.getContext()).onBackPressed();
                // Returning true consumes the event so the FrameLayout never sees it.
                return true;
            }

            // Held keys repeat at most every 150 ms
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                long now = SystemClock.uptimeMillis();
                // Only repeats are throttled, so a fresh press with repeat count 0 always passes.
                // For example, a repeat 100 ms after the last step is swallowed, while one at 160
                // ms is taken.
                if (event.getRepeatCount() > 0 && now - this.lastNavTime < 150L) {
                    return true;
                }

                this.lastNavTime = now;

                throw null;
            }

            // Codes 20 and 22 are DPAD_DOWN and DPAD_RIGHT. They share lastNavTime with 19 and
            // 21, so changing direction is throttled too.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                long now = SystemClock.uptimeMillis();
                if (event.getRepeatCount() > 0 && now - this.lastNavTime < 150L) {
                    return true;
                }

                this.lastNavTime = now;
                throw null;
            }

            if (code == KeyEvent.KEYCODE_ENTER) {
                throw null;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}

/*
 * Launcher view that draws through a child UiRenderView and turns touch, gamepad and keyboard
 * input into calls on the native scene library and on the LauncherActivity held in actions.ref.
 * Touch points are scaled from view pixels to the source size before hit tests and scrolls; taps
 * activate the hit item, drags scroll, fast drags start a fling loop and a held finger posts a
 * long-press task. Keys and pad moves first push settings with the heavy flag, then move focus or
 * call an activity action. Gesture fields persist between events, so each ACTION_DOWN resets them.
 */
package com.obvodex.crossplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

public final class UiView extends FrameLayout {
    public final FileByteSource actions;
    public final UiRenderView surface;
    public Bitmap backBuffer;
    public int[] cellsCopy = new int[0];
    public int[] pixels = new int[0];
    public boolean dirty;
    public boolean active = true;
    public int sourceWidth;
    public int sourceHeight;
    public int navBarHeight = -1;
    /**
     * -999 means no pending action; it is also the value the tap check treats as no hit from
     * uiHit.
     */
    public int pendingAction = -999;
    public VelocityTracker velocityTracker;
    public float flingVelocity;
    public boolean scrolling;
    public float downX;
    public float downY;
    public float lastY;
    public boolean handled;
    public int lastDpadX;
    public int lastDpadY;
    public long lastNavTime;
    public long flingStartTime;
    public final long startTime = SystemClock.uptimeMillis();
    public int pageState;
    public long savedMask;
    public int selectedGame;
    /**
     * Posted on animation when a drag ends fast enough; it is removed on the next ACTION_DOWN.
     */
    public final LoopTask flingRunnable = new LoopTask(1, this);
    /**
     * Posted 550 ms after ACTION_DOWN and removed once the finger moves past the slop, lifts or is
     * cancelled.
     */
    public final ActionRunnable longPressRunnable = new ActionRunnable(3, this);

    static {
        // SDL3 is optional, the scene library is required.
        try { System.loadLibrary("SDL3"); } catch (Throwable ignored) {}
        // A load failure here throws UnsatisfiedLinkError out of the static initialiser, so every
        // later use of UiView fails.
        System.loadLibrary("scene");
    }

    /**
     * These natives bind to the libraries loaded above; focus and scroll state live on the native
     * side, as uiFocus, uiSetFocus and uiScroll show.
     */
    public static native boolean uiRender(int[] pixels, int w, int h, int page, long savedMask, int selectedGame, float seconds);
    public static native int uiHit(float x, float y);
    public static native int uiFocus();
    public static native void uiSetFocus(int index);
    public static native int uiNav(int dx, int dy);
    public static native int uiPanelGame();
    public static native int uiNodeGame(int index);
    public static native void uiFindSummaryDone();
    public static native void uiToast(String text, boolean ok, float seconds);
    public static native void uiStatus(String player, int partyCount, String status, boolean online, String version);
    public static native void uiDialog(int openDialogs);
    public static native void uiSettings(int crt, int size, int haptics, int goodGpu);
    public static native int[] uiItems();
    public static native String uiLabel(int index);
    public static native void uiLaunch(String code, float transitionProgress);
    public static native void uiMapRefresh();
    public static native void uiScroll(float deltaPx);
    public static native int uiNetRefused();
    public static native void uiSetOnline(boolean online);
    public static native void uiSetRunning(int game);
    public static native void uiInsets(int bottomPx, int heightPx);
    public static native void uiTrace(String path);
    public static native void uiModel(int columns,int tableId,int selected,int level,String label,String title,
            String subtitle,int[] col0,int[] col1,int[] col2,int[] col3,int[] col4,
            String[] texts,String[] subtitles,String[] descriptions);

    /**
     * Focusable in touch mode and with FOCUS_BEFORE_DESCENDANTS, so this view rather than the
     * surface takes focus and receives dispatchKeyEvent; the surface is hidden from accessibility.
     */
    public UiView(Context context, FileByteSource actions) {
        super(context);
        this.actions = actions;
        setBackgroundColor(Color.rgb(5, 8, 22));
        surface = new UiRenderView(this, context);
        surface.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }


    @Override public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus is requested again whenever the window regains it, so key and pad input keep
        // arriving after the window loses and regains focus.
        if (hasWindowFocus && !hasFocus()) requestFocus();
    }

    /**
     * Scales view coordinates into the source size the native side uses; e.g. sourceWidth 1280 in
     * a 1920-pixel-wide view gives sx 0.667, so x 960 becomes 640. A source size of 0 means no
     * scaling.
     */
    public final int hitTest(float vx, float vy) {
        float sx = sourceWidth > 0 ? (float) sourceWidth / getWidth() : 1f;
        float sy = sourceHeight > 0 ? (float) sourceHeight / getHeight() : 1f;
        return uiHit(vx * sx, vy * sy);
    }

    /**
     * Intercepting every event keeps touches away from the surface child and routes them all to
     * onTouchEvent.
     */
    @Override public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override public final boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int code = hitTest(ev.getX(), ev.getY());
                // A 9100 hit is reported to onCode at once and again on ACTION_UP or
                // ACTION_CANCEL, which also clear it; moves in between are ignored, so no scroll,
                // tap or long press follows.
                if (code == 9100) {
                    pendingAction = code;
                    actions.onCode(code);
                    return true;
                }
                // Stops any fling and reuses the VelocityTracker, obtaining one only on the first
                // touch.
                removeCallbacks(flingRunnable);
                flingVelocity = 0f;
                VelocityTracker tracker = velocityTracker;
                if (tracker == null) velocityTracker = VelocityTracker.obtain();
                else tracker.clear();
                velocityTracker.addMovement(ev);
                downX = ev.getX();
                lastY = downY = ev.getY();
                scrolling = false;
                handled = false;
                // Touch sends the heavy flag as 0, unlike key and pad input.
                applySettings(false);
                postDelayed(longPressRunnable, 550);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pendingAction != -999) return true;
                VelocityTracker tracker = velocityTracker;
                if (tracker != null) tracker.addMovement(ev);
                float density = getResources().getDisplayMetrics().density;
                // Slop is 12 dp on either axis: at density 2.75 the threshold is 33 pixels, so a
                // 34-pixel move starts scrolling and cancels the long press; scrolling stays on
                // for the rest of the gesture.
                if (Math.abs(ev.getY() - downY) > 12 * density || Math.abs(ev.getX() - downX) > 12 * density) {
                    scrolling = true;
                    removeCallbacks(longPressRunnable);
                }
                if (scrolling) {
                    // Each move scrolls by the change since lastY, negated and scaled to source
                    // pixels: a 30-pixel finger move down with sy 0.5 sends uiScroll(-15).
                    float sy = sourceHeight > 0 ? (float) sourceHeight / getHeight() : 1f;
                    uiScroll(-(ev.getY() - lastY) * sy);
                    lastY = ev.getY();
                    surface.invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (pendingAction != -999) {
                    actions.onCode(pendingAction);
                    pendingAction = -999;
                    return true;
                }
                removeCallbacks(longPressRunnable);
                if (scrolling) {
                    VelocityTracker tracker = velocityTracker;
                    if (tracker != null) {
                        tracker.addMovement(ev);
                        // Velocity is in pixels per second; a fling starts only above 200 in
                        // either direction, and flingStartTime is recorded as it starts.
                        tracker.computeCurrentVelocity(1000);
                        flingVelocity = tracker.getYVelocity();
                        flingStartTime = SystemClock.uptimeMillis();
                        if (Math.abs(flingVelocity) > 200) postOnAnimation(flingRunnable);
                    }
                }
                // A tap needs no scroll and handled still false; handled is cleared on each down,
                // so it only blocks a tap if set during this gesture.
                if (!scrolling && !handled) {
                    int code = hitTest(ev.getX(), ev.getY());
                    // A hit on an item moves native focus to it, redraws, runs performClick for
                    // click listeners and accessibility, then asks the activity to activate it.
                    if (code != -999) {
                        uiSetFocus(code);
                        surface.invalidate();
                        performClick();
                        ((LauncherActivity) actions.ref).uiActivate(code);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled 9100 press still sends its release code, so onCode sees a matching
                // pair.
                if (pendingAction != -999) {
                    actions.onCode(pendingAction);
                    pendingAction = -999;
                    return true;
                }
                removeCallbacks(longPressRunnable);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Sends crt and uiSize from LauncherActivity, haptics fixed at 1 and the goodGpu slot set to 1
     * only when heavy.
     */
    public static void applySettings(boolean heavy) {
        uiSettings(LauncherActivity.crt, LauncherActivity.uiSize, 1, heavy ? 1 : 0);
    }

    public final void navigate(int dx, int dy, KeyEvent ev) {
        long now = SystemClock.uptimeMillis();
        // Throttles held keys: first presses and pad moves (ev null) always pass, key repeats only
        // once 140 ms have passed since the last move; e.g. repeats every 50 ms move focus at most
        // about 7 times a second.
        if (ev == null || ev.getRepeatCount() <= 0 || now - lastNavTime >= 140) {
            lastNavTime = now;
            applySettings(true);
            uiNav(dx, dy);
            surface.invalidate();
        }
    }

    @Override public final boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Only joystick move events are handled here; all others go to the default dispatch.
        if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 || ev.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(ev);
        float stickX = ev.getAxisValue(MotionEvent.AXIS_X);
        float stickY = ev.getAxisValue(MotionEvent.AXIS_Y);
        float hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int dpadX = 0;
        int dpadY = 0;
        // The hat wins over the stick; the stick needs above 0.6 on its dominant axis and a tie
        // goes to Y, so stick (0.7, 0.7) gives dpadX 0 and dpadY 1.
        if (Math.abs(hatX) > 0.5f) dpadX = (int) Math.signum(hatX);
        else if (Math.abs(stickX) > 0.6f && Math.abs(stickX) > Math.abs(stickY)) dpadX = (int) Math.signum(stickX);
        if (Math.abs(hatY) > 0.5f) dpadY = (int) Math.signum(hatY);
        else if (Math.abs(stickY) > 0.6f && Math.abs(stickY) >= Math.abs(stickX)) dpadY = (int) Math.signum(stickY);
        // Navigation fires only when the direction changes to a non-zero one, so holding the stick
        // moves once; returning to centre resets lastDpad and lets the next push fire again.
        if ((dpadX != 0 || dpadY != 0) && (dpadX != lastDpadX || dpadY != lastDpadY))
            navigate(dpadX, dpadY, null);
        lastDpadX = dpadX;
        lastDpadY = dpadY;
        return true;
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent ev) {
        int key = ev.getKeyCode();
        // The left stick button sends 9100 on its first down and on up, the same pair a touch on a
        // 9100 hit gives; repeats are swallowed.
        if (key == KeyEvent.KEYCODE_BUTTON_THUMBL) {
            if ((ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0)
                    || ev.getAction() == KeyEvent.ACTION_UP) actions.onCode(9100);
            return true;
        }
        // Other keys act only on ACTION_DOWN; their ups go to the default dispatch.
        if (ev.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(ev);
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                navigate(-1, 0, ev);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                navigate(1, 0, ev);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                navigate(0, -1, ev);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                navigate(0, 1, ev);
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_Q:
                // Repeat count 0 makes held shoulder and action buttons fire once; only the
                // direction keys repeat, through navigate's throttle.
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).uiTab(-1);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_E:
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).uiTab(1);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_F:
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).uiSecond();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).uiContext(uiFocus());
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    // On the home page with focus on a known game index, start picks it, then
                    // resumes it if it is the running game or else launches selectedGame, read
                    // after pickLibraryGame; anywhere else start acts like activating the focus.
                    int focus = uiFocus();
                    LauncherActivity launcher = (LauncherActivity) actions.ref;
                    if (launcher.page.equals("home") && focus >= 0 && focus < launcher.store.maxKnownGameIndex()) {
                        launcher.pickLibraryGame(focus);
                        if (focus == launcher.runningGame()) launcher.resumeGame();
                        else launcher.launch(launcher.selectedGame, 0, "");
                    } else launcher.uiActivate(focus);
                }
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B: {
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).onBackPressed();
                }
                return true;
            }
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (ev.getRepeatCount() == 0) {
                    applySettings(true);
                    ((LauncherActivity) actions.ref).uiActivate(uiFocus());
                }
                return true;
            default:
                return super.dispatchKeyEvent(ev);
        }
    }

    /**
     * Stores the page state, saved mask and selected game, then invalidates the surface so the
     * next draw can use them.
     */
    public final void setState(int pageState, long savedMask, int selectedGame) {
        this.pageState = pageState;
        this.savedMask = savedMask;
        this.selectedGame = selectedGame;
        surface.invalidate();
    }
}

package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.obvodex.crossplay.stubs.ShadowUiView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher view as LauncherActivity places it: touch, keys and accessibility reach the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UiViewTest {
    /**
     * The launcher is rebuilt in setUp for every test, so its page and back stack start fresh each
     * time.
     */
    private LauncherActivity a;
    private UiView ui;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.consent("adult");
        a = TestSupport.launcher();
        ui = a.ui;
    }

    /** Draws one frame of the view, as the system would, and runs what it posts. */
    private void frame() {
        // Bitmap.createBitmap throws on a zero width or height, so this relies on the view already
        // being laid out by the activity setup.
        ui.draw(new Canvas(Bitmap.createBitmap(ui.getWidth(), ui.getHeight(), Bitmap.Config.ARGB_8888)));
        TestSupport.idle();
    }

    /** A key press and release through the activity's window, as a keyboard or gamepad sends it. */
    private void key(int code) {
        // The event goes through the activity rather than the view, so the activity's own key
        // dispatch runs, as it does for a real window.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestSupport.idle();
    }

    private void touch(int action, float x, float y, long downTime, long time) {
        // Callers give every event of one gesture the same downTime and a growing event time, as a
        // real touch stream has; the meta state is 0.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        ui.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The centre of the renderer's item in view pixels. */
    private float[] centre(int id) {
        int[] items = UiView.uiItems();
        // The bound i + 4 < length skips a trailing partial record. Example: with a source width
        // of 1280 and a view width of 1920, an item at x 100 with width 200 centres at (100 + 100)
        // * 1920 / 1280 = 300 view pixels.
        for (int i = 0; i + 4 < items.length; i += 5) {
            if (items[i] == id) {
                return new float[] {(items[i + 1] + items[i + 3] / 2f) * ui.getWidth() / ui.sourceWidth,
                    (items[i + 2] + items[i + 4] / 2f) * ui.getHeight() / ui.sourceHeight};
            }
        }
        // A missing id fails the test instead of sending the touch to an arbitrary spot.
        throw new AssertionError("no item " + id);
    }

    private void settings() {
        // L1 switches to settings, and the frame after it refreshes uiItems and the accessibility
        // children for that page.
        key(KeyEvent.KEYCODE_BUTTON_L1);
        frame();
    }

    @Test
    public void shouldersSwitchTabs() {
        // Each key is followed only by an idle, so the page must change within the key dispatch
        // and the tasks it posts.
        key(KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals("settings", a.page);
        key(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("home", a.page);
    }

    @Test
    public void tapOnARowActivatesIt() {
        settings();
        float[] p = centre(1);   // Server
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        // Down and up are 80 ms apart, which stays a tap and is far short of the 600 ms hold in
        // the long-press test.
        touch(MotionEvent.ACTION_UP, p[0], p[1], t, t + 80);
        TestSupport.idle();
        assertEquals("servers", a.page);
        // Opening servers from settings pushes settings onto the back stack; the arrows test pops
        // it again with B.
        assertEquals("settings", a.backStack.peek());
    }

    @Test
    public void tapOnAMapNodeOpensItsGameAndBackReturnsToTheMap() {
        // The map is opened by a direct call rather than by keys, and the frame that follows lays
        // out its nodes for centre.
        a.openMap();
        frame();
        float[] p = centre(3002);   // Sagas's node
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        touch(MotionEvent.ACTION_UP, p[0], p[1], t, t + 80);
        TestSupport.idle();
        assertEquals("game", a.page);
        assertEquals(2, a.selectedGame);
        // B leaves the game page for the map the node was tapped on.
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("map", a.page);
    }

    @Test
    public void arrowsMoveFocusEnterActivatesAndBackReturns() {
        settings();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two presses from the start of the settings page land on focus 2, and one press up then
        // gives 1, the focus that ENTER opens as servers.
        assertEquals(2, UiView.uiFocus());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, UiView.uiFocus());
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("servers", a.page);
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("settings", a.page);
        // B popped settings off the stack, so the stack is now empty; BACK still takes settings on
        // to home.
        assertTrue(a.backStack.isEmpty());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("home", a.page);
    }

    @Test
    public void yOpensFindAndXRestartsTheSearch() {
        settings();   // all files access is granted here, so find opens at once
        key(KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals("find", a.page);
        assertEquals("settings", a.findReturn);
        // The selection is changed only after findState()[0] reads 0, and waitFor allows up to 10
        // s for that.
        TestSupport.waitFor(() -> SceneView.findState()[0] == 0);
        // A non-zero selection lets the test see that X puts it back to 0 while the page stays on
        // find.
        a.sceneSelection = 3;
        key(KeyEvent.KEYCODE_BUTTON_X);
        assertEquals("find", a.page);
        assertEquals(0, a.sceneSelection);
    }

    @Test
    public void longPressFocusesTheItemWithoutActivatingIt() {
        settings();
        float[] p = centre(3);   // CRT look
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        // The looper clock advances 600 ms while the finger is still down, past the long-press
        // delay, so the long press fires before the UP.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, UiView.uiFocus());
        // The UP time of t + 600 matches the clock that was moved forward above.
        touch(MotionEvent.ACTION_UP, p[0], p[1], t, t + 600);
        TestSupport.idle();
        // ui.crt still reads the default 0 passed to getInt, so the CRT row was focused but not
        // toggled.
        assertEquals(0, a.store.prefs.getInt("ui.crt", 0));
        assertEquals("settings", a.page);
    }

    @Test
    public void accessibilityButtonsFollowTheItemsAndActivate() {
        settings();
        int[] items = UiView.uiItems();
        // There is one child per item plus one more: child i + 1 stands for item i, so the Server
        // row, items[0], is child 1.
        assertEquals(items.length / 5, ui.getChildCount() - 1);
        View server = ui.getChildAt(1);
        assertEquals(UiView.uiLabel(items[0]), server.getContentDescription().toString());
        assertEquals(items[0], 1);
        // performClick runs the child's click listener, the same path an accessibility service's
        // click takes.
        server.performClick();
        TestSupport.idle();
        assertEquals("servers", a.page);
        // The children reflect the servers page only after a frame has been drawn.
        frame();
        assertEquals("TEST LATENCY", ui.getChildAt(1).getContentDescription().toString());
        assertEquals(UiView.uiItems().length / 5, ui.getChildCount() - 1);
    }

    @Test
    public void flingKeepsScrollingAfterTheFingerLifts() {
        settings();
        float x = ui.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger moves 300 → 260 → 220 and then lifts at 200. The scroll at lift is asserted
        // as the 80 px covered by the two MOVE events, so the final 20 px to the UP point are not
        // counted.
        touch(MotionEvent.ACTION_DOWN, x, 300, t, t);
        touch(MotionEvent.ACTION_MOVE, x, 260, t, t + 10);
        touch(MotionEvent.ACTION_MOVE, x, 220, t, t + 20);
        touch(MotionEvent.ACTION_UP, x, 200, t, t + 30);
        float lifted = ShadowUiView.scroll;
        assertEquals(80f, lifted, 0.5f);
        // After 100 ms with no touch at all the scroll must still have grown, which is the fling
        // continuing after the lift.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ShadowUiView.scroll > lifted);
        assertEquals("settings", a.page);
    }

    @Test
    public void holdToTalkSendsPttOnPressAndRelease() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started earlier, such as during start-up, so the next one read is
        // the one this key starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        // The key goes straight to the view with no looper idle, so the service start has to
        // happen within the key dispatch itself.
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL));
        Intent down = shadowOf(app).getNextStartedService();
        assertEquals("com.obvodex.crossplay.PTT", down.getAction());
        assertEquals(VoiceStateService.class.getName(), down.getComponent().getClassName());
        assertTrue(down.getBooleanExtra("down", false));
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBL));
        Intent up = shadowOf(app).getNextStartedService();
        assertEquals("com.obvodex.crossplay.PTT", up.getAction());
        // The default is true, so an intent without the extra fails this check.
        assertTrue(!up.getBooleanExtra("down", true));
    }
}

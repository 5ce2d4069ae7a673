/*
 * Drives LauncherActivity under Robolectric once consent is on record, pressing rows and tabs by
 * id through uiActivate and uiTab. Each check compares the activity's own page field with the page
 * state the renderer reported through ShadowUiView. Every test starts from TestSupport.reset.
 * started() then records an age answer, launches, and waits for busy to clear, because page and
 * online state are only settled after start-up work. ShadowUiView fields (shownPage,
 * rowIds/rowValues, toastText, modelLabel) are read only after idle() or a forced draw has run, so
 * the order of those calls matters.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher past the terms and age gate: pages, back stack, settings, online refusals (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Toast expected for actions refused locally while online is off. Refusals that go through the
     * lobby end with the shorter text without the offline sentence.
     */
    private static final String OFF = "Online features are not available on this device. Offline play works.";

    @Before
    public void setUp() {
        // Runs before every test so each one begins from TestSupport's baseline and not from what
        // an earlier test left behind.
        TestSupport.reset();
    }

    /** Starts the launcher as a user with the given age answer has left it, once its start-up work is done. */
    private static LauncherActivity started(String ageBand) throws IOException {
        TestSupport.consent(ageBand);
        LauncherActivity la = TestSupport.launcher();
        // Busy going false marks the end of start-up work; page and online checks made before that
        // could see values not yet settled.
        TestSupport.waitFor(() -> !la.busy);
        return la;
    }

    /** Draws the window once, as the screen does, and answers the page state the renderer showed. */
    private static int shown(LauncherActivity la) {
        // Posted work must run before the draw, or the renderer would show the page as it was
        // before the last action.
        TestSupport.idle();
        View root = la.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, since the decor view can measure 0 in
        // tests and createBitmap rejects zero sizes; the draw is what makes the renderer set
        // shownPage.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
        return ShadowUiView.shownPage;
    }

    /**
     * The page name doubles as the failure message, so a wrong rendered state names the page being
     * checked.
     */
    private static void at(LauncherActivity la, String page, int state) {
        assertEquals(page, la.page);
        assertEquals(page, state, shown(la));
    }

    private static void back(LauncherActivity la) {
        la.onBackPressed();
        TestSupport.idle();
    }

    /** The value column of the shown row with this id, or null when no such row is shown. */
    private static String value(int id) {
        // rowIds and rowValues are parallel arrays from the last render; the first matching id
        // wins.
        for (int i = 0; i < ShadowUiView.rowIds.length; i++) {
            if (ShadowUiView.rowIds[i] == id) return ShadowUiView.rowValues[i];
        }
        return null;
    }

    private static String title(Dialog d) {
        // Only AlertDialog titles can be read through the shadow; any other dialog yields "" and
        // so never matches the gate titles below.
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
    }

    @Test
    public void startPastTheGateShowsHome() throws Exception {
        LauncherActivity la = started("adult");
        // With consent already recorded, neither the terms dialog nor the birth-year dialog may be
        // among those shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(title(d), title(d).equals("Before you play") || title(d).startsWith("What year"));
        }
        at(la, "home", 0);
        assertFalse(la.termsPending);
        assertTrue(la.online());
        assertTrue(ShadowUiView.online);
        assertTrue(la.canStartGame());
        assertFalse(la.isFinishing());
    }

    @Test
    public void pagesAndBackStack() throws Exception {
        LauncherActivity la = started("adult");
        Context c = TestSupport.context();
        // The all-files permission is granted before the files tab is visited later in this test.
        shadowOf((android.app.Application) c).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // Home: a game tile opens its game page; the game page opens the map; back retraces.
        la.uiActivate(1);
        at(la, "game", 1);
        assertEquals(1, la.selectedGame);
        la.uiActivate(9);
        at(la, "map", 4);
        back(la);
        at(la, "game", 1);
        back(la);
        at(la, "home", 0);
        // Tabs: friends, files, settings, then round to home.
        la.uiTab(1);
        // Friends and settings both render as MODEL_PAGE and are told apart only by modelLabel.
        at(la, "friends", ShadowUiView.MODEL_PAGE);
        la.uiTab(1);
        at(la, "files", 2);
        la.uiActivate(5);
        at(la, "map", 4);
        back(la);
        at(la, "files", 2);
        la.uiActivate(1);
        // Row 1 on files opens the find page, whose work runs in the background; the wait lasts
        // until the first find state entry leaves 1 and busy clears.
        TestSupport.waitFor(() -> SceneView.findState()[0] != 1 && !la.busy);
        at(la, "find", 3);
        back(la);
        at(la, "files", 2);
        la.uiTab(1);
        at(la, "settings", ShadowUiView.MODEL_PAGE);
        assertEquals("SETTINGS", ShadowUiView.modelLabel);
        la.uiActivate(1);
        at(la, "servers", ShadowUiView.MODEL_PAGE);
        assertEquals("SERVER SELECTION", ShadowUiView.modelLabel);
        back(la);
        at(la, "settings", ShadowUiView.MODEL_PAGE);
        la.uiActivate(6);
        at(la, "components", ShadowUiView.MODEL_PAGE);
        assertEquals("COMPONENTS", ShadowUiView.modelLabel);
        back(la);
        at(la, "settings", ShadowUiView.MODEL_PAGE);
        la.uiTab(-1);
        at(la, "files", 2);
        la.uiTab(2);
        at(la, "home", 0);
        // Two B presses within 2.5 s on home quit; the first only warns (the clock starts past boot).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        back(la);
        assertEquals("Press B again to quit", ShadowUiView.toastText);
        assertFalse(la.isFinishing());
        // The second press falls inside the window opened by the first, so the activity finishes.
        back(la);
        assertTrue(la.isFinishing());
    }

    @Test
    public void settingsDisplayVoiceAndRelayChoice() throws Exception {
        LauncherActivity la = started("adult");
        // The negative id -13 jumps straight to the settings page from wherever the launcher is.
        la.uiActivate(-13);
        assertEquals("settings", la.page);
        // CRT look toggles and reaches the renderer.
        la.uiActivate(3);
        // The CRT toggle is kept in prefs under "ui.crt" (0 when unset) and also pushed to the
        // renderer.
        assertEquals(1, la.store.prefs.getInt("ui.crt", 0));
        assertEquals(1, ShadowUiView.crt);
        la.uiActivate(3);
        assertEquals(0, ShadowUiView.crt);
        // Interface size steps NORMAL -> LARGE -> COMPACT.
        assertEquals("NORMAL", value(4));
        la.uiActivate(4);
        assertEquals(2, ShadowUiView.uiSize);
        assertEquals("LARGE", value(4));
        la.uiActivate(4);
        assertEquals(0, ShadowUiView.uiSize);
        assertEquals("COMPACT", value(4));
        // Party voice chat is off until turned on, and only then usable.
        assertFalse(LaunchConfig.canUseVoiceChat(la));
        la.uiActivate(11);
        assertTrue(LaunchConfig.canUseVoiceChat(la));
        la.uiActivate(11);
        assertFalse(LaunchConfig.canUseVoiceChat(la));
        // Voice volume steps by 25 % and is shown.
        if (LauncherActivity.FRIENDS_ON) {
            String before = value(8);
            la.uiActivate(8);
            // The row shows masterVolume × 100 rounded, with a percent sign: a volume of 0.75
            // reads "75%".
            assertEquals(Math.round(la.friends.masterVolume * 100) + "%", value(8));
            assertFalse(before.equals(value(8)));
        }
        // Relay choice: a server row stores its relay, and the settings page names it.
        la.uiActivate(1);
        assertEquals("servers", la.page);
        // serverRows maps a shown row id to its relay index, read before the press so the stored
        // value can be compared.
        int relay = la.serverRows[3];
        la.uiActivate(3);
        // The default -9 makes a missing pref fail instead of matching a real index.
        assertEquals(relay, la.store.prefs.getInt("relay_index", -9));
        back(la);
        assertEquals("settings", la.page);
        // Settings row 1 shows serverName of the stored relay index.
        assertEquals(la.serverName(relay), value(1));
    }

    @Test
    public void onlineStartsRefusedWhileOnlineIsOff() throws Exception {
        // The under-13 age answer turns online() off.
        LauncherActivity la = started("under13");
        assertFalse(la.online());
        la.uiActivate(1);
        assertEquals("game", la.page);
        // Quick match, host LAN and host a room: each is refused with its message.
        for (int id : new int[] {3, 7, 11}) {
            ShadowUiView.toastText = null;
            la.uiActivate(id);
            TestSupport.idle();
            assertEquals("id " + id, OFF, ShadowUiView.toastText);
        }
        // Host by code (with the disc linked) and the match list ask the lobby, which refuses while online is off.
        java.io.File disc = new java.io.File(la.getFilesDir(), "disc1.iso");
        // An empty file is enough to serve as the linked disc, since the lobby refuses before the
        // disc is read.
        assertTrue(disc.isFile() || disc.createNewFile());
        // The link key for game 1 is assetFileName of its remapped slot, the same key the launcher
        // reads.
        la.store.prefs.edit().putString(ContainerProbe.assetFileName(ContainerProbe.remapSlot(1)), disc.getPath()).commit();
        // Rows 5 and 4 ask the lobby in background work, so the test waits on busy; afterwards the
        // page must still be "game".
        for (int id : new int[] {5, 4}) {
            ShadowUiView.toastText = null;
            la.uiActivate(id);
            TestSupport.waitFor(() -> !la.busy);
            assertEquals("id " + id, "Online features are not available on this device.", ShadowUiView.toastText);
            assertEquals("game", la.page);
        }
        // Join: an address and a room code (a Ridge Racer 2 room) both stop at the same refusal.
        for (String code : new String[] {"127.0.0.1:28700/abc", "ABCD-EFGH-JK"}) {
            ShadowUiView.toastText = null;
            la.uiActivate(6);
            AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Join game", title(join));
            ((EditText) shadowOf(join).getView()).setText(code);
            join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            assertEquals(code, OFF, ShadowUiView.toastText);
        }
        // The latency test from settings is refused too; nothing started a game.
        la.uiActivate(-13);
        ShadowUiView.toastText = null;
        // Row 2 on settings is the latency test, refused with OFF and never leaving busy set.
        la.uiActivate(2);
        assertEquals(OFF, ShadowUiView.toastText);
        assertFalse(la.busy);
        // None of the refused actions started another activity, game or otherwise.
        assertNull(shadowOf(la).getNextStartedActivity());
    }

    @Test
    public void restartRestoresThePageAndGame() throws Exception {
        LauncherActivity la = started("adult");
        la.uiActivate(4);
        assertEquals("game", la.page);
        Bundle saved = new Bundle();
        // The saved bundle is handed to a fresh instance built from the package's launch intent,
        // as the system would on restart.
        la.onSaveInstanceState(saved);
        Context c = TestSupport.context();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup(saved).get();
        TestSupport.waitFor(() -> !again.busy);
        // The restored instance returns to game 4's page without asking for terms again.
        at(again, "game", 1);
        assertEquals(4, again.selectedGame);
        assertFalse(again.termsPending);
    }

    /** Work that fails with no message (a null pointer, say) is still a failure: the follow-up never runs. */
    @Test
    public void workFailingWithoutAMessageSkipsTheFollowUp() throws Exception {
        LauncherActivity la = started("adult");
        boolean[] ran = {false};
        // A NullPointerException thrown this way carries a null message.
        ThrowingTask failing = () -> {
            throw new NullPointerException();
        };
        la.work("Working", failing, () -> ran[0] = true);
        TestSupport.waitFor(() -> !la.busy);
        // With no message, the toast falls back to the exception's toString, which is just the
        // class name.
        assertEquals("java.lang.NullPointerException", ShadowUiView.toastText);
        ShadowUiView.toastText = null;
        // scouterWork must keep the same failure rule as work.
        la.scouterWork("Working", failing, () -> ran[0] = true);
        TestSupport.waitFor(() -> !la.busy);
        assertEquals("java.lang.NullPointerException", ShadowUiView.toastText);
        // The follow-up set neither time, so ran stays false across both calls.
        assertFalse(ran[0]);
    }
}

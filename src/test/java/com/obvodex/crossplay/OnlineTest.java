/*
 * Drives the launcher's online pages through Robolectric while a second player, p2, talks to the
 * same LobbyBackEnd through NetworkClient.call with its own settings file. Each test first runs
 * start, which records consent, links a disc file to a game slot and opens that game's page. It
 * then presses rows by index with uiActivate and waits on the launcher's busy flag and page name.
 * A game launch is read as the next started MainActivity intent, whose extras carry the host code,
 * join code, match id or relay choice the launcher passed on. setUp calls TestSupport.reset so
 * every test begins from the same state.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's online pages as a player reaches them, against the lobby's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * The launcher under test, set by start; idleIo and started read it, so start must run before
     * either.
     */
    private LauncherActivity la;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Starts the launcher with game g linked and its game page open. */
    private void start(String ageBand, int g) throws Exception {
        // The age band is recorded before the launcher is built; every test here passes adult.
        TestSupport.consent(ageBand);
        Context c = TestSupport.context();
        File disc = new File(c.getFilesDir(), "disc" + g + ".iso");
        // An empty file is enough as the disc; createNewFile runs only when the file is not there
        // yet, and the assert fails if it cannot be made.
        assertTrue(disc.isFile() || disc.createNewFile());
        // The disc path is stored under the asset key that ContainerProbe derives from the
        // remapped slot of g, so the launcher's prefs show game g linked to this file.
        c.getSharedPreferences("launcher", 0).edit()
                .putString(ContainerProbe.assetFileName(ContainerProbe.remapSlot(g)), disc.getPath()).commit();
        la = TestSupport.launcher();
        // Lets the launcher's startup io finish before any row is pressed.
        idleIo();
        la.uiActivate(g);                            // home: the game's tile
        assertEquals("game", la.page);
    }

    /** The other player's own lobby call. */
    private static String[] p2(String op, String game, String arg) {
        Context c = TestSupport.context();
        // Uses its own p2.ini under the files dir, so this client is a separate player from the
        // launcher; the fixed "approved" and -1 go with every call, and the tests read the
        // answer's fields by position.
        return NetworkClient.call(FriendsClient.settingsPath(c),
                new File(c.getFilesDir(), "p2.ini").getPath(), op, game, "approved", arg, -1);
    }

    private void idleIo() {
        // Every wait on a launcher result goes through busy dropping, here or in an equal
        // condition.
        TestSupport.waitFor(() -> !la.busy);
    }

    private Intent started() {
        // The one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity hands each intent out only once.
        Intent[] game = {null};
        TestSupport.waitFor(() -> (game[0] = shadowOf(la).getNextStartedActivity()) != null);
        // Every online path is expected to end by starting MainActivity.
        assertEquals(MainActivity.class.getName(), game[0].getComponent().getClassName());
        return game[0];
    }

    /** How many players wait in the stand-in's quick match queue. */
    private static int waiting() {
        try {
            // Reads LobbyBackEnd's private static lobbyQueue by reflection; if that field is
            // renamed, the test fails here with an AssertionError.
            java.lang.reflect.Field f = com.obvodex.crossplay.stubs.LobbyBackEnd.class.getDeclaredField("lobbyQueue");
            f.setAccessible(true);
            // Reads the size while holding the LobbyBackEnd class monitor, the same lock its
            // static synchronized methods take.
            synchronized (com.obvodex.crossplay.stubs.LobbyBackEnd.class) {
                return ((java.util.List<?>) f.get(null)).size();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void typeAndOk(String text) {
        // Assumes the newest alert dialog's view is a single EditText; fills it, presses the
        // positive button and idles so the click's work runs.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void quickMatchAsHostThenReportsTheResult() throws Exception {
        start("adult", 2);
        la.uiActivate(3);                            // quick match
        // The wait needs the queue page, no io and exactly one queued player, so p2's queue call
        // below finds the launcher already waiting.
        TestSupport.waitFor(() -> "queue".equals(la.page) && !la.busy && waiting() == 1);
        // p2 queuing second pairs with the waiting launcher: the answer's index 2 is 1 and index 3
        // is the match token.
        String[] paired = p2("queue", "GZEE70", "");
        assertEquals("1", paired[2]);
        Intent game = started();
        String token = paired[3];
        // The launcher queued first and hosts; p2 gets the host's 20-character code through the
        // match call with the token.
        String code = p2("match", "GZEE70", token)[3];
        assertTrue(code.matches("[0-9A-Z]{20}"));
        assertEquals(code, game.getStringExtra("host_code"));
        assertEquals("GZEE70", game.getStringExtra("game"));
        assertEquals(token, game.getStringExtra("match_id"));
        // The match is played; the game leaves its outcome and the launcher starts again.
        File out = new File(ContainerProbe.storageRoot(la), "games/GZEE70/out/outcome.json");
        assertTrue(out.getParentFile().mkdirs() || out.getParentFile().isDirectory());
        try (FileOutputStream o = new FileOutputStream(out)) {
            o.write(("{\"match_id\":\"" + token + "\",\"game\":\"GZEE70\",\"winner\":1,\"field\":7,"
                    + "\"ram_hash\":\"0123456789abcdef\"}").getBytes(StandardCharsets.UTF_8));
        }
        Context c = TestSupport.context();
        // A second LauncherActivity is built from the package's launch intent and given window
        // focus, as after returning from the game.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup().windowFocusChanged(true).get();
        // Advances the main looper 600 ms at a time until a toast appears, since a single idle may
        // not be enough for the result to be shown.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("Player 1 won. Result verified.", ShadowToast.getTextOfLatestToast());
        // Once reported, the stored network.match is cleared and the back end answers 2 for this
        // match.
        assertEquals("", again.store.prefs.getString("network.match", ""));
        assertEquals("2", p2("match", "GZEE70", token)[2]);
    }

    @Test
    public void quickMatchAsGuest() throws Exception {
        start("adult", 2);
        // p2 queues first and gets 0, so it is the one waiting when the launcher joins.
        assertEquals("0", p2("queue", "GZEE70", "")[2]);
        la.uiActivate(3);
        TestSupport.waitFor(() -> "queue".equals(la.page) && !la.busy);
        String[][] seen = {null};
        // Polls as p2 until it is paired; index 3 of that answer is the match id, later checked
        // against the intent.
        TestSupport.waitFor(() -> "1".equals((seen[0] = p2("poll", "GZEE70", ""))[2]));
        String[] polled = seen[0];
        assertEquals("0", polled[4]);                // p2 hosts
        String code = p2("makecode", "GZEE70", "")[2];
        // p2 posts the match id and its fresh code, tab-separated, and the launcher then starts as
        // guest with that join code.
        p2("code", "GZEE70", polled[3] + "\t" + code);
        Intent game = started();
        assertEquals(code, game.getStringExtra("join"));
        assertEquals(polled[3], game.getStringExtra("match_id"));
    }

    @Test
    public void hostByCodePrivateAndPublicAndJoinByCode() throws Exception {
        start("adult", 0);
        la.uiActivate(6);                            // join by code
        // The code made by p2 is typed into the join dialog, and the game must start joining it.
        String friend = p2("makecode", "GD7E70", "")[2];
        typeAndOk(friend);
        assertEquals(friend, started().getStringExtra("join"));
        idleIo();
        la.uiActivate(5);                            // host: a code, then private
        TestSupport.waitFor(() -> "hostcode".equals(la.page) && !la.busy);
        String code = la.pendingHostCode;
        assertTrue(code.matches("[0-9A-Z]{20}"));
        // On the hostcode page rows 3 then 5 start the game with the code shown; list then answers
        // two fields, meaning no room is listed.
        la.uiActivate(3);
        la.uiActivate(5);
        Intent game = started();
        assertEquals(code, game.getStringExtra("host_code"));
        assertEquals(2, p2("list", "GD7E70", "").length);   // nothing listed
        idleIo();
        la.uiActivate(5);                            // host again: public lists the room
        TestSupport.waitFor(() -> "hostcode".equals(la.page) && !la.busy);
        String listed = la.pendingHostCode;
        la.uiActivate(3);
        la.uiActivate(5);
        assertEquals(listed, started().getStringExtra("host_code"));
        // With one room listed, list answers three fields; index 2 holds the room id as its first
        // tab field, and joining it hands back the host code.
        String[] rooms = p2("list", "GD7E70", "");
        assertEquals(3, rooms.length);
        assertEquals(listed, p2("join", "GD7E70", rooms[2].split("\t")[0])[2]);
    }

    @Test
    public void roomListAndJoiningARoom() throws Exception {
        start("adult", 0);
        String code = p2("makecode", "GD7E70", "")[2];
        // p2 advertises its code, and index 2 of the answer is the room id the launcher must show.
        String ad = p2("advertise", "GD7E70", code)[2];
        la.uiActivate(4);                            // find matches
        TestSupport.waitFor(() -> "matches".equals(la.page) && !la.busy);
        assertEquals(1, la.roomIds.length);
        assertEquals(ad, la.roomIds[0]);
        // The label ends with the player count out of two, 1/2 with only the host in the room.
        assertTrue(la.roomLabels[0], la.roomLabels[0].endsWith("1/2"));
        // Row 0 on the matches page joins the first listed room.
        la.uiActivate(0);
        assertEquals(code, started().getStringExtra("join"));
        assertEquals(2, p2("list", "GD7E70", "").length);   // the room is full now
    }

    @Test
    public void pingsTheRelaysAndPassesTheRelayChoice() throws Exception {
        start("adult", 0);
        la.go("settings");
        // Relays 0 and 19 (MEXICO CITY) answer on their ports in the shipped netplay.ini; the others are offline.
        ServerSocket[] relays = new ServerSocket[2];
        // The sockets are open only while the ping runs and are closed in finally, so the ports
        // are freed even if the ping throws.
        try {
            relays[0] = new ServerSocket(28720, 4, InetAddress.getByName("127.0.0.1"));
            // Port 28739 is the address the test later expects at index 19 of the relay setting.
            relays[1] = new ServerSocket(28739, 4, InetAddress.getByName("127.0.0.1"));
            la.uiActivate(2);                        // test the relays
            idleIo();
        } finally {
            for (ServerSocket relay : relays) if (relay != null) relay.close();
        }
        // A reachable relay shows a time ending in " MS" with a non-negative latencyMs; an
        // unreachable one keeps -1 and shows OFFLINE.
        assertTrue(la.latency[0], la.latencyMs[0] >= 0 && la.latency[0].endsWith(" MS"));
        assertTrue(la.latency[19], la.latency[19].endsWith(" MS"));
        assertEquals(-1, la.latencyMs[1]);
        assertEquals("OFFLINE", la.latency[1]);
        la.uiActivate(1);                            // servers page: pick MEXICO CITY
        assertEquals("servers", la.page);
        int row = -1;
        // The servers page lists relays in its own order, so the row for relay 19 is found through
        // serverRows.
        for (int i = 0; i < la.serverRows.length; i++) if (la.serverRows[i] == 19) row = i;
        la.uiActivate(row);
        // The choice is stored as relay_index, and the relay setting still lists the loopback
        // address at index 19.
        assertEquals(19, la.store.prefs.getInt("relay_index", -1));
        assertEquals("127.0.0.1:28739",
                ContainerProbe.readNetplaySetting("relay", TestSupport.context()).split(",")[19]);
        la.go("game");
        la.uiActivate(1);                            // play
        // The chosen relay index reaches the game as an intent extra.
        assertEquals(19, started().getIntExtra("relay_index", -1));
    }
}

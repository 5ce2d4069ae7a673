/*
 * Starts MainActivity under Robolectric with the extras the launcher would send. Each test checks
 * either a refusal (activity finishing, toast text, no launcher reopened) or the engine argument
 * array the activity builds. setUp records adult consent and links a small, complete disc image
 * for GZ3E70 in the "launcher" prefs, so tests that need another disc relink it before starting.
 * Disc images are built byte by byte in the cache dir with ByteBuffer at fixed offsets.
 * VoiceStateService is driven directly through a ServiceController, with intents the activity
 * emits forwarded to it by hand.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The game activity as the launcher starts it, and the voice service beside it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context c;
    /**
     * The default linked image for GZ3E70, built in setUp and compared against --iso-path.
     */
    private File disc;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        c = TestSupport.context();
        TestSupport.consent("adult");
        // A file length of 0x400 at offset 0x1800 ends at 0x1C00, inside the 0x2000-byte image, so
        // this disc counts as complete.
        disc = gameCube(0x400);
        link("GZ3E70", disc);
    }

    /** A GameCube image of 0x2000 bytes: a DOL at 0x500 and a file table at 0x1000 whose one
     *  file lies at 0x1800 with the given length. */
    private File gameCube(int fileLength) throws Exception {
        // ByteBuffer is big-endian by default, so every word here is written big-endian.
        ByteBuffer b = ByteBuffer.allocate(0x2000);
        // Header word 0x420 points at the DOL at 0x500 and 0x424 at the file table at 0x1000,
        // matching the layout named above.
        b.putInt(0x1c, 0xC2339F3D).putInt(0x420, 0x500).putInt(0x424, 0x1000).putInt(0x428, 0x24);
        b.putInt(0x500, 0x100).putInt(0x500 + 0x90, 0x200);          // DOL section 0
        b.put(0x1000, (byte) 1).putInt(0x1008, 2);                    // root, 2 entries
        // Entries are 12 bytes, so 0x100c is the first file after the root; its offset and length
        // words decide the size the image must reach.
        b.putInt(0x100c + 4, 0x1800).putInt(0x100c + 8, fileLength); // file 1
        return write("gc-" + fileLength + ".iso", b.array());
    }

    /** An ISO 9660 image of 0x8800 bytes whose descriptor asks for the given block count. */
    private File iso9660(int blocks) throws Exception {
        // Little-endian order matches the first half of the standard's two-byte-order fields.
        ByteBuffer b = ByteBuffer.allocate(0x8800).order(ByteOrder.LITTLE_ENDIAN);
        // The primary volume descriptor sits at sector 16 of 2048-byte sectors (0x8000): type byte
        // 1, then "CD001".
        b.put(0x8000, (byte) 1).put(0x8001, "CD001".getBytes("US-ASCII"));
        // 0x8050 holds the volume block count and 0x8080 the block size, so the expected size is
        // blocks × 2048.
        b.putInt(0x8050, blocks).putShort(0x8080, (short) 0x800);
        return write("cd-" + blocks + ".iso", b.array());
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(c.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The disc link ContainerProbe keeps: prefs "launcher", "<CODE>.disc". */
    private void link(String code, File image) {
        // The code's index in gameCodes is remapped to a slot, and assetFileName(slot) gives the
        // pref key.
        int slot = ContainerProbe.remapSlot(Arrays.asList(ContainerProbe.gameCodes).indexOf(code));
        c.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString(ContainerProbe.assetFileName(slot), image.getAbsolutePath()).commit();
    }

    /** The extras LauncherActivity.startGameActivity puts, for a mode and game. */
    private Intent launcherIntent(String code, int mode) {
        // Modes: 0 is offline, 1 is internet host, 2 is join, 3 is host without internet, 4 is
        // local two-player.
        Intent i = new Intent(c, MainActivity.class).putExtra("game", code).putExtra("launcher", true)
                .putExtra("relay_index", -1).putExtra("quick_versus", false).putExtra("np_name", "Tester")
                .putExtra("shared_screen", false).putExtra("local2", mode == 4);
        if (mode == 1 || mode == 3) i.putExtra("host_port", "27960");
        if (mode == 1) i.putExtra("internet", true);
        if (mode == 2) i.putExtra("join", "JOINME");
        return i;
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String after(List<String> args, String flag) {
        int i = args.indexOf(flag);
        // Gives null both when the flag is absent and when it is the last argument with no value
        // after it.
        return i < 0 || i + 1 >= args.size() ? null : args.get(i + 1);
    }

    /**
     * A refused start finishes the activity, toasts the reason and opens nothing else.
     */
    private void assertRefused(MainActivity a, String message) {
        assertTrue(a.isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull("a refused start reopens no launcher", shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void startWithoutAcceptedTermsIsRefused() {
        // Removes the terms record so the start sees the terms as not accepted.
        new File(c.getFilesDir(), "terms-accepted.txt").delete();
        assertRefused(start(launcherIntent("GZ3E70", 0)), "Accept the Terms of Use in Nimbus first.");
    }

    @Test
    public void onlineStartWhileOnlineIsNotAllowedIsRefused() throws Exception {
        // Overrides setUp's adult answer, so online is off for this start.
        TestSupport.consent("under13");
        assertRefused(start(launcherIntent("GZ3E70", 1)),
                "Online features are not available on this device. Offline play works.");
    }

    @Test
    public void incompleteDiscImagesAreRefused() throws Exception {
        // The file would end at 0x1800 + 0x100000, about 1 MB, but the image is 0x2000 bytes,
        // which rounds to 0 MB; hence "0 of 1 MB".
        link("GZ3E70", gameCube(0x100000));
        assertRefused(start(launcherIntent("GZ3E70", 0)), "The disc image is incomplete (0 of 1 MB):"
                + " link a complete copy of the disc in Nimbus.");
        // 0x1000 blocks × 2048 bytes is 8 MB expected, against a 0x8800-byte file, which rounds to
        // 0.
        link("UCES00422", iso9660(0x1000));
        assertRefused(start(launcherIntent("UCES00422", 0)), "The disc image is incomplete (0 of 8 MB):"
                + " link a complete copy of the disc in Nimbus.");
    }

    @Test
    public void offlineStartBuildsItsArgumentsAndMarksTheGameRunning() throws Exception {
        MainActivity a = start(launcherIntent("GZ3E70", 0));
        assertFalse(a.isFinishing());
        // Layout: [0] the external files root, [1] the native library dir, [2] the game code, then
        // flag/value pairs.
        List<String> args = Arrays.asList(a.getArguments());
        File root = c.getExternalFilesDir(null);
        assertEquals(root.getAbsolutePath(), args.get(0));
        assertEquals("GZ3E70", args.get(2));
        assertEquals(disc.getAbsolutePath(), after(args, "--iso-path"));
        assertEquals("approved", after(args, "--compatibility-id"));
        assertEquals("1.0.0", after(args, "--renderer-version"));
        assertEquals(new File(root, "games/GZ3E70/out").getAbsolutePath(), after(args, "--out"));
        assertEquals(new File(root, "games/GZ3E70/user/MemoryCardA.raw").getAbsolutePath(),
                after(args, "--memcard"));
        assertEquals("-1", after(args, "--relay-index"));
        assertEquals(c.getApplicationInfo().nativeLibraryDir, args.get(1));
        // An offline start carries no --np- flag and no --local-2p.
        for (String s : args.subList(2, args.size())) assertFalse(s, s.startsWith("--np-") || s.equals("--local-2p"));
        // The game-running marker holds the running game's code.
        assertEquals("GZ3E70", new String(Files.readAllBytes(
                new File(c.getFilesDir(), "game-running").toPath()), "UTF-8"));
    }

    @Test
    public void discThatCannotBeOpenedEndsTheStartWithItsMessage() {
        // A content URI with no provider behind it, so opening the disc fails.
        c.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString("GZ3E70.disc", "content://gone/disc.iso").commit();
        MainActivity a = start(launcherIntent("GZ3E70", 0));
        // getArguments stays null when the start ended before engine arguments were built.
        assertNull("no engine runs", a.getArguments());
        assertTrue(a.isFinishing());
        assertEquals("Cannot prepare game: No content provider: content://gone/disc.iso",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localTwoPlayerStartUsesASessionCard() {
        List<String> args = Arrays.asList(start(launcherIntent("GZ3E70", 4)).getArguments());
        assertTrue(args.contains("--local-2p"));
        // Local two-player uses the netplay-session card in place of the user card.
        assertTrue(after(args, "--memcard").endsWith("games/GZ3E70/netplay-session/MemoryCardA.raw"));
    }

    @Test
    public void hostedAndJoinedOnlineStarts() {
        // LauncherActivity.startGame: a hosted game with a code, and no match stored.
        Intent hosted = new Intent(c, MainActivity.class).putExtra("game", "GZ3E70").putExtra("launcher", true)
                .putExtra("host_port", "27960").putExtra("internet", true).putExtra("host_code", "ABCD")
                .putExtra("relay_index", 1).putExtra("quick_versus", false).putExtra("np_name", "Tester");
        // Unlike launcherIntent, this intent carries host_code and relay 1, and both must appear
        // in the arguments.
        MainActivity a = start(hosted);
        List<String> args = Arrays.asList(a.getArguments());
        assertEquals("27960", after(args, "--np-host"));
        assertEquals("ABCD", after(args, "--np-code"));
        assertEquals("Tester", after(args, "--np-name"));
        assertEquals("1", after(args, "--relay-index"));
        assertTrue(args.contains("--np-internet"));
        assertEquals("STARTING NETPLAY…", a.waitOverlay.getText().toString());

        // A join passes --np-join with the code and no --np-host.
        args = Arrays.asList(start(launcherIntent("GZ3E70", 2)).getArguments());
        assertEquals("JOINME", after(args, "--np-join"));
        assertEquals("Tester", after(args, "--np-name"));
        assertNull(after(args, "--np-host"));
    }

    @Test
    public void roomStartsCreateOrJoinFromTheWirelessMenu() throws Exception {
        // 0x11 blocks × 2048 is 0x8800 bytes, exactly the file's length, so this image counts as
        // complete.
        link("UCES00422", iso9660(0x11));
        // LauncherActivity.startRoomGame
        Intent create = new Intent(c, MainActivity.class).putExtra("game", "UCES00422").putExtra("launcher", true)
                .putExtra("np_name", "Tester").putExtra("np_tag_color", "ffffb9").putExtra("np_room", "create")
                .putExtra("np_room_lobby", "lobby-key").putExtra("np_room_lobby_pub", "lobby-pub")
                .putExtra("np_seats", 4).putExtra("party_publish", false);
        List<String> args = Arrays.asList(start(create).getArguments());
        // The seat count travels as the value of --np-room-create.
        assertEquals("4", after(args, "--np-room-create"));
        assertEquals("lobby-key", after(args, "--np-room-lobby"));
        assertEquals("lobby-pub", after(args, "--np-room-lobby-pub"));
        assertEquals("ffffb9", after(args, "--np-tag-color"));
        assertEquals("Tester", after(args, "--np-name"));
        assertNull("seats go with the room, not as --np-seats", after(args, "--np-seats"));
        // --load-state must name a file that exists on disk.
        File menu = new File(after(args, "--load-state"));
        assertTrue(menu.isFile());
        assertTrue(after(args, "--memcard").endsWith("games/UCES00422/out/room-session"));

        // Copies every create extra, then switches np_room to join and adds the room code.
        Intent join = new Intent(create).putExtra("np_room", "join").putExtra("np_room_join", "ROOM42");
        args = Arrays.asList(start(join).getArguments());
        assertEquals("ROOM42", after(args, "--np-room-join"));
        assertFalse(args.contains("--np-room-create"));
    }

    @Test
    public void backAsksThenReturnsToTheLauncher() {
        MainActivity a = start(launcherIntent("GZ3E70", 0));
        a.getArguments();
        // Both the down and up events are dispatched; the confirm dialog is checked only after the
        // pair.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Return to the launcher and end this session?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(a.isFinishing());
        // Confirming removes the game-running marker before the launcher is reopened.
        assertFalse(new File(c.getFilesDir(), "game-running").exists());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is reopened single-top.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void firstOpenPreparesShadersUntilTheWatchdogStopsIt() {
        // FirstOpenTask starts it with first_open alone.
        MainActivity a = start(new Intent(c, MainActivity.class).putExtra("first_open", true));
        // A first-open start has exactly five arguments: [2] is FIRST-OPEN and [4] is the graphics
        // library path.
        String[] args = a.getArguments();
        assertEquals("FIRST-OPEN", args[2]);
        assertEquals(new File(c.getApplicationInfo().nativeLibraryDir, "libsagas_live_graphics.so")
                .getAbsolutePath(), args[4]);
        assertEquals(5, args.length);
        // 110 s without progress is still inside the limit; the next 15 s brings the total to 125
        // s, past the 120 s watchdog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue("no progress for 120 s closes it", a.isFinishing());
        // A watchdog stop does not reopen the launcher.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private Intent voiceStart(String code, boolean host) {
        return new Intent(c, VoiceStateService.class).setAction("com.obvodex.crossplay.VOICE_START")
                .putExtra("code", code).putExtra("host", host).putExtra("pid", "p1").putExtra("open_mic", true);
    }

    @Test
    public void holdToTalkReachesTheVoiceService() {
        // Sets Robolectric's reported process id to the test JVM's real pid.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Voice chat is enabled in prefs, yet the talk button stays hidden until a voice session
        // is live.
        c.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("voice.chat", true).commit();
        MainActivity a = start(launcherIntent("GZ3E70", 0));
        assertEquals(View.GONE, a.talkButton.getVisibility());

        ServiceController<VoiceStateService> voice =
                Robolectric.buildService(VoiceStateService.class, voiceStart("VOICE1", true)).create().startCommand(0, 1);
        // An empty lastError means the start succeeded.
        assertEquals("", VoiceStateService.lastError);
        assertTrue(VoiceStateService.isVoiceRunning(c));
        // voiceStatus is tab-separated; its last field reads 1 while talking and 0 after release.
        assertTrue(FriendsClient.voiceStatus().startsWith("state\tlive"));
        // The talk button is visible after 1.6 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, a.talkButton.getVisibility());

        a.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Pressing the button sends a PTT intent as a started service, which the test passes to
        // the running instance by hand.
        Intent ptt = shadowOf(a).getNextStartedService();
        assertEquals("com.obvodex.crossplay.PTT", ptt.getAction());
        voice.get().onStartCommand(ptt, 0, 2);
        assertTrue(FriendsClient.voiceStatus().endsWith("\t1"));
        a.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Release sends a second intent, forwarded the same way with start id 3.
        voice.get().onStartCommand(shadowOf(a).getNextStartedService(), 0, 3);
        assertTrue(FriendsClient.voiceStatus().endsWith("\t0"));

        // Destroying the service ends the running state and deletes the voice.state file.
        voice.destroy();
        assertFalse(VoiceStateService.isVoiceRunning(c));
        assertFalse(new File(c.getFilesDir(), "voice.state").exists());
    }

    @Test
    public void failedVoiceStartReportsAndStops() {
        ServiceController<VoiceStateService> voice =
                Robolectric.buildService(VoiceStateService.class, voiceStart("NOPE", false)).create().startCommand(0, 1);
        // An unknown channel code leaves its message in the static lastError, and the service
        // stops itself.
        assertEquals("Voice channel NOPE was not found.", VoiceStateService.lastError);
        assertTrue(shadowOf(voice.get()).isStoppedBySelf());
        assertFalse(VoiceStateService.isVoiceRunning(c));
        // lastError is static, so it is cleared here to keep the next test from seeing it.
        VoiceStateService.lastError = "";
    }
}

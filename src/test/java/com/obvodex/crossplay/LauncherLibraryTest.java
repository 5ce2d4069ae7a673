/*
 * Runs the launcher's library jobs end to end. These are linking disc images through the document
 * picker, starting the game activity, ending a running game first, importing archives and found
 * files, restoring links, and installing renderer components with rollback. Each test drives the
 * activity by its uiActivate codes and answers pickers by calling onActivityResult with a file
 * Uri. It then waits for busy to clear, since the jobs run off the main thread. Disc starts, zips
 * and a minimal ELF library are built in memory, and setUp registers free space on the storage
 * root so imports have room.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obvodex.crossplay.stubs.BundledLibraries;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The library jobs through the launcher: play offline, link, unpack, find, restore, components. */
@RunWith(RobolectricTestRunner.class)
public class LauncherLibraryTest {
    /**
     * A new activity is built for each test, after adult consent is recorded.
     */
    private LauncherActivity a;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        TestSupport.consent("adult");
        File root = ContainerProbe.storageRoot(TestSupport.context());
        // 1 << 20 blocks in total, with half of them free and available, so storage checks see
        // room for imports.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        a = TestSupport.launcher();
        TestSupport.idle();
    }

    /** A Budokai (GD7E70) disc start: the code and the disc magic that checkDiscHeader wants. */
    private static byte[] disc() {
        // These 4096 bytes carry only the id at 0 and the magic at 0x1C, the same header as
        // DiscImageTest.gcIso.
        byte[] d = new byte[4096];
        System.arraycopy("GD7E70".getBytes(StandardCharsets.US_ASCII), 0, d, 0, 6);
        d[0x1C] = (byte) 0xC2; d[0x1D] = 0x33; d[0x1E] = (byte) 0x9F; d[0x1F] = 0x3D;
        return d;
    }

    private static File write(File f, byte[] bytes) throws IOException {
        // Missing parent folders are created, so nested paths such as Download/games work.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    private static byte[] zip(String[] names, byte[][] bodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Entries are written in the given order, each with the body at the same index.
            for (int i = 0; i < names.length; i++) { z.putNextEntry(new ZipEntry(names[i])); z.write(bodies[i]); z.closeEntry(); }
        }
        return bytes.toByteArray();
    }

    private File temp(String name, byte[] bytes) throws IOException {
        // Inputs live under the cache's in folder, so the link test can tell a path inside the
        // library from the input file.
        return write(new File(TestSupport.context().getCacheDir(), "in/" + name), bytes);
    }

    /** Links the file to a slot as the link picker's answer would. */
    private void answer(int request, File f, int slot) {
        // The slot is set before the result arrives, so the file is linked there without opening
        // the picker first.
        a.slot = slot;
        answer(request, f);
    }

    private void answer(int request, File f) {
        // RESULT_OK with the file's Uri is what the picker returns when the user chooses that
        // file.
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitIdle();
    }

    /**
     * Jobs run off the main thread, and busy turning false marks their end.
     */
    private void waitIdle() { TestSupport.waitFor(() -> !a.busy); }

    private ShadowActivity.IntentForResult picked() {
        // Fails with "no picker" when the previous step did not start an activity for a result.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker", r);
        return r;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the button's handler and anything it posts.
        TestSupport.idle();
    }

    @Test
    public void linkedGamePlaysOffline() throws IOException {
        File image = temp("b1.iso", disc());
        a.uiActivate(-12);                       // files tab
        a.uiActivate(200);                       // slot 0: Budokai disc
        answer(picked().requestCode, image);
        a.go("home");
        a.uiActivate(0);                         // the Budokai tile opens its game page
        assertEquals("game", a.page);
        // Drains the picker and anything else queued, so the next start read is the game's.
        while (shadowOf(a).getNextStartedActivity() != null) { }   // the picker
        a.uiActivate(1);                         // play
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("GD7E70", game.getStringExtra("game"));
        assertTrue(game.getBooleanExtra("launcher", false));
        // local2 is read with a default of true, so this passes only if the extra is present and
        // false.
        assertFalse(game.getBooleanExtra("local2", true));
        assertFalse(game.hasExtra("host_port"));
        // No host_port and internet false make this a plain offline start.
        assertFalse(game.getBooleanExtra("internet", false));
    }

    @Test
    public void endAndPlayEndsTheRunningGameThenStartsTheNewOne() throws IOException {
        answer(10, temp("b1.iso", disc()), 0);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // A process named after the package with the :game suffix, plus a game-running file naming
        // another id, makes a different game look like it is running.
        game.processName = a.getPackageName() + ":game";
        ShadowActivityManager am = shadowOf((ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE));
        am.setProcesses(Collections.singletonList(game));
        write(new File(a.getFilesDir(), "game-running"), "GZ3E70".getBytes(StandardCharsets.US_ASCII));
        a.go("game");
        a.selectedGame = 0;
        a.uiActivate(1);
        // The title names the game recorded in game-running, not the one about to start.
        assertEquals("End BUDOKAI 2?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);      // "End and play"
        Intent end = shadowOf(a).getNextStartedActivity();
        // The first activity started only asks the running game to end.
        assertTrue("not an end request: " + end, end.getBooleanExtra("end_session", false));
        // Removing the process and advancing the main looper by one second lets the launcher's
        // wait see the game gone before it starts the new one.
        am.setProcesses(Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("GD7E70", shadowOf(a).getNextStartedActivity().getStringExtra("game"));
    }

    @Test
    public void unlinkedGameIsRefusedWithItsMessage() {
        a.uiActivate(0);
        a.uiActivate(1);
        waitIdle();
        // Slot 0 has nothing linked, so no activity starts and the toast says why.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("Link this game's disc in the shrine.", ShadowUiView.toastText);
    }

    @Test
    public void linkAndUnlinkFromTheDocumentPicker() throws IOException {
        a.uiActivate(-12);
        a.uiActivate(200);
        ShadowActivity.IntentForResult r = picked();
        // The picker uses ACTION_OPEN_DOCUMENT with request 10, the code the answers below reuse.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals(10, r.requestCode);
        File wrong = temp("wrong.iso", wrongDisc());
        answer(10, wrong);
        // A disc whose id does not match slot 0 is refused and leaves no link.
        assertFalse(a.store.hasSavedPath(0));
        assertTrue(ShadowUiView.toastText, ShadowUiView.toastText.startsWith("This image does not match"));

        answer(10, temp("b1.iso", disc()));
        String linked = a.store.getSavedPath(0);
        // The saved path lies in the library dir rather than at the cache input, so the disc was
        // brought into the library.
        assertTrue(linked, linked.startsWith(a.store.getLibraryDir().getAbsolutePath()));
        a.uiContext(200);                        // X on the slot: remove the link
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.store.hasSavedPath(0));
        assertTrue(new File(linked).isFile());  // the file stays in the library
    }

    private static byte[] wrongDisc() {
        byte[] d = disc();
        // Only the third id character changes, so the magic bytes stay as disc() writes them.
        d[2] = 'X';
        return d;
    }

    @Test
    public void archivesAreImported() throws IOException {
        // A zip holding the disc goes through the link picker and is unpacked into the library.
        a.uiActivate(-12);
        a.uiActivate(200);
        // The zip's single member is unpacked and linked to slot 0.
        answer(picked().requestCode, temp("b1.zip", zip(new String[] {"Budokai.iso"}, new byte[][] {disc()})));
        assertTrue(new File(a.store.getSavedPath(0)).isFile());

        // A texture pack: "Pick the ZIP" asks for request 12, which unpacks it.
        a.uiActivate(203);
        // The positive button is "Pick the ZIP", which opens the picker.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = picked();
        assertEquals(12, r.requestCode);
        answer(12, temp("tex.zip", zip(new String[] {"pack/a.png"}, new byte[][] {{1, 2, 3}})));
        File pack = new File(a.store.getSavedPath(3));
        // The pack is saved under slot 3 as an unpacked folder.
        assertTrue(pack.getPath(), pack.isDirectory());
    }

    @Test
    public void findMyFilesImportsWhatItFinds() throws IOException {
        // Put in shared storage by hand: the usual search looks there beside the known folders.
        File shared = Environment.getExternalStorageDirectory();
        write(new File(shared, "Download/games/b1.iso"), disc());
        // ContainerProbeTest.gba builds a ROM carrying the given id.
        write(new File(shared, "Documents/sw.gba"), ContainerProbeTest.gba("AZJE70"));   // Supersonic Warriors
        a.uiActivate(-12);
        a.uiActivate(1);                         // Find My Files
        assertEquals("find", a.page);
        // findState()[0] returning to 0 ends the search, and [2] then counts the two finds.
        TestSupport.waitFor(() -> SceneView.findState()[0] == 0);
        assertEquals(2, SceneView.findState()[2]);
        a.uiActivate(900);                       // import all
        waitIdle();
        // findState()[3] counts two imports, one for each file found.
        assertEquals(2, SceneView.findState()[3]);
        assertTrue(a.store.hasSavedPath(0));     // Budokai's disc
        // The ROM lands in the remapped slot for game 3, and the disc in slot 0.
        assertTrue(a.store.hasSavedPath(ContainerProbe.remapSlot(3)));   // Supersonic Warriors' ROM
    }

    @Test
    public void restoreLinksAdoptsTheLibrary() throws IOException {
        // The disc is placed under the library's discs/GD7E70 folder with no saved link.
        File image = write(new File(a.store.getLibraryDir(), "discs/GD7E70/b1.iso"), disc());
        a.uiActivate(-12);
        a.uiActivate(6);                         // files: restore links
        waitIdle();
        assertEquals(image.getAbsolutePath(), a.store.getSavedPath(0));
        assertEquals("1 link restored from the project folder.", ShadowUiView.toastText);
    }

    // ---- components ----

    /** A minimal arm64 shared object exporting the given symbols (renderer interface). */
    private static byte[] elf(String... symbols) {
        // The string table starts with a 0 byte so that offset 0 is the empty name, and each
        // symbol's offset is recorded before its bytes are written.
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        str.write(0);
        int[] names = new int[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            names[i] = str.size();
            byte[] s = symbols[i].getBytes(StandardCharsets.US_ASCII);
            str.write(s, 0, s.length);
            str.write(0);
        }
        // The layout is a 64-byte header, two 56-byte program headers, the string table, a symbol
        // table with a null first entry, then three 64-byte section headers. For the three
        // renderer names the string table is 77 bytes, giving symOff 253, symSize 96, shOff 349
        // and total 541.
        int strOff = 64 + 2 * 56, symOff = strOff + str.size(), symSize = 24 * (symbols.length + 1);
        int shOff = symOff + symSize, total = shOff + 3 * 64;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // ELF magic, then the 64-bit class, little-endian data and version 1.
        b.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
        // Type 3 (shared object) and machine 183 (AArch64), with program headers at 64, section
        // headers at shOff, and the header and entry sizes and counts to match.
        b.putShort(16, (short) 3).putShort(18, (short) 183).putLong(32, 64).putLong(40, shOff)
                .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2)
                .putShort(58, (short) 64).putShort(60, (short) 3);
        // One PT_LOAD covers the whole file by size, and the PT_DYNAMIC entry at 120 has only its
        // type set.
        b.putInt(64, 1).putLong(64 + 32, total).putLong(64 + 40, total);   // PT_LOAD
        b.putInt(120, 2);                                                   // PT_DYNAMIC
        b.position(strOff);
        b.put(str.toByteArray());
        for (int i = 0; i < symbols.length; i++) {
            int p = symOff + 24 * (i + 1);
            // Each entry holds a name offset, info 0x12 for a global function, and section index
            // 1.
            b.putInt(p, names[i]).put(p + 4, (byte) 0x12).putShort(p + 6, (short) 1);
        }
        int sym = shOff + 64, s2 = shOff + 128;
        // Section 1 is the dynamic symbol table (type 11), with its offset, its size, link 2 to
        // the string table and 24-byte entries. Section 2 is the string table (type 3), and
        // section 0 stays all zero.
        b.putInt(sym + 4, 11).putLong(sym + 24, symOff).putLong(sym + 32, symSize).putInt(sym + 40, 2).putLong(sym + 56, 24);
        b.putInt(s2 + 4, 3).putLong(s2 + 24, strOff).putLong(s2 + 32, str.size());
        return b.array();
    }

    private static byte[] component(byte[] ticket) throws Exception {
        byte[] lib = elf("sagas_gx_graphics_open", "sagas_gx_stream_write", "sagas_gx_android_surface_ready");
        // The manifest records the library's exact size and SHA-256 digest as hex.
        String sha = ReleaseTicket.toHex(MessageDigest.getInstance("SHA-256").digest(lib));
        String json = "{\"schema\":1,\"kind\":\"renderer\",\"abi\":\"arm64-v8a\",\"api\":1,\"library\":\"libr.so\","
                + "\"files\":[{\"path\":\"libr.so\",\"size\":" + lib.length + ",\"sha256\":\"" + sha + "\"}]}";
        byte[] manifest = json.getBytes(StandardCharsets.UTF_8);
        // Without a ticket the zip holds just the manifest and the library; otherwise
        // release.ticket is added as a third entry.
        return ticket == null ? zip(new String[] {"component.json", "libr.so"}, new byte[][] {manifest, lib})
                : zip(new String[] {"component.json", "libr.so", "release.ticket"}, new byte[][] {manifest, lib, ticket});
    }

    private void install(String name, byte[] zip) throws IOException {
        a.uiActivate(3);                         // components: install a renderer
        // The components page opens the picker with request 11.
        assertEquals(11, picked().requestCode);
        answer(11, temp(name, zip));
    }

    @Test
    public void componentInstallRollbackAndBundledRestore() throws Exception {
        // This prefs key holds the installed renderer path for the game, and key + ".previous"
        // holds the one to roll back to.
        String key = ContainerProbe.componentKey("renderer", "GZ3E70");
        a.uiActivate(-13);
        a.uiActivate(6);                         // settings: components
        assertEquals("components", a.page);

        // A package whose release ticket does not verify is refused and changes nothing.
        install("bad.zip", component(new byte[64]));
        // The refusal comes before any pref is written.
        assertEquals("Component release signature is invalid", ShadowUiView.toastText);
        assertFalse(a.store.prefs.contains(key));

        install("good.zip", component(null));
        String path = a.store.prefs.getString(key, "");
        assertTrue(path, new File(path).isFile());
        // After a first install, previous is saved as the empty string, which here stands for the
        // bundled renderer.
        assertEquals("", a.store.prefs.getString(key + ".previous", null));

        a.uiActivate(5);                         // restore bundled
        waitIdle();
        // Restoring bundled removes the key and keeps the installed path as the previous one.
        assertFalse(a.store.prefs.contains(key));
        assertEquals(path, a.store.prefs.getString(key + ".previous", ""));

        a.uiActivate(4);                         // versions / rollback
        waitIdle();
        View shown = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        // The report is the text inside the ScrollView of the dialog's custom view.
        String report = ((TextView) ((ScrollView) ((ViewGroup) shown).getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(report, report.contains("renderer: BUNDLED") && report.contains("[rollback available]"));
        String core = ReleaseTicket.toHex(ReleaseTicket.sha256File(new File(BundledLibraries.DIR, "libGZ3E70.so")));
        // The core line shows the first 12 hex digits of the bundled library's SHA-256.
        assertTrue(report, report.contains("core: BUNDLED SHA256 / " + core.substring(0, 12)));
        click(AlertDialog.BUTTON_NEUTRAL);       // "Roll back…"
        // The first item rolls back, so the previous path becomes current and previous returns to
        // the empty string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitIdle();
        assertEquals(path, a.store.prefs.getString(key, ""));
        assertEquals("", a.store.prefs.getString(key + ".previous", null));
        assertEquals("Previous renderer selected for next launch.", ShadowUiView.toastText);
    }
}

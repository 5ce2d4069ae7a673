/*
 * Robolectric tests of ContainerProbe's game detection, file imports, cleanup, shipped assets,
 * netplay config merging and refusals. The helpers build the smallest inputs in memory and write
 * them into a fresh temp folder: a disc header, a cartridge header with its checksum, an ISO 9660
 * image holding one file, its CSO form and an arm64 shared object. Imports land under lib().
 * refused() is the single assertion for every expected failure and matches a substring of the
 * exception message.
 */
package com.obvodex.crossplay;

import static com.obvodex.crossplay.ContainerProbe.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ContainerProbeTest {
    private Context c;
    private ContainerProbe store;
    private File tmp;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        c = TestSupport.context();
        store = new ContainerProbe(c);
        tmp = Files.createTempDirectory(c.getCacheDir().toPath(), "in").toFile();
        // 1<<20 total, free and available blocks let free-space checks pass;
        // importStopsWhenStorageIsFull lowers them.
        ShadowStatFs.registerStats(storageRoot(c), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * A 64-byte disc header with the six-character code at 0 and the same four bytes at 0x1C..0x1F
     * as ArchiveImportTest.gcIso; every other byte is zero.
     */
    private static byte[] gc(String code) {
        byte[] h = new byte[64];
        System.arraycopy(code.getBytes(US_ASCII), 0, h, 0, 6);
        h[0x1C] = (byte) 0xC2; h[0x1D] = 0x33; h[0x1E] = (byte) 0x9F; h[0x1F] = 0x3D;
        return h;
    }

    /** A cartridge header for the game code with its complement checksum. */
    static byte[] gba(String code) {
        byte[] h = new byte[256];
        System.arraycopy(code.getBytes(US_ASCII), 0, h, 0xAC, 6);
        h[0xB2] = (byte) 0x96;
        int sum = 0;
        // Byte 0xBD gets the negated sum of bytes 0xA0..0xBC, which includes the code and the 0x96
        // at 0xB2, minus 0x19, kept to its low byte.
        for (int i = 0xA0; i <= 0xBC; i++) sum -= h[i] & 0xFF;
        h[0xBD] = (byte) (sum - 0x19);
        return h;
    }

    /**
     * Writes v as 32 bits little-endian at at..at+3 and big-endian at at+4..at+7; for v = 18,
     * b[at] and b[at+7] become 18 and the rest 0.
     */
    private static void both(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = b[at + 7 - i] = (byte) (v >> 8 * i);
    }

    /**
     * Writes one directory record with its length, extent sector at +2, data size at +10, name
     * length at +32 and name at +33, and returns the offset of the next record.
     */
    private static int record(byte[] b, int at, String name, long lba, long size) {
        byte[] n = name.getBytes(US_ASCII);
        // The length is 33 fixed bytes plus the name, rounded up to even: a 14-character name
        // gives 48, and a 1-character name gives 34.
        int len = (33 + n.length + 1) & ~1;
        b[at] = (byte) len; both(b, at + 2, lba); both(b, at + 10, size);
        b[at + 32] = (byte) n.length; System.arraycopy(n, 0, b, at + 33, n.length);
        return at + len;
    }

    /** ISO 9660 image: root directory in sector 18, the file in sector 19, and an optional extra entry. */
    private static byte[] iso(int size, String system, String file, String text, String extra, long extraSize) {
        byte[] b = new byte[size];
        int p = 0x8000;
        b[p] = 1; System.arraycopy("CD001".getBytes(US_ASCII), 0, b, p + 1, 5); b[p + 6] = 1;
        if (system != null) System.arraycopy(system.getBytes(US_ASCII), 0, b, p + 8, system.length());
        b[p + 129] = 8;
        record(b, p + 156, "\0", 18, 2048); b[p + 156 + 25] = 2;
        int r = record(b, 18 * 2048, file, 19, text.length());
        if (extra != null) record(b, r, extra, 20, extraSize);
        System.arraycopy(text.getBytes(US_ASCII), 0, b, 19 * 2048, text.length());
        return b;
    }

    private static byte[] psp(String dashed) { return iso(679936, null, "UMD_DATA.BIN;1", dashed + "|0000000000000001|0001", null, 0); }

    /** CSO holding the image, every block stored raw. */
    private File cso(byte[] image) throws IOException {
        // For the 679,936-byte psp image there are 332 blocks and 333 index entries, so the data
        // starts at 24 + 4 * 333 = 1356.
        int blocks = image.length / 2048, start = 24 + 4 * (blocks + 1);
        ByteBuffer b = ByteBuffer.allocate(start + image.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("CISO".getBytes(US_ASCII)).putInt(24).putLong(image.length).putInt(2048).putInt(0);
        // Each entry is a block's file offset with the top bit set, which marks the block as
        // stored raw; the extra last entry marks where the last block ends.
        for (int i = 0; i <= blocks; i++) b.putInt((start + i * 2048) | 0x80000000);
        b.put(image);
        return write("game.cso", b.array());
    }

    private File write(String name, byte[] data) throws IOException {
        File f = new File(tmp, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Smallest arm64 shared object exporting the names. */
    private static byte[] elf(String... exports) {
        StringBuilder names = new StringBuilder("\0");
        for (String e : exports) names.append(e).append('\0');
        byte[] str = names.toString().getBytes(US_ASCII);
        // The string table sits at 176, followed by 24-byte symbols after a null symbol, then
        // three 64-byte section headers. With one export, nimbus_host_main, the table is 18 bytes,
        // the symbols start at 194 and the headers at 242.
        int strAt = 176, symAt = strAt + str.length, shAt = symAt + 24 * (exports.length + 1);
        ByteBuffer b = ByteBuffer.allocate(shAt + 3 * 64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
        // Sets the ELF header: type 3 (shared object), machine 183 (arm64), program headers at 64,
        // section headers at shAt, and the entry sizes and counts.
        b.putShort(16, (short) 3).putShort(18, (short) 183).putInt(20, 1).putLong(32, 64).putLong(40, shAt)
                .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2)
                .putShort(58, (short) 64).putShort(60, (short) 3);
        b.putInt(64, 1).putInt(120, 2);
        b.position(strAt); b.put(str);
        for (int i = 0, name = 1; i < exports.length; name += exports[i++].length() + 1) {
            int s = symAt + 24 * (i + 1);
            // Each symbol gets its name's offset into the string table, info 0x12 (a global
            // function) and section index 1.
            b.putInt(s, name).put(s + 4, (byte) 0x12).putShort(s + 6, (short) 1);
        }
        // Section 1 is the symbol table (type 11, linked to section 2, 24-byte entries), section 2
        // is the string table (type 3), and section 0 stays null.
        b.putInt(shAt + 64 + 4, 11).putLong(shAt + 64 + 24, symAt).putLong(shAt + 64 + 32, 24L * (exports.length + 1))
                .putInt(shAt + 64 + 40, 2).putLong(shAt + 64 + 56, 24);
        b.putInt(shAt + 128 + 4, 3).putLong(shAt + 128 + 24, strAt).putLong(shAt + 128 + 32, str.length);
        return b.array();
    }

    private static void zip(File f, String[] names, byte[]... data) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < names.length; i++) { z.putNextEntry(new ZipEntry(names[i])); z.write(data[i]); z.closeEntry(); }
        }
    }

    private File lib(String sub) { return new File(storageRoot(c), "NimbusProjectDBZ/" + sub); }

    // ---- jobs ----
    @Test
    public void identifiesEachFormatAndRefusesAnotherGamesDisc() throws Exception {
        // checkDiscHeader returns null when the header suits the slot and otherwise a reason
        // naming the code it found; detectGameIndex maps a header to a game index.
        assertNull(checkDiscHeader(0, gc("GD7E70")));
        assertEquals(0, detectGameIndex(gc("GD7E70")));
        assertEquals("found GD7E70", checkDiscHeader(1, gc("GD7E70")));
        assertNull(checkDiscHeader(7, gba("AZJE70")));
        assertEquals(3, detectGameIndex(gba("AZJE70")));
        byte[] tt = psp("ULUS-10537");
        assertNull(checkDiscHeader(11, tt));
        assertEquals(5, detectGameIndex(tt));
        assertEquals("found ULUS-10537", checkDiscHeader(13, tt));
        File cso = cso(tt);
        // The CSO gets the same verdicts as the raw image: accepted for slot 11, and refused for
        // 13 with a CSO/ZSO prefix.
        assertNull(describeDiscImage(11, readHeader(cso, getHeaderSize(11)), cso));
        assertEquals("CSO/ZSO has ULUS-10537", describeDiscImage(13, readHeader(cso, getHeaderSize(13)), cso));
        // PS2: the boot file named by SYSTEM.CNF; its hash is not the game's, and the serial is the reason
        byte[] ps2 = iso(16 << 20, "PLAYSTATION", "SYSTEM.CNF;1", "BOOT2 = cdrom0:\\SLUS_218.42;1\r\nVER = 1.00\r\n",
                "SLUS_218.42;1", 3784752);
        assertEquals("found SLUS-21842", checkDiscHeader(24, ps2));
        assertEquals(-1, detectGameIndex(ps2));
    }

    @Test
    public void importsDiscRelinksUnlinksAndRefusesWrongDisc() throws Exception {
        File src = write("Budokai.iso", Arrays.copyOf(gc("GD7E70"), 4096));
        // importFile returns the slot, a tab and the stored path; the split limit of 2 keeps any
        // further tab inside r[1].
        String[] r = store.importFile(0, 2, src).split("\t", 2);
        File linked = new File(lib("discs/GD7E70"), "Budokai.iso");
        assertEquals("0", r[0]);
        assertEquals(linked.getAbsolutePath(), r[1]);
        assertTrue(sameContents(src, linked) && store.hasSavedPath(0));
        // unlink as the launcher does; relinking removed entries leaves it, a full relink finds it
        store.prefs.edit().remove("GD7E70.disc").putBoolean("unlinked.0", true).commit();
        assertFalse(store.hasSavedPath(0));
        assertEquals(0, store.relinkAvailable(true));
        assertEquals(1, store.relinkAvailable(false));
        assertEquals(r[1], store.getSavedPath(0));
        // Slot 1 needs GZ3E70, so the GD7E70 disc is refused with both codes named, and neither a
        // target folder nor a staging file is left behind.
        refused(() -> store.importFile(1, 2, src), "needs GZ3E70 (USA) (found GD7E70)");
        assertFalse(lib("discs/GZ3E70").exists());
        assertEquals(0, lib(".incoming").list().length);
    }

    @Test
    public void cleansStagingAndOrphanedLegacyFolders() throws Exception {
        File root = storageRoot(c);
        createFolderLayout(store.getLibraryDir());
        assertTrue(new File(lib(".incoming/x"), "image").mkdirs());
        assertTrue(lib(".trash/old.iso").createNewFile());
        File kept = new File(root, "discs/KEEP"), orphan = new File(root, "discs/OLD");
        kept.mkdirs(); orphan.mkdirs();
        store.prefs.edit().putString("GZ3E70.disc", kept.getAbsolutePath()).commit();
        assertTrue(lib(".migrated-1").createNewFile());
        store.cleanUpStaleFiles();
        assertEquals(0, lib(".incoming").list().length + lib(".trash").list().length);
        assertTrue(kept.isDirectory());
        assertFalse(orphan.exists());
    }

    @Test
    public void importsTextureFolderAndMovieZip() throws Exception {
        write("tex/1x/a.png", new byte[] {1});
        // A folder source is copied into textures/GD7E70 without the source folder's own name,
        // keeping its 1x subfolder.
        String r = store.importFile(3, 0, new File(tmp, "tex"));
        assertEquals("3\t" + lib("textures/GD7E70").getAbsolutePath(), r);
        assertTrue(new File(lib("textures/GD7E70"), "1x/a.png").isFile());
        File z = new File(tmp, "movies.zip");
        // The manifest names GZEE70, the folder the movies land in, and the zip's pack/ prefix is
        // dropped.
        zip(z, new String[] {"pack/manifest.json", "pack/intro.mp4"},
                "{\"schema\":\"nimbus.movies.v1\",\"game\":\"GZEE70\"}".getBytes(UTF_8), new byte[] {0});
        assertEquals("6\t" + lib("movies/GZEE70").getAbsolutePath(), store.importFile(6, 1, z));
        assertTrue(new File(lib("movies/GZEE70"), "intro.mp4").isFile());
    }

    @Test
    public void preparesShippedAssetsAndMergesNetplayConfig() throws Exception {
        store.prepareAssets();
        File root = storageRoot(c);
        JSONArray games = store.getCatalog().getJSONArray("games");
        // The shipped catalog lists 16 games, and each must get a profile file and pass the online
        // gate.
        assertEquals(16, games.length());
        for (int i = 0; i < 16; i++) {
            assertTrue(new File(root, "profiles/" + games.getString(i) + ".conf").isFile());
            store.requireOnlineRelease(games.getString(i));
        }
        assertTrue(new File(root, "state_layout.android").isFile());
        assertEquals(22, readNetplaySetting("relay", c).split(",").length);   // one relay per region id
        File user = new File(root, "user/netplay.ini");
        // a user relay line is kept; a line naming an old app relay list is replaced; missing keys come back
        Files.write(user.toPath(), "relay=10.0.0.9:1\nrelay_key=\n".getBytes(UTF_8));
        updateNetplayConfig(c);
        assertEquals("10.0.0.9:1", readNetplaySetting("relay", c));
        assertEquals(64, readNetplaySetting("relay_key", c).length());
        assertEquals("127.0.0.1:28710", readNetplaySetting("lobby_rb", c));
        Files.write(user.toPath(), ("relay=" + LaunchConfig.relayLists[1] + "\n").getBytes(UTF_8));
        updateNetplayConfig(c);
        assertTrue(readNetplaySetting("relay", c).startsWith("203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700,[2001:db8::1]"));
    }

    // ---- rules and error paths ----
    @Test
    public void onlineGateRefusesUnqualifiedStatuses() throws Exception {
        // Only the status "approved" passes; a hash-like value, a beta status and a code with no
        // entry are all refused.
        store.manifest = new JSONObject().put("compatibility", new JSONObject()
                .put("GD7E70", "sha256-abc").put("GZ3E70", "beta-unvalidated").put("GZEE70", "approved"));
        for (String code : new String[] {"GD7E70", "GZ3E70", "AZJE70"}) {
            refused(() -> store.requireOnlineRelease(code), "online play requires an approved release");
        }
        store.requireOnlineRelease("GZEE70");
    }

    @Test
    public void refusesUnsafeZipEntriesAndLibrariesWithoutExports() throws Exception {
        File z = new File(tmp, "evil.zip");
        zip(z, new String[] {"../evil.png"}, new byte[] {1});
        refused(() -> store.importFile(3, 1, z), "Invalid entry in the zip");
        assertFalse(lib("textures/GD7E70").exists());
        File so = write("libx.so", elf("nimbus_host_main"));
        refused(() -> validateNativeLibrary(so, "core", "GD7E70"), "does not provide the required core interface");
    }

    @Test
    public void importStopsWhenStorageIsFull() throws Exception {
        // With only 10 of 100 blocks free, even a 64-byte image is refused, and slot 0's saved
        // path reads back as an empty string.
        ShadowStatFs.registerStats(storageRoot(c), 100, 10, 10);
        refused(() -> store.importFile(0, 2, write("a.iso", gc("GD7E70"))), "Not enough free storage");
        assertEquals("", store.getSavedPath(0));
    }

    interface Step { void run() throws Exception; }

    /**
     * Passes only if step throws an Exception whose message contains reason. If the step returns
     * normally, the test fails with reason as its message, and Errors pass through uncaught.
     */
    private static void refused(Step step, String reason) {
        try {
            step.run();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
            return;
        }
        fail(reason);
    }
}

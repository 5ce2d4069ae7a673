/*
 * Builds real archives in a temporary folder: 7z with per-entry LZMA or LZMA2 through Commons
 * Compress, zip, and hand-assembled RAR 4 blocks. It then checks that ContainerProbe imports the
 * slot-0 disc and its texture pack from each, through both the Java readers and the import engine.
 * Every disc archive also holds another game's disc or unrelated entries, so the tests prove that
 * the importer picks the member whose header matches the slot. Two shared assertions fix the
 * expected result for every path.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Discs and texture packs imported from 7z, zip and RAR archives, by the Java readers and by the
 * import engine (Nxi on its stand-in), through ContainerProbe as the launcher calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveImportTest {
    /**
     * Gives each test a fresh folder for its archives, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final int DISC_SLOT = 0;     // Budokai's disc (GD7E70)
    private static final int TEXTURE_SLOT = 3;  // Budokai's texture pack
    private ContainerProbe store;
    /**
     * Seeds 1 and 2 give the two discs different random content as well as different codes, so
     * importing the wrong member cannot pass the byte comparison.
     */
    private final byte[] game = gcIso("GD7E70", 1);
    private final byte[] otherGame = gcIso("GZ3E70", 2);
    private final byte[] texture = "png bytes".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        TestSupport.reset();
        store = new ContainerProbe(TestSupport.context()); // as LauncherActivity.onCreate builds it
    }

    /**
     * Makes 200,000 random bytes with the middle 100,000 zeroed, the game code in the first six
     * bytes, and the same four bytes at 0x1C..0x1F that ContainerProbeTest's gc writes, so the
     * image reads as that game's disc header.
     */
    static byte[] gcIso(String code, int seed) {
        byte[] iso = new byte[200_000];
        new Random(seed).nextBytes(iso);
        Arrays.fill(iso, 50_000, 150_000, (byte) 0);
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, iso, 0, 6);
        iso[0x1C] = (byte) 0xC2; iso[0x1D] = 0x33; iso[0x1E] = (byte) 0x9F; iso[0x1F] = 0x3D;
        return iso;
    }

    /**
     * Each entry gets its own single content method, so one archive can mix LZMA and LZMA2
     * members.
     */
    private File sevenZip(String name, String[] names, byte[][] data, SevenZMethod[] methods) throws IOException {
        File f = tmp.newFile(name);
        try (SevenZOutputFile o = new SevenZOutputFile(f)) {
            for (int i = 0; i < names.length; i++) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName(names[i]);
                e.setContentMethods(Collections.singletonList(new SevenZMethodConfiguration(methods[i])));
                o.putArchiveEntry(e);
                o.write(data[i]);
                o.closeArchiveEntry();
            }
        }
        return f;
    }

    private File zip(String name, String[] names, byte[][] data) throws IOException {
        File f = tmp.newFile(name);
        try (ZipArchiveOutputStream o = new ZipArchiveOutputStream(f)) {
            for (int i = 0; i < names.length; i++) {
                o.putArchiveEntry(new ZipArchiveEntry(names[i]));
                o.write(data[i]);
                o.closeArchiveEntry();
            }
        }
        return f;
    }

    /** A RAR 1.5-4.x archive with stored members (null data = directory), built by hand. */
    static byte[] rar4(int mainFlags, String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The seven-byte RAR 1.5-4.x signature. Every block after it begins with a two-byte header
        // CRC that crc fills in.
        o.write(new byte[] {'R', 'a', 'r', '!', 0x1A, 7, 0});
        ByteBuffer m = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        // The main header holds a CRC placeholder, block type 0x73, the caller's flags and size
        // 13, followed by six zero bytes.
        m.putShort((short) 0).put((byte) 0x73).putShort((short) mainFlags).putShort((short) 13).putShort((short) 0).putInt(0);
        o.write(crc(m.array()));
        for (int i = 0; i < names.length; i++) {
            byte[] n = names[i].getBytes(StandardCharsets.US_ASCII);
            // Directories (null data) store no bytes, so their sizes are 0 and their CRC is the
            // CRC of empty input.
            byte[] d = data[i] == null ? new byte[0] : data[i];
            CRC32 c = new CRC32();
            c.update(d);
            ByteBuffer f = ByteBuffer.allocate(32 + n.length).order(ByteOrder.LITTLE_ENDIAN);
            // The header size is 32 fixed bytes plus the name. Flag 0x8000 is always set, and
            // directories add 0xE0. Packed and unpacked sizes are equal because the data is
            // written as is, with method 0x30. The attributes are 0x10 for a directory and 0x20
            // for a file.
            f.putShort((short) 0).put((byte) 0x74).putShort((short) (0x8000 | (data[i] == null ? 0xE0 : 0)))
                    .putShort((short) (32 + n.length)).putInt(d.length).putInt(d.length).put((byte) 2).putInt((int) c.getValue())
                    .putInt(0x5A210000).put((byte) 20).put((byte) 0x30).putShort((short) n.length)
                    .putInt(data[i] == null ? 0x10 : 0x20).put(n);
            o.write(crc(f.array()));
            o.write(d);
        }
        // The end-of-archive block has type 0x7B, flags 0x4000 and size 7, and nothing follows it.
        ByteBuffer e = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        e.putShort((short) 0).put((byte) 0x7B).putShort((short) 0x4000).putShort((short) 7);
        o.write(crc(e.array()));
        return o.toByteArray();
    }

    /**
     * Computes a CRC32 over everything after the first two bytes and writes its low 16 bits into
     * them, low byte first. It changes and returns the same array.
     */
    private static byte[] crc(byte[] h) {
        CRC32 c = new CRC32();
        c.update(h, 2, h.length - 2);
        int v = (int) c.getValue();
        h[0] = (byte) v;
        h[1] = (byte) (v >> 8);
        return h;
    }

    private File rar(String name, String[] names, byte[][] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), rar4(0, names, data));
        return f;
    }

    /**
     * The disc must be byte-identical to game, sit under discs/GD7E70/ and be the path saved for
     * the disc slot. The .incoming staging folder must be empty afterwards.
     */
    private void assertDiscImported(String path) throws IOException {
        assertArrayEquals(game, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path, path.startsWith(new File(store.getLibraryDir(), "discs/GD7E70/").getPath()));
        assertEquals(path, store.prefs.getString(ContainerProbe.assetFileName(DISC_SLOT), null));
        assertEquals(0, new File(store.getLibraryDir(), ".incoming").list().length);
    }

    /**
     * The pack folder must be exactly textures/GD7E70 and must hold tex/a.png directly, so the
     * archive's own top folder (Pack) is dropped on unpacking.
     */
    private void assertPackImported(String path) throws IOException {
        assertEquals(new File(store.getLibraryDir(), "textures/GD7E70").getPath(), path);
        assertArrayEquals(texture, Files.readAllBytes(new File(path, "tex/a.png").toPath()));
        assertEquals(path, store.prefs.getString(ContainerProbe.assetFileName(TEXTURE_SLOT), null));
    }

    // ---- the Java readers (no engine handle), as the launcher falls back to them ----

    @Test
    public void sevenZipDiscIsListedAndStagedByTheJavaReader() throws IOException {
        // Members come back in archive order. otherGame's GZ3E70 header and the text member must
        // both be passed over for the GD7E70 slot.
        File f = sevenZip("game.7z", new String[] {"Other/other.iso", "Game/game.iso", "Game/readme.txt"},
                new byte[][] {otherGame, game, texture}, new SevenZMethod[] {SevenZMethod.LZMA, SevenZMethod.LZMA2, SevenZMethod.LZMA});
        try (FileInputStream in = new FileInputStream(f)) {
            List<String> names = new ArrayList<>();
            for (MediaEntry e : new SevenZipArchive(in.getChannel()).files) names.add(e.name);
            assertEquals(Arrays.asList("Other/other.iso", "Game/game.iso", "Game/readme.txt"), names);
        }
        try (FileInputStream in = new FileInputStream(f)) {
            assertDiscImported(store.extractDiscFrom7z(DISC_SLOT, in.getChannel()));
        }
    }

    @Test
    public void zipDiscIsStagedByTheJavaStream() throws IOException {
        // The __MACOSX entry has an .iso name but holds text bytes, and other.iso is another
        // game's disc, so only game.iso's header matches.
        File f = zip("game.zip", new String[] {"__MACOSX/._game.iso", "other.iso", "game.iso"},
                new byte[][] {texture, otherGame, game});
        try (FileInputStream in = new FileInputStream(f)) {
            assertDiscImported(store.importDiscFromStream(DISC_SLOT, in));
        }
    }

    @Test
    public void texturePackIsUnpackedIntoItsFolderAndAnUnsafeEntryIsRefused() throws IOException {
        File pack = sevenZip("pack.7z", new String[] {"Pack/tex/a.png", "Pack/tex/b.png"},
                new byte[][] {texture, texture}, new SevenZMethod[] {SevenZMethod.LZMA2, SevenZMethod.LZMA2});
        try (FileInputStream in = new FileInputStream(pack)) {
            assertPackImported(store.extract7zChannel(TEXTURE_SLOT, in.getChannel()));
        }
        // The second entry climbs two levels above Pack/, and unzipStream must refuse it with an
        // IOException.
        File evil = zip("evil.zip", new String[] {"Pack/ok.png", "Pack/../../evil.png"}, new byte[][] {texture, texture});
        try (FileInputStream in = new FileInputStream(evil)) {
            store.unzipStream(TEXTURE_SLOT, in);
            fail("unsafe entry accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid entry in the zip"));
        }
        assertFalse(new File(store.getLibraryDir(), "evil.png").exists());
        // The pack unpacked from the 7z above is still intact after the refused zip.
        assertArrayEquals(texture, Files.readAllBytes(new File(store.getLibraryDir(), "textures/GD7E70/tex/a.png").toPath()));
    }

    @Test
    public void rarSignatureAndVolumeNamesAreRecognised() throws IOException {
        // The .bin names show that isRarFile goes by the file's leading bytes, not by its
        // extension.
        File rar4 = tmp.newFile("holder.bin");
        Files.write(rar4.toPath(), rar4(0, new String[] {"x.iso"}, new byte[][] {game}));
        File rar5 = tmp.newFile("five.bin");
        // A RAR 5 signature (0x1A 0x07 followed by 0x01 0x00) plus arbitrary bytes is enough to be
        // recognised.
        Files.write(rar5.toPath(), new byte[] {'R', 'a', 'r', '!', 0x1A, 7, 1, 0, 9, 9});
        File zip = zip("notrar.bin", new String[] {"a"}, new byte[][] {texture});
        assertTrue(ContainerProbe.isRarFile(rar4));
        assertTrue(ContainerProbe.isRarFile(rar5));
        assertFalse(ContainerProbe.isRarFile(zip));
        // Any part number above 1, with any zero padding, and old-style .rNN suffixes in either
        // letter case all count as later volumes.
        for (String later : new String[] {"g.part2.rar", "g.part02.rar", "g.part010.rar", "g.r00", "G.R01"}) {
            assertTrue(later, Nxi.isRarContinuationName(later));
        }
        // Part 1 under any padding and a plain .rar name are first volumes.
        for (String first : new String[] {"g.part1.rar", "g.part01.rar", "g.part001.rar", "g.rar"}) {
            assertFalse(first, Nxi.isRarContinuationName(first));
        }
        File part1 = tmp.newFile("v.part1.rar");
        // part2 holds no RAR data at all, yet its first volume still resolves to part1's absolute
        // path.
        Files.write(part1.toPath(), rar4(0x0101, new String[] {"x.iso"}, new byte[][] {game}));
        File part2 = tmp.newFile("v.part2.rar");
        Files.write(part2.toPath(), texture);
        assertEquals(part1.getAbsolutePath(), Nxi.resolveRarFirstVolume(part2));
    }

    // ---- the import engine (Nxi), opened on a descriptor as LauncherActivity does ----

    private ArchiveReader openFd(File f, boolean sevenZip, List<ParcelFileDescriptor> keep) throws IOException {
        // Descriptors are collected in keep rather than closed here. The tests close them only
        // after the reader is closed, so the fd stays open while the engine reads.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        keep.add(pfd);
        ArchiveReader r = sevenZip ? Nxi.openSevenZipFd(pfd.getFd()) : Nxi.openZipFd(pfd.getFd());
        assertTrue("engine did not open " + f.getName(), r != null);
        return r;
    }

    @Test
    public void sevenZipDiscAndPackImportThroughTheEngine() throws IOException {
        assertTrue(Nxi.nativeAvailable);
        File disc = sevenZip("game.7z", new String[] {"Other/other.iso", "Game/game.iso"},
                new byte[][] {otherGame, game}, new SevenZMethod[] {SevenZMethod.LZMA2, SevenZMethod.LZMA});
        File pack = sevenZip("pack.7z", new String[] {"Pack/tex/a.png"}, new byte[][] {texture},
                new SevenZMethod[] {SevenZMethod.LZMA2});
        List<ParcelFileDescriptor> fds = new ArrayList<>();
        try (ArchiveReader r = openFd(disc, true, fds)) {
            assertDiscImported(store.extractDiscFrom7zEngine(DISC_SLOT, r));
        }
        try (ArchiveReader r = openFd(pack, true, fds)) {
            assertPackImported(store.pack7zSource(TEXTURE_SLOT, r));
        }
        for (ParcelFileDescriptor p : fds) p.close();
    }

    @Test
    public void zipDiscAndPackImportThroughTheEngine() throws IOException {
        File disc = zip("game.zip", new String[] {"other.iso", "sub/game.iso"}, new byte[][] {otherGame, game});
        // Pack/ is an explicit empty directory entry that comes before the file inside it.
        File pack = zip("pack.zip", new String[] {"Pack/", "Pack/tex/a.png"}, new byte[][] {new byte[0], texture});
        List<ParcelFileDescriptor> fds = new ArrayList<>();
        try (ArchiveReader r = openFd(disc, false, fds)) {
            assertDiscImported(store.importDiscFromArchive(DISC_SLOT, r));
        }
        try (ArchiveReader r = openFd(pack, false, fds)) {
            assertPackImported(store.packZipSource(TEXTURE_SLOT, r));
        }
        for (ParcelFileDescriptor p : fds) p.close();
    }

    @Test
    public void rar4DiscAndPackImportThroughTheEngine() throws IOException {
        // RAR member names use backslash separators, and each folder gets its own directory entry
        // with null data.
        File disc = rar("game.rar", new String[] {"Game", "Game\\other.iso", "Game\\game.iso"},
                new byte[][] {null, otherGame, game});
        File pack = rar("pack.rar", new String[] {"Pack", "Pack\\tex", "Pack\\tex\\a.png"},
                new byte[][] {null, null, texture});
        assertDiscImported(store.extractDiscFromRar(DISC_SLOT, new File(Nxi.resolveRarFirstVolume(disc)), null, null));
        assertPackImported(store.importRarPack(TEXTURE_SLOT, new File(Nxi.resolveRarFirstVolume(pack)), null, null));
    }
}

/*
 * Builds GCZ, CISO, RVZ and CSO/ZSO containers by hand around small synthetic disc images, then
 * checks that the launcher's readers recover the plain bytes or read the disc id. gcIso and pspIso
 * make the plain images. gcz, ciso, rvz and cso wrap them, and zstd, bzip2 and pack supply the
 * compressed payloads that RVZ tables and groups need. decode pushes a wrapped image through
 * LaunchConfig.decodeDiscImage via a temporary file. The byte-for-byte round trip therefore fixes
 * the container layouts that the readers accept.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Compressed GameCube images decode to the plain ISO; PSP CSO/ZSO images are read for their disc id. */
@RunWith(RobolectricTestRunner.class)
public class DiscImageTest {
    /**
     * Each test gets fresh files, deleted afterwards, so decode and the CSO test never see each
     * other's images.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** 96 KiB GameCube image of Budokai: header, random data, a zero block, a run of one byte. */
    static byte[] gcIso() {
        // Three 32 KiB blocks. Block 0 holds the id, the magic and random bytes; block 1 stays all
        // zero; block 2 starts with 8 KiB of the same random bytes and then runs 0xAB to the end.
        // Each encoder thus meets stored, skipped and run-length cases.
        byte[] iso = new byte[3 * 32768];
        // A fixed seed makes the random bytes, and so every encoded image, identical on each run.
        Random r = new Random(1);
        byte[] noise = new byte[0x3000];
        r.nextBytes(noise);
        System.arraycopy(noise, 0, iso, 0x400, noise.length);
        System.arraycopy(noise, 0, iso, 0x10000, 0x2000);
        Arrays.fill(iso, 0x12000, iso.length, (byte) 0xAB);
        // The id goes in bytes 0-5 and the four magic bytes in 0x1C-0x1F, as in
        // LauncherLibraryTest.disc. Both lie below 0x400, so the noise never touches them.
        System.arraycopy("GD7E70".getBytes(StandardCharsets.US_ASCII), 0, iso, 0, 6);
        iso[0x1C] = (byte) 0xC2; iso[0x1D] = 0x33; iso[0x1E] = (byte) 0x9F; iso[0x1F] = 0x3D;
        return iso;
    }

    /**
     * decodeDiscImage reads from a FileChannel, so the image goes through a real file, and
     * everything it writes is collected in memory for comparison.
     */
    private byte[] decode(byte[] image) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(f)) {
            LaunchConfig.decodeDiscImage(in.getChannel(), out, null);
        }
        return out.toByteArray();
    }

    // ---- GCZ: 32-byte header, block pointers, hashes, then zlib or raw (top bit) blocks ----
    static byte[] gcz(byte[] iso, int blockSize) {
        // Integer division drops any tail shorter than blockSize, so the input length must be a
        // multiple of it; 98304 / 16384 gives 6 blocks.
        int blocks = iso.length / blockSize;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] ptr = new long[blocks];
        for (int i = 0; i < blocks; i++) {
            // Pointers are offsets into the data area that follows the header, pointer and hash
            // tables, not offsets into the file.
            ptr[i] = data.size();
            byte[] block = Arrays.copyOfRange(iso, i * blockSize, (i + 1) * blockSize);
            // Odd blocks are stored uncompressed with the pointer's top bit set and even ones are
            // zlib-deflated, so with 6 blocks each path is decoded three times.
            if (i % 2 == 1) { ptr[i] |= Long.MIN_VALUE; data.write(block, 0, block.length); continue; }
            Deflater d = new Deflater();
            d.setInput(block);
            d.finish();
            // The 1024 spare bytes cover deflate's growth on random input, so a single deflate
            // call after finish returns the whole stream for the block.
            byte[] buf = new byte[blockSize + 1024];
            data.write(buf, 0, d.deflate(buf));
            d.end();
        }
        // The file is the 32-byte header, then 8 bytes of pointer and 4 bytes of hash per block,
        // then the data.
        ByteBuffer b = ByteBuffer.allocate(32 + blocks * 12 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: the magic, a zero word, the compressed data size, the plain
        // size, the block size and the block count.
        b.putInt(0xB10BC001).putInt(0).putLong(data.size()).putLong(iso.length).putInt(blockSize).putInt(blocks);
        for (long p : ptr) b.putLong(p);
        // The per-block hash words are left zero; moving the position only reserves them.
        b.position(b.position() + blocks * 4);
        b.put(data.toByteArray());
        return b.array();
    }

    // ---- CISO: 0x8000 header with the block size and a stored-block map; zero blocks not stored ----
    static byte[] ciso(byte[] iso) {
        int bs = 0x8000, blocks = iso.length / bs;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] head = new byte[0x8000];
        ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).put("CISO".getBytes(StandardCharsets.US_ASCII)).putInt(bs);
        for (int i = 0; i < blocks; i++) {
            boolean zero = true;
            // Scanning stops at the first nonzero byte, so a block counts as zero only if all
            // 32768 bytes are zero.
            for (int k = i * bs; k < (i + 1) * bs && zero; k++) zero = iso[k] == 0;
            head[8 + i] = (byte) (zero ? 0 : 1);
        }
        o.write(head, 0, head.length);
        // Only flagged blocks are written, in order. For gcIso the map is 1,0,1 and the output is
        // 0x8000 + 2 * 0x8000 bytes; the zero block is rebuilt from the map alone.
        for (int i = 0; i < blocks; i++) if (head[8 + i] == 1) o.write(iso, i * bs, bs);
        return o.toByteArray();
    }

    // ---- zstd frame by hand: RLE blocks for runs, raw blocks and compressed blocks of raw literals ----
    static byte[] zstd(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Four magic bytes come first, then the frame header descriptor and the window descriptor.
        // With no content size, the decoder must run until the block marked last.
        o.write(0x28); o.write(0xB5); o.write(0x2F); o.write(0xFD);
        o.write(0x00); o.write(0x50); // no content size, window descriptor
        // Input is cut into 2048-byte chunks, one block each. n counts chunks, so chunks that are
        // not runs alternate between raw and compressed blocks.
        for (int at = 0, n = 0; at < data.length; at += 2048, n++) {
            int len = Math.min(2048, data.length - at);
            boolean run = true;
            for (int k = at + 1; k < at + len && run; k++) run = data[k] == data[at];
            // The last flag goes on the chunk that reaches the end of the data. An empty array
            // writes no block at all.
            int last = at + len >= data.length ? 1 : 0;
            if (run) {
                // In an RLE block the header size is the regenerated length, and the payload is
                // the one repeated byte.
                header(o, last, 1, len); o.write(data[at]);
            } else if (n % 2 == 0) {
                header(o, last, 0, len); o.write(data, at, len);
            } else {
                // Block content is 2 literals-header bytes, the literals and 1 sequence-count
                // byte, hence len + 3.
                header(o, last, 2, len + 3);
                // Bits 0-1 = 0 mark raw literals and bits 2-3 = 1 select a 12-bit size whose low 4
                // bits sit in the top of the first byte. For len 2048 the bytes are 0x04 (write
                // keeps the low 8 bits) and 0x80, which holds only while len is below 4096.
                o.write((len << 4) | (1 << 2)); o.write(len >> 4); // raw literals, 12-bit size
                o.write(data, at, len);
                o.write(0); // no sequences
            }
        }
        return o.toByteArray();
    }

    private static void header(ByteArrayOutputStream o, int last, int type, int size) {
        // The block header is 3 bytes, little-endian: bit 0 last, bits 1-2 type, size from bit 3.
        // A last raw block of 2048 bytes gives h = 1 | 0 | 16384 = 0x4001, written as 01 40 00.
        int h = last | type << 1 | size << 3;
        o.write(h); o.write(h >> 8); o.write(h >> 16);
    }

    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The two signature letters are written here because Ant's CBZip2OutputStream begins its
        // output after them.
        o.write('B'); o.write('Z');
        try (CBZip2OutputStream z = new CBZip2OutputStream(o)) { z.write(data); }
        return o.toByteArray();
    }

    // ---- RVZ (big-endian): header, disc info, raw-data and group tables, 32 KiB chunk groups ----
    static byte[] rvz(byte[] iso, int type) throws IOException {
        int chunk = 32768, groups = iso.length / chunk;
        // The single raw-data entry covers offset 0x80 to the end, starting at group 0 and
        // spanning every group. The first 0x80 bytes travel in the disc struct instead.
        ByteBuffer raw = ByteBuffer.allocate(24).putLong(0x80).putLong(iso.length - 0x80).putInt(0).putInt(groups);
        byte[] rawTable = pack(raw.array(), type);
        // Each group entry is 12 bytes: the data offset in 4-byte units, the packed size and a
        // zero word.
        ByteBuffer gt = ByteBuffer.allocate(groups * 12);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[][] packed = new byte[groups][];
        for (int g = 0; g < groups; g++) {
            byte[] c = Arrays.copyOfRange(iso, g * chunk, (g + 1) * chunk);
            boolean zero = true;
            for (byte x : c) zero &= x == 0;
            // An all-zero chunk gets an empty payload and a zero size in its entry, so the decoder
            // must rebuild it as zeros; for gcIso that is group 1.
            packed[g] = zero ? new byte[0] : pack(c, type);
        }
        int groupTableSize = 0;
        // The header is 72 bytes and the disc struct 220, then comes the packed raw-data table;
        // the group table starts at base.
        int base = 72 + 220 + rawTable.length;
        byte[] groupTable = null;
        for (int pass = 0; pass < 4; pass++) { // the table's packed size moves the data offsets in it
            // Data starts after the group table, rounded up to a multiple of 4 because entries
            // hold offsets shifted right by 2. Pass 0 assumes a table size of 0, each later pass
            // uses the size the previous one produced, and the loop stops when packing returns the
            // same size.
            long at = (base + groupTableSize + 3) & ~3L;
            gt.clear();
            data.reset();
            for (int g = 0; g < groups; g++) {
                // A stored group's packed size goes in with its top bit set, and 0 marks an
                // all-zero group.
                gt.putInt((int) ((at + data.size()) >> 2)).putInt(packed[g].length == 0 ? 0 : packed[g].length | 0x80000000).putInt(0);
                data.write(packed[g], 0, packed[g].length);
                while (data.size() % 4 != 0) data.write(0);
            }
            groupTable = pack(gt.array(), type);
            if (groupTable.length == groupTableSize) break;
            groupTableSize = groupTable.length;
        }
        // This is the same rounding as in the loop, so once the sizes agree, dataAt equals the
        // start offset written into the table.
        long dataAt = (base + groupTable.length + 3) & ~3L;
        ByteBuffer f = ByteBuffer.allocate((int) dataAt + data.size());
        // The magic is "RVZ" plus byte 1, followed by two version words and then the disc struct
        // size 220 at offset 12.
        f.put("RVZ".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putInt(0x00030000).putInt(0x00030000).putInt(220);
        // Bytes 16-35 stay zero. At 36 go the plain disc size and the size of the whole file.
        f.position(36); f.putLong(iso.length).putLong(f.capacity());
        // The disc struct at 72 records the compression type and the chunk size, and keeps the
        // first 128 image bytes, which the raw-data entry starts after.
        f.position(72); f.putInt(1).putInt(type).putInt(5).putInt(chunk).put(iso, 0, 128);
        f.putInt(0).putInt(48).putLong(0).position(72 + 180);
        // Table pointers: one raw-data entry at 72 + 220 with its packed length, then the group
        // count, the group table offset base and its packed length.
        f.putInt(1).putLong(72 + 220).putInt(rawTable.length).putInt(groups).putLong(base).putInt(groupTable.length);
        f.put((byte) 0);
        // The two tables are written back to back, which matches base = 72 + 220 +
        // rawTable.length.
        f.position(72 + 220); f.put(rawTable).put(groupTable);
        f.position((int) dataAt); f.put(data.toByteArray());
        return f.array();
    }

    private static byte[] pack(byte[] b, int type) throws IOException {
        // Type 5 selects zstd; any other type, 2 in the test, gets bzip2.
        return type == 5 ? zstd(b) : bzip2(b);
    }

    @Test
    public void gczCisoAndRvzDecodeToTheSamePlainIso() throws IOException {
        // With 16384-byte blocks, GCZ decodes both raw and deflated blocks, and RVZ is decoded
        // once with each payload codec.
        byte[] iso = gcIso();
        assertArrayEquals(iso, decode(gcz(iso, 16384)));
        assertArrayEquals(iso, decode(ciso(iso)));
        assertArrayEquals(iso, decode(rvz(iso, 5)));   // zstd
        assertArrayEquals(iso, decode(rvz(iso, 2)));   // bzip2
        // the decoded image passes the slot's header check (Budokai, slot 0)
        assertNull(ContainerProbe.checkDiscHeader(0, Arrays.copyOf(decode(rvz(iso, 5)), 32)));
    }

    // ---- PSP: an ISO 9660 image whose root holds UMD_DATA.BIN naming the disc ----
    static byte[] pspIso(String serial) {
        // The image has 348 sectors of 2048 bytes: the volume descriptor at sector 16 (offset
        // 32768), the root directory at sector 20 and UMD_DATA.BIN at sector 21.
        byte[] iso = new byte[348 * 2048];
        ByteBuffer b = ByteBuffer.wrap(iso).order(ByteOrder.LITTLE_ENDIAN);
        // Type 1 with "CD001" and version 1 makes this a primary volume descriptor.
        b.position(32768);
        b.put((byte) 1).put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        // Offset 8 of the descriptor is its system identifier field.
        b.position(32776); b.put("PSP GAME".getBytes(StandardCharsets.US_ASCII));
        // The logical block size goes at descriptor offset 128, written only in its little-endian
        // half.
        b.putShort(32896, (short) 2048);
        // The root directory record at descriptor offset 156 points at sector 20, is 2048 bytes
        // long, carries the directory flag and has the one-byte name 0.
        dirRecord(b, 32924, 20, 2048, 0x02, new byte[] {0});
        // The root directory's only entry names UMD_DATA.BIN;1 at sector 21 with a size of 64
        // bytes.
        dirRecord(b, 20 * 2048, 21, 64, 0, "UMD_DATA.BIN;1".getBytes(StandardCharsets.US_ASCII));
        // The file starts with the given serial followed by bar-separated fields; the CSO tests
        // pass a serial that slot 11 accepts.
        b.position(21 * 2048); b.put((serial + "|0000000000000001|0001|G").getBytes(StandardCharsets.US_ASCII));
        // Ten sectors of a varying byte pattern keep those blocks from being all zero, so the
        // encoders emit real deflate or literal blocks there.
        for (int i = 30 * 2048; i < 40 * 2048; i++) iso[i] = (byte) (i * 31);
        return iso;
    }

    private static void dirRecord(ByteBuffer b, int at, int lba, int size, int flags, byte[] name) {
        // The record length is 33 bytes plus the name, plus a pad byte when the name length is
        // even, which keeps the total even. The 14-character UMD_DATA.BIN;1 gives 48 and the
        // 1-byte root name gives 34.
        int len = 33 + name.length + (name.length % 2 == 0 ? 1 : 0);
        b.put(at, (byte) len);
        // Extent and size are stored both-endian, so the buffer is switched to big-endian for the
        // second copy and back again; later writes rely on little-endian.
        b.putInt(at + 2, lba); b.order(ByteOrder.BIG_ENDIAN).putInt(at + 6, lba).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(at + 10, size); b.order(ByteOrder.BIG_ENDIAN).putInt(at + 14, size).order(ByteOrder.LITTLE_ENDIAN);
        b.put(at + 25, (byte) flags);
        b.put(at + 32, (byte) name.length);
        for (int i = 0; i < name.length; i++) b.put(at + 33 + i, name[i]);
    }

    /** CSO (deflate) or ZSO (LZ4-style) with 2048-byte blocks. */
    static byte[] cso(byte[] iso, boolean zso) {
        // 2048-byte blocks give 348 for pspIso. The index holds one extra entry, so the last
        // block's length is index[348] - index[347].
        int bs = 2048, blocks = iso.length / bs;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] index = new int[blocks + 1];
        // Data starts after the 24-byte header and the 4-byte index entries: 24 + 349 * 4 = 1420
        // for pspIso.
        int start = 24 + (blocks + 1) * 4;
        for (int i = 0; i < blocks; i++) {
            index[i] = start + data.size();
            byte[] block = Arrays.copyOfRange(iso, i * bs, (i + 1) * bs);
            boolean zero = true;
            for (byte x : block) zero &= x == 0;
            if (zso && zero) { // one literal 0, then a match at distance 1 for the other 2047 bytes
                // Token 0x1F means 1 literal and match nibble 15. The offset bytes 1, 0 give
                // distance 1, and the match length 15 + 7 * 255 + 243 + 4 = 2047 copies the zero
                // forward.
                data.write(0x1F); data.write(0); data.write(1); data.write(0);
                for (int k = 0; k < 7; k++) data.write(255);
                data.write(243);
            } else if (zso) { // literals only: 15 + 7 * 255 + 248 = 2048
                data.write(0xF0);
                for (int k = 0; k < 7; k++) data.write(255);
                data.write(248);
                data.write(block, 0, bs);
            } else {
                // The true argument gives raw deflate without the zlib wrapper that gcz uses.
                Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                d.setInput(block);
                d.finish();
                byte[] buf = new byte[bs * 2];
                data.write(buf, 0, d.deflate(buf));
                d.end();
            }
        }
        index[blocks] = start + data.size();
        ByteBuffer b = ByteBuffer.allocate(start + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic, header size 24, plain size, block size, a version byte of 1, a zero byte
        // and a zero short, 24 bytes in all.
        b.put((zso ? "ZISO" : "CISO").getBytes(StandardCharsets.US_ASCII)).putInt(24).putLong(iso.length).putInt(bs)
                .put((byte) 1).put((byte) 0).putShort((short) 0);
        for (int v : index) b.putInt(v);
        b.put(data.toByteArray());
        return b.array();
    }

    @Test
    public void pspCsoIsReadAndCheckedForItsDiscId() throws IOException {
        // head holds only the first getHeaderSize(11) bytes, so anything the check needs beyond
        // them has to come from the file argument.
        byte[] image = cso(pspIso("ULUS-10537"), false);
        File f = tmp.newFile("tagteam.cso");
        Files.write(f.toPath(), image);
        byte[] head = Arrays.copyOf(image, ContainerProbe.getHeaderSize(11));
        // slot 11 is Tag Team (ULUS10537): accepted; slot 13 is Another Road: refused, naming the disc
        assertNull(ContainerProbe.describeDiscImage(11, head, f));
        String other = ContainerProbe.describeDiscImage(13, head, f);
        assertTrue(other, other != null && other.startsWith("CSO/ZSO has"));
    }

    @Test
    public void zsoStartIsCheckedFromTheBytesAvailable() {
        byte[] image = cso(pspIso("ULUS-10537"), true);
        // as findDiscInZip peeks a member: all of it gives 1, a prefix that stops inside the blocks 2
        assertEquals(1, CsoImage.isCompatible(image.length, image.length, image));
        // A 4096-byte prefix covers the 1420-byte header and index but only the start of the block
        // data.
        assertEquals(2, CsoImage.isCompatible(4096, image.length, Arrays.copyOf(image, 4096)));
    }
}

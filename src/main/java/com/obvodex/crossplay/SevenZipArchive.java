/*
 * Parses a 7z archive's header from a FileChannel and later decodes chosen entries directly from
 * that channel. The constructor reads the 32-byte start header and loads the next header. It
 * unwraps encoded headers through createDecoder, then walks the property ids, using
 * readStreamsInfo to fill ItemSnapshot objects with pack sizes, folders and substream sizes. It
 * then gives each folder its pack offset and size, and maps every file to a folder and an unpacked
 * size. extract relies on that state: it decodes the needed folders and writes the requested files
 * to streams from a StreamOpener.
 */
package com.obvodex.crossplay;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a 7z archive's header from a file channel and lists its entries. Folders are solid blocks;
 * each MediaEntry's folderIndex is -1 when it has no data.
 */
public final class SevenZipArchive {
    /**
     * Entries in header order; the position in this list is the index that extract's chosen array
     * and the StreamOpener use.
     */
    public final ArrayList<MediaEntry> files = new ArrayList<>();

    // each solid group of files is a “folder”
    public ArchiveEntry[] folders = new ArchiveEntry[0];
    public final FileChannel channel;
    /**
     * The absolute position of the first pack stream: 32 plus the pack position from the main
     * streams info. Each folder's packOffset is relative to it.
     */
    public final long dataOffset;

    public SevenZipArchive(FileChannel ch) throws IOException {
        channel = ch;
        byte[] sig = new byte[32];
        // readFully throws EOFException if the file is shorter than the 32-byte start header.
        readFully(ch, 0, sig, sig.length);

        if (!isSignatureHeader(sig)) {
            throw new IOException("This is not a 7z file.");
        }
        // The next-header offset and size come from bytes 12 and 20. The offset counts from the
        // end of the start header, hence the 32 + in the reads below.
        long nextOff = LaunchConfig.readLongLe(sig, 12);
        long nextSize = LaunchConfig.readLongLe(sig, 20);
        long size = ch.size();

        // Capping the header at 256 MiB keeps the int cast and the allocation bounded. For
        // example, offset 1000 and size 200 need a file of at least 1232 bytes.
        if (nextSize <= 0L || nextSize > (256L << 20) || 32 + nextOff + nextSize > size) {
            throw new IOException("The 7z file is truncated or damaged.");
        }
        byte[] buf = new byte[(int) nextSize];
        readFully(ch, 32 + nextOff, buf, buf.length);

        ItemSnapshot main = null;
        String[] names = null;
        boolean[] dirs = null;
        boolean[] emptyFiles = null;
        int fileCount = 0;

        // the header may itself be compressed; unwrap a few levels of nesting
        for (int depth = 0; ; depth++) {
            // Only passes 0 to 3 parse anything, so a plain header must appear after at most three
            // encoded layers.
            if (depth >= 4) {
                throw new IOException("The 7z header nests too deeply.");
            }
            // The reader is rebuilt on each pass because buf may have been replaced by a decoded
            // header.
            BitReader r = new BitReader(buf.length, buf);
            long type = r.readVarLong();
            if (type == 0x17L) { // kEncodedHeader -- decode the real header
                ItemSnapshot enc = new ItemSnapshot();
                readStreamsInfo(r, enc);
                // Only the first folder and the first pack size are used, so at least one of each
                // is required, and the folder must be simple.
                if (enc.limit < 1 || !enc.slots[0].simple || enc.count < 1) {
                    throw new IOException("Unsupported 7z header.");
                }
                // The packed size is bounded by 64 MiB plus 1000 times the outer header size, the
                // unpacked size by 256 MiB, and the packed bytes must lie inside the file; this
                // keeps both allocations below bounded.
                if (enc.ids[0] > (64L << 20) + 1000L * nextSize
                        || enc.slots[0].unpackSize > (256L << 20)
                        || 32 + enc.stamp + enc.ids[0] > size) {
                    throw new IOException("The 7z header is damaged.");
                }
                byte[] packed = new byte[(int) enc.ids[0]];
                byte[] header = new byte[(int) enc.slots[0].unpackSize];
                readFully(ch, 32 + enc.stamp, packed, packed.length);
                // Any IOException during decoding, including the short-header one, is reported as
                // an unreadable header.
                try (InputStream dec = createDecoder(enc.slots[0], new ByteArrayInputStream(packed))) {
                    int off = 0;
                    while (off < header.length) {
                        int n = dec.read(header, off, header.length - off);
                        if (n <= 0) {
                            break;
                        }
                        off += n;
                    }
                    if (off != header.length) {
                        throw new IOException("short header");
                    }
                } catch (IOException e) {
                    throw new IOException("The 7z header cannot be read (encrypted or an unsupported method).");
                }
                // The decoded bytes become the next pass's input, which must again begin with a
                // header type id.
                buf = header;
                continue;
            }
            if (type != 0x01L) { // anything but kHeader is not supported
                throw new IOException("Unsupported 7z header.");
            }

            main = new ItemSnapshot();

            // Top-level ids are read until id 0. Stopping early on r.trunc is caught by the check
            // after the loop.
            long id = r.readVarLong();
            while (!r.trunc && id != 0L) {
                if (id == 0x02L) {          // kArchiveProperties
                    // Archive properties are skipped as type and size pairs until a zero type.
                    while (!r.trunc && r.readVarLong() != 0L) {
                        r.skip(r.readVarLong());
                    }
                } else if (id == 0x03L) {   // kAdditionalStreamsInfo
                    // Additional streams are parsed into a snapshot that is then dropped, only to
                    // advance the reader.
                    readStreamsInfo(r, new ItemSnapshot());
                } else if (id == 0x04L) {   // kMainStreamsInfo
                    readStreamsInfo(r, main);
                } else if (id == 0x05L) {   // kFilesInfo
                    int n = (int) r.readVarLong();
                    // Counts above 4,000,000 are refused, which bounds the three arrays allocated
                    // below.
                    if (n < 0 || n > 4_000_000) {
                        throw new IOException("bad 7z");
                    }
                    fileCount = n;
                    dirs = new boolean[n];
                    emptyFiles = new boolean[n];
                    names = new String[n];
                    // emptyCount is the number of set empty-stream bits, and the empty-file vector
                    // has one bit per such entry, so kEmptyStream must come before kEmptyFile.
                    int emptyCount = 0;
                    while (!r.trunc) {
                        long prop = r.readVarLong();
                        if (prop == 0x00L) {
                            break;
                        }
                        long size2 = r.readVarLong();
                        int start = r.pos;
                        // The property's size must fit in the remaining data. end is where the
                        // reader jumps afterwards, so properties that are not handled are skipped
                        // by their size.
                        if (size2 > r.limit - start || size2 < 0L) {
                            throw new IOException("bad 7z");
                        }
                        int end = start + (int) size2;
                        if (prop == 0x0EL) {  // kEmptyStream
                            // dirs holds the empty-stream bits: true for an entry with no data,
                            // whether it is a directory or an empty file.
                            dirs = r.readBits(n);
                            for (boolean d : dirs) {
                                if (d) {
                                    emptyCount++;
                                }
                            }
                        } else if (prop == 0x0FL) { // kEmptyFile
                            boolean[] all = r.readBits(emptyCount);
                            // j walks every entry and k only the empty-stream ones. For example,
                            // empty-stream bits on entries 1 and 4 with an empty-file vector of
                            // false, true mark entry 4 as an empty file.
                            for (int j = 0, k = 0; j < n; j++) {
                                if (dirs[j]) {
                                    emptyFiles[j] = all[k++];
                                }
                            }
                        } else if (prop == 0x11L) { // kName
                            // A nonzero external flag is refused; names must be stored inline.
                            if (r.readByte() != 0) {
                                throw new IOException("bad 7z");
                            }
                            int pos = r.pos;
                            for (int j = 0; j < n; j++) {
                                int q = pos;
                                // Each name is UTF-16LE ending in a two-byte zero, and the scan
                                // steps two bytes at a time to stay on code-unit boundaries. For
                                // example, a three-character name takes 6 bytes plus the
                                // terminator, so the next name starts 8 bytes later.
                                while (q + 1 < end && !(r.data[q] == 0 && r.data[q + 1] == 0)) {
                                    q += 2;
                                }
                                if (q + 1 >= end) {
                                    throw new IOException("bad 7z");
                                }
                                names[j] = new String(r.data, pos, q - pos, "UTF-16LE");
                                pos = q + 2;
                            }
                        }
                        // Setting pos to end makes the next property start right after this one,
                        // whatever the handler consumed.
                        r.pos = end;
                    }
                } else {
                    throw new IOException("bad 7z");
                }
                id = r.readVarLong();
            }

            // A header without names is refused because the loop below indexes names for every
            // file.
            if (r.trunc || names == null) {
                throw new IOException("The 7z header is damaged or unsupported.");
            }
            break;
        }
        // The folder table and the pack position come from the main streams info.
        folders = main.slots;
        dataOffset = 32 + main.stamp;

        // work out which file names belong to which folder (and where)
        int idx = 0;
        // A folder's packOffset is the sum of the earlier pack sizes, and its packSize is its
        // first pack size. Example: pack sizes 100 and 50 give folder 1 packOffset 100 and
        // packSize 50.
        long extra = 0;
        for (int f = 0; f < main.limit; f++) {
            ArchiveEntry fr = folders[f];
            fr.packOffset = extra;
            fr.packSize = idx < main.count ? main.ids[idx] : 0;
            // idx advances by packStreamCount, so a folder with two pack streams moves the next
            // folder past both sizes.
            for (int j = 0; j < fr.packStreamCount && idx < main.count; j++, idx++) {
                extra += main.ids[idx];
            }
        }
        // fIdx is the current folder, sIdx counts the substreams already used in it, and nIdx
        // indexes the flat list of substream sizes.
        int fIdx = 0, sIdx = 0, nIdx = 0;
        for (int i = 0; i < fileCount; i++) {
            MediaEntry e = new MediaEntry();
            // folderIndex -1 marks an entry with no data, and extract never visits such an entry.
            e.folderIndex = -1;
            e.name = names[i].replace('\\', '/');
            this.files.add(e);
            if (!dirs[i]) {
                // Folders whose substream count (flags) is used up, including folders with zero
                // substreams, are skipped. For example, flags 2 and 1 put the first two data files
                // in folder 0 and the third in folder 1.
                while (fIdx < main.limit && sIdx >= main.flags[fIdx]) {
                    fIdx++;
                    sIdx = 0;
                }
                // If the folders or the sizes run out, the entry keeps folderIndex -1.
                if (fIdx < main.limit && nIdx < main.depth) {
                    e.folderIndex = fIdx;
                    e.size = main.values[nIdx];
                    sIdx++;
                    nIdx++;
                }
            } else {
                // An empty-stream entry is a directory unless its empty-file bit was set.
                e.isDirectory = !emptyFiles[i];
            }
        }
    }

    /**
     * Picks a decoder from the folder's first coder. The copy method returns the raw stream, LZMA
     * takes a 5-byte property block whose bytes 1 to 4 hold the dictionary size little-endian, and
     * LZMA2 takes one dictionary byte. Folders that are not simple, the password-protected id and
     * unknown ids throw IOException.
     */
    public static InputStream createDecoder(ArchiveEntry fr, InputStream raw) throws IOException {
        if (!fr.simple) {
            throw new IOException("This 7z uses a compression method the app cannot read (repack it with LZMA2, the 7-Zip default).");
        }
        long m = fr.methodId;
        if (m == 0x000000L) {
            return raw;
        }
        if (m == 0x030101L && fr.props.length == 5) {
            // A dictionary value with its top bit set is negative as an int and is clamped to
            // Integer.MAX_VALUE.
            int dict = (fr.props[1] & 0xff) | ((fr.props[2] & 0xff) << 8) | ((fr.props[3] & 0xff) << 16) | ((fr.props[4] & 0xff) << 24);
            return new lzma.LzmaInputStream(raw, fr.unpackSize, fr.props[0], dict < 0 ? Integer.MAX_VALUE : dict);
        }
        if (m == 0x21L && fr.props.length == 1 && (fr.props[0] & 0xff) <= 40) {
            int props = fr.props[0] & 0xff;
            // The property byte p gives (2 | p&1) << (p/2 + 11). For example, 24 gives 16 MiB and
            // 25 gives 24 MiB; 38 and up (2 GiB or more) give the maximum, and anything above 40
            // is refused.
            return new lzma.Lzma2InputStream(props >= 38 ? Integer.MAX_VALUE : ((2 | (props & 1)) << (props / 2 + 11)), raw);
        }
        if (m == 0x06F10701L) {
            throw new IOException("This 7z is password protected.");
        }
        throw new IOException("This 7z uses a compression method the app cannot read (repack it with LZMA2, the 7-Zip default).");
    }

    /**
     * Loops because a positional read may return fewer bytes than asked for. Only an end-of-stream
     * result stops it early, with EOFException.
     */
    public static void readFully(FileChannel ch, long off, byte[] buf, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
        while (bb.hasRemaining()) {
            int n = ch.read(bb, off);
            if (n < 0) {
                throw new EOFException("The 7z file is truncated.");
            }
            off += n;
        }
    }

    // parse the packed-streams description into the snapshot / folder table
    public static void readStreamsInfo(BitReader r, ItemSnapshot s) throws IOException {
        // folderCrcs records which folders carry a CRC in the unpack info. A one-substream folder
        // with a folder CRC has no separate substream CRC, which changes how many CRC bits are
        // read in the substreams info.
        boolean[] folderCrcs = null;
        boolean havePack = false;
        int totalOut = 0;
        while (!r.trunc) {
            long id = r.readVarLong();
            if (id == 0) {
                break;
            }
            if (id == 0x06L) {        // kPackInfo: offsets + sizes of the packed stream
                // stamp is the pack position relative to the end of the start header; count and
                // ids hold the number of pack streams and their sizes.
                s.stamp = r.readVarLong();
                int n = (int) r.readVarLong();
                s.count = n;
                if (n < 0 || n > 1_000_000) {
                    throw new IOException("bad 7z");
                }
                s.ids = new long[n];
                while (!r.trunc) {
                    long prop = r.readVarLong();
                    if (prop == 0) {
                        break;
                    }
                    if (prop == 0x09L) { // kSize
                        for (int i = 0; i < s.count; i++) {
                            s.ids[i] = r.readVarLong();
                        }
                    } else if (prop == 0x0AL) { // kCRC: skip
                        // A nonzero first byte means every CRC is defined; otherwise a bit vector
                        // says which are. Each defined CRC is 4 bytes and is skipped unchecked.
                        int n2 = s.count;
                        boolean[] bits;
                        if (r.readByte() != 0) {
                            bits = new boolean[n2];
                            Arrays.fill(bits, true);
                        } else {
                            bits = r.readBits(n2);
                        }
                        for (int t = 0; t < n2; t++) {
                            if (bits[t]) {
                                r.skip(4);
                            }
                        }
                    } else {
                        throw new IOException("bad 7z");
                    }
                }
            } else if (id == 0x07L) { // kUnpackInfo: how each folder is encoded
                // The unpack info must open with the folder id 0x0B and give its folder list
                // inline, with an external flag of 0.
                if (r.readVarLong() != 0x0BL) {
                    throw new IOException("bad 7z");
                }
                int n = (int) r.readVarLong();
                s.limit = n;
                if (n < 0 || n > 1_000_000 || r.readByte() != 0) {
                    throw new IOException("bad 7z");
                }
                s.slots = new ArchiveEntry[s.limit];
                int[] counts = new int[s.limit];
                for (int f = 0; f < s.limit; f++) {
                    ArchiveEntry fr = new ArchiveEntry();
                    fr.props = new byte[0];
                    s.slots[f] = fr;
                    long n3 = r.readVarLong();
                    // A folder may have 1 to 32 coders.
                    if (n3 < 1L || n3 > 32L) {
                        throw new IOException("bad 7z");
                    }
                    int in3 = 0;
                    totalOut = 0; // reuse as the coder output count
                    for (long c = 0; c < n3; c++) {
                        // In the coder flag byte, the low four bits give the id length, 0x10 marks
                        // explicit input and output counts, and 0x20 marks a property block.
                        int b = r.readByte();
                        int l = b & 0xf;
                        long cid = 0;
                        for (int i = 0; i < l; i++) {
                            // The id is read big-endian; for example, bytes 03 01 01 give
                            // 0x030101.
                            cid = (cid << 8) | r.readByte();
                        }
                        int numIn = 1, numOut = 1;
                        if ((b & 0x10) != 0) {
                            numIn = (int) r.readVarLong();
                            numOut = (int) r.readVarLong();
                        }
                        in3 += numIn;
                        totalOut += numOut;
                        if ((b & 0x20) != 0) {
                            long plen = r.readVarLong();
                            // Properties are kept only for the first coder, only up to 16 bytes
                            // and only within the buffer; they are skipped in every case.
                            if (c == 0 && plen <= 16 && plen <= r.limit - r.pos) {
                                fr.props = Arrays.copyOfRange(r.data, r.pos, (int) plen + r.pos);
                            }
                            r.skip(plen);
                        }
                        if (c == 0) {
                            fr.methodId = cid;
                        }
                    }
                    // Each output stream except the last has a bind pair; for example, 3 outputs
                    // mean 2 pairs are read and skipped.
                    int bind = totalOut > 0 ? totalOut - 1 : 0;
                    for (int b = 0; b < bind; b++) {
                        r.readVarLong(); // inIndex
                        r.readVarLong(); // outIndex
                    }
                    // Inputs that are not bound are pack streams; for example, 4 inputs and 2
                    // binds leave 2. When there is more than one, their indices are listed and
                    // skipped.
                    int in2 = in3 - bind;
                    if (in2 > 1) {
                        for (int i = 0; i < in2; i++) {
                            r.readVarLong(); // packed index
                        }
                    }
                    counts[f] = totalOut;
                    fr.packStreamCount = in2;
                    // Only one coder with one input and one output counts as simple, the only kind
                    // createDecoder reads.
                    fr.simple = n3 == 1L && in3 == 1 && totalOut == 1;
                }
                // The unpack sizes follow id 0x0C: one size per coder output, and the last one
                // read becomes the folder's unpackSize.
                if (r.readVarLong() != 0x0CL) {
                    throw new IOException("bad 7z");
                }
                for (int f = 0; f < s.limit; f++) {
                    long last = 0;
                    for (int i = 0; i < counts[f]; i++) {
                        last = r.readVarLong();
                    }
                    s.slots[f].unpackSize = last;
                }
                // Folder CRCs are skipped, but which folders have one is kept for the substream
                // CRC count.
                folderCrcs = new boolean[s.limit];
                while (!r.trunc) {
                    long prop = r.readVarLong();
                    if (prop == 0) {
                        break;
                    }
                    if (prop != 0x0AL) {
                        throw new IOException("bad 7z");
                    }
                    int n2 = s.limit;
                    boolean[] bits;
                    if (r.readByte() != 0) {
                        bits = new boolean[n2];
                        Arrays.fill(bits, true);
                    } else {
                        bits = r.readBits(n2);
                    }
                    for (int f = 0; f < s.limit; f++) {
                        folderCrcs[f] = bits[f];
                        if (bits[f]) {
                            r.skip(4);
                        }
                    }
                }
                // totalOut is reset so that the substreams section can reuse it as a running
                // index.
                totalOut = 0;
                havePack = true;
            } else if (id == 0x08L) { // kSubStreamsInfo
                if (!havePack) {
                    throw new IOException("bad 7z");
                }
                int n = s.limit;
                // Without a substream count, each folder holds one substream.
                s.flags = new int[n];
                for (int f = 0; f < n; f++) {
                    s.flags[f] = 1;
                }
                long prop = r.readVarLong();
                if (prop == 0x0DL) {
                    for (int f = 0; f < s.limit; f++) {
                        s.flags[f] = (int) r.readVarLong();
                    }
                    prop = r.readVarLong();
                }
                int total = 0;
                for (int f = 0; f < s.limit; f++) {
                    total += s.flags[f];
                }
                s.depth = total;
                // values is the flat list of substream sizes across all folders, in folder order.
                s.values = new long[total + 1];
                totalOut = 0;
                for (int f = 0; f < s.limit; f++) {
                    int m = s.flags[f];
                    long last = 0;
                    if (m != 0) {
                        if (prop == 0x09L) {
                            // With kSize, m minus 1 sizes are read per folder. For example,
                            // unpackSize 100, m of 3 and sizes 30 and 50 give 30, 50 and then 20.
                            // Without kSize a folder may hold at most one substream.
                            for (int j = 0; j + 1 < m; j++) {
                                s.values[totalOut + j] = r.readVarLong();
                                last += s.values[totalOut + j];
                            }
                        } else if (m > 1) {
                            throw new IOException("bad 7z");
                        }
                        totalOut += m;
                        // the last substream gets whatever is left of the folder's unpacked size
                        long unpacked = s.slots[f].unpackSize;
                        s.values[totalOut - 1] = unpacked >= last ? unpacked - last : 0L;
                    }
                }
                // If kSize was read, the next id still has to be read; otherwise prop already
                // holds an unconsumed id.
                boolean readNext = prop == 0x09L;
                for (;;) {
                    if (readNext) {
                        prop = r.readVarLong();
                        readNext = false;
                    }
                    if (r.trunc || prop == 0) {
                        break;
                    }
                    if (prop != 0x0AL) {
                        throw new IOException("bad 7z");
                    }
                    int n2 = 0;
                    // The CRC vector covers every substream except the single substream of a
                    // folder that already has a folder CRC. For example, flags 1 and 2 with a CRC
                    // on folder 0 count 2 entries.
                    for (int q = 0; q < s.limit; q++) {
                        int g = s.flags[q];
                        if (g != 1 || folderCrcs == null || !folderCrcs[q]) {
                            n2 += g;
                        }
                    }
                    boolean[] bits;
                    if (r.readByte() != 0) {
                        bits = new boolean[n2];
                        Arrays.fill(bits, true);
                    } else {
                        bits = r.readBits(n2);
                    }
                    for (int q = 0; q < n2; q++) {
                        if (bits[q]) {
                            r.skip(4);
                        }
                    }
                    readNext = true;
                }
                // changed tells the end of the method that substream tables were already built
                // here.
                s.changed = true;
            } else {
                throw new IOException("bad 7z");
            }
        }
        // Without substreams info, each folder is one substream whose size is the folder's
        // unpacked size.
        if (!s.changed && s.slots != null) {
            s.flags = new int[s.limit];
            s.values = new long[s.limit + 1];
            for (int f = 0; f < s.limit; f++) {
                s.flags[f] = 1;
                s.values[f] = s.slots[f].unpackSize;
            }
            s.depth = s.limit;
        }
        // A section cut short by r.trunc is reported as damaged.
        if (r.trunc) {
            throw new IOException("bad 7z");
        }
    }

    /**
     * Which folders hold something we want: extract those folders up to the last requested file.
     */
    public final void extract(boolean[] chosen, StreamOpener opener, ProgressListener progress, long total) throws IOException {
        // done counts only bytes written for chosen files and is reported against the caller's
        // total after each write.
        long done = 0;

        for (int f = 0; f < folders.length; f++) {
            // the members of this folder (in file order), and where the last wanted, non-empty
            // file sits inside that list
            java.util.ArrayList<Integer> members = new java.util.ArrayList<>();
            int lastWanted = -1;
            // Members are gathered in file order, which is the order of their data in the folder's
            // decoded stream. A chosen file of size 0 does not count as wanted.
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).folderIndex == f) {
                    members.add(i);
                    if (chosen[i] && files.get(i).size > 0) {
                        lastWanted = members.size() - 1;
                    }
                }
            }
            // Folders with nothing wanted are not decoded at all.
            if (lastWanted < 0) {
                continue;
            }

            // only this folder's slice of the archive is needed -- stream just these bytes through
            // the decoder from the archive's file channel
            ArchiveEntry fr = folders[f];
            long start = dataOffset + fr.packOffset;
            long folderLength = fr.packSize;
            FileChannel chan = channel;
            FileChannelInputStream chanIn = new FileChannelInputStream(chan, start, folderLength);
            BufferedInputStream buff = new BufferedInputStream(chanIn, 1 << 20);
            try (InputStream decoded = createDecoder(fr, buff)) {
                byte[] buf = new byte[256 * 1024];
                // Earlier files must still be decoded to reach later ones, so unwanted members are
                // read and discarded. Decoding of the folder stops after lastWanted.
                for (int m = 0; m <= lastWanted; m++) {
                    int packed = members.get(m);
                    MediaEntry e = files.get(packed);
                    OutputStream dst = null;
                    if (chosen[packed]) {
                        // The opener receives the entry's index in files.
                        dst = opener.openStream(packed);
                    }
                    try {
                        long left = e.size;
                        while (left > 0) {
                            // Each read takes at most 256 KiB or what remains of the entry.
                            int k = decoded.read(buf, 0, (int) Math.min(buf.length, left));
                            // Reaching the end of the stream before the entry's size is read out
                            // means the data was cut short.
                            if (k < 0) {
                                throw new EOFException("The 7z file is truncated or damaged.");
                            }
                            if (dst != null) {
                                dst.write(buf, 0, k);
                                done += k;
                                progress.onProgress(done, total);
                            }
                            left -= k;
                        }
                    } finally {
                        // Each opened output is closed even when decoding throws.
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first six bytes, the 7z signature, are compared; the bytes after them are not
     * checked.
     */
    public static boolean isSignatureHeader(byte[] head) {
        return head.length >= 6
                && head[0] == '7' && head[1] == 'z'
                && head[2] == (byte) 0xBC && head[3] == (byte) 0xAF
                && head[4] == 0x27 && head[5] == 0x1C;
    }
}

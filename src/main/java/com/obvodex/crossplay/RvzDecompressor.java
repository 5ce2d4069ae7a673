/*
 * Reads header fields of RVZ and WIA disc images and turns each stored chunk back into raw bytes.
 * The static helpers decode big-endian integers, check the four-byte magic and fill a buffer from
 * a FileChannel at an absolute position. The instance holds per-image state: the compression
 * properties from the image header and arrays describing raw data and groups. decompress
 * dispatches on a compression type code: stored, purge, bzip2, LZMA and LZMA2 data are handled
 * inline or through stream libraries, and Zstandard data goes to a frame decoder in this class.
 * Callers must set propsBuffer and propsLength before asking for LZMA or LZMA2, because both cases
 * read them.
 */
package com.obvodex.crossplay;

import lzma.Lzma2InputStream;
import lzma.LzmaInputStream;
import org.apache.tools.bzip2.CBZip2InputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Helpers for reading RVZ and WIA images and decompressing their chunk data.
 */
public final class RvzDecompressor {
    /**
     * Compression type codes as passed to decompress; any other value makes decompress throw an
     * IOException.
     */
    private static final int COMPRESSION_NONE = 0;
    private static final int COMPRESSION_PURGE = 1;
    private static final int COMPRESSION_BZIP = 2;
    private static final int COMPRESSION_LZMA = 3;
    private static final int COMPRESSION_LZMA2 = 4;
    private static final int COMPRESSION_ZSTD = 5;

    /**
     * LZMA reads five bytes from here (a settings byte, then a little-endian dictionary size) and
     * LZMA2 reads only the first byte.
     */
    public final byte[] propsBuffer = new byte[7];
    public final byte[] discHeader = new byte[128];
    public final boolean isRvz;
    /**
     * Count of valid bytes in propsBuffer; LZMA requires exactly 5 and LZMA2 exactly 1, otherwise
     * decompress throws.
     */
    public int propsLength;
    public int compressionType;
    public long isoFileSize;
    public long[] rawDataSizes;
    public int chunkSize;
    public long[] rawDataOffsets;
    public int[] groupIndices;
    public int[] groupCounts;
    public int[] groupOffsets;
    public int[] groupSizes;
    public int[] packedSizes;

    public RvzDecompressor(boolean isRvz) {
        this.isRvz = isRvz;
    }

    /**
     * Decodes four bytes at offset as a big-endian int, masking each byte so sign extension does
     * not spill into higher bits; e.g. bytes 00 00 01 02 give 258. A first byte of 0x80 or more
     * makes the result negative.
     */
    public static int readInt(int offset, byte[] value) {
        return (value[offset] & 0xFF) << 24
                | (value[offset + 1] & 0xFF) << 16
                | (value[offset + 2] & 0xFF) << 8
                | (value[offset + 3] & 0xFF);
    }

    /**
     * Joins two big-endian ints into a 64-bit value; the 0xFFFFFFFFL masks stop the sign of the
     * lower half from filling the upper 32 bits.
     */
    public static long readLong(int offset, byte[] value) {
        return ((long) readInt(offset, value) & 0xFFFFFFFFL) << 32
                | ((long) readInt(offset + 4, value) & 0xFFFFFFFFL);
    }

    /**
     * Accepts R V Z or W I A followed by a fourth byte of 1; the length test comes first, so
     * arrays shorter than four bytes return false instead of throwing.
     */
    public static boolean isValidMagic(byte[] magic) {
        return magic.length >= 4
                && (magic[0] == 'R' && magic[1] == 'V' && magic[2] == 'Z'
                || magic[0] == 'W' && magic[1] == 'I' && magic[2] == 'A')
                && magic[3] == 1;
    }

    /**
     * Fills the first length bytes of value using positional reads, which leave the channel's own
     * position unchanged. A read may return fewer bytes than asked, so the loop advances position
     * by each count until the buffer is full; a -1 before then means the file ended early and
     * raises EOFException.
     */
    public static void readAt(FileChannel channel, long offset, byte[] value, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(value, 0, length);
        long position = offset;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            if (read < 0) throw new EOFException("The RVZ file is truncated.");
            position += read;
        }
    }

    /**
     * Decodes srcLen bytes of src into dst and returns the number of bytes produced. Stored and
     * purge data always report dstLen; the bzip2, LZMA and LZMA2 loops and the Zstandard decoder
     * stop when their data ends, so they can return less than dstLen.
     */
    public final int decompress(int type, byte[] src, int srcLen, byte[] dst, int dstLen) throws IOException {
        switch (type) {
            case COMPRESSION_NONE:
                // Stored data must cover the whole output; only the first dstLen bytes are copied
                // and any extra source bytes are ignored.
                if (srcLen < dstLen) throw new IOException("short");
                System.arraycopy(src, 0, dst, 0, dstLen);
                return dstLen;
            case COMPRESSION_PURGE: {
                // The last 20 bytes of purge data are kept out of the segment walk and never
                // copied into dst.
                final int randomSize = 20;
                if (srcLen < randomSize) throw new IOException("bad purge data");
                int srcOffset = 0;
                int dstOffset = 0;
                int srcEnd = srcLen - randomSize;
                // Each segment is an 8-byte header (big-endian output offset, then size) followed
                // by size data bytes; gaps between segments and the tail after the last one are
                // zero-filled. Example: with dstLen 16 and one segment at offset 4 of size 3,
                // bytes 0-3 are zeroed, 4-6 come from src, and 7-15 are zeroed after the loop.
                while (srcOffset + 8 <= srcEnd) {
                    final int offset = readInt(srcOffset, src);
                    srcOffset += 4;
                    final int size = readInt(srcOffset, src);
                    // Segments must come in ascending, non-overlapping order and end within
                    // dstLen; a negative offset fails because dstOffset starts at 0, and the long
                    // casts keep a huge size from wrapping.
                    if (offset < dstOffset || (long) offset + (long) size > (long) dstLen) {
                        throw new IOException("bad purge data");
                    }
                    srcOffset += 4;
                    // The segment data must end before the excluded 20-byte tail.
                    if (srcOffset + size > srcEnd) throw new IOException("bad purge data");
                    Arrays.fill(dst, dstOffset, offset, (byte) 0);
                    System.arraycopy(src, srcOffset, dst, offset, size);
                    dstOffset = offset + size;
                    srcOffset += size;
                }
                Arrays.fill(dst, dstOffset, dstLen, (byte) 0);
                return dstLen;
            }
            case COMPRESSION_BZIP:
                // The data carries the two-byte BZ signature, which is checked here and then
                // skipped, because the stream is handed only the bytes after it.
                if (srcLen < 4 || src[0] != 'B' || src[1] != 'Z') throw new IOException("bad bzip2 data");
                try (CBZip2InputStream stream = new CBZip2InputStream(new ByteArrayInputStream(src, 2, srcLen - 2))) {
                    int filled = 0;
                    // A read can return fewer bytes than requested, so the loop keeps reading
                    // until dstLen bytes arrive or the stream reports no more data; the LZMA and
                    // LZMA2 cases use the same loop.
                    while (filled < dstLen) {
                        int read = stream.read(dst, filled, dstLen - filled);
                        if (read <= 0) break;
                        filled += read;
                    }
                    return filled;
                }
            case COMPRESSION_LZMA: {
                if (propsLength != 5) throw new IOException("bad lzma properties");
                // The four bytes after the settings byte are a little-endian dictionary size; a
                // size with the top bit set reads as negative here and is replaced by
                // Integer.MAX_VALUE below.
                int dictSize = (propsBuffer[1] & 0xFF)
                        | (propsBuffer[2] & 0xFF) << 8
                        | (propsBuffer[3] & 0xFF) << 16
                        | (propsBuffer[4] & 0xFF) << 24;
                try (LzmaInputStream stream = new LzmaInputStream(
                        new ByteArrayInputStream(src, 0, srcLen), -1L, propsBuffer[0], dictSize < 0 ? Integer.MAX_VALUE : dictSize)) {
                    int filled = 0;
                    while (filled < dstLen) {
                        int read = stream.read(dst, filled, dstLen - filled);
                        if (read <= 0) break;
                        filled += read;
                    }
                    return filled;
                }
            }
            case COMPRESSION_LZMA2: {
                if (propsLength != 1) throw new IOException("bad lzma2 properties");
                int prop = propsBuffer[0] & 0xFF;
                // Property values above 40 are outside the LZMA2 dictionary encoding and are
                // rejected.
                if (prop > 40) throw new IOException("bad lzma2 properties");
                // The dictionary size is 2 or 3 (taken from the low bit) shifted left by prop/2 +
                // 11, and 40 maps to the largest int. Example: prop 18 gives 2 << 20 = 2 MiB and
                // prop 19 gives 3 << 20 = 3 MiB.
                int dictSize = prop == 40 ? Integer.MAX_VALUE : (2 | (prop & 1)) << ((prop / 2) + 11);
                try (Lzma2InputStream stream = new Lzma2InputStream(dictSize, new ByteArrayInputStream(src, 0, srcLen))) {
                    int filled = 0;
                    while (filled < dstLen) {
                        int read = stream.read(dst, filled, dstLen - filled);
                        if (read <= 0) break;
                        filled += read;
                    }
                    return filled;
                }
            }
            case COMPRESSION_ZSTD:
                return zstdDecompress(src, srcLen, dst, dstLen);
            default:
                throw new IOException("unsupported compression");
        }
    }

    /**
     * Decodes a run of Zstandard frames from src into dst and returns the number of bytes written.
     * Skippable frames are jumped over. For each regular frame, the header is parsed only to find
     * where the blocks start, and blocks are then decoded until one carries the last-block flag.
     * Huffman and FSE tables and the three recent offsets are local to a frame, so repeat modes
     * can reuse tables from an earlier block of the same frame but not from a previous frame.
     */
    private int zstdDecompress(byte[] src, int srcLen, byte[] dst, int dstLen) throws IOException {
        int src_ptr = 0;
        int dst_ptr = 0;
        while (src_ptr < srcLen) {
            if (srcLen - src_ptr < 4) throw new IOException("zstd: truncated");
            // Frame magic numbers are stored little-endian.
            long skip_magic = src[src_ptr] & 0xFF
                    | (long) (src[src_ptr + 1] & 0xFF) << 8
                    | (long) (src[src_ptr + 2] & 0xFF) << 16
                    | (long) (src[src_ptr + 3] & 0xFF) << 24;
            // Skippable frames use magics 0x184D2A50 through 0x184D2A5F, so the low nibble is
            // masked off; the next four bytes give the payload length to jump over.
            if ((skip_magic & 0xFFFFFFF0L) == 0x184D2A50L) {  // Skippable frame
                if (srcLen - src_ptr < 8) throw new IOException("zstd: truncated");
                int skip_size = (src[src_ptr + 4] & 0xFF)
                        | (src[src_ptr + 5] & 0xFF) << 8
                        | (src[src_ptr + 6] & 0xFF) << 16
                        | (src[src_ptr + 7] & 0xFF) << 24;
                // A length with the top bit set reads as negative, and a length running past the
                // end of src is rejected before src_ptr moves.
                if (skip_size < 0 || skip_size > srcLen - src_ptr - 8) throw new IOException("zstd: truncated");
                src_ptr += skip_size + 8;
                continue;
            }
            if (skip_magic != 0xFD2FB528L) throw new IOException("zstd: not a zstd frame");  // Zstandard frame
            int p = src_ptr + 4;
            // Frame header descriptor: bits 7-6 pick the content-size field width, bit 5 marks a
            // single-segment frame with no window descriptor, bit 2 adds a 4-byte checksum after
            // the last block, and bits 1-0 give the dictionary ID width.
            byte fhd = src[p++];
            int fcs_field_size = (fhd & 0xFF) >> 6;
            boolean single_segment = (fhd & 0x20) != 0;
            boolean has_checksum = (fhd & 0x04) != 0;
            int dictionary_id_flag = fhd & 0x03;
            if (!single_segment) p++;  // Window_Descriptor

            int dictionary_id_size;
            switch (dictionary_id_flag) {
                case 1: dictionary_id_size = 1; break;
                case 2: dictionary_id_size = 2; break;
                case 3: dictionary_id_size = 4; break;
                default: dictionary_id_size = 0; break;
            }
            p += dictionary_id_size;

            int fcs_size;
            switch (fcs_field_size) {
                case 1: fcs_size = 2; break;
                case 2: fcs_size = 4; break;
                case 3: fcs_size = 8; break;
                // With field code 0 the content size takes one byte only in single-segment frames.
                // Example: fhd 0x20 skips one size byte and no window byte, while fhd 0x00 skips
                // the window byte and no size.
                default: fcs_size = single_segment ? 1 : 0; break;
            }
            p += fcs_size;

            IntTablePair huff_table = null;
            FseTable ll_table = null, of_table = null, ml_table = null;
            // Starting repeat offsets set by the Zstandard format, reset for each frame.
            int[] recent_offset = {1, 4, 8};

            boolean last_block;
            do {
                if (p + 3 > srcLen) throw new IOException("zstd: truncated block header");
                // Three-byte little-endian block header: bit 0 is the last-block flag, bits 1-2
                // the type, and the upper 21 bits the size. Example: bytes 21 00 00 give 33, so
                // this is the last block, of type 0 (raw), with size 4.
                int header = (src[p] & 0xFF) | (src[p + 1] & 0xFF) << 8 | (src[p + 2] & 0xFF) << 16;
                p += 3;
                last_block = (header & 1) != 0;
                int block_type = (header >> 1) & 3;
                int block_size = header >> 3;

                if (block_type == 0) {
                    // Raw block
                    if (p + block_size > srcLen || dst_ptr + block_size > dstLen) throw new IOException("zstd: truncated block");
                    System.arraycopy(src, p, dst, dst_ptr, block_size);
                    dst_ptr += block_size;
                    p += block_size;
                } else if (block_type == 1) {
                    // RLE block
                    if (p + 1 > srcLen || dst_ptr + block_size > dstLen) throw new IOException("zstd: truncated block");
                    // An RLE block stores one byte repeated block_size times, so exactly one
                    // source byte is consumed.
                    Arrays.fill(dst, dst_ptr, dst_ptr + block_size, src[p++]);
                    dst_ptr += block_size;
                } else if (block_type == 2) {
                    // Compressed block
                    if (p + block_size > srcLen) throw new IOException("zstd: truncated block");
                    // block_end bounds the reads of the literals and sequences sections that
                    // follow.
                    int block_end = p + block_size;

                    // Literals
                    int lhd = src[p] & 0xFF;
                    int literals_type = lhd & 3;
                    int size_format = (lhd >> 2) & 3;
                    int regenerated_size, regen_header_len;
                    byte[] literals;
                    if (literals_type < 2) {
                        // Raw_Literals_Block or RLE_Literals_Block
                        if (size_format == 0 || size_format == 2) {
                            regenerated_size = lhd >> 3;
                            regen_header_len = 1;
                        } else if (size_format == 1) {
                            regenerated_size = ((lhd | (src[p + 1] & 0xFF) << 8) >> 4);
                            regen_header_len = 2;
                        } else {
                            regenerated_size = ((lhd | (src[p + 1] & 0xFF) << 8 | (src[p + 2] & 0xFF) << 16) >> 4);
                            regen_header_len = 3;
                        }
                        literals = new byte[regenerated_size];
                        if (literals_type == 0) {
                            // Raw_Literals_Block
                            if (p + regen_header_len + regenerated_size > block_end) throw new IOException("zstd: truncated literals");
                            System.arraycopy(src, p + regen_header_len, literals, 0, regenerated_size);
                            // The header length is grown to cover the payload, so the single
                            // advance of p below skips both the header and the literals.
                            regen_header_len += regenerated_size;
                        } else {
                            // RLE_Literals_Block
                            if (p + regen_header_len + 1 > block_end) throw new IOException("zstd: truncated literals");
                            Arrays.fill(literals, src[p + regen_header_len]);
                            ++regen_header_len;
                        }
                        p += regen_header_len;
                    } else {
                        // Compressed_Literals_Block
                        int compressed_size, literal_streams_len, streams;
                        // For compressed literals, the regenerated and compressed sizes follow the
                        // first four header bits: formats 0 and 1 use 10 bits each over 3 bytes
                        // (one stream and four streams), format 2 uses 14 bits each over 4 bytes,
                        // and format 3 uses 18 bits each over 5 bytes.
                        if (size_format == 0) {
                            streams = 1;
                            literal_streams_len = 3;
                            long u = (lhd | (src[p + 1] & 0xFF) << 8 | (long) (src[p + 2] & 0xFF) << 16) >> 4;
                            compressed_size = (int) (u >> 10 & 0x3FF);
                            regenerated_size = (int) (u & 0x3FF);
                        } else if (size_format == 1) {
                            streams = 4;
                            literal_streams_len = 3;
                            long u = (lhd | (src[p + 1] & 0xFF) << 8 | (long) (src[p + 2] & 0xFF) << 16) >> 4;
                            compressed_size = (int) (u >> 10 & 0x3FF);
                            regenerated_size = (int) (u & 0x3FF);
                        } else if (size_format == 2) {
                            streams = 4;
                            literal_streams_len = 4;
                            long u = (lhd | (src[p + 1] & 0xFF) << 8 | (long) (src[p + 2] & 0xFF) << 16
                                    | (long) (src[p + 3] & 0xFF) << 24) >> 4;
                            compressed_size = (int) (u >> 14 & 0x3FFF);
                            regenerated_size = (int) (u & 0x3FFF);
                        } else {
                            streams = 4;
                            literal_streams_len = 5;
                            long u = (lhd | (src[p + 1] & 0xFF) << 8 | (long) (src[p + 2] & 0xFF) << 16
                                    | (long) (src[p + 3] & 0xFF) << 24 | (long) (src[p + 4] & 0xFF) << 32) >> 4;
                            compressed_size = (int) (u >> 18 & 0x3FFFF);
                            regenerated_size = (int) (u & 0x3FFFF);
                        }

                        int first_size_byte = p + literal_streams_len;
                        // compressed_size counts the Huffman tree description plus the streams,
                        // measured from the end of the literals header.
                        int literals_end = first_size_byte + compressed_size;
                        if (literals_end > block_end) throw new IOException("zstd: truncated literals");

                        if (literals_type == 2) {
                            // Huffman_Compressed_Literals_Block
                            int weights = src[first_size_byte] & 0xFF;
                            int[] values = new int[256];
                            int weight_count;
                            if (weights < 128) {
                                int sub_len = weights + 1;
                                if (first_size_byte + sub_len > literals_end || weights == 0) throw new IOException("zstd: truncated");
                                int[] accuracy_log = new int[1];
                                int[] dist = new int[13];
                                // The weights use an FSE table over symbols 0-12 with accuracy log
                                // at most 6; dist_len is the number of bytes the distribution
                                // took, and the rest of the sub-block is the weight bitstream.
                                int dist_len = LaunchConfig.decodeFseDistribution(src, first_size_byte + 1, weights, dist, 12, accuracy_log, 6);
                                FseTable dist_table = LaunchConfig.buildFseTable(dist, 13, accuracy_log[0]);
                                ZstdBitReader bit_reader = new ZstdBitReader(src, first_size_byte + 1 + dist_len, weights - dist_len);
                                int dist_i1 = (int) bit_reader.readBitsAndAdvance(dist_table.tableLog);
                                int dist_i2 = (int) bit_reader.readBitsAndAdvance(dist_table.tableLog);
                                weight_count = 0;
                                // Two interleaved FSE states decode the weights until the stream runs out
                                while (true) {
                                    if (weight_count >= 255) throw new IOException("zstd: bad Huffman weights");
                                    values[weight_count++] = dist_table.symbols[dist_i1];
                                    dist_i1 = dist_table.baseValues[dist_i1] + (int) bit_reader.readBitsAndAdvance(dist_table.numBits[dist_i1]);
                                    // A negative bitPosition means the bitstream is used up; the
                                    // other state still holds one symbol, which is emitted before
                                    // stopping.
                                    if (bit_reader.bitPosition < 0L) {
                                        values[weight_count++] = dist_table.symbols[dist_i2];
                                        break;
                                    }
                                    if (weight_count >= 255) throw new IOException("zstd: bad Huffman weights");
                                    values[weight_count++] = dist_table.symbols[dist_i2];
                                    dist_i2 = dist_table.baseValues[dist_i2] + (int) bit_reader.readBitsAndAdvance(dist_table.numBits[dist_i2]);
                                    if (bit_reader.bitPosition < 0L) {
                                        values[weight_count++] = dist_table.symbols[dist_i1];
                                        break;
                                    }
                                }
                                first_size_byte += sub_len;
                            } else {
                                weight_count = weights - 127;
                                // sub_len is the header byte plus the nibble bytes rounded up, so
                                // 5 weights need 1 + 3 = 4 bytes.
                                int sub_len = (weight_count + 1) / 2 + 1;
                                if (first_size_byte + sub_len > literals_end) throw new IOException("zstd: truncated");
                                for (int i = 0; i < weight_count; ++i) {
                                    // Even indexes take the high nibble and odd indexes the low
                                    // nibble of each byte after the header; e.g. byte 0x53 gives
                                    // weights 5 then 3.
                                    values[i] = (i & 1) == 0 ? (src[first_size_byte + 1 + i / 2] & 0xFF) >> 4 : src[first_size_byte + 1 + i / 2] & 15;
                                }
                                first_size_byte += sub_len;
                            }
                            // A weight w above zero contributes 2^(w-1), and the weight of the
                            // final symbol is implied by the gap to the next power of two.
                            // Example: weights 2,1 sum to 3, max_bits is 2, the gap to 4 is 1, so
                            // weight 1 is appended; weights 2,2,1 sum to 5 and leave a gap of 3,
                            // which is not a power of two and is rejected.
                            long weight_sum = 0;
                            for (int i = 0; i < weight_count; ++i) {
                                if (values[i] > 0) weight_sum += 1L << (values[i] - 1);
                            }
                            if (weight_sum == 0) throw new IOException("zstd: bad Huffman weights");
                            int leading_zeros = Integer.numberOfLeadingZeros((int) weight_sum);
                            int max_bits = 32 - leading_zeros;
                            long next_power_of_two = 1L << max_bits;
                            long rest_weight = next_power_of_two - weight_sum;
                            if (rest_weight == 0 || (rest_weight & (rest_weight - 1)) != 0) throw new IOException("zstd: bad Huffman weights");
                            values[weight_count++] = 32 - Integer.numberOfLeadingZeros((int) rest_weight);
                            if (max_bits > 12) throw new IOException("zstd: Huffman table too large");
                            // The decode table has 2^max_bits slots. Symbols are placed by
                            // increasing weight and, within one weight, by increasing index; each
                            // symbol of weight w fills 2^(w-1) slots, and values holds its code
                            // length max_bits + 1 - w. Example: for weights 2,1,1 symbols 1 and 2
                            // take slots 0 and 1 with length 2, and symbol 0 takes slots 2-3 with
                            // length 1.
                            huff_table = new IntTablePair();
                            huff_table.size = max_bits;
                            huff_table.keys = new int[1 << max_bits];
                            huff_table.values = new int[1 << max_bits];
                            int value_index = 0;
                            for (int i = 1; i <= max_bits; ++i) {
                                for (int j = 0; j < weight_count; ++j) {
                                    if (values[j] == i) {
                                        int out_end = value_index + (1 << i - 1);
                                        if (out_end > 1 << max_bits) throw new IOException("zstd: bad Huffman table");
                                        while (value_index < out_end) {
                                            huff_table.keys[value_index] = j;
                                            huff_table.values[value_index++] = 33 - leading_zeros - i;
                                        }
                                    }
                                }
                            }
                        } else if (huff_table == null) {
                            // Type 3 literals need a Huffman table from an earlier block of this
                            // frame.
                            throw new IOException("zstd: missing Huffman table");
                        }

                        literals = new byte[regenerated_size];
                        if (streams == 1) {
                            // Single Huffman stream
                            LaunchConfig.decodeHuffmanStream(huff_table, src, first_size_byte, literals_end - first_size_byte,
                                    literals, 0, regenerated_size);
                        } else {
                            // 4 Huffman streams
                            if (literals_end - first_size_byte < 6) throw new IOException("zstd: truncated literals");
                            // Four-stream literals begin with a 6-byte jump table of three
                            // little-endian 16-bit stream sizes; the fourth stream takes whatever
                            // remains of the compressed size.
                            int stream_size1 = (src[first_size_byte] & 0xFF) | (src[first_size_byte + 1] & 0xFF) << 8;
                            int stream_size2 = (src[first_size_byte + 2] & 0xFF) | (src[first_size_byte + 3] & 0xFF) << 8;
                            int stream_size3 = (src[first_size_byte + 4] & 0xFF) | (src[first_size_byte + 5] & 0xFF) << 8;
                            int stream_size4 = literals_end - first_size_byte - 6 - stream_size1 - stream_size2 - stream_size3;
                            if (stream_size4 < 1) throw new IOException("zstd: bad literal streams");
                            // Each of the first three streams regenerates ceil(regenerated_size /
                            // 4) bytes and the fourth the rest; e.g. 10 literals split as 3, 3, 3
                            // and 1.
                            int total_stream_size = (regenerated_size + 3) / 4;
                            int last_stream_offset = total_stream_size * 3;
                            int[] destination_strides = new int[]{total_stream_size, total_stream_size, total_stream_size,
                                    regenerated_size - last_stream_offset};
                            if (destination_strides[3] < 0) throw new IOException("zstd: bad literal size");
                            first_size_byte += 6;
                            LaunchConfig.decodeHuffmanStream(huff_table, src, first_size_byte, stream_size1, literals, 0, destination_strides[0]);
                            first_size_byte += stream_size1;
                            LaunchConfig.decodeHuffmanStream(huff_table, src, first_size_byte, stream_size2, literals, total_stream_size,
                                    destination_strides[1]);
                            first_size_byte += stream_size2;
                            LaunchConfig.decodeHuffmanStream(huff_table, src, first_size_byte, stream_size3, literals, total_stream_size * 2,
                                    destination_strides[2]);
                            LaunchConfig.decodeHuffmanStream(huff_table, src, first_size_byte + stream_size3, stream_size4, literals,
                                    last_stream_offset, destination_strides[3]);
                        }
                        // p moves to the end of the whole literals section, however many bytes the
                        // Huffman decoding consumed.
                        p = literals_end;
                    }

                    if (p >= block_end) throw new IOException("zstd: truncated block");
                    // Sequences
                    int seq_count = src[p++] & 0xFF;
                    if (seq_count >= 128) {
                        if (seq_count < 255) {
                            seq_count = ((seq_count - 128) << 8) + (src[p++] & 0xFF);
                        } else {
                            seq_count = (src[p] & 0xFF) + ((src[p + 1] & 0xFF) << 8) + 32512;
                            p += 2;
                        }
                    }
                    // A block with no sequences outputs just its literals.
                    if (seq_count == 0) {
                        if (dstLen - dst_ptr < literals.length || dst.length - dst_ptr < literals.length) {
                            throw new IOException("zstd: output too small");
                        }
                        System.arraycopy(literals, 0, dst, dst_ptr, literals.length);
                        dst_ptr += literals.length;
                        p = block_end;
                        continue;
                    }

                    // Mode byte: bits 7-6 are for literal lengths, 5-4 for offsets and 3-2 for
                    // match lengths; each is 0 predefined, 1 RLE, 2 FSE-compressed or 3 repeat
                    // previous table.
                    int symbol_compression_modes = src[p++] & 0xFF;
                    int[] accuracy_log = new int[1];
                    int[] distribution = new int[64];
                    int[] symbols;
                    // Tables are resolved in the fixed order literal lengths, offsets, match
                    // lengths, because their descriptions follow one another in the block and p
                    // moves through them in that order.
                    for (int i = 0, max_symbol, max_accuracy_log, initial_accuracy_log,
                            compressed_mode; i < 3; ++i) {
                        switch (i) {
                            case 0:
                                compressed_mode = symbol_compression_modes >> 6 & 3;
                                symbols = LaunchConfig.defaultLitLenDist;
                                max_symbol = 35;
                                max_accuracy_log = 9;
                                initial_accuracy_log = 6;
                                break;
                            case 1:
                                compressed_mode = symbol_compression_modes >> 4 & 3;
                                symbols = LaunchConfig.defaultOffsetDist;
                                max_symbol = 31;
                                max_accuracy_log = 8;
                                initial_accuracy_log = 5;
                                break;
                            default:
                                compressed_mode = symbol_compression_modes >> 2 & 3;
                                symbols = LaunchConfig.defaultMatchLenDist;
                                max_symbol = 52;
                                max_accuracy_log = 9;
                                initial_accuracy_log = 6;
                                break;
                        }
                        FseTable new_table;
                        if (compressed_mode == 0) {
                            // Predefined_Mode
                            try {
                                new_table = LaunchConfig.buildFseTable(symbols, symbols.length, initial_accuracy_log);
                            } catch (IOException e) {
                                // Predefined tables are built from fixed distributions rather than
                                // from src, so a failure here surfaces as an unchecked
                                // IllegalStateException instead of an IOException.
                                throw new IllegalStateException(e);
                            }
                        } else if (compressed_mode == 1) {
                            // RLE_Mode
                            new_table = new FseTable();
                            // A one-entry table with zero-bit transitions: the state stays at
                            // entry 0, so every sequence gets the single symbol read from src.
                            new_table.tableLog = 0;
                            new_table.symbols = new int[1];
                            new_table.numBits = new int[1];
                            new_table.baseValues = new int[1];
                            new_table.symbols[0] = src[p++] & 0xFF;
                        } else if (compressed_mode == 2) {
                            // FSE_Compressed_Mode
                            Arrays.fill(distribution, 0);
                            // The distribution is read from the block, and p advances by the byte
                            // count the decoder returns.
                            p += LaunchConfig.decodeFseDistribution(src, p, block_end - p, distribution, max_symbol,
                                    accuracy_log, max_accuracy_log);
                            new_table = LaunchConfig.buildFseTable(distribution, max_symbol + 1, accuracy_log[0]);
                        } else if (i == 0 && ll_table != null) {
                            // Repeat_Mode
                            new_table = ll_table;
                        } else if (i == 1 && of_table != null) {
                            // Repeat_Mode
                            new_table = of_table;
                        } else if (i == 2 && ml_table != null) {
                            // Repeat_Mode
                            new_table = ml_table;
                        } else {
                            throw new IOException("zstd: missing table");
                        }
                        // The table is kept so that a later block in the frame can reuse it in
                        // repeat mode.
                        if (i == 0) {
                            ll_table = new_table;
                        } else if (i == 1) {
                            of_table = new_table;
                        } else {
                            ml_table = new_table;
                        }
                    }
                    // The sequence bitstream fills the rest of the block. Initial states are read
                    // for literal lengths, offsets and match lengths in that order; for each
                    // sequence, extra bits are read for offset, then match length, then literal
                    // length, and states are updated as literal length, match length, offset.
                    // Changing any of these orders desynchronizes the bitstream.
                    ZstdBitReader bit_reader = new ZstdBitReader(src, p, block_end - p);
                    int seq_i1 = (int) bit_reader.readBitsAndAdvance(ll_table.tableLog);
                    int seq_i2 = (int) bit_reader.readBitsAndAdvance(of_table.tableLog);
                    int seq_i3 = (int) bit_reader.readBitsAndAdvance(ml_table.tableLog);
                    int literal_index = 0;
                    for (int i = 0; i < seq_count; ++i) {
                        int offset_code = of_table.symbols[seq_i2];
                        int match_len_code = ml_table.symbols[seq_i3];
                        int literal_len_bit = ll_table.symbols[seq_i1];
                        long offset;
                        int literal_len, match_len;
                        // Codes beyond the ranges of the base tables are rejected before they
                        // index them.
                        if (offset_code > 31 || literal_len_bit > 35 || match_len_code > 52) {
                            throw new IOException("zstd: bad sequence code");
                        }
                        // The offset value is 2^code plus code extra bits; values 1-3 are repeat
                        // codes, and larger values are a real distance plus 3. Example: code 5
                        // with extra bits 7 gives 39, which is a distance of 36.
                        offset = bit_reader.readBitsAndAdvance(offset_code) + (1L << offset_code);
                        match_len = LaunchConfig.matchLenBase[match_len_code]
                                + (int) bit_reader.readBitsAndAdvance(LaunchConfig.matchLenExtraBits[match_len_code]);
                        literal_len = LaunchConfig.litLenBase[literal_len_bit]
                                + (int) bit_reader.readBitsAndAdvance(LaunchConfig.litLenExtraBits[literal_len_bit]);
                        // A new distance pushes the older recent offsets down one place.
                        if (offset > 3) {
                            offset = offset - 3;
                            recent_offset[2] = recent_offset[1];
                            recent_offset[1] = recent_offset[0];
                            recent_offset[0] = (int) offset;
                        } else {
                            // With a literal length of zero, repeat codes shift up by one, so
                            // value 3 becomes code 4, which means the most recent offset minus
                            // one.
                            int repeat_code = (int) offset;
                            if (literal_len == 0) {
                                repeat_code++;
                            }
                            if (repeat_code == 1) {
                                offset = recent_offset[0];
                            } else if (repeat_code == 2) {
                                offset = recent_offset[1];
                                recent_offset[1] = recent_offset[0];
                                recent_offset[0] = (int) offset;
                            } else if (repeat_code == 3) {
                                offset = recent_offset[2];
                                recent_offset[2] = recent_offset[1];
                                recent_offset[1] = recent_offset[0];
                                recent_offset[0] = (int) offset;
                            } else {
                                offset = recent_offset[0];
                                if (--offset == 0) throw new IOException("zstd: bad offset");
                                recent_offset[2] = recent_offset[1];
                                recent_offset[1] = recent_offset[0];
                                recent_offset[0] = (int) offset;
                            }
                        }
                        // Both the literals taken and the bytes written by this sequence are
                        // bounds-checked before any copy.
                        if (literal_index + literal_len > literals.length || dst_ptr + literal_len + match_len > dstLen) {
                            throw new IOException("zstd: sequence overruns the data");
                        }
                        System.arraycopy(literals, literal_index, dst, dst_ptr, literal_len);
                        literal_index += literal_len;
                        dst_ptr += literal_len;
                        if (offset > dst_ptr || offset <= 0) throw new IOException("zstd: bad match offset");
                        int match = dst_ptr - (int) offset;
                        if (match < 0) throw new IOException("zstd: match before the start");
                        // When the match source ends before the write position, a bulk copy is
                        // enough; otherwise a forward byte-by-byte copy repeats the pattern.
                        // Example: offset 1 and length 4 after an A produce AAAA.
                        if (offset >= match_len) {
                            System.arraycopy(dst, match, dst, dst_ptr, match_len);
                        } else {
                            for (int j = 0; j < match_len; ++j) {
                                dst[dst_ptr + j] = dst[match + j];
                            }
                        }
                        dst_ptr += match_len;
                        // No state update follows the last sequence.
                        if (i < seq_count - 1) {
                            seq_i1 = ll_table.baseValues[seq_i1] + (int) bit_reader.readBitsAndAdvance(ll_table.numBits[seq_i1]);
                            seq_i3 = ml_table.baseValues[seq_i3] + (int) bit_reader.readBitsAndAdvance(ml_table.numBits[seq_i3]);
                            seq_i2 = of_table.baseValues[seq_i2] + (int) bit_reader.readBitsAndAdvance(of_table.numBits[seq_i2]);
                        }
                    }
                    // A negative bitPosition means more bits were read than the sequence stream
                    // held.
                    if (bit_reader.bitPosition < 0) throw new IOException("zstd: sequence stream overrun");
                    p = block_end;
                    // Literals left over after the last sequence are appended to the block output.
                    if (dst_ptr + (literals.length - literal_index) > dstLen) throw new IOException("zstd: output too small");
                    System.arraycopy(literals, literal_index, dst, dst_ptr, literals.length - literal_index);
                    dst_ptr += literals.length - literal_index;
                } else {
                    throw new IOException("zstd: bad block type");
                }
            } while (!last_block);

            // The 4-byte content checksum is stepped over, so src_ptr lands on the next frame.
            if (has_checksum) p += 4;  // Content_Checksum
            src_ptr = p;
        }

        // This counts the bytes actually written, which can be less than dstLen.
        return dst_ptr;
    }

}

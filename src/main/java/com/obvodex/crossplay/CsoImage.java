/*
 * Opens a CSO or ZSO compressed disc image from a ByteSource of which only a leading prefix may be
 * readable, and decodes the image's first 679936 bytes. open parses and checks the 24-byte header
 * and the block offset table, then builds the image. readInto walks the blocks, reads each stored
 * range through source into readBuffer, then copies it raw, inflates it (CSO) or runs a
 * literal/match decoder (ZSO), and caches each decoded block. isCompatible chains these steps to
 * probe a partial download, and treats a read beyond the prefix (code 7, or readFailed) as a sign
 * that more data is needed. close must come last because it ends the shared Inflater.
 */
package com.obvodex.crossplay;

import cache.LruCache;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Random access to a CSO / ZSO disc image. */
public final class CsoImage {
    /** The container's bytes. */
    public final ByteSource source;
    /** Total container size in bytes. */
    public final long fileSize;
    /** How many bytes from the container start can be read. */
    public final long prefixSize;
    /** Uncompressed disc image size in bytes. */
    public final long uncompressedSize;
    /** Uncompressed block size in bytes. */
    public final int blockSize;
    /** 1 for CSO, 2 for ZSO. */
    public final int method;
    /** Shift converting index values to file offsets. */
    public final int indexShift;
    /** Header byte 20; when 2, a block stored at full block size or larger is raw. */
    public final int headerFlag;
    /** Block offset table; bit 31 marks a block stored uncompressed. */
    public final int[] blockIndex;
    /** Reusable raw block buffer. */
    public final byte[] readBuffer;
    /** Recently decoded blocks. */
    public final LruCache<Integer, byte[]> blockCache = new LruCache<>(32, 0.75f, true);
    /**
     * Raw deflate inflater (nowrap), shared by every inflate call and reset before each one; it
     * cannot be used after close.
     */
    public final Inflater inflater = new Inflater(true);
    /** Set when a block lies past the bytes that can be read. */
    public boolean readFailed;
    /** File handle released by {@link #close()}. */
    public RandomAccessFile file;

    /**
     * Stores the header values as given without checking them; open validates them before it calls
     * this.
     */
    public CsoImage(ByteSource source, long fileSize, long prefixSize, long uncompressedSize,
                    int blockSize, int method, int indexShift, int headerFlag, int[] blockIndex) {
        this.source = source;
        this.fileSize = fileSize;
        this.prefixSize = prefixSize;
        this.uncompressedSize = uncompressedSize;
        this.blockSize = blockSize;
        this.method = method;
        this.indexShift = indexShift;
        this.headerFlag = headerFlag;
        this.blockIndex = blockIndex;
        // Sized to the largest stored-block length open accepts (twice the block size, plus 2 <<
        // indexShift, plus 64), so any range that passed open's index check fits; e.g. 2048-byte
        // blocks with shift 0 give 4162 bytes.
        this.readBuffer = new byte[(blockSize << 1) + (2 << indexShift) + 64];
    }

    /**
     * Assembles an unsigned little-endian 32-bit value from four bytes at offset and returns it as
     * a long, so a value with the top bit set stays positive; e.g. bytes 0x18, 0, 0, 0 give 24.
     */
    public static long readLe32(int offset, byte[] buffer) {
        return ((long) buffer[offset] & 0xFFL)
                | (((long) buffer[offset + 1] & 0xFFL) << 8)
                | (((long) buffer[offset + 2] & 0xFFL) << 16)
                | (((long) buffer[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Validates and opens a CSO or ZSO image for seekable reading. {@code fileSize} is the full
     * container size; {@code prefixSize} is how many bytes from the container start can be read.
     */
    public static CsoImage open(ByteSource source, long fileSize, long prefixSize) throws IOException {
        // Because of the clamp a caller may pass a prefix larger than the file, and the later
        // checks then treat the whole file as readable.
        prefixSize = Math.min(prefixSize, fileSize);
        // Code 6 marks a file too short ever to hold a header, while code 7 below marks one whose
        // header is not yet readable; isCompatible turns only code 7 into 2.
        if (fileSize < 24) {
            throw new ArchiveException(6,
                    "The CSO / ZSO file is truncated.");
        }
        if (prefixSize < 24) {
            throw new ArchiveException(7, "prefix");
        }
        byte[] header = new byte[24];
        if (!source.readAt(24, 0L, header)) {
            throw new ArchiveException(2,
                    "Cannot read the CSO / ZSO file.");
        }
        int method;
        // The magic bytes choose the decoder readInto uses: CISO gives method 1 (deflate), ZISO
        // gives method 2 (the literal/match decoder).
        if (header[0] == 'C' && header[1] == 'I' && header[2] == 'S' && header[3] == 'O') {
            method = 1;
        } else if (header[0] == 'Z' && header[1] == 'I' && header[2] == 'S' && header[3] == 'O') {
            method = 2;
        } else {
            throw new ArchiveException(3,
                    "Not a CSO / ZSO file.");
        }
        // The header-size word at offset 4 must be exactly 24, the only layout parsed here.
        if (readLe32(4, header) != 24) {
            throw new ArchiveException(4,
                    "Unsupported CSO / ZSO header.");
        }
        // The 64-bit uncompressed size is split across two little-endian words, with the low word
        // at offset 8 and the high word at offset 12.
        long uncompressedSize = readLe32(8, header) | (readLe32(12, header) << 32);
        long blockValue = readLe32(16, header);
        int headerFlag = header[20] & 0xFF;
        int shift = header[21] & 0xFF;
        // The block size must be a power of two from 2048 to 131072, the flag at most 2 and the
        // shift at most 8; the size must be positive and at most 8388608 blocks, which keeps the
        // block count and the index array within int range.
        if (blockValue < 2048 || blockValue > 128 * 1024
                || (blockValue & (blockValue - 1)) != 0
                || headerFlag > 2 || shift > 8 || uncompressedSize <= 0
                || uncompressedSize > blockValue * 8388608L) {
            throw new ArchiveException(4,
                    "Unsupported CSO / ZSO header.");
        }
        int blockSize = (int) blockValue;
        // Rounds up so a partial last block counts; e.g. 5000 bytes in 2048-byte blocks gives 3
        // blocks.
        int blockCount = (int) ((uncompressedSize + blockSize - 1) / blockSize);
        // There is one more entry than there are blocks, because each block ends where the next
        // entry starts; 3 blocks give 4 entries, 16 bytes, with the table ending at offset 40.
        long entries = (long) blockCount + 1L;
        long indexBytes = entries << 2;
        long indexEnd = indexBytes + 24;
        if (indexEnd > fileSize) {
            throw new ArchiveException(6,
                    "The CSO / ZSO file is truncated.");
        }
        // The whole table must be readable from the prefix before any block can be located, so a
        // short prefix fails here with code 7.
        if (indexEnd > prefixSize) {
            throw new ArchiveException(7, "prefix");
        }

        int[] index = new int[blockCount + 1];
        // Reads the table in 4096-byte chunks; 4096 and the table length are both multiples of 4,
        // so no entry is split across two chunks.
        byte[] indexBuffer = new byte[4096];
        for (long indexOffset = 0; indexOffset < indexBytes; ) {
            int request = (int) Math.min(indexBuffer.length, indexBytes - indexOffset);
            if (!source.readAt(request, 24 + indexOffset, indexBuffer)) {
                throw new ArchiveException(2,
                        "Cannot read the CSO / ZSO index.");
            }
            for (int position = 0; position < request; position += 4) {
                // The byte position divided by 4 gives the entry number; entries are kept as int,
                // so a set bit 31 shows up as a negative entry.
                index[(int) ((indexOffset + position) >>> 2)] = (int) readLe32(position, indexBuffer);
            }
            indexOffset += request;
        }
        long previous = 0;
        // This is the same bound readBuffer is sized to, so every accepted block fits there.
        int maximumStored = blockSize * 2 + (2 << shift) + 64;
        for (int block = 0; block <= blockCount; ++block) {
            int entry = index[block];
            // Drops the stored flag in bit 31 and scales by the shift; e.g. entry 0x80000010 with
            // shift 2 means offset 64 with the flag set.
            long offset = ((long) (entry & 0x7FFFFFFF)) << shift;
            // The first offset may not point into the header or table, and later offsets may not
            // go backwards; equal offsets are allowed and give a zero-length block.
            if (block == 0 ? offset < indexEnd : offset < previous) {
                throw new ArchiveException(5,
                        "Damaged CSO / ZSO block index.");
            }
            if (offset > fileSize) {
                throw new ArchiveException(5,
                        "Damaged CSO / ZSO block index.");
            }
            // Each gap is the stored length of the previous block, and expected is that block's
            // data length, which is shorter only for the last block; e.g. 5000 bytes in 2048-byte
            // blocks gives 904 for the third block.
            if (block > 0) {
                long stored = offset - previous;
                long expected = Math.min(blockSize,
                        uncompressedSize - (long) (block - 1) * blockSize);
                /* A stored (uncompressed) block may not be shorter than its data. */
                if (stored > maximumStored
                        || (index[block - 1] < 0 && stored != 0 && stored < expected)) {
                    throw new ArchiveException(5,
                            "Damaged CSO / ZSO block index.");
                }
            }
            previous = offset;
        }
        return new CsoImage(source, fileSize, prefixSize, uncompressedSize, blockSize,
                method, shift, headerFlag, index);
    }

    /**
     * Probes a CSO / ZSO image from the bytes available so far: 1 if the start of the disc is
     * recognised, 2 if more of the file is needed to tell, 0 otherwise.
     */
    public static int isCompatible(int headerLength, long containerLength, byte[] header) {
        // image starts as null, so finally closes it only when open succeeded.
        CsoImage image = null;
        try {
            // headerLength is passed as the prefix size, so reading the table or a block past it
            // fails with code 7 or sets readFailed.
            image = CsoImage.open(new LaggedFibonacciRng(headerLength, header),
                    containerLength, headerLength);
            // An image shorter than the 679936 bytes that readInto decodes can never match.
            if (image.uncompressedSize < 679936L) {
                return 0;
            }
            byte[] start = new byte[679936];
            try {
                image.readInto(start);
            } catch (IOException e) {
                // readFailed tells a block that is not yet available (2) apart from a damaged one
                // (0).
                return image.readFailed ? 2 : 0;
            }
            // Returns 1 only when ContainerProbe.readDiscId returns non-null for the decoded
            // start.
            return ContainerProbe.readDiscId(679936, start) != null ? 1 : 0;
        } catch (ArchiveException e) {
            // Code 7 means the header or table lies beyond the readable prefix, so more data may
            // still let the image open.
            return e.code == 7 ? 2 : 0;
        } catch (IOException e) {
            return 0;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /** Releases the inflater, the block cache and the file handle. */
    public final void close() {
        // After end the inflater cannot be reused, so no read may follow close.
        inflater.end();
        blockCache.clear();
        // Clearing the field after closing makes a second close skip the handle; errors from
        // closing are ignored.
        RandomAccessFile closable = file;
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    /**
     * Inflates raw deflate data from input[offset, offset + length) into output from its start and
     * returns the bytes produced; it returns -1 on a format error, or when input runs out before
     * the stream ends or the output fills.
     */
    public final int inflate(byte[] input, int offset, int length, byte[] output) {
        Inflater inflater = this.inflater;
        inflater.reset();
        inflater.setInput(input, offset, length);
        int produced = 0;
        try {
            while (produced < output.length && !inflater.finished()) {
                int result = inflater.inflate(output, produced, output.length - produced);
                // Without this exit, a stream that is cut short would loop forever with zero
                // output.
                if (result == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                produced += result;
            }
            // A full output counts as success even when the stream continues, so data past the
            // block size is ignored rather than failing.
            return inflater.finished() || produced == output.length ? produced : -1;
        } catch (DataFormatException e) {
            return -1;
        }
    }

    /** Decodes the first 679936 bytes of the disc image into {@code output}. */
    public final void readInto(byte[] output) throws IOException {
        // Only the first 679936 bytes can be decoded, and output must hold at least that many.
        if (0 > uncompressedSize || 679936 > uncompressedSize) {
            throw new ArchiveException(2,
                    "Read outside the disc image.");
        }

        long position = 0;
        int destination = 0;
        int remaining = 679936;
        // Each pass copies one block's share; since reading starts at 0, every pass is
        // block-aligned, so 2048-byte blocks take 332 whole blocks, and 131072-byte blocks take
        // five whole blocks plus 24576 bytes of the sixth.
        while (remaining > 0) {
            int blockSize = this.blockSize;
            int blockNumber = (int) (position / blockSize);
            int blockOffset = (int) (position % blockSize);
            int length = Math.min(remaining, blockSize - blockOffset);
            // A cached block skips both reading and decoding.
            byte[] block = blockCache.get(blockNumber);
            if (block == null) {
                int[] blockIndex = this.blockIndex;
                // Start and end come from this entry and the next, with bit 31 cleared and the
                // shift applied; their difference is the stored length.
                long offset = ((long) (blockIndex[blockNumber] & 0x7FFFFFFF)) << indexShift;
                long stored = ((long) (blockIndex[blockNumber + 1] & 0x7FFFFFFF)) << indexShift;
                long compressedLength = stored - offset;
                long expected = this.uncompressedSize;
                // The data this block must supply: a full block, or the remainder for the last
                // block.
                long expectedLength = Math.min(blockSize, expected - (long) blockNumber * blockSize);
                // A fresh zeroed array, so a block with a stored length of zero is cached as all
                // zero bytes.
                block = new byte[blockSize];
                if (compressedLength > 0) {
                    int compressedInt = (int) compressedLength;
                    byte[] input = this.readBuffer;
                    boolean read;
                    if (compressedInt == 0) {
                        read = true;
                    } else if (offset >= 0 && offset <= fileSize
                            && compressedInt <= fileSize - offset) {
                        // For a range inside the file but past the readable prefix, readFailed
                        // makes the error code 7 so callers can wait for more data.
                        if (offset <= prefixSize && compressedInt <= prefixSize - offset) {
                            read = source.readAt(compressedInt, offset, input);
                        } else {
                            /* The block lies past the bytes that can be read so far. */
                            readFailed = true;
                            read = false;
                        }
                    } else {
                        read = false;
                    }
                    if (!read) {
                        throw new ArchiveException(readFailed ? 7 : 2,
                                "Cannot read a block of the CSO / ZSO file.");
                    }
                    // A block is copied raw when its index entry has bit 31 set, or when header
                    // flag 2 is set and its stored length is at least the block size.
                    boolean stored_block = blockIndex[blockNumber] < 0
                            || (headerFlag == 2 && compressedLength >= blockSize);
                    if (stored_block) {
                        // Copies at most one block; a copy shorter than the block's data fails.
                        compressedInt = (int) Math.min(compressedLength, blockSize);
                        System.arraycopy(input, 0, block, 0, compressedInt);
                        if (compressedInt < expectedLength) {
                            throw new ArchiveException(9,
                                    "Damaged CSO / ZSO block.");
                        }
                    } else {
                        int produced;
                        // Method 2 (ZSO) uses a token decoder: each token's high nibble is a
                        // literal count and its low nibble a match length, and each is extended by
                        // the following bytes for as long as they are 255.
                        if (method != 1) {
                            produced = 0;
                            for (int offsetByte = 0; offsetByte < compressedInt; ) {
                                int token = input[offsetByte++] & 0xFF;
                                long literalLength = token >> 4;
                                // For example, nibble 15 followed by bytes 255 and 3 gives 15 +
                                // 255 + 3 = 273 literals.
                                if (literalLength == 15) {
                                    int extension;
                                    do {
                                        if (offsetByte >= compressedInt) {
                                            produced = -1;
                                            break;
                                        }
                                        extension = input[offsetByte++] & 0xFF;
                                        literalLength += extension;
                                        /* Bounds the length so a long run of 255 bytes cannot overflow. */
                                        if (literalLength > compressedInt + (long)blockSize) {
                                            produced = -1;
                                            break;
                                        }
                                    } while (extension == 255);
                                    if (produced == -1) {
                                        break;
                                    }
                                }
                                // The literals must be present in the input and must fit in the
                                // block.
                                if (literalLength > compressedInt - offsetByte
                                        || literalLength > blockSize - produced) {
                                    produced = -1;
                                    break;
                                }
                                System.arraycopy(input, offsetByte, block, produced, (int)literalLength);
                                offsetByte += (int)literalLength;
                                produced += (int)literalLength;
                                // A sequence that fills the block ends decoding without reading a
                                // match.
                                if (produced == blockSize) {
                                    break;
                                }
                                // If the input left after the literals is empty or all zero bytes,
                                // it is treated as padding and ends the block, so a final sequence
                                // may carry only literals.
                                boolean onlyPadding = true;
                                for (int remainder = offsetByte; remainder < compressedInt; ++remainder) {
                                    if (input[remainder] != 0) {
                                        onlyPadding = false;
                                        break;
                                    }
                                }
                                if (onlyPadding) {
                                    break;
                                }
                                if (compressedInt - offsetByte < 2) {
                                    produced = -1;
                                    break;
                                }
                                // The match offset is a little-endian 16-bit distance back into
                                // the output and must be from 1 to produced.
                                int match = (input[offsetByte] & 0xFF)
                                        | ((input[offsetByte + 1] & 0xFF) << 8);
                                offsetByte += 2;
                                long matchLength = token & 15;
                                if (match == 0 || match > produced) {
                                    produced = -1;
                                    break;
                                }
                                if (matchLength == 15) {
                                    int extension;
                                    do {
                                        if (offsetByte >= compressedInt) {
                                            produced = -1;
                                            break;
                                        }
                                        extension = input[offsetByte++] & 0xFF;
                                        matchLength += extension;
                                        if (matchLength > 255 + (long)blockSize) {
                                            produced = -1;
                                            break;
                                        }
                                    } while (extension == 255);
                                    if (produced == -1) {
                                        break;
                                    }
                                }
                                // Matches are at least four bytes long, so a low nibble of 0 means
                                // 4.
                                matchLength += 4;
                                if (matchLength > blockSize - produced) {
                                    produced = -1;
                                    break;
                                }
                                /* Overlap is intentional: matches are copied byte by byte. */
                                for (long copied = 0; copied < matchLength; ++copied, ++produced) {
                                    // For example, with match 1 and length 4 after output that
                                    // ends in A, this loop writes AAAA.
                                    block[produced] = block[produced - match];
                                }
                            }
                        } else {
                            // Method 1 (CSO) is raw deflate; if that fails and the first two bytes
                            // form a zlib header (method 8, header value divisible by 31), it
                            // tries again past those two bytes.
                            produced = inflate(input, 0, compressedInt, block);
                            if (produced < 0 && compressedLength > 2 && (input[0] & 0x0F) == 8
                                    && (((input[0] & 0xFF) << 8) | (input[1] & 0xFF)) % 31 == 0) {
                                produced = inflate(input, 2, compressedInt - 2, block);
                            }
                        }
                        // The decoder must supply at least the block's data length; e.g. a
                        // 904-byte last block passes when 904 or more bytes are produced.
                        if (produced < 0 || produced < expectedLength) {
                            throw new ArchiveException(9,
                                    "Damaged CSO / ZSO block.");
                        }
                    }
                }
                // Only blocks that passed every check reach the cache, because each failure above
                // throws first.
                blockCache.put(blockNumber, block);
            }
            System.arraycopy(block, blockOffset, output, destination, length);
            destination += length;
            position += length;
            remaining -= length;
        }
    }
}

/*
 * Reads a zstd backward bit stream, consuming bits from the end of the byte range toward its
 * start, with positions counted in bits from offset.
 */
package com.obvodex.crossplay;

import java.io.IOException;

public final class ZstdBitReader {
    public final byte[] data;
    public final int offset;
    /**
     * Count of unread bits. Each read moves it down toward zero.
     */
    public long bitPosition;

    public ZstdBitReader(byte[] data, int offset, int length) throws IOException {
        this.data = data;
        this.offset = offset;
        if (length < 1) {
            throw new IOException("zstd: empty bit stream");
        }
        // A zero last byte has no end marker, so the stream is rejected. For example, length 4
        // with last byte 5 gives 3*8 + 2 = 26 bits.
        int last = data[offset + length - 1] & 255;
        if (last != 0) {
            // The highest set bit of the last byte marks the end of the stream.
            this.bitPosition = (length - 1) * 8L + (long)(31 - Integer.numberOfLeadingZeros(last));
            return;
        }
        throw new IOException("zstd: bad stream end");
    }

    // Reads the count bits just below the current position without moving it.
    public final long readBits(int count) {
        long position = this.bitPosition;
        int bit = 0;
        position -= (long)count;
        long result = 0;
        while (bit < count) {
            int value;
            long index = position + (long)bit;
            // Bits before the start of the range read as zero, so an over-long read pads with
            // zeros instead of throwing.
            if (index < 0) {
                value = 0;
            } else {
                int byteIndex = this.offset + (int)(index >> 3);
                value = this.data[byteIndex] >> (int)(index & 7L) & 1;
            }
            // Bit 0 of the result is the lowest position read, so bits nearer the stream's end are
            // more significant.
            result |= (long)value << bit;
            ++bit;
        }
        return result;
    }

    public final long readBitsAndAdvance(int count) {
        if (count == 0) {
            return 0L;
        }
        long result = this.readBits(count);
        this.bitPosition -= (long)count;
        return result;
    }
}

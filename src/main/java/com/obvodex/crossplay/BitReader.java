/*
 * Reads bytes, MSB-first bit flags and variable-length numbers from a byte array, stopping at
 * limit rather than at the array's end. Reads past limit never throw: they set trunc and yield 0,
 * and a bad skip jumps pos to limit, so callers check trunc after a run of reads.
 */
package com.obvodex.crossplay;

public final class BitReader {
    public final byte[] data;
    public final int limit;
    public int pos;
    public boolean trunc;

    public BitReader(int limit, byte[] data) {
        this.data = data;
        this.limit = limit;
    }

    public final int readByte() {
        if (pos >= limit) {
            trunc = true;
            return 0;
        }
        return data[pos++] & 0xFF;
    }

    public final boolean[] readBits(int count) {
        boolean[] bits = new boolean[count];
        int cur = 0;
        int mask = 0;
        for (int i = 0; i < count; i++) {
            if (mask == 0) {
                cur = readByte();
                mask = 0x80;
            }
            bits[i] = (cur & mask) != 0;
            mask >>= 1;
        }
        return bits;
    }

    /**
     * The leading 1 bits of the first byte count the extra bytes, which are read little-endian;
     * the bits below the first 0 bit become the top byte. Example: 0x81 then 0x23 gives 0x23 +
     * (0x01 << 8) = 0x123.
     */
    public final long readVarLong() {
        int b0 = readByte();
        long value = 0;
        int mask = 0x80;
        for (int i = 0; i < 8; i++) {
            if ((b0 & mask) == 0) return value + (((long) (b0 & (mask - 1))) << (8 * i));
            value |= (long) readByte() << (8 * i);
            mask >>= 1;
        }
        return value;
    }

    public final void skip(long n) {
        if (n > limit - pos || n < 0) {
            trunc = true;
            pos = limit;
        } else {
            pos += (int) n;
        }
    }
}

package com.obvodex.crossplay;

/** LSB-first bit reader: pulls whole bytes into a 64-bit buffer; the first
 *  bit is the lowest one. Bytes past the end read as 0; counts the bits
 *  consumed. */
public final class BitReader2 {

    public final int end;

    public final byte[] data;
    public int pos;

    public long bits;
    public int bitCount;

    public int total;

    public BitReader2(byte[] d, int pos, int end) {
        this.end = end;
        this.data = d;
        this.pos = pos;
        this.bits = 0;
        this.bitCount = 0;
        this.total = 0;
    }

    /**
     * Loads bytes without consuming them; a later read returns the same bits.
     */
    public long peekBits(int n) {
        while (bitCount < n) {
            // n must be at most 56 so the up to 7 extra loaded bits still fit in 64.
            bits |= (long) (pos < end ? (data[pos] & 0xFF) : 0) << bitCount;
            // pos keeps moving past end, and each missing byte adds zero bits.
            pos++;
            bitCount += 8;
        }
        return bits & ((1L << n) - 1L);
    }

    public long readBits(int n) {
        while (bitCount < n) {
            bits |= (long) (pos < end ? (data[pos] & 0xFF) : 0) << bitCount;
            pos++;
            bitCount += 8;
        }
        long v = bits & ((1L << n) - 1L);
        // For the byte 0xB4, readBits(3) gives 4 and a following readBits(5) gives 22.
        bits >>>= n;
        bitCount -= n;
        // Only readBits advances total; peekBits does not.
        total += n;
        return v;
    }
}

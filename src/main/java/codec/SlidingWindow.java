package codec;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

/** A circular LZ77 window with the step that copies a match from earlier output. */
public final class SlidingWindow {
    /**
     * The window must be at least as large as the longest match distance, since copyMatch can
     * reach back up to windowSize bytes through the wrap.
     */
    public final byte[] buffer;
    public final int windowSize;

    public int start = 0;
    /** The next index to write into the buffer. */
    public int writePos = 0;
    /** The highest write position reached; a match may not reach back further than this. */
    public int filled = 0;

    /** The index up to which a match may be written (exclusive). */
    public int limit = 0;
    /** Bytes of the last match that did not fit below {@code limit}. */
    public int pending = 0;
    /** The distance used in the last copyMatch call. */
    public int lastDistance = 0;

    public SlidingWindow(int windowSize, ArrayCache memory) {
        this.windowSize = windowSize;
        this.buffer = memory.getByteArray(windowSize, true);
    }

    /**
     * Copies {@code length} bytes starting {@code distance + 1} bytes back to the write position.
     */
    public final void copyMatch(int distance, int length) throws CorruptedInputException {
        // A match may only copy bytes already written. Distance 0 repeats the byte just before
        // writePos.
        if (distance < 0 || distance >= filled) {
            throw new CorruptedInputException();
        }

        // The index of the first byte to copy from, relative to the beginning of the buffer
        int sourceStart = writePos - distance - 1;

        // The copy stops at limit and the rest is kept in pending. For example, limit 100,
        // writePos 90 and length 20 copy 10 bytes and leave pending at 10.
        int end = Math.min(limit - writePos, length);
        pending = length - end;
        lastDistance = distance;

        // The source starts before the beginning of the buffer: copy from the wrapped end first
        if (sourceStart < 0) {
            // For example, windowSize 8, writePos 2 and distance 4 give sourceStart -3, which
            // becomes 5. Up to 3 bytes come from indices 5 to 7.
            sourceStart += windowSize;
            int remaining = Math.min(windowSize - sourceStart, end);
            System.arraycopy(buffer, sourceStart, buffer, writePos, remaining);
            writePos += remaining;
            end -= remaining;
            if (end == 0) {
                return;
            }
            sourceStart = 0;
        }

        // Source and target may overlap, so copy in steps no longer than their gap
        int remaining = end;
        do {
            // System.arraycopy copies overlapping ranges as if through a temporary copy. Steps no
            // longer than the gap therefore repeat the pattern, as LZ77 requires; with distance 0
            // each step copies one byte.
            end = Math.min(remaining, writePos - sourceStart);
            System.arraycopy(buffer, sourceStart, buffer, writePos, end);
            writePos += end;
            remaining -= end;
        } while (remaining > 0);

        // filled only ever grows.
        if (filled < writePos) {
            filled = writePos;
        }
    }
}

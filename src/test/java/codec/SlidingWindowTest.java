/*
 * Drives SlidingWindow.copyMatch directly by presetting its buffer, writePos, filled and limit,
 * then checks the bytes written and the resulting writePos, filled, pending and lastDistance. The
 * cases show that distance d reads from d + 1 bytes behind writePos.
 */
package codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

/** copyMatch: overlapping repeats, the wrap at the window's end, the cut at limit, a corrupt distance. */
public class SlidingWindowTest {
    /** A window of the given size holding text from index 0, with writePos at `at`. */
    private static SlidingWindow window(int size, String text, int at, int filled, int limit) {
        SlidingWindow w = new SlidingWindow(size, new ArrayCache());
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, w.buffer, 0, bytes.length);
        w.writePos = at;
        w.filled = filled;
        w.limit = limit;
        return w;
    }

    private static String text(SlidingWindow w, int from, int to) {
        return new String(w.buffer, from, to - from, StandardCharsets.US_ASCII);
    }

    @Test
    public void copyMatchRepeatsWrapsStopsAtLimitAndRefusesUnwrittenData() throws CorruptedInputException {
        // Distance 1 copies "ab" through its own overlap.
        SlidingWindow w = window(16, "ab", 2, 2, 16);
        // The source index is 2 - 1 - 1 = 0, so each copied byte becomes the source two steps
        // later, and 7 bytes turn "ab" into nine.
        w.copyMatch(1, 7);
        assertEquals("ababababa", text(w, 0, 9));
        assertEquals(9, w.writePos);
        assertEquals(9, w.filled);
        assertEquals(0, w.pending);

        // On the second lap (writePos 2), distance 4 starts at index 5 and carries on from index 0.
        w = window(8, "ABCDEFGH", 2, 8, 8);
        // 2 - 4 - 1 = -3 wraps to 5, so F, G and H go to indexes 2..4 and then A and B from index
        // 0 go to 5..6.
        w.copyMatch(4, 5);
        assertEquals("ABFGHAB", text(w, 0, 7));
        assertEquals(7, w.writePos);

        // limit 5 with writePos 2 copies 3 of 6 bytes and leaves 3 pending.
        w = window(16, "xy", 2, 2, 5);
        // Distance 0 repeats the byte just before writePos ('y'), and index 5, at limit, stays
        // zero.
        w.copyMatch(0, 6);
        assertEquals("xyyyy", text(w, 0, 5));
        assertEquals(0, w.buffer[5]);
        assertEquals(5, w.writePos);
        assertEquals(3, w.pending);
        assertEquals(0, w.lastDistance);

        // A distance reaching before the first byte written is corrupt data.
        SlidingWindow fresh = window(16, "xy", 2, 2, 16);
        // Distance 2 needs 3 bytes behind writePos but filled is only 2, and the throw leaves
        // writePos untouched.
        assertThrows(CorruptedInputException.class, () -> fresh.copyMatch(2, 1));
        assertEquals(2, fresh.writePos);
    }
}

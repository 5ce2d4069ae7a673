/*
 * Caps what is written into a ByteArrayOutputStream at 679936 bytes: each write stores only the
 * part that fits, then StopException is thrown to stop the producer.
 */
package com.obvodex.crossplay;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Collects at most 679936 bytes into the sink and throws {@link StopException} once it is full.
 */
public final class LimitedOutputStream extends OutputStream {
    public final int limit = 679936;
    public final ByteArrayOutputStream sink;

    public LimitedOutputStream(ByteArrayOutputStream sink) {
        this.sink = sink;
    }

    @Override
    public void write(int b) throws StopException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws StopException {
        final ByteArrayOutputStream s = sink;
        final int size = s.size();
        // E.g. at size 679900 a 100-byte write stores 36 bytes, reaches the limit and throws; once
        // the sink is full, any further write stores nothing and throws again.
        s.write(b, off, Math.min(len, limit - size));
        if (s.size() >= limit) {
            throw new StopException();
        }
    }
}

package com.obvodex.crossplay;

import java.io.IOException;

/** Copies {@code count} bytes from {@code sourceIndex} into {@code destination}; false when out of range. */
public interface ByteSource {
    /**
     * Returns false rather than copying part of a range the source does not hold.
     */
    boolean readAt(int count, long sourceIndex, byte[] destination) throws IOException;
}

package com.obvodex.crossplay;

import java.io.File;
import java.util.function.ToLongFunction;

/**
 * Reads the number after the prefix and its dot in a file name, falling back to the file's
 * modification time when there is none.
 */
public final class TimestampParser implements ToLongFunction<File> {
    public final String prefix;

    /** @param prefix the part of the name before the dot */
    public TimestampParser(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public long applyAsLong(File log) {
        try {
            // A name without a number, or too short to hold the prefix and dot, throws here and
            // falls back to lastModified.
            return Long.parseLong(log.getName().substring(prefix.length() + 1));
        } catch (Exception e) {
            return log.lastModified();
        }
    }
}

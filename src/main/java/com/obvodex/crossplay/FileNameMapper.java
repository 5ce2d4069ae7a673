package com.obvodex.crossplay;

import java.io.File;
import java.util.function.Function;

/** Maps a file to its name. */
public final class FileNameMapper implements Function<File, String> {
    @Override
    public String apply(File file) {
        // Returns only the last name segment, not the path.
        return file.getName();
    }
}

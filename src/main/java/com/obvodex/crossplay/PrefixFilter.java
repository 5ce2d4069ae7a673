package com.obvodex.crossplay;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names made of the prefix, a dot and anything after it. */
public final class PrefixFilter implements FilenameFilter {
    public final String prefix;

    /** @param prefix the part of the name before the dot */
    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File current, String name) {
        // The dot is required. With prefix "log", "log.1" matches but "log" and "logx" do not.
        return name.startsWith(prefix + ".");
    }
}

/*
 * An immutable record pairing a File with a boolean flag and a name.
 */
package com.obvodex.crossplay;

import java.io.File;

public final class FileEntry {
    public final File file;
    public final boolean flag;
    public final String name;

    public FileEntry(File file, boolean flag, String name) {
        this.file = file;
        this.flag = flag;
        this.name = name;
    }
}

package com.obvodex.crossplay;

import java.io.File;
import java.io.FileFilter;

/** Accepts files, directories, or directories named 2x to 16x, depending on the kind. */
public final class FileTypeFilter implements FileFilter {
    public final int kind;

    public FileTypeFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        // Kind 0 accepts files, kind 1 accepts directories, and any other kind accepts scale
        // directories.
        switch (kind) {
            case 0:
                return file.isFile();
            case 1:
                return file.isDirectory();
            default:
                /* Directories named 2x to 16x. */
                return file.isDirectory() && file.getName().matches("([2-9]|1[0-6])x");
        }
    }
}

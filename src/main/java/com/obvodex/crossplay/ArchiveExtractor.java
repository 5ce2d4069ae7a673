/*
 * Opens a buffered output file for each archive entry id, placed under root by the entry's name.
 * An entry whose canonical path falls outside root is refused with an IOException before any
 * directory or file is made.
 */
package com.obvodex.crossplay;

import java.io.IOException;
import java.io.OutputStream;

public final class ArchiveExtractor implements StreamOpener {
    @Override
    public OutputStream openStream(int id) throws IOException {
        String entryName = archive.files.get(id).name;
        java.io.File target = new java.io.File(root, entryName);
        // The trailing separator matters: without it a sibling such as root "games" plus
        // "gamesX/a" would pass the prefix check.
        String rootPath = root.getCanonicalPath() + java.io.File.separator;
        if (!target.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Invalid entry in the 7z: " + archive.files.get(id).name);
        }
        target.getParentFile().mkdirs();
        return new java.io.BufferedOutputStream(new java.io.FileOutputStream(target),
                1 << 18);
    }

    public final java.io.File root;
    public final SevenZipArchive archive;

    public ArchiveExtractor(java.io.File root, SevenZipArchive archive) {
        this.root = root;
        this.archive = archive;
    }
}

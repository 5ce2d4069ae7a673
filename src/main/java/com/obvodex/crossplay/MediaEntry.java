/*
 * Mutable record of an entry's name, folder index, size and directory flag.
 */
package com.obvodex.crossplay;

public final class MediaEntry {
    public String name;
    public int folderIndex;
    public long size;
    public boolean isDirectory;
}

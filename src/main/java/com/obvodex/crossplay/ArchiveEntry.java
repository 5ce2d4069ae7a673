package com.obvodex.crossplay;

/**
 * Mutable data holder with no logic; callers set every field.
 */
public final class ArchiveEntry {
    public long offset;
    public long start;
    public long end;
    public long position;
    public byte[] data;
    public int count;
    public boolean complete;
}

package com.obvodex.crossplay;

/**
 * A 7z folder: its first coder's method id and properties, its sizes and where its packed data
 * lies. Mutable data holder with no logic; callers set every field.
 */
public final class ArchiveEntry {
    public long methodId;
    public long unpackSize;
    public long packOffset;
    public long packSize;
    public byte[] props;
    public int packStreamCount;
    public boolean simple;
}

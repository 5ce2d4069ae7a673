/*
 * Plain mutable fields; the four arrays start empty rather than null, so their lengths read
 * without checks.
 */
package com.obvodex.crossplay;

public final class ItemSnapshot {
    public long stamp;
    public int count;
    public int limit;
    public int depth;
    public boolean changed;
    public long[] ids = new long[0];
    public ArchiveEntry[] slots = new ArchiveEntry[0];
    public int[] flags = new int[0];
    public long[] values = new long[0];
}

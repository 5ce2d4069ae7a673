/*
 * A plain holder of a table log and three arrays of per-state values.
 */
package com.obvodex.crossplay;

public final class FseTable {
    public int tableLog;
    public int[] symbols;
    public int[] numBits;
    public int[] baseValues;
}

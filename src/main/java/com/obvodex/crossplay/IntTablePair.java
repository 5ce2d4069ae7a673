/*
 * A mutable holder of a size plus parallel int arrays of keys and values.
 */
package com.obvodex.crossplay;

public final class IntTablePair {
    public int size;
    public int[] keys;
    public int[] values;
}

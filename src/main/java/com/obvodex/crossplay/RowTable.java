/*
 * Holds an id, a label, header texts and a list of rows built by addRow; selected starts at -1 and
 * level at 1.
 */
package com.obvodex.crossplay;

import java.util.ArrayList;

/** Table of rows; each row holds four ints, a zero and three texts. */
public final class RowTable {
    public final int id;

    public final String label;
    public final int columns;
    public final ArrayList<Object[]> rows = new ArrayList<>();
    public int selected = -1;
    public int level = 1;
    public String title = "";
    public String subtitle = "";

    public RowTable(int id, String label) {
        this.columns = 4;
        this.id = id;
        this.label = label;
    }

    public void addRow(int col0, int col1, int col2, int col3, String text, String subtitleText, String descriptionText) {
        // Each row is an Object[8]: the four ints, a constant 0 at index 4, then the three texts
        // with null replaced by an empty string.
        rows.add(new Object[] {col0, col1, col2, col3, 0,
                text == null ? "" : text,
                subtitleText == null ? "" : subtitleText,
                descriptionText == null ? "" : descriptionText});
    }
}

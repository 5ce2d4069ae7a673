/*
 * Tests a File for a length of zero, which java.io.File also reports for a path that does not
 * exist.
 */
package com.obvodex.crossplay;

import java.io.File;
import java.util.function.Predicate;

/** Matches empty files. */
public final class EmptyFilePredicate implements Predicate<File> {
    @Override
    public boolean test(File file) {
        return file.length() == 0;
    }
}

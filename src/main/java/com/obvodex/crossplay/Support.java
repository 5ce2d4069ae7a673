/*
 * Static helpers: requireNull throws ClassCastException for any non-null argument, concat3 joins
 * three strings.
 */
package com.obvodex.crossplay;

public abstract class Support {
    public static void requireNull(Object o) {
        if (o != null) throw new ClassCastException();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }
}

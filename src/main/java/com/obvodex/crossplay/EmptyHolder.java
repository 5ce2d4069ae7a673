/*
 * Declares an empty final class with no fields or methods.
 */
package com.obvodex.crossplay;

public final class EmptyHolder {
}

/*
 * Loads native library "main" on class initialization; expand is implemented there.
 */
package com.obvodex.crossplay;

final class BundleCodec {
    static {
        System.loadLibrary("main");
    }

    public static native void expand(int fd, long offset, long length, String outputPath, long size);
}

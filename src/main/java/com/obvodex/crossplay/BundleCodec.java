package com.obvodex.crossplay;

final class BundleCodec {
    static {
        System.loadLibrary("main");
    }

    public static native void expand(int kind, long first, long second, String path, long extra);
}

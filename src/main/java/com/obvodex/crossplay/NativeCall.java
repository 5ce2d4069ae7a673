/*
 * Single-method callback for a native engine call that reports progress through a shared buffer.
 */
package com.obvodex.crossplay;

import java.nio.ByteBuffer;

/** A native engine call; the engine writes done/total into progress, and a non-null result is the UTF-8 error. */
public interface NativeCall {
    byte[] call(ByteBuffer progress);
}

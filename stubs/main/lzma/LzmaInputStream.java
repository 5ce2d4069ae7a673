/*
 * Stand-in for the app's LZMA stream: a thin class over org.tukaani:xz's LZMAInputStream.
 * xz refuses a dictionary past DICT_SIZE_MAX, which the callers pass as Integer.MAX_VALUE
 * for "as large as it gets", so the size is capped there.
 */
package lzma;

import java.io.IOException;
import java.io.InputStream;
import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends LZMAInputStream {
    public LzmaInputStream(InputStream in, long uncompressedSize, byte props, int dictSize) throws IOException {
        super(in, uncompressedSize, props, Math.min(dictSize, DICT_SIZE_MAX));
    }
}

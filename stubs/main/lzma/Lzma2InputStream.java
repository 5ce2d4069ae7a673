/*
 * Stand-in for the app's LZMA2 stream: a thin class over org.tukaani:xz's LZMA2InputStream,
 * which takes its arguments the other way round and refuses a dictionary past DICT_SIZE_MAX.
 */
package lzma;

import java.io.InputStream;
import org.tukaani.xz.LZMA2InputStream;

public class Lzma2InputStream extends LZMA2InputStream {
    public Lzma2InputStream(int dictSize, InputStream in) {
        super(in, Math.min(dictSize, DICT_SIZE_MAX));
    }
}

/*
 * Stand-in for the app's bzip2 stream: a thin class over org.apache.ant:ant's CBZip2InputStream,
 * which, like the callers expect, reads the data that follows the two-byte "BZ" signature.
 */
package bzip2;

import java.io.IOException;
import java.io.InputStream;
import org.apache.tools.bzip2.CBZip2InputStream;

public class Bzip2InputStream extends CBZip2InputStream {
    public Bzip2InputStream(InputStream in) throws IOException {
        super(in);
    }
}

/*
 * Stand-in for the decoder's buffer source that codec.SlidingWindow takes: it hands out the
 * byte arrays the window needs.
 */
package decoder;

public class ByteArraySource {
    public byte[] allocate(int size) {
        return new byte[size];
    }
}

/*
 * Stand-in for the decoder's error that codec.SlidingWindow throws when a match reaches
 * back past the data written so far: the compressed input is corrupt.
 */
package decoder;

import java.io.IOException;

public class ImageException extends IOException {
    public ImageException() {
        super("Compressed data is corrupt");
    }
}

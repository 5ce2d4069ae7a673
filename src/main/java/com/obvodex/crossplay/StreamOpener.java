package com.obvodex.crossplay;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A function that opens an output sink.
 */
public interface StreamOpener {
    /**
     * Opens the sink for the given index, or throws IOException.
     */
    OutputStream openStream(int index) throws IOException;
}

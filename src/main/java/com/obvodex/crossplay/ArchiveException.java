/*
 * An IOException that also carries a numeric code alongside its message.
 */
package com.obvodex.crossplay;

import java.io.IOException;

public final class ArchiveException extends IOException {
    public final int code;

    public ArchiveException(int code, String message) {
        super(message);
        this.code = code;
    }
}

/*
 * IOException whose message is always "stop"; it carries no other data.
 */
package com.obvodex.crossplay;

import java.io.IOException;

public final class StopException extends IOException {
    public StopException() {
        super("stop");
    }
}

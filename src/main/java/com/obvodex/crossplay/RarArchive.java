package com.obvodex.crossplay;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class RarArchive implements Closeable {
    public long handle;
    public final EmptyHolder session;
    public final long[] sizes;
    public final String[] names;

    public RarArchive(long handle, EmptyHolder session) throws IOException {
        this.handle = handle;
        this.session = session;
        byte[] namesBytes = Nxi.rarNames(handle);
        long[] sizes = Nxi.rarSizes(this.handle);
        // A missing list counts as failure. The handle is released before the throw, so the caller
        // has nothing to close.
        if (namesBytes == null || sizes == null) {
            close();
            throw new IOException("The RAR's list of files is too large.");
        }
        this.sizes = sizes;
        this.names = new String[this.sizes.length];
        // The names come as one block of zero-terminated UTF-8 strings
        int p = 0;
        // There is one name for each sizes entry. For example, the bytes a,0,b,c,0 give "a" and
        // "bc".
        for (int i = 0; i < this.names.length; i++) {
            int e = p;
            while (e < namesBytes.length && namesBytes[e] != 0) {
                e++;
            }
            this.names[i] = new String(namesBytes, p, e - p, StandardCharsets.UTF_8);
            p = e + 1;
        }
    }

    @Override
    public final void close() {
        long handle = this.handle;
        // Clearing the handle makes a second close do nothing.
        if (handle != 0L) {
            Nxi.rarClose(handle);
            this.handle = 0L;
        }
    }
}

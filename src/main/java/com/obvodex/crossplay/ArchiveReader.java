/*
 * Wraps a native archive handle and, on construction, loads the archive's entry names and sizes
 * into parallel arrays, where names[i] and sizes[i] describe the same entry. The object owns the
 * handle until close(). close() releases it through the matching native call and then zeroes it.
 * If either listing comes back null, the constructor releases the handle itself before throwing.
 */
package com.obvodex.crossplay;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Format 1 reads a zip archive, any other format a 7z archive. */
public final class ArchiveReader implements Closeable {
    public final int format;
    public long handle;
    public final long[] sizes;
    public final String[] names;

    public ArchiveReader(long handle, int format) throws IOException {
        // Set first because close(), which may run inside this constructor when a listing fails,
        // chooses its native release by format.
        this.format = format;
        switch (this.format) {
            default:
                this.handle = handle;
                byte[] sevenZipNames = Nxi.sevenZipNames(this.handle);
                long[] sevenZipSizes = Nxi.sevenZipSizes(this.handle);
                if (sevenZipNames == null || sevenZipSizes == null) {
                    close();
                    throw new IOException("The 7z's list of files is too large.");
                }
                // names always has exactly one entry for each sizes entry.
                this.sizes = sevenZipSizes;
                this.names = new String[this.sizes.length];
                // The names come as one block of zero-terminated UTF-8 strings
                int b = 0;
                for (int i = 0; i < this.names.length; i++) {
                    int e = b;
                    // Scans to the next zero byte or to the end of the block, so a last name with
                    // no terminating zero is still read up to the array's end.
                    while (e < sevenZipNames.length && sevenZipNames[e] != 0) {
                        e++;
                    }
                    this.names[i] = new String(sevenZipNames, b, e - b, StandardCharsets.UTF_8);
                    // Steps past the terminator so the next name starts right after it.
                    b = e + 1;
                }
                return;
            // Same parsing as the 7z branch, applied to the zip listing.
            case 1:
                this.handle = handle;
                byte[] zipNames = Nxi.zipNames(this.handle);
                long[] zipSizes = Nxi.zipSizes(this.handle);
                if (zipNames == null || zipSizes == null) {
                    close();
                    throw new IOException("The zip's list of files is too large.");
                }
                this.sizes = zipSizes;
                this.names = new String[this.sizes.length];
                int b2 = 0;
                for (int i2 = 0; i2 < this.names.length; i2++) {
                    int e2 = b2;
                    while (e2 < zipNames.length && zipNames[e2] != 0) {
                        e2++;
                    }
                    this.names[i2] = new String(zipNames, b2, e2 - b2, StandardCharsets.UTF_8);
                    b2 = e2 + 1;
                }
                return;
        }
    }

    @Override
    public final void close() {
        // The release call is chosen by format as in the constructor: 1 closes a zip, and every
        // other value a 7z.
        switch (this.format) {
            default:
                {
                    long handle = this.handle;
                    // Zero marks a handle that is already released, so repeated close() calls
                    // release it only once.
                    if (handle != 0L) {
                        Nxi.sevenZipClose(handle);
                        this.handle = 0L;
                    }
                    return;
                }
            case 1:
                {
                    long handle = this.handle;
                    if (handle != 0L) {
                        Nxi.zipClose(handle);
                        this.handle = 0L;
                    }
                    return;
                }
        }
    }
}

/*
 * Sends an unpacking line to the ContainerProbe's progressListener each time the count of whole
 * megabytes in done changes, tracked in the caller's one-element lastReported array.
 */
package com.obvodex.crossplay;

/** Reports 7z unpacking progress against a known total, once per megabyte. */
public final class SevenZipProgress implements ProgressListener {
    public final ContainerProbe installer;
    public final long[] lastReported;
    public final long totalBytes;

    public SevenZipProgress(ContainerProbe installer, long[] lastReported,
                            long totalBytes) {
        this.installer = installer;
        this.lastReported = lastReported;
        this.totalBytes = totalBytes;
    }

    @Override
    public void onProgress(long done, long total) {
        long mb = done >> 20;
        if (installer.progressListener != null && mb != lastReported[0]) {
            lastReported[0] = mb;
            // The total shown comes from totalBytes fixed at construction, not from the callback's
            // total; unlike DecompressProgress, this class does not update bytesDone or
            // bytesTotal.
            installer.progressListener.accept("Unpacking 7z: " + mb + " / " + (totalBytes >> 20)
                    + " MB");
        }
    }
}

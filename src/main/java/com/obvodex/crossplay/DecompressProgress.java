/*
 * Publishes progress for one of three operations chosen by mode. Each call records done and total
 * on the shared ContainerProbe, then sends a text line to its progressListener only when the count
 * of whole megabytes differs from lastReported[0]. lastReported is a one-element array supplied by
 * the caller, so several listeners or calls can share the same throttle.
 */
package com.obvodex.crossplay;

/** Reports decompressing, unpacking or copying progress, once per megabyte. */
public final class DecompressProgress implements ProgressListener {
    public final int mode;
    public final ContainerProbe state;
    /**
     * One-element array holding the last megabyte count sent; its starting value comes from the
     * caller.
     */
    public final long[] lastReported;

    public DecompressProgress(ContainerProbe state, long[] lastReported,
                              int mode) {
        this.mode = mode;
        this.state = state;
        this.lastReported = lastReported;
    }

    @Override
    public void onProgress(long done, long total) {
        switch (mode) {
            case 0:
                ContainerProbe target = state;
                target.bytesDone = done;
                target.bytesTotal = total;
                // Shifting by 20 floors the count to whole megabytes of 2^20 bytes; e.g. 5,767,168
                // bytes gives 5.
                long mb = done >> 20;
                if (target.progressListener != null && mb != lastReported[0]) {
                    lastReported[0] = mb;
                    // The total is shown only when it is positive, so an unknown total prints just
                    // the count.
                    target.progressListener.accept("Decompressing disc: " + mb
                            + (total > 0 ? " / " + (total >> 20) : "") + " MB");
                }
                break;
            case 1:
                target = state;
                target.bytesDone = done;
                target.bytesTotal = total;
                mb = done >> 20;
                if (target.progressListener != null && mb != lastReported[0]) {
                    lastReported[0] = mb;
                    target.progressListener.accept("Unpacking 7z: " + mb + " / " + (total >> 20) + " MB");
                }
                break;
            default:
                target = state;
                target.bytesDone = done;
                target.bytesTotal = total;
                mb = done >> 20;
                if (target.progressListener != null && mb != lastReported[0]) {
                    lastReported[0] = mb;
                    target.progressListener.accept("Copying into NimbusProjectDBZ: " + mb + " MB");
                }
                break;
        }
    }
}

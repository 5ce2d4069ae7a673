package com.obvodex.crossplay;

/** Reports the unpacking progress of a game slot, once per megabyte. */
public final class UnpackProgress implements ProgressListener {
    public final int kind;
    public final ContainerProbe state;
    public final long[] lastReported;
    public final int slot;

    /**
     * @param state        the installation in progress
     * @param lastReported last megabyte reported, which decides whether to publish at all
     * @param slot         the slot whose game name the line prints
     * @param kind         0 for a plain unpacking line, anything else for a pack line with the total
     */
    public UnpackProgress(ContainerProbe state, long[] lastReported, int slot, int kind) {
        this.kind = kind;
        this.state = state;
        this.lastReported = lastReported;
        this.slot = slot;
    }

    /**
     * Byte counts update on every call. A line is published only when the whole megabyte changes,
     * e.g. 3,500,000 bytes shows 3 MB.
     */
    @Override
    public void onProgress(long done, long total) {
        state.bytesDone = done;
        state.bytesTotal = total;
        long mb = done >> 20;
        if (state.progressListener != null && mb != lastReported[0]) {
            // lastReported is a shared array, so anyone holding it sees the last published
            // megabyte.
            lastReported[0] = mb;
            // Kind 0 prints the count alone. Any other kind also prints the total.
            switch (kind) {
                case 0:
                    state.progressListener.accept("Unpacking "
                            + ContainerProbe.gameNames[ContainerProbe.gameIndexForSlot(slot)] + ": " + mb
                            + " MB");
                    break;
                default:
                    state.progressListener.accept("Unpacking the "
                            + ContainerProbe.gameNames[ContainerProbe.gameIndexForSlot(slot)] + " pack: " + mb
                            + " / " + (total >> 20) + " MB");
                    break;
            }
        }
    }
}

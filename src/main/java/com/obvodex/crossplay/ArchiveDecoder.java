/*
 * Adapts one-entry extraction to NativeCall: call() forwards the stored entry index, byte array
 * and flag, plus the buffer it is given, to the RAR, 7z or zip function of Nxi that mode selects,
 * and returns that function's array.
 */
package com.obvodex.crossplay;

import java.io.Closeable;
import java.nio.ByteBuffer;

public final class ArchiveDecoder implements NativeCall {
    public final int mode;
    public final Closeable archive;
    public final int entry;
    public final byte[] data;
    public final boolean flag;

    public ArchiveDecoder(Closeable archive, int entry, byte[] data, boolean flag, int mode) {
        this.mode = mode;
        this.archive = archive;
        this.entry = entry;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public final byte[] call(ByteBuffer buffer) {
        // Mode 0 needs a RarArchive, whose session is passed along too; every other mode casts to
        // ArchiveReader, so an archive of the wrong type throws ClassCastException.
        switch (mode) {
            case 0:
                {
                    RarArchive rar = (RarArchive) archive;
                    return Nxi.rarExtractFile(rar.handle, entry, data, flag, rar.session, buffer);
                }
            case 1:
                return Nxi.sevenZipExtractFile(((ArchiveReader) archive).handle, entry, data, flag, buffer);
            default:
                return Nxi.zipExtractFile(((ArchiveReader) archive).handle, entry, data, flag, buffer);
        }
    }

}

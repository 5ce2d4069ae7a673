/*
 * Defers either a whole-archive extraction or a LauncherActivity step, with target and payload
 * reinterpreted per mode. For call(), target is a RarArchive in mode 0 and an ArchiveReader
 * otherwise. There the payload is a byte array passed, with the buffer, to Nxi's extract-all
 * function. For run(), target is the activity, and payload is an int array, a
 * MultiPartRarException or a String array.
 */
package com.obvodex.crossplay;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * One object serves as both a NativeCall and a ThrowingTask, and mode picks the branch in
 * each. call uses modes 0, 1 and any other, while run uses 3, 4 and any other.
 */
public final class DecodeTask implements NativeCall, ThrowingTask {
    public final int mode;
    public final Object target;
    public final Serializable payload;

    public DecodeTask(Object target, Serializable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public byte[] call(ByteBuffer buffer) {
        // A mode of 3 or 4 selects the zip branch here, just as 0 or 1 selects publicMatchStep in
        // run().
        switch (mode) {
            case 0:
                {
                    RarArchive rar = (RarArchive) target;
                    return Nxi.rarExtractAll(rar.handle, (byte[]) payload, rar.session, buffer);
                }
            case 1:
                return Nxi.sevenZipExtractAll(((ArchiveReader) target).handle, (byte[]) payload, buffer);
            default:
                return Nxi.zipExtractAll(((ArchiveReader) target).handle, (byte[]) payload, buffer);
        }
    }

    @Override
    public void run() throws IOException, NoSuchAlgorithmException, JSONException {
        switch (mode) {
            case 3:
                LauncherActivity.countRelinked((LauncherActivity) target, (int[]) payload);
                return;
            case 4:
                LauncherActivity.importRarAfterPrompt((LauncherActivity) target, (MultiPartRarException) payload);
                return;
            default:
                LauncherActivity.publicMatchStep((LauncherActivity) target, (String[]) payload);
                return;
        }
    }
}

/*
 * IOException with a fixed message that carries the volume index, Uri, path and an
 * all-files-access flag; LauncherTask2 passes it on to importVaultUri together with a Uri.
 */
package com.obvodex.crossplay;

import android.net.Uri;

import java.io.IOException;

public final class MultiPartRarException extends IOException {
    public final int volumeIndex;
    public final Uri uri;
    public final String path;
    public final boolean needsAllFilesAccess;

    public MultiPartRarException(int volumeIndex, Uri uri, String path, boolean needsAllFilesAccess) {
        super("Multi-part RAR archive needs folder or All files access");
        this.volumeIndex = volumeIndex;
        this.uri = uri;
        this.path = path;
        this.needsAllFilesAccess = needsAllFilesAccess;
    }
}

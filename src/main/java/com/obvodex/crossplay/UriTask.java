package com.obvodex.crossplay;

import android.net.Uri;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/** Hands a picked document to one of the activity's two import handlers. */
public final class UriTask implements ThrowingTask {
    public final int kind;
    public final LauncherActivity activity;

    public final int index;
    public final Uri uri;

    /**
     * @param activity the game target
     * @param index    the chosen slot
     * @param uri      the SAF document
     * @param kind     zero runs {@code importPickedUri}, anything else {@code handlePickedUri}
     */
    public UriTask(LauncherActivity activity, int index, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.uri = uri;
    }

    /**
     * Kind 0 imports the picked document; any other kind hands it to handlePickedUri. Exceptions
     * from either pass to the caller.
     */
    @Override
    public void run() throws IOException, NoSuchAlgorithmException {
        switch (kind) {
            case 0:
                LauncherActivity.importPickedUri(activity, index, uri);
                break;
            default:
                LauncherActivity.handlePickedUri(activity, index, uri);
                break;
        }
    }
}

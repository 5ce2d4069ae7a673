package com.obvodex.crossplay;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/** A task that may fail with checked exceptions. */
public interface ThrowingTask {
    /**
     * Unlike Runnable, this lets work throw these checked exceptions to the caller.
     */
    void run() throws PackageManager.NameNotFoundException, IOException,
            InterruptedException, NoSuchAlgorithmException, JSONException;
}

/*
 * Callback receiving an amount copied so far and its expected total.
 */
package com.obvodex.crossplay;

public interface ProgressListener {
    void onProgress(long copied, long total);
}

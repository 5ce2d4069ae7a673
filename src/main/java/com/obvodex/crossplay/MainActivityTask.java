/*
 * Carries a message to MainActivity on whichever thread runs it, choosing between publishing the
 * party session and publishing its result.
 */
package com.obvodex.crossplay;

/** Runs one of two MainActivity callbacks with a message. */
public final class MainActivityTask implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public final String message;

    public MainActivityTask(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override public void run() {
        // Mode 0 publishes the session; any other value publishes the result.
        switch (mode) {
        case 0:
            MainActivity.invokePublishPartySession(activity, message);
            break;
        default:
            MainActivity.invokePublishPartySessionResult(activity, message);
            break;
        }
    }
}

package com.obvodex.crossplay;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class FriendsClient {
    public static int voiceProbe;

    static {
        // Any load error is swallowed here, so the class still initializes without the library.
        try {
            System.loadLibrary("scene");
        } catch (Throwable e) {
            // A missing library shows up later in isVoiceAvailable()
        }
        // -1 means the library has not been probed yet; 1 means it is available and 0 that it is
        // not.
        voiceProbe = -1;
    }

    /** True only if the native voice back end links; probed once with voiceStatus(), then cached. */
    public static boolean isVoiceAvailable() {
        if (voiceProbe < 0) {
            boolean ok = false;
            // Throwable also catches UnsatisfiedLinkError when the library did not load.
            try { voiceStatus(); ok = true; } catch (Throwable ignored) { /* linkage missing */ }
            voiceProbe = ok ? 1 : 0;
        }
        return voiceProbe == 1;
    }

    /** Returns the path of the network settings file for the native back end. */
    public static String settingsPath(Context context) {
        try {
            return ContainerProbe.updateNetplayConfig(context).getAbsolutePath();
        } catch (IOException e) {
            // This rethrows unchecked and keeps the IOException as the cause.
            throw new IllegalStateException("Cannot prepare network settings: " + e.getMessage(), e);
        }
    }

    /** Calls the native back end; returns the status ("ok" on success) followed by the data or the message. */
    public static native String[] call(String settings, String identity, String action, String p0, String p1, String p2);

    public static native String voiceStart(String channel, String settings, boolean connectToChannel, String login, boolean forceMuted);

    /**
     * Voice engine status: lines separated by "\n", fields by tabs:
     * {@code state\t<connecting|live|failed|off>} once, then per peer in the channel
     * {@code peer\t<party id>\t<voice id>\t<talking 0|1>} (voice id: the engine's integer id
     * of the peer, the one voiceCmd's "peer" takes).
     */
    public static native String voiceStatus();

    public static native void voiceStop();

    /**
     * One JSON command to the voice engine ("peer" is the voice id from voiceStatus, "value" a
     * volume or gain, 1.0 = 100%): {"cmd":"mute","peer":n,"on":b}, {"cmd":"volume","peer":n,"value":v},
     * {"cmd":"mic_gain","value":v}, {"cmd":"master","value":v}, {"cmd":"self_mute","on":b},
     * {"cmd":"open_mic","on":b}, {"cmd":"ptt","down":b}.
     */
    public static native void voiceCmd(String argJson);

    /** Runs one friends operation; throws with the back end's message when the reply is not ok. */
    public static synchronized String[] requestFriends(Context context, String op, String p0, String p1,
                                                       String p2) throws IOException {
        // The online check runs before any native call. It also updates the UI's online state,
        // even when the request is refused.
        boolean allowed = LaunchConfig.isOnlineAllowed(context);
        UiView.uiSetOnline(allowed);
        if (!allowed) {
            Log.w("Launcher", "refused: friends " + op + " while online features are off");
            throw new IOException("Online features are not available on this device.");
        }
        File identity = new File(context.getFilesDir(), "lobby-identity.ini");
        // Null parameters are sent as empty strings.
        String[] r = call(settingsPath(context), identity.getAbsolutePath(), op,
                p0 == null ? "" : p0, p1 == null ? "" : p1, p2 == null ? "" : p2);
        // r[1] holds the back end's message when r[0] is not "ok".
        if (!"ok".equals(r[0])) {
            throw new IOException(r[1]);
        }
        return r;
    }
}

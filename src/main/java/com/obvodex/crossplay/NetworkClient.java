package com.obvodex.crossplay;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/** Entry point for lobby requests; refuses them while online features are off. */
public final class NetworkClient {

    static {
        // The native call method needs this library, so it is loaded when the class first
        // initialises.
        System.loadLibrary("scene");
    }

    /**
     * Runs one lobby request.
     *
     * @param context  application context
     * @param prj      the installation state supplying compatibility and relay settings
     * @param op       the lobby operation
     * @param gameCode the lobby game
     * @param arg      the operation's argument
     * @throws IOException when online features are off, the operation is blocked, or the backend fails
     */
    public static String[] requestLobby(final Context context, final ContainerProbe prj, final String op,
                                        final String gameCode, final String arg) throws IOException, NoSuchAlgorithmException, JSONException {
        // The age check comes first, so no other check runs while online features are off.
        if (!LaunchConfig.isOnlineAllowed(context)) {
            Log.w("Zephyr", "refused: " + op + " while online features are off (no age answer or under the limit)");
            throw new IOException("Online features are not available on this device.");
        }
        // With WALKER set, these operations fail before any release check or native call.
        if (LauncherActivity.WALKER && ("advertise".equals(op) || "queue".equals(op) || "join".equals(op)
                || "match".equals(op) || "code".equals(op) || "result".equals(op))) {
            throw new IOException("walker: blocked lobby " + op);
        }
        // Only these operations need an online release for the game.
        if (op.equals("queue") || op.equals("join") || op.equals("advertise") || op.equals("makecode")) {
            prj.requireOnlineRelease(gameCode);
        }
        // Relay index -1 is passed when no relay has been saved.
        final String[] result = call(
                ContainerProbe.updateNetplayConfig(context).getAbsolutePath(), new File(context.getFilesDir(), "lobby-identity.ini").getAbsolutePath(), op,
                gameCode, prj.getCompatibility(gameCode), arg, prj.prefs.getInt("relay_index", -1));
        // Any status other than "ok" becomes an IOException carrying the second element as its
        // message.
        if (!"ok".equals(result[0])) {
            throw new IOException(result[1]);
        }
        return result;
    }

    /** Native lobby call; the first element is the status, the second the message. */
    public static native String[] call(String dir, String identityPath, String op,
                                       String gameCode, String sceneSuffix, String arg, int relayIndex);
}

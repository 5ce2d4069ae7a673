/*
 * A plain stand-in for the friends and voice natives of FriendsClient (libscene), not the real
 * thing: a Robolectric shadow that hands each call to LobbyBackEnd, the in-memory stand-in of the
 * game's friends, party and voice back end. FriendsClient's own Java (the online check in
 * requestFriends, the settings file) runs unchanged before it.
 */
package com.obvodex.crossplay.stubs;

import com.obvodex.crossplay.FriendsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Passes each FriendsClient friends and voice call, arguments and results unchanged, to the
 * matching static method of LobbyBackEnd.
 */
@DoNotInstrument
@Implements(value = FriendsClient.class, isInAndroidSdk = false)
public class ShadowFriendsClient {

    @Implementation
    protected static String[] call(String settings, String identity, String action, String p0, String p1,
                                   String p2) {
        return LobbyBackEnd.friends(settings, identity, action, p0, p1, p2);
    }

    @Implementation
    protected static String voiceStart(String channel, String settings, boolean connectToChannel, String login,
                                       boolean forceMuted) {
        return LobbyBackEnd.voiceStart(channel, settings, connectToChannel, login, forceMuted);
    }

    @Implementation
    protected static String voiceStatus() {
        return LobbyBackEnd.voiceStatus();
    }

    @Implementation
    protected static void voiceStop() {
        LobbyBackEnd.voiceStop();
    }

    @Implementation
    protected static void voiceCmd(String argJson) {
        LobbyBackEnd.voiceCmd(argJson);
    }
}

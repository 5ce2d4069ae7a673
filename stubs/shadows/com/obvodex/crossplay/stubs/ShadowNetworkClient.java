/*
 * A plain stand-in for NetworkClient's native lobby call (libscene), not the real thing: a
 * Robolectric shadow that hands each call to LobbyBackEnd, the in-memory stand-in of the game's
 * lobby. NetworkClient.requestLobby's own checks (online features, release, walker) run
 * unchanged before it.
 */
package com.obvodex.crossplay.stubs;

import com.obvodex.crossplay.NetworkClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Passes each native lobby call's seven arguments and result unchanged through LobbyBackEnd.lobby.
 */
@DoNotInstrument
@Implements(value = NetworkClient.class, isInAndroidSdk = false)
public class ShadowNetworkClient {

    @Implementation
    protected static String[] call(String dir, String identityPath, String op, String gameCode,
                                   String sceneSuffix, String arg, int relayIndex) {
        return LobbyBackEnd.lobby(dir, identityPath, op, gameCode, sceneSuffix, arg, relayIndex);
    }
}

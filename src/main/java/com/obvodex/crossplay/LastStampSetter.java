package com.obvodex.crossplay;

/** Sets the session's {@code lastMatchId} to the given value. */
public final class LastStampSetter implements Runnable {

    public final FriendsPartyManager session;

    public final long value;

    public LastStampSetter(FriendsPartyManager session, long value) {
        this.session = session;
        this.value = value;
    }

    @Override public void run() {
        // MatchResultTask skips a match whose id equals this value.
        session.lastMatchId = value;
    }
}

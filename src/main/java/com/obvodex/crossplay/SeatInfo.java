package com.obvodex.crossplay;

/** A seat index together with its session. */
public final class SeatInfo {
    /**
     * Pairs a seat index with its session.
     */
    public final int seat;

    public final FriendsPartyManager session;

    public SeatInfo(FriendsPartyManager session, int seat) {
        this.seat = seat;
        this.session = session;
    }
}

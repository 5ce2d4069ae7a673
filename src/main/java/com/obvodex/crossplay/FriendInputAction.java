/*
 * Pairs a FriendsPartyManager with a kind code so that a friends text prompt knows where its
 * entered text goes.
 */
package com.obvodex.crossplay;

/** What a friends text prompt does with its text (kind 0 claims the tag, else adds a friend). */
public final class FriendInputAction {
    /**
     * Kind 0 sets the tag; any other kind adds a friend.
     */
    public final int kind;

    public final FriendsPartyManager controller;

    public FriendInputAction(FriendsPartyManager controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }
}

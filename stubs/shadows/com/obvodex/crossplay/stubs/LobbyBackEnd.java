/*
 * A plain stand-in for the friends, lobby and voice back end (the native client of the game's
 * servers in libscene), used under Robolectric through ShadowFriendsClient and ShadowNetworkClient.
 * It is not the real thing: no server is contacted and nothing is rebuilt. It keeps players,
 * friendships, parties, invites, codes, lobby ads, queues and matches in memory, keyed by the
 * identity file path the Java code hands it (files/lobby-identity.ini), so a second player is
 * another identity path. Every answer is computed from the requests seen so far. Only "ping"
 * touches the network: it times a TCP connection to each relay the given netplay.ini lists
 * (IP literals and localhost only, nothing else is looked up or contacted).
 */
package com.obvodex.crossplay.stubs;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Shared in-memory state of the back-end stand-in; every entry point is synchronized. */
@DoNotInstrument
public final class LobbyBackEnd {
    private LobbyBackEnd() {}

    /** The 32-symbol code alphabet the launcher accepts (no I, L, O, U). */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /** A friend seen within this time shows its reported presence; after it, offline (0). */
    static final long PRESENCE_MS = 60_000L;
    static final int PING_TIMEOUT_MS = 300;
    static final int PARTY_LIMIT = 8;

    static final class Player {
        final String key;
        String pid, friendCode, tag = "", game = "";
        int presence = 1;
        long seen;
        Party party;
        /** pid -> 1 request sent, 2 request incoming, 3 friends. */
        final Map<String, Integer> relations = new LinkedHashMap<>();
        Player(String key) { this.key = key; }
        String name() { return tag.isEmpty() ? friendCode : tag; }
    }

    static final class Party {
        final long id;
        final List<Player> members = new ArrayList<>();
        Player leader;
        String game = "", compat = "", players = "", session = "", voice = "", matchId = "0";
        long update = 1;
        /** 0 idle, 1 searching the team queue, 2 matched. */
        int matchState;
        Party(long id) { this.id = id; }
    }

    static final class Invite {
        final long id; final Player from, to; final Party party;
        Invite(long id, Player from, Player to, Party party) { this.id = id; this.from = from; this.to = to; this.party = party; }
    }

    static final class Ad {
        final String id, game, code; final Player owner; int seats, joined; boolean withdrawn;
        Ad(String id, Player owner, String game, String code, int seats) {
            this.id = id; this.owner = owner; this.game = game; this.code = code; this.seats = seats;
        }
        boolean full() { return joined >= seats - 1; }
    }

    /** A lobby quick match (two seats) or a party team match (every member of both parties). */
    static final class Match {
        final String id, game; final boolean party;
        final List<Player> seats = new ArrayList<>();
        String handoff = "";
        boolean aborted, closed;
        final Map<String, String> results = new LinkedHashMap<>();
        Match(String id, String game, boolean party) { this.id = id; this.game = game; this.party = party; }
    }

    static final class Waiter {
        final Player player; final String game, compat; Match match;
        Waiter(Player player, String game, String compat) { this.player = player; this.game = game; this.compat = compat; }
    }

    static final Map<String, Player> players = new LinkedHashMap<>();
    static final List<Party> parties = new ArrayList<>();
    static final List<Invite> invites = new ArrayList<>();
    /** Codes handed out by makecode, with the identity that asked. */
    static final Map<String, Player> codes = new HashMap<>();
    static final Map<String, Ad> ads = new LinkedHashMap<>();
    static final List<Waiter> lobbyQueue = new ArrayList<>();
    static final List<Party> partyQueue = new ArrayList<>();
    static final Map<String, Match> matches = new LinkedHashMap<>();
    static Random random = new Random(0x5eed);
    static long nextId = 1000;

    // Voice engine: one per process, as the native engine is.
    static String voiceState = "off", voiceChannel = "", voiceLogin = "";
    static boolean voiceSelfMuted, voicePttDown;
    static final Map<Integer, Boolean> voiceMuted = new HashMap<>();
    static final Map<Integer, Double> voiceVolume = new HashMap<>();
    static final Map<String, Integer> voiceIds = new HashMap<>();
    /** Channels opened by a voice engine that created them (connect=false). */
    static final List<String> voiceChannels = new ArrayList<>();

    /** Forgets everything (TestSupport.reset calls it between tests). */
    public static synchronized void reset() {
        players.clear(); parties.clear(); invites.clear(); codes.clear(); ads.clear();
        lobbyQueue.clear(); partyQueue.clear(); matches.clear();
        random = new Random(0x5eed);
        nextId = 1000;
        voiceState = "off"; voiceChannel = ""; voiceLogin = "";
        voiceSelfMuted = voicePttDown = false;
        voiceMuted.clear(); voiceVolume.clear(); voiceIds.clear(); voiceChannels.clear();
    }

    // ---------------------------------------------------------------- replies

    static String[] ok(String message, List<String> rows) {
        String[] r = new String[2 + rows.size()];
        r[0] = "ok";
        r[1] = message;
        for (int i = 0; i < rows.size(); i++) r[2 + i] = rows.get(i);
        return r;
    }

    static String[] ok(String message, String... fields) {
        List<String> rows = new ArrayList<>();
        for (String f : fields) rows.add(f);
        return ok(message, rows);
    }

    static String[] error(String status, String message) {
        return new String[]{status, message};
    }

    static String nz(String s) { return s == null ? "" : s; }

    // ---------------------------------------------------------------- identities and codes

    static String randomCode(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    static String newId() { return Long.toString(++nextId); }

    static Player player(String identity) {
        Player p = players.get(identity);
        if (p == null) {
            p = new Player(identity);
            do { p.pid = "P" + randomCode(10); } while (byPid(p.pid) != null);
            String code;
            do { code = randomCode(4) + "-" + randomCode(4); } while (byFriendCode(code) != null);
            p.friendCode = code;
            players.put(identity, p);
            writeIdentityFile(identity, p);
        }
        p.seen = System.currentTimeMillis();
        return p;
    }

    /** The client keeps its identity in that file; the stand-in writes the player id there once. */
    static void writeIdentityFile(String identity, Player p) {
        File file = new File(identity);
        File parent = file.getParentFile();
        if (file.exists() || parent == null || !parent.isDirectory()) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("pid=" + p.pid + "\nfriend_code=" + p.friendCode + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // The state in memory is what counts.
        }
    }

    static Player byPid(String pid) {
        for (Player p : players.values()) if (p.pid.equals(pid)) return p;
        return null;
    }

    static Player byFriendCode(String code) {
        String wanted = code.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        for (Player p : players.values()) if (p.friendCode.replace("-", "").equals(wanted)) return p;
        return null;
    }

    static Player byTag(String tag) {
        for (Player p : players.values()) if (!p.tag.isEmpty() && p.tag.equalsIgnoreCase(tag)) return p;
        return null;
    }

    static String newGameCode(Player owner) {
        String code;
        do { code = randomCode(20); } while (codes.containsKey(code));
        codes.put(code, owner);
        return code;
    }

    static boolean isRoomCode(String code) {
        return code.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT)
                .matches("[" + ALPHABET + "]{10}");
    }

    static int presenceOf(Player p) {
        return System.currentTimeMillis() - p.seen > PRESENCE_MS ? 0 : p.presence;
    }

    // ---------------------------------------------------------------- friends state

    static List<String> stateRows(Player me) {
        List<String> rows = new ArrayList<>();
        int friends = 0;
        for (int state : me.relations.values()) if (state == 3) friends++;
        rows.add("me\t" + me.tag + "\t" + me.friendCode + "\t" + friends);
        rows.add("pid\t" + me.pid + "\t" + me.friendCode);
        if (!me.tag.isEmpty()) rows.add("tag\t" + me.tag + "\t" + me.friendCode);
        for (Invite inv : invites) {
            if (inv.to == me && parties.contains(inv.party) && inv.party != me.party) {
                rows.add("inv\t" + inv.id + "\t" + inv.from.name());
            }
        }
        for (Map.Entry<String, Integer> e : me.relations.entrySet()) {
            Player f = byPid(e.getKey());
            if (f == null) continue;
            int presence = e.getValue() == 3 ? presenceOf(f) : 0;
            rows.add("f\t" + f.pid + "\t" + f.name() + "\t" + e.getValue() + "\t" + presence + "\t"
                    + (presence == 2 ? f.game : ""));
        }
        Party party = me.party;
        if (party != null) {
            rows.add("p\t" + party.id + "\t" + party.members.size() + "\t" + party.members.indexOf(party.leader)
                    + "\t" + party.game + "\t" + party.compat + "\t" + party.players + "\t" + party.session
                    + "\t" + party.update + "\t" + party.voice + "\t" + party.matchState + "\t" + party.matchId);
            for (Player m : party.members) rows.add("m\t" + m.pid + "\t" + m.name());
        }
        return rows;
    }

    static void leaveParty(Player p) {
        Party party = p.party;
        if (party == null) return;
        party.members.remove(p);
        p.party = null;
        if (party.members.isEmpty()) {
            parties.remove(party);
            partyQueue.remove(party);
        } else if (party.leader == p) {
            party.leader = party.members.get(0);
        }
    }

    static Party newParty(Player leader) {
        Party party = new Party(++nextId);
        party.members.add(leader);
        party.leader = leader;
        leader.party = party;
        parties.add(party);
        return party;
    }

    static String[] notInParty() { return error("no_party", "You are not in a party."); }
    static String[] notLeader() { return error("not_leader", "Only the party leader can do that."); }

    /** One friends operation (FriendsClient.call). */
    public static synchronized String[] friends(String settings, String identity, String op,
                                                String p0, String p1, String p2) {
        if (identity == null || identity.isEmpty()) return error("no_identity", "No identity file given.");
        op = nz(op); p0 = nz(p0).trim(); p1 = nz(p1).trim(); p2 = nz(p2).trim();
        Player me = player(identity);
        Party party = me.party;
        switch (op) {
            case "sync": {
                me.presence = p0.equals("2") || p0.equals("3") ? Integer.parseInt(p0) : 1;
                me.game = me.presence == 2 ? p1 : "";
                return ok("", stateRows(me));
            }
            case "tag": {
                if (!p0.matches("[A-Za-z0-9_.\\-]{3,15}")) {
                    return error("invalid", "A tag is 3-15 letters, digits, _ . or -.");
                }
                if (me.tag.equalsIgnoreCase(p0)) return ok("Your tag is " + me.tag + ".", stateRows(me));
                if (!me.tag.isEmpty()) return error("has_tag", "You already have the tag " + me.tag + ".");
                if (byTag(p0) != null) {
                    List<String> free = new ArrayList<>();
                    for (int n = 1; free.size() < 3 && n < 100; n++) {
                        String alt = (p0.length() > 13 ? p0.substring(0, 13) : p0) + n;
                        if (byTag(alt) == null) free.add("free\t" + alt);
                    }
                    String[] head = error("taken", "The tag " + p0 + " is taken.");
                    String[] r = new String[2 + free.size()];
                    r[0] = head[0]; r[1] = head[1];
                    for (int i = 0; i < free.size(); i++) r[2 + i] = free.get(i);
                    return r;
                }
                me.tag = p0;
                return ok("Your tag is " + me.tag + ".", stateRows(me));
            }
            case "add": {
                Player other = p0.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT).matches("[" + ALPHABET + "]{8}")
                        && byFriendCode(p0) != null ? byFriendCode(p0) : byTag(p0);
                if (other == null) return error("not_found", "No player has the tag or code " + p0 + ".");
                if (other == me) return error("self", "That is you.");
                Integer state = me.relations.get(other.pid);
                if (state != null && state == 3) return error("exists", "You and " + other.name() + " are already friends.");
                if (state != null && state == 1) return error("exists", "Friend request to " + other.name() + " already sent.");
                if (state != null && state == 2) {
                    me.relations.put(other.pid, 3);
                    other.relations.put(me.pid, 3);
                    return ok("You and " + other.name() + " are now friends.");
                }
                me.relations.put(other.pid, 1);
                other.relations.put(me.pid, 2);
                return ok("Friend request sent to " + other.name() + ".");
            }
            case "accept_friend": {
                Player other = byPid(p0);
                Integer state = other == null ? null : me.relations.get(other.pid);
                if (state == null || state != 2) return error("not_found", "There is no friend request from that player.");
                me.relations.put(other.pid, 3);
                other.relations.put(me.pid, 3);
                return ok("You and " + other.name() + " are now friends.");
            }
            case "del": {
                Player other = byPid(p0);
                if (other == null || !me.relations.containsKey(other.pid)) {
                    return error("not_found", "That player is not on your friends list.");
                }
                me.relations.remove(other.pid);
                other.relations.remove(me.pid);
                return ok("Removed " + other.name() + ".");
            }
            case "invite": {
                Player other = byPid(p0);
                Integer state = other == null ? null : me.relations.get(other.pid);
                if (state == null || state != 3) return error("not_friends", "You can only invite friends.");
                if (party == null) party = newParty(me);
                if (other.party == party) return error("exists", other.name() + " is already in your party.");
                if (party.members.size() >= PARTY_LIMIT) return error("full", "The party is full.");
                for (Invite inv : invites) {
                    if (inv.to == other && inv.party == party) return ok("Invite sent to " + other.name() + ".");
                }
                invites.add(new Invite(++nextId, me, other, party));
                return ok("Invite sent to " + other.name() + ".");
            }
            case "accept": {
                Invite found = null;
                for (Invite inv : invites) if (inv.to == me && Long.toString(inv.id).equals(p0)) found = inv;
                if (found == null || !parties.contains(found.party)) {
                    if (found != null) invites.remove(found);
                    return error("not_found", "That invite is no longer valid.");
                }
                invites.remove(found);
                if (found.party.members.size() >= PARTY_LIMIT) return error("full", "That party is full.");
                if (me.party != found.party) {
                    leaveParty(me);
                    found.party.members.add(me);
                    me.party = found.party;
                }
                return ok("You joined " + found.party.leader.name() + "'s party.");
            }
            case "create": {
                if (party != null) return error("exists", "You are already in a party.");
                newParty(me);
                return ok("Party started.");
            }
            case "leave": {
                if (party == null) return notInParty();
                leaveParty(me);
                return ok("left the party");
            }
            case "kick": {
                if (party == null) return notInParty();
                if (party.leader != me) return notLeader();
                Player other = byPid(p0);
                if (other == null || other.party != party) return error("not_found", "That player is not in your party.");
                if (other == me) return error("self", "Leave the party instead.");
                leaveParty(other);
                return ok("Removed " + other.name() + " from the party.");
            }
            case "game": {
                if (party == null) return notInParty();
                if (party.leader != me) return notLeader();
                party.game = p0;
                party.compat = p1;
                party.players = p2;
                party.session = "";
                if (party.matchState == 1) {
                    party.matchState = 0;
                    partyQueue.remove(party);
                    return ok("Search stopped.");
                }
                return ok("");
            }
            case "queue": {
                if (party == null) return notInParty();
                if (party.leader != me) return notLeader();
                if (party.members.size() > 2) return error("too_many", "The team queue takes parties of up to two.");
                if (party.matchState == 2) return error("matched", "The party is already matched.");
                party.game = p0;
                party.compat = p1;
                party.session = "";
                Party other = null;
                for (Party q : partyQueue) {
                    if (q != party && q.game.equals(p0) && q.compat.equals(p1)) { other = q; break; }
                }
                if (other == null) {
                    party.matchState = 1;
                    if (!partyQueue.contains(party)) partyQueue.add(party);
                    return ok("Searching a public 2v2 as a team.");
                }
                partyQueue.remove(other);
                partyQueue.remove(party);
                Match match = new Match(newId(), p0, true);
                // The party that queued first hosts: its leader takes seat 0.
                for (Party side : new Party[]{other, party}) {
                    match.seats.add(side.leader);
                    for (Player m : side.members) if (m != side.leader) match.seats.add(m);
                    side.matchState = 2;
                    side.matchId = match.id;
                }
                matches.put(match.id, match);
                return ok("Matched.");
            }
            case "makecode":
                return ok("", "code\t" + newGameCode(me));
            case "voice": {
                if (party == null) return notInParty();
                if (party.leader != me) return notLeader();
                if (!codes.containsKey(p0)) return error("not_found", "Unknown voice code.");
                party.voice = p0;
                return ok("");
            }
            case "session": {
                if (party == null) return notInParty();
                if (party.leader != me) return notLeader();
                if (!codes.containsKey(p0) && !isRoomCode(p0)) return error("not_found", "Unknown game code.");
                party.session = p0;
                party.update++;
                return ok("");
            }
            case "mpoll": {
                Match match = matches.get(p0);
                int seat = match == null || !match.party ? -1 : match.seats.indexOf(me);
                if (seat < 0) return error("not_found", "No such match.");
                int state = match.closed ? 4 : match.aborted ? 2 : match.handoff.isEmpty() ? 1 : 3;
                return ok("", "match\t" + state + "\t" + seat + "\t" + match.seats.size() + "\t" + match.game
                        + "\t" + match.handoff);
            }
            case "mcode": {
                Match match = matches.get(p0);
                if (match == null || !match.party || !match.seats.contains(me)) return error("not_found", "No such match.");
                if (match.seats.get(0) != me) return error("not_host", "Only the match host sets the code.");
                if (!codes.containsKey(p1)) return error("not_found", "Unknown game code.");
                match.handoff = p1;
                return ok("");
            }
            case "mclose": {
                Match match = matches.get(p0);
                if (match == null || !match.party || !match.seats.contains(me)) return error("not_found", "No such match.");
                match.closed = true;
                for (Party q : parties) {
                    if (q.matchId.equals(match.id)) { q.matchState = 0; q.matchId = "0"; }
                }
                return ok("");
            }
            default:
                return error("unknown_op", "Unknown friends request: " + op);
        }
    }

    // ---------------------------------------------------------------- lobby

    static Match lobbyMatch(String id, Player me) {
        Match match = matches.get(id);
        return match != null && !match.party && match.seats.contains(me) ? match : null;
    }

    static String[] matchReply(Match match) {
        String status = match.aborted ? "1" : match.results.isEmpty() ? "0" : "2";
        // Verified once reported and every report names the same outcome.
        boolean verified = !match.results.isEmpty() && !match.aborted
                && new java.util.HashSet<>(match.results.values()).size() == 1;
        return ok("", status, match.handoff, verified ? "verified" : "");
    }

    static Waiter waiter(Player me) {
        for (Waiter w : lobbyQueue) if (w.player == me) return w;
        return null;
    }

    /** One lobby operation (NetworkClient.call). */
    public static String[] lobby(String settings, String identity, String op, String game,
                                 String compat, String arg, int relayIndex) {
        if ("ping".equals(op)) return ping(settings);
        return lobbyState(identity, nz(op), nz(game), nz(compat), nz(arg));
    }

    static synchronized String[] lobbyState(String identity, String op, String game, String compat, String arg) {
        if (identity == null || identity.isEmpty()) return error("no_identity", "No identity file given.");
        Player me = player(identity);
        switch (op) {
            case "makecode":
                return ok("", newGameCode(me));
            case "advertise": {
                String[] a = arg.split("\t", -1);
                String code = a[0].trim();
                int seats = 2;
                if (a.length > 1) {
                    try { seats = Math.max(2, Integer.parseInt(a[1].trim())); } catch (NumberFormatException ignored) {}
                }
                if (codes.get(code) != me) return error("not_found", "Unknown game code.");
                Ad ad = null;
                for (Ad x : ads.values()) if (x.owner == me && x.code.equals(code) && !x.withdrawn) ad = x;
                if (ad == null) {
                    ad = new Ad(newId(), me, game, code, seats);
                    ads.put(ad.id, ad);
                }
                return ok("", ad.id, ad.full() ? "1" : "0");
            }
            case "list": {
                List<String> rows = new ArrayList<>();
                for (Ad ad : ads.values()) {
                    if (!ad.withdrawn && !ad.full() && ad.game.equals(game)) {
                        rows.add(ad.id + "\t" + ad.owner.name() + "  " + (1 + ad.joined) + "/" + ad.seats);
                    }
                }
                return ok("", rows);
            }
            case "join": {
                Ad ad = ads.get(arg.trim());
                if (ad != null && !ad.withdrawn) {
                    if (ad.full()) return error("full", "That room is full.");
                    ad.joined++;
                    return ok("", ad.code);
                }
                if (codes.containsKey(arg.trim())) return ok("", arg.trim());
                return error("not_found", "That room is no longer listed.");
            }
            case "withdraw": {
                Ad ad = ads.get(arg.trim());
                if (ad == null || ad.owner != me || ad.withdrawn) return error("not_found", "No such advertisement.");
                ad.withdrawn = true;
                return ok("");
            }
            case "queue": {
                lobbyQueue.remove(waiter(me));
                for (Iterator<Waiter> it = lobbyQueue.iterator(); it.hasNext(); ) {
                    Waiter w = it.next();
                    if (w.match == null && w.game.equals(game) && w.compat.equals(compat)) {
                        // The player who was waiting hosts (seat 0); this one joins.
                        Match match = new Match(newId(), game, false);
                        match.seats.add(w.player);
                        match.seats.add(me);
                        matches.put(match.id, match);
                        w.match = match;
                        return ok("", "1", match.id, "1");
                    }
                }
                lobbyQueue.add(new Waiter(me, game, compat));
                return ok("", "0", "0", "");
            }
            case "poll": {
                Waiter w = waiter(me);
                if (w == null) return error("not_queued", "You are not in the queue.");
                if (w.match == null) return ok("", "0", "0", "");
                lobbyQueue.remove(w);
                return ok("", "1", w.match.id, Integer.toString(w.match.seats.indexOf(me)));
            }
            case "cancel": {
                Waiter w = waiter(me);
                // A pairing this player was never told of ends, so the other player hears of it.
                if (w != null && w.match != null) w.match.aborted = true;
                lobbyQueue.remove(w);
                return ok("");
            }
            case "code": {
                String[] a = arg.split("\t", -1);
                Match match = lobbyMatch(a[0], me);
                if (match == null) return error("not_found", "No such match.");
                if (match.seats.get(0) != me) return error("not_host", "Only the host sets the code.");
                if (a.length < 2 || !codes.containsKey(a[1])) return error("not_found", "Unknown game code.");
                match.handoff = a[1];
                return ok("");
            }
            case "match": {
                Match match = lobbyMatch(arg.trim(), me);
                if (match == null) return error("not_found", "No such match.");
                return matchReply(match);
            }
            case "result": {
                String[] a = arg.split("\t", -1);
                Match match = lobbyMatch(a[0], me);
                if (match == null) return error("not_found", "No such match.");
                if (a.length < 4) return error("invalid", "Incomplete match result.");
                if (match.aborted) return error("aborted", "That match was aborted.");
                match.results.put(me.key, a[1] + "\t" + a[2] + "\t" + a[3]);
                return matchReply(match);
            }
            case "abort": {
                Match match = lobbyMatch(arg.trim(), me);
                if (match == null) return error("not_found", "No such match.");
                if (match.results.isEmpty()) match.aborted = true;
                return ok("");
            }
            case "pending": {
                String pending = "0";
                for (Match match : matches.values()) {
                    if (!match.party && match.seats.contains(me) && !match.aborted && match.results.isEmpty()) {
                        pending = match.id;
                    }
                }
                return ok("", pending.equals("0") ? "0" : "1", pending);
            }
            default:
                return error("unknown_op", "Unknown lobby request: " + op);
        }
    }

    // ---------------------------------------------------------------- ping

    /** Times a TCP connection to each relay in the relay= line of the given netplay.ini. */
    static String[] ping(String settings) {
        File file = new File(nz(settings));
        if (file.isDirectory()) file = new File(file, "netplay.ini");
        String relays = null;
        try {
            for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("relay=")) { relays = line.substring(6).trim(); break; }
            }
        } catch (IOException e) {
            return error("no_settings", "Cannot read network settings " + file + ".");
        }
        if (relays == null || relays.isEmpty()) return error("no_relays", "netplay.ini lists no relay.");
        final String[] entries = relays.split(",");
        final String[] ms = new String[entries.length];
        Thread[] threads = new Thread[entries.length];
        for (int i = 0; i < entries.length; i++) {
            final int index = i;
            threads[i] = new Thread(() -> {
                String value = pingOne(entries[index].trim());
                synchronized (ms) { ms[index] = value; }
            }, "lobby-stand-in-ping");
            threads[i].start();
        }
        for (Thread t : threads) {
            try { t.join(PING_TIMEOUT_MS * 4L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        List<String> rows = new ArrayList<>();
        synchronized (ms) {
            for (String v : ms) rows.add(v == null ? "-1" : v);
        }
        return ok("", rows);
    }

    /** "-1" when the entry is not an IP literal or localhost with a port, or nothing answers. */
    static String pingOne(String entry) {
        String host;
        String port;
        if (entry.startsWith("[")) {
            int end = entry.indexOf("]:");
            if (end < 0) return "-1";
            host = entry.substring(1, end);
            port = entry.substring(end + 2);
            if (!host.matches("[0-9A-Fa-f:.]+")) return "-1";
        } else {
            int colon = entry.lastIndexOf(':');
            if (colon < 0) return "-1";
            host = entry.substring(0, colon);
            port = entry.substring(colon + 1);
            if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.equalsIgnoreCase("localhost")) return "-1";
        }
        try {
            int p = Integer.parseInt(port.trim());
            // Literals only, so no name lookup leaves this machine.
            InetAddress address = host.equalsIgnoreCase("localhost") ? InetAddress.getLoopbackAddress()
                    : InetAddress.getByName(host);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, p), PING_TIMEOUT_MS);
            }
            double millis = (System.nanoTime() - start) / 1_000_000.0;
            return String.format(Locale.ROOT, "%.1f", millis);
        } catch (IOException | IllegalArgumentException e) {
            return "-1";
        }
    }

    // ---------------------------------------------------------------- voice

    static boolean channelKnown(String channel) {
        if (voiceChannels.contains(channel)) return true;
        for (Party party : parties) if (party.voice.equals(channel)) return true;
        return false;
    }

    static int voiceId(String pid) {
        Integer id = voiceIds.get(pid);
        if (id == null) {
            id = voiceIds.size() + 1;
            voiceIds.put(pid, id);
        }
        return id;
    }

    /** The player the engine logged in as: login is a party id or an identity path. */
    static Player voiceSelf() {
        Player p = byPid(voiceLogin);
        return p != null ? p : players.get(voiceLogin);
    }

    public static synchronized String voiceStart(String channel, String settings, boolean connect,
                                                 String login, boolean forceMuted) {
        channel = nz(channel).trim();
        voiceStop();
        voiceLogin = nz(login);
        // The mic sends only while talk is held (no sound is heard here, so forceMuted, open_mic,
        // mic_gain and master change nothing); self-mute is the separate self_mute command.
        voiceSelfMuted = false;
        if (channel.isEmpty()) {
            voiceState = "failed";
            return "No voice channel to join.";
        }
        if (!channelKnown(channel)) {
            if (connect) {
                voiceState = "failed";
                return "Voice channel " + channel + " was not found.";
            }
            voiceChannels.add(channel);
        }
        voiceChannel = channel;
        voiceState = "live";
        return "";
    }

    public static synchronized String voiceStatus() {
        StringBuilder sb = new StringBuilder("state\t").append(voiceState);
        if (!voiceState.equals("live")) return sb.toString();
        Player self = voiceSelf();
        String selfPid = self != null ? self.pid : voiceLogin;
        List<String> listed = new ArrayList<>();
        for (Party party : parties) {
            if (!party.voice.equals(voiceChannel)) continue;
            for (Player m : party.members) if (!listed.contains(m.pid)) listed.add(m.pid);
        }
        if (!selfPid.isEmpty() && !listed.contains(selfPid)) listed.add(selfPid);
        for (String pid : listed) {
            // Only this engine's own voice is heard here: it talks while push-to-talk is held and
            // the mic is not muted.
            boolean talking = pid.equals(selfPid) && voicePttDown && !voiceSelfMuted;
            sb.append("\npeer\t").append(pid).append('\t').append(voiceId(pid)).append('\t').append(talking ? '1' : '0');
        }
        return sb.toString();
    }

    public static synchronized void voiceStop() {
        voiceState = "off";
        voiceChannel = "";
        voicePttDown = false;
        voiceMuted.clear();
        voiceVolume.clear();
    }

    public static synchronized void voiceCmd(String json) {
        if (voiceState.equals("off")) return;
        try {
            JSONObject cmd = new JSONObject(nz(json));
            switch (cmd.getString("cmd")) {
                case "mute": voiceMuted.put(cmd.getInt("peer"), cmd.getBoolean("on")); break;
                case "volume": voiceVolume.put(cmd.getInt("peer"), cmd.getDouble("value")); break;
                case "self_mute": voiceSelfMuted = cmd.getBoolean("on"); break;
                case "ptt": voicePttDown = cmd.getBoolean("down"); break;
                default: break;
            }
        } catch (JSONException ignored) {
            // The engine ignores a malformed command.
        }
    }
}

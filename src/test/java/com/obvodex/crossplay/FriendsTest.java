/*
 * Drives the launcher's friends page through its menu rows and dialogs while other players act
 * directly on the back end through FriendsClient.call. Each other player has a separate identity
 * file, so as("p2", ...) and the launcher's lobby-identity.ini are different accounts on one back
 * end. After any launcher action, drain waits for the friends executor and runs any voice service
 * start or stop the launcher asked for, so assertions read settled state. sync refreshes first, so
 * the launcher picks up what the other players did. The tests cover tags, requests, parties, game
 * choice, hosting and joining, team matchmaking, voice, and refusal when no age band was given.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import com.obvodex.crossplay.stubs.LobbyBackEnd;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The friends page as the launcher joins it, against the back end's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private LauncherActivity la;
    private FriendsPartyManager fr;
    /**
     * The voice service is built from the first start intent and kept until a stop request, so
     * later commands reach the same instance.
     */
    private ServiceController<VoiceStateService> voice;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private void start(String ageBand) throws Exception {
        // Consent is set before the launcher is built, so the launcher starts with it. Passing
        // null leaves the age question unanswered.
        TestSupport.consent(ageBand);
        la = TestSupport.launcher();
        fr = la.friends;
    }

    /** Links a disc file for game g, as an import would. */
    private static void install(int g) throws Exception {
        // The file is created empty if it is missing; the assertion fails only if it can neither
        // be found nor created.
        File disc = new File(TestSupport.context().getFilesDir(), "disc" + g + ".iso");
        assertTrue(disc.isFile() || disc.createNewFile());
        // The path is stored under the remapped slot's key, and commit writes it at once, before
        // the launcher next reads preferences.
        TestSupport.context().getSharedPreferences("launcher", 0).edit()
                .putString(ContainerProbe.assetFileName(ContainerProbe.remapSlot(g)), disc.getPath()).commit();
    }

    /** Another player's own call to the back end. */
    private static String[] as(String who, String op, String p0, String p1, String p2) {
        Application c = (Application) TestSupport.context();
        // "me" maps to the launcher's own identity file, so as("me", ...) acts for the launcher
        // without its UI. Any other name gets a file, and an account, of its own.
        String id = who.equals("me") ? new File(c.getFilesDir(), "lobby-identity.ini").getPath()
                : new File(c.getFilesDir(), who + ".ini").getPath();
        return FriendsClient.call(FriendsClient.settingsPath(c), id, op, p0, p1, p2);
    }

    private static String row(String[] r, String head) {
        // Reply entries from index 2 onward are tab-separated rows keyed by their first field. The
        // first match wins, and "" is returned when none matches, so callers indexing a split of
        // it fail with an out-of-range index.
        for (int i = 2; i < r.length; i++) if (r[i].startsWith(head + "\t")) return r[i];
        return "";
    }

    /** Lets the friends executor and the UI thread finish what they started. */
    private void drain() {
        // An empty task is submitted and awaited, then services and the main looper are run. Four
        // rounds give follow-up work queued in one round the chance to finish in the next.
        for (int i = 0; i < 4; i++) {
            Future<?> f = fr.backgroundExecutor.submit(() -> { });
            TestSupport.waitFor(f::isDone);
            runServices();
        }
    }

    private void sync() {
        fr.refresh();
        drain();
    }

    /** Runs the voice service for each start or stop the launcher asked of the system. */
    private void runServices() {
        Application app = (Application) TestSupport.context();
        Intent i;
        // Every started-service intent is delivered in order, and the first also creates the
        // service.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (voice == null) voice = Robolectric.buildService(VoiceStateService.class, i).create();
            voice.withIntent(i).startCommand(0, 1);
        }
        // Only one stop is checked per call. Destroying the service and clearing voice makes the
        // next start build a new one.
        if (shadowOf(app).getNextStoppedService() != null && voice != null) {
            voice.destroy();
            voice = null;
        }
        TestSupport.idle();
    }

    /** The game activity the launcher starts, once its io work is done. */
    private Intent started() {
        Intent[] game = {null};
        // A lambda cannot assign a local, so a one-element array carries the intent out. drain
        // runs on every poll because the start waits on background io.
        TestSupport.waitFor(() -> { drain(); return (game[0] = shadowOf(la).getNextStartedActivity()) != null; });
        return game[0];
    }

    /**
     * Each menu row is an int array holding an action code and its extra; a negative extra matches
     * the first row with that action.
     */
    private int rowOf(int action, int extra) {
        for (int i = 0; i < fr.menuRows.size(); i++) {
            int[] r = (int[]) fr.menuRows.get(i);
            if (r[0] == action && (extra < 0 || r[1] == extra)) return i;
        }
        throw new AssertionError("no row " + action + " in the friends page");
    }

    private void tap(int action, int extra) {
        // uiActivate takes the row's position in menuRows, not its action code.
        la.uiActivate(rowOf(action, extra));
        TestSupport.idle();
        drain();
    }

    private void typeAndOk(String text) {
        // The latest dialog's view is assumed to be the text field of the prompt.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        drain();
    }

    private int friendIndex(String name) {
        for (int i = 0; i < fr.friendEntries.size(); i++) {
            // friendEntries rows hold the name at 2 and the request state at 3. The tests see "1"
            // after sending, "2" for a request received and "3" once the two are friends.
            if (((String[]) fr.friendEntries.get(i))[2].equals(name)) return i;
        }
        throw new AssertionError(name + " is not on the friends list");
    }

    private int memberIndex(String pid) {
        for (int i = 0; i < fr.partyMembers.size(); i++) {
            if (((String[]) fr.partyMembers.get(i))[1].equals(pid)) return i;
        }
        // Returning -1 instead of throwing lets a test assert that a kicked member is gone.
        return -1;
    }

    private String pidOf(String who) {
        // The "pid" row of a player's sync reply carries that player's id in its second field.
        return row(as(who, "sync", "1", "", ""), "pid").split("\t")[1];
    }

    /** Opens the friends tab (it syncs) and makes who a friend of the launcher. */
    private void befriend(String who, String tag) {
        // Both sides ask: the other player adds the launcher's friend code and the launcher adds
        // the tag, so no accept dialog is needed. sync then brings the result into the page.
        as(who, "tag", tag, "", "");
        as(who, "add", fr.friendCode, "", "");
        as("me", "add", tag, "", "");
        sync();
    }

    /** Bob becomes a friend, the launcher starts a party and Bob accepts its invite. */
    private void partyWithBob() {
        befriend("p2", "Bob");
        // Action 9 starts a party, and action 10 with a friend's index invites that friend.
        tap(9, -1);
        tap(10, friendIndex("Bob"));
        // Bob reads the invite id from the "inv" row of his own sync and accepts it. No sync
        // follows, so callers refresh the launcher themselves.
        as("p2", "accept", row(as("p2", "sync", "1", "", ""), "inv").split("\t")[1], "", "");
    }

    private void openFriends() {
        la.openTab(1);
        drain();
        // Tab 1 is the friends tab, and drain lets its first refresh finish.
        assertEquals("friends", la.page);
    }

    @Test
    public void claimsTagAddsFriendAndAcceptsRequest() throws Exception {
        start("adult");
        as("p2", "tag", "Bob", "", "");
        openFriends();
        assertTrue(fr.friendCode.matches("[0-9A-Z]{4}-[0-9A-Z]{4}"));
        tap(0, -1);                                  // claim: taken first
        // "bob" is refused while p2 holds "Bob", so tags are compared without case, and the toast
        // offers numbered alternatives.
        typeAndOk("bob");
        assertEquals("Taken. Free: bob1 bob2 bob3", ShadowUiView.toastText);
        tap(0, -1);
        typeAndOk("Ace");
        assertEquals("Ace", fr.playerTag);
        // savedTag shows the claimed tag was also persisted, not only displayed.
        assertEquals("Ace", fr.savedTag());
        tap(11, -1);                                 // add Bob by tag
        typeAndOk("Bob");
        assertEquals("Friend request sent to Bob.", ShadowUiView.toastText);
        assertEquals("1", ((String[]) fr.friendEntries.get(friendIndex("Bob")))[3]);
        // From Bob's side the launcher's new tag appears with state 2, a request waiting for him.
        assertTrue(row(as("p2", "sync", "1", "", ""), "f").contains("\tAce\t2\t"));
        as("p3", "tag", "Cid", "", "");              // Cid asks by friend code
        as("p3", "add", fr.friendCode, "", "");
        sync();
        assertEquals("2", ((String[]) fr.friendEntries.get(friendIndex("Cid")))[3]);
        // Action 10 on a friend who sent a request accepts it.
        tap(10, friendIndex("Cid"));
        assertEquals("You and Cid are now friends.", ShadowUiView.toastText);
        assertEquals("3", ((String[]) fr.friendEntries.get(friendIndex("Cid")))[3]);
        // Only accepted friends are counted: Bob's request is still open, so Cid alone gives 1.
        assertEquals(1, fr.friendCount);
    }

    @Test
    public void partyInviteAcceptKickAndLeave() throws Exception {
        start("adult");
        install(0);
        openFriends();
        befriend("p2", "Bob");
        befriend("p3", "Cid");
        tap(9, -1);                                  // start a party with the ready game
        assertTrue(fr.inParty);
        assertTrue(fr.isPartyLeader);
        // partyInfo[4] is the party's game id, taken from slot 0, the only slot installed.
        assertEquals("GD7E70", fr.partyInfo[4]);
        tap(10, friendIndex("Bob"));                 // invite Bob; he accepts
        assertEquals("Invite sent to Bob.", ShadowUiView.toastText);
        as("p2", "accept", row(as("p2", "sync", "1", "", ""), "inv").split("\t")[1], "", "");
        sync();
        // partyInfo[2] is the member count.
        assertEquals("2", fr.partyInfo[2]);
        String bob = pidOf("p2");
        // Action 3 rows are party members, indexed as in partyMembers, and the fourth item of
        // their context menu kicks the member.
        la.uiContext(rowOf(3, memberIndex(bob)));    // kick Bob from the member menu
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(3);
        drain();
        assertEquals("1", fr.partyInfo[2]);
        assertEquals(-1, memberIndex(bob));
        as("p3", "create", "", "", "");              // Cid invites; the launcher joins
        as("p3", "invite", fr.ownPlayerId, "", "");
        sync();
        // The invite from Cid's new party waits in pendingInvites. tap(1, 0) accepts the first
        // one, which also ends the launcher's leadership.
        assertEquals(1, fr.pendingInvites.size());
        tap(1, 0);
        assertFalse(fr.isPartyLeader);
        assertEquals("2", fr.partyInfo[2]);
        assertTrue(memberIndex(pidOf("p3")) >= 0);
        tap(8, -1);                                  // leave
        assertEquals("You left the party.", ShadowUiView.toastText);
        assertFalse(fr.inParty);
        // Cid's party row drops back to one member after the launcher leaves.
        assertEquals("1", row(as("p3", "sync", "3", "", ""), "p").split("\t")[2]);
    }

    @Test
    public void leaderPicksGameAndHostsPlayTogether() throws Exception {
        start("adult");
        install(0);
        install(1);
        openFriends();
        partyWithBob();
        sync();
        tap(2, -1);                                  // the leader picks TAG TEAM
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its label, so the test does not depend on the picker's order.
        List<CharSequence> offered = Arrays.asList(shadowOf(pick).getItems());
        shadowOf(pick).clickOnItem(offered.indexOf("BUDOKAI 2 (up to 2 players)"));
        drain();
        assertEquals(1, fr.selectedGameIndex);
        // A limit of -1 keeps empty trailing fields, so column indexes stay fixed. Bob's row shows
        // the chosen game id in column 4 and its player count in column 6.
        String[] p = row(as("p2", "sync", "3", "", ""), "p").split("\t", -1);
        assertEquals("GZ3E70", p[4]);
        assertEquals("2", p[6]);
        tap(4, -1);                                  // play together: host with a code
        Intent game = started();
        p = row(as("p2", "sync", "3", "", ""), "p").split("\t", -1);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("GZ3E70", game.getStringExtra("game"));
        // The hosting code appears in the party row as 20 uppercase letters or digits, and the
        // same code is handed to the game.
        assertTrue(p[7].matches("[0-9A-Z]{20}"));
        assertEquals(p[7], game.getStringExtra("host_code"));
    }

    @Test
    public void followerJoinsTheLeadersSession() throws Exception {
        start("adult");
        install(0);
        openFriends();
        befriend("p2", "Bob");
        as("p2", "create", "", "", "");
        // Bob's party already has a game, so the launcher adopts it on joining; that is slot 0's
        // index.
        as("p2", "game", "GD7E70", "approved", "2");
        as("p2", "invite", fr.ownPlayerId, "", "");
        sync();
        tap(1, 0);
        assertFalse(fr.isPartyLeader);
        assertEquals(0, fr.selectedGameIndex);
        // Bob makes a session code and publishes it. The launcher's next sync sees it and starts
        // the game with a join extra rather than a host code.
        String code = row(as("p2", "makecode", "", "", ""), "code").split("\t")[1];
        as("p2", "session", code, "", "");
        sync();
        Intent game = started();
        assertEquals("GD7E70", game.getStringExtra("game"));
        assertEquals(code, game.getStringExtra("join"));
    }

    @Test
    public void teamQueueMatchesTwoPartiesAndTheHostStarts() throws Exception {
        start("adult");
        install(5);
        // The queued game is the one picked in the library, slot 5.
        la.pickLibraryGame(5);
        openFriends();
        partyWithBob();
        sync();
        tap(5, -1);                                  // search a public 2v2 as a team
        // partyInfo[10] is "1" once the party is in the queue.
        assertEquals("1", fr.partyInfo[10]);
        as("p3", "create", "", "", "");              // another party queues the same game
        as("p3", "queue", "ULUS10537", "approved", "");
        sync();
        // Matching completes in the background, so the wait keeps draining until the launcher is
        // hosting and no longer busy.
        TestSupport.waitFor(() -> { drain(); return "hosting".equals(fr.matchStatus) && !la.busy; });
        // Seat 0 is the host's seat.
        assertEquals(0, fr.matchSeat);
        String match = Long.toString(fr.activeMatchId);
        String[] m = row(as("p3", "mpoll", match, "", ""), "match").split("\t", -1);
        assertEquals("3", m[1]);                     // the host registered its code
        assertEquals("3", m[3]);
        assertTrue(m[5].matches("[0-9A-Z]{20}"));
        Intent game = started();                     // the host starts the match with its code
        assertEquals("ULUS10537", game.getStringExtra("game"));
        assertEquals(m[5], game.getStringExtra("host_code"));
        assertTrue(game.getBooleanExtra("quick_versus", false));
        fr.matchStartedMillis -= 16_000;             // 15 s on: the host closes the match
        sync();
        // State 4 in the match row and a cleared activeMatchId show that the close happened on
        // that pass.
        assertEquals("4", row(as("p3", "mpoll", match, "", ""), "match").split("\t")[1]);
        assertEquals(0L, fr.activeMatchId);
    }

    @Test
    public void partyVoiceJoinMuteAndHoldToTalk() throws Exception {
        start("adult");
        install(0);
        LaunchConfig.setVoiceChatEnabled(la, true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());   // voice.state holds a live pid
        // The permission is granted beforehand, so voice can start without a runtime prompt.
        shadowOf((Application) TestSupport.context()).grantPermissions("android.permission.RECORD_AUDIO");
        openFriends();
        partyWithBob();
        sync();                                      // the leader opens the channel
        sync();
        String bob = pidOf("p2");
        // partyInfo[9] holds the channel, which stays empty until the leader opens it.
        assertFalse(fr.partyInfo[9].isEmpty());
        assertTrue(VoiceStateService.isVoiceRunning(la));
        assertEquals("live", fr.voiceState);
        // voicePeers maps member ids to the engine's voice ids, which peerMuted looks up.
        assertTrue(fr.voicePeers.containsKey(bob));
        tap(3, memberIndex(bob));                    // mute Bob: the engine hears of it
        assertTrue(fr.mutedPeers.contains(bob));
        sync();                                      // and the next pass keeps the engine running
        assertEquals(Boolean.TRUE, peerMuted((Integer) fr.voicePeers.get(bob)));
        assertFalse(fr.openMic);                     // push to talk by default
        // Code 9100 toggles hold-to-talk: the first press starts talking and the second stops it.
        // Each time, runServices hands the resulting start command to the voice service before
        // sync reads the talking set.
        la.ui.actions.onCode(9100);                  // hold to talk
        runServices();
        sync();
        assertTrue(fr.talkingPeers.contains(fr.ownPlayerId));
        la.ui.actions.onCode(9100);
        runServices();
        sync();
        assertFalse(fr.talkingPeers.contains(fr.ownPlayerId));
        tap(8, -1);                                  // leaving ends voice
        // Leaving the party also stops the voice service.
        assertFalse(VoiceStateService.isVoiceRunning(la));
    }

    /** The stand-in engine's mute of one voice id. */
    private static Boolean peerMuted(int voiceId) {
        try {
            // Reads the private static voiceMuted map by reflection. A missing entry returns null,
            // which fails the comparison with TRUE.
            java.lang.reflect.Field f = LobbyBackEnd.class.getDeclaredField("voiceMuted");
            f.setAccessible(true);
            return ((java.util.Map<Integer, Boolean>) f.get(null)).get(voiceId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void friendsRefusedWithOnlineOff() throws Exception {
        start(null);                                 // no age answer
        la.openTab(1);
        TestSupport.idle();
        assertEquals("friends", la.page);
        // The page is built directly so its rows can be read; row 1, column 5 is the notice text.
        RowTable page = fr.buildFriendsPage();
        assertEquals("Online features are not available on this device. Offline play works.",
                ((Object[]) page.rows.get(1))[5]);
        fr.sendRequest("add", "Bob", "", "");        // refused before the back end
        fr.refresh();
        drain();
        // An empty friend code and a missing identity file show that the back end was never
        // reached.
        assertEquals("", fr.friendCode);
        assertFalse(new File(la.getFilesDir(), "lobby-identity.ini").exists());
    }
}

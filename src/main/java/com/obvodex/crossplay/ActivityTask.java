/*
 * Three repeating jobs for a MainActivity, with the kind field choosing which one runs, and each
 * reposting itself on one of the activity's Handlers. Kind 0 polls a status file every 500 ms and
 * drives the wait overlay text and the activity's room flags. Kind 1 shows or hides the talk
 * button every 1500 ms. Any other kind starts a background presence sync through DispatchTask2
 * every 15000 ms. The jobs share state only through public fields of the activity, such as
 * roomReady, roomOverlayDismissed, waitPolls and presenceBusy, and each stops reposting under its
 * own condition.
 */
package com.obvodex.crossplay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run(): 0 and 1 are named cases, and every other value falls to the
     * presence branch.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Reads the netplay status file and updates the wait overlay until the game starts.
                MainActivity activity = this.activity;
                try {
                    // getExternalFilesDir returns null when external app storage is unavailable,
                    // so the internal files dir is used instead.
                    File dir = activity.getExternalFilesDir(null);
                    if (dir == null) {
                        dir = activity.getFilesDir();
                    }
                    // The out/ path is preferred, and user/ is tried only when it is not a regular
                    // file. If neither exists, every field keeps its empty default and the overlay
                    // logic still runs on those defaults.
                    File file = new File(dir, "out/netplay.status");
                    if (!file.isFile()) {
                        file = new File(dir, "user/netplay.status");
                    }
                    // Per-seat arrays for eight seats, indexed by the digit after "peer" in keys
                    // such as peer3=, peer3_state= and peer3_ping_ms=.
                    String[] peerName = new String[8];
                    String[] linkStatus = new String[8];
                    float[] peerPing = new float[8];
                    String seats = "";
                    String state = "";
                    String message = "";
                    String code = "";
                    String role = "";
                    String roomCode = "";
                    // -1 means this device's seat is unknown, so no row is marked YOU.
                    int slot = -1;
                    if (file.isFile()) {
                        // Text is split on \n only, so a trailing \r stays in values. Only
                        // room_code, slot and seats are trimmed.
                        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
                        for (String line : lines) {
                            if (line.startsWith("state=")) {
                                state = line.substring(6);
                            } else if (line.startsWith("message=")) {
                                message = line.substring(8);
                            } else if (line.startsWith("code=")) {
                                code = line.substring(5);
                            } else if (line.startsWith("room_code=")) {
                                roomCode = line.substring(10).trim();
                            } else if (line.startsWith("role=")) {
                                role = line.substring(5);
                            } else if (line.startsWith("seats=")) {
                                seats = line.substring(6);
                            } else if (line.startsWith("slot=")) {
                                try {
                                    // A malformed slot leaves -1 instead of aborting the whole
                                    // poll.
                                    slot = Integer.parseInt(line.substring(5).trim());
                                }
                                catch (Exception exception) {}
                            } else if (line.length() > 5 && line.startsWith("peer")) {
                                // Only digits 0 to 7 are accepted, so a key like peer9 is ignored
                                // and the arrays cannot overflow. Subtracting 48 turns the
                                // character '3' into index 3.
                                if (line.charAt(4) >= '0' && line.charAt(4) <= '7') {
                                    int peerIndex = line.charAt(4) - 48;
                                    String nameValue = line.substring(5);
                                    if (nameValue.startsWith("=")) {
                                        peerName[peerIndex] = nameValue.substring(1);
                                    } else if (nameValue.startsWith("_state=")) {
                                        linkStatus[peerIndex] = nameValue.substring(7);
                                    } else if (nameValue.startsWith("_ping_ms=")) {
                                        try {
                                            peerPing[peerIndex] = Float.parseFloat(nameValue.substring(9));
                                        }
                                        catch (Exception exception) {}
                                    }
                                }
                            }
                        }
                    }
                    // Room mode comes from the launch intent carrying an np_room extra, not from
                    // the file.
                    boolean roomMode = activity.getIntent().getStringExtra("np_room") != null;
                    int seatCount = 0;
                    try {
                        // An empty or unparsable seats value gives 0, which skips the seat table
                        // below.
                        seatCount = seats.isEmpty() ? 0 : Integer.parseInt(seats.trim());
                    }
                    catch (Exception exception) {}
                    // Connecting-phase states match by prefix. The room states count only in room
                    // mode, where "in room" and "created" must match exactly.
                    boolean hold = state.startsWith("waiting") || state.startsWith("sending") || state.startsWith("receiving") || state.startsWith("measuring") || state.startsWith("connecting") || state.startsWith("contacting") || state.startsWith("syncing") || state.startsWith("refused") || state.startsWith("connection lost") || roomMode && (state.equals("in room") || state.equals("created") || state.startsWith("ended"));
                    boolean ended = roomMode && state.startsWith("ended");
                    // Rewritten on every poll, so it falls back to false as soon as the state
                    // leaves "in room" or "created".
                    activity.roomReady = roomMode && (state.equals("in room") || state.equals("created"));
                    // A joiner's overlay is dismissed once the room is ready. Nothing here clears
                    // the flag again, so later hold states stay hidden unless the session has
                    // ended.
                    if (activity.roomReady && "join".equals(activity.getIntent().getStringExtra("np_room"))) {
                        activity.roomOverlayDismissed = true;
                    }
                    // Only seat 0 publishes, and only with a room code and the party_publish
                    // extra. Because the check runs on every poll while the room is ready,
                    // publishPartySession is called repeatedly.
                    if (activity.roomReady && slot == 0 && !roomCode.isEmpty() && activity.getIntent().getBooleanExtra("party_publish", false)) {
                        activity.publishPartySession(roomCode);
                    }
                    // An ended room session shows the overlay even after it was dismissed.
                    if (hold && (!activity.roomOverlayDismissed || ended)) {
                        // The message wins over the raw state. Uppercasing with the root locale
                        // keeps the text independent of the device language.
                        String text = (message.isEmpty() ? state : message).toUpperCase(Locale.ROOT);
                        if (role.equals("host") && !code.isEmpty()) {
                            text = text + "\n\nJOIN CODE STARTS  " + code + "\u2026";
                        }
                        if (roomMode && !roomCode.isEmpty()) {
                            activity.waitRoomCode = roomCode;
                            text = text + "\n\nROOM CODE  " + roomCode + "\nLONG PRESS TO COPY  \u00b7  TAP TO HIDE";
                        }
                        // The per-seat table is drawn for 1 to 8 seats in room mode, but outside
                        // room mode only for 3 or more. For example, seats=2 without np_room falls
                        // to the plain "2 PLAYERS · WAITING" line.
                        if (seatCount >= 1 && seatCount <= 8 && (roomMode || seatCount >= 3)) {
                            StringBuilder builder = new StringBuilder("\n\n" + seatCount + " PLAYER SESSION");
                            for (int i = 0; i < seatCount; ++i) {
                                String status = linkStatus[i] != null && !linkStatus[i].isEmpty() ? linkStatus[i] : "empty";
                                // Seats whose status is empty, joining or left count as absent:
                                // they show "-" as the name and never get a ping.
                                boolean present = !status.equals("empty") && !status.equals("joining") && !status.equals("left");
                                String name = peerName[i] != null && !peerName[i].isEmpty() && present ? peerName[i] : "-";
                                // Names are cut to 16 characters and then padded to 16 so the
                                // status column lines up; "BOB" gets 13 spaces.
                                if (name.length() > 16) {
                                    name = name.substring(0, 16);
                                }
                                builder.append("\n").append(i + 1).append("  ").append(name.toUpperCase(Locale.ROOT));
                                for (int j = name.length(); j < 16; ++j) {
                                    builder.append(' ');
                                }
                                builder.append("  ").append(i == slot ? "YOU" : status.toUpperCase(Locale.ROOT));
                                // Ping shows only for other present seats with a positive value.
                                // An unparsed ping stays 0.0 and is left out, and 23.6 prints as
                                // 24 MS.
                                if (present && i != slot && peerPing[i] > 0.0f) {
                                    builder.append("  ").append(Math.round(peerPing[i])).append(" MS");
                                }
                            }
                            text = text + builder.toString();
                        } else if (!seats.isEmpty()) {
                            text = text + "\n\n" + seats + " PLAYERS  \u00b7  WAITING";
                        }
                        // The continue hint appears only while roomReady, and the leave hint is
                        // always last.
                        String shown = (activity.roomReady ? text + "\n\nA / ENTER TO CONTINUE" : text) + "\n\nBACK TO LEAVE";
                        // Unit 2 is scaled pixels, and three or more seats get the smaller size of
                        // 18.
                        activity.waitOverlay.setTextSize(2, seatCount >= 3 ? 18.0f : 26.0f);
                        activity.waitOverlay.setText(shown);
                        activity.waitOverlay.setVisibility(0);
                    } else if (activity.waitOverlay.getVisibility() == 0) {
                        // With no hold, the overlay is hidden only if it is currently visible (0).
                        activity.waitOverlay.setVisibility(8);
                    }
                    // These states end polling by returning before the repost below. An ended room
                    // session keeps its overlay visible.
                    if (state.equals("playing") || state.equals("running") || state.startsWith("field") || state.startsWith("ended")) {
                        if (!ended) {
                            activity.waitOverlay.setVisibility(8);
                        }
                        return;
                    }
                }
                catch (IOException iOException) {
                }
                // An IOException also lands here, so a read failure still reposts. At 500 ms per
                // poll, 3600 polls cap the wait at about 30 minutes.
                if (++activity.waitPolls < 3600) {
                    activity.waitHandler.postDelayed(this, 500L);
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                try {
                    // Any throwable from these checks leaves the button as it was. The button is
                    // null-checked because it may not exist yet.
                    boolean visible = LaunchConfig.canUseVoiceChat(activity) && VoiceStateService.isVoiceRunning(activity);
                    if (activity.talkButton != null) {
                        activity.talkButton.setVisibility(visible ? 0 : 8);
                    }
                }
                catch (Throwable throwable) {
                }
                // This loop has no stop condition of its own and reposts after every run.
                activity.talkHandler.postDelayed(this, 1500L);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                // Reposting stops for good once the activity is finishing, destroyed, in
                // firstOpen() or has refused terms.
                if (!activity.isFinishing() && !activity.isDestroyed() && !activity.firstOpen() && !activity.termsRefused) {
                    if (LaunchConfig.isOnlineAllowed(activity) && !activity.presenceBusy) {
                        String game = activity.getIntent() != null ? activity.getIntent().getStringExtra("game") : null;
                        if (game != null && !game.isEmpty() && new File(activity.getFilesDir(), "lobby-identity.ini").isFile()) {
                            // Set before the thread starts and cleared by DispatchTask2's default
                            // branch after the sync, so at most one presence thread runs at a
                            // time.
                            activity.presenceBusy = true;
                            new Thread(new DispatchTask2(this, game, 4), "game-presence").start();
                        }
                    }
                    // The repost happens whether or not a sync was started on this tick.
                    activity.waitHandler.postDelayed(this, 15000L);
                }
                return;
            }
        }
    }
}

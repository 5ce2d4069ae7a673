/*
 * Handles a choice from a player's menu dialog by matching the chosen item's text. Volume opens a
 * dialog, Report opens a mail composer, Block or Unblock toggles a stored flag and voice mute, and
 * any other item sends a kick request for that player.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class MenuClickListener implements DialogInterface.OnClickListener {
    public final FriendsPartyManager owner;
    public final ArrayList items;
    public final String playerId;
    public final String playerName;

    public MenuClickListener(FriendsPartyManager friendsPartyManager, ArrayList arrayList, String playerId, String playerName) {
        this.owner = friendsPartyManager;
        this.items = arrayList;
        this.playerId = playerId;
        this.playerName = playerName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        FriendsPartyManager friendsPartyManager = this.owner;
        // The item text, not its position, picks the action, and any text that matches no branch
        // falls to kick.
        String item = (String)this.items.get(which);
        if (item.startsWith("Volume")) {
            friendsPartyManager.showVolumeDialog("Volume", this.playerId);
        } else if (item.startsWith("Report")) {
            String name = this.playerName;
            try {
                // If startActivity throws, for example when no app handles SENDTO, a message with
                // the report address is shown instead.
                friendsPartyManager.activity.startActivity(new Intent("android.intent.action.SENDTO").setData(Uri.parse("mailto:reports@mail.example")).putExtra("android.intent.extra.SUBJECT", "Nimbus report: " + name).putExtra("android.intent.extra.TEXT", "Player: " + name + "\nWhat happened:\n"));
            }
            catch (Throwable throwable) {
                friendsPartyManager.activity.message("No mail app: write to reports@mail.example about " + name);
            }
        } else if (item.equals("Block") || item.equals("Unblock")) {
            // The new value is the inverse of the current state, so one branch serves both the
            // Block and Unblock items.
            boolean block = !friendsPartyManager.isBlocked(this.playerId);
            // commit writes the preference before returning, so the choice is saved before the
            // message and redraw.
            friendsPartyManager.activity.store.prefs.edit().putBoolean("block." + this.playerId, block).commit();
            StringBuilder builder = new StringBuilder();
            if (block) {
                // Blocking adds the player to mutedPeers and sends a mute only if they have a
                // voice peer id. Unblocking leaves mutedPeers and voice untouched.
                friendsPartyManager.mutedPeers.add(this.playerId);
                if (friendsPartyManager.voicePeers.get(this.playerId) != null) {
                    friendsPartyManager.sendVoiceCmd("{\"cmd\":\"mute\",\"peer\":" + friendsPartyManager.voicePeers.get(this.playerId) + ",\"on\":true}");
                }
                // Saves the player's voice settings after the mute has been added.
                friendsPartyManager.savePeerVoice(this.playerId);
                builder.append("Blocked ").append(this.playerName).append(": muted on this device.");
            } else {
                builder.append("Unblocked ").append(this.playerName).append(".");
            }
            friendsPartyManager.activity.message(builder.toString());
            friendsPartyManager.activity.render();
        } else {
            friendsPartyManager.sendRequest("kick", this.playerId, "", "");
        }
    }
}

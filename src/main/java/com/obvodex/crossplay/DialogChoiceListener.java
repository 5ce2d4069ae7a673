/*
 * Applies the OK choice of either a voice volume dialog or a component details dialog, chosen by
 * kind. For volume, the seek bar progress becomes a gain, is stored in the party manager, sent to
 * the voice engine and saved, and the page is re-rendered. Every other kind hands the list, key
 * and button to the launcher.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;
import android.widget.SeekBar;

import java.util.ArrayList;

/** Dialog button listener. {@code kind} 0 = volume dialog (microphone volume
 *  when {@code key} is null, otherwise the volume of that voice peer); any
 *  other kind forwards to the launcher's component dialog handler. */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;
    public final Object arg;
    public final String key;

    public DialogChoiceListener(Object target, Object arg, String key, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.key = key;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
            FriendsPartyManager fm = (FriendsPartyManager) target;
            SeekBar sb = (SeekBar) arg;
            String key = this.key;
        // Progress is read as a percentage: 75 becomes 0.75.
        float value = sb.getProgress() / 100f;
        if (key == null) {
            fm.micVolume = value;
            fm.sendVoiceCmd("{\"cmd\":\"mic_gain\",\"value\":" + value + "}");
            fm.saveVoiceSettings();
        } else {
            fm.peerVolumes.put(key, value);
            // The volume command is sent only when the peer has an entry in voicePeers; the stored
            // and saved value applies either way.
            if (fm.voicePeers.get(key) != null) {
                fm.sendVoiceCmd("{\"cmd\":\"volume\",\"peer\":" + fm.voicePeers.get(key) + ",\"value\":" + value + "}");
            }
            fm.savePeerVoice(key);
        }
        fm.activity.render();
            break;
        }
        default: {
            LauncherActivity a = (LauncherActivity) target;
            ArrayList comps = (ArrayList) arg;
            LauncherActivity.onComponentDetailsConfirm(a, comps, key, dialog, which);
            break;
        }
        }
    }
}

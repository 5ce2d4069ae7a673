/*
 * Handles a button click in several dialogs, with kind choosing the case, and owner and data cast
 * to the types that case expects. Cases 0 to 2 end in a FriendsPartyManager request made of an
 * action string and three parameters. Case 3 and the default pass the dialog and button index to
 * static LauncherActivity methods.
 */
package com.obvodex.crossplay;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Dialog buttons, chosen by kind: 0 the party's game pick, 1 removes a friend, 2 a friends text
 * prompt, 3 joins by code, others show the rollback choices.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    /**
     * Depends on kind: a list of game indices for 0, a friend row for 1, an EditText for 2 and 3,
     * and a String otherwise.
     */
    public final Object data;

    public DialogClickListener(Object owner, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                FriendsPartyManager me = (FriendsPartyManager) owner;
                // which is the position in the list, and data maps it to a game index.
                int gameIndex = ((ArrayList<Integer>) data).get(which);
                LauncherActivity a = me.activity;
                // Stays 0 unless the manager is in a party and partyInfo[2] parses, and a parse
                // failure also leaves it at 0.
                int bound = 0;
                a.libraryPartyPickPending = false;
                me.selectedGameIndex = gameIndex;
                int max = ContainerProbe.getControllerSlots(gameIndex);
                if (me.inParty) {
                    String[] info = me.partyInfo;
                    if (info != null) {
                        try {
                            bound = Integer.parseInt(info[2]);
                        } catch (Exception e) {
                        }
                    }
                }
                // The size is at least 2 and otherwise the smaller of the slots and the bound.
                // With max 4 and bound 3 it is 3. With bound 0, as outside a party, it is always
                // 2.
                int size = Math.max(2, Math.min(max, bound));
                me.sendRequest("game", ContainerProbe.gameCodes[gameIndex], me.compatibilityFor(gameIndex), Integer.toString(size));
                d.dismiss();
                a.render();
                return;
            }
            case 1: {
                FriendsPartyManager me = (FriendsPartyManager) owner;
                String[] row = (String[]) data;
                // The friend row's second field is sent as the target of "del".
                me.sendRequest("del", row[1], "", "");
                return;
            }
            case 2: {
                String value = ((EditText) data).getText().toString().trim();
                FriendInputAction action = (FriendInputAction) owner;
                // The inner action kind 0 sends "tag", and any other value sends "add", both with
                // the trimmed text.
                switch (action.kind) {
                    case 0:
                        action.controller.sendRequest("tag", value, "", "");
                        break;
                    default:
                        action.controller.sendRequest("add", value, "", "");
                        break;
                }
                return;
            }
            case 3:
                LauncherActivity.joinDialogOk((LauncherActivity) owner, (EditText) data, d, which);
                return;
            default:
                LauncherActivity.onComponentDetailsCancel((LauncherActivity) owner, (String) data, d, which);
                return;
        }
    }
}

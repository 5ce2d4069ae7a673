package com.obvodex.crossplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {

    /** Walker mode: UI actions are blocked and only logged. */
    static boolean WALKER;

    boolean busy;
    GameStore store;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    String page = "home";

    /**
     * A true result means the caller must stop the action.
     */
    public boolean walkerBlock(String what) {
        if (!WALKER) return false;
        String m = "walker: blocked " + what;
        Log.i("NimbusUI", m);
        toast(m, false);
        return true;
    }

    // The friends & party screen.
    final FriendsPartyManager friends = new FriendsPartyManager(this);

    public void vaultGate() {
    }

    public void vaultCheck(boolean swapNow) {
    }

    volatile boolean vaultPending;
    volatile boolean vaultAsking;

    /**
     * Asking is always cleared. Pending is cleared only when was is true.
     */
    public void vaultDone(boolean was) {
        vaultAsking = false;
        if (was) vaultPending = false;
        render();
    }

    /** Asks the player about saved games found from before. */
    public void vaultStep(ArrayList accepted, int index, boolean was) {
        // Once the activity is finishing, no dialog is shown and the flow ends as if completed.
        if (isFinishing()) { vaultDone(was); return; }
        ArrayList found = new ArrayList<>();
        ArrayList later = new ArrayList<>();
        Iterator it = accepted.iterator();
        if (it.hasNext()) {
            StubCast.cast(it.next());
            throw null;
        }
        // Step 0 is the restore prompt. Step n reads later[n - 1]. With nothing found, the flow
        // goes straight to step 1.
        if (index == 0) {
            if (found.isEmpty()) {
                vaultStep(accepted, 1, was);
                return;
            }
            StringBuilder text = new StringBuilder("Nimbus found saved games from before:\n");
            Iterator foundIt = found.iterator();
            if (foundIt.hasNext()) {
                StubCast.cast(foundIt.next());
                text.append("\n  null (null)");
                throw null;
            }
            text.append("\n\nRestore them to this device? Nothing the games already have is replaced.");
            padBuilder(this).setTitle("Saved games found").setMessage(text.toString()).setCancelable(false)
                    .setPositiveButton("RESTORE", new VaultChoiceListener(this, found, accepted, was, 0))
                    .setNegativeButton("NOT NOW", new VaultChoiceListener(this, found, accepted, was, 1)).show();
            return;
        }
        int at = index - 1;
        if (at < later.size()) {
            StubCast.cast(later.get(at));
            throw null;
        }
        vaultDone(was);
    }

    public void uiSecond() {
        if (page.equals("hostcode")) uiActivate(4);
        else if (page.equals("map"))   uiActivate(2);
        else if (page.equals("find"))  uiActivate(900);
        else openFind();
    }

    public void uiContext(int focus) {
        // Remove a saved game path.
        if ((page.equals("game") || page.equals("files"))
                && focus >= 200 && focus < 236) {
            final int id = focus - 200;
            if (!store.hasSavedPath(id)) return;
            padBuilder(this).setMessage("Remove the link for " + slotName(id)
                            + "? The file stays in NimbusProjectDBZ.")
                    .setPositiveButton("Remove link", new SlotAction(this, id, 0))
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        if (page.equals("friends") && focus >= 0) {
            FriendsPartyManager friends = this.friends;
            ArrayList rows = friends.rows;
            if (focus < rows.size()) {
                // row[0] is the row kind and row[1] indexes friendList or partyMembers, depending
                // on the kind.
                int[] row = (int[]) rows.get(focus);
                int kind = row[0];
                LauncherActivity owner = friends.activity;
                AlertDialog.Builder builder;
                if (kind == 10) {
                    // A friend in the list: offer to remove them.
                    String[] entry = (String[]) friends.friendList.get(row[1]);
                    builder = padBuilder(owner).setMessage("Remove " + entry[2] + "?")
                            .setPositiveButton("Remove", new FriendDialogAction(friends, entry, 1))
                            .setNegativeButton("Cancel", null);
                } else if (kind == 3) {
                    // A party member: volume, report, block and, for the host, removal.
                    String[] member = (String[]) friends.partyMembers.get(row[1]);
                    String memberId = member[1];
                    String memberName = member[2];
                    // The player's own entry gets no menu.
                    if (memberId.equals(friends.selfId)) return;
                    ArrayList<String> items = new ArrayList<>();
                    items.add("Volume\u2026");
                    items.add("Report\u2026");
                    items.add(friends.isBlocked(memberId) ? "Unblock" : "Block");
                    // Only the host gets the removal item. The item list is passed on because its
                    // length, and so the meaning of each position, varies.
                    if (friends.partyHost) {
                        items.add("Remove from the party");
                    }
                    builder = padBuilder(owner).setTitle(memberName)
                            .setItems(items.toArray(new String[0]),
                                    new MemberMenuListener(friends, items, memberId, memberName));
                } else {
                    if (kind == 7) friends.showGain("Mic gain", null);
                    return;
                }
                builder.show();
            }
            return;
        }
        if (page.equals("find")) { uiActivate(901); return; }
        if (page.equals("map"))  { UiView.uiMapRefresh(); return; }
        if (page.equals("files") && focus == 2) { pickFindFolder(); return; }
    }

    public void uiTab(int direction) {
        // Files, find and map all belong to the files tab.
        int n = page.equals("friends") ? 1
              : (page.equals("files") || page.equals("find") || page.equals("map")) ? 2
              : (page.equals("settings") || page.equals("servers")) ? 3 : 0;
        // Adding 4 keeps the result non-negative, since Java's % keeps the sign of a negative
        // operand: from tab 0 with direction -1, (0 - 1 + 4) % 4 = 3.
        n = (n + direction + 4) % 4;
        openTab(n);
    }

    public void withAllFiles(final Runnable then) {
        // Runs then at once when access is already granted. "NOT NOW" only dismisses the dialog,
        // so then never runs.
        if (allFilesGranted()) { then.run(); return; }
        padBuilder(this).setTitle("Allow access to your files")
                .setMessage("Find My Files looks through your Downloads and other folders for your own discs, ROMs and texture packs. "
                        + "Android asks you to allow \"All files access\" for Nimbus once." + filesNote())
                .setPositiveButton("OPEN SETTINGS", new FilesAccessAction(this, then, 0))
                .setNegativeButton("NOT NOW", null).show();
    }

    /** Runs a task on the io thread behind a modal spinner. */
    public void work(String msg, ThrowingTask task, Runnable done) {
        // A call made while another task is running is dropped, not queued, and its done callback
        // never runs.
        if (busy) return;
        busy = true;
        ProgressDialog spin = new ProgressDialog(this);
        spin.setMessage(msg);
        spin.setCancelable(false);
        spin.show();
        // Set before the task is queued, so progress reported from the io thread reaches this
        // call's spinner; each call replaces the previous listener.
        store.progressListener = new ProgressCallback(this, spin, 0);
        io.execute(new WorkRunner(this, task, spin, done, 1));
    }

    /**
     * The unchecked cast lets a checked exception be thrown without being declared; the return
     * type lets callers write "throw rethrow$(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable s) throws T { throw (T) s; }
}

/*
 * Bundles up to three objects and a mode so that a callback can be posted as a Runnable, and run
 * casts the objects according to that mode. Modes 0 and 1 finish a party request on a
 * FriendsPartyManager: they may apply party state, they may show a message on its activity, and
 * they always refresh. Modes 2 and 3, and any other value, pass the three objects to static
 * LauncherActivity methods. Each caller must pass objects of the types its mode casts to.
 */
package com.obvodex.crossplay;

/** Runnable carrying up to three objects; {@link #mode} picks the action. */
public final class CallbackTask implements Runnable {
    public final Object first, second, third;
    public final int mode;

    /**
     * response goes into second and action into third, matching the casts in mode 1.
     */
    public CallbackTask(FriendsPartyManager a, String action, String[] response) {
        mode = 1; first = a; third = action; second = response;
    }

    public CallbackTask(Object objA, Object objB, Object objC, int mode) {
        this.mode = mode; first = objA; second = objB; third = objC;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                FriendsPartyManager m = (FriendsPartyManager) first;
                String[] next = (String[]) second;
                // Party state is applied only when next[0] is "ok". next[1] must still exist,
                // because it is the fallback message.
                if ("ok".equals(next[0])) {
                    m.applyPartyState(next);
                }
                StringBuilder free = (StringBuilder) third;
                // A non-empty builder of free slots takes precedence over the server text; for
                // example, free "2,3" gives "Taken. Free:2,3".
                String note = free.length() > 0 ? "Taken. Free:" + free : next[1];
                m.activity.message(note);
                m.refresh();
                break;
            }
            case 1: {
                FriendsPartyManager m = (FriendsPartyManager) first;
                String action = (String) third;
                String[] resp = (String[]) second;
                if (action.equals("tag")) {
                    m.applyPartyState(resp);
                }
                // A "sync" reply never shows a message, and an empty resp[1] shows nothing for any
                // action.
                if (!resp[1].isEmpty() && !action.equals("sync")) {
                    // A "leave" reply whose text is "left the party", in any case and with spaces
                    // trimmed, is replaced by a fixed wording.
                    String note = "leave".equals(action)
                            && "left the party".equalsIgnoreCase(resp[1].trim())
                            ? "You left the party." : resp[1];
                    m.activity.message(note);
                }
                m.refresh();
                break;
            }
            case 2:
                LauncherActivity.scouterWorkDone((LauncherActivity) first, (String) second, (String) third);
                break;
            case 3:
                LauncherActivity.showComponentDetails((LauncherActivity) first, (String[]) second, (String) third);
                break;
            // Any mode outside 0 to 3 lands here, so second must be a ThrowingTask and third a
            // Runnable.
            default:
                LauncherActivity.runScouterWork((LauncherActivity) first, (ThrowingTask) second, (Runnable) third);
        }
    }
}

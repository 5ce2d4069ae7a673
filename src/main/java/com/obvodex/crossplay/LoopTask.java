/*
 * A self-reposting Runnable with two loops. Kind 0 polls a FriendsPartyManager on its main
 * handler, and any other kind animates a fling scroll on a UiView one frame at a time.
 */
package com.obvodex.crossplay;

import android.os.SystemClock;

public final class LoopTask implements Runnable {
    public final int kind;
    public final Object target;

    public LoopTask(int kind, Object object) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FriendsPartyManager party = (FriendsPartyManager)this.target;
                if (party.pollLoopPosted) {
                    party.refresh();
                    // Interval is 1000 ms in a party, 3000 ms on the friends page and 10000 ms
                    // otherwise. Clearing pollLoopPosted ends the loop at the next tick.
                    party.mainHandler.postDelayed(this, party.inParty ? 1000L : (party.activity.page.equals("friends") ? 3000L : 10000L));
                }
                return;
            }
            default: {
                long now = SystemClock.uptimeMillis();
                UiView view = (UiView)this.target;
                // Frame time is capped at 0.05 s, so a delayed frame cannot make the scroll jump
                // far.
                float elapsed = Math.min(0.05f, (float)(now - view.flingStartTime) / 1000.0f);
                view.flingStartTime = now;
                // Converts view pixels to source pixels; sourceHeight 720 on a 1440-pixel-tall
                // view gives 0.5.
                float scale = view.sourceHeight > 0 ? (float)view.sourceHeight / view.getHeight() : 1.0f;
                UiView.uiScroll(-view.flingVelocity * elapsed * scale);
                // The decay does not depend on frame rate: velocity keeps 4% per second, so 1000
                // after a 0.05 s frame becomes about 851.
                view.flingVelocity *= (float)Math.pow(0.04, elapsed);
                view.surface.invalidate();
                // The animation ends once the speed falls to 40 or below.
                if (Math.abs(view.flingVelocity) > 40.0f) {
                    view.postOnAnimation(this);
                }
                return;
            }
        }
    }
}

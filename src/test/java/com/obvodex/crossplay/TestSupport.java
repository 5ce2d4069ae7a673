package com.obvodex.crossplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.obvodex.crossplay.stubs.BundledLibraries;
import com.obvodex.crossplay.stubs.LobbyBackEnd;
import com.obvodex.crossplay.stubs.ShadowSceneView;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the tests: stand-in state, the consent record, the launcher as a user starts it. */
final class TestSupport {
    private TestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the stand-ins' static state (Robolectric runs no resetters for listed shadows) and
     * points the app's native library folder at the bundled libraries' stand-in.
     */
    static void reset() {
        // This runs before the resets, so the native library folder is already set when any
        // activity is built later in the test.
        BundledLibraries.install(context());
        ShadowUiView.reset();
        ShadowSceneView.reset();
        LobbyBackEnd.reset();
    }

    /**
     * Writes files/terms-accepted.txt as ACCEPT and the age question leave it: the current terms
     * version, and with ageBand ("adult", "13to17", "under13") the online answer; null leaves the
     * age question unanswered.
     */
    static void consent(String ageBand) throws IOException {
        Context c = context();
        // The version is read from the version annotation of the bundled terms asset, so the
        // record always names the current terms and a change of the terms needs no change here.
        int version = LaunchConfig.parseVersion(LaunchConfig.readAnnotation(
                LaunchConfig.readAsset("terms/terms_of_use.txt", c), "version"));
        // Only terms_version is derived; the acceptance date and app values are fixed text.
        String body = "terms_version=" + version + "\naccepted=2026-01-01\napp=test\n";
        if (ageBand != null) {
            // Example: consent("under13") appends online_allowed=no, age_band=under13 and an
            // age_asked line, while "adult" or "13to17" give online_allowed=yes.
            body += "online_allowed=" + ("under13".equals(ageBand) ? "no" : "yes")
                    + "\nage_band=" + ageBand + "\nage_asked=2026-01-01\n";
        }
        // This replaces any earlier record in the app's files folder; try-with-resources closes
        // the stream even if the write fails, and the IOException reaches the test.
        try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "terms-accepted.txt"))) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts the launcher through the package's MAIN/LAUNCHER intent and waits for its start-up work
     * on the io thread, while which it ignores input.
     */
    static LauncherActivity launcher() {
        Context c = context();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Robolectric's setup() drives the activity through create, start, resume and visible
        // before get() returns it.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // A single idle is not enough here, because the start-up work ends on another thread;
        // waitFor polls until busy reads false or 10 s pass.
        waitFor(() -> !a.busy);
        return a;
    }

    static void idle() {
        // Runs the tasks that are due on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads included), at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, because the work being waited on runs on real threads
        // and idle() does not advance time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked after every idle, so a condition that already holds returns
            // at once without sleeping; otherwise the test fails with "timed out" after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed and looping on.
                throw new AssertionError(e);
            }
        }
    }
}

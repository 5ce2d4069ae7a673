/*
 * Checks how the launcher handles saves kept in the .vault folder under the storage root. At start
 * it lists them in a "Saved games found" prompt. RESTORE copies them into games/<id> and leaves
 * files that already exist there, while NOT NOW leaves them in the vault. A game's own saves are
 * copied into the vault and into SaveVault's saveDir. setUp records adult consent, and each test
 * lays out files with write, starts the launcher and waits on dialogs or launcher flags.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Saved games from before: the restore prompt at the launcher's start, RESTORE, NOT NOW, the mirror. */
@RunWith(RobolectricTestRunner.class)
public class SaveVaultTest {
    /**
     * Every file uses this game id, both under .vault and under games.
     */
    private static final String GAME = "GZ3E70";
    private File root;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        TestSupport.consent("adult");
        // All paths here are built from the same storage root the launcher gets from
        // ContainerProbe.
        root = ContainerProbe.storageRoot(TestSupport.context());
    }

    @Test
    public void startShowsThePromptListingSavesFromBefore() throws IOException {
        write(new File(root, ".vault/" + GAME + "/user/MemoryCardA.raw"), "card from before");
        TestSupport.launcher();
        // Each entry shows the path inside the game folder, followed by the game id in
        // parentheses.
        String text = shadowOf(waitForPrompt()).getMessage().toString();
        assertTrue(text, text.contains("user/MemoryCardA.raw (" + GAME + ")"));
        assertTrue(text, text.contains("Restore them to this device?"));
    }

    @Test
    public void restorePutsThemInReplacingNoneAndSaysHowMany() throws IOException {
        File own = new File(root, "games/" + GAME + "/user/MemoryCardA.raw");
        write(own, "the game's own card");
        // Three vault files, one of which matches an existing game file; only the other two are
        // copied, which gives the count of 2.
        write(new File(root, ".vault/" + GAME + "/user/MemoryCardA.raw"), "older card");
        write(new File(root, ".vault/" + GAME + "/user/Extra.sav"), "extra save");
        write(new File(root, ".vault/" + GAME + "/out/memcard/port0/slot1.bin"), "port save");
        LauncherActivity launcher = TestSupport.launcher();
        AlertDialog prompt = waitForPrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test treats vaultAsking going false as the end of the restore before it reads any
        // file.
        TestSupport.waitFor(() -> !launcher.vaultAsking);
        assertEquals("extra save", read(new File(root, "games/" + GAME + "/user/Extra.sav")));
        assertEquals("port save", read(new File(root, "games/" + GAME + "/out/memcard/port0/slot1.bin")));
        assertEquals("the game's own card", read(own));
        assertEquals("2 saved games restored", ShadowUiView.toastText);
        // After RESTORE no restore is left pending.
        assertFalse(launcher.vaultPending);
    }

    @Test
    public void notNowLeavesThemInPlace() throws IOException {
        File saved = new File(root, ".vault/" + GAME + "/user/Extra.sav");
        write(saved, "extra save");
        LauncherActivity launcher = TestSupport.launcher();
        waitForPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> !launcher.vaultAsking);
        assertFalse(new File(root, "games/" + GAME + "/user/Extra.sav").exists());
        assertEquals("extra save", read(saved));
    }

    @Test
    public void aGamesSavesAreMirroredIntoTheVault() throws IOException {
        write(new File(root, "games/" + GAME + "/user/MemoryCardA.raw"), "played card");
        LauncherActivity launcher = TestSupport.launcher();
        File mirrored = new File(root, ".vault/" + GAME + "/user/MemoryCardA.raw");
        // The mirrored copy appears some time after start, so the test polls for it.
        TestSupport.waitFor(mirrored::isFile);
        assertEquals("played card", read(mirrored));
        // The same save must also reach the shared SaveVault saveDir, under the game id.
        File shared = new File(launcher.store.getSaveVault().saveDir, GAME + "/user/MemoryCardA.raw");
        assertEquals("played card", read(shared));
    }

    private static AlertDialog waitForPrompt() {
        AlertDialog[] prompt = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            // Searches every shown dialog for the exact title, so other dialogs shown at start are
            // skipped.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && "Saved games found".contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    prompt[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(prompt[0]);
        return prompt[0];
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first; the mkdirs result is ignored because they may already
        // exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

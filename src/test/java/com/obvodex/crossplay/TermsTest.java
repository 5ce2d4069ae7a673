/*
 * Walks the launcher's first start: a "Before you play" dialog with accept, decline and PRIVACY
 * NOTICE, then a birth-year list. The year answer sets the age band and whether online is allowed,
 * and both are written to terms-accepted.txt in the files dir. Tests read that record as text and
 * through LaunchConfig. They check the drawn page with shownPage, which draws the window so
 * ShadowUiView records what was rendered. acceptAndAnswer chains both dialogs for tests that need
 * a finished start, and the last tests write stale or inconsistent records first to check that the
 * launcher asks again.
 */
package com.obvodex.crossplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import com.obvodex.crossplay.stubs.ShadowUiView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The terms, privacy notice and age question as the launcher shows them (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    /**
     * The consent record; setUp only builds its path, and tests check whether it exists or what it
     * says to see what was written.
     */
    private File record;

    @Before
    public void setUp() {
        TestSupport.reset();
        record = new File(TestSupport.context().getFilesDir(), "terms-accepted.txt");
    }

    private static AlertDialog latest() {
        // Casts the newest dialog, so a non-alert dialog shown last fails here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static boolean shows(AlertDialog d, int which) {
        // All three must hold; a button without a label does not count as shown.
        return d.getButton(which) != null && d.getButton(which).getVisibility() == View.VISIBLE
                && d.getButton(which).getText().length() > 0;
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        TestSupport.idle();
    }

    /** Draws the launcher's window once, as the screen does, and answers the page state the renderer showed. */
    static int shownPage(LauncherActivity la) {
        TestSupport.idle();
        View root = la.getWindow().getDecorView();
        // Width and height are floored at 1 because Bitmap.createBitmap rejects zero sizes, which
        // a window not yet laid out has.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        return ShadowUiView.shownPage;
    }

    private String recordText() throws Exception {
        return new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts fresh, accepts the terms and answers the age question with the birth year currentYear - age. */
    private LauncherActivity acceptAndAnswer(int age) {
        LauncherActivity la = TestSupport.launcher();
        TestSupport.idle();
        // Accepts the terms; the age question becomes the latest dialog.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = latest();
        assertEquals("What year were you born?", title(ask));
        // The years are listed newest first, so the row index is the year count back from now.
        shadowOf(ask).clickOnItem(age);
        TestSupport.idle();
        // Continue acts only once a year is picked, so the item click must come first.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // The start goes on with the link migration on the io thread.
        TestSupport.waitFor(() -> !la.busy);
        return la;
    }

    @Test
    public void firstStartShowsTermsAndAcceptRecordsVersionThenAsksAge() throws Exception {
        LauncherActivity la = TestSupport.launcher();
        TestSupport.idle();
        AlertDialog terms = latest();
        assertEquals("Before you play", title(terms));
        assertTrue(terms.isShowing());
        assertTrue(shows(terms, DialogInterface.BUTTON_POSITIVE));
        assertTrue(shows(terms, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("PRIVACY NOTICE", terms.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // No action bar, and a dark dialog behind the dialog's light texts.
        assertNull(la.getActionBar());
        TypedValue light = new TypedValue();
        assertTrue(terms.getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true));
        assertEquals(0, light.data);
        // Only the home page stands behind the dialog, and nothing can start.
        assertEquals("home", la.page);
        // The renderer draws page state 0 while home is the page.
        assertEquals(0, shownPage(la));
        assertFalse(la.canStartGame());
        assertFalse(record.exists());

        click(terms, DialogInterface.BUTTON_POSITIVE);
        assertFalse(terms.isShowing());
        // Accepting writes the record, beginning with the terms version and an accepted line.
        assertTrue(recordText().startsWith("terms_version=1\naccepted="));
        assertTrue(LaunchConfig.hasAcceptedCurrentTerms(la));
        AlertDialog ask = latest();
        assertNotSame(terms, ask);
        assertEquals("What year were you born?", title(ask));
        // No age answer yet: online stays off.
        assertEquals(-1, LaunchConfig.readOnlineAllowed(la));
        assertFalse(la.online());
    }

    @Test
    public void declineEndsTheApp() {
        LauncherActivity la = TestSupport.launcher();
        TestSupport.idle();
        // Declining finishes the activity and writes no record.
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(la.isFinishing());
        assertFalse(record.exists());
    }

    @Test
    public void privacyNoticeOpensForReviewOverTheTerms() {
        TestSupport.launcher();
        TestSupport.idle();
        AlertDialog terms = latest();
        // The neutral button opens the notice as a second dialog over the terms.
        click(terms, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog notice = latest();
        assertEquals("Privacy Notice", title(notice));
        assertEquals("CLOSE", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The notice offers CLOSE only.
        assertFalse(shows(notice, DialogInterface.BUTTON_NEGATIVE));
        // PRIVACY NOTICE does not close the terms; closing the notice leaves them to answer.
        assertTrue(terms.isShowing());
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertFalse(notice.isShowing());
        assertTrue(terms.isShowing());
        assertFalse(record.exists());
    }

    @Test
    public void continueStaysDisabledUntilAYearIsChosen() throws Exception {
        TestSupport.launcher();
        TestSupport.idle();
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = latest();
        // Continue starts disabled, and clicking it anyway leaves the dialog up and the record
        // unchanged.
        assertFalse(ask.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        String before = recordText();
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ask.isShowing());
        assertEquals(before, recordText());
        // Picking any row, here 30, enables continue.
        shadowOf(ask).clickOnItem(30);
        TestSupport.idle();
        assertTrue(ask.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void answerUnderTheLimitKeepsOnlineOffWhileOfflinePlayGoesOn() throws Exception {
        // Born 13 years back counts as 12 (the birthday may not have come yet): under 13.
        LauncherActivity la = acceptAndAnswer(13);
        String text = recordText();
        // The record keeps the band and online answer but no birth year: the year currentYear - 13
        // followed by a newline must not appear.
        assertTrue(text, text.contains("online_allowed=no\nage_band=under13\n"));
        assertFalse(text, text.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 13) + "\n"));
        // readAgeBand maps under13 to 0; the 13to17 band reads as 1 in the next test.
        assertEquals(0, LaunchConfig.readAgeBand(la));
        assertFalse(LaunchConfig.isOnlineAllowed(la));
        // The launcher goes on to home, ready for offline play; the online settings are replaced by a notice.
        assertEquals("home", la.page);
        assertTrue(la.canStartGame());
        // -13 is the id that opens settings from home in these tests.
        la.uiActivate(-13);
        assertEquals("settings", la.page);
        // Row text 1 holds the notice in place of the online rows, and ids 1, 2 and 11 must be
        // absent from the shown rows.
        assertEquals("Online features are not available on this device. Offline play works.", ShadowUiView.rowTexts[1]);
        for (int id : ShadowUiView.rowIds) assertTrue("online row shown: " + id, id != 1 && id != 2 && id != 11);
    }

    @Test
    public void answerAtTheLimitAllowsOnline() throws Exception {
        // A year 14 back counts as at least 13 even before the birthday, which is enough for
        // online.
        LauncherActivity la = acceptAndAnswer(14);
        assertTrue(recordText().contains("online_allowed=yes\nage_band=13to17\n"));
        assertEquals(1, LaunchConfig.readAgeBand(la));
        assertTrue(LaunchConfig.isOnlineAllowed(la));
        assertTrue(la.online());
        assertEquals("home", la.page);
    }

    @Test
    public void termsAndNoticeCanBeReviewedFromSettings() throws Exception {
        TestSupport.consent("adult");
        LauncherActivity la = TestSupport.launcher();
        TestSupport.waitFor(() -> !la.busy);
        la.uiActivate(-13);
        assertEquals("settings", la.page);
        String recorded = recordText();

        // Row 21 reopens the terms for review with CLOSE and no decline, while the neutral button
        // still leads to the notice.
        la.uiActivate(21);
        AlertDialog terms = latest();
        assertEquals("Terms of Use", title(terms));
        assertEquals("CLOSE", terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shows(terms, DialogInterface.BUTTON_NEGATIVE));
        click(terms, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Privacy Notice", title(latest()));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        // Closing the notice first and then the terms leaves no dialog over settings.
        click(terms, DialogInterface.BUTTON_POSITIVE);
        assertFalse(terms.isShowing());

        // Row 22 opens the notice alone, without a neutral button.
        la.uiActivate(22);
        AlertDialog notice = latest();
        assertEquals("Privacy Notice", title(notice));
        assertFalse(shows(notice, DialogInterface.BUTTON_NEUTRAL));
        click(notice, DialogInterface.BUTTON_POSITIVE);
        // Reviewing records nothing and leaves the launcher where it was.
        assertEquals(recorded, recordText());
        assertEquals("settings", la.page);
        assertFalse(la.isFinishing());
    }

    @Test
    public void newerTermsInTheAssetAskAgain() throws Exception {
        // A record with terms_version 0, older than the terms the launcher shows, counts as not
        // accepted, so online is off even though it says yes.
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(("terms_version=0\naccepted=2025-01-01\napp=old\n"
                    + "online_allowed=yes\nage_band=adult\nage_asked=2025-01-01\n").getBytes(StandardCharsets.UTF_8));
        }
        LauncherActivity la = TestSupport.launcher();
        TestSupport.idle();
        assertFalse(LaunchConfig.hasAcceptedCurrentTerms(la));
        assertFalse(LaunchConfig.isOnlineAllowed(la));
        AlertDialog terms = latest();
        assertEquals("Before you play", title(terms));
        click(terms, DialogInterface.BUTTON_POSITIVE);
        // Accepting rewrites the record from its start with version 1.
        assertTrue(recordText().startsWith("terms_version=1\n"));
        // The new acceptance starts a new record, so the age question is asked again.
        assertEquals("What year were you born?", title(latest()));
    }

    @Test
    public void recordWhoseOnlineAnswerDisagreesWithTheBandAsksTheAgeAgain() throws Exception {
        try (FileOutputStream out = new FileOutputStream(record)) {
            // CRLF line ends, and online_allowed=yes paired with the under13 band.
            out.write(("terms_version=1\r\naccepted=2026-01-01\r\napp=test\r\n"
                    + "online_allowed=yes\r\nage_band=under13\r\n").getBytes(StandardCharsets.UTF_8));
        }
        LauncherActivity la = TestSupport.launcher();
        TestSupport.idle();
        // The terms stand (CRLF lines parse), but the age answer does not: online stays off and the question returns.
        assertTrue(LaunchConfig.hasAcceptedCurrentTerms(la));
        // The mismatched pair reads as no answer: both readers return -1.
        assertEquals(-1, LaunchConfig.readOnlineAllowed(la));
        assertEquals(-1, LaunchConfig.readAgeBand(la));
        assertFalse(la.online());
        assertEquals("What year were you born?", title(latest()));
        // termsPending stays set while the age question is open.
        assertTrue(la.termsPending);
    }
}

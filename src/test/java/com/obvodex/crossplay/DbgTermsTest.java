package com.obvodex.crossplay;
import com.obvodex.crossplay.stubs.ShadowUiView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DbgTermsTest {
  @Test public void t() throws Exception {
    TestSupport.reset();
    LauncherActivity la = TestSupport.launcher(); TestSupport.idle();
    android.app.AlertDialog d=(android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog(); d.getButton(-1).performClick(); TestSupport.idle();
    d=(android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog(); org.robolectric.Shadows.shadowOf(d).clickOnItem(13); TestSupport.idle(); d.getButton(-1).performClick(); TestSupport.idle();
    System.out.println("DBG busy="+la.busy+" pending="+la.termsPending+" latest="+org.robolectric.Shadows.shadowOf((android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle());
    System.out.println("DBG page=" + la.page + " shown=" + ShadowUiView.shownPage + " rows=" + ShadowUiView.rowIds.length);
    la.uiActivate(-13); TestSupport.idle();
    System.out.println("DBG page=" + la.page + " shown=" + ShadowUiView.shownPage + " rows=" + ShadowUiView.rowIds.length+" label="+ShadowUiView.modelLabel);
    la.findViewById(android.R.id.content).getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1280,720,android.graphics.Bitmap.Config.ARGB_8888)));
    System.out.println("DBG page=" + la.page + " shown=" + ShadowUiView.shownPage + " rows=" + ShadowUiView.rowIds.length+" w="+la.ui.getWidth());
  }
}

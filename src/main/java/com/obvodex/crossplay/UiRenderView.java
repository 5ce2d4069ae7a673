package com.obvodex.crossplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;

/** Render view of the UI: renders into a back buffer of at most 1920x1080,
    scales it to the view and redraws only while shown; the pace follows the
    core state. */
public final class UiRenderView extends View {
    public final UiView ui;

    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public UiRenderView(UiView ui, Context c) { super(c); this.ui = ui; }

    @Override public void onDraw(Canvas canvas) {
        int cw = getWidth(), ch = getHeight();
        if (cw <= 0 || ch <= 0) return;
        // A negative value means the navigation bar height has not been read yet. It is read once
        // and cached.
        if (ui.navBarHeight < 0) {
            // Navigation bar height from the system resources, 0 if not defined.
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            ui.navBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        }
        int insetBottom = getRootWindowInsets() != null
                ? getRootWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom : 0;
        // Pass the bottom inset and the full view height to the core.
        UiView.uiInsets(Math.max(ui.navBarHeight, insetBottom), ch);

        // The long side is capped at 1920 and the short side at 1080, never upscaled. For example,
        // 2400x1080 gives s=0.8 and a 1920x864 buffer; 1280x720 stays 1:1.
        float s = Math.min(1f, Math.min(1920f / Math.max(cw, ch), 1080f / Math.min(cw, ch)));
        // Each side is at least 64 px, even for a tiny view.
        int sw = Math.max(64, Math.round(cw * s)), sh = Math.max(64, Math.round(ch * s));
        if (ui.backBuffer == null || sw != ui.sourceWidth || sh != ui.sourceHeight) {
            ui.sourceWidth = sw; ui.sourceHeight = sh;
            // pixels and the bitmap are reallocated together only when the size changes, so both
            // always hold sw*sh pixels.
            ui.pixels = new int[sw * sh];
            ui.backBuffer = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        }
        ((LauncherActivity) getContext()).beforeFrame();
        ui.active = UiView.uiRender(ui.pixels, sw, sh, ui.pageState, ui.savedMask,
            ui.selectedGame, (SystemClock.uptimeMillis() - ui.startTime) / 1000f);
        ui.backBuffer.setPixels(ui.pixels, 0, sw, 0, 0, sw, sh);
        canvas.drawBitmap(ui.backBuffer, null, new RectF(0, 0, cw, ch), paint);
        // Posts the accessibility-button sync unless one is already pending.
        if (!ui.dirty) {
            ui.dirty = true;
            ui.post(new ActionRunnable(4, this));
        }
        Activity host = (Activity) getContext();
        // The qa_static_scene extra stops the redraw loop after one frame.
        boolean staticQa = host.getIntent().getBooleanExtra("qa_static_scene", false);
        // The view only reschedules itself while shown, so a hidden view stops redrawing.
        if (isShown() && getWindowVisibility() == View.VISIBLE && !staticQa) {
            // Active content ~60 fps, state 4 ~30 fps, otherwise 4 per second.
            postInvalidateDelayed(ui.active ? 16 : ui.pageState == 4 ? 33 : 250);
        }
    }
}

/*
 * An SDLSurface that reports readiness to MainActivity. After the superclass handles a change, it
 * forwards its mIsSurfaceReady flag; on destruction, it reports false before the superclass tears
 * the surface down.
 */
package com.obvodex.crossplay;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

public final class NimbusSurface
extends SDLSurface {
    public NimbusSurface(Context context) {
        super(context);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.surfaceChanged(surfaceHolder, format, width, height);
        MainActivity.surfaceReady(this.mIsSurfaceReady);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        MainActivity.surfaceReady(false);
        super.surfaceDestroyed(surfaceHolder);
    }
}

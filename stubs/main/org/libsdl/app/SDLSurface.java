/*
 * A plain stand-in for SDL's Java glue (org.libsdl.app.SDLSurface), with only the members this
 * app's NimbusSurface uses. The engine itself is native (libmain) and is not rebuilt here.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    protected boolean mIsSurfaceReady;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // SDL also passes the new surface size to native code here; this stub does not.
        mIsSurfaceReady = true;
        SDLActivity.onSurfaceReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurfaceReady = false;
    }
}

/*
 * A plain stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), with only the members this
 * app's MainActivity uses. The engine itself is native (libmain) and is not rebuilt here.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    /** The thread that runs the engine's main; null until the surface is first ready. */
    protected static Thread mSDLThread;
    static SDLActivity mSingleton;

    /** The libraries to load, in order; the last one holds the engine's main. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /** The engine's argument list; null runs no engine. */
    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** The engine's entry in libmain: runs function of library with arguments (a String[]). */
    static native int nativeRunMain(String library, String function, Object arguments);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As SDL does, each creation starts from no engine thread.
        mSingleton = this;
        mSDLThread = null;
        try {
            for (String library : getLibraries()) {
                System.loadLibrary(library);
            }
        } catch (UnsatisfiedLinkError | Exception error) {
            // A library that does not load leaves the activity without a surface and engine.
            new AlertDialog.Builder(this)
                .setTitle("Game engine error")
                .setMessage("The game engine did not load: " + error.getMessage())
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
            return;
        }
        setContentView(createSDLSurface(this));
    }

    /** Called by SDLSurface once the surface is ready: starts the engine once. */
    static void onSurfaceReady() {
        final SDLActivity activity = mSingleton;
        // SDL starts its thread only once the activity is also resumed and focused; this stub
        // starts it on the first surfaceChanged alone.
        if (activity == null || mSDLThread != null) return;
        String[] libraries = activity.getLibraries();
        final String library = activity.getApplicationInfo().nativeLibraryDir
            + "/lib" + libraries[libraries.length - 1] + ".so";
        mSDLThread = new Thread(() -> {
            String[] arguments = activity.getArguments();
            if (arguments != null) {
                // SDL takes the function name from the overridable getMainFunction, while this
                // stub always calls SDL_main.
                nativeRunMain(library, "SDL_main", arguments);
            }
            // When main returns, the activity ends.
            activity.runOnUiThread(activity::finish);
        }, "SDLThread");
        mSDLThread.start();
    }
}

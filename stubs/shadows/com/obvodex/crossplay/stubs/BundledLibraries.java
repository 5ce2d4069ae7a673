/*
 * The host's part for the engine's bundled libraries, not the engine: a device unpacks the APK's
 * native libraries into a folder and names it in ApplicationInfo.nativeLibraryDir. Here that folder
 * is stubs/native, which holds a plain placeholder for each bundled name that
 * ContainerProbe.resolveNativeLibrary can give (the 16 cores, the hosts, the renderers), each with
 * text of its own. Nothing in it can be loaded or run.
 */
package com.obvodex.crossplay.stubs;

import android.content.Context;
import java.io.File;

public final class BundledLibraries {
    private BundledLibraries() {}

    /** stubs/native in the project folder (the folder the build and the tests run in). */
    public static final File DIR = new File("stubs/native").getAbsoluteFile();

    /** Points the app's native library folder at the stand-in, as a device does at install. */
    public static void install(Context context) {
        context.getApplicationInfo().nativeLibraryDir = DIR.getPath();
    }
}

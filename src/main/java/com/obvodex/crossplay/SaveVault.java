package com.obvodex.crossplay;

import android.os.Environment;
import android.util.Log;

import java.io.File;

// Save vault: keeps a hidden .vault directory and a shared saves folder,
// with the work done by the native scene library.
public final class SaveVault {
    /** Whether the native library loaded and its probe answered 16. */
    public static final boolean loaded;

    static {
        // Setting the nimbus.savevault system property loads the library from that path instead of
        // the packaged ones.
        boolean ok = false;
        try {
            String override = System.getProperty("nimbus.savevault");
            if (override != null) {
                System.load(override);
            } else {
                // SDL3 is optional and its failure is ignored; scene must load.
                try { System.loadLibrary("SDL3"); } catch (Throwable ignored) {}
                System.loadLibrary("scene");
            }
            // Any load or probe failure leaves loaded false instead of failing class
            // initialisation.
            ok = probe0() == 0x10;
        } catch (Throwable ignored) {}
        loaded = ok;
        String line = loaded ? "save vault ready" : "save vault not loaded";
        // Logging errors are swallowed too, so this block never throws.
        try { Log.i("nimbus-vault", line); } catch (Throwable ignored) {}
    }

    /* native */ private static native int probe0();
    /* native */ private static native String[] offers0(String vaultDir, String psvDir, String dir);
    /* native */ private static native String apply0(String vaultDir, String psvDir,
            String dir, String picks, String tag);
    /* native */ private static native void decline0(String vaultDir, String psvDir,
            String dir, String name, String tag);
    /* native */ private static native String mirror0(String psvDir, String vaultDir, String tag);

    /* Directory the vault lives under */
    public final File dir;
    /* Shared saves folder in external storage */
    public final File saveDir;
    /* Hidden .vault directory under dir */
    public final File vaultDir;

    /** Brings the vault in step: every game's saves are mirrored into it (an empty tag means all games). */
    public synchronized void reset() {
        // Has no effect when the native library did not load.
        if (loaded) {
            mirror0(saveDir.getAbsolutePath(), vaultDir.getAbsolutePath(), "");
        }
    }

    /**
     * Saved games in the vault or the shared folder that the game folders lack and that were not
     * declined, one {game, file, from} per finding. The native answers one "game\tfile\tfrom"
     * line per finding; from is "vault" or "shared".
     */
    public synchronized java.util.ArrayList<String[]> offers() {
        java.util.ArrayList<String[]> findings = new java.util.ArrayList<>();
        if (!loaded) return findings;
        String[] lines = offers0(vaultDir.getAbsolutePath(), saveDir.getAbsolutePath(), dir.getAbsolutePath());
        if (lines != null) {
            for (String line : lines) {
                String[] finding = line.split("\t", -1);
                if (finding.length == 3) findings.add(finding);
            }
        }
        return findings;
    }

    /** Copies one finding into its game's folder, replacing nothing; null when it went in, else why not. */
    public synchronized String apply(String[] finding) {
        if (!loaded) return "Saved games are not available in this build.";
        return apply0(vaultDir.getAbsolutePath(), saveDir.getAbsolutePath(), dir.getAbsolutePath(),
                finding[0] + "/" + finding[1], finding[2]);
    }

    /** Remembers that the player refused this finding, so it is not offered again. */
    public synchronized void decline(String[] finding) {
        if (loaded) decline0(vaultDir.getAbsolutePath(), saveDir.getAbsolutePath(), dir.getAbsolutePath(),
                finding[0] + "/" + finding[1], finding[2]);
    }

    /** Copies a game's saves into the vault and the shared folder; null when done, else why not. */
    public synchronized String mirror(String game) {
        return loaded ? mirror0(saveDir.getAbsolutePath(), vaultDir.getAbsolutePath(), game) : null;
    }

    public SaveVault(File dir, String targetPackage) {
        this.dir = dir;
        // A null or base package gives no suffix. Otherwise the last segment is appended, e.g.
        // "com.x.beta" gives Documents/NimbusProjectDBZ-beta/saves.
        String flavor = (targetPackage == null
                || targetPackage.equals("com.obvodex.crossplay"))
                ? "" : "-" + targetPackage.substring(targetPackage.lastIndexOf('.') + 1);
        this.saveDir = new File(Environment.getExternalStorageDirectory(),
                "Documents/NimbusProjectDBZ" + flavor + "/saves");
        this.vaultDir = new File(dir, ".vault");
        // The mkdirs result is ignored; an existing directory is fine.
        this.vaultDir.mkdirs();
    }

}

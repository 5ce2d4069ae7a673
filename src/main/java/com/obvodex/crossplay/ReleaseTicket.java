package com.obvodex.crossplay;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Checks release.ticket against hashes of the game's library and component files.
final class ReleaseTicket {
    /** Whether the native verifier loaded; without it every ticket is refused. */
    static final boolean loaded;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("scene");
            ok = true;
        } catch (Throwable ignored) {}
        loaded = ok;
    }

    // Known full disc ids and their short ticket aliases; a game id may not be an alias.
    public static final String[][] GAME_ALIASES = {
            {"ULUS10537", "UL10537"},
            {"ULUS10234", "UL10234"},
            {"ULUS10081", "UL10081"},
            {"SLUS21842", "SL21842"},
            {"SLUS21442", "SL21442"},
            {"UCES00422", "UC00422"},
            {"SLUS21678", "SL21678"},
            {"SLES55605", "SL55605"},
            {"NPJH50107", "NP50107"},
            {"NPHG00087", "NP00087"},
            {"SLPS25499", "SL25499"},
    };

    /**
     * Returns null when gameDir has no release.ticket, otherwise whatever the native verify
     * returns. Throws IOException for a component path that is not a bare name, or for a game id
     * that matches an alias or is too long. Without the native verifier it returns null, a refusal.
     */
    public static String[] checkReleaseTicket(File gameDir, JSONObject manifest)
            throws java.io.IOException, java.security.NoSuchAlgorithmException, JSONException {
        java.io.File ticketFile = new java.io.File(gameDir, "release.ticket");
        if (!ticketFile.isFile()) return null;
        byte[] ticket;
        try (InputStream input = new FileInputStream(ticketFile)) {
            // The ticket is read through readBoundedBytes with a bound of 320 bytes.
            ticket = ContainerProbe.readBoundedBytes(320, input);
        }
        String library = manifest.getString("library");
        String kind = manifest.getString("kind");
        JSONArray files = manifest.getJSONArray("files");
        TreeSet<String> components = new TreeSet<String>();
        for (int i = 0; i < files.length(); i++) {
            String path = files.getJSONObject(i).getString("path");
            // Component paths must be plain names, so new File(gameDir, path) stays inside
            // gameDir.
            if (path.contains("/") || path.contains("\\") || path.equals("..")) {
                throw new java.io.IOException("Invalid component path");
            }
            // The library is hashed on its own and left out of the component set; duplicate paths
            // collapse in the TreeSet.
            if (!path.equals(library)) components.add(path);
        }
        byte[] componentsHash;
        // With no components the hash is 32 zero bytes, the same length as a SHA-256 digest.
        if (components.isEmpty()) {
            componentsHash = new byte[32];
        } else {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // TreeSet iterates in sorted order, so the hash does not depend on manifest order.
            // Each entry feeds the UTF-8 name, one zero byte, then that file's 32-byte digest.
            for (String path : components) {
                digest.update(path.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(sha256File(new java.io.File(gameDir, path)));
            }
            componentsHash = digest.digest();
        }
        // Only the "core" kind carries a game id; any other kind passes an empty string and skips
        // the id checks.
        String game = kind.equals("core") ? manifest.getString("game") : "";
        if (!game.isEmpty()) {
            boolean known = false;
            for (String[] entry : GAME_ALIASES) {
                // Alias columns are tested before the full-id match, so a short alias given as the
                // game id throws instead of counting as unknown.
                if (entry[1].equals(game)) throw new java.io.IOException("Game id collides with a ticket alias");
                if (entry[0].equals(game)) { known = true; break; }
            }
            // Ids that are not known must fit in 7 bytes.
            if (!known && game.getBytes(StandardCharsets.UTF_8).length > 7)
                throw new java.io.IOException("Game id too long for release ticket");
        }
        if (!loaded) return null;
        return verify(ticket, kind, game, sha256File(new java.io.File(gameDir, library)), componentsHash);
    }

    /**
     * Reads the whole file in 256 KiB chunks and returns its 32-byte SHA-256 digest.
     */
    public static byte[] sha256File(java.io.File file)
            throws java.io.IOException, java.security.NoSuchAlgorithmException {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 18];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return digest.digest();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 255 maps negative bytes to 0..255, e.g. (byte) -1 gives "ff". The ROOT
            // locale keeps the digits ASCII.
            out.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
        }
        return out.toString();
    }

    private static native String[] verify(byte[] ticket, String kind, String game,
                                          byte[] library, byte[] components);
}

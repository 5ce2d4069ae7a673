package com.obvodex.crossplay;

import android.content.Context;
import android.util.Log;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ContainerProbe {

    public static String describeDiscImage(int container, byte[] head, File sniffFile) {
        // Only extended-code containers are checked as CSO/ZSO. Everything else goes straight to
        // the raw disc header check.
        if (isExtendedCode(container) && isCsoHeader(head.length, head)) {
            String wanted = gameCodes[gameIndexForSlot(container)];
            String result;
            try {
                RandomAccessFile raw = new RandomAccessFile(sniffFile, "r");
                CsoImage probe;
                try {
                    long length = raw.length();
                    // If open fails, raw is closed here because no probe exists yet to close. A
                    // RuntimeException still propagates, but an IOException becomes the "damaged"
                    // message.
                    probe = CsoImage.open(new FileByteSource(1, raw), length, length);
                    probe.file = raw;
                } catch (IOException | RuntimeException e) {
                    raw.close();
                    throw e;
                }
                // From here on the probe is closed in finally, even if verifyImage throws.
                try {
                    result = verifyImage(probe, wanted);
                } finally {
                    probe.close();
                }
            } catch (IOException e) {
                result = "a damaged CSO/ZSO image";
            }
            return result;
        }
        return checkDiscHeader(container, head);
    }

    public static boolean isUcesCode(int index) {
        return index >= 0 && index < 16 && "UCES00422".equals(gameCodes[index]);
    }

    private static final int MIN_CSO_UNCOMPRESSED = 679936;
    private static final int DISC_HEADER_READ = 679936;

    /**
     * Returns null when the image is acceptable: a readable disc ID that equals wanted, or any ID
     * when wanted is null. Otherwise it returns a message, naming the disc's label or ID when one
     * can be read.
     */
    public static String verifyImage(CsoImage cso, String wanted) {
        if (cso.uncompressedSize < MIN_CSO_UNCOMPRESSED) return "CSO/ZSO is too small";
        // Must be at least 679936 bytes, or readDiscId rejects the buffer outright.
        byte[] head = new byte[DISC_HEADER_READ];
        cso.readInto(head);
        String id = readDiscId(head.length, head);
        if (id != null && (wanted == null || id.equals(wanted))) return null;
        String label = readDiscLabel(head.length, head);
        if (label != null) return "CSO/ZSO has ".concat(label);
        if (id != null) return "CSO/ZSO has " + formatGameId(id);
        return "CSO/ZSO is not this game's disc";
    }

    /**
     * A CISO header is accepted only when the little-endian header size at offset 4 is 24. A ZISO
     * header is accepted on its magic alone. Both need 8 bytes.
     */
    public static boolean isCsoHeader(int len, byte[] head) {
        if (len < 8) return false;
        if (head[0] == 'C' && head[1] == 'I' && head[2] == 'S' && head[3] == 'O') {
            return readUInt32LE(4, head) == 24;
        }
        return head[0] == 'Z' && head[1] == 'I' && head[2] == 'S' && head[3] == 'O';
    }

    /** Identifies the game from a raw image header, or returns -1. */
    public static int detectGameIndex(byte[] head) {
        // GameCube disc magic at offset 0x1C
        if (head.length >= 32 && (head[28] & 0xFF) == 194 && (head[29] & 0xFF) == 51
            && (head[30] & 0xFF) == 159 && (head[31] & 0xFF) == 61) {
            String code = new String(head, 0, 6, StandardCharsets.US_ASCII);
            // gameCodes is ordered by format: 0 to 2 are disc codes, 3 and 4 are cartridge codes,
            // 5 to 15 are ISO codes. Reordering it breaks these ranges.
            for (int i = 0; i < 3; i++) {
                if (code.equals(gameCodes[i])) return i;
            }
        }
        // GBA cartridge header: fixed byte plus complement checksum
        if (head.length >= 192 && (head[178] & 0xFF) == 150) {
            // Sums header bytes 0xA0 to 0xBC, subtracts 0x19, and compares the low byte with the
            // checksum at 0xBD.
            int checksum = 0;
            for (int i = 160; i <= 188; i++) {
                checksum -= head[i] & 0xFF;
            }
            checksum -= 25;
            if ((checksum & 0xFF) == (head[189] & 0xFF)) {
                // Six bytes from 0xAC: the four-character game code followed by the two-character
                // maker code.
                String code = new String(head, 172, 6, StandardCharsets.US_ASCII);
                for (int i = 3; i < 5; i++) {
                    if (code.equals(gameCodes[i])) return i;
                }
            }
        }
        if (head.length >= 679936) {
            String code = readIsoGameCode(head.length, head);
            for (int i = 5; code != null && i < 16; i++) {
                if (gameCodes[i].equals(code)) return i;
            }
        }
        return -1;
    }

    public static void logImportTiming(String label, long startNanos, File file) {
        try {
            // Size is whole MiB, truncated: 1572864 bytes logs as 1 MB. Throwable is swallowed so
            // timing logs can never fail an import.
            Log.i("nimbus-import", label + (file.isFile() ? ": " + (file.length() >> 20) + " MB" : "")
                + " in " + (System.nanoTime() - startNanos) / 1000000L + " ms");
        } catch (Throwable ignored) {}
    }

    public static String readDiscId(int len, byte[] head) {
        // Sector 16 starts at byte 32768; this header must hold 332 sectors (332 × 2048 = 679936),
        // because the ID file can lie well past the primary volume descriptor.
        if (head == null || len < 679936 || len > head.length) return null;
        // ISO 9660 primary volume descriptor in sector 16
        if (head[32768] != 1
            || head[32769] != 'C' || head[32770] != 'D'
            || head[32771] != '0' || head[32772] != '0'
            || head[32773] != '1' || head[32774] != 1) return null;
        if ((head[32896] & 0xFF | (head[32897] & 0xFF) << 8) != 2048) return null;

        int rlen = head[32924] & 0xFF;
        if (rlen < 34) return null;
        if ((head[32949] & 0x02) == 0) return null;
        long dirLba = readUInt32LE(32926, head);
        long dirLen = readUInt32LE(32934, head);
        // Every ISO 9660 number is stored twice, little-endian then big-endian. A mismatch is
        // treated as a corrupt or non-ISO header.
        if (dirLba != readBigEndianInt(32930, head)
            || dirLen != readBigEndianInt(32938, head)) return null;
        // dirLen is capped at 16 sectors and dirLba at 24 bits, so dirAbs stays far below the int
        // range and the (int) casts below are exact.
        if (dirLba == 0 || dirLen == 0 || dirLen > 32768 || dirLba > 0x00FFFFFFL) return null;

        // The root directory is walked one 2048-byte sector at a time. A record never spans
        // sectors, so running past 2048 rejects the image.
        for (long d = 0; d < dirLen; d += 2048) {
            long dirAbs = dirLba * 2048 + d;
            if (dirAbs + 2048 > len) return null;

            int end = (int) Math.min(2048, dirLen - d);
            int p = 0;
            int base = (int) dirAbs;
            while (p < end) {
                int e = base + p;
                int elen = head[e] & 0xFF;
                if (elen == 0) break;
                if (elen < 34) return null;
                p += elen;
                if (p > 2048) return null;

                int nameLen = head[e + 32] & 0xFF;
                if (33 + nameLen > elen) return null;
                // Directory entries are skipped. Only the first entry accepted by isUmdDataName
                // decides the result. If none of its alias prefixes match, the method returns null
                // instead of searching on.
                if ((head[e + 25] & 0x02) != 0) continue;
                if (!isUmdDataName(head, e + 33, nameLen)) continue;
                long lba = readUInt32LE(e + 2, head);
                long size = readUInt32LE(e + 10, head);
                if (lba != readBigEndianInt(e + 6, head)) return null;
                if (size != readBigEndianInt(e + 14, head)) return null;
                if (lba == 0 || lba > 0x00FFFFFFL) return null;
                if (size < 11 || size > 2048) return null;

                long sysAbs = lba * 2048;
                if (sysAbs + 11 > len) return null;
                int off = (int) sysAbs;
                for (int k = 0; k < 6; k++) {
                    String[] codeAlias = codeAliases[k];
                    byte[] mark = codeAlias[1].getBytes(StandardCharsets.US_ASCII);
                    boolean match = true;
                    for (int i = 0; i < mark.length; i++) {
                        if (head[off + i] != mark[i]) { match = false; break; }
                    }
                    if (match) return codeAlias[0];
                }
                return null;
            }
        }
        return null;
    }

    public static boolean isSonyDiscId(String id) {
        return "SLUS21842".equals(id) || "SLUS21442".equals(id) || "SLUS21678".equals(id)
            || "SLES55605".equals(id) || "SLPS25499".equals(id);
    }

    public static String readDiscLabel(int len, byte[] head) {
        // Unlike readDiscId, this needs only sectors 0 to 16 (17 × 2048 = 34816) up front. Each
        // later read is bounds-checked against len.
        if (head == null || len < 34816 || len > head.length) return null;
        if (head[32768] != 1
            || head[32769] != 'C' || head[32770] != 'D'
            || head[32771] != '0' || head[32772] != '0'
            || head[32773] != '1' || head[32774] != 1) return null;
        if ((head[32896] & 0xFF | (head[32897] & 0xFF) << 8) != 2048) return null;

        int rlen = head[32924] & 0xFF;
        if (rlen < 34) return null;
        if ((head[32949] & 0x02) == 0) return null;
        long dirLba = readUInt32LE(32926, head);
        long dirLen = readUInt32LE(32934, head);
        if (dirLba != readBigEndianInt(32930, head)
            || dirLen != readBigEndianInt(32938, head)) return null;
        if (dirLba == 0 || dirLen == 0 || dirLen > 32768 || dirLba > 0x00FFFFFFL) return null;

        for (long d = 0; d < dirLen; d += 2048) {
            long dirAbs = dirLba * 2048 + d;
            if (dirAbs + 2048 > len) return null;

            int end = (int) Math.min(2048, dirLen - d);
            int p = 0;
            int base = (int) dirAbs;
            while (p < end) {
                int e = base + p;
                int elen = head[e] & 0xFF;
                if (elen == 0) break;
                if (elen < 34) return null;
                p += elen;
                if (p > 2048) return null;

                int nameLen = head[e + 32] & 0xFF;
                if (33 + nameLen > elen) return null;
                if ((head[e + 25] & 0x02) != 0) continue;
                if (!isUmdDataName(head, e + 33, nameLen)) continue;
                long lba = readUInt32LE(e + 2, head);
                long size = readUInt32LE(e + 10, head);
                if (lba != readBigEndianInt(e + 6, head)) return null;
                if (size != readBigEndianInt(e + 14, head)) return null;
                if (lba == 0 || lba > 0x00FFFFFFL) return null;
                if (size < 8 || size > 2048) return null;

                long idAbs = lba * 2048;
                // The label is at most the first 15 bytes, cut at '|' and upper-cased. For example
                // "abcd-12345|..." gives "ABCD-12345". Without a '|' in 15 bytes it is rejected,
                // unless the file is shorter than 15 bytes.
                int idLen2 = (int) Math.min(15, size);
                if (idAbs + idLen2 > len) return null;
                int off = (int) idAbs;
                int gameLen = 0;
                while (gameLen < idLen2 && head[off + gameLen] != '|') gameLen++;
                if (gameLen < 7 || gameLen >= 15) return null;
                StringBuilder id = new StringBuilder();
                for (int i = 0; i < gameLen; i++) {
                    int c = head[off + i] & 0xFF;
                    boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || (c >= '0' && c <= '9') || c == '-';
                    if (!ok) return null;
                    if (c >= 'a' && c <= 'z') c -= 32;
                    id.append((char) c);
                }
                return id.toString();
            }
        }
        return null;
    }

    public static boolean sniffMapFolder(File folder) {
        String[] names = {"map.nagbmap", "pack.bin"};
        for (int n = 0; n < 2; n++) {
            File candidate = new File(folder, names[n]);
            if (!candidate.isFile()) continue;
            byte[] head = new byte[8];
            // A file shorter than 8 bytes throws here and ends the whole check with false, so
            // pack.bin is not tried after an unreadable map.nagbmap.
            try (DataInputStream in = new DataInputStream(new FileInputStream(candidate))) {
                in.readFully(head);
            } catch (IOException e) {
                return false;
            }
            // Only the first 7 of the 8 bytes read are compared.
            String magic = new String(head, 0, 7, StandardCharsets.US_ASCII);
            if (magic.equals("NAGBMAP") || magic.equals("NIMHDP1") || magic.equals("NIMHDP2")) return true;
        }
        return false;
    }

    /**
     * Returns -1 when no manifest exists in the folder, its parent or textures/. Returns 1 on a
     * match. Returns 0 for anything else, including read or parse errors. Only the first MiB is
     * read, and the first "game" key anywhere in the text is used, even a nested one.
     */
    public static int checkManifestGame(File folder, String wanted) {
        File candidate = new File(folder, "manifest.json");
        if (!candidate.isFile()) {
            File parent = folder.getParentFile();
            candidate = new File(parent != null ? parent : folder, "manifest.json");
        }
        if (!candidate.isFile()) {
            candidate = new File(folder, "textures/manifest.json");
        }
        if (!candidate.isFile()) return -1;
        try (InputStream in = new FileInputStream(candidate)) {
            byte[] head = readBoundedBytes(1024 * 1024, in);
            String json = new String(head, StandardCharsets.UTF_8);
            int key = json.indexOf("\"game\"");
            if (key < 0) return 0;
            int colon = json.indexOf(':', key);
            if (colon < 0) return 0;
            int i = colon + 1;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length() || json.charAt(i) != '"') return 0;
            i++;
            if (!json.startsWith(wanted, i)) {
                // also accept the dashed form of the code, e.g. "ABCD-12345"
                String longGame = wanted.substring(0, 4) + "-" + wanted.substring(4);
                if (!json.startsWith(longGame, i)) return 0;
                i += longGame.length();
            } else {
                i += wanted.length();
            }
            // The code must be followed by a quote or a space, so a longer code that merely starts
            // with wanted does not match.
            if (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == '"')) return 1;
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the same manifest lookup as checkManifestGame. Returns -1 when there is no manifest,
     * and -2 when the key is missing, not a plain non-negative integer, or too large for int.
     */
    public static int readKeysVersion(File folder) {
        File candidate = new File(folder, "manifest.json");
        if (!candidate.isFile()) {
            File parent = folder.getParentFile();
            candidate = new File(parent != null ? parent : folder, "manifest.json");
        }
        if (!candidate.isFile()) {
            candidate = new File(folder, "textures/manifest.json");
        }
        if (!candidate.isFile()) return -1;
        try (InputStream in = new FileInputStream(candidate)) {
            byte[] head = readBoundedBytes(1024 * 1024, in);
            String json = new String(head, StandardCharsets.UTF_8);
            int key = json.indexOf("\"keys_version\"");
            if (key < 0) return -2;
            int colon = json.indexOf(':', key);
            if (colon < 0) return -2;
            int i = colon + 1;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            int start = i;
            while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
            if (i == start) return -2;
            return Integer.parseInt(json.substring(start, i));
        } catch (Exception e) {
            return -2;
        }
    }

    /** Looks for a folder holding upscale subfolders named "2x" to "16x". */
    public static File findScaledTextureRoot(File dir) {
        String[] subdirs = {"", "rgb-v2", "textures", "textures/rgb-v2"};
        for (int i = 0; i < 4; i++) {
            String sub = subdirs[i];
            File root = sub.isEmpty() ? dir : new File(dir, sub);
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Matches 2x to 16x only. The subdirs order decides which root wins when
                    // several qualify.
                    if (child.isDirectory() && child.getName().matches("([2-9]|1[0-6])x")) return root;
                }
            }
        }
        return null;
    }

    public static File mediaDirFor(File dir, int container, String movies) {
        String base = isMoviesIndex(container) ? "movies" : "textures";
        return new File(dir, base + "/" + movies);
    }

    public static File romOrDiscDir(File dir, int container, String game, String seed) {
        String base = isLegacyCode(container) ? "roms" : "discs";
        // Only seed is sanitized; game is used as given.
        return new File(dir, base + "/" + game + "/" + sanitizeFileName(seed));
    }

    public static boolean isIndex28(int index) {
        return defaultSlot[0] == index;
    }

    public static boolean isMoviesIndex(int index) {
        // altOffsets uses -1 for "none", so negative indices must not match it.
        if (index < 0) return false;
        for (int i = 0; i < 16; i++) {
            if (altOffsets[i] == index) return true;
        }
        return false;
    }

    public static String readNetplaySetting(String key, Context context) {
        File settings = new File(getStorageDir(context), "user/netplay.ini");
        if (!settings.isFile()) return "";
        try {
            String text = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
            // Lines are trimmed, which also drops a trailing '\r'. The first line starting with
            // key= wins. Any failure yields "".
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith(key + "=")) return line.substring(key.length() + 1).trim();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    public static boolean isGbaCode(String code) {
        return "AZJE70".equals(code) || "BDBE70".equals(code);
    }

    public static String importableMemoryCardDirFor(String code) {
        // SLUS21842 has a folder in memoryCardDirFor but is excluded from import.
        return "SLUS21842".equals(code) ? null : memoryCardDirFor(code);
    }

    public static String memoryCardDirFor(String code) {
        return "SLUS21842".equals(code) ? "BASLUS-21842DBZIW"
            : "SLUS21442".equals(code) ? "BASLUS-21442SDBZ"
            : "SLUS21678".equals(code) ? "BASLUS-21678DBZT3"
            : "SLES55605".equals(code) ? "BESLES-55605NARUTO5"
            : "SLPS25499".equals(code) ? "BISLPS-25499-sys" : null;
    }

    public static boolean isCoreIndex(int index) {
        return index < 3 || isLegacyCode(index) || isExtendedCode(index);
    }

    public static boolean isExtendedIndex(int index) {
        return index == 12 || index == 14 || index == 16 || index == 22 || index == 30 ||
            index == 32 || index == 18 || index == 20 || index == 25 || index == 27 ||
            index == 34 || isMoviesIndex(index);
    }

    public static boolean isSecondaryGroup(int index) {
        return index == 17 || index == 19 || index == 24 || index == 26 || index == 33;
    }

    public static boolean isKnownTitleId(String id) {
        for (int i = 0; i < 6; i++) {
            if (codeAliases[i][0].equals(id)) return true;
        }
        return false;
    }

    public static boolean isAltFormat(int format) {
        return format == 8 || format == 10;
    }

    public static String toHex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            // Locale.ROOT keeps the digits ASCII. Each byte yields two lowercase characters.
            s.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return s.toString();
    }

    public static final String[] gameCodes = {
        "GD7E70",
        "GZ3E70",
        "GZEE70",
        "AZJE70",
        "BDBE70",
        "ULUS10537",
        "ULUS10234",
        "ULUS10081",
        "SLUS21842",
        "SLUS21442",
        "UCES00422",
        "SLUS21678",
        "SLES55605",
        "NPJH50107",
        "NPHG00087",
        "SLPS25499"
    };
    /**
     * blockSizes and altOffsets run parallel to gameCodes, with 16 entries each.
     */
    public static final int[] blockSizes = {0,1,2,7,9,11,13,15,17,19,21,24,26,29,31,33};
    public static final int[] altOffsets = {-1,-1,6,-1,-1,-1,-1,-1,-1,-1,23,-1,28,-1,-1,35};
    public static final int[] defaultSlot = {28};
    public static final String[][] codeNames;
    public static final String[][] codeAliases;

    public JSONObject manifest;
    public SaveVault saveVault;
    public Consumer progressListener;
    public final HashMap cache = new HashMap<>();
    public final Context context;
    public final File baseDir;

}

package com.obvodex.crossplay;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;
import org.json.JSONObject;

/** Game table, disc header checks and upkeep of the launcher's folders. */
public final class ContainerProbe {
    /**
     * gameCodes, gameNames, gameTitles, blockSizes, secondSlots and altOffsets are parallel arrays
     * indexed by game (0..15); reordering one means reordering all of them.
     */
    public static final String[] gameCodes = {
        "GD7E70", // Budokai
        "GZ3E70", // Budokai 2
        "GZEE70", // Sagas
        "AZJE70", // Supersonic Warriors
        "BDBE70", // Taiketsu
        "ULUS10537", // Tenkaichi Tag Team
        "ULUS10234", // Shin Budokai - Another Road
        "ULUS10081", // Shin Budokai
        "SLUS21842", // Infinite World
        "SLUS21442", // Super Dragon Ball Z
        "UCES00422", // Ridge Racer 2
        "SLUS21678", // Budokai Tenkaichi 3
        "SLES55605", // Naruto Shippuden: Ultimate Ninja 5
        "NPJH50107", // Gundam vs. Gundam NEXT PLUS
        "NPHG00087", // Bleach: Heat the Soul 7
        "SLPS25499"  // Yu Yu Hakusho Forever
    };
    /**
     * Same order as gameCodes.
     */
    public static final String[] gameNames = {
        "BUDOKAI", "BUDOKAI 2", "SAGAS", "SUPERSONIC WARRIORS", "TAIKETSU",
        "TAG TEAM (PSP)", "ANOTHER ROAD (PSP)", "SHIN BUDOKAI (PSP)",
        "INFINITE WORLD (PS2)", "SUPER DBZ (PS2)", "RIDGE RACER 2 (PSP)",
        "BUDOKAI TENKAICHI 3 (PS2)", "NARUTO UN5 (PS2)",
        "GUNDAM VS GUNDAM NEXT PLUS (PSP)",
        "BLEACH HEAT THE SOUL 7 (PSP)", "YU YU HAKUSHO FOREVER (PS2)"
    };

    /** First slot of each game. */
    public static final int[] blockSizes = {
        0x0, 0x1, 0x2, 0x7, 0x9, 0xB, 0xD, 0xF,
        0x11, 0x13, 0x15, 0x18, 0x1A, 0x1D, 0x1F, 0x21
    };
    /** Second slot of each game. */
    public static final int[] secondSlots = {
        0x3, 0x4, 0x5, 0x8, 0xA, 0xC, 0xE, 0x10,
        0x12, 0x14, 0x16, 0x19, 0x1B, 0x1E, 0x20, 0x22
    };

    /** Game index of each slot. */
    public static final int[] gameIndexBySlot = {
        0, 1, 2, 0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7,
        7, 8, 8, 9, 9, 10, 10, 10, 11, 11, 12, 12, 12, 13, 13, 14, 14, 15, 15, 15
    };
    /** Third slot of each game, or -1. */
    public static final int[] altOffsets = {
        -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 23, -1, 28, -1, -1, 35
    };
    /**
     * Slot 28 maps to game 12 through gameIndexBySlot and is that game's third slot,
     * altOffsets[12].
     */
    public static final int[] defaultSlot = {28};

    /**
     * The argument indexes the per-game altOffsets table, so only 0..15 give a value: 2 gives 6,
     * 10 gives 23, anything else -1.
     */
    public static int getAlternateIndex(int slot) { return slot >= 0 && slot < 16 ? altOffsets[slot] : -1; }

    /** Slot count per game: 8 or 4 for the listed titles, else 2. */
    public static int getControllerSlots(int emShortIndex) {
        // An out-of-range index gets the default of 2 instead of throwing.
        if (emShortIndex < 0 || emShortIndex >= 16) return 2;
        // Matching by code rather than index keeps these counts right if the table is reordered.
        if ("UCES00422".equals(gameCodes[emShortIndex])) return 8;
        if ("ULUS10537".equals(gameCodes[emShortIndex])
                || "NPJH50107".equals(gameCodes[emShortIndex])
                || "NPHG00087".equals(gameCodes[emShortIndex])) return 4;
        return 2;
    }

    public static final String[] discExtensions = {
        ".iso", ".gcm", ".gba", ".bin", ".img", ".rom",
        ".gcz", ".ciso", ".rvz", ".wia", ".cso", ".zso"
    };

    public static final String[] imageExtensions = {".wbfs"};

    /** Full title and region of each game's disc. */
    public static final String[][] gameTitles = {
        {"Dragon Ball Z: Budokai", "USA"},
        {"Dragon Ball Z: Budokai 2", "USA"},
        {"Dragon Ball Z: Sagas", "USA"},
        {"Dragon Ball Z: Supersonic Warriors", "USA"},
        {"Dragon Ball Z: Taiketsu", "USA"},
        {"Dragon Ball Z: Tenkaichi Tag Team", "USA"},
        {"Dragon Ball Z: Shin Budokai - Another Road", "USA"},
        {"Dragon Ball Z: Shin Budokai", "USA"},
        {"Dragon Ball Z: Infinite World", "USA"},
        {"Super Dragon Ball Z", "USA"},
        {"Ridge Racer 2", "Europe"},
        {"Dragon Ball Z: Budokai Tenkaichi 3", "USA"},
        {"Naruto Shippuden: Ultimate Ninja 5", "Europe"},
        {"Mobile Suit Gundam: Gundam vs. Gundam NEXT PLUS", "Japan"},
        {"Bleach: Heat the Soul 7", "Asia"},
        {"Yu Yu Hakusho Forever", "Japan"}
    };
    /** PSP IDs and their dashed forms. */
    public static final String[][] pspSerialPatterns = {
        {"ULUS10537", "ULUS-10537|"}, {"ULUS10234", "ULUS-10234|"}, {"ULUS10081", "ULUS-10081|"},
        {"UCES00422", "UCES-00422|"}, {"NPJH50107", "NPJH-50107|"}, {"NPHG00087", "NPHG-00087|"}
    };
    /** PS2 IDs with their boot file name, size and SHA-256 hash. */
    public static final String[][] ps2BootFiles = {
        {"SLUS21842", "SLUS_218.42;1", "3784752",
                "9b903cbfd9bd551a6893912dd47d2bb7661533867ed40cc83d31cdb3044b42b7"},
        {"SLUS21442", "SLUS_214.42;1", "4196528",
                "1b213a85a2c305dc0f893c007a502c93e0851d1bb7db6164f9e0b72adb074a16"},
        {"SLUS21678", "SLUS_216.78;1", "2115684",
                "811188ba9b416500d921cd4d9514df0cbf42f3a41a99cf5aac5a3da37171bf99"},
        {"SLES55605", "SLES_556.05;1", "5340912",
                "20a43677397731a2a20899336d1165ace5b436906b9b89be90fb10f4558dd19d"},
        {"SLPS25499", "SLPS_254.99;1", "2213936",
                "dca12ee4f435815a4ae9f2a293b2d2c8c39606c831000c71c6d660bb2ee2cc1c"}
    };

    public Consumer progressListener;
    /**
     * Both are -1 until progress is set; volatile lets another thread read the latest values.
     */
    public volatile long bytesDone = -1L, bytesTotal = -1L;

    public final HashMap cache = new HashMap<>();
    public JSONObject manifest;

    public final Context context;
    public final File baseDir;
    public final SharedPreferences prefs;
    public SaveVault saveVault;

    public ContainerProbe(Context context) {
        this.context = context;
        // mkdirs is a no-op when the folder already exists.
        this.baseDir = new File(context.getFilesDir(), "runtime");
        baseDir.mkdirs();
        this.prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** Whether the URI's first six bytes are the archive signature. */
    public static boolean isSupportedImage(ContentResolver resolver, Uri uri) {
        // Short reads are looped over; any exception, including a null stream, gives false, and so
        // does a file under six bytes.
        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] head = new byte[6];
            int got = 0;
            while (got < head.length) {
                int read = in.read(head, got, head.length - got);
                if (read <= 0) break;
                got += read;
            }
            return got == head.length && SevenZipArchive.isSignatureHeader(head);
        } catch (Exception ex) {
            return false;
        }
    }

    /** Creates the folder layout and its README. */
    public static void createFolderLayout(File bundle) throws IOException {
        // mkdirs leaves existing folders alone, and its result is not checked.
        String[] directories = { "discs", "roms", "textures", "movies", "saves", ".incoming", ".trash" };
        for (String directory : directories) {
            new File(bundle, directory).mkdirs();
        }
        File guide = new File(bundle, "README.txt");
        // The README is written only when missing, so an existing one is left as it is.
        if (!guide.exists()) {
            try (FileOutputStream out = new FileOutputStream(guide)) {
                out.write((
                        "NimbusProjectDBZ\n" +
                        "================\n" +
                        "The Nimbus launcher keeps everything it uses in this folder, and builds it itself:\n" +
                        "\n" +
                        "  discs/<GAMEID>/      GameCube disc images (.iso / .gcm)\n" +
                        "  roms/<GAMEID>/       Game Boy Advance ROMs (.gba)\n" +
                        "  textures/<GAMEID>/   HD texture and asset packs (unpacked: tier folders 1x-4x ...)\n" +
                        "  movies/<GAMEID>/     HD movie packs\n" +
                        "  saves/<GAMEID>/      your save files: memory cards and GBA saves, copied here every time the launcher starts and after every game\n" +
                        "                       (history/ keeps the last versions, so an overwritten or damaged save can be put back by copying it over the live one)\n" +
                        "\n" +
                        "When you link a file, folder or .zip from anywhere, the launcher copies it in (a zip is unpacked into it; the zip itself is left alone).\n" +
                        "A compressed disc (.gcz / .ciso) is decompressed into it as a plain .iso.\n" +
                        "Links made by older versions were moved in once; the originals outside the app stay where they are.\n" +
                        "Your saves are never moved or deleted: the games keep using their own save folder; saves/ only holds safe copies.\n" +
                        "Unlinking a ball only forgets it: the files stay here until you delete them.\n" +
                        "Open THE STAR MAP from the Your Files screen to see this folder as a constellation.\n" +
                        "You can find it with a file manager under Android/data/com.obvodex.crossplay/files/NimbusProjectDBZ; uninstalling the app removes it.\n" +
                        ".incoming and .trash are temporary working folders; the launcher cleans them up.\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Writes user/netplay.ini, replacing known relay lists with the current one and merging in the packaged file. */
    public static synchronized File updateNetplayConfig(Context context) throws IOException {
        File config = new File(getStorageDir(context), "user/netplay.ini");
        File parent = config.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create network settings folder");
        }
        String packaged;
        try (InputStream in = context.getAssets().open("netplay.ini")) {
            // 1 << 16 is 65536 bytes, the bound passed to readBoundedBytes.
            packaged = new String(readBoundedBytes(1 << 16, in), StandardCharsets.UTF_8);
        }
        // With no existing file, the packaged text is both the starting point and the merge base.
        String current = packaged;
        boolean existing = config.isFile();
        if (existing) {
            try (InputStream in = new FileInputStream(config)) {
                current = new String(readBoundedBytes(1 << 16, in), StandardCharsets.UTF_8);
            }
        }

        StringBuilder updated = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so "a\n" splits into "a" and "" and is
        // rebuilt with its final newline.
        for (String rawLine : current.split("\n", -1)) {
            // The carriage return is dropped only for the comparison; lines that are not replaced
            // keep their original rawLine.
            String line = rawLine.endsWith("\r") ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
            boolean appServer = false;
            // A relay line is swapped only when it matches one of the first four
            // AgeGate.serverLists entries exactly, so a hand-edited relay list is kept.
            for (int index = 0; index < 4; index++) {
                if (line.equals("relay=" + AgeGate.serverLists[index])) {
                    appServer = true;
                }
            }
            if (updated.length() > 0) updated.append('\n');
            updated.append(appServer
                    ? "relay=203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700,[2001:db8::1]:28700,203.0.113.4:28700,203.0.113.5:28700,203.0.113.6:28700,203.0.113.7:28700,203.0.113.8:28700,203.0.113.9:28700,203.0.113.10:28700,203.0.113.11:28700,[2001:db8::2]:28700,[2001:db8::3]:28700,[2001:db8::4]:28700,[2001:db8::5]:28700,[2001:db8::6]:28700,203.0.113.12:28700,203.0.113.13:28700,203.0.113.14:28700,203.0.113.15:28700,203.0.113.16:28700"
                    : rawLine);
        }
        String merged = AgeGate.mergeServerConfig(updated.toString(), packaged);
        // The file is written only when it is missing or its text would change, so an unchanged
        // config is never rewritten.
        if (!existing || !merged.equals(current)) {
            // The temporary file is created in the same folder so the move replaces the config in
            // one step, and sync puts the bytes on disk before the old file is replaced.
            File temporary = File.createTempFile("netplay-", ".ini", parent);
            try {
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(merged.getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                Files.move(temporary.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path no longer exists; this delete only
                // matters when writing or moving failed.
                temporary.delete();
            }
        }
        return config;
    }

    /** Reads the first bytes of a file into a buffer of at least 192 bytes. */
    public static byte[] readHeader(File file, int size) throws IOException {
        // The buffer is at least 192 bytes so legacy header checks stay in bounds even when fewer
        // bytes are asked for; bytes past size stay zero.
        byte[] header = new byte[Math.max(192, size)];
        try (InputStream in = new FileInputStream(file)) {
            AgeGate.readFully(in, header, size);
        }
        return header;
    }

    /**
     * Copies changed save files from the live folder into the mirror, keeping the replaced
     * versions in a ".history" folder (the newest eight). With an empty live folder the mirror
     * is copied back instead.
     */
    public static void mirrorSaves(File live, File mirror) throws IOException {
        ArrayList<File> liveFiles = new ArrayList<>();
        collectFiles(live, liveFiles);
        liveFiles.removeIf(new IgnoredFileFilter());
        ArrayList<File> mirroredFiles = new ArrayList<>();
        collectFiles(mirror, mirroredFiles);
        mirroredFiles.removeIf(new IgnoredFileFilter());
        // The marker sits two levels above the live folder and records that a restore or mirror
        // has run; without it the next run would treat the mirror as unknown and snapshot it
        // again.
        File marker = new File(live.getParentFile().getParentFile(), "ps2-card-mirrored");
        // An empty live folder means the mirror is copied back rather than overwritten by nothing;
        // the marker is set only if something was restored.
        if (liveFiles.isEmpty()) {
            for (File mirrored : mirroredFiles) {
                copyFile(mirrored, new File(live, mirror.toPath().relativize(mirrored.toPath()).toString()));
            }
            if (!mirroredFiles.isEmpty()) {
                marker.createNewFile();
            }
            return;
        }
        // Locale.US keeps ASCII digits in the stamp. Two runs within the same second write into
        // the same history folder.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // On a first run with no marker, an existing mirror is copied to "<name>.kept-<stamp>"
        // before any live file overwrites it, so its earlier contents survive.
        if (!marker.exists() && !mirroredFiles.isEmpty()) {
            File kept = new File(mirror.getParentFile(), mirror.getName() + ".kept-" + stamp);
            for (File mirrored : mirroredFiles) {
                copyFile(mirrored, new File(kept, mirror.toPath().relativize(mirrored.toPath()).toString()));
            }
        }
        File history = new File(mirror.getParentFile(), mirror.getName() + ".history");
        boolean changed = false;
        for (File liveFile : liveFiles) {
            String relative = live.toPath().relativize(liveFile.toPath()).toString();
            File target = new File(mirror, relative);
            if (sameContents(liveFile, target)) {
                continue;
            }
            // length() is 0 for a missing target, so only a non-empty previous copy is archived;
            // every file replaced in one run shares one stamp folder.
            if (target.length() > 0L) {
                copyFile(target, new File(new File(history, stamp), relative));
            }
            copyFile(liveFile, target);
            changed = true;
        }
        marker.createNewFile();
        if (changed) {
            File[] versions = history.listFiles(new FileTypeFilter(1));
            if (versions != null && versions.length > 8) {
                // The yyyyMMdd-HHmmss stamp orders the same as text and as time, so after sorting
                // the oldest come first; with 10 versions, indexes 0 and 1 are deleted and the
                // newest eight stay.
                Arrays.sort(versions, Comparator.comparing(new FileNameMapper()));
                for (int index = 0; index < versions.length - 8; index++) {
                    deleteRecursively(versions[index]);
                }
            }
        }
    }

    /** Replaces characters not allowed in file names and strips trailing dots and spaces. */
    public static String sanitizeFileName(String name) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < name.length(); index++) {
            char ch = name.charAt(index);
            // Control characters and the characters reserved on common filesystems become '_';
            // trailing dots and spaces are then cut, so "a:b. " gives "a_b" and "..." gives
            // "image".
            if (ch < ' ' || "<>:\"|?*\\/".indexOf(ch) >= 0) {
                ch = '_';
            }
            builder.append(ch);
        }
        int length = builder.length();
        while (length > 0 && (builder.charAt(length - 1) == '.' || builder.charAt(length - 1) == ' ')) {
            length--;
        }
        builder.setLength(length);
        return length == 0 ? "image" : builder.toString();
    }

    /** Moves a file or folder over the target, copying when a rename is not possible. */
    public static void moveReplacing(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        if (target.exists()) {
            deleteRecursively(target);
        }
        // Any existing target was deleted first; rename fails across filesystems, so the fallback
        // copies and then removes the source. If the copy throws, the old target is already gone
        // and the source remains.
        if (!source.renameTo(target)) {
            if (source.isDirectory()) {
                copyDirectory(source, target);
                deleteRecursively(source);
            } else {
                copyFile(source, target);
                source.delete();
            }
        }
    }

    /** Whether both are files with the same bytes. */
    public static boolean sameContents(File first, File second) throws IOException {
        // Comparing lengths first avoids reading files that cannot match; a missing file is never
        // equal.
        if (!first.isFile() || !second.isFile() || first.length() != second.length()) {
            return false;
        }
        try (InputStream firstIn = new FileInputStream(first); InputStream secondIn = new FileInputStream(second)) {
            byte[] firstBuffer = new byte[65536];
            byte[] secondBuffer = new byte[65536];
            while (true) {
                int read = firstIn.read(firstBuffer);
                if (read <= 0) {
                    break;
                }
                int filled = 0;
                // The second stream is read until it holds as many bytes as the first read
                // returned, so the buffers compare position by position.
                while (filled < read) {
                    int count = secondIn.read(secondBuffer, filled, read - filled);
                    if (count <= 0) break;
                    filled += count;
                }
                if (filled != read) {
                    return false;
                }
                for (int index = 0; index < read; index++) {
                    if (firstBuffer[index] != secondBuffer[index]) {
                        return false;
                    }
                }
            }
            // This catches a second file that grew while it was being read.
            return secondIn.read() == -1;
        }
    }

    /** Whether a texture state names this game with keys version 2, astc4 format and full offline mips. */
    public static boolean isTexturePackCurrent(String json, String gameId) {
        String id = readJsonString(json, "game_id");
        // game_id wins whenever the key is present, even if its value is not a string; otherwise
        // the first word of "game" is used and "ULUS-10537 ..." becomes "ULUS10537".
        if (findJsonValue(json, "game_id") < 0) {
            String game = readJsonString(json, "game");
            if (game == null) {
                return false;
            }
            int space = game.indexOf(' ');
            id = space >= 0 ? game.substring(0, space) : game;
            if (id.length() == 10 && id.charAt(4) == '-') {
                id = id.substring(0, 4) + id.substring(5);
            }
        }
        int version = findJsonValue(json, "keys_version");
        // The version value must be exactly 2 followed by a delimiter, so 20 or 2.1 are rejected.
        return gameId.equals(id) && version >= 0
                && version + 1 < json.length() && json.charAt(version) == '2'
                && ",} \t\r\n".indexOf(json.charAt(version + 1)) >= 0
                && "astc4".equals(readJsonString(json, "format"))
                && "full-offline".equals(readJsonString(json, "mips"));
    }

    /** Compares an ISO 9660 file identifier, case-insensitively, allowing a ";version" suffix. */
    public static boolean matchesIsoFileName(byte[] data, int offset, int length, String name) {
        int nameLength = name.length();
        if (length < nameLength) {
            return false;
        }
        for (int index = 0; index < nameLength; index++) {
            int ch = data[offset + index] & 0xff;
            if (ch >= 'a' && ch <= 'z') {
                ch -= 32;
            }
            if (ch != name.charAt(index)) {
                return false;
            }
        }
        if (length == nameLength) {
            return true;
        }
        // A ";" must be followed by at least one digit: "NAME;1" matches "NAME", while "NAME;" and
        // "NAME;x" do not. Only the data is case-folded, so name must be upper case.
        if (data[offset + nameLength] == ';') {
            int index = nameLength + 1;
            if (length != index) {
                for (; index < length; index++) {
                    byte digit = data[offset + index];
                    if (digit < '0' || digit > '9') {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Names the disc that a slot needs. */
    public static String describeRequiredDisc(int fileIndex) {
        int gameSlot = gameIndexForSlot(fileIndex);
        if (gameSlot < 0 || gameSlot >= 16) return "a supported disc";
        return gameTitles[gameSlot][0] + " needs "
                + formatGameId(gameCodes[gameSlot]) + " (" + gameTitles[gameSlot][1] + ")";
    }

    /** Inserts a dash after the four-letter prefix of a nine-character disc ID. */
    public static String formatGameId(String gameId) {
        // "ULUS10537" becomes "ULUS-10537"; six-character codes such as "GZEE70" are returned
        // unchanged.
        return gameId != null && gameId.length() == 9
                && Character.isLetter(gameId.charAt(0))
                && Character.isDigit(gameId.charAt(4))
                ? gameId.substring(0, 4) + "-" + gameId.substring(4) : gameId;
    }

    /**
     * Starting at depth 0, this searches the folder and three levels below it; a null or
     * unreadable folder gives false.
     */
    public static boolean containsMovie(File directory, int depth) {
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith(".mp4")) return true;
            if (child.isDirectory() && depth < 3 && containsMovie(child, depth + 1)) return true;
        }
        return false;
    }

    /** Returns the first image in the folder, by name, whose header matches the slot. */
    public static File findValidImage(File directory, int fileIndex) {
        File[] candidates = directory.listFiles(new FileTypeFilter(0));
        if (candidates == null) return null;
        Arrays.sort(candidates, Comparator.comparing(new FileNameMapper()));
        for (File candidate : candidates) {
            // Empty files and names containing ".part" are skipped; sorting by name makes the
            // choice the same on every run.
            if (candidate.length() == 0 || candidate.getName().contains(".part")) continue;
            byte[] header = new byte[Math.max(192, getHeaderSize(fileIndex))];
            int requiredHeader = getHeaderSize(fileIndex);
            try (InputStream in = new FileInputStream(candidate)) {
                int filled = 0;
                while (filled < requiredHeader) {
                    int count = in.read(header, filled, requiredHeader - filled);
                    if (count <= 0) break;
                    filled += count;
                }
                // Files shorter than the header the slot needs are skipped, as are files that fail
                // to read.
                if (filled < requiredHeader) continue;
            } catch (IOException ex) {
                continue; // Try the next candidate.
            }
            if (describeDiscImage(fileIndex, header, candidate) == null) return candidate;
        }
        return null;
    }

    /** `null` = matches; else a short reason. */
    public static String checkDiscHeader(int fileIndex, byte[] gc) {
        // A CSO/ZSO image is compressed, so its first bytes carry no readable ID and it is
        // rejected here before detection. A null needed code accepts any detected ID.
        if (isExtendedCode(fileIndex)) {
            String needed = gameCodes[gameIndexForSlot(fileIndex)];
            if (isCsoHeader(gc.length, gc)) return "a PSP CSO/ZSO image (judged as a whole file, not by its first bytes)";
            String found = detectGameId(gc.length, gc);
            boolean accepted = found != null && (needed == null || found.equals(needed));
            if (accepted) return null;
            String serial = readDiscSerial(gc.length, gc);
            return serial != null
                    ? "found " + serial
                    : found != null ? "found " + formatGameId(found) : "not the disc of this game";
        }

        boolean code, magic;
        // Legacy images carry their six-character code at 0xAC; the others at offset 0.
        int gm = isLegacyCode(fileIndex) ? 0xAC : 0x0;
        code = (new String(gc, gm, 6, StandardCharsets.US_ASCII))
                .equals(gameCodes[gameIndexForSlot(fileIndex)]);
        if (isLegacyCode(fileIndex)) {
            // Fixed byte 0x96 at 0xB2 and the complement check of 0xA0..0xBC stored at 0xBD.
            int sum = 0;
            for (int b = 0xA0; b <= 0xBC; b++) sum -= gc[b] & 0xFF;
            if ((gc[0xB2] & 0xFF) == 0x96) {
                sum -= 25;
                magic = (sum & 0xFF) == (gc[0xBD] & 0xFF);
            } else {
                magic = false;
            }
        } else {
            magic = (gc[0x1C] & 0xFF) == 0xC2 && (gc[0x1D] & 0xFF) == 0x33
                    && (gc[0x1E] & 0xFF) == 0x9F && (gc[0x1F] & 0xFF) == 0x3D;
        }
        if (code && magic) return null;
        String found = readDiscSerial(gc.length, gc);
        return found != null ? "found " + found : "unrecognised image";
    }

    /** Bytes from the start of an image that the header check needs. */
    public static int getHeaderSize(int fileIndex) {
        // 192 covers the legacy checks, which read up to offset 0xBD (189); the plain check reads
        // up to 0x1F, inside 32 bytes.
        if (isLegacyCode(fileIndex)) return 192;
        // The order matters: a slot that is in both the secondary group and the extended set gets
        // 16 << 20 = 16 MiB, not 0xA6000 = 679936 bytes.
        if (isSecondaryGroup(fileIndex)) return 16 << 20;
        if (isExtendedCode(fileIndex)) return 0xA6000;
        return 32;
    }

}

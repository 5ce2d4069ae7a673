package com.obvodex.crossplay;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.system.Os;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.BaseStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Game table, disc header checks and upkeep of the launcher's folders. */
public final class ContainerProbe {
    /**
     * gameCodes, gameNames, gameTitles, firstSlots, secondSlots and thirdSlots are parallel arrays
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
    public static final int[] firstSlots = {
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
    public static final int[] thirdSlots = {
        -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 23, -1, 28, -1, -1, 35
    };
    /**
     * Slot 28 maps to game 12 through gameIndexBySlot and is that game's third slot,
     * thirdSlots[12].
     */
    public static final int[] defaultSlot = {28};

    /**
     * The argument indexes the per-game thirdSlots table, so only 0..15 give a value: 2 gives 6,
     * 10 gives 23, anything else -1.
     */
    public static int getAlternateIndex(int game) { return game >= 0 && game < 16 ? thirdSlots[game] : -1; }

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

    public final HashMap<String, String> cache = new HashMap<>();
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
    public static boolean isSevenZipUri(ContentResolver resolver, Uri uri) {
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
        File config = new File(storageRoot(context), "user/netplay.ini");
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
            // LaunchConfig.relayLists entries exactly, so a hand-edited relay list is kept.
            for (int index = 0; index < 4; index++) {
                if (line.equals("relay=" + LaunchConfig.relayLists[index])) {
                    appServer = true;
                }
            }
            if (updated.length() > 0) updated.append('\n');
            updated.append(appServer
                    ? "relay=203.0.113.1:28700,203.0.113.2:28700,203.0.113.3:28700,[2001:db8::1]:28700,203.0.113.4:28700,203.0.113.5:28700,203.0.113.6:28700,203.0.113.7:28700,203.0.113.8:28700,203.0.113.9:28700,203.0.113.10:28700,203.0.113.11:28700,[2001:db8::2]:28700,[2001:db8::3]:28700,[2001:db8::4]:28700,[2001:db8::5]:28700,[2001:db8::6]:28700,203.0.113.12:28700,203.0.113.13:28700,203.0.113.14:28700,203.0.113.15:28700,203.0.113.16:28700"
                    : rawLine);
        }
        String merged = LaunchConfig.mergeDefaultConfig(updated.toString(), packaged);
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
            LaunchConfig.readFully(in, header, size);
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
        liveFiles.removeIf(new EmptyFilePredicate());
        ArrayList<File> mirroredFiles = new ArrayList<>();
        collectFiles(mirror, mirroredFiles);
        mirroredFiles.removeIf(new EmptyFilePredicate());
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
        String id = extractQuotedValue(json, "game_id");
        // game_id wins whenever the key is present, even if its value is not a string; otherwise
        // the first word of "game" is used and "ULUS-10537 ..." becomes "ULUS10537".
        if (findJsonValueStart(json, "game_id") < 0) {
            String game = extractQuotedValue(json, "game");
            if (game == null) {
                return false;
            }
            int space = game.indexOf(' ');
            id = space >= 0 ? game.substring(0, space) : game;
            if (id.length() == 10 && id.charAt(4) == '-') {
                id = id.substring(0, 4) + id.substring(5);
            }
        }
        int version = findJsonValueStart(json, "keys_version");
        // The version value must be exactly 2 followed by a delimiter, so 20 or 2.1 are rejected.
        return gameId.equals(id) && version >= 0
                && version + 1 < json.length() && json.charAt(version) == '2'
                && ",} \t\r\n".indexOf(json.charAt(version + 1)) >= 0
                && "astc4".equals(extractQuotedValue(json, "format"))
                && "full-offline".equals(extractQuotedValue(json, "mips"));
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
        int gm = isGbaRomSlot(fileIndex) ? 0xAC : 0x0;
        code = (new String(gc, gm, 6, StandardCharsets.US_ASCII))
                .equals(gameCodes[gameIndexForSlot(fileIndex)]);
        if (isGbaRomSlot(fileIndex)) {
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
        if (isGbaRomSlot(fileIndex)) return 192;
        // The order matters: a slot that is in both the secondary group and the extended set gets
        // 16 << 20 = 16 MiB, not 0xA6000 = 679936 bytes.
        if (isSecondaryGroup(fileIndex)) return 16 << 20;
        if (isExtendedCode(fileIndex)) return DISC_HEADER_READ;
        return 32;
    }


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
    public static String verifyImage(CsoImage cso, String wanted) throws IOException {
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
        if (head.length >= DISC_HEADER_READ) {
            String code = detectGameId(head.length, head);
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
        if (head == null || len < DISC_HEADER_READ || len > head.length) return null;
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
                    String[] codeAlias = pspSerialPatterns[k];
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

    public static boolean isPs2Code(String id) {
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
        String base = isGbaRomSlot(container) ? "roms" : "discs";
        // Only seed is sanitized; game is used as given.
        return new File(dir, base + "/" + game + "/" + sanitizeFileName(seed));
    }

    public static boolean isIndex28(int index) {
        return defaultSlot[0] == index;
    }

    public static boolean isMoviesIndex(int index) {
        // thirdSlots uses -1 for "none", so negative indices must not match it.
        if (index < 0) return false;
        for (int i = 0; i < 16; i++) {
            if (thirdSlots[i] == index) return true;
        }
        return false;
    }

    public static String readNetplaySetting(String key, Context context) {
        File settings = new File(storageRoot(context), "user/netplay.ini");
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
        return index < 3 || isGbaRomSlot(index) || isExtendedCode(index);
    }

    public static boolean isExtendedIndex(int index) {
        return index == 12 || index == 14 || index == 16 || index == 22 || index == 30 ||
            index == 32 || index == 18 || index == 20 || index == 25 || index == 27 ||
            index == 34 || isMoviesIndex(index);
    }

    public static boolean isSecondaryGroup(int index) {
        return index == 17 || index == 19 || index == 24 || index == 26 || index == 33;
    }

    public static boolean isPspCode(String id) {
        for (int i = 0; i < 6; i++) {
            if (pspSerialPatterns[i][0].equals(id)) return true;
        }
        return false;
    }

    public static boolean isGbaTextureSlot(int slot) {
        return slot == 8 || slot == 10;
    }

    public static String toHex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            // Locale.ROOT keeps the digits ASCII. Each byte yields two lowercase characters.
            s.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return s.toString();
    }
public volatile long pendingId = -1L;

public static void checkPackFolder(File dir, int slot) throws IOException {
    if (isMoviesIndex(slot)) {
        String code = gameCodes[gameIndexBySlot[slot]];
        String expected = "This HD movie pack is not for " + gameNames[gameIndexBySlot[slot]]
                + ": its manifest.json must say schema nimbus.movies.v1 and game " + code;
        File manifest = new File(dir, "manifest.json");
        File[] candidates = new File[] { manifest };
        File[] subDirs = dir.listFiles();
        if (subDirs != null) {
            int subPacks = 0;
            for (File sub : subDirs) {
                if (sub.isDirectory() && new File(sub, "manifest.json").isFile()) {
                    subPacks++;
                }
            }
            if (subPacks == 1) {
                for (File sub : subDirs) {
                    if (sub.isDirectory() && new File(sub, "manifest.json").isFile()) {
                        candidates = new File[] { candidates[0], new File(sub, "manifest.json") };
                    }
                }
            }
        }
        boolean match = false;
        for (File candidate : candidates) {
            if (!candidate.isFile()) {
                continue;
            }
            try {
                try (InputStream stream = new FileInputStream(candidate)) {
                    String json = new String(readBoundedBytes(256 * 1024, stream), StandardCharsets.UTF_8);
                    String schema = extractQuotedValue(json, "schema");
                    String game = (schema != null && schema.equals("nimbus.movies.v1"))
                            ? extractQuotedValue(json, "game") : null;
                    if (game != null && game.equals(code)) {
                        if (!containsMovie(candidate.getParentFile(), 0)) {
                            throw new IOException("This HD movie pack is the PC (AV1) pack: link the Android (HEVC) pack for "
                                    + gameNames[gameIndexBySlot[slot]]);
                        }
                        match = true;
                        break;
                    }
                }
            } catch (IOException failed) {
                throw failed;
            } catch (Exception failed) {
                // An unreadable manifest is skipped; the next candidate is tried.
            }
        }
        if (!match) {
            throw new IOException(expected);
        }
        return;
    }
    if (slot == 30 || slot == 32 || slot == 34) {
        int slotGameIndex = gameIndexForSlot(slot);
        String expected = "Choose the finished Android HD pack for " + gameNames[slotGameIndex]
                + " (offline ASTC DDS).";
        File tenkaichiManifest = new File(dir, "manifest.json");
        if (!tenkaichiManifest.isFile()) {
            throw new IOException(expected);
        }
        try (InputStream stream = new FileInputStream(tenkaichiManifest)) {
            String json = new String(readBoundedBytes(256 * 1024 - 1, stream), StandardCharsets.UTF_8);
            if (!isTexturePackCurrent(json, gameCodes[slotGameIndex])) {
                throw new IOException(expected);
            }
        }
        boolean hasAstcDds = false;
        File[] tenkaichiGroups = dir.listFiles(new FileTypeFilter(2));
        if (tenkaichiGroups != null) {
            for (File group : tenkaichiGroups) {
                try (BaseStream<Path, ?> walk = Files.walk(group.toPath(), 40)) {
                    Iterator<Path> it = walk.iterator();
                    while (it.hasNext()) {
                        Path entry = it.next();
                        String name = entry.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (!(lower.endsWith(".png")
                                || lower.endsWith(".webp")
                                || (name.startsWith("tex1_") && lower.endsWith(".dds")))
                                || !Files.isRegularFile(entry)) {
                            continue;
                        }
                        if (lower.endsWith(".dds") && Files.size(entry) > 148) {
                            hasAstcDds = true;
                        } else {
                            throw new IOException(expected);
                        }
                    }
                } catch (UncheckedIOException failed) {
                    // The directory walk reports I/O failures unchecked; surface the underlying IOException.
                    throw failed.getCause();
                }
            }
        }
        if (!hasAstcDds) {
            throw new IOException(expected);
        }
        return;
    }
    File tagTeamTexturePack = findScaledTextureRoot(dir);
    if (tagTeamTexturePack == null) {
        throw new IOException("Choose the Tag Team HD texture pack: a folder with tier folders 2x, 3x, 4x "
                + "(or the TenkaichiTagTeamHD zip)");
    }
    int version = Math.max(readKeysVersion(tagTeamTexturePack), readKeysVersion(dir));
    if (version == -1 || version == -2) {
        throw new IOException("This Tag Team HD pack has no keys_version in its manifest: it was made for an "
                + "older Nimbus, rebuild or download the current pack");
    }
    if (version < 2) {
        throw new IOException("This Tag Team HD pack was made for an older key scheme (keys_version " + version
                + "): download the current pack");
    }
    if (version > 2) {
        throw new IOException("This Tag Team HD pack needs a newer Nimbus (keys_version " + version + ")");
    }
    File texturePack = findScaledTextureRoot(dir);
    int game = gameIndexBySlot[slot];
    int expected = Math.max(texturePack != null ? checkManifestGame(texturePack, gameCodes[game]) : -1,
            checkManifestGame(dir, gameCodes[game]));
    if (expected != 1) {
        throw new IOException("This HD pack is for another game: choose the " + gameNames[game] + " HD pack");
    }
}

public static int findJsonValueStart(String json, String key) {
    int depth = 0;
    for (int i = 0; i < json.length(); i++) {
        char c2 = json.charAt(i);
        if (c2 == '{' || c2 == '[') {
            depth++;
            continue;
        }
        if (c2 == '}' || c2 == ']') {
            depth--;
            continue;
        }
        if (c2 == '"') {
            int end = i + 1;
            while (end < json.length() && json.charAt(end) != '"') {
                if (json.charAt(end) == '\\') {
                    ++end;
                }
                ++end;
            }
            if (end >= json.length()) {
                return -1;
            }
            if (depth == 1 && json.substring(i + 1, end).equals(key)) {
                int cursor = end + 1;
                while (cursor < json.length() && Character.isWhitespace(json.charAt(cursor))) {
                    ++cursor;
                }
                if (cursor < json.length() && json.charAt(cursor) == ':') {
                    ++cursor;
                    while (cursor < json.length() && Character.isWhitespace(json.charAt(cursor))) {
                        ++cursor;
                    }
                    return cursor;
                }
            }
            i = end;
        }
    }
    return -1;
}
public static int secondarySlotFor(int slot) {
    if (slot >= 0 && slot < 16) {
        return secondSlots[slot];
    }
    return slot + 3;
}
public static boolean isSafeEntryPath(String name) {
    return !name.startsWith("/")
            && !name.contains("../")
            && !name.endsWith("/..")
            && !name.equals("..")
            && !name.contains("\u0000");
}

public static String assetFileName(int slot) {
    if (slot < 0 || slot >= 36) {
        throw new IllegalArgumentException("Unknown asset slot");
    }
    int game = gameIndexForSlot(slot);
    String suffix = isCoreIndex(slot) ? "disc" : isMoviesIndex(slot) ? "movies" : "textures";
    return gameCodes[game] + "." + suffix;
}
public static void requireSlotAvailable(int slot) throws IOException {
    if (isIndex28(slot)) {
        throw new IOException("That file slot is not part of this release");
    }
}
public static long readUInt32LE(int offset, byte[] data) {
    return (data[offset] & 0xFFL)
            | ((data[offset + 1] & 0xFFL) << 8)
            | ((data[offset + 2] & 0xFFL) << 16)
            | ((data[offset + 3] & 0xFFL) << 24);
}
public static int gameIndexForSlot(int slot) {
    return slot >= 0 && slot < 36 ? gameIndexBySlot[slot] : (slot >= 7 ? (slot < 9 ? 3 : 4) : (slot >= 3 ? (slot < 6 ? slot - 3 : 2) : slot));
}

public static String componentKey(String kind, String name) {
    return new StringBuilder("component.").append(kind)
            .append(kind.equals("core") ? "." + name : kind.equals("host") && isGbaCode(name) ? ".agb" : "")
            .toString();
}

public static File extractDiscFrom7z(FileChannel channel, File mediaDir, int slot,
                                     UnpackProgress progress) throws IOException {
    SevenZipArchive archive = new SevenZipArchive(channel);
    int game = gameIndexForSlot(slot);
    int limit = getHeaderSize(slot);
    final int maxImages = 8;

    ArrayList<MediaEntry> entries = archive.files;
    boolean[] picked = new boolean[entries.size()];
    int[] pickedIndex = new int[maxImages];
    String[] pickedExt = new String[maxImages];
    long selectedBytes = 0;
    int found = 0;
    boolean sawWbfs = false;
    for (int i = 0; i < entries.size(); ++i) {
        MediaEntry entry = entries.get(i);
        if (entry.isDirectory || entry.folderIndex < 0) {
            continue;
        }
        String path = entry.name;
        if (path.contains("__MACOSX/")) {
            continue;
        }
        if (!isSafeEntryPath(path)) {
            continue;
        }
        int slash2 = path.lastIndexOf('/');
        String leaf = path.substring(slash2 + 1).toLowerCase(Locale.ROOT);
        if (leaf.startsWith("._") || leaf.isEmpty()) {
            continue;
        }
        int dot = leaf.lastIndexOf('.');
        String ext = dot < 0 ? "" : leaf.substring(dot);
        // Entries without an extension or with a known disc extension are candidates.
        boolean recognized = ext.isEmpty();
        for (int j2 = 0; j2 < discExtensions.length; ++j2) {
            if (discExtensions[j2].equals(ext)) {
                recognized = true;
            }
        }
        if (!recognized) {
            for (int j2 = 0; j2 < imageExtensions.length; ++j2) {
                if (imageExtensions[j2].equals(ext)) {
                    sawWbfs = true;
                }
            }
            continue;
        }
        if (found >= maxImages) {
            continue;
        }
        pickedIndex[found] = i;
        pickedExt[found] = ext.isEmpty() ? ".img" : ext;
        picked[i] = true;
        selectedBytes += entry.size;
        ++found;
    }
    String kind = isGbaRomSlot(slot) ? "GBA ROM" : "disc image";
    if (found == 0) {
        String why = sawWbfs
                ? "This 7z holds an image the launcher cannot use (.wbfs). Use an .iso, .cso, .gcz, .ciso or .rvz."
                : Support.concat3("The 7z holds no ", kind, " (.iso, .gcm or .gba).");
        throw new IOException(why);
    }

    File[] temp = new File[maxImages];
    boolean[] rejected = new boolean[maxImages];
    String[] serial = {null};
    int longest = pickedIndex[found - 1];
    try {
        archive.extract(picked, new ImageSinkFactory(found, pickedIndex, temp, mediaDir, pickedExt,
                limit, slot, serial, rejected, longest), progress, selectedBytes);
    } catch (StopException done) {
        // Extraction was stopped early; the candidates written so far are checked below.
    } catch (IOException failed) {
        String msg = failed.getMessage() != null ? failed.getMessage() : "";
        if (msg.contains("ENOSPC") || msg.toLowerCase(Locale.ROOT).contains("space")) {
            throw new IOException("Not enough free storage to unpack the disc image. Free some space and try again.");
        }
        throw failed;
    }

    String firstReject = null;
    for (int i2 = 0; i2 < found; ++i2) {
        if (rejected[i2]) {
            firstReject = "another game";
        }
    }
    File useful = null;
    boolean anyRead = false;
    for (int k = 0; k < found; ++k) {
        File candidate = temp[k];
        if (candidate == null) {
            continue;
        }
        // Images that are not in the raw format are decoded to a plain .iso first.
        if (LaunchConfig.detectFileFormat(candidate) != 0) {
            File decoded = new File(mediaDir, "image-" + k + "-disc.iso");
            try (FileInputStream in = new FileInputStream(candidate);
                 OutputStream outStream = new BufferedOutputStream(
                         new FileOutputStream(decoded), 1024 * 1024)) {
                LaunchConfig.decodeDiscImage(in.getChannel(), outStream, null);
            } catch (IOException decodeFailed) {
                decoded.delete();
                candidate.delete();
                String decodeFailedMessage = decodeFailed.getMessage() != null ? decodeFailed.getMessage() : "";
                if (decodeFailedMessage.contains("ENOSPC") || decodeFailedMessage.toLowerCase(Locale.ROOT).contains("space")) {
                    throw new IOException("Not enough free storage to decompress the disc image. Free some space and try again.");
                }
                throw decodeFailed;
            }
            candidate.delete();
            candidate = decoded;
        }
        byte[] header = new byte[limit];
        int read;
        try (FileInputStream check = new FileInputStream(candidate)) {
            read = 0;
            int got;
            while (read < limit && (got = check.read(header, read, limit - read)) > 0) {
                read += got;
            }
        }
        // A short file is only accepted when the slot allows it and its header proves it.
        boolean accept = read >= limit
                || (isExtendedCode(slot) && isCsoHeader(read, header));
        if (read < limit) {
            header = Arrays.copyOf(header, read);
        }
        String choice = accept ? describeDiscImage(slot, header, candidate) : "too small";
        if (choice == null) {
            useful = candidate;
            break;
        }
        candidate.delete();
        firstReject = choice;
        anyRead = true;
    }
    if (useful == null) {
        String detail = firstReject == null ? "" : Support.concat3(" (", firstReject, ")");
        String detectedDetail = anyRead || serial[0] == null ? "" : "; found " + serial[0];
        throw new IOException("No " + kind + " in the 7z matches " + gameNames[game] + detail
                + " \u2014 " + describeRequiredDisc(slot) + detectedDetail + ".");
    }
    return useful;
}

public static void collectFiles(File directory, ArrayList out) {
    File[] children = directory.listFiles();
    if (children == null) {
        return;
    }
    Arrays.sort(children, Comparator.comparing(new FileNameMapper()));
    for (File child : children) {
        if (child.isDirectory()) {
            collectFiles(child, out);
        } else {
            out.add(child);
        }
    }
}

public static void importMemoryCards(File exportRoot, File mediaDir) throws IOException {
    File[] consoles = exportRoot.listFiles(new FileTypeFilter(1));
    if (consoles == null) {
        return;
    }
    Arrays.sort(consoles, Comparator.comparing(new FileNameMapper()));
    for (File console : consoles) {
        ArrayList files = new ArrayList();
        collectFiles(console, files);
        Iterator<File> it = files.iterator();
        while (it.hasNext()) {
            File file = it.next();
            String relative = console.toPath().relativize(file.toPath()).toString().replace(
                    File.separatorChar, '/');
            if (file.length() == 0L) {
                continue;
            }
            int memcard = relative.indexOf("memcard/port");
            // Files inside a memcard/port folder are kept whatever their extension.
            boolean cardPath = memcard >= 0
                    && !relative.contains("quick-versus")
                    && !relative.contains("session-")
                    && !relative.contains("netplay")
                    && relative.indexOf('/', memcard + "memcard/port".length()) >= 0;
            int metaPos = relative.lastIndexOf('/');
            String base = relative.substring(metaPos + 1);
            int dot = base.lastIndexOf('.');
            if (!cardPath && (dot < 0 || relative.contains("states/") || relative.contains("replay"))) {
                continue;
            }
            if (!cardPath) {
                String ext = base.substring(dot);
                boolean gcPadFile = ext.equalsIgnoreCase(".raw") && base.regionMatches(true, 0, "MemoryCard", 0, 10);
                if (!gcPadFile && !ext.equalsIgnoreCase(".sav")
                        && !ext.equalsIgnoreCase(".mcd")
                        && !ext.equalsIgnoreCase(".srm")) {
                    continue;
                }
            }
            String storedName = relative.replace('/', '_');
            File destination = new File(mediaDir, "saves/" + console.getName() + "/" + storedName);
            destination.getParentFile().mkdirs();
            if (!sameContents(file, destination)) {
                if (destination.isFile()) {
                    File historyDir = new File(destination.getParentFile(), "history");
                    historyDir.mkdirs();
                    File historyCopy = new File(historyDir, storedName + "." + destination.lastModified() / 1000L);
                    if (historyCopy.exists()) {
                        historyCopy.delete();
                    }
                    destination.renameTo(historyCopy);
                }
                copyFile(file, destination);
                File[] old = new File(destination.getParentFile(), "history").listFiles(new PrefixFilter(storedName));
                if (old != null && old.length > 8) {
                    Arrays.sort(old, Comparator.comparingLong(new TimestampParser(storedName)));
                    for (int i = 0; i < old.length - 8; ++i) {
                        old[i].delete();
                    }
                }
            }
        }
    }
}

    /** Writes the stream to the file, failing past maxBytes, and returns the SHA-256 of the bytes as hex. */
    public static String writeHashed(InputStream input, File file, long maxBytes)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[262144];
            long total = 0L;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                total += (long) read;
                // The chunk that crosses maxBytes is never written, but earlier chunks stay in the
                // file.
                if (total > maxBytes) {
                    throw new IOException("File exceeds its allowed size");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            // The sync makes the written bytes durable before the hash is returned.
            output.getFD().sync();
        }
        return toHex(digest.digest());
    }

    /**
     * Unpacks the first image in the zip that matches the given kind into dir and returns it. Entries
     * that do not match are deleted again; the reason of the last rejection ends up in the error.
     */
    public static File extractImageFromZip(InputStream input, File dir, int kind, UnpackProgress progress)
            throws IOException {
        // gameIndex selects the name in gameNames used in the final error message.
        int gameIndex = gameIndexForSlot(kind);
        int headerSize = getHeaderSize(kind);
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input, 1048576));
        File found = null;
        int imageCount = 0;
        String lastReason = null;
        boolean sawWbfs = false;
        try {
            byte[] buffer = new byte[262144];
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                // Backslash separators are turned into '/' so the base name is split correctly for
                // zips that use them.
                String name = entry.getName().replace('\\', '/');
                // Folders, macOS metadata and names with embedded NULs are skipped
                if (entry.isDirectory() || name.contains("__MACOSX/") || name.contains("\0")) {
                    zip.closeEntry();
                    continue;
                }
                // The base name is lower-cased with Locale.ROOT, so extension matching ignores
                // case and does not depend on the device language.
                String baseName = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                // Names starting with "._" are skipped, and an empty base name means the entry
                // name ended in '/'.
                if (baseName.startsWith("._") || baseName.isEmpty()) {
                    zip.closeEntry();
                    continue;
                }
                int dot = baseName.lastIndexOf('.');
                String extension = dot < 0 ? "" : baseName.substring(dot);
                // An entry without any extension still counts as an image and is saved with
                // ".img".
                boolean isImage = extension.isEmpty();
                for (String candidate : discExtensions) {
                    if (candidate.equals(extension)) {
                        isImage = true;
                    }
                }
                if (!isImage) {
                    // An unsupported extension only sets a flag for the final message. The entry
                    // is skipped like any other non-image.
                    for (String candidate : imageExtensions) {
                        if (candidate.equals(extension)) {
                            sawWbfs = true;
                        }
                    }
                    zip.closeEntry();
                    continue;
                }
                // imageCount also advances for rejected candidates, so each candidate gets its own
                // file name. At the end, zero means no entry had an image extension.
                File image = new File(dir, "image-" + imageCount + (extension.isEmpty() ? ".img" : extension));
                int nextCount = imageCount + 1;
                byte[] header = new byte[headerSize];
                int headerRead = 0;
                // The header may come back shorter than headerSize when the entry itself is
                // shorter.
                while (headerRead < headerSize) {
                    int read = zip.read(header, headerRead, headerSize - headerRead);
                    if (read <= 0) {
                        break;
                    }
                    headerRead += read;
                }
                boolean compressed = isExtendedCode(kind) && isCsoHeader(headerRead, header);
                long written = 0L;
                if (compressed) {
                    // A compressed image is checked against up to 8 MB of its start
                    long size = entry.getSize();
                    // For example, an unknown size (-1) gives 8388608 and a 1048576-byte entry
                    // gives 1048576. The result is never above 8388608, so the int cast cannot
                    // overflow.
                    int wanted = (int) Math.min(8388608L, size > 0L ? size : 8388608L);
                    if (wanted > headerRead) {
                        header = Arrays.copyOf(header, wanted);
                        while (headerRead < wanted) {
                            int read = zip.read(header, headerRead, wanted - headerRead);
                            if (read <= 0) {
                                break;
                            }
                            headerRead += read;
                        }
                    }
                    // An unknown entry size is passed to verify as Long.MAX_VALUE.
                    if (size <= 0L) {
                        size = Long.MAX_VALUE;
                    }
                    if (CsoImage.isCompatible(headerRead, size, header) == 0) {
                        lastReason = "a PSP CSO/ZSO of another disc";
                        zip.closeEntry();
                        imageCount = nextCount;
                        continue;
                    }
                }
                // A mismatch found in a full plain header rejects the entry before anything is
                // written. A short header is instead caught after the copy as "too small".
                if (!compressed && headerRead == header.length && LaunchConfig.detectImageFormat(header) == 0) {
                    String reason = checkDiscHeader(kind, header);
                    if (reason != null) {
                        zip.closeEntry();
                        lastReason = reason;
                        imageCount = nextCount;
                        continue;
                    }
                }
                try (FileOutputStream output = new FileOutputStream(image)) {
                    // The header bytes were already consumed from the zip, so they must be written
                    // first.
                    output.write(header, 0, headerRead);
                    written = headerRead;
                    while (true) {
                        int read = zip.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        written += (long) read;
                        // The total is at least written, so progress never goes past 100% when the
                        // entry size is unknown or understated.
                        progress.onProgress(written, Math.max(written, entry.getSize() > 0L ? entry.getSize() : written));
                        // 4294967296 bytes is 4 GiB. The check runs after the write, so the file
                        // can hold up to one buffer past the limit when this throws.
                        if (written > 4294967296L) {
                            throw new IOException("The file inside the zip is larger than 4 GB");
                        }
                    }
                } catch (IOException e) {
                    String message = e.getMessage() != null ? e.getMessage() : "";
                    // Running out of space is recognised only from the message text. Any other
                    // IOException is rethrown unchanged.
                    if (!message.contains("ENOSPC") && !message.toLowerCase(Locale.ROOT).contains("space")) {
                        throw e;
                    }
                    // written >> 20 gives whole MiB, for example 3145728 bytes gives 3.
                    throw new IOException("Not enough free storage to unpack the disc image ("
                            + (written >> 20) + " MB so far). Free some space and try again.");
                }
                // A compressed disc format is expanded to a plain ISO next to it
                if (LaunchConfig.detectFileFormat(image) != 0) {
                    // The compressed file is deleted only after the ISO has been written in full.
                    File iso = new File(dir, "image-" + imageCount + "-disc.iso");
                    try (FileInputStream source = new FileInputStream(image);
                         OutputStream target = new BufferedOutputStream(new FileOutputStream(iso), 1048576)) {
                        LaunchConfig.decodeDiscImage(source.getChannel(), target, null);
                    } catch (IOException e) {
                        iso.delete();
                        image.delete();
                        String message = e.getMessage() != null ? e.getMessage() : "";
                        if (!message.contains("ENOSPC") && !message.toLowerCase(Locale.ROOT).contains("space")) {
                            throw e;
                        }
                        throw new IOException("Not enough free storage to decompress the disc image. Free some space and try again.");
                    }
                    image.delete();
                    image = iso;
                }
                // The header is read again from the final file, which is the ISO when a
                // decompression took place.
                byte[] check = new byte[headerSize];
                int checkRead = 0;
                try (FileInputStream source = new FileInputStream(image)) {
                    while (checkRead < headerSize) {
                        int read = source.read(check, checkRead, headerSize - checkRead);
                        if (read <= 0) {
                            break;
                        }
                        checkRead += read;
                    }
                }
                String reason;
                // A short file is accepted only for an extended kind whose start has the
                // compressed magic. The truncated header is then passed on.
                if (checkRead < headerSize && (!isExtendedCode(kind) || !isCsoHeader(checkRead, check))) {
                    image.delete();
                    reason = "too small";
                } else {
                    if (checkRead < headerSize) {
                        check = Arrays.copyOf(check, checkRead);
                    }
                    reason = describeDiscImage(kind, check, image);
                    if (reason == null) {
                        imageCount = nextCount;
                        found = image;
                        break;
                    }
                    image.delete();
                }
                zip.closeEntry();
                lastReason = reason;
                imageCount = nextCount;
            }
        } catch (Throwable failure) {
            try {
                zip.close();
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
        zip.close();
        if (found == null) {
            String kindName;
            if (isGbaRomSlot(kind)) {
                kindName = "GBA ROM";
            } else {
                kindName = "disc image";
            }
            if (imageCount == 0) {
                throw new IOException(sawWbfs
                        ? "This zip holds a compressed image (.wbfs) which the launcher cannot use. Use an .iso, .cso, .gcz, .ciso, .rvz, .rar, .7z or .zip."
                        : Support.concat3("The zip holds no ", kindName, " (.iso, .gcm or .gba)."));
            }
            throw new IOException(new StringBuilder("No ").append(kindName).append(" in the zip matches ")
                    .append(gameNames[gameIndex]).append(" \u2014 ").append(describeRequiredDisc(kind))
                    .append(lastReason != null ? Support.concat3(" (", lastReason, ")") : "")
                    .append(sawWbfs ? ". Compressed images (.wbfs) are not supported." : ".").toString());
        }
        return found;
    }

    public static void copyFile(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        // The output is synced before closing so the copy is on disk when this returns.
        try (InputStream input = new BufferedInputStream(new FileInputStream(source), 262144); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[262144];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }

    /** Copies every file below source into target, keeping relative paths. */
    public static void copyDirectory(File source, File target) throws IOException {
        target.mkdirs();
        ArrayList<File> files = new ArrayList<>();
        collectFiles(source, files);
        for (File file : files) {
            // relativize keeps subfolders, for example source/a/b.sav goes to target/a/b.sav.
            copyFile(file, new File(target, source.toPath().relativize(file.toPath()).toString()));
        }
    }

    /** Counts the finished images in dir whose header matches the given kind. */
    public static int countMatchingImages(File dir, int kind) {
        File[] files = dir.listFiles(new FileTypeFilter(0));
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            // Empty files and files whose name contains ".part" are not counted.
            if (file.length() != 0L && !file.getName().contains(".part")) {
                int headerSize = getHeaderSize(kind);
                // The buffer holds at least 192 bytes even when headerSize is smaller. Only
                // headerSize bytes are read, and the rest stays zero.
                byte[] header = new byte[Math.max(192, headerSize)];
                int headerRead = 0;
                try (InputStream input = new FileInputStream(file)) {
                    while (headerRead < headerSize) {
                        int read = input.read(header, headerRead, headerSize - headerRead);
                        if (read <= 0) {
                            break;
                        }
                        headerRead += read;
                    }
                } catch (IOException e) {
                    // An unreadable file is skipped rather than failing the count.
                    continue;
                }
                if (headerRead < headerSize) {
                    continue;
                }
                if (describeDiscImage(kind, header, file) == null) {
                    count++;
                }
            }
        }
        return count;
    }

    /** External app storage, or internal storage when none is mounted. */
    public static File storageRoot(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        return externalFilesDir == null ? context.getFilesDir() : externalFilesDir;
    }

    public static void deleteRecursively(File file) {
        // Children are removed first because File.delete removes only empty directories. listFiles
        // returns null for a plain file, which is then deleted directly.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        // A failed delete is ignored.
        file.delete();
    }

    /**
     * Indices 0–15 go through firstSlots, so 3 becomes 7 and 15 becomes 33. Any other value,
     * including negatives and 16, is returned unchanged.
     */
    public static int remapSlot(int i) {
        if (i >= 0 && i < 16) {
            return firstSlots[i];
        }
        return i;
    }

    /**
     * Up to 8 header bytes are read, and a short stream passes its real count on. An unreadable or
     * unmatched stream still gets the name check, which ignores case for ".rar".
     */
    public static boolean isRarUri(ContentResolver resolver, Uri uri, String name) {
        try (InputStream stream = resolver.openInputStream(uri)) {
            byte[] header = new byte[8];
            int count = 0;
            while (count < 8) {
                int read = stream.read(header, count, 8 - count);
                if (read <= 0) {
                    break;
                }
                count += read;
            }
            if (Nxi.isRarSignature(count, header)) {
                return true;
            }
        } catch (Exception unused) {
            // unreadable content falls back to the file name
        }
        if (name == null) {
            return false;
        }
        return name.toLowerCase(Locale.ROOT).endsWith(".rar") || Nxi.isRarContinuationName(name);
    }

    /**
     * Returns -1 when the provider gives no row or a null size, or when the query throws.
     */
    public final long getContentSize(Uri uri) {
        try (Cursor cursor = this.context.getContentResolver()
                .query(uri, new String[]{"_size"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception unused) {
        }
        return -1L;
    }

    public final String[] prepareQuickVersus(String str)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject quickVersus = getCatalog().optJSONObject("quick_versus");
        JSONObject entry = quickVersus == null
                ? null
                : quickVersus.optJSONObject(str);
        if (entry == null) {
            throw new IOException("Quick Versus is not available for this game");
        }
        File dir = new File(storageRoot(this.context), "quick-versus/" + str);
        File cardFile = new File(dir, "card.raw");
        File stateFile = new File(dir, "duel.sgs");
        // these titles may start without a saved state
        boolean stateOptional = isPspCode(str) || isPs2Code(str);
        // Titles other than these two kinds need both card.raw and duel.sgs; for these kinds only
        // the card is required.
        if (!cardFile.isFile() || !stateOptional && !stateFile.isFile()) {
            throw new IOException("Quick Versus assets are missing");
        }
        if (isPspCode(str)) {
            File memstickDir = new File(dir, "session-memstick");
            // The folder must be gone before extraction, so files from an earlier session never
            // mix into the new one.
            deleteRecursively(memstickDir);
            if (memstickDir.exists()) {
                throw new IOException("Cannot reset the Quick Versus memory stick");
            }
            memstickDir.mkdirs();
            String rootPrefix = memstickDir.getCanonicalPath() + File.separator;
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(cardFile))) {
                while (true) {
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    if (nextEntry == null) {
                        break;
                    }
                    File target = new File(memstickDir, nextEntry.getName());
                    // Canonical paths resolve ".." and links, so an entry landing outside the
                    // folder, or on the folder itself, fails the whole extraction. Each entry is
                    // capped at 64 MiB (67108864 bytes).
                    if (!target.getCanonicalPath().startsWith(rootPrefix)) {
                        throw new IOException("Invalid Quick Versus memory stick entry");
                    }
                    if (nextEntry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        writeHashed(zipInputStream, target, 67108864L);
                    }
                }
            }
            String[] paths = new String[2];
            paths[0] = memstickDir.getAbsolutePath();
            paths[1] = stateFile.isFile() ? stateFile.getAbsolutePath() : "";
            return paths;
        }
        if (isPs2Code(str)) {
            File matchDir = new File(dir, "qv");
            File memcardDir = new File(dir, "session-memcard");
            deleteRecursively(matchDir);
            deleteRecursively(memcardDir);
            matchDir.mkdirs();
            memcardDir.mkdirs();

            if (matchDir.exists()) {
                if (!new File(matchDir, "memcard").mkdirs()) {
                    throw new IOException("Cannot reset the Quick Match folder");
                }
            }

            // The bound is the "qv" folder rather than its "memcard" subfolder, so entries only
            // have to stay inside "qv".
            String rootPrefix = matchDir.getCanonicalPath() + File.separator;
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(cardFile))) {
                while (true) {
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    if (nextEntry == null) {
                        break;
                    }
                    File target = new File(matchDir, "memcard/" + nextEntry.getName());
                    if (!target.getCanonicalPath().startsWith(rootPrefix)) {
                        throw new IOException("Invalid Quick Match memory card entry");
                    }
                    if (nextEntry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        writeHashed(zipInputStream, target, 67108864L);
                    }
                }
            }

            if (stateFile.isFile()) {
                try (InputStream input = new FileInputStream(stateFile)) {
                    // The state is copied under "qv" as start.nps2, capped at 2 GiB (2147483648
                    // bytes).
                    writeHashed(input, new File(matchDir, "start.nps2"), 2147483648L);
                }
            }
            // session-memcard is handed back empty, and the "qv" folder only when a state exists.
            return new String[]{
                memcardDir.getAbsolutePath(),
                "",
                stateFile.isFile() ? matchDir.getAbsolutePath() : ""};
        }

        // The card is copied to a .part file and then renamed, so session.raw holds either the old
        // file or a full copy. The old file is deleted first because renameTo over an existing
        // file does not replace it on every platform.
        File partFile = new File(dir, "session.raw.part");
        File sessionFile = new File(dir, "session.raw");
        try (InputStream input = new FileInputStream(cardFile)) {
            writeHashed(input, partFile, cardFile.length());
        }
        if (sessionFile.exists() && !sessionFile.delete()) {
            partFile.delete();
            throw new IOException("Cannot reset Quick Versus card");
        }
        if (!partFile.renameTo(sessionFile)) {
            partFile.delete();
            throw new IOException("Cannot start Quick Versus card");
        }
        return new String[]{sessionFile.getAbsolutePath(), stateFile.getAbsolutePath()};
    }

    /**
     * The first five codes are always included. A catalog game matching codes 5–15 widens the
     * prefix to its index + 1, so "SLUS21442" (index 9) gives 10. The result stays within 5..16,
     * and an error keeps the value reached so far.
     */
    public final int maxKnownGameIndex() {
        int max = 5;
        try {
            JSONArray games = getCatalog().optJSONArray("games");
            if (games == null) {
                return 5;
            }
            for (int i = 0; i < games.length(); i++) {
                String code = games.optString(i);
                for (int i2 = 5; i2 < 16; i2++) {
                    if (gameCodes[i2].equals(code)) {
                        max = Math.max(max, i2 + 1);
                    }
                }
            }
            return max;
        } catch (Exception unused) {
            return max;
        }
    }

    public static String detectGameId(int size, byte[] image) {
        String id = readDiscId(size, image);
        if (id != null) {
            return id;
        }
        // ISO 9660 primary volume descriptor of a PlayStation disc at sector 16
        if (image == null || size < 16777216 || size > image.length || image[32768] != 1 || image[32769] != 67
                || image[32770] != 68 || image[32771] != 48 || image[32772] != 48 || image[32773] != 49
                || image[32774] != 1) {
            return null;
        }
        for (int k = 0; k < 11; k++) {
            if (image[32776 + k] != "PLAYSTATION".charAt(k)) {
                return null;
            }
        }
        // 2048-byte logical blocks and a valid root directory record
        if ((image[32896] & 0xff | (image[32897] & 0xff) << 8) != 2048 || (image[32924] & 0xff) < 34
                || (image[32949] & 2) == 0) {
            return null;
        }
        long rootSector = readUInt32LE(32926, image);
        long rootLength = readUInt32LE(32934, image);
        // ISO 9660 stores each number twice, little-endian then big-endian, and the two must
        // agree. A root of at most 32768 bytes spans no more than 16 sectors.
        if (rootSector != readBigEndianInt(32930, image) || rootLength != readBigEndianInt(32938, image)
                || rootSector == 0L || rootLength == 0L || rootLength > 32768L || rootSector > 16777215L) {
            return null;
        }
        String[][] discs = ps2BootFiles;
        long[] offsets = new long[5];
        long[] lengths = new long[5];
        boolean[] found = new boolean[5];
        long configLength = 0L;
        long configOffset = -1L;
        // scan the root directory for SYSTEM.CNF and the known boot files
        for (long pos = 0L; pos < rootLength; pos += 2048L) {
            long sectorStart = rootSector * 2048L + pos;
            if (sectorStart + 2048L > size) {
                return null;
            }
            int chunk = (int) Math.min(2048L, rootLength - pos);
            int base = (int) sectorStart;
            int offset = 0;
            while (offset < chunk) {
                int record = base + offset;
                int recordLength = image[record] & 0xff;
                if (recordLength == 0) {
                    break;
                }
                if (recordLength < 34) {
                    return null;
                }
                offset += recordLength;
                if (offset > 2048) {
                    return null;
                }
                int nameLength = image[record + 32] & 0xff;
                // A record is 33 fixed bytes plus the name, so a name longer than recordLength -
                // 33 marks a corrupt record.
                if (nameLength + 33 > recordLength) {
                    return null;
                }
                // Flag bit 2 marks a subdirectory; only plain files are examined.
                if ((image[record + 25] & 2) == 0) {
                    long extent = readUInt32LE(record + 2, image);
                    long dataLength = readUInt32LE(record + 10, image);
                    boolean consistent = extent == readBigEndianInt(record + 6, image)
                            && dataLength == readBigEndianInt(record + 14, image);
                    int nameOffset = record + 33;
                    if (matchesIsoFileName(image, nameOffset, nameLength, "SYSTEM.CNF")) {
                        // SYSTEM.CNF must fit in one sector. If it appears more than once, the
                        // last record wins.
                        if (!consistent || extent == 0L || extent > 16777215L || dataLength == 0L
                                || dataLength > 2048L) {
                            return null;
                        }
                        configOffset = extent * 2048L;
                        configLength = dataLength;
                    } else {
                        for (int k = 0; k < 5; k++) {
                            String fileName = discs[k][1];
                            // The last two characters of the table name are dropped for the
                            // directory match but kept for the BOOT2 comparison below.
                            if (matchesIsoFileName(image, nameOffset, nameLength,
                                    fileName.substring(0, fileName.length() - 2))) {
                                if (!consistent || extent == 0L || extent > 16777215L) {
                                    return null;
                                }
                                offsets[k] = extent * 2048L;
                                lengths[k] = dataLength;
                                found[k] = true;
                            }
                        }
                    }
                }
            }
        }
        if (configOffset < 0L) {
            return null;
        }
        long imageSize = size;
        if (configOffset + configLength > imageSize) {
            return null;
        }
        // The int casts cannot overflow, because offset plus length was just bounded by the int
        // size.
        String config = new String(image, (int) configOffset, (int) configLength, StandardCharsets.ISO_8859_1)
                .replace('\r', '\n');
        for (int k = 0; k < 5; k++) {
            boolean boots = false;
            for (String line : config.split("\n")) {
                String upper = line.trim().toUpperCase(Locale.ROOT);
                if (upper.startsWith("BOOT2")) {
                    String rest = upper.substring(5).trim();
                    if (rest.startsWith("=")) {
                        String bootPath = rest.substring(1).trim();
                        // This matches a line such as "boot2 = cdrom0:\NAME" in any case, with
                        // spaces around "=". The 8 characters of "CDROM0:\" are skipped before
                        // comparing.
                        if (bootPath.startsWith("CDROM0:\\") && bootPath.substring(8).trim()
                                .equals(discs[k][1].toUpperCase(Locale.ROOT))) {
                            boots = true;
                        }
                    }
                }
            }
            // Only the first entry that SYSTEM.CNF boots and the directory holds is tested. The
            // loop stops there whether or not length and hash match, so later entries are never
            // tried.
            if (boots && found[k]) {
                // Column 2 is the expected byte length, column 3 the hex SHA-256, and column 0 the
                // id returned on a match.
                if (lengths[k] == Long.parseLong(discs[k][2]) && offsets[k] + lengths[k] <= imageSize) {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.update(image, (int) offsets[k], (int) lengths[k]);
                        if (toHex(digest.digest()).equals(discs[k][3])) {
                            return discs[k][0];
                        }
                    } catch (Exception unused) {
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * The size passed to writeHashed caps each copy: 1 MiB for the fixed files and 64 KiB per
     * profile.
     */
    public final void prepareAssets() throws IOException, NoSuchAlgorithmException, JSONException {
        Context context = this.context;
        File storageDir = storageRoot(context);
        storageDir.mkdirs();
        final File bakedDir = new File(storageDir, "baked");
        JSONObject catalog = getCatalog();
        for (String name : new String[]{"state_layout.ref", "state_layout.android", "THIRD_PARTY_NOTICES.txt"}) {
            File target = new File(storageDir, name);
            try (InputStream input = context.getAssets().open(name)) {
                writeHashed(input, target, 1048576L);
            }
        }
        updateNetplayConfig(context);
        JSONArray games = catalog.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            String game = games.getString(i);
            try (InputStream input = context.getAssets().open("profiles/" + game + ".conf")) {
                writeHashed(input, new File(storageDir, "profiles/" + game + ".conf"), 65536L);
            }
        }
        JSONObject quickVersus = catalog.optJSONObject("quick_versus");
        if (quickVersus != null) {
            // Only codes up to maxKnownGameIndex are considered.
            for (String code : Arrays.copyOf(gameCodes, maxKnownGameIndex())) {
                JSONObject entry = quickVersus.optJSONObject(code);
                if (entry != null) {
                    for (String kind : new String[]{"card", "state"}) {
                        // the state is optional, and every asset of these titles is
                        JSONObject asset = !isPspCode(code) && !isPs2Code(code) && !"state".equals(kind)
                                ? entry.getJSONObject(kind)
                                : entry.optJSONObject(kind);
                        if (asset != null) {
                            File target = new File(storageDir, "quick-versus/" + code + "/"
                                    + (kind.equals("card") ? "card.raw" : "duel.sgs"));
                            // Length is compared first, so the hash is only computed for files of
                            // the right size.
                            boolean upToDate = target.isFile() && target.length() == asset.getLong("size");
                            if (upToDate) {
                                upToDate = ReleaseTicket.toHex(ReleaseTicket.sha256File(target))
                                        .equals(asset.getString("sha256"));
                            }
                            if (!upToDate) {
                                try (InputStream input = context.getAssets().open(asset.getString("asset"))) {
                                    if (!writeHashed(input, target, asset.getLong("size"))
                                            .equals(asset.getString("sha256"))) {
                                        throw new IOException("Quick Versus asset checksum mismatch");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONArray assets = catalog.optJSONArray("assets");
        File readyFile = new File(storageDir, "baked/.ready");
        String packId = catalog.optString("asset_pack_id", "");
        boolean ready;
        // baked/.ready holds the asset_pack_id of the last complete run. When it matches, every
        // per-asset check is skipped.
        if (readyFile.isFile()) {
            try (InputStream input = new FileInputStream(readyFile)) {
                ready = packId.equals(new String(readBoundedBytes(1024, input), StandardCharsets.UTF_8));
            }
        } else {
            ready = false;
        }
        if (!ready && assets != null) {
            for (int i2 = 0; i2 < assets.length(); i2++) {
                Consumer consumer = this.progressListener;
                // Progress is reported at assets 0, 50, 100 and so on.
                if (consumer != null && i2 % 50 == 0) {
                    consumer.accept("Preparing bundled assets: " + i2 + " / " + assets.length());
                }
                JSONObject asset = assets.getJSONObject(i2);
                String path = asset.getString("path");
                final File target = new File(bakedDir, path);
                if (!target.getCanonicalPath().startsWith(bakedDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid bundled asset path");
                }
                boolean upToDate = target.isFile() && target.length() == asset.getLong("size");
                if (upToDate) {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(target)) {
                        byte[] buffer = new byte[262144];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            messageDigest.update(buffer, 0, read);
                        }
                    }
                    upToDate = toHex(messageDigest.digest()).equals(asset.getString("sha256"));
                }
                if (!upToDate) {
                    // Output goes to a .part file and is renamed only after its hash matches, so
                    // the target never receives unverified bytes.
                    final File partFile = new File(target.getPath() + ".part");
                    partFile.getParentFile().mkdirs();
                    String hash;
                    if (asset.optString("codec").equals("zstd")) {
                        // The zstd payload is expanded straight from its byte range in the APK,
                        // then the result is hashed again from disk.
                        try (AssetFileDescriptor descriptor = context.getAssets()
                                .openFd("baked/" + asset.getString("payload"))) {
                            BundleCodec.expand(descriptor.getParcelFileDescriptor().getFd(),
                                    descriptor.getStartOffset(),
                                    descriptor.getLength(),
                                    partFile.getAbsolutePath(),
                                    asset.getLong("size"));
                        }
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        try (InputStream input = new FileInputStream(partFile)) {
                            byte[] buffer = new byte[262144];
                            while (true) {
                                int read = input.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                messageDigest.update(buffer, 0, read);
                            }
                        }
                        hash = toHex(messageDigest.digest());
                    } else {
                        try (InputStream input = context.getAssets().open("baked/" + path)) {
                            hash = writeHashed(input, partFile, asset.getLong("size"));
                        }
                    }
                    if (!hash.equals(asset.getString("sha256"))) {
                        partFile.delete();
                        throw new IOException("Bundled asset checksum mismatch");
                    }
                    if (!partFile.renameTo(target)) {
                        throw new IOException("Cannot prepare bundled asset");
                    }
                }
            }
        }
        // The marker is written only after every asset passed, and it is synced. An empty pack id
        // writes no marker.
        if (!ready && !packId.isEmpty()) {
            readyFile.getParentFile().mkdirs();
            try (FileOutputStream output = new FileOutputStream(readyFile)) {
                output.write(packId.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
        }
        JSONObject bakedLinks = catalog.optJSONObject("baked_links");
        if (bakedLinks == null) {
            return;
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        Iterator<String> keys = bakedLinks.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            String absolutePath = new File(storageDir, "baked/" + bakedLinks.getString(next)).getAbsolutePath();
            String current = this.prefs.getString(next, "");
            String managed = this.prefs.getString("managed.baked." + next, "");
            // only replace values that were never set by the user
            if (!this.prefs.contains(next) || current.equals(managed)
                    || current.equals(new File(storageDir, "baked/" + next.replace('.', '/')).getAbsolutePath())) {
                editor.putString(next, absolutePath);
            }
            // The managed value is recorded every run, so later runs can tell the value this code
            // wrote from one the user chose.
            editor.putString("managed.baked." + next, absolutePath);
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * The saved path is deleted only when it is non-empty, differs from str, is not a content URI
     * or the baked link, and lies under the files or storage directory but outside the library
     * directory.
     */
    public final void clearSavedPath(int i, String str) {
        String key = assetFileName(i);
        String saved = this.prefs.getString(key, "");
        if (saved.isEmpty() || saved.equals(str) || saved.startsWith("content:") || saved.equals(getBakedLinkPath(i))) {
            return;
        }
        String libraryPath = getLibraryDir().getAbsolutePath();
        if (saved.startsWith(libraryPath + File.separator)) {
            return;
        }
        Context context = this.context;
        String filesPath = context.getFilesDir().getAbsolutePath();
        String storagePath = storageRoot(context).getAbsolutePath();
        if (!saved.startsWith(filesPath + File.separator) && !saved.startsWith(storagePath + File.separator)) {
            return;
        }
        File file = new File(saved);
        deleteRecursively(file);
        // A parent directly inside storage/discs is removed once empty, so discs/X goes after
        // discs/X/game.iso.
        File parentFile = file.getParentFile();
        File[] children;
        if (parentFile != null && parentFile.getParent() != null
                && parentFile.getParent().equals(storagePath + File.separator + "discs")
                && ((children = parentFile.listFiles()) == null || children.length == 0)) {
            parentFile.delete();
        }
    }

    /**
     * Returns null when native archive support is absent or the open fails. The caller must close
     * a returned descriptor.
     */
    public final ParcelFileDescriptor openReadDescriptor(Uri uri) {
        if (!Nxi.nativeAvailable) {
            return null;
        }
        try {
            return this.context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception unused) {
            return null;
        }
    }


    /**
     * Each call gets its own random staging folder so imports never share one. cleanUpStaleFiles
     * empties .incoming wholesale, so it must not run while an import is still using its folder.
     */
    public final File newIncomingDir() throws IOException {
        createFolderLayout(getLibraryDir());
        File dir = new File(getLibraryDir(), ".incoming/" + UUID.randomUUID());
        dir.mkdirs();
        return dir;
    }

    public final File getLibraryDir() {
        return new File(storageRoot(context), "NimbusProjectDBZ");
    }

    /**
     * Never throws; every failure becomes a short description. An IOException while parsing the
     * image means it is damaged, and any other failure (opening the URI included) means it cannot
     * be read.
     */
    public final String describeCompressedImage(int slot, Uri uri) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = stream.getChannel();
            String code = gameCodes[gameIndexForSlot(slot)];
            try {
                long size = channel.size();
                CsoImage image = CsoImage.open(new FileByteSource(2, channel), size, size);
                try {
                    return verifyImage(image, code);
                } finally {
                    image.close();
                }
            } catch (IOException e) {
                return "a damaged CSO/ZSO image";
            }
        } catch (Exception e) {
            return "a CSO/ZSO image that cannot be read";
        }
    }

    public final boolean hasSavedPath(int slot) {
        return !getSavedPath(slot).isEmpty();
    }

    /**
     * Returns "" when the catalog has no baked link for the slot or when anything fails.
     */
    public final String getBakedLinkPath(int slot) {
        try {
            JSONObject links = getCatalog().optJSONObject("baked_links");
            String name = links == null ? "" : links.optString(assetFileName(slot));
            return name.isEmpty() ? "" : new File(storageRoot(context), "baked/" + name).getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean hasPreviousSelection(String kind, String hash) {
        return prefs.contains(componentKey(kind, hash) + ".previous");
    }

    /**
     * With no component selected, the catalog's release version is reported. Otherwise the signed
     * version is used, or "CUSTOM-" plus the first 8 hex digits of the library digest.
     */
    public final String getRendererVersion(String renderer) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!prefs.contains(componentKey("renderer", renderer))) {
            return getCatalog().getJSONObject("runtime_release").getString("renderer");
        }
        File manifest = new File(new File(resolveNativeLibrary("renderer", renderer)).getParentFile(), "component.json");
        try (InputStream in = new FileInputStream(manifest)) {
            JSONObject record = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
            String[] signed = ReleaseTicket.checkReleaseTicket(manifest.getParentFile(), record);
            return signed != null ? signed[1] : "CUSTOM-" + ReleaseTicket.toHex(ReleaseTicket.sha256File(new File(resolveNativeLibrary("renderer", renderer)))).substring(0, 8);
        }
    }

    /**
     * The catalog is parsed once, capped at 32 MiB, and then kept in the manifest field for the
     * lifetime of this object.
     */
    public final JSONObject getCatalog() throws IOException, JSONException {
        if (manifest != null) {
            return manifest;
        }
        try (InputStream in = context.getAssets().open("catalog.json")) {
            manifest = new JSONObject(new String(readBoundedBytes(32 * 1024 * 1024, in), StandardCharsets.UTF_8));
        }
        return manifest;
    }

    /**
     * The rejected statuses cover getCompatibility's own "unqualified-" fallback as well as
     * catalog or signed statuses marked as sha256-only or unvalidated.
     */
    public final void requireOnlineRelease(String hash) throws IOException, NoSuchAlgorithmException, JSONException {
        String status = getCompatibility(hash);
        if (status.startsWith("unqualified-") || status.startsWith("sha256-") || status.endsWith("-unvalidated")) {
            throw new IOException("This core is available offline; online play requires an approved release.");
        }
    }

    /**
     * Returns how many slots were newly linked. A failure on one slot is swallowed so the
     * remaining slots are still tried.
     */
    public final int relinkAvailable(boolean removedOnly) {
        File root = getLibraryDir();
        int found = 0;
        for (int slot = 0; slot < 36; slot++) {
            // Slots that need no relinking are skipped, but an unsupported slot that is already
            // valid still gets its linked flag set.
            if (isIndex28(slot) || hasSavedPath(slot) && isStoredImageValid(slot)) {
                if (!isIndex28(slot) && !isCoreIndex(slot) && !prefs.getBoolean("linked." + slot, false)) {
                    prefs.edit().putBoolean("linked." + slot, true).commit();
                }
                continue;
            }
            String code = gameCodes[gameIndexForSlot(slot)];
            // When only relinking removed entries, slots the user explicitly unlinked stay
            // unlinked.
            if (removedOnly && prefs.getBoolean("unlinked." + slot, false)) {
                continue;
            }
            try {
                if (isCoreIndex(slot)) {
                    File candidate = findValidImage(new File(root, (isGbaRomSlot(slot) ? "roms" : "discs") + "/" + code), slot);
                    // when only relinking removed entries, accept a single unambiguous image only
                    if (candidate != null && (!removedOnly || countMatchingImages(new File(root, (isGbaRomSlot(slot) ? "roms" : "discs") + "/" + code), slot) == 1)) {
                        prefs.edit()
                                .putString(assetFileName(slot), candidate.getAbsolutePath())
                                .remove(assetFileName(slot) + ".uri")
                                .remove("unlinked." + slot)
                                .commit();
                        found++;
                    }
                    continue;
                }
                // Folder-based slots are only linked once their folder passes the check for its
                // kind. An empty generic folder does not count.
                File candidate = mediaDirFor(root, slot, code);
                // When only relinking removed entries, a folder is linked again only if it was
                // linked before.
                if (!candidate.isDirectory() || removedOnly && !prefs.getBoolean("linked." + slot, false)) {
                    continue;
                }
                if (isGbaTextureSlot(slot)) {
                    validateTextureFolder(candidate);
                } else if (isExtendedIndex(slot)) {
                    checkPackFolder(candidate, slot);
                } else {
                    ArrayList<File> files = new ArrayList<>();
                    collectFiles(candidate, files);
                    if (files.isEmpty()) {
                        continue;
                    }
                }
                prefs.edit()
                        .putString(assetFileName(slot), candidate.getAbsolutePath())
                        .remove("unlinked." + slot)
                        .putBoolean("linked." + slot, true)
                        .commit();
                found++;
            } catch (Exception ignored) {
            }
        }
        return found;
    }

    /**
     * A size of zero or less means unknown, and the check is skipped.
     */
    public final void checkFreeSpace(long bytes) throws IOException {
        if (bytes <= 0) {
            return;
        }
        long available = new StatFs(storageRoot(context).getAbsolutePath()).getAvailableBytes();
        // 64 MiB of headroom is kept beyond the file itself. A 1000 MB file needs at least 1064 MB
        // free.
        if (available < bytes + (64 << 20)) {
            throw new IOException("Not enough free storage: this file needs about " + (bytes >> 20)
                    + " MB and only " + (available >> 20) + " MB is free. Free some space and try again.");
        }
    }

    /**
     * Synchronized so that reading the old path and committing the new one cannot interleave with
     * another selection.
     */
    public final synchronized void selectComponent(String kind, String hash, String path) throws IOException {
        String key = componentKey(kind, hash);
        String old = prefs.getString(key, "");
        if (old.equals(path)) {
            return;
        }
        try {
            // If both components have the same library and file list, they are treated as one
            // component. The old selection is verified and kept, and the new path is not stored.
            // Any failure while reading either manifest falls through to a normal switch.
            if (!old.isEmpty() && !path.isEmpty()) {
                JSONObject oldManifest;
                try (InputStream in = new FileInputStream(new File(new File(old).getParentFile(), "component.json"))) {
                    oldManifest = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
                }
                JSONObject newManifest;
                try (InputStream in = new FileInputStream(new File(new File(path).getParentFile(), "component.json"))) {
                    newManifest = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
                }
                if (oldManifest.getString("library").equals(newManifest.getString("library"))
                        && oldManifest.getJSONArray("files").toString().equals(newManifest.getJSONArray("files").toString())) {
                    reusePreviousComponent(new File(old), kind, hash);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // The previous path is saved so hasPreviousSelection can report it. An empty path clears
        // the selection, so resolveNativeLibrary falls back to the bundled library.
        SharedPreferences.Editor edit = prefs.edit().putString(key + ".previous", old);
        if (path.isEmpty()) {
            edit.remove(key);
        } else {
            edit.putString(key, path);
        }
        if (!edit.commit()) {
            throw new IOException("Cannot save component selection");
        }
    }

    public final void cleanUpStaleFiles() {
        String[] tempDirs = {".incoming", ".trash"};
        for (String name : tempDirs) {
            File[] files = new File(getLibraryDir(), name).listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }
        // The orphan sweep only runs once the .migrated-1 marker exists.
        if (new File(getLibraryDir(), ".migrated-1").exists()) {
            // anything no slot still points to is left over from an earlier layout
            HashSet<String> linked = new HashSet<>();
            for (int slot = 0; slot < 36; slot++) {
                linked.add(prefs.getString(assetFileName(slot), ""));
            }
            File[] roots = {new File(storageRoot(context), "discs"), new File(storageRoot(context), "linked-packs"),
                    new File(context.getFilesDir(), "packs")};
            for (File root : roots) {
                File[] entries = root.listFiles(new FileTypeFilter(1));
                if (entries != null) {
                    for (File entry : entries) {
                        // A top-level entry is kept only when its absolute path equals a path
                        // stored for some slot.
                        if (!linked.contains(entry.getAbsolutePath())) {
                            deleteRecursively(entry);
                        }
                    }
                }
            }
        }
    }

    public final String decompressDiscImage(int slot, FileChannel channel) {
        try {
            File staging = newIncomingDir();
            File image = new File(staging, "image.iso");
            try {
                byte[] magic = new byte[8];
                ByteBuffer buffer = ByteBuffer.wrap(magic);
                channel.position(0L);
                int got;
                int read;
                // Reads up to 8 bytes and stops early at end of file, so got can be less than 8
                // for tiny inputs.
                for (got = 0; got < 8; got += read) {
                    read = channel.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                }
                // CSO/ZSO images go through describeCompressedImage and are linked unchanged,
                // never expanded here.
                if (isCsoHeader(got, magic)) {
                    throw new IOException("A PSP CSO / ZSO image is linked as it is, not decompressed.");
                }
                ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
                try {
                    LaunchConfig.decodeDiscImage(channel, new LimitedOutputStream(headerBytes), null);
                } catch (StopException ignored) {
                    // only the start of the image is needed to identify it
                }
                byte[] header = headerBytes.toByteArray();
                // A negative slot means the game is identified from the header and the slot is
                // chosen from that.
                if (slot < 0) {
                    int game = detectGameIndex(header);
                    if (game < 0) {
                        throw new IOException("This disc image is not one of our games.");
                    }
                    slot = remapSlot(game);
                } else {
                    int length = getHeaderSize(slot);
                    if (header.length < length) {
                        throw new IOException("This disc image is too small.");
                    }
                    // The header is cut to exactly getHeaderSize bytes, so this early check sees
                    // the same length as the check on the written file below.
                    String mismatch = checkDiscHeader(slot, Arrays.copyOf(header, length));
                    if (mismatch != null) {
                        throw new IOException("This disc image is not " + gameTitles[gameIndexForSlot(slot)][0] + " \u2014 "
                                + describeRequiredDisc(slot) + (!mismatch.trim().isEmpty() ? " (" + mismatch + ")" : "") + ".");
                    }
                }
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(image), 1048576)) {
                    long[] lastReport = {-1L};
                    LaunchConfig.decodeDiscImage(channel, out, new DecompressProgress(this, lastReport, 0));
                } catch (IOException e) {
                    String message = e.getMessage() == null ? "" : e.getMessage();
                    // Only out-of-space failures are turned into a friendlier message; any other
                    // error is rethrown unchanged.
                    if (!message.contains("ENOSPC") && !message.toLowerCase(Locale.ROOT).contains("space")) {
                        throw e;
                    }
                    throw new IOException("Not enough free storage to decompress the disc image. Free some space and try again.");
                }
                // The written file is checked again, so a bad result is never moved into the
                // library.
                int length = getHeaderSize(slot);
                byte[] written = new byte[length];
                try (FileInputStream in = new FileInputStream(image)) {
                    LaunchConfig.readFully(in, written, length);
                }
                String mismatch = checkDiscHeader(slot, written);
                if (mismatch != null) {
                    throw new IOException("This disc image is not " + gameTitles[gameIndexForSlot(slot)][0] + " \u2014 "
                            + describeRequiredDisc(slot) + (mismatch.trim().isEmpty() ? "" : " (" + mismatch + ")") + ".");
                }
                File target = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], "image.iso");
                // The move must happen before the staging folder is deleted, because the image
                // still lives inside it. The slot is only pointed at the target after the move, so
                // it never refers to a staging path.
                moveReplacing(image, target);
                deleteRecursively(staging);
                clearSavedPath(slot, target.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), target.getAbsolutePath()).remove(assetFileName(slot) + ".uri").commit();
                // Returns the slot and the path separated by a tab, which matters when the slot
                // was identified rather than given.
                return slot + "\t" + target.getAbsolutePath();
            } catch (Exception e) {
                deleteRecursively(staging);
                throw e;
            }
        } catch (Throwable t) {
            throw Nxi.sneakyThrow(t);
        }
    }

    public final void exportSavesAndMigrate() {
        // PS2 memory cards are mirrored to shared storage so they survive an uninstall
        for (int i = 0; i < 16; i++) {
            String code = gameCodes[i];
            // Every game's saves go into the save vault (and its shared folder) first.
            getSaveVault().mirror(code);
            if (isPs2Code(code)) {
                try {
                    mirrorSaves(new File(storageRoot(context), "games/" + code + "/out/memcard/port0"),
                            new File(getSaveVault().saveDir, code + "/port0"));
                } catch (Exception ignored) {
                }
            }
        }
        try {
            importMemoryCards(new File(storageRoot(context), "games"), getLibraryDir());
        } catch (Exception ignored) {
        }
    }

    /**
     * Staging is removed on both success and failure. The slot is updated only after the extracted
     * file has been moved into place.
     */
    public final String extractDiscFrom7z(int slot, FileChannel channel) throws IOException {
        File staging = newIncomingDir();
        long start = System.nanoTime();
        try {
            File extracted = extractDiscFrom7z(channel, staging, slot, newDiscProgress(slot));
            File target = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
            moveReplacing(extracted, target);
            deleteRecursively(staging);
            logImportTiming("disc from 7z (Java loop)", start, target);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath()).remove(assetFileName(slot) + ".uri").commit();
            return target.getAbsolutePath();
        } catch (Exception e) {
            deleteRecursively(staging);
            throw e;
        }
    }

    /**
     * With no core selected, the catalog status is used, or "unqualified-" plus the core name.
     */
    public final String getCompatibility(String core) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!prefs.contains(componentKey("core", core))) {
            return getCatalog().getJSONObject("compatibility").optString(core, "unqualified-" + core);
        }
        File library = new File(resolveNativeLibrary("core", core));
        File dir = library.getParentFile();
        // The cache key includes the file's length and modification time, so replacing the library
        // forces a fresh check.
        String cacheKey = library.getAbsolutePath() + ":" + library.length() + ":" + library.lastModified();
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }
        JSONObject record;
        try (InputStream in = new FileInputStream(new File(dir, "component.json"))) {
            record = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
        }
        String[] signed = ReleaseTicket.checkReleaseTicket(dir, record);
        String digest = ReleaseTicket.toHex(ReleaseTicket.sha256File(library));
        // A signed status wins. Otherwise the digest must match the catalog hash to earn the
        // catalog status. Failing both, the status is "unqualified-" plus the first 24 hex digits
        // of the digest.
        String status = "unqualified-" + digest.substring(0, 24);
        if (signed != null) {
            status = signed[0];
        } else {
            JSONObject hashes = getCatalog().optJSONObject("core_hashes");
            if (hashes != null && digest.equals(hashes.optString(core))) {
                status = getCatalog().getJSONObject("compatibility").getString(core);
            }
        }
        cache.put(cacheKey, status);
        return status;
    }

    public final String extractDiscFrom7zEngine(int slot, ArchiveReader archive) throws IOException {
        File staging = newIncomingDir();
        long start = System.nanoTime();
        try {
            File extracted = Nxi.findDiscIn7z(archive, staging, slot, newDiscProgress(slot));
            File target = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
            moveReplacing(extracted, target);
            deleteRecursively(staging);
            logImportTiming("disc from 7z (engine)", start, target);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath()).remove(assetFileName(slot) + ".uri").commit();
            return target.getAbsolutePath();
        } catch (Exception e) {
            deleteRecursively(staging);
            throw e;
        }
    }

    /**
     * A stored selection always wins. Any kind other than "core" or "host" is treated as a
     * renderer. A core named x resolves to libx.so.
     */
    public final String resolveNativeLibrary(String kind, String code) {
        String key = componentKey(kind, code);
        String selected = prefs.getString(key, "");
        if (!selected.isEmpty()) {
            return selected;
        }
        String fileName = kind.equals("core") ? Support.concat3("lib", code, ".so")
                : kind.equals("host")
                ? isGbaCode(code) ? "libnimbus_agb_host.so"
                : isPs2Code(code) ? "libnimbus_ps2_host.so" : isPspCode(code) ? "libnimbus_psp_host.so" : "libnimbus_host.so"
                : isPs2Code(code) ? "libsagas_live_graphics_ps2.so"
                : isPspCode(code) ? "libsagas_live_graphics_psp.so" : "libsagas_live_graphics.so";
        // PSP titles may ship a per-game build next to the generic one
        if (kind.equals("host") && isPspCode(code)) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir,
                    Support.concat3("libnimbus_psp_host_", code, ".so"));
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        if (kind.equals("renderer") && isPspCode(code)) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir,
                    Support.concat3("libsagas_live_graphics_psp_", code, ".so"));
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return new File(context.getApplicationInfo().nativeLibraryDir, fileName).getAbsolutePath();
    }

    /**
     * A caller-supplied workDir is neither deleted here on success nor on failure; the caller
     * remains responsible for it. Only a staging folder created here is cleaned up.
     */
    public final String extractDiscFromRar(int slot, File archiveFile, EmptyHolder options, File workDir) throws IOException {
        File staging = workDir != null ? workDir : newIncomingDir();
        long start = System.nanoTime();
        try {
            try (RarArchive archive = Nxi.openRar(archiveFile, options)) {
                File extracted = Nxi.findDiscInRar(archive, staging, slot, newDiscProgress(slot));
                File target = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
                moveReplacing(extracted, target);
                if (workDir == null) {
                    deleteRecursively(staging);
                }
                logImportTiming("disc from RAR (engine)", start, target);
                clearSavedPath(slot, target.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), target.getAbsolutePath()).remove(assetFileName(slot) + ".uri").commit();
                return target.getAbsolutePath();
            }
        } catch (Exception e) {
            if (workDir == null) {
                deleteRecursively(staging);
            }
            throw e;
        }
    }


    private static final int IMPORT_FLAG_FILE = 0;

    private static final int IMPORT_FLAG_PACK = 1;

    private static final int IMPORT_FLAG_IMAGE = 2;

    /** Lists the plain files of a picked folder, by display name and by lower-cased display name. */
    public final EmptyHolder indexTreeFiles(Uri treeUri, LinkedHashMap byName, LinkedHashMap byLowerName) throws IOException {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        try (Cursor cursor = context.getContentResolver()
                .query(childrenUri, new String[]{"document_id", "_display_name", "mime_type"}, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot read the selected folder");
            }
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                String displayName = cursor.getString(1);
                String mimeType = cursor.getString(2);
                // Only files directly in the picked folder are listed, and subfolders are skipped.
                // A later duplicate name replaces the earlier entry.
                if (displayName != null && !"vnd.android.document/directory".equals(mimeType)) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                    byName.put(displayName, documentUri);
                    // Locale.ROOT keeps the lower-cased key the same whatever the device locale.
                    byLowerName.put(displayName.toLowerCase(Locale.ROOT), documentUri);
                }
            }
        }
        return new EmptyHolder();
    }

    public final String importDiscFromArchive(int slot, ArchiveReader reader) throws IOException {
        File tmp = newIncomingDir();
        long t0 = System.nanoTime();
        try {
            // The archive reader extracts the disc into staging, reporting progress through a
            // fresh UnpackProgress.
            File disc = Nxi.findDiscInZip(reader, tmp, slot, newDiscProgress(slot));
            File cat = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], disc.getName());
            moveReplacing(disc, cat);
            deleteRecursively(tmp);
            logImportTiming("disc from zip (engine)", t0, cat);
            // The old saved path is cleared first. Removing the ".uri" key then leaves the
            // absolute path as the only stored source for the slot. commit() writes synchronously.
            clearSavedPath(slot, cat.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                 .remove(assetFileName(slot) + ".uri").commit();
            return cat.getAbsolutePath();
        } catch (Exception e) {
            // The staging folder is removed on any failure. Precise rethrow keeps the declared
            // type as IOException.
            deleteRecursively(tmp);
            throw e;
        }
    }

    public final String importDiscFromStream(int slot, InputStream in) throws IOException {
        File tmp = newIncomingDir();
        long t0 = System.nanoTime();
        try {
            // Same steps as importDiscFromArchive, but the disc is extracted from a plain stream.
            File disc = extractImageFromZip(in, tmp, slot, newDiscProgress(slot));
            File cat = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], disc.getName());
            moveReplacing(disc, cat);
            deleteRecursively(tmp);
            logImportTiming("disc from zip (Java loop)", t0, cat);
            clearSavedPath(slot, cat.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                 .remove(assetFileName(slot) + ".uri").commit();
            return cat.getAbsolutePath();
        } catch (Exception e) {
            deleteRecursively(tmp);
            throw e;
        }
    }

    /**
     * Imports a folder (flags 0), a pack archive (flags 1), a disc image (flags 2) or any other
     * source; returns "slot\tpath", or the disc-image result as is.
     */
    public final String importFile(int slot, int flags, File src) {
        try {
            requireSlotAvailable(slot);
            final String tag = slot + "\t";

            if (flags == IMPORT_FLAG_FILE) {
                File tmp = newIncomingDir();
                try {
                    // The folder is copied and validated in staging. A failed check deletes the
                    // copy and leaves the library untouched.
                    copyDirectory(src, tmp);
                    if (isGbaTextureSlot(slot)) {
                        validateTextureFolder(tmp);
                    } else if (isExtendedIndex(slot)) {
                        checkPackFolder(tmp, slot);
                    }
                } catch (Exception e) {
                    deleteRecursively(tmp);
                    throw e;
                }
                File cat = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
                moveReplacing(tmp, cat);
                clearSavedPath(slot, cat.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                     .remove(assetFileName(slot) + ".uri").commit();
                return tag + cat.getAbsolutePath();
            }

            if (flags == IMPORT_FLAG_PACK) {
                // The format is detected in order: RAR, then 7z, then zip. When the native reader
                // returns null, the 7z and zip cases fall back to a Java stream.
                if (isRarFile(src))
                    return tag + importRarPack(slot, new File(Nxi.resolveRarFirstVolume(src)),
                                               null, null);
                if (isSevenZipFile(src)) {
                    try (ArchiveReader archive = Nxi.openSevenZip(src)) {
                        if (archive != null) {
                            return tag + pack7zSource(slot, archive);
                        }
                    }
                    try (FileInputStream in = new FileInputStream(src)) {
                        return tag + extract7zChannel(slot, in.getChannel());
                    }
                }
                try (ArchiveReader archive = Nxi.openZip(src)) {
                    if (archive != null) {
                        return tag + packZipSource(slot, archive);
                    }
                }
                try (InputStream in = new FileInputStream(src)) {
                    return tag + unzipStream(slot, in);
                }
            }

            if (flags == IMPORT_FLAG_IMAGE) {
                // Free space is checked for the full source size before anything is staged.
                checkFreeSpace(src.length());
                File staging = newIncomingDir();
                File staged = new File(staging, "image");
                int gi;
                boolean useNative;
                // These calls are inside the try so that the staging folder is removed if they
                // throw.
                try {
                    gi = gameIndexForSlot(slot);
                    useNative = Nxi.nativeAvailable;
                } catch (Exception e) {
                    deleteRecursively(staging);
                    throw e;
                }
                try {
                    if (useNative) {
                        // In the native path the header is read from the file and checked before
                        // any byte is copied.
                        String why = describeDiscImage(
                                slot, readHeader(src, getHeaderSize(slot)), src);
                        if (why != null) throw new IOException("This image does not match "
                                + gameNames[gi] + " \u2014 " + describeRequiredDisc(slot)
                                + " (" + why + ").");
                        bytesTotal = src.length();
                        bytesDone = 0L;
                        try {
                            // Compat mode is passed to the native copy for every slot that is not
                            // a legacy code.
                            boolean compat = !isGbaRomSlot(slot);
                            long[] last = {-1L};
                            DecompressProgress cb = new DecompressProgress(this, last, 2);
                            byte[] srcPath = src.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            byte[] dstPath = staged.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            Nxi.copyWithProgress(cb,
                                    handle -> Nxi.copyPath(srcPath, dstPath, compat, handle));
                        } catch (IOException e) {
                            // Out-of-space errors are turned into a message for the user. Other
                            // IOExceptions pass through unchanged.
                            if (Nxi.isOutOfSpace(e)) {
                                throw new IOException("Not enough free storage to copy the disc image. Free some space and try again.");
                            }
                            throw e;
                        }
                    } else {
                        try (InputStream in = new BufferedInputStream(
                                     new FileInputStream(src), 1 << 20);
                             OutputStream out = new BufferedOutputStream(
                                     new FileOutputStream(staged), 1 << 20)) {
                            // In the Java path the header is read from the same stream that is
                            // copied. It is checked first and then written out before the loop, so
                            // the copy starts counting at the header size.
                            int ahead = getHeaderSize(slot);
                            byte[] head = new byte[ahead];
                            LaunchConfig.readFully(in, head, ahead);
                            String why = describeDiscImage(slot, head, src);
                            if (why != null) throw new IOException("This image does not match "
                                    + gameNames[gi] + " \u2014 " + describeRequiredDisc(slot)
                                    + " (" + why + ").");
                            out.write(head);
                            long copied = ahead;
                            bytesTotal = src.length();
                            bytesDone = copied;
                            byte[] buf = new byte[262144];
                            long[] last = {-1L};
                            for (int len; (len = in.read(buf)) != -1;) {
                                out.write(buf, 0, len);
                                copied += len;
                                bytesDone = copied;
                                // Progress is reported only when the whole-MiB count changes. For
                                // example, 5,500,000 bytes copied gives 5, and the next message
                                // comes at 6,291,456.
                                long mb = copied >> 20;
                                // progressListener is read once, so the null check and the call
                                // use the same listener.
                                Consumer listener = progressListener;
                                if (listener != null && mb != last[0]) {
                                    last[0] = mb;
                                    listener.accept("Copying into NimbusProjectDBZ: " + mb + " MB");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    deleteRecursively(staging);
                    throw e;
                }
                try {
                    // The destination name comes from the source file, not the staged "image"
                    // file.
                    File cat = romOrDiscDir(getLibraryDir(), slot, gameCodes[gi], src.getName());
                    moveReplacing(staged, cat);
                    deleteRecursively(staging);
                    clearSavedPath(slot, cat.getAbsolutePath());
                    prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                         .remove(assetFileName(slot) + ".uri").commit();
                    return tag + cat.getAbsolutePath();
                } catch (Exception e) {
                    deleteRecursively(staging);
                    throw e;
                }
            }

            // Any other recognised image format goes straight to decompressDiscImage, and its result
            // is returned without the "slot\t" prefix.
            if (LaunchConfig.detectFileFormat(src) != 0) {
                try (FileInputStream fis = new FileInputStream(src)) {
                    return decompressDiscImage(slot, fis.getChannel());
                }
            }

            boolean isSevenZip = isSevenZipFile(src);
            boolean isRar = isRarFile(src);

            // Without a slot, every first slot is tried in turn until one matches.
            IOException lastError = null;
            // With a negative slot, every entry of firstSlots is tried as a slot in turn, and the
            // first import that succeeds wins.
            int[] slots = slot >= 0 ? new int[]{slot} : firstSlots;
            for (int s : slots) {
                // In that search, slots for which isIndex28 holds are skipped. They are reached
                // only when passed explicitly.
                if (slot < 0 && isIndex28(s)) continue;
                try {
                    if (isRar)
                        return s + "\t" + extractDiscFromRar(s,
                                new File(Nxi.resolveRarFirstVolume(src)),
                                null, null);
                    if (isSevenZip) {
                        try (ArchiveReader archive = Nxi.openSevenZip(src)) {
                            if (archive != null) {
                                return s + "\t" + extractDiscFrom7zEngine(s, archive);
                            }
                        }
                        try (FileInputStream in = new FileInputStream(src)) {
                            return s + "\t" + extractDiscFrom7z(s, in.getChannel());
                        }
                    }
                    try (ArchiveReader archive = Nxi.openZip(src)) {
                        if (archive != null) {
                            return s + "\t" + importDiscFromArchive(s, archive);
                        }
                    }
                    try (InputStream in = new FileInputStream(src)) {
                        return s + "\t" + importDiscFromStream(s, in);
                    }
                } catch (IOException e) {
                    lastError = e;
                    // A null message is read as empty so the checks below cannot throw.
                    String msg = lastError.getMessage() == null ? ""
                            : lastError.getMessage();
                    // Only failures that another slot cannot fix stop the search at once: no
                    // space, an oversized entry, a missing RAR volume, a password or corruption.
                    // Any other IOException, such as a mismatching disc, moves on to the next
                    // slot.
                    boolean fatal = msg.contains("ENOSPC")
                                 || msg.toLowerCase(Locale.ROOT)
                                       .contains("free storage")
                                 || msg.contains("larger than")
                                 || msg.contains("Missing RAR volume")
                                 || msg.contains("password-protected")
                                 || msg.contains("corrupt");
                    if (fatal) throw lastError;
                }
            }
            // The error from the last slot tried is rethrown. The generic message is used only
            // when no slot was attempted at all.
            throw lastError != null ? lastError
                    : new IOException("No disc or ROM in " + src.getName()
                            + " matches any supported game.");
        } catch (Throwable t) {
            // Every failure leaves through Nxi.sneakyThrow, because importFile declares no checked
            // exceptions.
            throw Nxi.sneakyThrow(t);
        }
    }

    public final UnpackProgress newDiscProgress(int slot) {
        long[] last = {-1L};
        // This resets the counters for a new extraction. A bytesTotal of -1 stays until the total
        // is known.
        bytesDone = 0L;
        bytesTotal = -1L;
        return new UnpackProgress(this, last, slot, 0);
    }

    public final void copyTreeFolder(Uri treeUri, String documentId, File targetDir, int depth)
            throws IOException, NoSuchAlgorithmException {
        // Each subfolder adds one to depth, so at most 32 levels below the starting depth are
        // followed.
        if (depth > 32) {
            throw new IOException("Folder nesting is too deep");
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
        try (Cursor cursor = context.getContentResolver()
                .query(childrenUri, new String[]{"document_id", "_display_name", "mime_type"}, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot read this folder");
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // A null name, a name with "/", or "." or ".." would point outside targetDir, so
                // one bad child aborts the whole copy.
                if (name == null || name.contains("/") || name.equals("..") || name.equals(".")) {
                    throw new IOException("Invalid file name");
                }
                File target = new File(targetDir, name);
                String childId = cursor.getString(0);
                if ("vnd.android.document/directory".equals(cursor.getString(2))) {
                    target.mkdirs();
                    copyTreeFolder(treeUri, childId, target, 1 + depth);
                    continue;
                }
                try (InputStream in = context.getContentResolver()
                        .openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, childId))) {
                    // at most 8 GiB per file
                    writeHashed(in, target, 8589934592L);
                }
            }
        }
    }

    /** Checks that a stored disc image still belongs to the game of this slot. */
    public final boolean isStoredImageValid(int slot) {
        boolean supported = isCoreIndex(slot);
        boolean valid = true;
        if (supported && !isExtendedCode(slot)) {
            String path = prefs.getString(assetFileName(slot), "");
            // A path that is not absolute, including the empty default, counts as valid without
            // being read.
            if (!path.startsWith("/")) {
                return true;
            }
            byte[] head = new byte[192];
            int count = 0;
            try (FileInputStream in = new FileInputStream(path)) {
                while (count < 192) {
                    int read = in.read(head, count, 192 - count);
                    if (read <= 0) {
                        break;
                    }
                    count += read;
                }
            } catch (IOException e) {
                // An image that cannot be opened or read is also reported as valid.
                return valid;
            }
            // A file shorter than 192 bytes is checked on only the bytes actually read.
            int detected = detectGameIndex(count != 192 ? Arrays.copyOf(head, count) : head);
            // Only an image recognised as a different game is invalid. An unrecognised header
            // (negative result) passes.
            if (detected >= 0 && detected != gameIndexForSlot(slot)) {
                valid = false;
            }
        }
        return valid;
    }

    /** Verifies a previously stored component against its component.json before activating it again. */
    public final void reusePreviousComponent(File library, String kind, String option)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // The separator is appended so that a sibling folder sharing the prefix is rejected. For
        // example, with baseDir "/d/app", "/d/apps/lib" fails the check.
        if (!library.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid stored component location");
        }
        File componentDir = library.getParentFile();
        JSONObject meta;
        try (InputStream in = new FileInputStream(new File(componentDir, "component.json"))) {
            // component.json is read through readBoundedBytes with a limit of 65536.
            meta = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
        }
        if (!kind.equals(meta.getString("kind")) || !library.getName().equals(meta.getString("library"))) {
            throw new IOException("Previous component metadata mismatch");
        }
        JSONArray files = meta.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            File file = new File(componentDir, entry.getString("path"));
            // Each listed file must stay inside componentDir and match both size and SHA-256. The
            // size comparison comes first, so a size change fails before any hashing.
            if (!file.getCanonicalPath().startsWith(componentDir.getCanonicalPath() + File.separator)
                    || file.length() != entry.getLong("size")
                    || !ReleaseTicket.toHex(ReleaseTicket.sha256File(file)).equals(entry.getString("sha256"))) {
                throw new IOException("Previous component changed or is missing");
            }
        }
        // Activation happens only after every listed file has passed.
        activateComponent(library, kind, option);
    }

    /** Checks that a verified component's library still provides the interface its kind needs. */
    public final void activateComponent(File library, String kind, String option) throws IOException {
        validateNativeLibrary(library, kind, option);
    }

    /** Whether the bundled state layout covers the game, so a host update needs none of its own. */
    public static boolean hasStateSupport(String game) {
        return false;
    }

    public final String importRarPack(int slot, File firstVolume, EmptyHolder volumes, File stagingDir) throws IOException {
        // Supported slots are refused here, because their content is linked directly.
        if (isCoreIndex(slot))
            throw new IOException("Discs and the ROM are linked directly, not as a pack");
        File tmp;
        // A staging folder passed in by the caller belongs to the caller and is never deleted
        // here. Only a folder created here is removed, both on success and on failure.
        if (stagingDir != null) {
            tmp = stagingDir;
        } else {
            tmp = newIncomingDir();
        }
        long t0 = System.nanoTime();
        try {
            try (RarArchive archive = Nxi.openRar(firstVolume, volumes)) {
                long[] last = {-1L};
                bytesDone = 0L;
                bytesTotal = -1L;
                File dir = Nxi.unpackRarPack(archive, tmp, new UnpackProgress(this, last, slot, 1));
                // Alt-format slots check textures and extended-index slots check the pack, before
                // anything is moved into the library.
                if (isGbaTextureSlot(slot)) validateTextureFolder(dir);
                else if (isExtendedIndex(slot)) checkPackFolder(dir, slot);
                File cat = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
                moveReplacing(dir, cat);
                if (stagingDir == null) {
                    deleteRecursively(tmp);
                }
                clearSavedPath(slot, cat.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                     .remove(assetFileName(slot) + ".uri").commit();
                logImportTiming("pack from RAR (engine)", t0, cat);
                return cat.getAbsolutePath();
            }
        } catch (Exception e) {
            if (stagingDir == null) {
                deleteRecursively(tmp);
            }
            throw e;
        }
    }

    /**
     * The method is synchronized so that concurrent callers share a single SaveVault.
     */
    public final synchronized SaveVault getSaveVault() {
        if (saveVault == null) {
            saveVault = new SaveVault(storageRoot(context), context.getPackageName());
        }
        return saveVault;
    }

    public final void copyUriToFile(Uri uri, File target, String label) throws IOException {
        target.getParentFile().mkdirs();
        long size = getContentSize(uri);
        long copied = 0L;
        // The free-space check runs only for a positive size. Otherwise bytesTotal takes the
        // reported size as it is.
        if (size > 0L) {
            checkFreeSpace(size);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target), 1048576)) {
            // The ContentResolver returns a null stream when the provider cannot supply one, so
            // this case is reported with the label.
            if (in == null) {
                throw new IOException("Cannot read ".concat(label));
            }
            byte[] buf = new byte[262144];
            long[] last = {-1L};
            bytesTotal = size;
            bytesDone = 0L;
            for (int len; (len = in.read(buf)) != -1;) {
                out.write(buf, 0, len);
                copied += len;
                bytesDone = copied;
                long mb = copied >> 20;
                Consumer listener = progressListener;
                if (listener != null && mb != last[0]) {
                    last[0] = mb;
                    listener.accept("Reading " + label + ": " + mb + " MB");
                }
            }
        }
    }


    public static boolean isExtendedCode(int code) {
        return code == 11 || code == 13 || code == 15 || code == 21 || code == 29 || code == 31
                || isSecondaryGroup(code);
    }

    /**
     * Reads a game serial from the start of an image, or returns null when none is recognised.
     */
    public static String readDiscSerial(int filled, final byte[] disc) {
        if (disc == null || filled < 6) return null;

        // Clamping keeps a count larger than the array from indexing past its end.
        filled = Math.min(filled, disc.length);
        // Six upper-case letters or digits at the start when bytes 28-31 hold C2 33 9F 3D.
        if (filled >= 32 && (disc[28] & 0xFF) == 0xC2 && (disc[29] & 0xFF) == 0x33 && (disc[30] & 0xFF) == 0x9F && (disc[31] & 0xFF) == 0x3D) {
            boolean valid = true;
            for (int index = 0; index < 6; index += 1) {
                final int value = disc[index] & 0xFF;
                if (!((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'))) valid = false;
            }
            if (valid) return new String(disc, 0, 6, StandardCharsets.US_ASCII);
        }

        // Up to six upper-case letters or digits at 0xAC when 0xB2 holds 0x96; at least four
        // are required.
        if (filled >= 0xC0 && (disc[0xB2] & 0xFF) == 0x96) {
            int length = 0;
            for (; length < 6; length += 1) {
                final int value = disc[0xAC + length] & 0xFF;
                if (!((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'))) break;
            }
            // Scanning stops at the first character that is not a letter or digit, so four or five
            // characters give a shorter serial.
            if (length >= 4) return new String(disc, 0xAC, length, StandardCharsets.US_ASCII);
        }

        final String gba = readDiscLabel(filled, disc);
        if (gba != null) return gba;

        // ISO 9660 image with the system identifier PLAYSTATION: take the executable named by
        // BOOT2 in the root directory's SYSTEM.CNF. Any inconsistent structure yields null.
        if (filled < 0x8800 || filled > disc.length || disc[0x8000] != 1
                || disc[0x8001] != 'C' || disc[0x8002] != 'D' || disc[0x8003] != '0'
                || disc[0x8004] != '0' || disc[0x8005] != '1' || disc[0x8006] != 1) return null;

        final String platformId = "PLAYSTATION";
        for (int index = 0; index < platformId.length(); index += 1) {
            if (disc[0x8008 + index] != platformId.charAt(index)) return null;
        }

        final int logicalBlockSize = (disc[0x8080] & 0xFF) | ((disc[0x8081] & 0xFF) << 8);
        if (logicalBlockSize != 2048 || (disc[0x809C] & 0xFF) < 34
                || (disc[0x80B5] & 0x02) == 0) return null;

        final long rootBlock = readUInt32LE(0x809E, disc);
        final long rootLength = readUInt32LE(0x80A6, disc);
        // Each value is stored twice, in little- and big-endian order, and the copies must agree.
        // The root directory is capped at 32768 bytes, which is 16 blocks.
        if (rootBlock != readBigEndianInt(0x80A2, disc)
                || rootLength != readBigEndianInt(0x80AA, disc)
                || rootBlock == 0 || rootLength == 0 || rootLength > 32768
                || rootBlock > 0x00FF_FFFFL) return null;

        long systemCnfBlock = 0;
        long systemCnfLength = 0;
        long rootBlockOffset = -1;
        for (long scannedLength = 0; scannedLength < rootLength && rootBlockOffset < 0;
                scannedLength += 2048) {
            final long blockOffset = rootBlock * 2048 + scannedLength;
            // The whole 2048-byte block must be in the buffer, even when the directory ends
            // earlier. This check also keeps every (int) offset cast below within the array.
            if (blockOffset + 2048 > filled) return null;
            final int rootChunkEnd = (int) Math.min(2048, rootLength - scannedLength);
            for (int recordOffset = 0; recordOffset < rootChunkEnd; ) {
                final int recordLength = disc[(int) (blockOffset + recordOffset)] & 0xFF;
                if (recordLength == 0) break;
                // A directory record may not cross a block boundary. A zero length byte above ends
                // this block's records, and scanning resumes at the next block.
                if (recordLength < 34 || recordOffset + recordLength > 2048) return null;

                final int nameLength = disc[(int) (blockOffset + recordOffset + 32)] & 0xFF;
                if (33 + nameLength > recordLength) return null;
                final boolean directory =
                        (disc[(int) (blockOffset + recordOffset + 25)] & 0x02) != 0;

                if (!directory && matchesIsoFileName(disc, (int) (blockOffset + recordOffset + 33),
                        nameLength, "SYSTEM.CNF")) {
                    systemCnfBlock =
                            readUInt32LE((int) (blockOffset + recordOffset + 2), disc);
                    systemCnfLength =
                            readUInt32LE((int) (blockOffset + recordOffset + 10), disc);
                    if (systemCnfBlock != readBigEndianInt(
                            (int) (blockOffset + recordOffset + 6), disc)
                            || systemCnfLength != readBigEndianInt(
                                    (int) (blockOffset + recordOffset + 14), disc)
                            || systemCnfBlock == 0
                            || systemCnfBlock > 0x00FF_FFFFL
                            || systemCnfLength == 0 || systemCnfLength > 2048) return null;
                    rootBlockOffset = systemCnfBlock * 2048;
                    break;
                }
                recordOffset += recordLength;
            }
        }
        // rootBlockOffset is still -1 when no SYSTEM.CNF entry was found. The file's bytes must
        // also be fully inside the buffer before the (int) casts below.
        if (rootBlockOffset < 0 || rootBlockOffset + systemCnfLength > filled) return null;

        final String systemCnf = new String(disc, (int) rootBlockOffset,
                (int) systemCnfLength, StandardCharsets.ISO_8859_1).replace('\r', '\n');
        for (final String rawLine : systemCnf.split("\n")) {
            final String line = rawLine.trim().toUpperCase(Locale.ROOT);
            if (!line.startsWith("BOOT2")) continue;
            final String afterKey = line.substring(5).trim();
            if (!afterKey.startsWith("=")) continue;
            final String boot2 = afterKey.substring(1).trim();
            // The line has already been upper-cased, so a lower-case "cdrom0:\" also matches.
            if (!boot2.startsWith("CDROM0:\\")) continue;
            String executable = boot2.substring("CDROM0:\\".length());
            while (executable.startsWith("\\") || executable.startsWith("/")) {
                executable = executable.substring(1);
            }
            final int version = executable.indexOf(';');
            // This drops a version suffix such as ";1". A ';' at index 0 is kept.
            if (version > 0) executable = executable.substring(0, version);
            executable = executable.trim();

            // Names shaped like ABCD_123.45 become ABCD-12345.
            if (executable.length() == 11 && executable.charAt(4) == '_'
                    && executable.charAt(8) == '.') {
                boolean categoryAndGroup = true;
                for (int index = 0; index < 4; index += 1) {
                    // Character.isLetter and isDigit also accept non-ASCII letters and digits that
                    // Latin-1 text can contain.
                    categoryAndGroup &= Character.isLetter(executable.charAt(index));
                }
                for (int index = 5; index < 11; index += 1) {
                    if (index == 8) continue;
                    categoryAndGroup &= Character.isDigit(executable.charAt(index));
                }
                if (categoryAndGroup) {
                    return executable.substring(0, 4)
                            + '-' + executable.substring(5, 8)
                            + executable.substring(9, 11);
                }
            }
            // Other executable names of plausible length are returned unchanged.
            if (executable.length() >= 4 && executable.length() <= 15) return executable;
        }
        return null;
    }

    public static boolean isGbaRomSlot(final int slot) { return slot == 7 || slot == 9; }

    public static byte[] readBoundedBytes(final int maximum, final InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before writing, so the output never exceeds maximum. A stream of
            // exactly maximum bytes is accepted, and an empty stream gives an empty array.
            if (output.size() + read > maximum) throw new IOException("Metadata is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** True when the file starts with a RAR signature or its name marks a RAR volume. */
    public static boolean isRarFile(final File file) {
        final String name = file.getName();
        try (InputStream input = new FileInputStream(file)) {
            final byte[] magic = new byte[8];
            int filled = 0;
            while (filled < magic.length) {
                final int read = input.read(magic, filled, magic.length - filled);
                if (read <= 0) break;
                filled += read;
            }
            // Fewer than eight bytes may have been read. The count is passed so the signature
            // check sees only the bytes that are present.
            if (Nxi.isRarSignature(filled, magic)) {
                return true;
            }
        } catch (Exception ignored) {
            // Unreadable files are still judged by their name below.
        }
        return name != null && (name.toLowerCase(Locale.ROOT).endsWith(".rar")
                || Nxi.isRarContinuationName(name));
    }

    public static boolean isSevenZipFile(final File file) {
        try (InputStream input = new FileInputStream(file)) {
            final byte[] magic = new byte[6];
            int filled = 0;
            while (filled < magic.length) {
                final int read = input.read(magic, filled, magic.length - filled);
                if (read <= 0) break;
                filled += read;
            }
            // Files shorter than six bytes, and any read failure, give false.
            return (filled == magic.length && (SevenZipArchive.isSignatureHeader(magic)));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Accepts a folder that is itself a texture root, or one holding numbered tier folders
     * (1x up to 8x) of which at least one is a texture root.
     */
    public static void validateTextureFolder(final File folder) throws IOException {
        // The folder itself is checked first. After that, tiers 1x to 8x are tried in order, and
        // the first match accepts.
        if (sniffMapFolder(folder)) return;
        for (int resolutionScale = 1; resolutionScale <= 8; resolutionScale += 1) {
            if (sniffMapFolder(new File(folder, resolutionScale + "x"))) return;
        }
        throw new IOException("Choose the GBA HD texture folder: tier folders 1x-4x (each with map.nagbmap), or a folder with pack.bin");
    }

    public static boolean isUmdDataName(final byte[] name, final int offset, final int length) {
        if (length < 12) return false;
        for (int index = 0; index < 12; index += 1) {
            int value = name[offset + index] & 0xFF;
            if (value >= 'a' && value <= 'z') value -= 32;
            if (value != "UMD_DATA.BIN".charAt(index)) return false;
        }
        if (length == 12) return true;
        // After the twelve-character name, only ";" followed by at least one digit is allowed. For
        // example, "umd_data.bin;1" is accepted and "UMD_DATA.BIN;" is not. The caller must keep
        // offset + length inside name.
        if (name[offset + 12] != ';' || length == 13) return false;
        for (int index = 13; index < length; index += 1) {
            if (name[offset + index] < '0' || name[offset + index] > '9') return false;
        }
        return true;
    }


    public static long readBigEndianInt(int offset, byte[] data) {
        // The four bytes are read as an unsigned big-endian value in a long. For example, 00 00 01
        // 00 gives 256.
        return (((long)(data[offset] & 0xFF)) << 24) | (((long)(data[offset + 1] & 0xFF)) << 16)
            | (((long)(data[offset + 2] & 0xFF)) << 8) | (((long)(data[offset + 3] & 0xFF)));
    }

    /** Maps a RAR continuation volume name to the name of the first volume present in names. */
    public static String findFirstRarVolume(String selectedName, LinkedHashMap names, LinkedHashMap uris) throws IOException {
        if (!Nxi.isRarContinuationName(selectedName)) return selectedName;
        final String lower = selectedName.toLowerCase(Locale.ROOT);
        final int partIndex = lower.lastIndexOf(".part");
        if (partIndex > 0 && lower.endsWith(".rar")) {
            // digits counts the characters between ".part" and ".rar". For "game.part03.rar",
            // partIndex is 4 and digits is 15 - 4 - 9 = 2, so "game.part01.rar" is tried before
            // the 1- to 4-digit widths.
            final int digits = selectedName.length() - 4 - (partIndex + 5); final int[] widths = new int[] { digits, 1, 2, 3, 4 };
            final String stem = selectedName.substring(0, partIndex + 5);
            for (final int width : widths) {
                if (width <= 0) continue;
                final String candidate = stem + String.format(Locale.ROOT, "%0" + width + "d", 1) + ".rar";
                if (names.containsKey(candidate)) return candidate;
                // uris is keyed by lower-case name. The name returned is the key in names, in its
                // own case. If only uris holds the name, the next width is tried.
                if (uris.get(candidate.toLowerCase(Locale.ROOT)) != null) {
                    for (final Object key : names.keySet()) if (((String) key).equalsIgnoreCase(candidate)) return (String) key;
                }
            }
            throw new IOException("Missing RAR volume: " + stem + "1.rar (keep all .rar / .r00 / .partN.rar files in the same folder)");
        } else {
            final int extension = selectedName.lastIndexOf('.');
            // A name such as "game.r00" maps to "game.rar".
            final String candidate = (extension > 0 ? selectedName.substring(0, extension) : selectedName) + ".rar";
            if (names.containsKey(candidate)) return candidate;
            for (final Object key : names.keySet()) if (((String) key).equalsIgnoreCase(candidate)) return (String) key;
            throw new IOException("Missing RAR volume: " + candidate + " (keep all .rar / .r00 / .partN.rar files in the same folder)");
        }
    }

    /** Checks that the file is an arm64 shared library exporting the entry points the given role requires. */
    public static void validateNativeLibrary(File file, String requiredRole, String label) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            final byte[] header = new byte[64]; input.readFully(header);
            final ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The header must be 64-bit (class 2), little-endian (1), a shared object (type 3) for
            // AArch64 (machine 183), with 64-byte file headers and 56-byte program headers.
            if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F' || header[4] != 2 || header[5] != 1
                    || h.getShort(16) != 3 || h.getShort(18) != 183 || h.getShort(52) != 64 || h.getShort(54) != 56)
                throw new IOException("Component must be an arm64 Android shared library");
            final long programOffset = h.getLong(32); final int programCount = h.getShort(56) & 0xffff;
            if (programCount < 1 || programCount > 1024 || programOffset < 64 || programOffset + programCount * 56L > input.length()) throw new IOException("Invalid ELF program headers");
            boolean loadable = false, dynamic = false;
            for (int i = 0; i < programCount; i++) {
                input.seek(programOffset + i * 56L); final byte[] row = new byte[56]; input.readFully(row); final ByteBuffer p = ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN);
                final int type = p.getInt(0); final long fileOffset = p.getLong(8), fileSize = p.getLong(32), memorySize = p.getLong(40);
                // Every segment must lie inside the file and may not take less memory than file
                // bytes.
                if (fileOffset < 0 || fileSize < 0 || fileOffset > input.length() || fileSize > input.length() - fileOffset || memorySize < fileSize) throw new IOException("Truncated ELF segment");
                loadable |= type == 1; dynamic |= type == 2;
            }
            if (!loadable || !dynamic) throw new IOException("Component has no loadable dynamic code");

            final long sectionOffset = h.getLong(40); final int entrySize = h.getShort(58) & 0xffff, sectionCount = h.getShort(60) & 0xffff;
            if (entrySize != 64 || sectionCount < 1 || sectionCount > 4096 || sectionOffset < 0 || sectionOffset + sectionCount * 64L > input.length()) throw new IOException("Missing ELF symbol metadata");
            final byte[] sectionBytes = new byte[sectionCount * 64]; input.seek(sectionOffset); input.readFully(sectionBytes);
            final ByteBuffer s = ByteBuffer.wrap(sectionBytes).order(ByteOrder.LITTLE_ENDIAN); final HashSet symbols = new HashSet();
            for (int section = 0, base = 0; section < sectionCount; section++, base = section * 64) {
                // Only dynamic symbol tables (section type 11) are read.
                if (s.getInt(base + 4) != 11) continue;
                final long offset = s.getLong(base + 24), size = s.getLong(base + 32), entry = s.getLong(base + 56); final int stringSection = s.getInt(base + 40);
                // The 32 MiB cap (33_554_432) keeps the (int) casts below in range. Entry size 24
                // is the size of a 64-bit ELF symbol. The linked section index must name a real
                // section.
                if (stringSection < 0 || stringSection >= sectionCount || entry != 24 || size < 0 || size > 33_554_432 || offset < 0 || offset + size > input.length()) throw new IOException("Invalid dynamic symbols");
                final int stringBase = stringSection * 64; final long stringOffset = s.getLong(stringBase + 24), stringSize = s.getLong(stringBase + 32);
                if (stringSize < 0 || stringSize > 33_554_432 || stringOffset < 0 || stringOffset + stringSize > input.length()) throw new IOException("Invalid dynamic strings");
                final byte[] symbolBytes = new byte[(int) size], stringBytes = new byte[(int) stringSize]; input.seek(offset); input.readFully(symbolBytes); input.seek(stringOffset); input.readFully(stringBytes);
                final ByteBuffer y = ByteBuffer.wrap(symbolBytes).order(ByteOrder.LITTLE_ENDIAN);
                for (int p = 0; p + 24 <= symbolBytes.length; p += 24) {
                    // Symbols that are undefined (section index 0), local (binding 0) or hidden
                    // (visibility 2) are skipped, so only names the library actually exports
                    // count. A name offset outside the string table is skipped as well, not
                    // rejected.
                    final int nameOffset = y.getInt(p); if (y.getShort(p + 6) == 0 || (symbolBytes[p + 4] >> 4) == 0 || (symbolBytes[p + 5] & 3) == 2 || nameOffset < 0 || nameOffset >= stringBytes.length) continue;
                    int end = nameOffset; while (end < stringBytes.length && stringBytes[end] != 0) end++;
                    final String name = new String(stringBytes, nameOffset, end - nameOffset, java.nio.charset.StandardCharsets.US_ASCII);
                    if (name.startsWith("nimbus_") || name.startsWith("sagas_gx_") || name.equals("staticrecomp_get_module")) symbols.add(name);
                }
            }
            final boolean complete;
            if (requiredRole.equals("core")) {
                complete = isGbaCode(label)
                        ? symbols.contains("nimbus_agb_get_module")
                        : symbols.contains("nimbus_get_module")
                                || symbols.contains("staticrecomp_get_module");
            }
            else if (requiredRole.equals("host")) complete = symbols.contains("nimbus_host_main") && symbols.contains("nimbus_android_component_api")
                        && (symbols.contains("nimbus_agb_host_identity")
                                || symbols.contains("nimbus_agb_host_marker")) == isGbaCode(label);
            else complete = symbols.contains("sagas_gx_graphics_open") && symbols.contains("sagas_gx_stream_write") && symbols.contains("sagas_gx_android_surface_ready");
            if (!complete) throw new IOException("Library does not provide the required " + requiredRole + " interface");
        }
    }

    /** Returns the plain quoted string value found for key, or null. */
    public static String extractQuotedValue(final String document, final String key) {
        final int keyStart = findJsonValueStart(document, key);
        if (keyStart < 0 || keyStart >= document.length() || document.charAt(keyStart) != '"') {
            return null;
        }
        int index = keyStart + 1;
        // Scanning stops at a backslash or a control character, so an escaped or multi-line value
        // gives null, never partly decoded text. An empty value "" gives an empty string.
        while (index < document.length()
                && document.charAt(index) != '"'
                && document.charAt(index) != '\\'
                && document.charAt(index) >= 32) {
            index += 1;
        }
        return index < document.length() && document.charAt(index) == '"'
                ? document.substring(keyStart + 1, index)
                : null;
    }

    /**
     * Imports a RAR archive picked by URI. A multi-volume set needs the folder
     * that holds its parts: without {@code folderTree} a
     * {@link MultiPartRarException} is thrown so the caller can ask for it.
     */
    public final void importFromUri(int slot, Uri uri, Uri folderTree, boolean pack) throws IOException {
        requireSlotAvailable(slot);
        File file;
        // The path is resolved in this order: a file: URI, then a document ID mapped to storage,
        // then the descriptor's link. The first readable file wins and is opened in place with no
        // copy. File stays null only when all three fail.
        resolve: {
            if (uri != null) {
                // A readable path on disk lets the archive be opened in place.
                try {
                    if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                        file = new File(uri.getPath());
                        if (file.isFile() && file.canRead()) {
                            break resolve;
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    if (documentId != null) {
                        if (documentId.startsWith("raw:")) {
                            // The prefixes "raw:", "primary:" and "home:" are 4, 8 and 5
                            // characters long, which is why those substring offsets are used.
                            file = new File(documentId.substring(4));
                        } else if (documentId.startsWith("primary:")) {
                            file = new File("/storage/emulated/0/" + documentId.substring(8));
                        } else if (documentId.startsWith("home:")) {
                            file = new File("/storage/emulated/0/Documents/" + documentId.substring(5));
                        } else {
                            file = null;
                        }
                        if (file != null && file.isFile() && file.canRead()) {
                            break resolve;
                        }
                    }
                } catch (Exception ignored) {
                }
                try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                    if (descriptor != null) {
                        // The link behind /proc/self/fd names the file the provider really opened.
                        // Only targets under /storage/ are used, and the descriptor is closed once
                        // the path is known.
                        String link = Os.readlink("/proc/self/fd/" + descriptor.getFd());
                        if (link != null && link.startsWith("/storage/")) {
                            file = new File(link);
                            if (file.isFile() && file.canRead()) {
                                break resolve;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            file = null;
        }
        if (file != null) {
            File local = new File(Nxi.resolveRarFirstVolume(file));
            if (pack) {
                importRarPack(slot, local, null, null);
            } else {
                extractDiscFromRar(slot, local, null, null);
            }
            return;
        }
        String name = queryDisplayName(uri);
        final File workDir = newIncomingDir();
        try {
            if (folderTree != null) {
                // Multi-volume set: copy the first volume out of the picked folder.
                File volumeDir = new File(workDir, ".vol");
                volumeDir.mkdirs();
                LinkedHashMap byName = new LinkedHashMap<>();
                LinkedHashMap byLowerName = new LinkedHashMap<>();
                EmptyHolder index = indexTreeFiles(folderTree, byName, byLowerName);
                String firstName = findFirstRarVolume(name, byName, byLowerName);
                Uri firstUri = (Uri) byName.get(firstName);
                if (firstUri == null) {
                    // When the exact name is not found, the lookup retries in lowercase, using the
                    // ROOT locale so the folding does not depend on the device language.
                    firstUri = (Uri) byLowerName.get(firstName.toLowerCase(Locale.ROOT));
                }
                if (firstUri == null) {
                    throw new IOException("The selected folder does not contain " + firstName
                            + ". Pick the folder that holds " + name + " and all its RAR parts.");
                }
                File local = new File(volumeDir, sanitizeFileName(firstName));
                copyUriToFile(firstUri, local, firstName);
                if (pack) {
                    importRarPack(slot, local, index, workDir);
                } else {
                    extractDiscFromRar(slot, local, index, workDir);
                }
                // On success workDir is deleted here. On any failure the catch deletes it and
                // rethrows.
                deleteRecursively(workDir);
                return;
            }
            // A name that looks like a later volume part cannot be imported alone, so the folder
            // is asked for before anything is copied.
            if (Nxi.isRarContinuationName(name)) {
                throw new MultiPartRarException(slot, uri, name, pack);
            }
            // Read the first 64 KiB to check the archive's header flags.
            File probe = new File(workDir, ".probe.rar");
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(probe)) {
                if (in == null) {
                    throw new IOException("Cannot read " + name);
                }
                byte[] buffer = new byte[65536];
                int length;
                int read;
                // A single read may return fewer bytes than asked, so this loops until 65,536
                // bytes or end of stream. A shorter archive is probed with what it has.
                for (length = 0; length < 65536; length += read) {
                    read = in.read(buffer, length, 65536 - length);
                    if (read <= 0) {
                        break;
                    }
                }
                out.write(buffer, 0, length);
            }
            int flags = Nxi.probeRarVolume(probe);
            probe.delete();
            // When bit value 2 is set in the probed flags, the archive is treated as one volume of
            // a set, and the caller must supply the folder.
            if ((flags & 2) != 0) {
                throw new MultiPartRarException(slot, uri, name, pack);
            }
            // An empty display name falls back to "archive.rar". A name that could not be read at
            // all arrives here as "image".
            File local = new File(workDir, sanitizeFileName(name.isEmpty() ? "archive.rar" : name));
            copyUriToFile(uri, local, name);
            if (pack) {
                importRarPack(slot, local, null, workDir);
            } else {
                extractDiscFromRar(slot, local, null, workDir);
            }
            deleteRecursively(workDir);
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    public final String extract7zChannel(int slot, FileChannel channel) throws IOException {
        if (isCoreIndex(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a 7z");
        }
        final File workDir = newIncomingDir();
        try {
            SevenZipArchive arc = new SevenZipArchive(channel);

            // 16 GiB is 17,179,869,184 bytes, summed over selected entries only.
            final long MAX_BYTES = 16L * 1024 * 1024 * 1024;
            ArrayList<MediaEntry> entries = arc.files;
            boolean[] selected = new boolean[entries.size()];
            long total = 0;
            int filesTotal = 0;
            String top = null;
            boolean multiTop = false;
            for (int i = 0; i < entries.size(); i++) {
                MediaEntry e = entries.get(i);
                String name = e.name;

                if (!isSafeEntryPath(name)) {
                    throw new IOException("Invalid entry in the 7z: " + name);
                }
                // Skipped entries are still path-checked above, but they count toward neither the
                // size limit, the file count nor the top-folder check.
                if (e.isDirectory || e.folderIndex < 0) continue;
                selected[i] = true;
                filesTotal++;
                total += e.size;
                if (total > MAX_BYTES)
                    throw new IOException("The 7z is larger than 16 GB");
                // A single top-level folder is used as the pack root.
                int slash = name.indexOf('/');
                name = slash < 0 ? name : name.substring(0, slash);
                if (top == null) top = name; else if (!top.equals(name)) multiTop = true;
            }
            if (filesTotal == 0) {
                throw new IOException("The 7z holds no files");
            }
            long[] state_sync = new long[]{-1}; arc.extract(selected, new ArchiveExtractor(workDir, arc), new SevenZipProgress(this, state_sync, total), total);
            // The pack root is the one shared top-level folder. For "Pack/a.png" and
            // "Pack/b/c.png" it is workDir/Pack. A lone "a.png", or two different heads, keeps
            // workDir itself.
            File extracted = (!multiTop && top != null && new File(workDir, top).isDirectory())
                    ? new File(workDir, top) : workDir;
            // Validation runs before the move, so a bad layout throws while the files are still in
            // workDir, and the catch removes them.
            if (isGbaTextureSlot(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveReplacing(extracted, target);
            deleteRecursively(workDir);
            // Removing the ".uri" key lets the stored absolute path replace any earlier URI link
            // for the slot. commit() writes synchronously before the path is returned.
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    public final String pack7zSource(int slot, ArchiveReader source) throws IOException {
        if (isCoreIndex(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a 7z");
        }
        final File workDir = newIncomingDir();
        final long started = System.nanoTime();
        try {
            // Resets progress. bytesTotal stays -1 until the engine reports a size.
            final long state_sync[] = new long[]{-1}; bytesDone = 0; bytesTotal = -1;
            File extracted = Nxi.unpack7zPack(source, workDir, new DecompressProgress(this, state_sync, 1));

            if (isGbaTextureSlot(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveReplacing(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            logImportTiming("pack from 7z (engine)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Zip import through the native engine. Same validate-and-move tail as the
     * other importers, so a bad layout fails before the pack is moved into place.
     */
    public final String packZipSource(int slot, ArchiveReader source) throws IOException {
        if (isCoreIndex(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a zip");
        }
        final File workDir = newIncomingDir();
        try {
            final long state_sync[] = new long[]{-1}; bytesDone = 0;bytesTotal = -1;
            final long started = System.nanoTime();
            final File extracted = Nxi.unpackZipPack(source, workDir, new UnpackProgress(this, state_sync, slot, 1));
            final long unpacked = System.nanoTime();

            if (isGbaTextureSlot(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveReplacing(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            // Integer division by 1,000,000 turns nanoseconds into milliseconds, so 2,499,999 ns
            // shows as 2 ms.
            logImportTiming("pack from zip (engine, unpack alone " + (unpacked - started) / 1_000_000 + " ms)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Zip import in Java, entry by entry. Entries that would land outside the
     * working folder are rejected.
     */
    public final String unzipStream(int slot, InputStream stream) throws IOException {
        if (isCoreIndex(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a zip");
        }
        final File workDir = newIncomingDir();
        final long started = System.nanoTime();
        try {
            // 262,144-byte copy buffer, over a 1 MiB buffered input.
            final byte[] buffer = new byte[1 << 18];
            final long MAX_BYTES = 16L * 1024 * 1024 * 1024;
            long total = 0;
            int filesTotal = 0;
            String top = null;
            boolean multiTop = false;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(stream, 1 << 20))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Backslashes are turned into slashes first, so the checks below also catch
                    // Windows-style paths.
                    String name = entry.getName().replace('\\', '/');
                    if (name.startsWith("/") || name.contains("../") || name.endsWith("/..")
                            || name.equals("..") || name.contains("\0"))
                        throw new IOException("Invalid entry in the zip: " + name);
                    // A single top-level folder is used as the pack root.
                    final int slash = name.indexOf('/');
                    final String head = slash < 0 ? name : name.substring(0, slash);
                    if (top == null) top = head; else if (!top.equals(head)) multiTop = true;
                    File out = new File(workDir, name);
                    // Canonical paths resolve "." and existing symlinks that the string checks
                    // above miss. The added separator stops a sibling such as "work2" from passing
                    // as inside "work", and it rejects an entry that resolves to the working
                    // folder itself.
                    if (!out.getCanonicalPath().startsWith(workDir.getCanonicalPath() + File.separator))
                        throw new IOException("Invalid entry in the zip: " + name);
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        try (FileOutputStream writer = new FileOutputStream(out)) {
                            for (int n; (n = zip.read(buffer)) != -1; ) {
                                writer.write(buffer, 0, n);
                                total += n;
                                // This counts bytes actually written, not the size the entry
                                // header claims. A header that understates its size still stops
                                // here, at most one 262,144-byte buffer past 16 GiB.
                                if (total > MAX_BYTES)
                                    throw new IOException("The zip is larger than 16 GB");
                            }
                        }
                        // Only file entries are counted, so a zip that holds nothing but folders
                        // is rejected.
                        filesTotal++;
                    }
                    zip.closeEntry();
                }
            }
            if (filesTotal == 0) {
                throw new IOException("The zip holds no files");
            }
            final long unpacked = System.nanoTime();

            // The root is picked as in the 7z importer: the single shared top folder when it is a
            // directory, else workDir.
            File extracted = (!multiTop && top != null && new File(workDir, top).isDirectory())
                    ? new File(workDir, top) : workDir;
            if (isGbaTextureSlot(slot)) {
                validateTextureFolder(extracted);
            } else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);

            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveReplacing(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            logImportTiming("pack from zip (Java loop, unpack alone " + (unpacked - started) / 1_000_000 + " ms)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Returns the path saved for {@code slot}, or "" if the slot has none or the
     * saved file no longer exists.
     */
    public final String getSavedPath(int slot) {
        if (isIndex28(slot)) return "";
        final String assetKey = assetFileName(slot);

        final String baked = getBakedLinkPath(slot);
        // When nothing has been stored for the slot, the baked link path is used.
        final String name = prefs.getString(assetKey, baked);
        // Values that are not absolute paths are returned as stored.
        return (!name.startsWith("/") || new File(name).exists()) ? name : "";
    }

    /** Display name of a picked document, or "image" when it can't be read. */
    public final String queryDisplayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            // A null or empty cursor, or a null name, falls through to "image".
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return "image";
    }
}

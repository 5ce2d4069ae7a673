package com.obvodex.crossplay;
import android.content.Context;
import android.content.SharedPreferences;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.BaseStream;
import org.json.JSONObject;

public final class ContainerProbe {

public static final String[] gameCodes = {
        "GD7E70", "GZ3E70", "GZEE70", "AZJE70", "BDBE70", "ULUS10537",
        "ULUS10234", "ULUS10081", "SLUS21842", "SLUS21442", "UCES00422",
        "SLUS21678", "SLES55605", "NPJH50107", "NPHG00087", "SLPS25499",
};

public static final int[] blockSizes = {0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24,
        26, 29, 31, 33};
public static final int[] secondSlots =
        {3, 4, 5, 8, 10, 12, 14, 16, 18, 20, 22, 25, 27, 30, 32, 34};
public static final int[] gameIndexBySlot = {0, 1, 2, 0, 1, 2, 2, 3, 3, 4, 4, 5, 5,
        6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 10, 11, 11, 12, 12, 12, 13, 13, 14, 14,
        15, 15, 15};
public static final int[] altOffsets = {-1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 23,
        -1, 28, -1, -1, 35};
public static final String[] discExtensions = {".iso", ".gcm", ".gba", ".bin",
        ".img", ".rom", ".gcz", ".ciso", ".rvz", ".wia", ".cso", ".zso"};
public static final String[] imageExtensions = {".wbfs"};
public static final String[][] slotGroups;
public JSONObject stateJson;
public SaveVault saveVault;
public Consumer listener;
public volatile long pendingId = -1L;
public final HashMap cache = new HashMap<>();
public final Context context;
public final File rootDir;
public final SharedPreferences prefs;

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
            if (!matchesGameId(json, gameCodes[slotGameIndex])) {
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
    File tagTeamTexturePack = findTextureRoot(dir);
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
    File texturePack = findTextureRoot(dir);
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
    String suffix = isSupported(slot) ? "disc" : isMoviesIndex(slot) ? "movies" : "textures";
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
            .append(kind.equals("core") ? "." + name : kind.equals("host") && isGbaTarget(name) ? ".agb" : "")
            .toString();
}

public static File extractDiscFrom7z(FileChannel channel, File mediaDir, int slot,
                                     UnpackProgress progress) throws IOException {
    SevenZipArchive archive = new SevenZipArchive(channel);
    int game = gameIndexForSlot(slot);
    int limit = getHeaderSize(slot);
    final int maxImages = 8;

    ArrayList entries = archive.files;
    boolean[] picked = new boolean[entries.size()];
    int[] pickedIndex = new int[maxImages];
    String[] pickedExt = new String[maxImages];
    long selectedBytes = 0;
    int found = 0;
    boolean sawWbfs = false;
    for (int i = 0; i < entries.size(); ++i) {
        MediaEntry entry = (MediaEntry) entries.get(i);
        if (entry.enabled || entry.count < 0) {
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
    String kind = isLegacyCode(slot) ? "GBA ROM" : "disc image";
    if (found == 0) {
        String why = sawWbfs
                ? "This 7z holds an image the launcher cannot use (.wbfs). Use an .iso, .cso, .gcz, .ciso or .rvz."
                : StringConcat.of("The 7z holds no ", kind, " (.iso, .gcm or .gba).");
        throw new IOException(why);
    }

    File[] temp = new File[maxImages];
    boolean[] keep = new boolean[maxImages];
    String[] dataName = {null};
    int longest = pickedIndex[found - 1];
    try {
        archive.extract(picked, new LimitedSinkFactory(found, pickedIndex, temp, mediaDir, pickedExt,
                limit, slot, dataName, keep, longest), progress, selectedBytes);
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
        if (keep[i2]) {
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
        if (LaunchConfig.detectImageFileFormat(candidate) != 0) {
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
        String detail = firstReject == null ? "" : StringConcat.of(" (", firstReject, ")");
        String detectedDetail = anyRead || dataName[0] == null ? "" : "; found " + dataName[0];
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
            if (!filesEqual(file, destination)) {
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
}

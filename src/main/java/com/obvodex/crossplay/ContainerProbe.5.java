package com.obvodex.crossplay;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContainerProbe {

    public static final String[] gameCodes = {
            "GD7E70", "GZ3E70", "GZEE70", "AZJE70", "BDBE70",
            "ULUS10537", "ULUS10234", "ULUS10081", "SLUS21842",
            "SLUS21442", "UCES00422", "SLUS21678", "SLES55605",
            "NPJH50107", "NPHG00087", "SLPS25499"
    };
    public static final int[] blockSizes = {
            0, 1, 2, 7, 9, 11, 13, 15,
            17, 19, 21, 24, 26, 29, 31, 33
    };
    public static final int[] defaultSlot = {28};
    public static final String[][] codeNames;
    public static final String[][] codeAliases;
    public static final String[][] knownDiscs;
    public final Context context;
    public final SharedPreferences prefs;
    public final File baseDir;
    public final HashMap cache = new HashMap<>();
    public Consumer progressListener;
    public SaveVault vault;

    /**
     * Indices 0–15 go through blockSizes, so 3 becomes 7 and 15 becomes 33. Any other value,
     * including negatives and 16, is returned unchanged.
     */
    public static int remapSlot(int i) {
        if (i >= 0 && i < 16) {
            return blockSizes[i];
        }
        return i;
    }

    /**
     * Up to 8 header bytes are read, and a short stream passes its real count on. An unreadable or
     * unmatched stream still gets the name check, which ignores case for ".rar".
     */
    public static boolean isArchiveFile(ContentResolver resolver, Uri uri, String name) {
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
            if (NativeArchives.isRarSignature(count, header)) {
                return true;
            }
        } catch (Exception unused) {
            // unreadable content falls back to the file name
        }
        if (name == null) {
            return false;
        }
        return name.toLowerCase(Locale.ROOT).endsWith(".rar") || NativeArchives.isRarContinuationName(name);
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
        File dir = new File(getStorageDir(this.context), "quick-versus/" + str);
        File cardFile = new File(dir, "card.raw");
        File stateFile = new File(dir, "duel.sgs");
        // these titles may start without a saved state
        boolean stateOptional = isKnownTitleId(str) || isSonyDiscId(str);
        // Titles other than these two kinds need both card.raw and duel.sgs; for these kinds only
        // the card is required.
        if (!cardFile.isFile() || !stateOptional && !stateFile.isFile()) {
            throw new IOException("Quick Versus assets are missing");
        }
        if (isKnownTitleId(str)) {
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
                        copyWithSha256(zipInputStream, target, 67108864L);
                    }
                }
            }
            String[] paths = new String[2];
            paths[0] = memstickDir.getAbsolutePath();
            paths[1] = stateFile.isFile() ? stateFile.getAbsolutePath() : "";
            return paths;
        }
        if (isSonyDiscId(str)) {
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
                        copyWithSha256(zipInputStream, target, 67108864L);
                    }
                }
            }

            if (stateFile.isFile()) {
                try (InputStream input = new FileInputStream(stateFile)) {
                    // The state is copied under "qv" as start.nps2, capped at 2 GiB (2147483648
                    // bytes).
                    copyWithSha256(input, new File(matchDir, "start.nps2"), 2147483648L);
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
            copyWithSha256(input, partFile, cardFile.length());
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
        String id = probeGameId(size, image);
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
        long rootSector = readLittleEndian32(32926, image);
        long rootLength = readLittleEndian32(32934, image);
        // ISO 9660 stores each number twice, little-endian then big-endian, and the two must
        // agree. A root of at most 32768 bytes spans no more than 16 sectors.
        if (rootSector != readBigEndian32(32930, image) || rootLength != readBigEndian32(32938, image)
                || rootSector == 0L || rootLength == 0L || rootLength > 32768L || rootSector > 16777215L) {
            return null;
        }
        String[][] discs = knownDiscs;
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
                    long extent = readLittleEndian32(record + 2, image);
                    long dataLength = readLittleEndian32(record + 10, image);
                    boolean consistent = extent == readBigEndian32(record + 6, image)
                            && dataLength == readBigEndian32(record + 14, image);
                    int nameOffset = record + 33;
                    if (isoNameMatches(image, nameOffset, nameLength, "SYSTEM.CNF")) {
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
                            if (isoNameMatches(image, nameOffset, nameLength,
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
     * The size passed to copyWithSha256 caps each copy: 1 MiB for the fixed files and 64 KiB per
     * profile.
     */
    public final void prepareAssets() throws IOException, NoSuchAlgorithmException, JSONException {
        Context context = this.context;
        File storageDir = getStorageDir(context);
        storageDir.mkdirs();
        final File bakedDir = new File(storageDir, "baked");
        JSONObject catalog = getCatalog();
        for (String name : new String[]{"state_layout.ref", "state_layout.android", "THIRD_PARTY_NOTICES.txt"}) {
            File target = new File(storageDir, name);
            try (InputStream input = context.getAssets().open(name)) {
                copyWithSha256(input, target, 1048576L);
            }
        }
        updateNetplayConfig(context);
        JSONArray games = catalog.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            String game = games.getString(i);
            try (InputStream input = context.getAssets().open("profiles/" + game + ".conf")) {
                copyWithSha256(input, new File(storageDir, "profiles/" + game + ".conf"), 65536L);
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
                        JSONObject asset = !isKnownTitleId(code) && !isSonyDiscId(code) && !"state".equals(kind)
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
                                    if (!copyWithSha256(input, target, asset.getLong("size"))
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
                ready = packId.equals(new String(readUpTo(1024, input), StandardCharsets.UTF_8));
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
                            hash = copyWithSha256(input, partFile, asset.getLong("size"));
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
        String storagePath = getStorageDir(context).getAbsolutePath();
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
        if (!NativeArchives.nativeAvailable) {
            return null;
        }
        try {
            return this.context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception unused) {
            return null;
        }
    }

}

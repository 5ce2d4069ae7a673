package com.obvodex.crossplay;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContainerProbe {

    /**
     * The next four arrays describe 36 slots (0 to 35) and 16 games. gameCodes, primarySlots,
     * secondarySlots and extraSlots are indexed by game, and slotGames maps a slot back to its
     * game. For example, game 2 owns slots 2, 5 and 6, so slotGames holds 2 at each of those
     * indices.
     */
    public static final String[] gameCodes = {"GD7E70", "GZ3E70", "GZEE70", "AZJE70", "BDBE70", "ULUS10537",
            "ULUS10234", "ULUS10081", "SLUS21842", "SLUS21442", "UCES00422", "SLUS21678", "SLES55605", "NPJH50107",
            "NPHG00087", "SLPS25499"};
    public static final int[] primarySlots = {0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24, 26, 29, 31, 33};
    public static final int[] secondarySlots = {3, 4, 5, 8, 10, 12, 14, 16, 18, 20, 22, 25, 27, 30, 32, 34};
    public static final int[] slotGames = {0, 1, 2, 0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 10,
            11, 11, 12, 12, 12, 13, 13, 14, 14, 15, 15, 15};
    /**
     * -1 means the game has no third slot. The games that have one are 2, 10, 12 and 15, using
     * slots 6, 23, 28 and 35.
     */
    public static final int[] extraSlots = {-1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 23, -1, 28, -1, -1, 35};
    public static final String[] imageExtensions = {".wbfs"};
    public static final String[][] codeAliases;
    public static final String[][] knownDiscs;
    public static final String[][] discAliases;
    public JSONObject manifest;
    public SaveVault saveVault;
    public Consumer progressListener;
    public volatile long bytesDone = -1L;
    public final HashMap<String, String> cache = new HashMap<>();
    public final Context context;
    public final File baseDir;
    public final SharedPreferences prefs;

    /**
     * Each call gets its own random staging folder so imports never share one. cleanUpStaleFiles
     * empties .incoming wholesale, so it must not run while an import is still using its folder.
     */
    public final File newIncomingDir() throws IOException {
        ensureDir(getLibraryDir());
        File dir = new File(getLibraryDir(), ".incoming/" + UUID.randomUUID());
        dir.mkdirs();
        return dir;
    }

    public final File getLibraryDir() {
        return new File(getStorageDir(context), "NimbusProjectDBZ");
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
                CompressedImage image = CompressedImage.open(new ChannelSource(2, channel), size, size);
                try {
                    return describeImage(image, code);
                } finally {
                    image.release();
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
            return name.isEmpty() ? "" : new File(getStorageDir(context), "baked/" + name).getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean hasPreviousSelection(String kind, String hash) {
        return prefs.contains(componentName(kind, hash) + ".previous");
    }

    /**
     * With no component selected, the catalog's release version is reported. Otherwise the signed
     * version is used, or "CUSTOM-" plus the first 8 hex digits of the library digest.
     */
    public final String getRendererVersion(String renderer) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!prefs.contains(componentName("renderer", renderer))) {
            return getCatalog().getJSONObject("runtime_release").getString("renderer");
        }
        File manifest = new File(new File(resolveNativeLibrary("renderer", renderer)).getParentFile(), "component.json");
        try (InputStream in = new FileInputStream(manifest)) {
            JSONObject record = new JSONObject(new String(readBoundedBytes(65536, in), StandardCharsets.UTF_8));
            String[] signed = ReleaseTicket.readSigned(manifest.getParentFile(), record);
            return signed != null ? signed[1] : "CUSTOM-" + ReleaseTicket.hex(ReleaseTicket.digest(new File(resolveNativeLibrary("renderer", renderer)))).substring(0, 8);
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
                if (!isIndex28(slot) && !isSupported(slot) && !prefs.getBoolean("linked." + slot, false)) {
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
                if (isSupported(slot)) {
                    File candidate = findValidImage(new File(root, (isLegacyCode(slot) ? "roms" : "discs") + "/" + code), slot);
                    // when only relinking removed entries, accept a single unambiguous image only
                    if (candidate != null && (!removedOnly || countValidImages(new File(root, (isLegacyCode(slot) ? "roms" : "discs") + "/" + code), slot) == 1)) {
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
                if (isAltFormat(slot)) {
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
        long available = new StatFs(getStorageDir(context).getAbsolutePath()).getAvailableBytes();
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
        String key = componentName(kind, hash);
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
                    verifyComponent(new File(old), kind, hash);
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
            File[] roots = {new File(getStorageDir(context), "discs"), new File(getStorageDir(context), "linked-packs"),
                    new File(context.getFilesDir(), "packs")};
            for (File root : roots) {
                File[] entries = root.listFiles(new EntryFilter(1));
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
                if (isCompressedPspHeader(got, magic)) {
                    throw new IOException("A PSP CSO / ZSO image is linked as it is, not decompressed.");
                }
                ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
                try {
                    IoUtil.decompress(channel, new CappedOutputStream(headerBytes), null);
                } catch (CapReachedException ignored) {
                    // only the start of the image is needed to identify it
                }
                byte[] header = headerBytes.toByteArray();
                // A negative slot means the game is identified from the header and the slot is
                // chosen from that.
                if (slot < 0) {
                    int game = identifyGame(header);
                    if (game < 0) {
                        throw new IOException("This disc image is not one of our games.");
                    }
                    slot = slotForGame(game);
                } else {
                    int length = headerLength(slot);
                    if (header.length < length) {
                        throw new IOException("This disc image is too small.");
                    }
                    // The header is cut to exactly headerLength bytes, so this early check sees
                    // the same length as the check on the written file below.
                    String mismatch = checkDiscHeader(slot, Arrays.copyOf(header, length));
                    if (mismatch != null) {
                        throw new IOException("This disc image is not " + gameTitles[gameIndexForSlot(slot)] + " \u2014 "
                                + variantLabel(slot) + (!mismatch.trim().isEmpty() ? " (" + mismatch + ")" : "") + ".");
                    }
                }
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(image), 1048576)) {
                    long[] lastReport = {-1L};
                    IoUtil.decompress(channel, out, new ProgressCallback(this, lastReport, 0));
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
                int length = headerLength(slot);
                byte[] written = new byte[length];
                try (FileInputStream in = new FileInputStream(image)) {
                    IoUtil.readFully(in, written, length);
                }
                String mismatch = checkDiscHeader(slot, written);
                if (mismatch != null) {
                    throw new IOException("This disc image is not " + gameTitles[gameIndexForSlot(slot)] + " \u2014 "
                            + variantLabel(slot) + (mismatch.trim().isEmpty() ? "" : " (" + mismatch + ")") + ".");
                }
                File target = discTargetFile(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], "image.iso");
                // The move must happen before the staging folder is deleted, because the image
                // still lives inside it. The slot is only pointed at the target after the move, so
                // it never refers to a staging path.
                moveFile(image, target);
                deleteRecursively(staging);
                recordLinkedDisc(slot, target.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), target.getAbsolutePath()).remove(assetFileName(slot) + ".uri").commit();
                // Returns the slot and the path separated by a tab, which matters when the slot
                // was identified rather than given.
                return slot + "\t" + target.getAbsolutePath();
            } catch (Exception e) {
                deleteRecursively(staging);
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void exportSavesAndMigrate() {
        // PS2 memory cards are mirrored to shared storage so they survive an uninstall
        for (int i = 0; i < 16; i++) {
            String code = gameCodes[i];
            if (isPs2Code(code)) {
                try {
                    copyDirectory(new File(getStorageDir(context), "games/" + code + "/out/memcard/port0"),
                            new File(Environment.getExternalStorageDirectory(),
                                    "Documents/NimbusProjectDBZ/saves/" + code + "/port0"));
                } catch (Exception ignored) {
                }
            }
        }
        try {
            migrateDirectory(new File(getStorageDir(context), "games"), getLibraryDir());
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
            File extracted = extract7z(channel, staging, slot, extractSpecFor(slot));
            File target = discTargetFile(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
            moveFile(extracted, target);
            deleteRecursively(staging);
            logTiming("disc from 7z (Java loop)", start, target);
            recordLinkedDisc(slot, target.getAbsolutePath());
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
        if (!prefs.contains(componentName("core", core))) {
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
        String[] signed = ReleaseTicket.readSigned(dir, record);
        String digest = ReleaseTicket.hex(ReleaseTicket.digest(library));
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

    public final String extractDiscFrom7zEngine(int slot, SevenZipArchive archive) throws IOException {
        File staging = newIncomingDir();
        long start = System.nanoTime();
        try {
            File extracted = Nxi.extractFrom7z(archive, staging, slot, extractSpecFor(slot));
            File target = discTargetFile(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
            moveFile(extracted, target);
            deleteRecursively(staging);
            logTiming("disc from 7z (engine)", start, target);
            recordLinkedDisc(slot, target.getAbsolutePath());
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
        String key = componentName(kind, code);
        String selected = prefs.getString(key, "");
        if (!selected.isEmpty()) {
            return selected;
        }
        String fileName = kind.equals("core") ? StringUtil.concat("lib", code, ".so")
                : kind.equals("host")
                ? isGbaCode(code) ? "libnimbus_agb_host.so"
                : isPs2Code(code) ? "libnimbus_ps2_host.so" : isPspCode(code) ? "libnimbus_psp_host.so" : "libnimbus_host.so"
                : isPs2Code(code) ? "libsagas_live_graphics_ps2.so"
                : isPspCode(code) ? "libsagas_live_graphics_psp.so" : "libsagas_live_graphics.so";
        // PSP titles may ship a per-game build next to the generic one
        if (kind.equals("host") && isPspCode(code)) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir,
                    StringUtil.concat("libnimbus_psp_host_", code, ".so"));
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        if (kind.equals("renderer") && isPspCode(code)) {
            File file = new File(context.getApplicationInfo().nativeLibraryDir,
                    StringUtil.concat("libsagas_live_graphics_psp_", code, ".so"));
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
    public final String extractDiscFromRar(int slot, File archiveFile, RarOpenOptions options, File workDir) throws IOException {
        File staging = workDir != null ? workDir : newIncomingDir();
        long start = System.nanoTime();
        try {
            try (RarArchive archive = Nxi.openRar(archiveFile, options)) {
                File extracted = Nxi.extractFromRar(archive, staging, slot, extractSpecFor(slot));
                File target = discTargetFile(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], extracted.getName());
                moveFile(extracted, target);
                if (workDir == null) {
                    deleteRecursively(staging);
                }
                logTiming("disc from RAR (engine)", start, target);
                recordLinkedDisc(slot, target.getAbsolutePath());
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

}

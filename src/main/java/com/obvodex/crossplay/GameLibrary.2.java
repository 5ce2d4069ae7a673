package com.obvodex.crossplay;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;

/**
 * Imports game archives (zip, 7z, RAR) into the library and remembers where
 * each slot's files live.
 */
public final class GameLibrary {

    /** Game codes, one per game. */
    public static final String[] gameCodes = {
        "GD7E70", "GZ3E70", "GZEE70", "AZJE70", "BDBE70", "ULUS10537", "ULUS10234", "ULUS10081",
        "SLUS21842", "SLUS21442", "UCES00422", "SLUS21678", "SLES55605", "NPJH50107", "NPHG00087",
        "SLPS25499",
    };
    /**
     * Has the same length as gameCodes, one entry per game.
     */
    public static final int[] firstSlots = {0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24, 26, 29, 31, 33};
    /**
     * Has the same length as gameCodes. -1 entries carry no slot number.
     */
    public static final int[] extraSlots = {-1, -1, 6, -1, -1, -1, -1, -1, -1, -1, 23, -1, 28, -1, -1, 35};
    public static final int[] specialSlots = {28};
    public static final String[][] codeNames;
    public static final String[][] codeAliases;
    public JSONObject config;
    public SaveVault saveVault;
    public Consumer callback;

    /** Bytes done / total of the current decompression. */
    public volatile long bytesDone = -1L;
    public volatile long bytesTotal = -1L;

    public final Context context;
    public final File baseDir;
    public final SharedPreferences prefs;

    /**
     * Imports a RAR archive picked by URI. A multi-volume set needs the folder
     * that holds its parts: without {@code folderTree} a
     * {@link RarVolumesNeededException} is thrown so the caller can ask for it.
     */
    public final void importFromUri(int slot, Uri uri, Uri folderTree, boolean pack) throws IOException {
        checkImportable(slot);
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
            File local = new File(NativeArchives.realPath(file));
            if (pack) {
                installRarPack(slot, local, null, null);
            } else {
                installRar(slot, local, null, null);
            }
            return;
        }
        String name = queryDisplayName(uri);
        final File workDir = createStagingDir();
        try {
            if (folderTree != null) {
                // Multi-volume set: copy the first volume out of the picked folder.
                File volumeDir = new File(workDir, ".vol");
                volumeDir.mkdirs();
                LinkedHashMap byName = new LinkedHashMap<>();
                LinkedHashMap byLowerName = new LinkedHashMap<>();
                DocumentIndex index = indexFolder(folderTree, byName, byLowerName);
                String firstName = firstVolumeName(name, byName, byLowerName);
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
                File local = new File(volumeDir, safeFileName(firstName));
                copyUriToFile(firstUri, local, firstName);
                if (pack) {
                    installRarPack(slot, local, index, workDir);
                } else {
                    installRar(slot, local, index, workDir);
                }
                // On success workDir is deleted here. On any failure the catch deletes it and
                // rethrows.
                deleteRecursively(workDir);
                return;
            }
            // A name that looks like a later volume part cannot be imported alone, so the folder
            // is asked for before anything is copied.
            if (NativeArchives.isVolumePartName(name)) {
                throw new RarVolumesNeededException(slot, uri, name, pack);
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
            int flags = NativeArchives.probeRarFlags(probe);
            probe.delete();
            // When bit value 2 is set in the probed flags, the archive is treated as one volume of
            // a set, and the caller must supply the folder.
            if ((flags & 2) != 0) {
                throw new RarVolumesNeededException(slot, uri, name, pack);
            }
            // An empty display name falls back to "archive.rar". A name that could not be read at
            // all arrives here as "image".
            File local = new File(workDir, safeFileName(name.isEmpty() ? "archive.rar" : name));
            copyUriToFile(uri, local, name);
            if (pack) {
                installRarPack(slot, local, null, workDir);
            } else {
                installRar(slot, local, null, workDir);
            }
            deleteRecursively(workDir);
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    public final String extract7zChannel(int slot, FileChannel channel) throws IOException {
        if (isSnesID(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a 7z");
        }
        final File workDir = createStagingDir();
        try {
            SevenZipArchive arc = new SevenZipArchive(channel);

            // 16 GiB is 17,179,869,184 bytes, summed over selected entries only.
            final long MAX_BYTES = 16L * 1024 * 1024 * 1024;
            ArrayList entries = arc.entries;
            boolean[] selected = new boolean[entries.size()];
            long total = 0;
            int filesTotal = 0;
            String top = null;
            boolean multiTop = false;
            for (int i = 0; i < entries.size(); i++) {
                MediaEntry e = (MediaEntry) entries.get(i);
                String name = e.name;

                if (!isSafePath(name)) {
                    throw new IOException("Invalid entry in the 7z: " + name);
                }
                // Skipped entries are still path-checked above, but they count toward neither the
                // size limit, the file count nor the top-folder check.
                if (e.enabled || e.count < 0) continue;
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
            if (isAltFormat(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveFile(extracted, target);
            deleteRecursively(workDir);
            // Removing the ".uri" key lets the stored absolute path replace any earlier URI link
            // for the slot. commit() writes synchronously before the path is returned.
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    public final String pack7zSource(int slot, SourceDownloader source) throws IOException {
        if (isSnesID(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a 7z");
        }
        final File workDir = createStagingDir();
        final long started = System.nanoTime();
        try {
            // Resets progress. bytesTotal stays -1 until the engine reports a size.
            final long state_sync[] = new long[]{-1}; bytesDone = 0; bytesTotal = -1;
            File extracted = NativeArchives.unpack7zPack(source, workDir, new DecompressProgress(this, state_sync, 1));

            if (isAltFormat(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveFile(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            logImport("pack from 7z (engine)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Zip import through the native engine. Same validate-and-move tail as the
     * other importers, so a bad layout fails before the pack is moved into place.
     */
    public final String packZipSource(int slot, SourceDownloader source) throws IOException {
        if (isSnesID(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a zip");
        }
        final File workDir = createStagingDir();
        try {
            final long state_sync[] = new long[]{-1}; bytesDone = 0;bytesTotal = -1;
            final long started = System.nanoTime();
            final File extracted = NativeArchives.unpackZipPack(source, workDir, new UnpackProgress(this, state_sync, slot, 1));
            final long unpacked = System.nanoTime();

            if (isAltFormat(slot)) validateTextureFolder(extracted);
            else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);
            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveFile(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            // Integer division by 1,000,000 turns nanoseconds into milliseconds, so 2,499,999 ns
            // shows as 2 ms.
            logImport("pack from zip (engine, unpack alone " + (unpacked - started) / 1_000_000 + " ms)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Zip import in Java, entry by entry. Entries that would land outside the
     * working folder are rejected.
     */
    public final String unzipStream(int slot, InputStream stream) throws IOException {
        if (isSnesID(slot)) {
            throw new IOException("Discs and the ROM are linked directly, not from a zip");
        }
        final File workDir = createStagingDir();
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
            if (isAltFormat(slot)) {
                validateTextureFolder(extracted);
            } else if (isExtendedIndex(slot)) checkPackFolder(extracted, slot);

            File target = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
            moveFile(extracted, target);
            deleteRecursively(workDir);
            clearSavedPath(slot, target.getAbsolutePath());
            prefs.edit().putString(assetFileName(slot), target.getAbsolutePath())
                    .remove(assetFileName(slot) + ".uri").commit();
            logImport("pack from zip (Java loop, unpack alone " + (unpacked - started) / 1_000_000 + " ms)", started, target);
            return target.getAbsolutePath();
        } catch (Exception t) { deleteRecursively(workDir); throw t; }
    }

    /**
     * Returns the path saved for {@code slot}, or "" if the slot has none or the
     * saved file no longer exists.
     */
    public final String getSavedPath(int slot) {
        if (isPathlessSlot(slot)) return "";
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

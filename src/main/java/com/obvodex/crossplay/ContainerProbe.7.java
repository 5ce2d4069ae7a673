package com.obvodex.crossplay;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContainerProbe {

    public static final String[]  gameCodes = {"GD7E70","GZ3E70","GZEE70","AZJE70","BDBE70",
                                                    "ULUS10537","ULUS10234","ULUS10081","SLUS21842","SLUS21442",
                                                    "UCES00422","SLUS21678","SLES55605","NPJH50107","NPHG00087",
                                                    "SLPS25499"};

    public static final int[]     blockSizes     = { 0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24, 26, 29, 31, 33 };
    public static final int[]     secondSlots = { 3, 4, 5, 8, 10, 12, 14, 16, 18, 20, 22, 25, 27, 30, 32, 34 };
    public static final int[]     movieSlot   = { 28 };

    public static final String[] imageExtensions = {".wbfs"};

    public static final String[][] lookupTable;
    public static final String[][] secondaryLookupTable;

    public JSONObject manifest;
    public SaveVault saveVault;
    public Consumer progressListener;
    public volatile long bytesDone = -1L;
    public volatile long bytesTotal = -1L;
    public final HashMap cache = new HashMap<>();
    public final Context context;
    public final File baseDir;
    public final SharedPreferences prefs;

    private static final int IMPORT_FLAG_FILE = 0;

    private static final int IMPORT_FLAG_PACK = 1;

    private static final int IMPORT_FLAG_IMAGE = 2;

    /** Lists the plain files of a picked folder, by display name and by lower-cased display name. */
    public final VolumeLookup indexTreeFiles(Uri treeUri, LinkedHashMap byName, LinkedHashMap byLowerName) throws IOException {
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
        return new VolumeLookup();
    }

    public final String importDiscFromArchive(int slot, ArchiveReader reader) throws IOException {
        File tmp = createStagingDir();
        long t0 = System.nanoTime();
        try {
            // The archive reader extracts the disc into staging, reporting progress through a
            // fresh UnpackProgress.
            File disc = NativeArchives.extractZipDisc(reader, tmp, slot, newDiscProgress(slot));
            File cat = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], disc.getName());
            moveFile(disc, cat);
            deleteRecursively(tmp);
            logImport("disc from zip (engine)", t0, cat);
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
        File tmp = createStagingDir();
        long t0 = System.nanoTime();
        try {
            // Same steps as importDiscFromArchive, but the disc is extracted from a plain stream.
            File disc = unzipDisc(in, tmp, slot, newDiscProgress(slot));
            File cat = romOrDiscDir(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)], disc.getName());
            moveFile(disc, cat);
            deleteRecursively(tmp);
            logImport("disc from zip (Java loop)", t0, cat);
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
                File tmp = createStagingDir();
                try {
                    // The folder is copied and validated in staging. A failed check deletes the
                    // copy and leaves the library untouched.
                    copyDirectory(src, tmp);
                    if (isAltFormat(slot)) {
                        validateTextureFolder(tmp);
                    } else if (isExtendedIndex(slot)) {
                        checkPackFolder(tmp, slot);
                    }
                } catch (Exception e) {
                    deleteRecursively(tmp);
                    throw e;
                }
                File cat = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
                moveFile(tmp, cat);
                clearSavedPath(slot, cat.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                     .remove(assetFileName(slot) + ".uri").commit();
                return tag + cat.getAbsolutePath();
            }

            if (flags == IMPORT_FLAG_PACK) {
                // The format is detected in order: RAR, then 7z, then zip. When the native reader
                // returns null, the 7z and zip cases fall back to a Java stream.
                if (isSupportedArchive(src))
                    return tag + importRarPack(slot, new File(NativeArchives.resolveRarFirstVolume(src)),
                                               null, null);
                if (isSevenZipArchive(src)) {
                    try (ArchiveReader archive = NativeArchives.open7zPath(src)) {
                        if (archive != null) {
                            return tag + pack7zSource(slot, archive);
                        }
                    }
                    try (FileInputStream in = new FileInputStream(src)) {
                        return tag + extract7zChannel(slot, in.getChannel());
                    }
                }
                try (ArchiveReader archive = NativeArchives.openZipPath(src)) {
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
                File staging = createStagingDir();
                File staged = new File(staging, "image");
                int gi;
                boolean useNative;
                // These calls are inside the try so that the staging folder is removed if they
                // throw.
                try {
                    gi = gameIndexForSlot(slot);
                    useNative = NativeArchives.nativeAvailable;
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
                            boolean compat = !isLegacyCode(slot);
                            long[] last = {-1L};
                            DecompressProgress cb = new DecompressProgress(this, last, 2);
                            byte[] srcPath = src.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            byte[] dstPath = staged.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            NativeArchives.copyWithProgress(cb,
                                    handle -> NativeArchives.copyPath(srcPath, dstPath, compat, handle));
                        } catch (IOException e) {
                            // Out-of-space errors are turned into a message for the user. Other
                            // IOExceptions pass through unchanged.
                            if (NativeArchives.isOutOfSpace(e)) {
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
                            AgeGate.readFully(in, head, ahead);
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
                    moveFile(staged, cat);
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

            // Any other recognised image format goes straight to importDiscImage, and its result
            // is returned without the "slot\t" prefix.
            if (AgeGate.detectImageFileFormat(src) != 0) {
                try (FileInputStream fis = new FileInputStream(src)) {
                    return importDiscImage(slot, fis.getChannel());
                }
            }

            boolean isSevenZip = isSevenZipArchive(src);
            boolean isRar = isSupportedArchive(src);

            // Without a slot, every first slot is tried in turn until one matches.
            IOException lastError = null;
            // With a negative slot, every entry of blockSizes is tried as a slot in turn, and the
            // first import that succeeds wins.
            int[] slots = slot >= 0 ? new int[]{slot} : blockSizes;
            for (int s : slots) {
                // In that search, slots for which isIndex28 holds are skipped. They are reached
                // only when passed explicitly.
                if (slot < 0 && isIndex28(s)) continue;
                try {
                    if (isRar)
                        return s + "\t" + importRarArchive(s,
                                new File(NativeArchives.resolveRarFirstVolume(src)),
                                null, null);
                    if (isSevenZip) {
                        try (ArchiveReader archive = NativeArchives.open7zPath(src)) {
                            if (archive != null) {
                                return s + "\t" + importSevenZipArchive(s, archive);
                            }
                        }
                        try (FileInputStream in = new FileInputStream(src)) {
                            return s + "\t" + importFromChannel(s, in.getChannel());
                        }
                    }
                    try (ArchiveReader archive = NativeArchives.openZipPath(src)) {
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
            // Every failure leaves through rethrow, because importFile declares no checked
            // exceptions.
            throw rethrow(t);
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
                    copyAndDigest(in, target, 8589934592L);
                }
            }
        }
    }

    /** Checks that a stored disc image still belongs to the game of this slot. */
    public final boolean isStoredImageValid(int slot) {
        boolean supported = isSupported(slot);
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
            // component.json is read through readBounded with a limit of 65536.
            meta = new JSONObject(new String(readBounded(65536, in), StandardCharsets.UTF_8));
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
                    || !ReleaseTicket.toHex(ReleaseTicket.sha256(file)).equals(entry.getString("sha256"))) {
                throw new IOException("Previous component changed or is missing");
            }
        }
        // Activation happens only after every listed file has passed.
        activateComponent(library, kind, option);
    }

    public final String importRarPack(int slot, File firstVolume, VolumeLookup volumes, File stagingDir) throws IOException {
        // Supported slots are refused here, because their content is linked directly.
        if (isSupported(slot))
            throw new IOException("Discs and the ROM are linked directly, not as a pack");
        File tmp;
        // A staging folder passed in by the caller belongs to the caller and is never deleted
        // here. Only a folder created here is removed, both on success and on failure.
        if (stagingDir != null) {
            tmp = stagingDir;
        } else {
            tmp = createStagingDir();
        }
        long t0 = System.nanoTime();
        try {
            try (RarArchive archive = NativeArchives.openRar(firstVolume, volumes)) {
                long[] last = {-1L};
                bytesDone = 0L;
                bytesTotal = -1L;
                File dir = NativeArchives.unpackRarPack(archive, tmp, new UnpackProgress(this, last, slot, 1));
                // Alt-format slots check textures and extended-index slots check the pack, before
                // anything is moved into the library.
                if (isAltFormat(slot)) validateTextureFolder(dir);
                else if (isExtendedIndex(slot)) checkPackFolder(dir, slot);
                File cat = mediaDirFor(getLibraryDir(), slot, gameCodes[gameIndexForSlot(slot)]);
                moveFile(dir, cat);
                if (stagingDir == null) {
                    deleteRecursively(tmp);
                }
                clearSavedPath(slot, cat.getAbsolutePath());
                prefs.edit().putString(assetFileName(slot), cat.getAbsolutePath())
                     .remove(assetFileName(slot) + ".uri").commit();
                logImport("pack from RAR (engine)", t0, cat);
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
            saveVault = new SaveVault(getStorageDir(context), context.getPackageName());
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

}

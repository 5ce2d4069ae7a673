package com.obvodex.crossplay;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;

public final class ContainerProbe {
    public static final int[] SLOT_CODES = {0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24, 26, 29, 31, 33};
    public static final int[] SPECIAL_SLOT_CODES = {28};
    /** Entry extensions that are taken as a disc image or ROM. */
    public static final String[] IMAGE_EXTENSIONS = {".iso", ".gcm", ".gba", ".bin", ".img", ".rom", ".gcz", ".ciso",
            ".rvz", ".wia", ".cso", ".zso"};
    /** Entry extensions of images the launcher cannot use. */
    public static final String[] UNSUPPORTED_EXTENSIONS = {".wbfs"};
    public static final String[][] DISC_TABLE;
    public static final String[][] CODE_TABLE;
    public JSONObject config;
    public SaveVault saveVault;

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
        return readString(digest.digest());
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
                for (String candidate : IMAGE_EXTENSIONS) {
                    if (candidate.equals(extension)) {
                        isImage = true;
                    }
                }
                if (!isImage) {
                    // An unsupported extension only sets a flag for the final message. The entry
                    // is skipped like any other non-image.
                    for (String candidate : UNSUPPORTED_EXTENSIONS) {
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
                boolean compressed = isExtendedCode(kind) && hasCompressedMagic(headerRead, header);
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
                    if (PspImage.verify(headerRead, size, header) == 0) {
                        lastReason = "a PSP CSO/ZSO of another disc";
                        zip.closeEntry();
                        imageCount = nextCount;
                        continue;
                    }
                }
                // A mismatch found in a full plain header rejects the entry before anything is
                // written. A short header is instead caught after the copy as "too small".
                if (!compressed && headerRead == header.length && DiscDecompressor.formatOf(header) == 0) {
                    String reason = describeHeaderMismatch(kind, header);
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
                if (DiscDecompressor.formatOf(image) != 0) {
                    // The compressed file is deleted only after the ISO has been written in full.
                    File iso = new File(dir, "image-" + imageCount + "-disc.iso");
                    try (FileInputStream source = new FileInputStream(image);
                         OutputStream target = new BufferedOutputStream(new FileOutputStream(iso), 1048576)) {
                        DiscDecompressor.decompress(source.getChannel(), target, null);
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
                if (checkRead < headerSize && (!isExtendedCode(kind) || !hasCompressedMagic(checkRead, check))) {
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
            if (isLegacyCode(kind)) {
                kindName = "GBA ROM";
            } else {
                kindName = "disc image";
            }
            if (imageCount == 0) {
                throw new IOException(sawWbfs
                        ? "This zip holds a compressed image (.wbfs) which the launcher cannot use. Use an .iso, .cso, .gcz, .ciso, .rvz, .rar, .7z or .zip."
                        : TextUtil.concat("The zip holds no ", kindName, " (.iso, .gcm or .gba)."));
            }
            throw new IOException(new StringBuilder("No ").append(kindName).append(" in the zip matches ")
                    .append(gameNames[gameIndex]).append(" \u2014 ").append(describeRequiredDisc(kind))
                    .append(lastReason != null ? TextUtil.concat(" (", lastReason, ")") : "")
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
}

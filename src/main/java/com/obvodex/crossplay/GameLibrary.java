package com.obvodex.crossplay;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import org.json.JSONObject;

public final class GameLibrary {

    public static final int[] SYSTEM_CODES = {0, 1, 2, 7, 9, 11, 13, 15, 17, 19, 21, 24, 26, 29, 31, 33};
    public static final String[][] NAME_TABLE;
    public static final String[][] SECOND_NAME_TABLE;

    public final Context context;
    public final File baseDir;
    public final HashMap cache = new HashMap<>();
    public JSONObject manifest;
    public SaveVault saveVault;

    /**
     * Both values start at -1. volatile makes each write visible to other threads without locking.
     */
    public volatile long bytesDone = -1L;
    public volatile long bytesTotal = -1L;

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
                || (disc[0x80BD] & 0x02) == 0) return null;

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

                if (!directory && matchesAsciiToken(disc, (int) (blockOffset + recordOffset + 33),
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

    public static boolean isLegacyCode(final int code) { return code == 7 || code == 9; }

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
    public static boolean isSupportedArchive(final File file) {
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
            if (NativeArchives.isRarSignature(filled, magic)) {
                return true;
            }
        } catch (Exception ignored) {
            // Unreadable files are still judged by their name below.
        }
        return name != null && (name.toLowerCase(Locale.ROOT).endsWith(".rar")
                || NativeArchives.isRarContinuationName(name));
    }

    public static boolean hasKnownMagic(final File file) {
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
        if (hasNagbMap(folder)) return;
        for (int resolutionScale = 1; resolutionScale <= 8; resolutionScale += 1) {
            if (hasNagbMap(new File(folder, resolutionScale + "x"))) return;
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
        if (!NativeArchives.isRarContinuationName(selectedName)) return selectedName;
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
                if ((Uri) uris.get(candidate.toLowerCase(Locale.ROOT)) != null) {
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
                complete = isAgbLibrary(label)
                        ? symbols.contains("nimbus_agb_get_module")
                        : symbols.contains("nimbus_get_module")
                                || symbols.contains("staticrecomp_get_module");
            }
            else if (requiredRole.equals("host")) complete = symbols.contains("nimbus_host_main") && symbols.contains("nimbus_android_component_api")
                        && (symbols.contains("nimbus_agb_host_identity")
                                || symbols.contains("nimbus_agb_host_marker")) == isAgbLibrary(label);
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
}

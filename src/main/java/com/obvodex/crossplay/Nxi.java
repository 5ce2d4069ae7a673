/*
 * Imports game files through a native engine that lists, peeks at and extracts 7z, zip and RAR
 * archives and copies plain files, and falls back to Java checks when that engine is absent. The
 * static initializer decides nativeAvailable once, and most entry points test it before reaching a
 * native method. Opening an archive yields a native handle wrapped in ArchiveReader or RarArchive,
 * whose names, sizes and handle drive the findDisc and unpack methods. Those methods pick
 * candidate members, extract them through copyWithProgress into a staging folder, decode
 * compressed images to .iso and keep the first file ContainerProbe accepts.
 */
package com.obvodex.crossplay;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Game import over the native engine (libscene, with libSDL3 loaded first when present):
 * 7z, zip and RAR listing and extraction, plus plain file copies.
 * The system property nimbus.nxi may name a full library path to load instead.
 * When the engine does not load, nativeAvailable is false and imports use the Java loops.
 */
final class Nxi
{
    static {
        // ok stays false unless a library loads and the probe passes; every failure lands in the
        // outer catch.
        boolean ok = false;
        try {
            // When the property is set it replaces both libraries, and System.load needs an
            // absolute file path rather than a library name.
            String replacement = System.getProperty("nimbus.nxi");
            if (replacement != null) {
                System.load(replacement);
            } else {
                // a missing SDL3 is ignored
                try { System.loadLibrary("SDL3"); } catch (Throwable ignored) { }
                // A failure here, unlike the SDL3 load, reaches the outer catch and leaves the
                // engine unavailable.
                System.loadLibrary("scene");
            }
            // Loading alone is not enough: the engine counts as available only when probe()
            // returns exactly 24.
            ok = probe() == 24;
        } catch (Throwable ignored) { ok = false; }
        // Assigned once, after the try, so an UnsatisfiedLinkError or any other Throwable leaves
        // the flag false.
        nativeAvailable = ok;
        try {
            // The ternary calls the native bigCores() only when ok is true. The try keeps a
            // failing Log from breaking class initialization.
            Log.i("nimbus-import", ok
                    ? "native import engine ready (" + bigCores() + " fast cores)"
                    : "native import engine not loaded: imports use the Java loops");
        } catch (Throwable ignored) { }
    }

    /**
     * Read by every guarded entry point; never changes after class initialization.
     */
    public static final boolean nativeAvailable;

    private static native int  probe();
    public static native int  bigCores();
    private static native boolean plainFd0(int fd);
    private static native byte[] copyFd0(int fd, byte[] dst, boolean rel, ByteBuffer prog);
    private static native byte[] copyPath0(byte[] src, byte[] dst, boolean rel, ByteBuffer prog);

    /**
     * The archive natives take a handle h returned by the matching open call, where 0 means the
     * open failed.
     */
    private static native byte[] szNames0(long h);
    private static native long[] szSizes0(long h);
    private static native byte[] szExtractFile0(long h, int index, byte[] dst, boolean rel, ByteBuffer prog);
    private static native byte[] szExtractAll0(long h, byte[] dstDir, ByteBuffer prog);
    private static native int    szPeek0(long h, int index, byte[] buf, int max);
    private static native void   szClose0(long h);
    /**
     * The open calls take a caller-supplied err buffer, which is read back as a NUL-terminated
     * UTF-8 message.
     */
    private static native long   szOpenFd0(int fd, byte[] err);
    private static native long   szOpenPath0(byte[] path, byte[] err);

    private static native byte[] zipNames0(long h);
    private static native long[] zipSizes0(long h);
    private static native byte[] zipExtractFile0(long h, int index, byte[] dst, boolean rel, ByteBuffer prog);
    private static native byte[] zipExtractAll0(long h, byte[] dstDir, int skipRoot, int maxDepth, ByteBuffer prog);
    private static native int    zipPeek0(long h, int index, byte[] buf, int max);
    private static native void   zipClose0(long h);
    private static native long   zipOpenFd0(int fd, byte[] err);
    private static native long   zipOpenPath0(byte[] path, byte[] err);

    private static native boolean rarIsRarMem0(byte[] head, int len);
    private static native int    rarProbeVol0(byte[] path, byte[] err);
    private static native byte[] rarResolveFirst0(byte[] path);
    private static native long   rarOpenPath0(byte[] path, Object session, byte[] err);
    private static native byte[] rarNames0(long h);
    private static native long[] rarSizes0(long h);
    private static native byte[] rarExtractFile0(long h, int index, byte[] dst, boolean rel,
                                                 Object session, ByteBuffer prog);
    private static native byte[] rarExtractAll0(long h, byte[] dst, int maxDepth, Object session, ByteBuffer prog);
    private static native int    rarPeek0(long h, int index, Object session, byte[] buf, int max);
    private static native void   rarClose0(long h);
    private static native boolean rarIsContName0(byte[] path);

    /**
     * Unlike isPlainFd, this does not test nativeAvailable, so it can only be used once the engine
     * has loaded.
     */
    public static byte[] copyPath(byte[] src, byte[] dst, boolean rel, ByteBuffer prog)
    {
        return copyPath0(src, dst, rel, prog);
    }

    public static byte[] copyFd(int fd, byte[] dst, boolean rel, ByteBuffer prog)
    {
        return copyFd0(fd, dst, rel, prog);
    }

    public static boolean isPlainFd(int fd)
    {
        // The short-circuit keeps plainFd0 from being called when the library is not loaded, where
        // it would throw UnsatisfiedLinkError.
        return nativeAvailable && plainFd0(fd);
    }

    public static byte[] sevenZipNames(long h)
    {
        return szNames0(h);
    }

    public static long[] sevenZipSizes(long h)
    {
        return szSizes0(h);
    }

    public static void sevenZipClose(long h)
    {
        szClose0(h);
    }

    public static byte[] sevenZipExtractAll(long h, byte[] dstDir, ByteBuffer prog)
    {
        return szExtractAll0(h, dstDir, prog);
    }

    public static byte[] sevenZipExtractFile(long h, int index, byte[] dst, boolean rel, ByteBuffer prog)
    {
        return szExtractFile0(h, index, dst, rel, prog);
    }

    public static byte[] zipNames(long h)
    {
        return zipNames0(h);
    }

    public static long[] zipSizes(long h)
    {
        return zipSizes0(h);
    }

    public static void zipClose(long h)
    {
        zipClose0(h);
    }

    public static byte[] zipExtractAll(long h, byte[] dstDir, ByteBuffer prog)
    {
        // Fixes skipRoot at 0 and maxDepth at 250 for every zip pack extraction.
        return zipExtractAll0(h, dstDir, 0, 250, prog);
    }

    public static byte[] zipExtractFile(long h, int index, byte[] dst, boolean rel, ByteBuffer prog)
    {
        return zipExtractFile0(h, index, dst, rel, prog);
    }

    public static byte[] rarNames(long h)
    {
        return rarNames0(h);
    }

    public static long[] rarSizes(long h)
    {
        return rarSizes0(h);
    }

    public static void rarClose(long h)
    {
        rarClose0(h);
    }

    public static byte[] rarExtractAll(long h, byte[] dst, Object session, ByteBuffer prog)
    {
        // RAR pack extraction uses the same maxDepth of 250 as zip and passes the session through
        // to the engine.
        return rarExtractAll0(h, dst, 250, session, prog);
    }

    public static byte[] rarExtractFile(long h, int index, byte[] dst, boolean rel, Object session, ByteBuffer prog)
    {
        return rarExtractFile0(h, index, dst, rel, session, prog);
    }

    /** Opens a 7z from a file descriptor; null when the engine is missing or the open fails. */
    public static ArchiveReader openSevenZipFd(int fd) throws IOException
    {
        // Returns null instead of throwing, and the engine's error text in the 256-byte buffer is
        // dropped.
        if (!nativeAvailable) return null;
        long h = szOpenFd0(fd, new byte[256]);
        // The second constructor argument is 0 for 7z handles here and 1 for zip handles below.
        return h != 0L ? new ArchiveReader(h, 0) : null;
    }

    public static ArchiveReader openSevenZip(File f) throws IOException
    {
        if (!nativeAvailable) return null;
        long h = szOpenPath0(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8), new byte[256]);
        return h != 0L ? new ArchiveReader(h, 0) : null;
    }

    public static ArchiveReader openZipFd(int fd) throws IOException
    {
        if (!nativeAvailable) return null;
        long h = zipOpenFd0(fd, new byte[256]);
        return h != 0L ? new ArchiveReader(h, 1) : null;
    }

    public static ArchiveReader openZip(File f) throws IOException
    {
        if (!nativeAvailable) return null;
        long h = zipOpenPath0(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8), new byte[256]);
        return h != 0L ? new ArchiveReader(h, 1) : null;
    }

    /** Opens a RAR; throws an IOException with the engine's reason when it cannot. */
    public static RarArchive openRar(File f, EmptyHolder session) throws IOException
    {
        // sneakyThrow never returns; the leading throw only satisfies the compiler's flow check.
        if (!nativeAvailable) throw sneakyThrow(new IOException("Native RAR extractor is not available."));
        byte[] out = new byte[256];
        long h = rarOpenPath0(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8), session, out);
        if (h == 0L) {
            // The message ends at the first NUL or at 256 bytes. For example, "bad header"
            // followed by zeros gives n = 10.
            int n = 0; while (n < out.length && out[n] != 0) n++;
            String e = new String(out, 0, n, StandardCharsets.UTF_8);
            throw sneakyThrow(new IOException(e.isEmpty() ? "Cannot open the RAR archive" : e));
        }
        return new RarArchive(h, session);
    }

    // RAR 4 ("Rar!" 1A 07 00) or RAR 5 ("Rar!" 1A 07 01 00) signature; the native check wins when loaded.
    public static boolean isRarSignature(int n, byte[] h)
    {
        // Seven bytes is the RAR 4 signature length; shorter input is rejected on both paths.
        if (n < 7) return false;
        // The native check receives the same length, so the Java byte tests below run only without
        // the engine.
        if (nativeAvailable) return rarIsRarMem0(h, n);
        if (h[0] != 'R' || h[1] != 'a' || h[2] != 'r' || h[3] != '!'
                || h[4] != 0x1A || h[5] != 0x07) return false;
        if (h[6] == 0x00) return true;
        // RAR 5 needs an eighth byte, so n = 7 with h[6] = 0x01 returns false.
        return n >= 8 && h[6] == 0x01 && h[7] == 0x00;
    }

    public static boolean isRarContinuationName(String name)
    {
        if (name == null || name.isEmpty()) return false;
        if (nativeAvailable) return rarIsContName0(name.getBytes(StandardCharsets.UTF_8));
        // Takes the base name after the last '/' or '\\', so either separator works.
        String f = name.substring(Math.max(name.lastIndexOf('/'),
                name.lastIndexOf('\\')) + 1).toLowerCase(Locale.ROOT);
        // "x.part2.rar" and "x.part10.rar" are continuations, while "x.part1.rar" and
        // "x.part01.rar" are not. ".r00" through ".z999" suffixes also count, but ".rar" does not.
        return f.matches(".*\\.part0*[2-9][0-9]*\\.rar")
                || f.matches(".*\\.part0*[1-9][0-9]+\\.rar")
                || f.matches(".*\\.[r-z][0-9]{2,3}");
    }

    /** Probes a RAR volume through the native engine; when bit 0 of the result is clear,
     *  throws an IOException with the engine's reason. */
    public static int probeRarVolume(File f)
    {
        if (!nativeAvailable) throw sneakyThrow(new IOException("Native RAR extractor is not available."));
        byte[] out = new byte[256];
        int r = rarProbeVol0(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8), out);
        // Bit 0 is the success flag. On failure the NUL-terminated reason is read as in openRar.
        if ((r & 1) == 0) {
            int n = 0; while (n < out.length && out[n] != 0) n++;
            String e = new String(out, 0, n, StandardCharsets.UTF_8);
            throw sneakyThrow(new IOException(e.isEmpty() ? "Cannot open the RAR archive" : e));
        }
        // The full value is returned, so callers can read bits beyond bit 0.
        return r;
    }

    /** Path of the first volume of a RAR set; a leading '0' from the engine marks a missing volume. */
    public static String resolveRarFirstVolume(File f) throws IOException
    {
        // Without the engine the given file is treated as the first volume.
        if (!nativeAvailable) return f.getAbsolutePath();
        byte[] out = rarResolveFirst0(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        // A null result or one holding only the status byte also falls back to the given path.
        if (out == null || out.length < 2) return f.getAbsolutePath();
        // Byte 0 is a status marker and the path starts at byte 1.
        String s = new String(out, 1, out.length - 1, StandardCharsets.UTF_8);
        if (out[0] == '0') throw new IOException("Missing RAR volume: " + s
                + " (keep all .rar / .r00 / .partN.rar files in the same folder)");
        return s;
    }

    /** Runs a native call while a worker thread reports progress from the shared buffer;
     *  a non-null result from the call is the UTF-8 error message. */
    public static void copyWithProgress(ProgressListener cb, NativeCall op)
            throws IOException
    {
        // A direct little-endian buffer shared with native code. The last step reads a long at
        // offset 0 as done and a long at offset 8 as total.
        ByteBuffer prog = ByteBuffer.allocateDirect(24).order(ByteOrder.LITTLE_ENDIAN);
        final Object lock = new Object();
        // A one-element array gives the poller a mutable stop flag, and it is only written while
        // holding lock.
        final boolean[] stop = { false };
        Thread ticker = null;
        if (cb != null) {
            // The poller thread is a daemon so it cannot keep the process alive.
            ticker = new Thread(new ProgressPoller(lock, stop, prog, cb, 0), "nxi-progress"); ticker.setDaemon(true); ticker.start(); }
        byte[] status;
        try { status = op.call(prog); }
        finally {
            // Setting stop and notifying under the lock wakes a waiting poller before the join,
            // which would otherwise block.
            synchronized (lock) { stop[0] = true; lock.notifyAll(); }
            // An interrupt does not cut the wait short; it is restored once the poller is done.
            if (ticker != null) { boolean interrupted = false;
                while (true) try { ticker.join(); break; } catch (InterruptedException e) { interrupted = true; }
                if (interrupted) Thread.currentThread().interrupt(); }
        }
        // The error is raised only after the poller has stopped, so no progress report follows the
        // failure.
        if (status != null)
            throw new IOException(new String(status, StandardCharsets.UTF_8));
        if (cb != null) {
            // Reports one final tick. If done = 150 and total = 100, the listener gets (150, 150),
            // so the total is never below done.
            long done = prog.getLong(0), total = prog.getLong(8);
            cb.onProgress(done, Math.max(done, total));
        }
    }

    // Extracts the first image in the 7z that the target accepts; members whose header
    // already names another game are skipped without extracting.
    public static File findDiscIn7z(ArchiveReader z, File stage, int file, ProgressListener cb)
            throws IOException
    {
        // GAME picks the name used in error text, and MAGIC_LEN is how many header bytes a member
        // is judged by.
        final int GAME = ContainerProbe.gameIndexForSlot(file);
        final int MAGIC_LEN = ContainerProbe.getHeaderSize(file);
        // Only the first eight candidate members are kept; later ones are never tried.
        int[] cand = new int[8];
        String[] cextAll = new String[8];
        int n = 0, wbfsSeen = 0;
        for (int i0 = 0; i0 < z.names.length; i0++) {
            // Members the listing reports with a negative size are skipped.
            if (z.sizes[i0] < 0) continue;
            String nm = z.names[i0];
            // Skips macOS resource-fork folders and any name ContainerProbe rejects as a path.
            if (nm.contains("__MACOSX/") || !ContainerProbe.isSafeEntryPath(nm)) continue;
            String fn = nm.substring(nm.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            // Skips AppleDouble "._" files and names ending in '/', whose base name is empty.
            if (fn.startsWith("._") || fn.isEmpty()) continue;
            int dot = fn.lastIndexOf('.');
            String ext = dot < 0 ? "" : fn.substring(dot);
            // A member with no extension is still a candidate and is staged with an ".img" suffix.
            boolean target = ext.isEmpty();
            for (String e : ContainerProbe.discExtensions)
                if (e.equals(ext)) { target = true; break; }
            if (!target) {
                // Matching imageExtensions[0] only sets wbfsSeen, which picks the message thrown
                // when no candidate exists.
                if (ContainerProbe.imageExtensions[0].equals(ext)) wbfsSeen = 1;
                continue;
            }
            // ext includes the dot, so the staged file name keeps the member's own suffix.
            if (n < cand.length) { cand[n] = i0;
                cextAll[n] = ext.isEmpty() ? ".img" : ext; n++;
            }
        }
        final String KIND = ContainerProbe.isGbaRomSlot(file)
                ? "GBA ROM" : "disc image";
        if (n == 0) throw new IOException(wbfsSeen != 0
                ? "This 7z holds an image the launcher cannot use (.wbfs). Use an .iso, .cso, .gcz, .ciso or .rvz."
                : "The 7z holds no " + KIND + " (.iso, .gcm or .gba).");
        String found = null;
        String lastError = null;
        boolean otherGame = false;
        File out = null;
        for (int i = 0; i < n; i++) {
            byte[] head = new byte[MAGIC_LEN];
            // Reads up to MAGIC_LEN bytes without extracting and returns how many were filled.
            int padTrimmed = Nxi.szPeek0(z.handle, cand[i], head, head.length);
            if (padTrimmed >= MAGIC_LEN && (!ContainerProbe.isExtendedCode(file) || !ContainerProbe.isCsoHeader(padTrimmed, head))
                    && LaunchConfig.detectImageFormat(head) == 0
                    && ContainerProbe.checkDiscHeader(file, head) != null) {
                // A member is skipped only when its full raw header is present and checkDiscHeader
                // reports a mismatch. Only the first such serial is kept for the error text.
                if (found == null) found = ContainerProbe.readDiscSerial(padTrimmed, head);
                otherGame = true;
                continue;
            }
            String cext = cextAll[i];
            // Staging names carry the candidate index, so two candidates never share a file.
            File tmp = new File(stage, "image-" + i + cext);
            // ArchiveDecoder's last argument is 1 for 7z here, 0 for RAR and 2 for zip, matching
            // the DecodeTask calls below.
            try { copyWithProgress(cb, new ArchiveDecoder(z, cand[i], tmp.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                    !ContainerProbe.isGbaRomSlot(file), 1)); }
            catch (IOException e) { tmp.delete();
                if (isOutOfSpace(e)) throw new IOException(
                        "Not enough free storage to unpack the disc image. Free some space and try again.");
                throw e; }
            // A nonzero format means a compressed container, which is decoded to a plain .iso
            // before validation.
            if (LaunchConfig.detectFileFormat(tmp) != 0) {
                File dec = new File(stage, "image-" + i + "-disc.iso");
                try (FileInputStream fi = new FileInputStream(tmp);
                     OutputStream dst = new BufferedOutputStream(
                             new FileOutputStream(dec), 1 << 20)) {
                    LaunchConfig.decodeDiscImage(fi.getChannel(), dst, null);
                } catch (IOException e) { dec.delete(); tmp.delete();
                    if (isOutOfSpace(e)) throw new IOException(
                            "Not enough free storage to decompress the disc image. Free some space and try again.");
                    throw e; }
                // The compressed copy is removed so only the decoded image remains staged.
                tmp.delete(); tmp = dec;
            }
            String err;
            byte[] h = new byte[MAGIC_LEN];
            int hn = 0;
            // Reads the header from the staged file, looping because a single read may return
            // fewer bytes.
            try (FileInputStream in = new FileInputStream(tmp)) {
                while (hn < h.length) {
                    int r = in.read(h, hn, h.length - hn); if (r <= 0) break; hn += r;
                }
            }
            // A file shorter than the header is rejected, except a PSP slot's CSO header.
            if (hn < h.length && (!ContainerProbe.isExtendedCode(file) || !ContainerProbe.isCsoHeader(hn, h))) {
                tmp.delete(); err = "too small";
            } else { if (hn < h.length) h = Arrays.copyOf(h, hn); err = ContainerProbe.describeDiscImage(file, h, tmp); if (err == null)
                { out = tmp; break; } tmp.delete(); }
            // Only the last candidate's reason survives into the final message.
            lastError = err;
        }
        // A staging failure reason takes precedence over "another game".
        String reason = lastError != null ? lastError : otherGame ? "another game" : null;
        // "; found <serial>" is added only when no staged candidate produced a reason.
        if (out == null) throw new IOException("No " + KIND + " in the 7z matches " + ContainerProbe.gameNames[GAME]
                + (reason == null ? "" : " (" + reason + ")")
                + " — " + ContainerProbe.describeRequiredDisc(file)
                + (lastError == null && found != null ? "; found " + found : "") + ".");
        return out;
    }

    // Same candidate pick as the 7z path; RAR members above a dual-layer DVD are refused.
    public static File findDiscInRar(RarArchive rar, File stage, int file, ProgressListener cb)
            throws IOException
    {
        final int GAME = ContainerProbe.gameIndexForSlot(file);
        final int MAGIC_LEN = ContainerProbe.getHeaderSize(file);
        // Candidates are collected exactly as in findDiscIn7z, capped at eight.
        int[] cand = new int[8];
        String[] cextAll = new String[8];
        int n = 0, wbfsSeen = 0;
        for (int i0 = 0; i0 < rar.names.length; i0++) {
            if (rar.sizes[i0] < 0) continue;
            String nm = rar.names[i0];
            if (nm.contains("__MACOSX/") || !ContainerProbe.isSafeEntryPath(nm)) continue;
            String fn = nm.substring(nm.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            if (fn.startsWith("._") || fn.isEmpty()) continue;
            int dot = fn.lastIndexOf('.');
            String ext = dot < 0 ? "" : fn.substring(dot);
            boolean target = ext.isEmpty();
            for (String e : ContainerProbe.discExtensions)
                if (e.equals(ext)) { target = true; break; }
            if (!target) {
                if (ContainerProbe.imageExtensions[0].equals(ext)) wbfsSeen = 1;
                continue;
            }
            if (n < cand.length) { cand[n] = i0;
                cextAll[n] = ext.isEmpty() ? ".img" : ext; n++;
            }
        }
        final String KIND = ContainerProbe.isGbaRomSlot(file)
                ? "GBA ROM" : "disc image";
        if (n == 0) throw new IOException(wbfsSeen != 0
                ? "This RAR holds an image the launcher cannot use (.wbfs). Use an .iso, .cso, .gcz, .ciso or .rvz."
                : "The RAR holds no " + KIND + " (.iso, .cso, .gcm or .gba).");
        String miss = null;
        File out = null;
        for (int i = 0; i < n; i++) {
            byte[] head = new byte[MAGIC_LEN];
            // The RAR peek also takes the session object.
            int hc = Nxi.rarPeek0(rar.handle, cand[i], rar.session, head, head.length);
            String v = null;
            // This is the reverse of the 7z test: extraction happens when the header is short, a
            // PSP CSO, a compressed format or a match. v keeps the mismatch reason of a skipped
            // member.
            if (hc < head.length || (ContainerProbe.isExtendedCode(file) && ContainerProbe.isCsoHeader(hc, head))
                    || LaunchConfig.detectImageFormat(head) != 0
                    || (v = ContainerProbe.checkDiscHeader(file, head)) == null) {
                // An oversized member ends the whole search rather than being skipped. The limit
                // is 8,800,000,000 bytes.
                if (rar.sizes[cand[i]] > 8_800_000_000L)
                    throw new IOException(
                            "The file inside the RAR is larger than a dual-layer DVD");
                String cext = cextAll[i];
                File tmp = new File(stage, "image-" + i + cext);
                try { copyWithProgress(cb, new ArchiveDecoder(rar, cand[i],
                        tmp.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                        !ContainerProbe.isGbaRomSlot(file), 0)); }
                catch (IOException e) { tmp.delete();
                    if (isOutOfSpace(e)) throw new IOException(
                            "Not enough free storage to unpack the disc image. Free some space and try again.");
                    throw e; }
                if (LaunchConfig.detectFileFormat(tmp) != 0) {
                    File dec = new File(stage, "image-" + i + "-disc.iso");
                    try (FileInputStream fi = new FileInputStream(tmp);
                         OutputStream dst = new BufferedOutputStream(
                                 new FileOutputStream(dec), 1 << 20)) {
                        LaunchConfig.decodeDiscImage(fi.getChannel(), dst, null);
                    } catch (IOException e) { dec.delete(); tmp.delete();
                        if (isOutOfSpace(e)) throw new IOException(
                                "Not enough free storage to decompress the disc image. Free some space and try again.");
                        throw e; }
                    tmp.delete(); tmp = dec;
                }
                byte[] h = new byte[MAGIC_LEN];
                int hn = 0;
                try (FileInputStream in = new FileInputStream(tmp)) {
                    while (hn < h.length) {
                        int r = in.read(h, hn, h.length - hn); if (r <= 0) break; hn += r;
                    }
                }
                // The post-extraction check is the same as in the 7z path.
                if (hn < h.length && (!ContainerProbe.isExtendedCode(file) || !ContainerProbe.isCsoHeader(hn, h))) {
                    tmp.delete(); v = "too small";
                } else { if (hn < h.length) h = Arrays.copyOf(h, hn); v = ContainerProbe.describeDiscImage(file, h, tmp); if (v == null)
                    { out = tmp; break; } tmp.delete(); }
            }
            // miss is overwritten each round, so the message carries the last candidate's reason
            // or null.
            miss = v;
        }
        if (out == null) throw new IOException("No " + KIND + " in the RAR matches " + ContainerProbe.gameNames[GAME]
                + " — " + ContainerProbe.describeRequiredDisc(file)
                + (miss == null ? "" : " (" + miss + ")") + ".");
        return out;
    }

    // Zip members are tried in order; a PSP CSO/ZSO member is checked from its compressed
    // start before it is extracted.
    public static File findDiscInZip(ArchiveReader zip, File stage, int file, ProgressListener cb)
            throws IOException
    {
        final int GAME = ContainerProbe.gameIndexForSlot(file);
        final int MAGIC_LEN = ContainerProbe.getHeaderSize(file);
        File out = null;
        int n = 0;
        String why = null, wbfs = null;
        // Every candidate is considered here, with no cap of eight and no isSafeEntryPath check.
        for (int i0 = 0; i0 < zip.names.length; i0++) {
            String nm = zip.names[i0];
            // Skips directory entries by their trailing '/'.
            if (nm.endsWith("/") || nm.contains("__MACOSX/")) continue;
            String fn = nm.substring(nm.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT);
            if (fn.startsWith("._") || fn.isEmpty()) continue;
            int dot = fn.lastIndexOf('.');
            String ext = dot < 0 ? "" : fn.substring(dot);
            boolean target = ext.isEmpty();
            for (String e : ContainerProbe.discExtensions)
                if (e.equals(ext)) { target = true; break; }
            if (!target) {
                if (ContainerProbe.imageExtensions[0].equals(ext)) wbfs = "Compressed images (.wbfs) are not supported";
                continue;
            }
            // n counts candidates, including ones skipped later, so n == 0 below means no
            // candidate name existed at all.
            File tmp = new File(stage, "image-" + n + (ext.isEmpty() ? ".img" : ext)); n++;
            long size = zip.sizes[i0];
            byte[] hdr = new byte[MAGIC_LEN];
            // hc is the number of header bytes the zip peek filled.
            int hc = zipPeek0(zip.handle, i0, hdr, hdr.length);
            boolean psp = ContainerProbe.isExtendedCode(file);
            // In a PSP slot a CSO/ZSO member is judged from its compressed data before extraction.
            if (psp && ContainerProbe.isCsoHeader(hc, hdr)) {
                byte[] cbuf = hdr;
                // Peeks up to 8 MiB (8,388,608 bytes), or the whole member when smaller. For
                // example, a 3,000,000-byte member gives want = 3,000,000, and an unknown size
                // gives 8 MiB.
                int want = (int) Math.min(8 << 20L, size > 0 ? size : 8 << 20L);
                if (want > hc) { cbuf = new byte[want]; hc = zipPeek0(zip.handle, i0, cbuf, want); }
                // An unknown size is passed as Long.MAX_VALUE, and a result of 0 means the member
                // is skipped as another disc.
                if (CsoImage.isCompatible(hc,
                        size > 0 ? size : Long.MAX_VALUE, cbuf) == 0) {
                    why = "a PSP CSO/ZSO of another disc";
                    continue;
                }
            } else {
                byte[] head = hdr;
                int n2 = hc;
                String v = null;
                // A member is skipped only when its full raw header is present and checkDiscHeader
                // names a mismatch.
                if (n2 == head.length && LaunchConfig.detectImageFormat(head) == 0
                        && (v = ContainerProbe.checkDiscHeader(file, head)) != null)
                    { why = v; continue; }
            }
            // The limit is 4L << 30 = 4,294,967,296 bytes, and exceeding it ends the search.
            if (size > 4L << 30)
                throw new IOException("The file inside the zip is larger than 4 GB");
            try { copyWithProgress(cb, new ArchiveDecoder(zip, i0,
                    tmp.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                    !ContainerProbe.isGbaRomSlot(file), 2)); }
            catch (IOException e) { tmp.delete();
                if (isOutOfSpace(e)) throw new IOException(
                        "Not enough free storage to unpack the disc image. Free some space and try again.");
                throw e; }
            if (LaunchConfig.detectFileFormat(tmp) != 0) {
                // n - 1 is the index already used for this candidate's staged name above.
                File dec = new File(stage, "image-" + (n - 1) + "-disc.iso");
                try (FileInputStream fi = new FileInputStream(tmp);
                     OutputStream dst = new BufferedOutputStream(
                             new FileOutputStream(dec), 1 << 20)) {
                    LaunchConfig.decodeDiscImage(fi.getChannel(), dst, null);
                } catch (IOException e) { dec.delete(); tmp.delete();
                    if (isOutOfSpace(e)) throw new IOException(
                            "Not enough free storage to decompress the disc image. Free some space and try again.");
                    throw e; }
                tmp.delete(); tmp = dec;
            }
            String v;
            byte[] h = new byte[MAGIC_LEN];
            int hn = 0;
            try (FileInputStream in = new FileInputStream(tmp)) {
                while (hn < h.length) {
                    int r = in.read(h, hn, h.length - hn); if (r <= 0) break; hn += r;
                }
            }
            if (hn < h.length && (!ContainerProbe.isExtendedCode(file) || !ContainerProbe.isCsoHeader(hn, h))) {
                tmp.delete(); v = "too small";
            } else { if (hn < h.length) h = Arrays.copyOf(h, hn); v = ContainerProbe.describeDiscImage(file, h, tmp); if (v == null)
                { out = tmp; break; } tmp.delete(); }
            // why holds the most recent skip or staging reason.
            why = v;
        }
        if (out == null) {
            final String KIND = ContainerProbe.isGbaRomSlot(file)
                    ? "GBA ROM" : "disc image";
            // With no candidates at all, the .wbfs note replaces the generic message.
            if (n == 0) throw new IOException(wbfs != null
                    ? "This zip holds a compressed image (.wbfs) which the launcher cannot use. Use an .iso, .cso, .gcz, .ciso, .rvz, .rar, .7z or .zip."
                    : "The zip holds no " + KIND + " (.iso, .gcm or .gba).");
            // Otherwise the mismatch reason is given, plus the .wbfs note when such a member was
            // also seen.
            throw new IOException("No " + KIND + " in the zip matches " + ContainerProbe.gameNames[GAME] + " — " + ContainerProbe.describeRequiredDisc(file)
                    + (why == null ? "" : " (" + why + ")") + (wbfs != null ? ". " + wbfs + "." : "."));
        }
        return out;
    }

    // Pack unpackers: unsafe entry names are refused and the total is capped at 16 GB.
    // When every entry sits under one top-level folder, that folder is returned.
    public static File unpack7zPack(ArchiveReader z, File out, ProgressListener cb)
            throws IOException
    {
        // total is a running sum checked after each entry, so an oversized pack fails before any
        // extraction.
        long total = 0; int n = 0;
        String root = null; boolean single = true;
        for (int i0 = 0; i0 < z.names.length; i0++) {
            String nm = z.names[i0];
            // Every name is checked, including ones skipped below for a negative size.
            if (!ContainerProbe.isSafeEntryPath(nm))
                throw new IOException("Invalid entry in the 7z: " + nm);
            // Negative-size entries add nothing and take no part in the root test.
            long sz = z.sizes[i0]; if (sz < 0) continue;
            n++; total += sz;
            // The cap is 16L << 30 = 17,179,869,184 bytes.
            if (total > 16L << 30)
                throw new IOException("The 7z is larger than 16 GB");
            // The top is the first path segment, or the whole name for a top-level file. For
            // example, "Game/a.bin" and "Game/b.bin" give root "Game", while adding "readme.txt"
            // clears single.
            String top = nm.contains("/") ? nm.substring(0, nm.indexOf('/')) : nm;
            if (root == null) root = top; else if (!root.equals(top)) single = false;
        }
        if (n == 0) throw new IOException("The 7z holds no files");
        try { copyWithProgress(cb, new DecodeTask(z,
                out.getAbsolutePath().getBytes(StandardCharsets.UTF_8), 1)); }
        catch (IOException e) {
            if (isOutOfSpace(e)) throw new IOException(
                    "Not enough free storage to unpack the pack. Free some space and try again.");
            throw e; }
        // The nested folder is returned only if extraction actually produced it as a directory.
        if (single && root != null) {
            File nested = new File(out, root);
            if (nested.isDirectory()) out = nested;
        }
        return out;
    }

    public static File unpackRarPack(RarArchive rar, File out, ProgressListener cb)
            throws IOException
    {
        long total = 0; int n = 0;
        String root = null; boolean single = true;
        for (int i0 = 0; i0 < rar.names.length; i0++) {
            String nm = rar.names[i0];
            if (!ContainerProbe.isSafeEntryPath(nm))
                throw new IOException("Invalid entry in the RAR: " + nm);
            // Here the root test runs before the skip, so RAR directory entries also count toward
            // a single top folder.
            String top = nm.contains("/") ? nm.substring(0, nm.indexOf('/')) : nm;
            if (root == null) root = top; else if (!root.equals(top)) single = false;
            // Directories and negative-size entries add nothing to n or total.
            if (rar.sizes[i0] < 0 || nm.endsWith("/")) continue;
            n++; total += rar.sizes[i0];
            if (total > 16L << 30)
                throw new IOException("The RAR is larger than 16 GB");
        }
        if (n == 0) throw new IOException("The RAR holds no files");
        try { copyWithProgress(cb, new DecodeTask(rar,
                out.getAbsolutePath().getBytes(StandardCharsets.UTF_8), 0)); }
        catch (IOException e) {
            if (isOutOfSpace(e)) throw new IOException(
                    "Not enough free storage to unpack the pack. Free some space and try again.");
            throw e; }
        if (single && root != null) {
            File nested = new File(out, root);
            if (nested.isDirectory()) out = nested;
        }
        return out;
    }

    public static File unpackZipPack(ArchiveReader z, File out,
                               ProgressListener cb)
            throws IOException
    {
        long total = 0; int n = 0;
        String root = null; boolean single = true;
        for (int i0 = 0; i0 < z.names.length; i0++) {
            String nm = z.names[i0];
            // Zip names are checked inline instead of with ContainerProbe.isSafeEntryPath.
            // Absolute names, "../" anywhere, a trailing "/..", a bare ".." and NUL are refused.
            if (nm.startsWith("/") || nm.contains("../")
                    || nm.endsWith("/..") || nm.equals("..") || nm.contains("\0"))
                throw new IOException("Invalid entry in the zip: " + nm);
            // Zip directory entries count toward the root test too, so "Game/" gives top "Game".
            String top = nm.contains("/") ? nm.substring(0, nm.indexOf('/')) : nm;
            if (root == null) root = top; else if (!root.equals(top)) single = false;
            // Every name not ending in '/' counts, and its listed size is added without a sign
            // check.
            if (!nm.endsWith("/")) { n++; total += z.sizes[i0];
                if (total > 16L << 30)
                    throw new IOException("The zip is larger than 16 GB");
            }
        }
        if (n == 0) throw new IOException("The zip holds no files");
        try { copyWithProgress(cb, new DecodeTask(z,
                out.getAbsolutePath().getBytes(StandardCharsets.UTF_8), 2)); }
        catch (IOException e) {
            if (isOutOfSpace(e)) throw new IOException(
                    "Not enough free storage to unpack the pack. Free some space and try again.");
            throw e; }
        if (single && root != null) {
            File nested = new File(out, root);
            if (nested.isDirectory()) out = nested;
        }
        return out;
    }

    /** True when the message looks like an out-of-space failure (ENOSPC or "space"). */
    public static boolean isOutOfSpace(IOException e)
    {
        // A null message never counts as out of space.
        String m = e.getMessage();
        if (m == null) return false;
        // "ENOSPC" must match case exactly, while "space" matches in any case; "No space left on
        // device" returns true.
        return m.contains("ENOSPC") || m.toLowerCase(Locale.ROOT).contains("space");
    }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call sites, so a checked IOException leaves
        // methods that do not declare it.
        throw (T) thrown;
    }
}

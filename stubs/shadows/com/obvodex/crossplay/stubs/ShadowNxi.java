// A plain stand-in for Nxi's native part (the import engine in libscene) under Robolectric, not the
// real thing: 7z and zip are read with Apache Commons Compress, RAR 4 with junrar. RAR 5, which junrar
// cannot read, fails as an unreadable archive. File descriptors are reached through /proc/self/fd
// (Linux); where that is not possible a descriptor counts as unusable, as in the engine.
package com.obvodex.crossplay.stubs;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.FileHeader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.PasswordRequiredException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Opening a 7z, zip or RAR archive reads its listing into names, with backslashes made slashes,
 * and sizes, with -1 for directories. It then stores the open archive in a shared concurrent map
 * under a handle counted up from 1. The names, sizes, extract, peek and close calls look the
 * handle up with the expected archive kind, and a missing or other-kind handle gives null, -1 or
 * an error text. Extraction writes through a counting stream that keeps done and total current in
 * the caller's progress buffer, with each member write synchronized on the archive object. Close
 * removes the handle before closing, so a second close does nothing. Failures come back as UTF-8
 * text, with null meaning success, or are written NUL-terminated into err.
 */
@Implements(className = "com.obvodex.crossplay.Nxi", isInAndroidSdk = false)
public class ShadowNxi {

    /** Open archives by handle; 0 is never a handle. */
    private static final Map<Long, Opened> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** One open archive: its listing and a way to write one member's bytes to a stream. */
    private abstract static class Opened {
        final String[] names;
        final long[] sizes;

        Opened(String[] names, long[] sizes) { this.names = names; this.sizes = sizes; }

        abstract void write(int index, OutputStream out) throws Exception;

        abstract void close() throws IOException;
    }

    private static final class SevenZ extends Opened {
        final SevenZFile file;
        final SevenZArchiveEntry[] entries;

        SevenZ(SevenZFile file, SevenZArchiveEntry[] entries, String[] names, long[] sizes) {
            super(names, sizes); this.file = file; this.entries = entries;
        }

        @Override void write(int index, OutputStream out) throws IOException {
            if (!entries[index].hasStream()) return;
            try (InputStream in = file.getInputStream(entries[index])) { pump(in, out); }
        }

        @Override void close() throws IOException { file.close(); }
    }

    private static final class Zip extends Opened {
        final ZipFile file;
        final ZipArchiveEntry[] entries;

        Zip(ZipFile file, ZipArchiveEntry[] entries, String[] names, long[] sizes) {
            super(names, sizes); this.file = file; this.entries = entries;
        }

        @Override void write(int index, OutputStream out) throws IOException {
            ZipArchiveEntry e = entries[index];
            if (e.getGeneralPurposeBit().usesEncryption())
                throw new IOException("The zip is password-protected");
            try (InputStream in = file.getInputStream(e)) { pump(in, out); }
        }

        @Override void close() throws IOException { file.close(); }
    }

    private static final class Rar extends Opened {
        final Archive archive;
        final FileHeader[] headers;

        Rar(Archive archive, FileHeader[] headers, String[] names, long[] sizes) {
            super(names, sizes); this.archive = archive; this.headers = headers;
        }

        @Override void write(int index, OutputStream out) throws Exception {
            if (headers[index].isEncrypted()) throw new IOException("The RAR is password-protected");
            archive.extractFile(headers[index], out);
        }

        @Override void close() throws IOException { archive.close(); }
    }

    // ---- engine ----

    @Implementation
    protected static int probe() {
        return 24;
    }

    @Implementation
    protected static int bigCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Implementation
    protected static boolean plainFd0(int fd) {
        Path p = fdPath(fd);
        return p != null && Files.isRegularFile(p);
    }

    @Implementation
    protected static byte[] copyFd0(int fd, byte[] dst, boolean rel, ByteBuffer prog) {
        Path p = fdPath(fd);
        if (p == null) return utf8("Bad file descriptor");
        return copy(p, dst, prog);
    }

    @Implementation
    protected static byte[] copyPath0(byte[] src, byte[] dst, boolean rel, ByteBuffer prog) {
        return copy(Paths.get(str(src)), dst, prog);
    }

    // ---- 7z ----

    @Implementation
    protected static long szOpenFd0(int fd, byte[] err) {
        Path p = fdPath(fd);
        if (p == null) { setErr(err, "Bad file descriptor"); return 0L; }
        return open7z(p, err);
    }

    @Implementation
    protected static long szOpenPath0(byte[] path, byte[] err) {
        return open7z(Paths.get(str(path)), err);
    }

    @Implementation
    protected static byte[] szNames0(long h) { return names(h, SevenZ.class); }

    @Implementation
    protected static long[] szSizes0(long h) { return sizes(h, SevenZ.class); }

    @Implementation
    protected static byte[] szExtractFile0(long h, int index, byte[] dst, boolean rel, ByteBuffer prog) {
        return extractFile(h, SevenZ.class, index, dst, prog);
    }

    @Implementation
    protected static byte[] szExtractAll0(long h, byte[] dstDir, ByteBuffer prog) {
        return extractAll(h, SevenZ.class, dstDir, 0, Integer.MAX_VALUE, prog);
    }

    @Implementation
    protected static int szPeek0(long h, int index, byte[] buf, int max) {
        return peek(h, SevenZ.class, index, buf, max);
    }

    @Implementation
    protected static void szClose0(long h) { close(h, SevenZ.class); }

    // ---- zip ----

    @Implementation
    protected static long zipOpenFd0(int fd, byte[] err) {
        Path p = fdPath(fd);
        if (p == null) { setErr(err, "Bad file descriptor"); return 0L; }
        return openZip(p, err);
    }

    @Implementation
    protected static long zipOpenPath0(byte[] path, byte[] err) {
        return openZip(Paths.get(str(path)), err);
    }

    @Implementation
    protected static byte[] zipNames0(long h) { return names(h, Zip.class); }

    @Implementation
    protected static long[] zipSizes0(long h) { return sizes(h, Zip.class); }

    @Implementation
    protected static byte[] zipExtractFile0(long h, int index, byte[] dst, boolean rel, ByteBuffer prog) {
        return extractFile(h, Zip.class, index, dst, prog);
    }

    @Implementation
    protected static byte[] zipExtractAll0(long h, byte[] dstDir, int skipRoot, int maxDepth, ByteBuffer prog) {
        return extractAll(h, Zip.class, dstDir, skipRoot, maxDepth, prog);
    }

    @Implementation
    protected static int zipPeek0(long h, int index, byte[] buf, int max) {
        return peek(h, Zip.class, index, buf, max);
    }

    @Implementation
    protected static void zipClose0(long h) { close(h, Zip.class); }

    // ---- RAR (the session object carries nothing; junrar finds later volumes beside the first) ----

    @Implementation
    protected static boolean rarIsRarMem0(byte[] head, int len) {
        return rarVersion(head, len) != 0;
    }

    /** Bit 0: a readable RAR; bit 1 (value 2): one volume of a multi-volume set. */
    @Implementation
    protected static int rarProbeVol0(byte[] path, byte[] err) {
        byte[] head = new byte[12];
        int n;
        try (InputStream in = Files.newInputStream(Paths.get(str(path)))) {
            n = in.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            setErr(err, message(e)); return 0;
        }
        // RAR 5 and anything else junrar cannot read leave err empty: "Cannot open the RAR archive".
        if (rarVersion(head, n) != 4 || n < 12 || (head[9] & 0xFF) != 0x73) return 0;
        int flags = (head[10] & 0xFF) | (head[11] & 0xFF) << 8;
        return 1 | ((flags & BaseBlock.MHD_VOLUME) != 0 ? 2 : 0);
    }

    /** '1' + the first volume's path, or '0' + the path of the missing first volume. */
    @Implementation
    protected static byte[] rarResolveFirst0(byte[] path) {
        File f = new File(str(path)).getAbsoluteFile();
        String name = f.getName();
        List<String> firsts = new ArrayList<>();
        Matcher m = PART.matcher(name);
        if (m.matches()) {
            int width = m.group(2).length();
            for (int w = width; w >= 1; w--)
                firsts.add(m.group(1) + String.format(Locale.ROOT, "%0" + w + "d", 1) + m.group(3));
        } else if (OLD.matcher(name.toLowerCase(Locale.ROOT)).matches()) {
            int dot = name.lastIndexOf('.');
            firsts.add(name.substring(0, dot) + (Character.isUpperCase(name.charAt(dot + 1)) ? ".RAR" : ".rar"));
        } else {
            firsts.add(name);
        }
        for (String c : firsts) {
            File first = new File(f.getParentFile(), c);
            if (first.isFile()) return utf8("1" + first.getPath());
        }
        return utf8("0" + new File(f.getParentFile(), firsts.get(0)).getPath());
    }

    @Implementation
    protected static boolean rarIsContName0(byte[] path) {
        String s = str(path);
        String f = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
        Matcher m = PART.matcher(f);
        if (m.matches()) return Integer.parseInt(m.group(2)) > 1;
        return OLD.matcher(f.toLowerCase(Locale.ROOT)).matches();
    }

    @Implementation
    protected static long rarOpenPath0(byte[] path, Object session, byte[] err) {
        File f = new File(str(path));
        if (!f.isFile()) { setErr(err, "Cannot find " + f.getName()); return 0L; }
        byte[] head = new byte[8];
        int n;
        try (InputStream in = Files.newInputStream(f.toPath())) {
            n = in.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            setErr(err, message(e)); return 0L;
        }
        // RAR 5 (and non-RAR data) is unreadable here: no reason, so Nxi reports its generic text.
        if (rarVersion(head, n) != 4) return 0L;
        Archive a = null;
        try {
            a = new Archive(f);
            if (a.isEncrypted()) throw new UnsupportedRarEncryptedException();
            List<FileHeader> list = a.getFileHeaders();
            FileHeader[] hs = list.toArray(new FileHeader[0]);
            String[] names = new String[hs.length];
            long[] sizes = new long[hs.length];
            for (int i = 0; i < hs.length; i++) {
                names[i] = hs[i].getFileName().replace('\\', '/');
                sizes[i] = hs[i].isDirectory() ? -1L : hs[i].getFullUnpackSize();
            }
            return register(new Rar(a, hs, names, sizes));
        } catch (Exception e) {
            if (a != null) try { a.close(); } catch (IOException ignored) { }
            if (!(e instanceof RarException) || e instanceof UnsupportedRarEncryptedException)
                setErr(err, message(e));
            return 0L;
        }
    }

    @Implementation
    protected static byte[] rarNames0(long h) { return names(h, Rar.class); }

    @Implementation
    protected static long[] rarSizes0(long h) { return sizes(h, Rar.class); }

    @Implementation
    protected static byte[] rarExtractFile0(long h, int index, byte[] dst, boolean rel,
                                            Object session, ByteBuffer prog) {
        return extractFile(h, Rar.class, index, dst, prog);
    }

    @Implementation
    protected static byte[] rarExtractAll0(long h, byte[] dst, int maxDepth, Object session, ByteBuffer prog) {
        return extractAll(h, Rar.class, dst, 0, maxDepth, prog);
    }

    @Implementation
    protected static int rarPeek0(long h, int index, Object session, byte[] buf, int max) {
        return peek(h, Rar.class, index, buf, max);
    }

    @Implementation
    protected static void rarClose0(long h) { close(h, Rar.class); }

    // ---- shared work ----

    /** name.partN.rar (any case), split as prefix up to "part", the digits, and the rest. */
    private static final Pattern PART = Pattern.compile("(.*\\.[pP][aA][rR][tT])([0-9]+)(\\.[rR][aA][rR])");
    /** Old-style later volumes: .r00 to .z999 (lower-cased name). */
    private static final Pattern OLD = Pattern.compile(".*\\.[r-z][0-9]{2,3}");

    /** 4 for a RAR 1.5-4.x signature, 5 for RAR 5, else 0. */
    private static int rarVersion(byte[] h, int n) {
        if (h == null || n < 7 || h[0] != 'R' || h[1] != 'a' || h[2] != 'r' || h[3] != '!'
                || h[4] != 0x1A || h[5] != 0x07) return 0;
        if (h[6] == 0x00) return 4;
        return n >= 8 && h[6] == 0x01 && h[7] == 0x00 ? 5 : 0;
    }

    private static long open7z(Path p, byte[] err) {
        SevenZFile z = null;
        try {
            z = SevenZFile.builder().setPath(p).get();
            List<SevenZArchiveEntry> list = new ArrayList<>();
            for (SevenZArchiveEntry e : z.getEntries()) list.add(e);
            SevenZArchiveEntry[] es = list.toArray(new SevenZArchiveEntry[0]);
            String[] names = new String[es.length];
            long[] sizes = new long[es.length];
            for (int i = 0; i < es.length; i++) {
                String nm = es[i].getName();
                names[i] = nm == null ? "" : nm.replace('\\', '/');
                sizes[i] = es[i].isDirectory() || es[i].isAntiItem() ? -1L : es[i].getSize();
            }
            return register(new SevenZ(z, es, names, sizes));
        } catch (Exception e) {
            if (z != null) try { z.close(); } catch (IOException ignored) { }
            setErr(err, message(e));
            return 0L;
        }
    }

    private static long openZip(Path p, byte[] err) {
        ZipFile z = null;
        try {
            z = ZipFile.builder().setPath(p).get();
            List<ZipArchiveEntry> list = new ArrayList<>();
            for (Enumeration<ZipArchiveEntry> en = z.getEntries(); en.hasMoreElements(); ) list.add(en.nextElement());
            ZipArchiveEntry[] es = list.toArray(new ZipArchiveEntry[0]);
            String[] names = new String[es.length];
            long[] sizes = new long[es.length];
            for (int i = 0; i < es.length; i++) {
                names[i] = es[i].getName();
                sizes[i] = es[i].isDirectory() ? -1L : es[i].getSize();
            }
            return register(new Zip(z, es, names, sizes));
        } catch (Exception e) {
            if (z != null) try { z.close(); } catch (IOException ignored) { }
            setErr(err, message(e));
            return 0L;
        }
    }

    private static long register(Opened o) {
        long h = NEXT.getAndIncrement();
        OPEN.put(h, o);
        return h;
    }

    private static <T extends Opened> T get(long h, Class<T> kind) {
        Opened o = OPEN.get(h);
        return kind.isInstance(o) ? kind.cast(o) : null;
    }

    /** The names as one block of NUL-terminated UTF-8 strings. */
    private static byte[] names(long h, Class<? extends Opened> kind) {
        Opened o = get(h, kind);
        if (o == null) return null;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (String n : o.names) { byte[] u = utf8(n); b.write(u, 0, u.length); b.write(0); }
        return b.toByteArray();
    }

    private static long[] sizes(long h, Class<? extends Opened> kind) {
        Opened o = get(h, kind);
        return o == null ? null : o.sizes.clone();
    }

    private static void close(long h, Class<? extends Opened> kind) {
        Opened o = get(h, kind);
        if (o == null || !OPEN.remove(h, o)) return;
        synchronized (o) { try { o.close(); } catch (IOException ignored) { } }
    }

    /** Writes member index into the file dst; null on success, else the error text. */
    private static byte[] extractFile(long h, Class<? extends Opened> kind, int index, byte[] dst, ByteBuffer prog) {
        Opened o = get(h, kind);
        if (o == null) return utf8("The archive is not open");
        if (index < 0 || index >= o.names.length) return utf8("No such entry in the archive");
        Progress p = new Progress(prog, Math.max(0L, o.sizes[index]));
        try (OutputStream out = new BufferedOutputStream(new Counting(new FileOutputStream(str(dst)), p), 1 << 20)) {
            synchronized (o) { o.write(index, out); }
        } catch (Exception e) {
            return utf8(message(e));
        }
        return null;
    }

    /**
     * Writes every member under dstDir. Unsafe names and names deeper than maxDepth are refused;
     * skipRoot leading path components are dropped (entries with no more components are skipped).
     */
    private static byte[] extractAll(long h, Class<? extends Opened> kind, byte[] dstDir,
                                     int skipRoot, int maxDepth, ByteBuffer prog) {
        Opened o = get(h, kind);
        if (o == null) return utf8("The archive is not open");
        long total = 0;
        for (long s : o.sizes) if (s > 0) total += s;
        Progress p = new Progress(prog, total);
        try {
            File root = new File(str(dstDir)).getCanonicalFile();
            root.mkdirs();
            String rootPrefix = root.getPath() + File.separator;
            for (int i = 0; i < o.names.length; i++) {
                String nm = o.names[i];
                if (nm.startsWith("/") || nm.contains("../") || nm.endsWith("/..")
                        || nm.equals("..") || nm.contains("\0"))
                    return utf8("Invalid entry in the archive: " + nm);
                List<String> parts = new ArrayList<>();
                for (String s : nm.split("/")) if (!s.isEmpty() && !s.equals(".")) parts.add(s);
                if (parts.size() > maxDepth) return utf8("Entry nested too deep: " + nm);
                if (parts.size() <= Math.max(0, skipRoot)) continue;
                File target = new File(root, String.join(File.separator, parts.subList(Math.max(0, skipRoot), parts.size())));
                if (!target.getCanonicalPath().startsWith(rootPrefix))
                    return utf8("Invalid entry in the archive: " + nm);
                if (o.sizes[i] < 0 || nm.endsWith("/")) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new Counting(new FileOutputStream(target), p), 1 << 20)) {
                    synchronized (o) { o.write(i, out); }
                }
            }
        } catch (Exception e) {
            return utf8(message(e));
        }
        return null;
    }

    /** Up to max first bytes of member index into buf; the count, or -1 when it cannot be read. */
    private static int peek(long h, Class<? extends Opened> kind, int index, byte[] buf, int max) {
        Opened o = get(h, kind);
        if (o == null || index < 0 || index >= o.names.length || buf == null) return -1;
        final int limit = Math.min(max, buf.length);
        final int[] n = {0};
        final RuntimeException full = new RuntimeException("peek full");
        OutputStream sink = new OutputStream() {
            @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) {
                int k = Math.min(len, limit - n[0]);
                System.arraycopy(b, off, buf, n[0], k);
                n[0] += k;
                if (n[0] >= limit) throw full;
            }
        };
        if (limit <= 0) return 0;
        try {
            synchronized (o) { o.write(index, sink); }
        } catch (Exception e) {
            // The stop at a full buffer arrives here too, sometimes wrapped (junrar).
            Throwable t = e;
            while (t != null && t != full) t = t.getCause();
            if (t == null && n[0] == 0) return -1;
        }
        return n[0];
    }

    private static byte[] copy(Path src, byte[] dst, ByteBuffer prog) {
        try {
            Progress p = new Progress(prog, Files.size(src));
            try (InputStream in = Files.newInputStream(src);
                 OutputStream out = new Counting(new FileOutputStream(str(dst)), p)) {
                pump(in, out);
            }
        } catch (Exception e) {
            return utf8(message(e));
        }
        return null;
    }

    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[1 << 16];
        for (int r; (r = in.read(b)) != -1; ) out.write(b, 0, r);
    }

    /** done (offset 0) and total (offset 8), little-endian, in the caller's progress buffer. */
    private static final class Progress {
        final ByteBuffer buf;
        long done;

        Progress(ByteBuffer prog, long total) {
            buf = prog == null ? null : prog.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            if (buf != null) { buf.putLong(8, total); buf.putLong(0, 0L); }
        }

        void add(long n) {
            done += n;
            if (buf != null) buf.putLong(0, done);
        }
    }

    private static final class Counting extends OutputStream {
        final OutputStream out;
        final Progress p;

        Counting(OutputStream out, Progress p) { this.out = out; this.p = p; }

        @Override public void write(int b) throws IOException { out.write(b); p.add(1); }

        @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); p.add(len); }

        @Override public void flush() throws IOException { out.flush(); }

        @Override public void close() throws IOException { out.close(); }
    }

    /** The descriptor as a path that reopens the same file, or null when it cannot be reached. */
    private static Path fdPath(int fd) {
        if (fd < 0) return null;
        try {
            Path p = Paths.get("/proc/self/fd/" + fd);
            return Files.exists(p) ? p : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The reason for a failure: a password, an I/O message (e.g. no space) or a corrupt archive. */
    private static String message(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof PasswordRequiredException || t instanceof UnsupportedRarEncryptedException)
                return "The archive is password-protected";
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof IOException && t.getMessage() != null) return t.getMessage();
        if (e instanceof RarException) return "The RAR archive is corrupt";
        return String.valueOf(e);
    }

    /** The reason, NUL-terminated, cut to the buffer on a character boundary. */
    private static void setErr(byte[] err, String msg) {
        if (err == null || err.length == 0) return;
        byte[] m = utf8(msg);
        int n = Math.min(m.length, err.length - 1);
        while (n > 0 && n < m.length && (m[n] & 0xC0) == 0x80) n--;
        System.arraycopy(m, 0, err, 0, n);
        err[n] = 0;
    }

    private static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * A plain Robolectric stand-in for SceneView's native calls (the scene state and the Find My Files
 * finder in libscene), not the real thing. setProject keeps the linked paths, which the finder
 * skips; the other setters have no stand-in and do nothing. The finder walks the folders it is
 * given (the usual search adds the shared storage root) on a thread of its own and offers each
 * file with a disc or ROM extension (ContainerProbe.discExtensions) in which the project's own
 * header checks find a game, as "slot<TAB>flags<TAB>path" for ContainerProbe.importFile.
 * precompileDue answers 1 while the shader-cache folder is missing or empty.
 */
package com.obvodex.crossplay.stubs;

import android.os.Environment;
import com.obvodex.crossplay.ContainerProbe;
import com.obvodex.crossplay.LaunchConfig;
import com.obvodex.crossplay.LimitedOutputStream;
import com.obvodex.crossplay.SceneView;
import com.obvodex.crossplay.StopException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = SceneView.class, isInAndroidSdk = false)
public class ShadowSceneView extends org.robolectric.shadows.ShadowViewGroup {
    /** importFile's flags for a disc image checked by its header (IMPORT_FLAG_IMAGE). */
    public static final int FLAGS_IMAGE = 2;
    /** Flags outside 0..2: importFile takes the file by its own format (GCZ, CISO, RVZ/WIA). */
    public static final int FLAGS_FORMAT = 3;
    /** findQueue commands: every found file, or the selected ones. */
    public static final int QUEUE_ALL = -3;
    public static final int QUEUE_SELECTED = -2;
    /** Folder depth the walk goes down to. */
    public static final int MAX_DEPTH = 8;
    /** Bytes read to identify a game: what ContainerProbe.detectGameIndex needs for ISO images. */
    public static final int PROBE_BYTES = 679936;

    // The linked paths setProject was given.
    public static String[] linkedPaths = new String[0];

    /** One file the finder offers. */
    public static final class Found {
        public final String path;
        public final int slot;
        public final int flags;
        /** 0 not imported, 1 imported, 2 import failed. */
        public int imported;

        Found(String path, int slot, int flags) {
            this.path = path;
            this.slot = slot;
            this.flags = flags;
        }
    }

    // The finder's state, guarded by the class lock: the walk runs on its own thread.
    private static int generation;
    private static boolean searching;
    private static int filesLooked;
    private static final ArrayList<Found> found = new ArrayList<>();
    private static final TreeSet<Integer> selected = new TreeSet<>();
    private static final ArrayDeque<Found> queue = new ArrayDeque<>();
    private static Found importing;
    private static boolean importRun;
    private static int importedOk;
    private static int importFailed;
    private static boolean summary;

    @Resetter
    public static synchronized void reset() {
        linkedPaths = new String[0];
        generation++;
        searching = false;
        clearSearch();
    }

    /** Drops what a search found, picked and imported. */
    private static void clearSearch() {
        filesLooked = 0;
        found.clear();
        selected.clear();
        queue.clear();
        importing = null;
        importRun = false;
        importedOk = importFailed = 0;
        summary = false;
    }

    @Implementation
    protected static void setProject(String libraryDir, String[] slotPaths) {
        linkedPaths = slotPaths == null ? new String[0] : slotPaths.clone();
    }

    /**
     * Starts a new search: the given folder when there is one (a folder the user picked),
     * otherwise the usual search: the known folders and the shared storage root (Download,
     * Documents and the rest), once. What an earlier search found is dropped.
     */
    @Implementation
    protected static void findStart(String folder, String[] knownDirs) {
        final ArrayList<String> roots = new ArrayList<>();
        if (folder != null && !folder.isEmpty()) {
            roots.add(folder);
        } else {
            if (knownDirs != null) roots.addAll(Arrays.asList(knownDirs));
            String shared = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!roots.contains(shared)) roots.add(shared);
        }
        final HashSet<String> linked = new HashSet<>();
        for (String path : linkedPaths) if (path != null && !path.isEmpty()) linked.add(path);
        final int run;
        synchronized (ShadowSceneView.class) {
            run = ++generation;
            searching = true;
            clearSearch();
        }
        Thread walker = new Thread(() -> {
            HashSet<String> seen = new HashSet<>();
            try {
                for (String root : roots) {
                    if (root != null && !root.isEmpty()) walk(run, new File(root), 0, seen, linked);
                }
            } finally {
                // The search ends even when the walk fails.
                synchronized (ShadowSceneView.class) {
                    if (run == generation) searching = false;
                }
            }
        }, "find");
        walker.setDaemon(true);
        walker.start();
    }

    private static synchronized boolean current(int run) {
        return run == generation && searching;
    }

    private static void walk(int run, File dir, int depth, HashSet<String> seen, HashSet<String> linked) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        Arrays.sort(entries);
        for (File entry : entries) {
            if (!current(run)) return;
            String name = entry.getName();
            if (name.startsWith(".")) continue;
            if (entry.isDirectory()) {
                if (depth + 1 < MAX_DEPTH) walk(run, entry, depth + 1, seen, linked);
                continue;
            }
            String path = entry.getAbsolutePath();
            if (!entry.isFile() || !seen.add(path)) continue;
            synchronized (ShadowSceneView.class) {
                if (run != generation) return;
                filesLooked++;
            }
            if (!hasDiscExtension(name) || linked.contains(path)) continue;
            int[] match = probe(entry);
            if (match == null) continue;
            synchronized (ShadowSceneView.class) {
                if (run != generation) return;
                found.add(new Found(path, match[0], match[1]));
            }
        }
    }

    private static boolean hasDiscExtension(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : ContainerProbe.discExtensions) if (lower.endsWith(ext)) return true;
        return false;
    }

    /**
     * The slot and importFile flags for a file whose header holds one of the games, or null.
     * Compressed GameCube images are identified from their decoded start; the others by the check
     * importFile makes on a disc image.
     */
    static int[] probe(File file) {
        try {
            if (LaunchConfig.detectFileFormat(file) != 0) {
                ByteArrayOutputStream start = new ByteArrayOutputStream();
                try (FileInputStream in = new FileInputStream(file)) {
                    LaunchConfig.decodeDiscImage(in.getChannel(), new LimitedOutputStream(start), null);
                } catch (StopException enough) {
                    // only the start of the image is needed to identify it
                }
                int game = ContainerProbe.detectGameIndex(start.toByteArray());
                int slot = ContainerProbe.remapSlot(game);
                return game < 0 || ContainerProbe.isIndex28(slot) ? null : new int[] {slot, FLAGS_FORMAT};
            }
            byte[] head = readStart(file, PROBE_BYTES);
            int game = ContainerProbe.detectGameIndex(head);
            if (game >= 0) {
                int slot = ContainerProbe.remapSlot(game);
                if (ContainerProbe.isIndex28(slot)) return null;
                byte[] header = ContainerProbe.readHeader(file, ContainerProbe.getHeaderSize(slot));
                return ContainerProbe.describeDiscImage(slot, header, file) == null
                        ? new int[] {slot, FLAGS_IMAGE} : null;
            }
            // A CSO/ZSO image carries no readable id in its first bytes: each PSP game's check
            // reads it as a whole.
            if (ContainerProbe.isCsoHeader(head.length, head)) {
                for (int g = 0; g < ContainerProbe.gameCodes.length; g++) {
                    int slot = ContainerProbe.remapSlot(g);
                    if (ContainerProbe.isIndex28(slot) || !ContainerProbe.isExtendedCode(slot)) continue;
                    if (ContainerProbe.describeDiscImage(slot, head, file) == null) return new int[] {slot, FLAGS_IMAGE};
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            // A file that cannot be read or checked is not offered.
        }
        return null;
    }

    /** Up to size bytes from the start of the file; the rest of the buffer stays zero. */
    private static byte[] readStart(File file, int size) throws IOException {
        byte[] buffer = new byte[size];
        try (InputStream in = new FileInputStream(file)) {
            for (int filled = 0, count; filled < size; filled += count) {
                count = in.read(buffer, filled, size - filled);
                if (count <= 0) break;
            }
        }
        return buffer;
    }

    /** Stops the search and keeps what it found so far. */
    @Implementation
    protected static synchronized void findStop() {
        generation++;
        searching = false;
    }

    /** Queues every found file not yet imported (-3), or the selected ones (-2). */
    @Implementation
    protected static synchronized void findQueue(int command) {
        queue.clear();
        for (int i = 0; i < found.size(); i++) {
            Found f = found.get(i);
            if (f.imported == 1) continue;
            if (command == QUEUE_ALL || (command == QUEUE_SELECTED && selected.contains(i))) queue.add(f);
        }
        selected.clear();
        importRun = true;
        importedOk = importFailed = 0;
        summary = false;
    }

    @Implementation
    protected static synchronized void findSelect(int row) {
        if (row >= 0 && row < found.size()) selected.add(row);
    }

    /**
     * The next queued file as "slot\tflags\tpath", or null when the queue is done; the end of an
     * import run opens its summary.
     */
    @Implementation
    protected static synchronized String findNextImport() {
        importing = queue.poll();
        if (importing != null) return importing.slot + "\t" + importing.flags + "\t" + importing.path;
        if (importRun) {
            importRun = false;
            summary = true;
        }
        return null;
    }

    @Implementation
    protected static synchronized void findImportDone(boolean success, int slot, String path) {
        if (success) importedOk++;
        else importFailed++;
        if (importing != null) importing.imported = success ? 1 : 2;
        importing = null;
    }

    /**
     * {searching 1|0, files looked at, files found (row ids 0..n-1), imports done, imports failed,
     * summary shown 1|0}.
     */
    @Implementation
    protected static synchronized int[] findState() {
        return new int[] {searching ? 1 : 0, filesLooked, found.size(), importedOk, importFailed, summary ? 1 : 0};
    }

    /** Closes the import summary (UiView.uiFindSummaryDone). */
    static synchronized void closeSummary() {
        summary = false;
    }

    /** 1 (due) while the shader-cache folder is missing or empty, else 0. */
    @Implementation
    protected static int precompileDue(String graphicsLibrary, String shaderCacheDir) {
        String[] names = new File(shaderCacheDir).list();
        return names == null || names.length == 0 ? 1 : 0;
    }
}

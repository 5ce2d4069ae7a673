package com.obvodex.crossplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherActivity extends Activity {
    private static final int PICK_FOLDER = 14;

    final ExecutorService io = Executors.newSingleThreadExecutor();
    String page = "home";
    ContainerProbe store;
    int selectedGame = 1;
    String pendingHostCode = "";
    volatile boolean searching;
    volatile int queueEpoch;
    int sceneSelection = 0;
    MultiPartRarException pendingRarNeed;
    Runnable afterAllFiles;
    boolean inFront;
    String findReturn;
    volatile boolean termsPending;

    // Picks the importer by content type: split archive, 7z-style source or plain zip source.
    private void importPickedUri(int slot, Uri uri) throws IOException {
        ContainerProbe store = this.store;
        ContainerProbe.checkSlot(slot);
        Context context = store.context;
        if (ContainerProbe.isArchiveFile(context.getContentResolver(), uri, store.queryDisplayName(uri))) {
            store.importFromUri(slot, uri, null, true);
        } else if (ContainerProbe.isSupportedImage(context.getContentResolver(), uri)) {
            ContainerProbe.checkSlot(slot);
            try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri);
                 ArchiveReader rar = descriptor == null ? null : Nxi.open7zFd(descriptor.getFd())) {
                // When no descriptor or reader can be opened, import falls back to reading the
                // channel from a fresh descriptor.
                if (rar != null) {
                    store.pack7zSource(slot, rar);
                    return;
                }
            }
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                store.extract7zChannel(slot, in.getChannel());
            }
        } else {
            try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri);
                 ArchiveReader zip = descriptor == null ? null : Nxi.openZipFd(descriptor.getFd())) {
                // Same fallback for zip sources: stream the content when no descriptor-based
                // reader is available.
                if (zip != null) {
                    store.packZipSource(slot, zip);
                    return;
                }
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                store.unzipStream(slot, in);
            }
        }
    }

    private void importFromTreeUri(MultiPartRarException p, Uri tree) throws IOException {
        try {
            String docId = DocumentsContract.getTreeDocumentId(tree);
            String primary = primaryPath(docId);
            if (primary != null) {
                File cand = new File(primary, p.path);
                if (cand.isFile() && cand.canRead()) {
                    String vol = Nxi.resolveRarFirstVolume(cand);
                    File volFile = new File(vol);
                    if (p.needsAllFilesAccess) store.importRarPack(p.volumeIndex, volFile, null, null);
                    else store.importRarArchive(p.volumeIndex, volFile, null, null);
                    return;
                }
            }
        } catch (IOException thrown) {
            throw thrown;
        } catch (Exception ignored) {
            // Fall back to importing through the content URI.
        }
        store.importFromUri(p.volumeIndex, p.uri, tree, p.needsAllFilesAccess);
    }

    // Verifies a component package against its manifest, then commits it as the selected component.
    private void installComponent(Uri uri, String expectedKind, String expectedGame) throws IOException, NoSuchAlgorithmException, JSONException {
        File zipFile = new File(store.baseDir, "incoming-" + UUID.randomUUID() + ".zip");
        File temp = new File(store.baseDir, "stage-" + UUID.randomUUID());
        temp.mkdirs();
        try {
            try (InputStream in = store.context.getContentResolver().openInputStream(uri)) {
                // The whole package is copied to a private file first, bounded at 2 GiB, because
                // ZipFile needs random access. That file is always deleted in finally.
                ContainerProbe.copyWithSha256(in, zipFile, 2147483648L);
            }
            try (ZipFile archive = new ZipFile(zipFile)) {
                ZipEntry manifestEntry = archive.getEntry("component.json");
                if (manifestEntry == null) throw new IOException("Missing component.json");
                JSONObject m;
                try (InputStream manifestIn = archive.getInputStream(manifestEntry)) {
                    // The manifest is read with a 64 KiB limit, so an oversized entry cannot
                    // exhaust memory before parsing.
                    m = new JSONObject(new String(ContainerProbe.readBoundedBytes(65536, manifestIn), StandardCharsets.UTF_8));
                }
                if (m.getInt("schema") != 1 || !m.getString("kind").equals(expectedKind) || !m.getString("abi").equals("arm64-v8a") || m.getInt("api") != 1) throw new IOException("Incompatible component type or API");
                if (expectedKind.equals("core") && !expectedGame.equals(m.optString("game"))) throw new IOException("Core is for another game");
                JSONArray files = m.getJSONArray("files");
                HashSet<String> names = new HashSet<>();
                long payloadTotal = 0;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    String path = f.getString("path");
                    // Names may not contain separators, be "..", or repeat. This keeps every file
                    // directly inside the staging directory and stops a later entry from
                    // overwriting one that was already verified.
                    if (path.contains("/") || path.contains("\\") || path.equals("..") || !names.add(path)) throw new IOException("Invalid component path");
                    ZipEntry e = archive.getEntry(path);
                    long size = f.getLong("size");
                    // Each listed file must be present in the archive, be at most 1 GiB, and match
                    // the entry's recorded size. The running total is bumped only after those
                    // checks pass, so a total over 2 GiB rejects the package no matter which file
                    // pushes it over.
                    if (e == null || size < 0 || size > 1073741824L || e.getSize() != size
                            || (payloadTotal += size) > 2147483648L) throw new IOException("Invalid component file size");
                    File target = new File(temp, path);
                    String actual;
                    try (InputStream entryInput = archive.getInputStream(e)) {
                        actual = ContainerProbe.copyWithSha256(entryInput, target, size);
                    }
                    // Both the written length and the SHA-256 are checked. A copy that stops early
                    // fails here even when the manifest's checksum is for the shorter data.
                    if (target.length() != size || !actual.equals(f.getString("sha256"))) throw new IOException("Component checksum mismatch");
                    if (!target.setReadOnly()) throw new IOException("Cannot protect installed component");
                }
                String library = m.getString("library");
                // The library must be one of the listed, verified files.
                if (!names.contains(library)) throw new IOException("Missing component library");
                ContainerProbe.validateNativeLibrary(new File(temp, library), expectedKind, expectedGame);
                // A host for a game without built-in state support is accepted only if it ships
                // state_layout.android.
                if (expectedKind.equals("host") && !ContainerProbe.hasStateSupport(expectedGame) && !names.contains("state_layout.android")) throw new IOException("Host update must include its save-state layout");
                ZipEntry ticketEntry = archive.getEntry("release.ticket");
                if (ticketEntry != null) {
                    try (InputStream ticketIn = archive.getInputStream(ticketEntry);
                         FileOutputStream out = new FileOutputStream(new File(temp, "release.ticket"))) {
                        out.write(ContainerProbe.readBoundedBytes(320, ticketIn));
                    }
                    // The release ticket is optional, but if the package includes one it must
                    // verify. An invalid ticket rejects the install.
                    if (ReleaseTicket.verify(temp, m) == null) throw new IOException("Component release signature is invalid");
                }
                // The manifest is written out from the parsed object only after every check has
                // passed, so the installed copy holds exactly what was validated.
                try (FileOutputStream out = new FileOutputStream(new File(temp, "component.json"))) {
                    out.write(m.toString().getBytes(StandardCharsets.UTF_8));
                }
                File destination = new File(store.baseDir, "installed-" + UUID.randomUUID());
                // The rename to a fresh directory is the commit point. After it succeeds the
                // staging directory is gone, so the cleanup in finally only removes a failed
                // stage.
                if (!temp.renameTo(destination)) throw new IOException("Cannot commit component");
                store.selectComponent(expectedKind, expectedGame, new File(destination, library).getAbsolutePath());
            }
        } finally {
            zipFile.delete();
            if (temp.exists()) ContainerProbe.deleteRecursively(temp);
        }
    }

    private void onComponentInstalled() {
        render();
        message("Component installed. It will be used on the next game launch.");
    }

    private void onTermsAccepted(Bundle savedState, boolean checked) {
        // The flag is cleared before continuing, so afterTerms never sees the prompt as still
        // pending.
        termsPending = false;
        afterTerms(savedState, checked);
    }

    private void showGraphicsNoticeIfFront() {
        // The notice is shown only while the activity is in front and not finishing or destroyed.
        if (inFront && !isFinishing() && !isDestroyed()) graphicsNotice();
    }

    private void setFindReturn(String p) {
        findReturn = p;
        enterFind(null);
    }

    private static boolean onPadKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // B and Escape are consumed on both down and up so nothing else reacts to them, but the
        // dialog is cancelled only on key release.
        boolean b = keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_ESCAPE;
        if (b && event.getAction() == KeyEvent.ACTION_UP) dialog.cancel();
        return b;
    }

    private void onPickAssetYes(int slot, DialogInterface d, int w) {
        pickAssetWith(slot, true);
    }

    private void onPickAssetNo(int slot, DialogInterface d, int w) {
        pickAssetWith(slot, false);
    }

    private void prepareHostCode() throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        // Hosting requires the disc for the remapped slot of the selected game to be linked first.
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game’s disc first.");
        pendingHostCode = NetworkClient.requestLobby(this, store,
                "makecode", ContainerProbe.gameCodes[selectedGame], "")[2];
    }

    private void showHostCode() {
        page = "hostcode";
        sceneSelection = 0;
        render();
    }

    private void importRarAfterPrompt(MultiPartRarException p) throws IOException {
        store.importFromUri(p.volumeIndex, p.uri, null, p.needsAllFilesAccess);
    }

    private void runPendingRarNeed() {
        MultiPartRarException p = pendingRarNeed;
        // The pending request is cleared before it runs, so it runs at most once even if this is
        // called again.
        pendingRarNeed = null;
        if (p != null)
            scouterWork((p.needsAllFilesAccess ? "Unpacking " : "Linking ") + slotName(p.volumeIndex),
                    () -> importRarAfterPrompt(p), new ActivityAction(this, 12));
    }

    private void openAllFilesSettings(DialogInterface d, int w) {
        // The continuation is stored before leaving for the settings screen, so it is in place
        // when the user comes back.
        afterAllFiles = this::runPendingRarNeed;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    private void openFolderPicker(DialogInterface d, int w) {
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        tree.putExtra("android.provider.extra.INITIAL_URI",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
        startActivityForResult(tree, PICK_FOLDER);
    }

    private void clearPendingRarNeed(DialogInterface d, int w) {
        pendingRarNeed = null;
    }

    private void createPublicMatch(String[] created) throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game's disc first.");
        String code = NetworkClient.requestLobby(this, store,
                "makecode", ContainerProbe.gameCodes[selectedGame], "")[2];
        // The code is stored before advertising, so the caller still has it if the advertise
        // request throws.
        created[0] = code;
        String[] advertised = NetworkClient.requestLobby(this, store,
                "advertise", ContainerProbe.gameCodes[selectedGame], code);
        // commit() writes synchronously, so the saved advertisement and game are on disk before
        // this method returns.
        store.prefs.edit().putString("network.ad", advertised[2])
                .putString("network.game", ContainerProbe.gameCodes[selectedGame]).commit();
    }

    private void waitForPlayersLeave(String[] created) {
        // Renews the advertisement every 15 s while the game runs, up to 120 times,
        // and stops once the lobby answers "1" or a request fails.
        for (int i = 0; i < 120; i++) {
            try {
                Thread.sleep(15_000);
                if (!gameRunning()) break;
                String[] ads = NetworkClient.requestLobby(this, store,
                        "advertise", ContainerProbe.gameCodes[selectedGame], created[0]);
                if ("1".equals(ads[3])) break;
            } catch (Exception ignored) {
                break;
            }
        }
    }

    private void onPublicMatchReady(String[] created) {
        launchCode(created[0]);
        io.execute(new JoinMatchCleanupTask(this, created, 1));
    }

    private void onQuickMatchClick() {
        quickMatch();
    }

    private void prepareQuickMatch() throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        if (!store.hasSavedPath(ContainerProbe.remapSlot(selectedGame)))
            throw new IOException("Link this game's disc first.");
        cleanupNetwork(true);
    }

    private void onQuickMatchFound(int epoch, int game, boolean host, String code) {
        // A result is stale if searching was cleared, the epoch changed since this search began,
        // or the activity is closing. A stale result is not used to launch anything.
        if (!searching || epoch != queueEpoch || isFinishing() || isDestroyed()) {
            io.execute(new ActivityAction(this, 14));
            return;
        }
        // Searching is cleared before launching, so a second result for the same epoch takes the
        // stale path above.
        searching = false;
        selectedGame = game;
        if (host) launchCode(code, true);
        else launch(game, 2, code, true);
    }

    private void onQuickMatchFailed(Exception error) {
        page = "game";
        render();
        message(error.getMessage());
    }

}

package com.obvodex.crossplay;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONException;

public final class LauncherActivity extends Activity {
    // Single-thread worker for background work (imports, lobby requests).
    final ExecutorService io = Executors.newSingleThreadExecutor();

    ContainerProbe store;

    String page = "home";
    int selectedGame = 1;
    final FriendsPartyManager friends = new FriendsPartyManager(this);
    int sceneSelection = 0;

    private void startGame(String host, boolean quickVersus, boolean matched, int seats) {
        // The page switches to "game" and redraws before the game activity starts.
        page = "game";
        sceneSelection = 0;
        render();
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("game", ContainerProbe.gameCodes[selectedGame])
                .putExtra("launcher", true)
                .putExtra("host_port", "27960")
                .putExtra("internet", true)
                .putExtra("host_code", host)
                .putExtra("relay_index",
                        store.prefs.getInt("relay_index", -1))
                .putExtra("quick_versus", quickVersus)
                .putExtra("np_name", npName());
        // An empty match id is sent if none has been stored.
        if (matched) {
            intent.putExtra("match_id",
                    store.prefs.getString("network.match", ""));
        }
        // Two-seat games send no np_seats extra.
        if (seats > 2) {
            intent.putExtra("np_seats", seats);
        }
        startActivity(intent);
    }

    /** Re-enters {@link #launchRoom} with the same arguments. */
    private void relaunchRoom(int code, boolean create, String host, boolean publish) {
        // Passes every argument through unchanged.
        launchRoom(code, create, host, publish);
    }

    /** Reads the room lobby settings into {@code boot} and checks that the game's disc is linked. */
    private void checkRoomPrerequisites(String[] boot, int code, boolean create, boolean publish,
                int seats) throws IOException, NoSuchAlgorithmException, JSONException {
        store.prepareAssets();
        boot[0] = ContainerProbe.readNetplaySetting("lobby_rb", this);
        boot[1] = ContainerProbe.readNetplaySetting("lobby_rb_pub", this);
        // Both lobby settings are required; an empty value means the setting is missing.
        if (boot[0].isEmpty() || boot[1].isEmpty()) {
            throw new java.io.IOException(
                    "Room play needs lobby_rb in netplay.ini");
        }
        // The saved-path check uses the remapped slot, not the raw code.
        if (!store.hasSavedPath(ContainerProbe.remapSlot(code))) {
            throw new java.io.IOException("Link this game's disc in the shrine.");
        }
        store.requireOnlineRelease(ContainerProbe.gameCodes[code]);
        // A friends notice is sent only for a room that is being created and published.
        if (create && publish) {
            String friendCode = ContainerProbe.gameCodes[code];
            FriendsClient.requestFriends(this, "game", friendCode,
                    store.getCompatibility(friendCode), Integer.toString(seats));
        }
    }

    /** Starts the game in room mode, either creating a room or joining {@code join}. */
    private void startRoomGame(int code, boolean create, String[] boot, int seats,
                boolean publish, String join) {
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("game", ContainerProbe.gameCodes[code])
                .putExtra("launcher", true)
                .putExtra("np_name", npName())
                .putExtra("np_tag_color", friends.getTagColor())
                .putExtra("np_room", create ? "create" : "join")
                .putExtra("np_room_lobby", boot[0])
                .putExtra("np_room_lobby_pub", boot[1])
                .putExtra("np_seats", seats)
                .putExtra("party_publish", create && publish);
        // Only joining needs a code, so join must be non-null when create is false; surrounding
        // spaces are trimmed.
        if (!create) {
            intent.putExtra("np_room_join", join.trim());
        }
        page = "game";
        sceneSelection = 0;
        render();
        startActivity(intent);
    }

    /**
     * First advertisement of a hosted game: on success, stores the ad id and game in prefs.
     * {@code advertised} drops to false on any failure.
     */
    private void advertiseLobby(String code, int seats, String ip, final boolean[] advertised) {
        try {
            String[] ad = NetworkClient.requestLobby(this, store, "advertise",
                    code, seats > 2 ? ip + '\t' + seats : ip);
            // commit() writes synchronously; this runs on the io thread, not the UI thread.
            store.prefs.edit()
                    .putString("network.ad", ad[2])
                    .putString("network.game", code)
                    .commit();
        } catch (Exception ignored) {
            // This is the only place the flag is changed; success leaves it as the caller set it.
            advertised[0] = false;
        }
    }

    /** Re-advertises every 15s, up to 120 times, while the game runs; stops when the game is
     *  gone, the server answers "1", or a request fails. */
    private void keepAdvertising(String code, int seats, String ip) {
        // 120 rounds of 15 seconds keep the ad alive for at most 30 minutes.
        for (int tick = 0; tick < 120; tick++) {
            try {
                // Sleeping first means the first re-advertisement comes 15 seconds after the
                // initial one.
                Thread.sleep(15_000);
                if (!gameRunning()) {
                    return;
                }
                String[] ad = NetworkClient.requestLobby(this, store, "advertise",
                        code, seats > 2 ? ip + '\t' + seats : ip);
                // A "1" in the fourth field of the reply ends re-advertising.
                if ("1".equals(ad[3])) {
                    return;
                }
            } catch (Exception ignored) {
                // An interrupt or any failed request ends the loop.
                return;
            }
        }
    }

    /** Launches the hosted game; keeps the lobby ad alive only if the first advertisement worked. */
    private void hostAfterLobbyCheck(final boolean[] advertised, final String code, final int seats,
                final String ip) {
        if (!advertised[0]) {
            Toast.makeText(this, "Lobby unreachable: hosting privately. "
                    + "Share the join code.", Toast.LENGTH_LONG).show();
            launchCode(code, false, seats);
        } else {
            launchCode(code, false, seats);
            io.execute(() -> keepAdvertising(ip, seats, code));
        }
    }

    /** Imports a picked disc image, archive or game folder into the library slot for {@code code}. */
    private void importPickedUri(int code, Uri uri) throws Exception {
        // Slot availability is checked again right before each import path writes anything.
        ContainerProbe.requireSlotAvailable(code);
        String[] codes = ContainerProbe.gameCodes;
        // Unsupported codes are treated as picked folders in the else branch.
        if (ContainerProbe.isSupported(code)) {
            ContentResolver resolver = store.context.getContentResolver();
            // Zip local-file-header magic "PK\3\4".
            boolean isZip;
            try (InputStream in = resolver.openInputStream(uri)) {
                byte[] h = new byte[4];
                int n = 0;
                // A single read may return fewer bytes than asked, so keep reading until four
                // arrive or the stream ends; a file shorter than four bytes is not treated as a
                // zip.
                while (n < 4) {
                    int r = in.read(h, n, 4 - n);
                    if (r <= 0) {
                        break;
                    }
                    n += r;
                }
                isZip = n == 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
            } catch (Exception ignored) {
                // An unreadable stream counts as "not a zip", so the URI falls through to the
                // image, archive and raw-copy checks below.
                isZip = false;
            }
            if (isZip) {
                ContainerProbe.requireSlotAvailable(code);
                // The reader is null when no descriptor could be opened or the native zip open
                // fails; both cases fall back to the plain stream import below.
                try (ParcelFileDescriptor zip = store.openReadDescriptor(uri);
                     ArchiveReader reader = zip != null ? Nxi.openZipFd(zip.getFd()) : null) {
                    if (reader != null) {
                        store.importDiscFromArchive(code, reader);
                        return;
                    }
                }
                // No native reader: import from a plain stream.
                try (InputStream d = store.context.getContentResolver().openInputStream(uri)) {
                    store.importDiscFromStream(code, d);
                }
                return;
            }
            if (ContainerProbe.isSupportedImage(store.context.getContentResolver(), uri)) {
                ContainerProbe.requireSlotAvailable(code);
                try (ParcelFileDescriptor s7zImage = store.openReadDescriptor(uri);
                     ArchiveReader reader = s7zImage != null ? Nxi.open7zFd(s7zImage.getFd()) : null) {
                    if (reader != null) {
                        store.importSevenZipArchive(code, reader);
                        return;
                    }
                }
                // No native reader: import through the file channel.
                try (ParcelFileDescriptor pfd = store.context.getContentResolver().openFileDescriptor(uri, "r");
                     FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    store.importFromChannel(code, in.getChannel());
                }
                return;
            }
            if (ContainerProbe.isArchiveFile(store.context.getContentResolver(), uri, store.queryDisplayName(uri))) {
                store.importArchive(code, uri, null, false);
                return;
            }
            // Legacy codes skip the content check and always take the staging copy below.
            if (!ContainerProbe.isLegacyCode(code)) {
                // Content sniff decides whether the file is imported directly through its channel.
                boolean direct;
                try (InputStream peek = store.context.getContentResolver().openInputStream(uri)) {
                    // If the stream cannot be opened or read, the file goes through the staging
                    // copy instead.
                    direct = StreamUtils.isContainer(StreamUtils.readHead(peek));
                } catch (Exception ignored) {
                    direct = false;
                }
                if (direct) {
                    ContainerProbe.requireSlotAvailable(code);
                    try (ParcelFileDescriptor s = store.context.getContentResolver().openFileDescriptor(uri, "r");
                         FileInputStream fin = new FileInputStream(s.getFileDescriptor())) {
                        store.importDiscImage(code, fin.getChannel());
                    }
                    return;
                }
            }
            // Copy the image into a staging folder, validating its header first, then move it
            // into the library.
            store.checkFreeSpace(store.getContentSize(uri));
            File tmpDir = store.createStagingDir();
            File tmpImage = new File(tmpDir, "image");
            // Any failure below removes the staging folder and rethrows, so a partial or rejected
            // copy never stays on disk.
            try {
                int slot = ContainerProbe.slotFor(code);
                String[] names = ContainerProbe.gameNames;
                boolean copied = false;
                try (ParcelFileDescriptor descriptor = store.openReadDescriptor(uri)) {
                    if (descriptor != null && Nxi.canCopyFd(descriptor.getFd())) {
                        // The header is checked before any byte is copied, so a wrong disc is
                        // rejected without a full copy.
                        int headerSize = ContainerProbe.getHeaderSize(code);
                        byte[] header = new byte[headerSize];
                        try (InputStream in = store.context.getContentResolver().openInputStream(uri)) {
                            StreamUtils.readFully(in, header, headerSize);
                        }
                        String why;
                        if (ContainerProbe.isExtendedCode(code)
                                && ContainerProbe.isCsoHeader(headerSize, header)) {
                            why = store.checkCompressedImage(code, uri);
                        } else {
                            why = ContainerProbe.checkDiscHeader(code, header);
                        }
                        if (why != null) {
                            throw new java.io.IOException(
                                    "This image does not match " + names[slot]
                                    + " \u2014 " + ContainerProbe.describeRequiredDisc(code)
                                    + " (" + why + ").");
                        }
                        // These two fields are shared with the progress reporting; they are reset
                        // here before the native copy starts.
                        store.totalBytes = store.getContentSize(uri);
                        store.copiedBytes = 0L;
                        try {
                            int fd = descriptor.getFd();
                            // DOL scanning is requested only for non-legacy codes.
                            boolean scanDol = !ContainerProbe.isLegacyCode(code);
                            // Held in an array so the progress callback can update the last
                            // reported megabyte.
                            long[] lastMb = {-1L};
                            DecompressProgress progress = new DecompressProgress(store, lastMb, 2);
                            byte[] pathBytes = tmpImage.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                            Nxi.copyWithProgress(progress,
                                    listener -> Nxi.copyFd(fd, pathBytes, scanDol, listener));
                            copied = true;
                        } catch (java.io.IOException e) {
                            // Only an out-of-space failure gets a user-facing message; every other
                            // IOException is rethrown as is.
                            if (Nxi.isOutOfSpace(e)) {
                                throw new java.io.IOException(
                                        "Not enough free storage to copy the disc image. "
                                        + "Free some space and try again.");
                            }
                            throw e;
                        }
                    }
                }
                // Runs when no descriptor was opened or the native copy cannot use it; it applies
                // the same header check as the native path.
                if (!copied) {
                    // Stream in chunks: a disc image is far too large to hold in memory.
                    try (InputStream in = store.context.getContentResolver().openInputStream(uri);
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpImage), 1048576)) {
                        int headerSize = ContainerProbe.getHeaderSize(code);
                        byte[] header = new byte[headerSize];
                        StreamUtils.readFully(in, header, headerSize);
                        String why;
                        if (ContainerProbe.isExtendedCode(code)
                                && ContainerProbe.isCsoHeader(headerSize, header)) {
                            why = store.checkCompressedImage(code, uri);
                        } else {
                            why = ContainerProbe.checkDiscHeader(code, header);
                        }
                        if (why != null) {
                            throw new java.io.IOException(
                                    "This image does not match " + names[slot]
                                    + " \u2014 " + ContainerProbe.describeRequiredDisc(code)
                                    + " (" + why + ").");
                        }
                        // The header bytes were already taken from the stream for validation, so
                        // they must be written first or the copy would lose its start; the count
                        // starts at headerSize for the same reason.
                        out.write(header);
                        long copiedBytes = headerSize;
                        store.totalBytes = store.getContentSize(uri);
                        store.copiedBytes = copiedBytes;
                        byte[] buffer = new byte[262144];
                        long[] lastMb = {-1L};
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            out.write(buffer, 0, read);
                            copiedBytes += read;
                            store.copiedBytes = copiedBytes;
                            // Whole megabytes copied, e.g. 5,242,880 bytes >> 20 = 5. The listener
                            // is called only when this number changes, so at most once per
                            // megabyte.
                            long mb = copiedBytes >> 20;
                            // Read on every chunk because the listener may be unset or replaced
                            // while copying.
                            Consumer<String> listener = store.progressListener;
                            if (listener != null && mb != lastMb[0]) {
                                lastMb[0] = mb;
                                listener.accept("Copying into NimbusProjectDBZ: " + mb + " MB");
                            }
                        }
                    }
                }
                File dest = ContainerProbe.romOrDiscDir(store.getLibraryDir(), code, codes[slot],
                        store.queryDisplayName(uri));
                // The image is moved into the library before the staging folder is deleted.
                ContainerProbe.moveFile(tmpImage, dest);
                ContainerProbe.deleteRecursively(tmpDir);
                store.clearSavedPath(code, dest.getAbsolutePath());
                // A copied file needs only its library path, so any ".uri" entry left by an
                // earlier folder import is removed.
                store.prefs.edit().putString(ContainerProbe.assetFileName(code), dest.getAbsolutePath())
                        .remove(ContainerProbe.assetFileName(code) + ".uri").commit();
                return;
            } catch (Exception e) {
                ContainerProbe.deleteRecursively(tmpDir);
                throw e;
            }
        } else {
            File tmp = store.createStagingDir();
            try {
                // The tree document id is only valid for a folder (tree) URI, which is what this
                // branch expects.
                store.copyDocumentTree(uri, DocumentsContract.getTreeDocumentId(uri), tmp, 0);
                if (ContainerProbe.isAltFormat(code)) {
                    ContainerProbe.validateTextureFolder(tmp);
                } else if (ContainerProbe.isExtendedIndex(code)) {
                    ContainerProbe.checkPackFolder(tmp, code);
                }
            } catch (Exception e) {
                ContainerProbe.deleteRecursively(tmp);
                throw e;
            }
            File dest = ContainerProbe.mediaDirFor(store.getLibraryDir(), code,
                    codes[ContainerProbe.slotFor(code)]);
            ContainerProbe.moveFile(tmp, dest);
            store.clearSavedPath(code, dest.getAbsolutePath());
            // Keep read access to the picked folder.
            store.context.getContentResolver()
                    .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            store.prefs.edit()
                    .putString(ContainerProbe.assetFileName(code), dest.getAbsolutePath())
                    .putString(ContainerProbe.assetFileName(code) + ".uri", uri.toString())
                    .commit();

        }
    }

}

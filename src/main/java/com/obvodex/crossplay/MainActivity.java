/*
 * Runs one game session inside an SDL activity. onCreate refuses starts whose terms check, online
 * permission or disc length fails; otherwise it adds a wait overlay, a push-to-talk button, a
 * presence task and a Wi-Fi lock. getArguments turns the launching intent's extras and files under
 * app storage into the argument list given to the native library. A first_open extra switches both
 * paths to a mode that only prepares shaders and shows a notice. Native methods carry back, quit
 * and session-end requests to the engine, and onDestroy always ends by killing the process.
 */
package com.obvodex.crossplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public final class MainActivity extends SDLActivity {
  /**
   * Opened in getArguments for a content: disc link and passed on as /proc/self/fd/<n>. That path
   * only stays valid while this descriptor is open, so it is kept for the whole session and closed
   * in onDestroy.
   */
  private ParcelFileDescriptor discHandle;
  /**
   * Set once finish has started the launcher, so a second finish call does not start it again.
   */
  private volatile boolean returningToLauncher;

  /**
   * Created and acquired only for network starts; released in onDestroy when still held.
   */
  private WifiManager.WifiLock netLock;

  @Override
  public String[] getLibraries() {
    // SDLActivity loads these in array order, so the shared C++ runtime and SDL3 are loaded before
    // main.
    return new String[] {
      "c++_shared",
      "SDL3",
      "main",
    };
  }

  @Override
  public SDLSurface createSDLSurface(Context context) {
    return new NimbusSurface(context);
  }

  static native void surfaceReady(boolean ready);

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars are hidden again whenever focus returns. Refused starts are already finishing and are
    // left alone.
    if (hasFocus && !termsRefused) hideSystemBars();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!termsRefused) hideSystemBars();
  }

  private void hideSystemBars() {
    // Throwable is caught so that a platform without getInsetsController (added in API 30) only
    // logs a warning.
    try {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      // A swipe shows the bars briefly over the game, and they hide again by themselves.
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      c.hide(WindowInsets.Type.systemBars());
    } catch (Throwable e) { Log.w("nimbus-game", "system bars: " + e); }
  }

  private static native boolean backRequest();
  static native long firstOpenCount();
  private static native void requestQuit();
  private static native void endSession();

  @Override
  public void onBackPressed() {
    // During a first open, Back only offers to stop shader preparation; the native hook is not
    // asked.
    if (firstOpen()) {
      new AlertDialog.Builder(this)
        .setMessage(
          "Stop preparing shaders? Each game then prepares its own at its first start."
        )
        .setPositiveButton("Stop", (dialog, which) -> finish())
        .setNegativeButton("Keep going", null)
        .show();
      return;
    }
    try {
      // A true result means the engine handled Back itself, so no dialog is shown.
      if (backRequest()) return;
    } catch (UnsatisfiedLinkError ignored) {
      // Native library not loaded: fall back to the dialog.
    }
    new AlertDialog.Builder(this)
      .setMessage("Return to the launcher and end this session?")
      .setPositiveButton("Return", (dialog, which) -> finish())
      .setNegativeButton("Keep playing", null)
      .show();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only an intent carrying end_session is forwarded to the engine. A missing native library
    // just leaves the request unsent.
    if (intent != null && intent.getBooleanExtra("end_session", false)) {
      try {
        endSession();
      } catch (UnsatisfiedLinkError ignored) {}
    }
  }

  @Override
  public String[] getArguments() {
    // The external app folder is preferred; when it is unavailable (null), the private files
    // folder is used. The root is always the first argument and the native library folder the
    // second.
    File root = getExternalFilesDir(null);
    if (root == null)
      root = getFilesDir();
    // Test-only extras (renderer_file, env_file, host_file, <name>_file, state_file and the
    // developer block at the end) are read only in debuggable builds and ignored otherwise.
    boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    root.mkdirs();
    java.util.ArrayList<String> arguments = new java.util.ArrayList<>();
    arguments.add(root.getAbsolutePath());
    arguments.add(getApplicationInfo().nativeLibraryDir);
    // A first open returns early with the FIRST-OPEN marker, a renderer component and an optional
    // env file. No game id is added.
    if (firstOpen()) {
      arguments.add("FIRST-OPEN");
      String rendererOverride = debuggable ? getIntent().getStringExtra("renderer_file") : null;
      arguments.add("--renderer-component");
      // A renderer_file override must be a bare name without '/' and is resolved under
      // files/slide; for example r.so gives <files>/slide/r.so. Otherwise the bundled renderer in
      // the native library folder is used.
      arguments.add(
        rendererOverride != null && !rendererOverride.contains("/")
          ? new File(new File(getFilesDir(), "slide"), rendererOverride).getAbsolutePath()
          : new File(getApplicationInfo().nativeLibraryDir,
                     "libsagas_live_graphics.so").getAbsolutePath());
      String envFile = debuggable ? getIntent().getStringExtra("env_file") : null;
      // The env file must be relative and free of '..', so the path stays below root.
      if (envFile != null && !envFile.contains("..") && !envFile.startsWith("/")) {
        arguments.add("--debuggable");
        arguments.add("--env-file");
        arguments.add(new File(root, envFile).getAbsolutePath());
      }
      return arguments.toArray(new String[0]);
    }
    String id = getIntent().getStringExtra("game");
    if (id == null)
      id = "GZ3E70";
    // The id keys every per-game path below: games/<id>, profiles/<id>.conf and quick-versus/<id>.
    arguments.add(id);
    try {
      ContainerProbe containers = new ContainerProbe(this);
      containers.prepareAssets();
      boolean fromLauncher = getIntent().getBooleanExtra("launcher", false);
      boolean versusStart = multiplayerStart(id);
      File saveChoice = new File(root, "games/" + id + "/single-player-save.ini");
      boolean unlockedReady =
        new File(root, "quick-versus/" + id + "/card.raw").isFile();
      // The unlocked save is requested only for a launcher start that is not multiplayer, whose
      // card.raw exists, and whose save-choice file says unlocked.
      boolean unlockedRequested =
        fromLauncher && !versusStart && unlockedReady && unlockedChosen(saveChoice);
      if (fromLauncher) {
        saveChoice.getParentFile().mkdirs();
        arguments.add("--save-choice");
        arguments.add(saveChoice.getAbsolutePath());
        arguments.add("--save-unlocked");
        // This reports whether card.raw exists, whatever the saved choice says.
        arguments.add(unlockedReady ? "1" : "0");
      }
      arguments.add("--profile");
      arguments.add(new File(root, "profiles/" + id + ".conf").getAbsolutePath());
      for (String name : new String[] {"host", "renderer", "core"}) {
        arguments.add("--" + name + "-component");
        // host, renderer and core are resolved in that order. component throws when a requested
        // test file is missing, which aborts the start.
        arguments.add(component(containers, name, id, debuggable));
      }
      File library = new File(containers.resolveNativeLibrary("host", id));
      File layout = new File(library.getParentFile(), "state_layout.android");
      String hostFile = debuggable ? getIntent().getStringExtra("host_file") : null;
      // --layout-path is given only for a debuggable host_file test, which takes the layout from
      // files/slide, or when containers.prefs holds the host componentKey for this id. In every
      // other case the engine gets no layout path.
      if (hostFile != null) {
        arguments.add("--layout-path");
        arguments.add(
          new File(new File(getFilesDir(), "slide"), "state_layout.android").getAbsolutePath());
      } else if (containers.prefs.contains(ContainerProbe.componentKey("host", id))) {
        arguments.add("--layout-path");
        arguments.add(layout.getAbsolutePath());
      }
      int slot = java.util.Arrays.asList(ContainerProbe.gameCodes).indexOf(id);
      // slot is the id's index in gameCodes, or -1 when the id is absent. remapSlot turns it into
      // the index used to look up saved paths.
      int slot_ = ContainerProbe.remapSlot(slot);
      String iso = containers.getSavedPath(slot_);
      // An empty saved path means no disc is linked, so --iso-path is left out.
      if (!iso.isEmpty()) {
        // A content: URI is opened read-only and its descriptor passed by its /proc path. If the
        // URI cannot be opened, the slot's baked link path is used instead. With no baked path,
        // the FileNotFoundException aborts the start.
        if (iso.startsWith("content:")) {
          try {
            discHandle = getContentResolver().openFileDescriptor(Uri.parse(iso), "r");
            iso = "/proc/self/fd/" + discHandle.getFd();
          } catch (FileNotFoundException error) {
            if (containers.getBakedLinkPath(slot_).isEmpty()) throw error;
            iso = containers.getBakedLinkPath(slot_);
          }
        }
        if (iso.startsWith("/proc/self/fd/")) {
          boolean canOpenAsPath;
          try {
            // Opening the fd path from Java tests whether the engine can also open it by name; the
            // probe stream is closed at once.
            InputStream probe = new FileInputStream(iso);
            try {
              probe.close();
            } catch (IOException closeError) {
            }
            canOpenAsPath = true;
          } catch (IOException openError) {
            canOpenAsPath = false;
          }
          // GBA ROMs, and descriptors the engine cannot open by path, are copied into a cache file.
          if (ContainerProbe.isGbaCode(id) || !canOpenAsPath) {
            boolean gba = ContainerProbe.isGbaCode(id);
            File dir = new File(root, "games/" + id);
            dir.mkdirs();
            boolean disc = !gba;
            // isGbaCode titles always use rom-cache.gba. Discs use disc-<hex hash of the saved
            // path>-<descriptor size>.iso, so a new link or size gives a new name; for example,
            // hash 0x1a2b and size 1459978240 give disc-1a2b-1459978240.iso.
            File cacheFile = new File(dir,
                (gba ? "rom-cache" : "disc-"
                    + Integer.toHexString(containers.getSavedPath(slot_).hashCode())
                    + "-" + discHandle.getStatSize()) + (gba ? ".gba" : ".iso"));
            // Every other disc-*.iso in the folder is deleted, so only the current cache takes
            // space.
            if (disc) {
              File[] stale = dir.listFiles();
              if (stale != null) {
                for (File old : stale) {
                  if (old.getName().startsWith("disc-") && old.getName().endsWith(".iso")
                      && !old.equals(cacheFile)) {
                    old.delete();
                  }
                }
              }
            }
            // A disc cache whose size matches the descriptor is reused.
            long expected = discHandle.getStatSize();
            // A rom cache is rewritten on every start, and so is a disc cache when the descriptor
            // reports no size. writeHashed gets 8L << 30 (8 GiB) as its last argument.
            if (!disc || expected <= 0 || cacheFile.length() != expected) {
              // The descriptor is duplicated, so closing this stream leaves discHandle open for
              // onDestroy.
              try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                  ParcelFileDescriptor.dup(discHandle.getFileDescriptor()))) {
                ContainerProbe.writeHashed(input, cacheFile, 8L << 30);
              }
            }
            iso = cacheFile.getAbsolutePath();
          }
        }
        arguments.add("--iso-path");
        arguments.add(iso);
      }
      int movieSlot = ContainerProbe.getAlternateIndex(slot);
      // A negative alternate index or an empty saved path at it leaves --movies-path out.
      if (movieSlot >= 0 && !containers.getSavedPath(movieSlot).isEmpty()) {
        arguments.add("--movies-path");
        arguments.add(containers.getSavedPath(movieSlot));
      }
      // secondarySlotFor gives the slot whose saved path, when set, becomes --textures-path.
      String textures = containers.getSavedPath(ContainerProbe.secondarySlotFor(slot));
      if (!textures.isEmpty()) {
        arguments.add("--textures-path");
        arguments.add(textures);
      }
      // The stored compatibility id is added only when the intent has none. An intent value is
      // added after the try instead, so exactly one --compatibility-id pair is passed.
      if (getIntent().getStringExtra("compatibility_id") == null) {
        arguments.add("--compatibility-id");
        arguments.add(containers.getCompatibility(id));
      }
      if (getIntent().getBooleanExtra("launcher", false)) {
        File out = new File(root, "games/" + id + "/out");
        out.mkdirs();
        arguments.add("--out");
        arguments.add(out.getAbsolutePath());
      }
      arguments.add("--renderer-version");
      arguments.add(containers.getRendererVersion(id));
      // startStateAsset names an app asset, not a file. It comes from addSaveArguments for
      // launcher starts, or is the wireless-menu asset for UCES00422 when np_room is set.
      String startStateAsset = null;
      if (fromLauncher) {
        // addSaveArguments expects the --out pair above to be present already, because a GBA unlocked
        // start redirects it.
        startStateAsset = addSaveArguments(arguments, root, id, versusStart, unlockedRequested);
      } else if ("UCES00422".equals(id)
          && getIntent().getStringExtra("np_room") != null) {
        startStateAsset = "rr2/wireless-menu.nps";
      }
      // An explicit state extra takes priority, so no asset is unpacked. The asset is written to a
      // .part file and then moved over rr2-wireless-menu.nps, so a failed write never leaves a
      // partial file under the final name.
      if (startStateAsset != null && !getIntent().hasExtra("state")) {
        File menu = new File(root, "rr2-wireless-menu.nps");
        File pending = new File(root, menu.getName() + ".part");
        try (InputStream input = getAssets().open(startStateAsset)) {
          ContainerProbe.writeHashed(input, pending, 64L << 20);
        }
        java.nio.file.Files.move(pending.toPath(), menu.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        arguments.add("--load-state");
        arguments.add(menu.getAbsolutePath());
      }
      // Launcher starts with local2 get --local-2p; among isPspCode titles, only UCES00422 gets
      // it.
      if (fromLauncher && getIntent().getBooleanExtra("local2", false)
          && (!ContainerProbe.isPspCode(id)
              || "UCES00422".equals(id))) {
        arguments.add("--local-2p");
      }
      if (getIntent().getBooleanExtra("quick_versus", false)) {
        // isGbaCode titles on a shared screen get the quick-versus folder directly. Other titles
        // use the paths from prepareQuickVersus, whose first element is the memory card.
        if (ContainerProbe.isGbaCode(id)
            && getIntent().getBooleanExtra("shared_screen", false)) {
          arguments.add("--quick-versus");
          arguments.add("--agb-quick-dir");
          arguments.add(new File(root, "quick-versus/" + id).getAbsolutePath());
        } else {
        String[] quick = containers.prepareQuickVersus(id);
        arguments.add("--memcard");
        arguments.add(quick[0]);
        String chosenState = debuggable
            ? getIntent().getStringExtra("state_file") : null;
        // state_file must be relative and free of '..'. It is only a candidate and is used only
        // when it names an existing file.
        File pickedState = chosenState == null || chosenState.contains("..")
            || chosenState.startsWith("/") ? null : new File(root, chosenState);
        // isPs2Code titles get --quick-versus only when the third element is present and
        // non-empty, plus a seed folder under it named by memoryCardDirFor. Other titles load the
        // picked state, or else quick[1], and skip an empty one.
        if (ContainerProbe.isPs2Code(id)) {
          if (quick.length > 2 && !quick[2].isEmpty()) {
            arguments.add("--quick-versus");
            arguments.add(quick[2]);
            String discId = ContainerProbe.memoryCardDirFor(id);
            if (discId != null) {
              arguments.add("--memcard-seed");
              arguments.add(quick[2] + "/memcard/" + discId);
            }
          }
        } else {
          String startState = pickedState != null && pickedState.isFile()
              ? pickedState.getAbsolutePath() : quick[1];
          if (!startState.isEmpty()) {
            arguments.add("--load-state");
            arguments.add(startState);
          }
        }
        }
      }
      // game-running is written last, once every file step has succeeded, and holds the id in
      // UTF-8.
      java.io.FileOutputStream marker = new java.io.FileOutputStream(
          new File(getFilesDir(), "game-running"));
      try (marker) {
        marker.write(id.getBytes("UTF-8"));
      }
    } catch (Exception error) {
      // Any failure while preparing files ends the start with this message, and no engine runs.
      String message = "Cannot prepare game: " + error.getMessage();
      Log.w("Nimbus", "game start refused: " + message);
      // The toast and finish are run through runOnUiThread.
      runOnUiThread(() -> {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
      });
      return null;
    }
    // The rest of this method only reads intent extras and adds flags, so nothing after the try
    // aborts the start.
    String compatibilityId = getIntent().getStringExtra("compatibility_id");
    if (compatibilityId != null) {
      arguments.add("--compatibility-id");
      arguments.add(compatibilityId);
    }
    String partyRoom = getIntent().getStringExtra("np_room");
    // Room starts add the lobby options first. "create" uses np_seats as the size only within 2 to
    // 8: np_seats=4 adds "--np-room-create 4", np_seats=12 adds the flag alone, and a missing
    // extra adds 8. Any other np_room value joins np_room_join when one is given.
    if (partyRoom != null && !partyRoom.isEmpty()) {
      String lobby = getIntent().getStringExtra("np_room_lobby");
      String lobbyKey = getIntent().getStringExtra("np_room_lobby_pub");
      if (lobby != null && !lobby.isEmpty()) {
        arguments.add("--np-room-lobby");
        arguments.add(lobby);
      }
      if (lobbyKey != null && !lobbyKey.isEmpty()) {
        arguments.add("--np-room-lobby-pub");
        arguments.add(lobbyKey);
      }
      if ("create".equals(partyRoom)) {
        arguments.add("--np-room-create");
        int capacity = getIntent().getIntExtra("np_seats", 8);
        if (capacity >= 2 && capacity <= 8)
          arguments.add(Integer.toString(capacity));
      } else {
        String roomId = getIntent().getStringExtra("np_room_join");
        if (roomId != null && !roomId.isEmpty()) {
          arguments.add("--np-room-join");
          arguments.add(roomId);
        }
      }
    }
    // join, host_code and host_port are all ignored when np_room is set, so a room start never
    // also joins or hosts directly.
    String joinCode = partyRoom != null
        ? null : getIntent().getStringExtra("join");
    if (joinCode != null) {
      arguments.add("--np-join");
      arguments.add(joinCode);
    }
    String partyColour = getIntent().getStringExtra("np_tag_color");
    // The tag colour must be exactly six hex digits, such as ff8800, and is used only for room
    // starts.
    if (partyRoom != null && partyColour != null
        && partyColour.matches("[0-9a-fA-F]{6}")) {
      arguments.add("--np-tag-color");
      arguments.add(partyColour);
    }
    String partyName = getIntent().getStringExtra("np_name");
    // The display name is passed only when some network mode is also requested.
    if (partyName != null && !partyName.isEmpty()
        && (joinCode != null || partyRoom != null
            || getIntent().getStringExtra("host_port") != null
            || getIntent().getStringExtra("host_code") != null)) {
      arguments.add("--np-name");
      arguments.add(partyName);
    }
    if (ContainerProbe.isGbaCode(id)
        && getIntent().getBooleanExtra("shared_screen", false)) {
      arguments.add("--shared-screen");
    }
    String hostCode = partyRoom != null
        ? null : getIntent().getStringExtra("host_code");
    if (hostCode != null) {
      arguments.add("--np-code");
      arguments.add(hostCode);
    }
    int partySeats = getIntent().getIntExtra("np_seats", 0);
    // np_seats of 0, 1 or 2 adds nothing, and room starts never get --np-seats.
    if (partyRoom == null && partySeats > 2) {
      arguments.add("--np-seats");
      arguments.add(Integer.toString(partySeats));
    }
    if (getIntent().hasExtra("relay_index")) {
      arguments.add("--relay-index");
      // Passed whenever the extra exists; an extra that is not an int yields -1.
      arguments.add(Integer.toString(getIntent().getIntExtra("relay_index", -1)));
    }
    String matchId = getIntent().getStringExtra("match_id");
    if (matchId != null && !matchId.isEmpty()) {
      arguments.add("--match-id");
      arguments.add(matchId);
      arguments.add("--np-end-on-outcome");
      arguments.add("300");
    }
    // isGbaCode titles that join or host by port also get --link; host_code alone does not add it.
    if (ContainerProbe.isGbaCode(id) &&
        (joinCode != null || getIntent().getStringExtra("host_port") != null)) {
      arguments.add("--link");
    }
    String hostPort = partyRoom != null
        ? null : getIntent().getStringExtra("host_port");
    if (hostPort != null) {
      arguments.add("--np-host");
      arguments.add(hostPort);
    }
    for (String key : new String[] {"state", "replay"}) {
      String name = getIntent().getStringExtra(key);
      // Names must be relative to root and free of '..'; other names are skipped without a
      // message.
      if (name == null || name.contains("..") || name.startsWith("/"))
        continue;
      arguments.add(key.equals("state") ? "--load-state" : "--replay");
      arguments.add(new File(root, name).getAbsolutePath());
    }
    if (getIntent().getBooleanExtra("relay_only", false))
      arguments.add("--relay-only");
    if (getIntent().getBooleanExtra("internet", false))
      arguments.add("--np-internet");
    String ini = getIntent().getStringExtra("netplay_ini");
    // The session config follows the same relative-path rule.
    if (ini != null && !ini.contains("..") && !ini.startsWith("/")) {
      arguments.add("--session-config");
      arguments.add(new File(root, ini).getAbsolutePath());
    }
    if (getIntent().getBooleanExtra("trace_netplay", false))
      arguments.add("--trace-netplay");
    String desyncAt = getIntent().getStringExtra("desync_field");
    // desync_field, stop_field, input and input2 are passed on exactly as given.
    if (desyncAt != null) {
      arguments.add("--np-desync-at");
      arguments.add(desyncAt);
    }
    String stopAt = getIntent().getStringExtra("stop_field");
    if (stopAt != null) {
      arguments.add("--stop-field");
      arguments.add(stopAt);
    }
    for (String key : new String[] {"input", "input2"}) {
      String value = getIntent().getStringExtra(key);
      if (value != null) {
        arguments.add("--" + key);
        arguments.add(value);
      }
    }
    if (getIntent().getBooleanExtra("uncapped", false))
      arguments.add("--uncapped");
    // Developer controls reach the child only from a debuggable build.
    if (debuggable) {
      if (getIntent().getBooleanExtra("touch_edit", false))
        arguments.add("--touch-edit");
      String touchProfile = getIntent().getStringExtra("touch_profile");
      // Only these three touch profile names are passed; any other value is dropped.
      if ("gc".equals(touchProfile) || "sagas".equals(touchProfile)
          || "gba".equals(touchProfile)) {
        arguments.add("--touch-profile");
        arguments.add(touchProfile);
      }
      if (getIntent().getBooleanExtra("verbose", false))
        arguments.add("-v");
      String overridePath = getIntent().getStringExtra("env_file");
      // env_file is checked again here because the first-open branch, which also reads it,
      // returned earlier.
      if (overridePath != null && !overridePath.contains("..") && !overridePath.startsWith("/")) {
        arguments.add("--debuggable");
        arguments.add("--env-file");
        arguments.add(new File(root, overridePath).getAbsolutePath());
      }
    }
    return arguments.toArray(new String[0]);
  }

  private String component(ContainerProbe containers, String name, String id,
                           boolean debuggable)
      throws IOException {
    String testFile = debuggable ? getIntent().getStringExtra(name + "_file") : null;
    if (testFile == null || testFile.contains("/"))
      return containers.resolveNativeLibrary(name, id);
    File file = new File(new File(getFilesDir(), "slide"), testFile);
    if (!file.isFile()) {
      throw new IOException("Missing test component " + file);
    }
    return file.getAbsolutePath();
  }

  /**
   * Adds the save arguments for a launcher start and returns the asset path of a start state
   * to load, or null.
   */
  private String addSaveArguments(ArrayList<String> arguments, File root, String id,
                           boolean multiplayer, boolean unlocked)
      throws IOException, NoSuchAlgorithmException {
    // gameDir, out and the provided card.raw under quick-versus are shared by every branch below.
    File gameDir = new File(root, "games/" + id);
    File out = new File(gameDir, "out");
    File card = new File(root, "quick-versus/" + id + "/card.raw");
    boolean roomTitle = "UCES00422".equals(id);
    // quick_versus starts get their card in getArguments' quick-versus branch, so nothing is added
    // here.
    if (getIntent().getBooleanExtra("quick_versus", false)) {
      return null;
    }
    // Every multiplayer branch except isGbaCode rebuilds a session card or folder from card.raw
    // each time, so the player's own saves are not passed to the match.
    if (multiplayer) {
      if (ContainerProbe.isPspCode(id)) {
        // UCES00422 uses room-session and returns the wireless-menu asset as its start state;
        // other isPspCode titles use party-session.
        File session = new File(out, roomTitle ? "room-session" : "party-session");
        ContainerProbe.deleteRecursively(session);
        session.mkdirs();
        if (card.isFile()) {
          unzipInto(card, session);
        }
        arguments.add("--memcard");
        arguments.add(session.getAbsolutePath());
        if (roomTitle) {
          return "rr2/wireless-menu.nps";
        }
      } else if (ContainerProbe.isPs2Code(id)) {
        File sessionCard = new File(out, "np-session-card");
        File provided = new File(root, "quick-versus/" + id + "/provided");
        ContainerProbe.deleteRecursively(sessionCard);
        sessionCard.mkdirs();
        arguments.add("--memcard");
        arguments.add(sessionCard.getAbsolutePath());
        String seed = ContainerProbe.importableMemoryCardDirFor(id);
        // Without a seed folder name or card.raw, only the empty session card is passed.
        if (seed == null || !card.isFile()) {
          return null;
        }
        ContainerProbe.deleteRecursively(provided);
        unzipInto(card, provided);
        arguments.add("--memcard-seed");
        arguments.add(new File(provided, seed).getAbsolutePath());
      } else if (ContainerProbe.isGbaCode(id)) {
        // isGbaCode titles use card.raw itself rather than a copy, and get no --memcard when it is
        // missing.
        if (!card.isFile()) {
          return null;
        }
        arguments.add("--memcard");
        arguments.add(card.getAbsolutePath());
      } else {
        // The session card is deleted first so copyOnce copies card.raw afresh. With no card.raw,
        // the path names a card that does not exist yet.
        File sessionCard = new File(gameDir, "netplay-session/MemoryCardA.raw");
        sessionCard.getParentFile().mkdirs();
        sessionCard.delete();
        if (card.isFile()) {
          copyOnce(card, sessionCard);
        }
        arguments.add("--memcard");
        arguments.add(sessionCard.getAbsolutePath());
      }
      return null;
    }
    if (!unlocked) {
      // Single-player without unlocked: only titles outside the three isXxxCode groups get their
      // own card from gcOwnCard, and a null result adds no --memcard.
      if (!ContainerProbe.isPspCode(id) && !ContainerProbe.isPs2Code(id)
          && !ContainerProbe.isGbaCode(id)) {
        File own = gcOwnCard(root, id);
        if (own != null) {
          arguments.add("--memcard");
          arguments.add(own.getAbsolutePath());
        }
      }
      return null;
    }
    if (ContainerProbe.isPspCode(id)) {
      File work = new File(out, "work-unlocked");
      // work-unlocked is unpacked from card.raw only while it lacks the subfolder checked here, so
      // progress made there survives later starts.
      if (card.isFile() && !new File(work, "PSP").isDirectory()) {
        unzipInto(card, work);
      }
      work.mkdirs();
      arguments.add("--memcard");
      arguments.add(work.getAbsolutePath());
      return null;
    }
    if (ContainerProbe.isPs2Code(id)) {
      String seed = ContainerProbe.importableMemoryCardDirFor(id);
      if (seed == null) {
        return null;
      }
      // card.raw exists here, because unlocked requires it in getArguments. memcard-unlocked keeps
      // its data across starts, while provided is unpacked again each time as the seed.
      File unlockedCard = new File(out, "memcard-unlocked");
      File provided = new File(root, "quick-versus/" + id + "/provided");
      unlockedCard.mkdirs();
      ContainerProbe.deleteRecursively(provided);
      unzipInto(card, provided);
      arguments.add("--memcard");
      arguments.add(unlockedCard.getAbsolutePath());
      arguments.add("--memcard-seed");
      arguments.add(new File(provided, seed).getAbsolutePath());
    } else if (!ContainerProbe.isGbaCode(id)) {
      // copyOnce copies card.raw only while the unlocked card is missing, so later starts keep its
      // saves; states are kept beside it.
      File unlockedCard = new File(gameDir, "unlocked/MemoryCardA.raw");
      File states = new File(gameDir, "unlocked/states");
      unlockedCard.getParentFile().mkdirs();
      copyOnce(card, unlockedCard);
      states.mkdirs();
      arguments.add("--memcard");
      arguments.add(unlockedCard.getAbsolutePath());
      arguments.add("--state-dir");
      arguments.add(states.getAbsolutePath());
    } else {
      File unlockedOut = new File(out, "unlocked");
      unlockedOut.mkdirs();
      new File(out, "user").mkdirs();
      // Point an existing --out at the unlocked folder, or add one.
      int index = arguments.lastIndexOf("--out");
      if (index >= 0 && index + 1 < arguments.size()) {
        arguments.set(index + 1, unlockedOut.getAbsolutePath());
      } else {
        arguments.add("--out");
        arguments.add(unlockedOut.getAbsolutePath());
      }
      arguments.add("--memcard");
      // card.raw itself serves as the memory card here, as in the multiplayer isGbaCode case.
      arguments.add(card.getAbsolutePath());
      arguments.add("--settings-dir");
      arguments.add(new File(out, "user").getAbsolutePath());
    }
    return null;
  }

  /**
   * Gives a GameCube title its own memory card, copied once from the shared card when it has
   * none yet. Returns the card to use, or null for the default card.
   */
  private static File gcOwnCard(File root, String id) {
    File own = new File(root, "games/" + id + "/user/MemoryCardA.raw");
    File shared = new File(root, "user/MemoryCardA.raw");
    File pending = new File(own.getPath() + ".tmp");
    File dir = own.getParentFile();
    // choice holds the card to return (file), whether its note is logged as info or as a warning
    // (flag), and the note itself (name).
    FileEntry choice;
    // An existing own card is kept, with no note logged.
    if (own.isFile()) {
      choice = new FileEntry(own, true, null);
    } else if (!shared.isFile()) {
      if (!dir.isDirectory() && !dir.mkdirs()) {
        choice = new FileEntry(null, false,
            "cannot make " + dir + ": this start uses the default card");
      } else {
        choice = new FileEntry(own, true, null);
      }
    } else {
      try {
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IOException("cannot make " + dir);
        }
        // Length and digest are taken before copying. The copy is checked against them, and the
        // shared card is checked again afterwards to catch changes made during the copy.
        long length = shared.length();
        String digest = LaunchConfig.sha256Hex(shared);
        try (InputStream input = new FileInputStream(shared);
            FileOutputStream output = new FileOutputStream(pending)) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          output.flush();
          // sync writes the bytes to storage before the read-back check and the rename.
          output.getFD().sync();
        }
        if (pending.length() != length) {
          throw new IOException("the copy has " + pending.length() + " bytes, the shared card "
              + length);
        }
        if (!LaunchConfig.sha256Hex(pending).equals(digest)) {
          throw new IOException("the copy read back from disk differs from the shared card");
        }
        if (shared.length() != length || !LaunchConfig.sha256Hex(shared).equals(digest)) {
          throw new IOException("the shared card changed during the copy");
        }
        // Only a verified copy is renamed into place, so own never holds a partial copy.
        if (!pending.renameTo(own)) {
          throw new IOException("cannot rename the copy into place");
        }
        String recordNote = "";
        try {
          // The record stores the digest of the shared card that was copied. Failing to write it
          // only extends the note; the copy is kept.
          LaunchConfig.writeFileAtomic(new File(dir, ".card-from-shared"), digest);
        } catch (Exception error) {
          recordNote = " (the record .card-from-shared could not be written: "
              + error.getMessage() + ")";
        }
        choice = new FileEntry(own, true,
            "now has its own card, copied from the shared card (sha256 " + digest + ")"
                + recordNote);
      } catch (Exception error) {
        // Any failure deletes the .tmp copy and returns null. own stays absent, so the next start
        // tries again.
        pending.delete();
        choice = new FileEntry(null, false,
            "could not get its own copy of the shared card (" + error.getMessage()
                + "): this start uses the shared card");
      }
    }
    String note = choice.name;
    if (note != null) {
      if (choice.flag) {
        Log.i("Nimbus", "GameCube card: " + id + " " + note);
      } else {
        Log.w("Nimbus", "GameCube card: " + id + " " + note);
      }
    }
    return choice.file;
  }

  /**
   * Copies through target.part and a rename. It returns at once when target already exists, so an
   * earlier copy and its saves are kept.
   */
  private static void copyOnce(File source, File target)
      throws IOException, NoSuchAlgorithmException {
    if (target.isFile()) {
      return;
    }
    File pending = new File(target.getPath() + ".part");
    try (InputStream input = new FileInputStream(source)) {
      ContainerProbe.writeHashed(input, pending, 64L << 20);
    }
    if (!pending.renameTo(target)) {
      throw new IOException("Cannot keep the provided save copy " + target);
    }
  }

  private static void unzipInto(File zip, File dir) throws IOException, NoSuchAlgorithmException {
    dir.mkdirs();
    // The trailing separator stops a sibling folder such as <dir>2 from matching the prefix.
    String prefix = dir.getCanonicalPath() + File.separator;
    try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        File target = new File(dir, entry.getName());
        // Entries must stay inside the target folder.
        if (!target.getCanonicalPath().startsWith(prefix)) {
          throw new IOException("Invalid entry in the provided save");
        }
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        // ZipInputStream signals end of stream at the end of the current entry, so only that
        // entry's bytes are read. The last argument is 64 MiB.
        ContainerProbe.writeHashed(input, target, 64L << 20);
      }
    }
  }

  /**
   * The first single_player_save= line decides, and its value only needs to begin with unlocked. A
   * missing file, a missing key or a read error gives false.
   */
  private static boolean unlockedChosen(File file) {
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("single_player_save=")) {
          return line.startsWith("single_player_save=unlocked");
        }
      }
    } catch (IOException ignored) {}
    return false;
  }

  /**
   * @return a message when the chosen disc image is shorter than its own layout requires,
   *     otherwise null. Unreadable images are only logged.
   */
  private String discIncomplete() {
    try {
      String id = getIntent().getStringExtra("game");
      // No check is done for first opens, missing ids, isGbaCode titles, ids outside gameCodes, or
      // titles with no linked path.
      if (id == null || firstOpen() || ContainerProbe.isGbaCode(id))
        return null;
      int slot = java.util.Arrays.asList(ContainerProbe.gameCodes).indexOf(id);
      if (slot < 0)
        return null;
      String path = new ContainerProbe(this).getSavedPath(ContainerProbe.remapSlot(slot));
      if (path.isEmpty())
        return null;
      // content: links are opened through the resolver; plain paths are opened as files.
      ParcelFileDescriptor fd = path.startsWith("content:")
          ? getContentResolver().openFileDescriptor(Uri.parse(path), "r")
          : ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
      try (java.io.FileInputStream input = new java.io.FileInputStream(fd.getFileDescriptor());
          FileChannel channel = input.getChannel()) {
        long size = fd.getStatSize();
        // getStatSize returns -1 when the size is unknown, so the channel size is used instead.
        if (size <= 0)
          size = channel.size();
        return discIncomplete(channel, size);
      } finally {
        fd.close();
      }
    } catch (Throwable e) {
      Log.w("nimbus-game", "disc check: " + e);
      return null;
    }
  }

  /**
   * Whether a disc image is shorter than its layout requires: a GameCube image is measured by
   * its DOL sections and file table, an ISO 9660 image by its primary volume descriptor.
   */
  public static String discIncomplete(FileChannel channel, long size)
      throws IOException {
    // Reads the first 0x430 bytes big-endian. A short read, or a word at 0x1c other than the
    // constant, sends the image to the ISO 9660 check.
    ByteBuffer header = ByteBuffer.allocate(0x430);
    channel.read(header, 0L);
    ((Buffer) header).flip();
    long required;
    if (header.limit() < 0x430 || header.getInt(0x1c) != 0xC2339F3D) {
      // Little-endian because offsets 0x50 and 0x80 hold the little-endian halves of the ISO 9660
      // descriptor's both-endian fields, and the descriptor sits at 0x8000. The signature occupies
      // bytes 1 to 5.
      ByteBuffer volumeDescriptor = ByteBuffer.allocate(0x88).order(ByteOrder.LITTLE_ENDIAN);
      // Images too small to hold the descriptor, or not ISO 9660, give null and are not judged.
      if (size < 0x8088 || channel.read(volumeDescriptor, 0x8000L) != 0x88) {
        return null;
      }
      final char[] signature = {'C', 'D', '0', '0', '1'};
      for (int i = 0; i < signature.length; ++i) {
        if (volumeDescriptor.get(1 + i) != (byte) signature[i]) {
          return null;
        }
      }
      // A zero block size counts as 2048. For example, 712880 blocks of 0x800 bytes require
      // 1459978240 bytes.
      int blockSize = volumeDescriptor.getShort(0x80) & 0xffff;
      if (blockSize == 0) {
        blockSize = 0x800;
      }
      required = (volumeDescriptor.getInt(0x50) & 0xffffffffL) * blockSize;
    } else {
      // The words at 0x420, 0x424 and 0x428 are read unsigned. The end of the file table gives the
      // first lower bound.
      long dolOffset = header.getInt(0x420) & 0xffffffffL;
      long fstOffset = header.getInt(0x424) & 0xffffffffL;
      long fstSize = header.getInt(0x428) & 0xffffffffL;
      required = fstOffset + fstSize;
      ByteBuffer dol = ByteBuffer.allocate(0x100);
      // Offsets come from the first 18 words and lengths from 0x90 onward. Each non-empty section
      // ends at dolOffset plus its offset plus its length; for example, dolOffset 0x20000 with
      // offset 0x100 and length 0x3000 needs 0x23100.
      if (channel.read(dol, dolOffset) == 0x100) {
        for (int i = 0; i < 18; ++i) {
          long length = dol.getInt(i * 4 + 0x90) & 0xffffffffL;
          if (length != 0) {
            required = Math.max(required,
                (dol.getInt(i * 4) & 0xffffffffL) + dolOffset + length);
          }
        }
      } else {
        // If the 0x100-byte header cannot be read in full, the image must still hold those 0x100
        // bytes.
        required = Math.max(required, dolOffset + 0x100);
      }
      // The table is scanned only when the image already covers the known bound and the table is
      // between 12 bytes and 64 MiB, which keeps the allocation bounded.
      if (required <= size && fstSize >= 12 && fstSize <= 64L << 20) {
        ByteBuffer fst = ByteBuffer.allocate((int) fstSize);
        if (channel.read(fst, fstOffset) == fstSize) {
          // Records are 12 bytes each. The count from word 8 is clamped to what the table holds,
          // and record 0 is skipped. Records whose first byte is 0 add their offset plus length as
          // a bound.
          long entries = Math.min(fst.getInt(8) & 0xffffffffL, fstSize / 12);
          for (int i = 1; i < entries; ++i) {
            int record = i * 12;
            if (fst.get(record) == 0) {
              long offset = fst.getInt(record + 4) & 0xffffffffL;
              long length = fst.getInt(record + 8) & 0xffffffffL;
              required = Math.max(required, offset + length);
            }
          }
        }
      }
    }
    // Sizes are shown in whole MiB by shifting right by 20; for example, 1000000000 bytes shows as
    // 953.
    return required <= size ? null : "The disc image is incomplete ("
       + (size >> 20) + " of " + (required >> 20)
       + " MB): link a complete copy of the disc in Nimbus.";
  }

  static final long FIRST_OPEN_STALL_MS = 120_000L;
  /**
   * Main-thread handler for the wait, presence and first-open tasks and for publish results;
   * onDestroy clears all of its callbacks.
   */
  final android.os.Handler waitHandler = new android.os.Handler(
      android.os.Looper.getMainLooper());
  int waitPolls = 0;

  private final Runnable presencePoll = new ActivityTask(this, 2);
  volatile boolean presenceBusy;

  /**
   * Presence polling starts 2 s after creation, and only for game starts where online features are
   * allowed.
   */
  private void installPresenceKeepAlive() {
    if (firstOpen() || termsRefused || !LaunchConfig.isOnlineAllowed(this)) return;
    waitHandler.postDelayed(presencePoll, 2000);
  }

  /**
   * Until this is set, a room start's overlay ignores taps, and confirm keys do not dismiss the
   * overlay for any start.
   */
  boolean roomReady;
  Button talkButton;
  /**
   * Kept separate from waitHandler for the talk task; onDestroy clears it too.
   */
  final Handler talkHandler = new Handler(Looper.getMainLooper());

  private final Runnable talkPoll = new ActivityTask(this, 1);

  private void installTalkButton() {
    try {
      if (!LaunchConfig.canUseVoiceChat(this)) {
        return;
      }
      float density = getResources().getDisplayMetrics().density;
      talkButton = new Button(this);
      talkButton.setText("HOLD\nTO TALK");
      talkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
      talkButton.setAllCaps(true);
      talkButton.setAlpha(0.55f);
      // The button starts hidden; this method only schedules the talk task, whose first run comes
      // 1.5 s later.
      talkButton.setVisibility(View.GONE);
      talkButton.setOnTouchListener(
          (view, event) -> {
            // Only press, release and cancel reach the voice service, with down true only for a
            // press. A cancel therefore still sends down=false. Returning true consumes every
            // touch event.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
              boolean down = action == MotionEvent.ACTION_DOWN;
              try {
                startService(
                    new Intent(MainActivity.this, VoiceStateService.class)
                        .setAction("com.obvodex.crossplay.PTT")
                        .putExtra("down", down));
              } catch (Throwable ignored) {
              }
            }
            return true;
          });
      // The button is 54 dp square, 6 dp from the start edge; at density 2.0 that is 108 px.
      int size = Math.round(54 * density);
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(size, size);
      params.gravity = Gravity.START
          | Gravity.CENTER_VERTICAL;
      params.leftMargin = Math.round(6 * density);
      addContentView(talkButton, params);
      talkHandler.postDelayed(talkPoll, 1500);
    } catch (Throwable error) {
      Log.w("nimbus-game", "talk button: " + error);
    }
  }

  /**
   * Created only for network starts and null otherwise, which dispatchKeyEvent checks.
   */
  TextView waitOverlay;
  /**
   * An empty code means a long press copies nothing.
   */
  String waitRoomCode = "";
  boolean roomOverlayDismissed;

  private final Runnable waitPoll = new ActivityTask(this, 0);


  private void dismissWaitOverlay() {
    roomOverlayDismissed = true;
    waitOverlay.setVisibility(View.GONE);
  }

  /**
   * Static bridges that forward to instance methods.
   */
  static void invokeWaitOverlayClick(MainActivity activity, View view) {
    activity.onWaitOverlayClick(view);
  }

  static void onDialogClick(MainActivity activity, DialogInterface dialog, int which) {
    // Both dialog arguments are ignored; any click finishes the activity.
    activity.finish();
  }

  static void invokeShowLibrary(MainActivity activity) {
    activity.showLibrary();
  }

  private void onWaitOverlayClick(View view) {
    if (getIntent().getStringExtra("np_room") != null && !roomReady) return;
    dismissWaitOverlay();
  }

  private boolean partyPublished;
  private boolean partyPublishing;
  private long partyPublishRetryAt;
  private String partyPublishError;

  final void publishPartySession(final String roomCode) {
    // At most one publication runs at a time, and none runs after a success.
    if (partyPublished || partyPublishing || isFinishing() || isDestroyed())
      return;
    // After a failure, calls return at once until the 1.5 s retry time has passed.
    if (SystemClock.uptimeMillis() < partyPublishRetryAt) return;
    partyPublishing = true;
    new Thread(new MainActivityTask(this, roomCode, 0), "rr2-party-publish").start();
  }

  /**
   * Runs on the publish thread. A null error means success; any throwable is described, and the
   * outcome is posted back to the main looper.
   */
  static void invokePublishPartySession(MainActivity activity, String roomCode) {
    String error = null;
    try {
      FriendsClient.requestFriends(activity, "session", roomCode, "", "");
    } catch (Throwable thrown) {
      error = FriendsPartyManager.describeError(thrown);
    }
    activity.waitHandler.post(new MainActivityTask(activity, error, 1));
  }

  static void invokePublishPartySessionResult(MainActivity activity, String result) {
    activity.publishPartySessionResult(result);
  }

  private void publishPartySessionResult(String result) {
    partyPublishing = false;
    // A null result marks the room published for good; an error sets the retry time 1.5 s ahead.
    if (result == null) {
      partyPublished = true;
      Log.i("Nimbus", "RR2 party room published");
    } else {
      partyPublishRetryAt = SystemClock.uptimeMillis() + 1500;
      Log.w("Nimbus",
          "RR2 party room publication failed: " + result);
      // Report each distinct failure once.
      if (!isFinishing() && !isDestroyed()
          && !result.equals(partyPublishError)) {
        Toast.makeText(this,
            "Could not send the room to the party. Retrying.",
            Toast.LENGTH_LONG).show();
      }
    }
    // Updated after the toast check, so a repeated identical error shows no second toast; errors
    // A, A, B produce toasts only for A and B.
    partyPublishError = result;
  }

  /**
   * Set for every refused start (terms, online or short disc). It stops bar hiding, presence
   * polling and the return to the launcher.
   */
  boolean termsRefused;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (!LaunchConfig.hasAcceptedCurrentTerms(this)) {
      termsRefused = true;
      Log.w(
          "Nimbus",
          "game start refused: Terms of Use not accepted (accepted version "
              + LaunchConfig.readAcceptedTermsVersion(this)
              + ", shipped "
              + LaunchConfig.parseVersion(
                  LaunchConfig.readAnnotation(
                      LaunchConfig.readAsset(
                          "terms/terms_of_use.txt", this),
                      "version"))
              + ")");
      // Each refusal still calls super.onCreate before finishing, since an activity must call
      // through to it.
      super.onCreate(savedInstanceState);
      Toast.makeText(this, "Accept the Terms of Use in Nimbus first.", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // Any of these extras marks a network start; internet alone does not count here.
    boolean onlineStart =
        getIntent().getStringExtra("join") != null
            || getIntent().getStringExtra("host_port") != null
            || getIntent().getStringExtra("host_code") != null
            || getIntent().getIntExtra("np_seats", 0) > 2
            || getIntent().getStringExtra("match_id") != null
            || getIntent().getStringExtra("np_room") != null;
    if (onlineStart && !LaunchConfig.isOnlineAllowed(this)) {
      termsRefused = true;
      Log.w("Nimbus", "game start refused: netplay requested while online features are off");
      super.onCreate(savedInstanceState);
      Toast.makeText(this, "Online features are not available on this device. Offline play works.", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // The disc length check runs before the normal super.onCreate.
    String shortDisc = discIncomplete();
    if (shortDisc != null) {
      termsRefused = true;
      Log.w("Nimbus", "game start refused: " + shortDisc);
      super.onCreate(savedInstanceState);
      Toast.makeText(this, shortDisc, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // Only a fresh start deletes the files; a recreated activity keeps the current session's
    // files.
    if (savedInstanceState == null && hasNetplayOverlay()) {
      // Clear the status files left by an earlier netplay session.
      java.io.File out = ContainerProbe.storageRoot(this);
      new java.io.File(out, "out/netplay.status").delete();
      new java.io.File(out, "user/netplay.status").delete();
    }
    super.onCreate(savedInstanceState);
    // First opens get only the notice and its watchdog; the overlay, voice, presence and Wi-Fi
    // lock are for game starts.
    if (firstOpen()) {
      installFirstOpen();
    } else {
      installWaitOverlay();
      installTalkButton();
      installPresenceKeepAlive();
      netplayWifiLock();
    }
  }

  private boolean hasNetplayOverlay() {
    // host_code alone neither shows the overlay nor clears status files.
    return getIntent().getStringExtra("join") != null
        || getIntent().getStringExtra("host_port") != null
        || getIntent().getStringExtra("np_room") != null;
  }

  /**
   * Holds a low-latency Wi-Fi lock while this start plays over the network.
   */
  private void netplayWifiLock() {
    try {
      // Unlike onlineStart, internet alone counts here, while np_seats and match_id do not.
      if (getIntent().getStringExtra("join") == null
          && getIntent().getStringExtra("host_port") == null
          && getIntent().getStringExtra("host_code") == null
          && !getIntent().getBooleanExtra("internet", false)
          && getIntent().getStringExtra("np_room") == null)
        return;
      android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
          getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi == null) return;
      netLock = wifi.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
          "nimbus-netplay");
      // Not reference-counted, so the single release in onDestroy frees it.
      netLock.setReferenceCounted(false);
      netLock.acquire();
    } catch (Throwable error) {
      Log.w("nimbus-game", "wifi lock: " + error);
    }
  }

  private void installFirstOpen() {
    try {
      TextView message = new TextView(this);
      message.setText("Preparing shaders for all games. This happens once.");
      message.setTextColor(Color.WHITE);
      message.setShadowLayer(4f, 0f, 0f, Color.BLACK);
      message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      message.setGravity(Gravity.CENTER);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM;
      params.bottomMargin = Math.round(28 * getResources().getDisplayMetrics().density);
      addContentView(message, params);
    } catch (Throwable error) {
      Log.w("nimbus-game", "first-open note: " + error);
    }
    // The watchdog is posted even if adding the notice failed.
    waitHandler.postDelayed(new FirstOpenWatchdog(this), 1000);
  }

  private void installWaitOverlay() {
    try {
      if (!hasNetplayOverlay()) return;
      waitOverlay = new TextView(this);
      waitOverlay.setTextColor(0xffffd86a);
      waitOverlay.setBackgroundColor(0xcc000000);
      waitOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
      waitOverlay.setGravity(Gravity.CENTER);
      waitOverlay.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
      waitOverlay.setText("STARTING NETPLAY…");
      waitOverlay.setOnClickListener(v -> onWaitOverlayClick(v));
      waitOverlay.setOnLongClickListener(v -> {
        // Long-press copies the room code.
        if (waitRoomCode != null && !waitRoomCode.isEmpty())
          try {
            ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText(
                    "Nimbus room code", waitRoomCode));
            android.widget.Toast.makeText(this, "Room code copied.",
                android.widget.Toast.LENGTH_SHORT).show();
          } catch (Throwable ignored) {}
        return true;
      });
      addContentView(waitOverlay, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The wait task first runs 0.7 s after the overlay is added.
      waitHandler.postDelayed(waitPoll, 700);
    } catch (Throwable error) {
      Log.w("nimbus-game", "wait overlay: " + error);
    }
  }

  @Override
  public void onDestroy() {
    // Pending tasks are dropped first, so none of them runs during teardown.
    waitHandler.removeCallbacksAndMessages(null);
    talkHandler.removeCallbacksAndMessages(null);
    // A first open whose SDL thread still runs skips the teardown; the process ends either way.
    Thread sdlThread = SDLActivity.mSDLThread;
    if (!firstOpen() || sdlThread == null || !sdlThread.isAlive()) {
      try { if (netLock != null && netLock.isHeld()) netLock.release(); } catch (Throwable ignored) {}
      // A missing native library only skips the quit request.
      try { requestQuit(); } catch (UnsatisfiedLinkError ignored) {}
      super.onDestroy();
      if (discHandle != null) {
        try { discHandle.close(); } catch (IOException ignored) {}
      }
      new File(getFilesDir(), "game-running").delete();
    }
    // The process is always killed, so no native state carries into the next start.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Confirm keys and Back are consumed on both down and up but act only on up; Back goes to
    // onBackPressed instead of SDL's own key handling.
    int code = event.getKeyCode();
    // A confirm key dismisses the wait overlay once the room is ready.
    if ((code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
        && roomReady && waitOverlay != null && waitOverlay.getVisibility() == View.VISIBLE) {
      if (event.getAction() == KeyEvent.ACTION_UP) dismissWaitOverlay();
      return true;
    }
    if (code == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) onBackPressed();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  final boolean firstOpen() {
    // Read from the intent on every call, so all checks follow the launching intent.
    return getIntent().getBooleanExtra("first_open", false);
  }

  @Override
  public void finish() {
    // Deleted first, so every finish path, refusals included, clears the marker.
    new File(getFilesDir(), "game-running").delete();
    // The launcher is started once, only for launcher starts that are the task root, and never for
    // first opens or refused starts. When this activity is not the task root, finishing already
    // uncovers another activity.
    if (!returningToLauncher && !firstOpen() && !termsRefused
        && getIntent() != null && getIntent().getBooleanExtra("launcher", false)
        && isTaskRoot()) {
      returningToLauncher = true;
      try {
        startActivity(new Intent(this, LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
      } catch (Throwable error) {
        Log.w("nimbus-game", "return to launcher: " + error);
      }
    }
    super.finish();
  }

  public void showLibrary() {
    // Runs on the UI thread, so it can be called from any thread. REORDER_TO_FRONT brings an
    // existing launcher forward instead of adding one, and this activity stays alive.
    runOnUiThread(() -> {
      try {
        startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
      } catch (Throwable error) {
        Log.w("nimbus-game", "library: " + error);
      }
    });
  }

  private boolean multiplayerStart(String id) {
    Intent intent = getIntent();
    String match = intent.getStringExtra("match_id");
    // Broader than onlineStart: quick_versus, shared_screen and local2 also count, so those starts
    // never use the unlocked save and take addSaveArguments' multiplayer branch. An empty match_id
    // does not count.
    return intent.getBooleanExtra("quick_versus", false)
        || intent.getStringExtra("np_room") != null
        || intent.getStringExtra("join") != null
        || intent.getStringExtra("host_port") != null
        || intent.getStringExtra("host_code") != null
        || (match != null && !match.isEmpty())
        || intent.getIntExtra("np_seats", 0) > 2
        || intent.getBooleanExtra("shared_screen", false)
        || intent.getBooleanExtra("local2", false);
  }
}

/*
 * A plain stand-in for the save vault's native file work (SaveVault's probe0, offers0, apply0,
 * decline0 and mirror0 in the scene library), for Robolectric; not the real thing. A game's saves
 * are the non-empty files under <dir>/games/<code>/user/ and .../out/memcard/; the vault
 * (<dir>/.vault) and the shared folder hold them as <code>/<path in the game folder>. Refusals
 * are lines of the marker file <vault>/.declined.
 */
package com.obvodex.crossplay.stubs;

import com.obvodex.crossplay.SaveVault;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SaveVault.class, isInAndroidSdk = false)
public class ShadowSaveVault {

    @Implementation
    protected static int probe0() {
        return 0x10;
    }

    /** One "game\tfile\tfrom" line per save the game lacks; the vault's copy wins over the shared one. */
    @Implementation
    protected static String[] offers0(String vaultDir, String psvDir, String dir) {
        List<String> declined = declined(vaultDir);
        Map<String, String> found = new LinkedHashMap<>();
        for (String from : new String[] {"vault", "shared"}) {
            File root = new File("vault".equals(from) ? vaultDir : psvDir);
            File[] games = root.listFiles(File::isDirectory);
            if (games == null) continue;
            Arrays.sort(games);
            for (File game : games) {
                for (String file : saves(game)) {
                    String name = game.getName() + "/" + file;
                    if (found.containsKey(name) || declined.contains(name)) continue;
                    if (new File(dir, "games/" + name).exists()) continue;
                    found.put(name, game.getName() + "\t" + file + "\t" + from);
                }
            }
        }
        return found.values().toArray(new String[0]);
    }

    /** Copies the picked saves ("game/file" lines) from the vault or shared folder (tag); replaces none. */
    @Implementation
    protected static String apply0(String vaultDir, String psvDir, String dir, String picks, String tag) {
        StringBuilder errors = new StringBuilder();
        for (String pick : picks.split("\n")) {
            if (pick.isEmpty()) continue;
            File source = new File("shared".equals(tag) ? psvDir : vaultDir, pick);
            File target = new File(dir, "games/" + pick);
            try {
                if (target.exists()) throw new IOException("the game already has it");
                target.getParentFile().mkdirs();
                Files.copy(source.toPath(), target.toPath());
            } catch (IOException e) {
                errors.append(errors.length() == 0 ? "" : "\n").append(pick).append(": ").append(e.getMessage());
            }
        }
        return errors.length() == 0 ? null : errors.toString();
    }

    @Implementation
    protected static void decline0(String vaultDir, String psvDir, String dir, String name, String tag) {
        try {
            new File(vaultDir).mkdirs();
            Files.write(new File(vaultDir, ".declined").toPath(), (name + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /** Copies a game's saves (every game's with an empty tag) into the vault and the shared folder. */
    @Implementation
    protected static String mirror0(String psvDir, String vaultDir, String tag) {
        File gamesDir = new File(new File(vaultDir).getParentFile(), "games");
        File[] games = tag.isEmpty() ? gamesDir.listFiles(File::isDirectory) : new File[] {new File(gamesDir, tag)};
        if (games == null) return null;
        try {
            for (File game : games) {
                for (String file : saves(game)) {
                    File live = new File(game, file);
                    for (String root : new String[] {vaultDir, psvDir}) {
                        File copy = new File(root, game.getName() + "/" + file);
                        if (copy.isFile() && Arrays.equals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(live.toPath()))) continue;
                        copy.getParentFile().mkdirs();
                        Files.copy(live.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static List<String> declined(String vaultDir) {
        try {
            return Files.readAllLines(new File(vaultDir, ".declined").toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Paths (with '/') of a game's non-empty save files under user/ and out/memcard/. */
    private static List<String> saves(File game) {
        List<String> out = new ArrayList<>();
        for (String part : new String[] {"user", "out/memcard"}) collect(new File(game, part), part, out);
        return out;
    }

    private static void collect(File file, String path, List<String> out) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile() && file.length() > 0) out.add(path);
            return;
        }
        Arrays.sort(children);
        for (File child : children) collect(child, path + "/" + child.getName(), out);
    }
}

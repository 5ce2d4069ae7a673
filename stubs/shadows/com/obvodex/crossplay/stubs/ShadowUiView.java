/*
 * A plain Robolectric stand-in for UiView's native calls (the launcher renderer in libscene), not
 * the real thing. A frame is one solid colour per page state, with no text or art. The rows that
 * uiModel hands over, and on the map page one node per game, are laid out as one column, and
 * uiItems, uiLabel, uiHit and uiNodeGame answer from that layout. Focus is the item id that
 * uiSetFocus and uiNav set. uiToast, uiSettings and uiSetOnline keep what they are given; the
 * calls with no stand-in here do nothing.
 */
package com.obvodex.crossplay.stubs;

import com.obvodex.crossplay.ContainerProbe;
import com.obvodex.crossplay.UiView;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = UiView.class, isInAndroidSdk = false)
public class ShadowUiView extends org.robolectric.shadows.ShadowViewGroup {
    /** The page state whose frame shows the uiModel rows (LauncherActivity.render sets 9 after uiModel). */
    public static final int MODEL_PAGE = 9;
    /** The map's page state; its nodes are ids 3000 + the game's index (LauncherActivity.uiActivate). */
    public static final int MAP_PAGE = 4;
    public static final int NODE_BASE = 3000;
    /** One colour per page state: 0 home, 1 game, 2 files, 3 find, 4 map, 9 model pages. */
    public static final int[] PAGE_COLOURS = {
        0xFF1B2A6B, 0xFF6B1B2A, 0xFF1B6B3A, 0xFF6B5A1B, 0xFF1B5E6B,
        0xFF5A1B6B, 0xFF6B6B6B, 0xFF3A3A1B, 0xFF101010, 0xFF2A2A4A
    };
    /** Row ids of -1 mark text and header rows, which are not items. */
    public static final int NO_ITEM = -1;

    // Frame size of the last uiRender; layout uses 1280x720 until the first frame.
    public static int frameWidth = 1280;
    public static int frameHeight = 720;
    public static int shownPage = -1;
    public static int focus = -999;
    public static int panelGame = -1;
    public static float scroll;

    // The last model: its table id and label, and the row columns.
    public static int modelId;
    public static String modelLabel = "";
    public static int[] rowIds = new int[0];
    public static String[] rowTexts = new String[0];
    public static String[] rowValues = new String[0];

    // What the other calls were given.
    public static int crt;
    public static int uiSize;
    public static boolean online;
    public static String toastText;

    @Resetter
    public static void reset() {
        frameWidth = 1280;
        frameHeight = 720;
        shownPage = -1;
        focus = -999;
        panelGame = -1;
        scroll = 0f;
        modelId = 0;
        modelLabel = "";
        rowIds = new int[0];
        rowTexts = new String[0];
        rowValues = new String[0];
        crt = uiSize = 0;
        online = false;
        toastText = null;
    }

    /**
     * Fills the frame with the colour of the page state. The map page, when it opens, lays out its
     * nodes, one per game, from the top; a frame of any other page but the model page shows no
     * rows, so the rows are dropped. Nothing animates, so no further frame is needed: the answer
     * is false.
     */
    @Implementation
    protected static boolean uiRender(int[] pixels, int w, int h, int page, long savedMask, int selectedGame,
            float seconds) {
        frameWidth = w;
        frameHeight = h;
        if (page == MAP_PAGE && shownPage != MAP_PAGE) {
            int[] nodes = new int[ContainerProbe.gameCodes.length];
            for (int g = 0; g < nodes.length; g++) nodes[g] = NODE_BASE + g;
            scroll = 0f;
            setRows(nodes, ContainerProbe.gameCodes.clone(), new String[nodes.length]);
        } else if (page != MAP_PAGE && page != MODEL_PAGE && rowIds.length > 0) {
            setRows(new int[0], new String[0], new String[0]);
        }
        shownPage = page;
        Arrays.fill(pixels, 0, Math.min(pixels.length, w * h), PAGE_COLOURS[Math.floorMod(page, PAGE_COLOURS.length)]);
        return false;
    }

    @Implementation
    protected static void uiModel(int columns, int tableId, int selected, int level, String label, String title,
            String subtitle, int[] ids, int[] kinds, int[] flags, int[] icons, int[] zeros, String[] texts,
            String[] values, String[] notes) {
        // A different table starts at the top.
        if (tableId != modelId || !String.valueOf(label).equals(modelLabel)) scroll = 0f;
        modelId = tableId;
        modelLabel = String.valueOf(label);
        setRows(ids.clone(), texts.clone(), values.clone());
    }

    private static void setRows(int[] ids, String[] texts, String[] values) {
        rowIds = ids;
        rowTexts = texts;
        rowValues = values;
        scroll = Math.max(0f, Math.min(scroll, maxScroll()));
    }

    // The column: rows start below a band kept for the title and tabs, one row height apart.
    private static int left() { return frameWidth / 20; }
    private static int rowWidth() { return Math.max(1, frameWidth - 2 * left()); }
    private static int top() { return frameHeight / 6; }
    private static int rowHeight() { return Math.max(1, frameHeight / 12); }
    private static int rowTop(int row) { return top() + row * rowHeight() - Math.round(scroll); }

    private static float maxScroll() {
        return Math.max(0, top() + rowIds.length * rowHeight() - frameHeight);
    }

    /** Rows that are items and lie at least partly inside the frame, in column order. */
    private static ArrayList<Integer> visibleRows() {
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < rowIds.length; i++) {
            int y = rowTop(i);
            if (rowIds[i] != NO_ITEM && y + rowHeight() > 0 && y < frameHeight) rows.add(i);
        }
        return rows;
    }

    /** Groups of five: id, x, y, width, height, in frame pixels. */
    @Implementation
    protected static int[] uiItems() {
        ArrayList<Integer> rows = visibleRows();
        int[] items = new int[rows.size() * 5];
        for (int k = 0; k < rows.size(); k++) {
            int i = rows.get(k);
            items[k * 5] = rowIds[i];
            items[k * 5 + 1] = left();
            items[k * 5 + 2] = rowTop(i);
            items[k * 5 + 3] = rowWidth();
            items[k * 5 + 4] = rowHeight();
        }
        return items;
    }

    /** The id of the item under the frame point, or -999 off every item. */
    @Implementation
    protected static int uiHit(float x, float y) {
        for (int i : visibleRows()) {
            int rowY = rowTop(i);
            if (x >= left() && x < left() + rowWidth() && y >= rowY && y < rowY + rowHeight()) return rowIds[i];
        }
        return -999;
    }

    /** The text of the item with this id, followed by its value when it has one. */
    @Implementation
    protected static String uiLabel(int id) {
        for (int i = 0; i < rowIds.length; i++) {
            if (rowIds[i] == id && id != NO_ITEM) {
                String text = i < rowTexts.length && rowTexts[i] != null ? rowTexts[i] : "";
                String value = i < rowValues.length && rowValues[i] != null ? rowValues[i] : "";
                return value.isEmpty() ? text : text + ", " + value;
            }
        }
        return "";
    }

    @Implementation
    protected static int uiFocus() {
        return focus;
    }

    @Implementation
    protected static void uiSetFocus(int index) {
        setFocus(index);
    }

    // The panel shows the game last focused; game tiles use the game indexes as ids.
    private static void setFocus(int id) {
        focus = id;
        if (id >= 0 && id < ContainerProbe.gameCodes.length) panelGame = id;
    }

    /**
     * Moves focus by dy items down the column, clamped to the first and last item; dx has no
     * column to move to. Focus off every item goes to the first item. Answers the new focus.
     */
    @Implementation
    protected static int uiNav(int dx, int dy) {
        ArrayList<Integer> items = new ArrayList<>();
        for (int id : rowIds) if (id != NO_ITEM) items.add(id);
        if (items.isEmpty() || dy == 0) return focus;
        int at = items.indexOf(focus);
        int next = at < 0 ? 0 : Math.max(0, Math.min(items.size() - 1, at + dy));
        setFocus(items.get(next));
        // The focused row is scrolled into view.
        for (int i = 0; i < rowIds.length; i++) {
            if (rowIds[i] != focus) continue;
            int y = rowTop(i);
            if (y < top()) scroll -= top() - y;
            else if (y + rowHeight() > frameHeight) scroll += y + rowHeight() - frameHeight;
            scroll = Math.max(0f, Math.min(scroll, maxScroll()));
            break;
        }
        return focus;
    }

    @Implementation
    protected static void uiScroll(float deltaPx) {
        scroll = Math.max(0f, Math.min(scroll + deltaPx, maxScroll()));
    }

    @Implementation
    protected static int uiPanelGame() {
        return panelGame;
    }

    /** The game of a node laid out on the map page, or -1. */
    @Implementation
    protected static int uiNodeGame(int index) {
        if (shownPage != MAP_PAGE) return -1;
        for (int id : rowIds) if (id == index) return id - NODE_BASE;
        return -1;
    }

    /** The find summary belongs to the finder's state (SceneView's stand-in). */
    @Implementation
    protected static void uiFindSummaryDone() {
        ShadowSceneView.closeSummary();
    }

    @Implementation
    protected static void uiToast(String text, boolean ok, float seconds) {
        toastText = text;
    }

    @Implementation
    protected static void uiSettings(int crt, int size, int haptics, int goodGpu) {
        ShadowUiView.crt = crt;
        uiSize = size;
    }

    @Implementation
    protected static void uiSetOnline(boolean online) {
        ShadowUiView.online = online;
    }
}

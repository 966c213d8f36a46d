/*
 * Keeps up to four loaded levels and makes one of them current for drawing, collision and edits.
 * load reads a level resource whose first line gives columns and rows, followed for each layer by
 * a tile set name and one line of characters per row. Each character becomes its index in that
 * tile set. Tile sets are loaded on first use into shared slots, and unload frees them when no
 * level uses them. After select, draw paints the view scrolled by setScrollX and setScrollY,
 * hitTest reports cells by tile type, put and drawFrames change cells, and animate steps cell
 * animations once per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile engine: levels of cell layers drawn from tile sets, read from text resources.
 * One level is current; positions are level pixels.
 */
public final class TileMap {
    /**
     * Reads a tile set resource: the first line names the image, and each further line is one
     * tile, a character followed by type, x, y, width and height. A tile's id is therefore its
     * line number minus one; for example, "# 1 0 16 16 16" gives character '#' with type 1 at (0,
     * 16), 16 by 16.
     */
    public static final class TileSet {
        public String name;
        public String chars;
        public Image image;
        public short[] tileX;
        public short[] tileY;
        public short[] tileW;
        public short[] tileH;
        public short[] types;

        TileSet(final String setName) {
            final String[] lines = TextBundle.readLines(setName);
            final int n = lines.length - 1;
            final StringBuffer buf = new StringBuffer();

            name = setName;
            image = GameApp.gfx.loadImage(lines[0]);

            tileX = new short[n];
            tileY = new short[n];
            tileW = new short[n];
            tileH = new short[n];
            types = new short[n];

            for (int i = 0; i < n; i++) {
                /* char type x y w h */
                final int[] v = ints(lines[i + 1].substring(1), 5);

                // Parsing from substring(1) above means a digit used as the tile character is not
                // read as a number.
                buf.append(lines[i + 1].charAt(0));
                types[i] = (short) v[0];
                tileX[i] = (short) v[1];
                tileY[i] = (short) v[2];
                tileW[i] = (short) v[3];
                tileH[i] = (short) v[4];
            }

            chars = buf.toString();
        }
    }

    private static final int LEVELS = 4;
    private static final int ANIMS = 16;

    /**
     * Shared tile set slots; layers and hitTest's levelIds refer to tile sets by slot index.
     */
    public static TileSet[] tileSets = new TileSet[8];

    public static int objectCount;
    /**
     * Filled by load with one entry per cell of type 63 or more, in layer, row, column order, each
     * id starting at -1.
     */
    public static int[] objectIds;
    public static int[] objectTypes;
    public static short[] objectX;
    public static short[] objectY;

    /**
     * Cell size in pixels, set by the constructor and used by every pixel and cell conversion.
     */
    private static int cellW;
    private static int cellH;

    /* loaded levels: name, size, per layer its cells (tile ids) and tile set slot */
    private static String[] levelNames = new String[LEVELS];
    private static int[] levelCols = new int[LEVELS];
    private static int[] levelRows = new int[LEVELS];
    private static byte[][][] levelLayers = new byte[LEVELS][][];
    private static int[][] levelSets = new int[LEVELS][];

    /* the current level */
    private static int cols;
    private static int rows;
    private static byte[][] layers = new byte[0][];
    private static int[] layerSets = new int[0];

    /* the view, shared with Sprite */
    static int viewX;
    static int viewY;
    static int viewW;
    static int viewH;
    static int scrollX;
    static int scrollY;

    private static Image background;
    private static int backgroundDx;
    private static int backgroundDy;

    /* running cell animations */
    private static int animCount;
    private static byte[][] animGrids = new byte[ANIMS][];
    private static int[] animCells = new int[ANIMS];
    private static byte[][] animFrames = new byte[ANIMS][];
    private static int[] animPos = new int[ANIMS];

    public TileMap(final int w, final int h) {
        cellW = w;
        cellH = h;
    }

    public final void load(final String name) {
        final String[] lines = TextBundle.readLines(name);
        final int[] size = ints(lines[0], 2);
        final int c = size[0];
        final int r = size[1];
        // Each layer takes r + 1 lines; for example, 3 layers of 10 rows need 1 + 33 lines, and 33
        // / 11 = 3.
        final int n = (lines.length - 1) / (r + 1);
        final byte[][] grids = new byte[n][c * r];
        final int[] sets = new int[n];
        // Reloading a name reuses its slot; otherwise the level takes the first free slot.
        int slot = levelSlot(name);

        if (slot < 0) {
            for (slot = 0; levelNames[slot] != null; slot++) {
            }
        }

        for (int i = 0, li = 1; i < n; i++, li += r + 1) {
            // Tile sets are shared by name, and a new one goes into the first empty slot.
            int s = indexOf(lines[li]);

            if (s < 0) {
                for (s = 0; tileSets[s] != null; s++) {
                }

                tileSets[s] = new TileSet(lines[li]);
            }

            sets[i] = s;

            for (int y = 0; y < r; y++) {
                final String row = lines[li + 1 + y];

                // A short row leaves its remaining cells at 0.
                for (int x = 0; x < c && x < row.length(); x++) {
                    final int id = tileSets[s].chars.indexOf(row.charAt(x));

                    // A character not in the set (-1) and the set's first tile (id 0) both leave
                    // the cell at 0, the empty value that put's fill mode tests for.
                    if (id > 0) {
                        grids[i][y * c + x] = (byte) id;
                    }
                }
            }
        }

        levelNames[slot] = name;
        levelCols[slot] = c;
        levelRows[slot] = r;
        levelLayers[slot] = grids;
        levelSets[slot] = sets;
        // Animations hold references to grids, so they are dropped when a level loads.
        animCount = 0;
        select(name);

        /* list the objects: count them, then fill the lists */
        for (int pass = 0; pass < 2; pass++) {
            // The first pass only counts, so the second pass can allocate the arrays at their
            // exact size.
            if (pass == 1) {
                objectIds = new int[objectCount];
                objectTypes = new int[objectCount];
                objectX = new short[objectCount];
                objectY = new short[objectCount];
            }

            objectCount = 0;

            for (int i = 0; i < n; i++) {
                for (int cell = 0; cell < c * r; cell++) {
                    // & 0xFF reads the stored byte as an id from 0 to 255.
                    final int type = tileSets[sets[i]].types[grids[i][cell] & 0xFF];

                    if (type >= 63) {
                        if (pass == 1) {
                            objectIds[objectCount] = -1;
                            objectTypes[objectCount] = type;
                            // The top-left pixel of the cell; for example, with 20 columns and 16
                            // px cells, cell 45 is column 5, row 2, at (80, 32).
                            objectX[objectCount] = (short) (cell % c * cellW);
                            objectY[objectCount] = (short) (cell / c * cellH);
                        }

                        objectCount++;
                    }
                }
            }
        }
    }

    public static final void unload(final String name) {
        final int slot = levelSlot(name);

        if (slot < 0) {
            return;
        }

        final int[] sets = levelSets[slot];

        // Unloading the current level leaves an empty current level, so draw and hitTest see no
        // cells.
        if (layers == levelLayers[slot]) {
            cols = 0;
            rows = 0;
            layers = new byte[0][];
            layerSets = new int[0];
        }

        levelNames[slot] = null;
        levelLayers[slot] = null;
        levelSets[slot] = null;

        /* free the tile sets no other loaded level uses */
        for (int i = 0; i < sets.length; i++) {
            boolean used = false;

            for (int j = 0; j < LEVELS; j++) {
                for (int k = 0; levelSets[j] != null && k < levelSets[j].length; k++) {
                    // This slot is already cleared, so only other levels keep a set alive.
                    used |= levelSets[j][k] == sets[i];
                }
            }

            if (!used) {
                tileSets[sets[i]] = null;
            }
        }
    }

    public static final void select(final String name) {
        final int slot = levelSlot(name);

        // An unknown name leaves the current level as it is.
        if (slot >= 0) {
            cols = levelCols[slot];
            rows = levelRows[slot];
            layers = levelLayers[slot];
            layerSets = levelSets[slot];
        }
    }

    public static final int indexOf(final String name) {
        for (int i = 0; i < tileSets.length; i++) {
            if (tileSets[i] != null && tileSets[i].name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    public static final int getWidth() {
        return cols * cellW;
    }

    public static final int getHeight() {
        return rows * cellH;
    }

    public static final void setView(final int x, final int y, final int w, final int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    public static final void setScrollX(final int p) {
        // For example, a 320 px wide level with a 176 px view allows 0 to 144; a level narrower
        // than the view gives a negative max, so the scroll is 0.
        final int max = cols * cellW - viewW;

        scrollX = p > max ? max : p;

        if (scrollX < 0) {
            scrollX = 0;
        }
    }

    public static final void setScrollY(final int p) {
        final int max = rows * cellH - viewH;

        scrollY = p > max ? max : p;

        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public static final void setBackground(final Image img, final int dx, final int dy) {
        background = img;
        backgroundDx = dx;
        backgroundDy = dy;
    }

    public static final void draw(final Graphics g) {
        // The clip stays on the view after drawing.
        g.setClip(viewX, viewY, viewW, viewH);

        if (background != null) {
            final int bw = background.getWidth();
            final int bh = background.getHeight();

            // Parallax: the background moves at 1/backgroundDx and 1/backgroundDy of the scroll,
            // so both must be non-zero. For example, scrollX 90, dx 3 and width 64 start the tiles
            // 30 px left of the view.
            for (int y = viewY - scrollY / backgroundDy % bh; y < viewY + viewH; y += bh) {
                for (int x = viewX - scrollX / backgroundDx % bw; x < viewX + viewW; x += bw) {
                    g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        final int c0 = scrollX / cellW;
        final int r0 = scrollY / cellH;
        // Covers only the cells touching the view; for example, scrollX 20, a 100 px view and 16
        // px cells give columns 1 to 7.
        final int c1 = Math.min((scrollX + viewW - 1) / cellW, cols - 1);
        final int r1 = Math.min((scrollY + viewH - 1) / cellH, rows - 1);

        // Layers are drawn in order, each over the ones before it.
        for (int i = 0; i < layers.length; i++) {
            final TileSet ts = tileSets[layerSets[i]];

            // A layer whose set image failed to load is skipped, and tiles with zero width are not
            // drawn.
            if (ts.image == null) {
                continue;
            }

            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    final int id = layers[i][r * cols + c] & 0xFF;

                    if (ts.tileW[id] != 0) {
                        g.drawRegion(ts.image, ts.tileX[id], ts.tileY[id], ts.tileW[id], ts.tileH[id], 0,
                                viewX + c * cellW - scrollX, viewY + r * cellH - scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public static final void animate() {
        // Runs backwards because a finished animation is replaced by the last one, which this call
        // has already stepped.
        for (int i = animCount - 1; i >= 0; i--) {
            final byte[] frames = animFrames[i];

            // drawFrames writes frame 0; for example, frames 3, 4, 5 show 4 after one call, then
            // 5, and the animation ends.
            animGrids[i][animCells[i]] = frames[++animPos[i]];

            /* the last frame stays: drop the animation */
            if (animPos[i] == frames.length - 1) {
                animCount--;
                animGrids[i] = animGrids[animCount];
                animCells[i] = animCells[animCount];
                animFrames[i] = animFrames[animCount];
                animPos[i] = animPos[animCount];
            }
        }
    }

    public static final int hitTest(final HitList list, final int x, final int y, final int w, final int h,
                                    final int min, final int max) {
        // An empty box, or one entirely left of or above the level, finds nothing.
        if (w <= 0 || h <= 0 || x + w <= 0 || y + h <= 0) {
            return 0;
        }

        // Negative coordinates start at cell 0, and a box past the right or bottom edge yields
        // empty loops.
        final int c0 = x < 0 ? 0 : x / cellW;
        final int r0 = y < 0 ? 0 : y / cellH;
        // For example, x 20, w 10 and 16 px cells give only column 1 (pixels 20 to 29).
        final int c1 = Math.min((x + w - 1) / cellW, cols - 1);
        final int r1 = Math.min((y + h - 1) / cellH, rows - 1);
        int n = 0;

        for (int i = 0; i < layers.length; i++) {
            final short[] types = tileSets[layerSets[i]].types;

            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    final int id = layers[i][r * cols + c] & 0xFF;
                    final int type = types[id];

                    // Keeps only types in [min, max], both inclusive.
                    if (type < min || type > max) {
                        continue;
                    }

                    if (list != null) {
                        // A full list stops the search, so the result never exceeds its capacity;
                        // with a null list every match is counted.
                        if (n == list.types.length) {
                            return n;
                        }

                        list.types[n] = type;
                        list.subTypes[n] = id;
                        list.xs[n] = c * cellW;
                        list.ys[n] = r * cellH;
                        // The last pixel of the cell, inclusive.
                        list.x2s[n] = c * cellW + cellW - 1;
                        list.y2s[n] = r * cellH + cellH - 1;
                        // The tile set slot of the layer, the same id that setTile and drawFrames
                        // take.
                        list.levelIds[n] = layerSets[i];
                    }

                    n++;
                }
            }
        }

        return n;
    }

    public static final void collectAt(final int x, final int y) {
        // Writing tile 0 into every layer clears the cell.
        put(-1, 0, x, y, false);
    }

    public static final void setTile(final int layer, final int tile, final int x, final int y) {
        put(layer, tile, x, y, false);
    }

    public static final void setTileFill(final int layer, final int tile, final int x, final int y) {
        put(layer, tile, x, y, true);
    }

    public static final void drawFrames(final byte[] frames, final int layer, final int x, final int y) {
        final int cell = cellAt(x, y);

        // Only the first layer using that tile set slot is changed.
        for (int i = 0; cell >= 0 && i < layers.length; i++) {
            if (layerSets[i] == layer) {
                final byte[] grid = layers[i];
                int k = 0;

                grid[cell] = frames[0];

                /* a running animation of that cell starts over */
                while (k < animCount && (animGrids[k] != grid || animCells[k] != cell)) {
                    k++;
                }

                // A one-frame sequence only sets the cell; with all ANIMS places taken, a new
                // animation gets only its first frame.
                if (frames.length > 1 && k < ANIMS) {
                    if (k == animCount) {
                        animCount++;
                    }

                    animGrids[k] = grid;
                    animCells[k] = cell;
                    animFrames[k] = frames;
                    animPos[k] = 0;
                }

                return;
            }
        }
    }

    /* sets the cell at a pixel in the layers with id layer (-1: all), where fill only if empty */
    private static final void put(final int layer, final int tile, final int x, final int y, final boolean fill) {
        final int cell = cellAt(x, y);

        for (int i = 0; cell >= 0 && i < layers.length; i++) {
            // Layers are matched by their tile set slot, and a pixel outside the level changes
            // nothing.
            if ((layer < 0 || layerSets[i] == layer) && (!fill || layers[i][cell] == 0)) {
                layers[i][cell] = (byte) tile;
            }
        }
    }

    /* the cell index of a pixel in the current level, -1 outside */
    private static final int cellAt(final int x, final int y) {
        if (x < 0 || y < 0 || x >= cols * cellW || y >= rows * cellH) {
            return -1;
        }

        // Row-major order; for example, with 20 columns and 16 px cells, (40, 35) is row 2, column
        // 2, cell 42.
        return y / cellH * cols + x / cellW;
    }

    /* the slot of the loaded level of that name or -1 */
    private static final int levelSlot(final String name) {
        for (int i = 0; i < LEVELS; i++) {
            if (levelNames[i] != null && levelNames[i].equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /* the first n unsigned numbers in s */
    private static final int[] ints(final String s, final int n) {
        final int[] v = new int[n];
        boolean inNumber = false;

        // Any non-digit separates numbers, signs are ignored and missing numbers stay 0; for
        // example, "12,x3 4" with n 2 gives 12 and 3.
        for (int i = 0, k = -1; i < s.length(); i++) {
            final char ch = s.charAt(i);

            if (ch < '0' || ch > '9') {
                inNumber = false;
            } else {
                if (!inNumber && ++k == n) {
                    break;
                }

                v[k] = v[k] * 10 + ch - '0';
                inNumber = true;
            }
        }

        return v;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled screen layer that plays a sequence of animation frames.
 *
 * <p>Lifecycle: call {@link #setTile} to start a tile/clip, {@link #update}
 * to advance timing, {@link #draw} to render, and {@link #isFinished} to check
 * whether a one-shot animation has completed.
 *
 * <p>Static methods manage a pool of scrolling tile-map layers.
 */
final class TileLayer implements Runnable {

    // ── Animation state ──────────────────────────────────────
    /** Tile set containing all frames for this layer. */
    Sprite tileSet;
    /** Index of the current tile within the set. */
    int tileIndex;
    /** Current frame within the tile's clip. */
    int frameIndex;
    /** Rendering flags passed to the tile set. */
    int flags;
    /** Screen X-offset for drawing. */
    int offsetX;
    /** Screen Y-offset for drawing. */
    int offsetY;

    /** Accumulated time since last frame advance. */
    private int tickAccum;
    /** Set once a clip has played its last pass. */
    private boolean finished;
    /**
     * Below zero, isFinished reports an endless loop; zero means the current pass is the last one.
     */
    private int repeatsLeft;
    /** Value written to slot 9 before drawing, or -1 for none. */
    private int lastFrame;

    /** Reset to inactive state, detaching any tile set. */
    private void reset() {
        offsetX     = 0;
        offsetY     = 0;
        tileIndex   = -1;
        frameIndex  = 0;
        tileSet     = null;
        flags       = 0;
        tickAccum   = 0;
        repeatsLeft = 1;
        finished    = true;
        lastFrame   = -1;
    }

    // ═════════════════════════════════════════════════════════
    //  Instance API — single-layer animation playback
    // ═════════════════════════════════════════════════════════

    /**
     * Start or restart animation on the specified tile.
     *
     * @param tileIdx      tile index (negative = inactive)
     * @param repeatCount  number of times to play (0 = forever, 1 = once)
     */
    final void setTile(int tileIdx, int repeatCount) {
        // Repeating the call for the same tile while it still plays does not restart it.
        if (!finished && tileIdx == tileIndex) return;

        tileIndex   = tileIdx;
        wrapFrame(0);
        // A repeatCount of 0 gives -1, which loops forever; 1 gives 0, which plays once.
        repeatsLeft = repeatCount - 1;
        finished    = false;
    }

    /**
     * Jump to a specific frame, wrapping if out of range.
     *
     * @param frameIdx desired frame (wraps modulo frame count)
     * @return the actual frame index after wrapping
     */
    final int wrapFrame(int frameIdx) {
        if (tileIndex < 0) return -1;

        int totalFrames = getFrameCount();
        // The frame index wraps while it is at or past the count; negative values and clips with
        // no frames are left as they are.
        while (totalFrames > 0 && frameIdx >= totalFrames) {
            frameIdx -= totalFrames;
        }
        frameIndex = frameIdx;
        tickAccum  = 0;
        return frameIdx;
    }

    /** @return the number of frames in the current tile's clip. */
    final int getFrameCount() {
        return tileIndex >= 0 ? tileSet.getFrameCount(tileIndex) : -1;
    }

    /** @return the duration of the current frame (frame ticks × multiplier). */
    private int getFrameDuration() {
        // Frame ticks are scaled by tickLength (66); for example, 3 ticks last 198 time units.
        return tileIndex >= 0 ? tileSet.getFrameDuration(tileIndex, frameIndex) * tickLength : 0;
    }

    /** @return {@code true} when this layer has no active animation. */
    final boolean isFinished() {
        if (tileIndex < 0)        return true;
        if (repeatsLeft < 0)      return false; // looping forever
        return finished;
    }

    /**
     * Draw the current frame onto the active canvas.
     */
    final void draw() {
        if (tileIndex < 0) return;

        if (lastFrame != -1) {
            GameCanvas.initSlot(9, false);
            GameCanvas.slotData[9][1] = lastFrame;
        }
        tileSet.drawFrame(GameCanvas.graphics, tileIndex, frameIndex,
                  offsetX, offsetY, flags, 0, 0);
        // Clears bits 0x378 in the global render flags after every draw, so each draw starts with
        // those bits off.
        GameCanvas.renderFlags &= ~0x378;
    }

    /**
     * Advance the animation by the given number of ticks.
     * Walks through frames, handling repeat counts.
     *
     * @param deltaTicks elapsed ticks
     */
    final void update(int deltaTicks) {
        if (finished || tileIndex < 0) return;

        tickAccum += deltaTicks;

        int frameDuration = getFrameDuration();

        // If a frame duration is 0 or less, this loop never ends.
        while (tickAccum >= frameDuration) {
            tickAccum -= frameDuration;

            // The frame index only ever moves forward; at the last frame it either finishes the
            // clip or wraps to frame 0.
            if (frameIndex < tileSet.getFrameCount(tileIndex) - 1) {
                ++frameIndex;
            } else {
                // end of clip
                if (repeatsLeft == 0) {
                    finished = true;
                    return;
                }
                if (repeatsLeft > 0) --repeatsLeft;
                frameIndex = 0;
            }
            frameDuration = getFrameDuration();
        }
    }

    // ═════════════════════════════════════════════════════════
    //  Static API — shared tile-map scrolling layers
    // ═════════════════════════════════════════════════════════

    /** Number of simultaneous scrolling layers. */
    private static final int layerCount = 2;
    /** Multiplier applied to frame durations. */
    private static int tickLength = 66;

    // ── Layer arrays (indexed by layer) ──────────────────────
    private static boolean initialized = false;
    private static int maxLayers = 4;
    private static int currentLayer = -1;
    private static int excludedLayer = -1;
    private static int globalTick = 0;

    /** Global layer configuration: [0] view width, [1] view height, [2] tile width, [5] tile height. */
    private static int[] layerInfo;
    /** Per-layer state: [enabled, enabled, cols, rows, pixW, pixH, bufW, bufH, cachedMinCol, cachedMinRow, cachedMaxCol, cachedMaxRow, scrollX, scrollY, flags]. */
    static int[][] layerState;
    /** Raw tile data per layer: [0] = tile indices, [1] = tile flags. */
    private static byte[][][] layerData;
    /** Pre-rendered buffer images for cached layers. */
    private static Image[][] layerImages;
    /** Graphics contexts for the pre-rendered buffers. */
    private static Graphics[][] layerGraphics;
    /** Tile sets used by each scrolling layer. */
    private static Sprite[] layerTiles;

    TileLayer() { reset(); }

    /**
     * Construct a tile layer bound to a tile set at the given position.
     *
     * @param tiles   tile set for frame lookup
     * @param x       screen X-offset
     * @param y       screen Y-offset
     */
    TileLayer(Sprite tiles, int x, int y) {
        reset();
        offsetX = x;
        offsetY = y;
        tileSet = tiles;
        // A tile of -1 leaves the layer inactive; wrapFrame returns -1 without touching the tile
        // set.
        setTile(-1, -1);
    }

    /**
     * Test whether a flag is set on the given layer.
     *
     * @param layer scroll layer index
     * @param flag  flag bit (1 horizontal wrap, 2 vertical wrap, 4 cached, 8 Y-mirror)
     * @return {@code true} if the flag is non-zero
     */
    private static final boolean hasFlag(int layer, int flag) {
        return (layerState[layer][14] & flag) != 0;
    }

    /**
     * Set or clear a flag on the given layer.
     *
     * @param layer scroll layer index
     * @param flag  flag bit
     * @param on    {@code true} to set, {@code false} to clear
     */
    private static final void setFlag(int layer, int flag, boolean on) {
        if (on) {
            layerState[layer][14] |= flag;
        } else {
            layerState[layer][14] &= ~flag;
        }
    }

    // ── Initialization ───────────────────────────────────────

    /** Allocate all layer arrays. Must be called once before any layer op. */
    static void init(int width, int height, int unused1, int unused2) {
        layerInfo = new int[8];

        layerState   = new int[maxLayers][15];
        layerData    = new byte[maxLayers][2][];
        layerImages  = new Image[maxLayers][1];
        layerGraphics = new Graphics[maxLayers][1];
        layerTiles   = new Sprite[maxLayers];

        layerInfo[0] = width;
        layerInfo[1] = height;
        // Tiles are 11 by 11 pixels; layerInfo[5] holds the tile height.
        layerInfo[2] = 11;
        layerInfo[4] = 0;
        layerInfo[5] = 11;
        layerInfo[7] = 0;

        initialized = true;
    }

    /**
     * Initialize layer 1 from decoded map/level data.
     *
     * @param mapData       unused
     * @param mapDims       map header holding the column and row counts
     * @param tileIndices   per-cell tile index data
     * @param tileFlags     per-cell tile flags (may be null)
     * @param tiles         tile set for this layer
     * @param flip          unused
     * @param ox            unused
     * @param wrapX         1 to wrap the layer horizontally
     * @param viewBound     unused
     */
    static void loadTile(int mapData, byte[] mapDims, byte[] tileIndices,
                         byte[] tileFlags, Sprite tiles,
                         boolean flip, int ox, int wrapX, int viewBound) {
        int wrapY = 0;
        int orientation = 16;
        int copyFrom = 1;
        if (!initialized) return;

        // Passing false keeps the existing buffer image so that it can be reused when its size
        // still fits.
        allocateLayer(1, false);

        layerData[1][0] = tileIndices;
        layerData[1][1] = tileFlags;

        layerState[1][2] = GameCanvas.readShort(mapDims, 0); // map columns
        layerState[1][3] = GameCanvas.readShort(mapDims, 2); // map rows
        layerState[1][4] = layerState[1][2] * layerInfo[2]; // pixel width
        layerState[1][5] = layerState[1][3] * layerInfo[5]; // pixel height

        layerTiles[1] = tiles;

        if (copyFrom > -1) {
            try {
                int remX = layerInfo[0] % layerInfo[2];
                // Rounds the view width up to whole tiles and adds one spare column. For a
                // 176-wide view: 176 % 11 = 0, giving 176 + 11 = 187.
                layerState[1][6] = layerInfo[0] - remX + (1 + (remX != 0 ? 1 : 0)) * layerInfo[2];
                int remY = layerInfo[1] % layerInfo[5];
                // Same rule vertically; a 208-high view has a remainder of 10, giving 198 + 22 =
                // 220.
                layerState[1][7] = layerInfo[1] - remY + (1 + (remY != 0 ? 1 : 0)) * layerInfo[5];

                if (copyFrom == 1) {
                    if (layerImages[1][0] == null
                            || layerImages[1][0].getWidth()  != layerState[1][6]
                            || layerImages[1][0].getHeight() != layerState[1][7]) {
                        layerImages[1][0] = Image.createImage(
                                layerState[1][6], layerState[1][7]);
                        layerGraphics[1][0] = layerImages[1][0].getGraphics();
                    }
                } else {
                    layerImages[1][0]   = layerImages[copyFrom][0];
                    layerGraphics[1][0] = layerGraphics[copyFrom][0];
                }
                // If image creation throws, the cached flag stays clear and the layer falls back
                // to drawing tiles directly.
                setFlag(1, 4, true);
            } catch (Exception ex) {}
        }

        // A value of -1 marks the cached column and row ranges as empty, so the first draw
        // repaints the whole buffer.
        layerState[1][8]  = -1;
        layerState[1][9]  = -1;
        layerState[1][10] = -1;
        layerState[1][11] = -1;

        layerState[1][0] = 1;
        layerState[1][1] = 1;
        layerState[1][12] = 0;
        layerState[1][13] = 0;

        // The layer wraps horizontally only when wrapX is 1; vertical wrap and mirroring stay off,
        // because wrapY and orientation are fixed.
        setFlag(1, 1, wrapX == 1);
        setFlag(1, 2, wrapY == 1);
        setFlag(1, 8, orientation == 32);
    }

    /**
     * Clear a layer's state and give it fresh image and graphics slots.
     */
    static void activateLayer(int layer) {
        allocateLayer(layer, true);
    }

    /**
     * Reallocate all per-layer arrays. The image/graphics slots are only
     * replaced when <code>forceImages</code> is true.
     */
    private static void allocateLayer(int layer, boolean forceImages) {
        if (!initialized) return;

        layerState[layer] = new int[15];

        if (forceImages) {
            layerImages[layer]   = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }

        layerData[layer] = new byte[2][];
        layerTiles[layer] = null;
    }

    /**
     * Draw a scrolling layer at (x, y); layer -1 draws every layer
     * except the excluded one.
     */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (!initialized) return;

        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;

        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }
        int viewW = layerInfo[0];
        int viewH = layerInfo[1];

        if (layer == -1) {
            for (int i = 0; i < maxLayers; ++i) {
                if (i != excludedLayer) {
                    drawLayer(g, x, y, i);
                }
            }
            return;
        }

        // Both enable entries must be 1; layers cleared by allocateLayer stay hidden.
        if (layerState[layer][0] != 1) return;
        if (layerState[layer][1] != 1) return;

        int scrollX = layerState[layer][12];
        int scrollY = layerState[layer][13];

        if (hasFlag(layer, 4)) { // cached flag
            int startCol, redrawStart, redrawEnd;
            int startRow, redrawRowStart, redrawRowEnd;

            startCol = scrollX;
            startRow = scrollY;
            // Integer division truncates toward zero, so one tile is subtracted first to floor
            // negative scroll values. For example, -5 becomes -16, and -16 / 11 = -1.
            if (startCol < 0) {
                startCol -= layerInfo[2]; // tileWidth
            }
            if (startRow < 0) {
                startRow -= layerInfo[5]; // tileHeight
            }
            startCol /= layerInfo[2]; // convert to tile index
            startRow /= layerInfo[5]; // convert to row index

            int endCol = startCol + layerState[layer][6] / layerInfo[2] - 1;
            int endRow = startRow + layerState[layer][7] / layerInfo[5] - 1;

            // Only columns that newly enter the view are redrawn into the ring buffer; columns
            // that were already cached are kept.
            if (layerState[layer][8] != startCol
                    || layerState[layer][10] != endCol) {
                if ((layerState[layer][8] >= startCol)
                        && (layerState[layer][10] >= endCol)) {
                    if (layerState[layer][8] > endCol) {
                        redrawStart = startCol;
                        redrawEnd = endCol;
                    } else {
                        redrawStart = startCol;
                        redrawEnd = layerState[layer][8] - 1;
                    }
                } else if (layerState[layer][10] < startCol) {
                    redrawStart = startCol;
                    redrawEnd = endCol;
                } else {
                    redrawStart = layerState[layer][10] + 1;
                    redrawEnd = endCol;
                }

                // The count passed is one less than the number of tiles, because drawTiles loops
                // while count-- >= 0.
                drawTiles(layerGraphics[layer][0], layer, redrawStart, startRow,
                        redrawEnd - redrawStart, endRow - startRow, 0, 0);
                layerState[layer][8] = startCol;
                layerState[layer][10] = endCol;
            }

            if (layerState[layer][9] != startRow
                    || layerState[layer][11] != endRow) {
                if ((layerState[layer][9] >= startRow)
                        && (layerState[layer][11] >= endRow)) {
                    if (layerState[layer][9] > endRow) {
                        redrawRowStart = startRow;
                        redrawRowEnd = endRow;
                    } else {
                        redrawRowStart = startRow;
                        redrawRowEnd = layerState[layer][9] - 1;
                    }
                } else if (layerState[layer][11] < startRow) {
                    redrawRowStart = startRow;
                    redrawRowEnd = endRow;
                } else {
                    redrawRowStart = layerState[layer][11] + 1;
                    redrawRowEnd = endRow;
                }

                drawTiles(layerGraphics[layer][0], layer, startCol, redrawRowStart, 
                        endCol - startCol, redrawRowEnd - redrawRowStart, 0, 0);

                layerState[layer][9] = startRow;
                layerState[layer][11] = endRow;
            }

            if (g != null) {
                while (scrollX < 0) {
                    scrollX += layerState[layer][6];
                }
                while (scrollY < 0) {
                    scrollY += layerState[layer][7];
                }

                // The buffer is a torus, so a view that crosses its right or bottom edge is split
                // into up to four blits.
                int srcLeft = scrollX % layerState[layer][6];
                int srcTop = scrollY % layerState[layer][7];
                int srcRight = (scrollX + viewW) % layerState[layer][6];
                int srcBottom = (scrollY + viewH) % layerState[layer][7];

                // the cached buffer wraps around, so it is drawn in up to four pieces
                if (srcRight > srcLeft) {
                    if (srcBottom > srcTop) {
                        drawCached(g, layer, srcLeft, srcTop, viewW, viewH, x + 0, y + 0);
                    } else {
                        drawCached(g, layer, srcLeft, srcTop, viewW, viewH - srcBottom, x + 0, y + 0);
                        drawCached(g, layer, srcLeft, 0, viewW, srcBottom, x + 0, viewH - srcBottom + y);
                    }
                } else {
                    if (srcBottom > srcTop) {
                        drawCached(g, layer, srcLeft, srcTop, viewW - srcRight, viewH, x + 0, y + 0);
                        drawCached(g, layer, 0, srcTop, srcRight, viewH, viewW - srcRight + x, y + 0);
                    } else {
                        drawCached(g, layer, srcLeft, srcTop, viewW - srcRight, viewH - srcBottom, x + 0, y + 0);
                        drawCached(g, layer, srcLeft, 0, viewW - srcRight, srcBottom, x + 0, viewH - srcBottom + y);
                        drawCached(g, layer, 0, srcTop, srcRight, viewH - srcBottom, viewW - srcRight + x, y + 0);
                        drawCached(g, layer, 0, 0, srcRight, srcBottom, viewW - srcRight + x, viewH - srcBottom + y);
                    }
                }
            }

        } else {
            // non-cached draw
            int startCol;
            int startRow;

            startCol = scrollX;
            startRow = scrollY;
            if (startCol < 0) {
                startCol -= layerInfo[2]; // tileWidth
            }
            if (startRow < 0) {
                startRow -= layerInfo[5]; // tileHeight
            }
            startCol /= layerInfo[2]; // convert to tile index
            startRow /= layerInfo[5]; // convert to row index

            int countCols = viewW / layerInfo[2];
            if (countCols * layerInfo[2] < viewW) {
                countCols += 1;
            }
            int countRows = viewH / layerInfo[5];
            if (countRows * layerInfo[5] < viewH) {
                countRows += 1;
            }
            
            // The destination is offset by the sub-tile scroll so that partial tiles line up with
            // the screen.
            drawTiles(g, layer, startCol, startRow, countCols, countRows, startCol * layerInfo[2]  - scrollX + x, startRow * layerInfo[5] - scrollY + y);

        }

        if (g != null) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draw the pre-rendered layer image to the given graphics context.
     */
    private static void drawCached(Graphics g, int layer, int srcX, int srcY,
                                   int width, int height, int dstX, int dstY) {
        // The clip confines each blit to its own piece; drawLayer restores the caller's clip
        // afterwards.
        g.setClip(dstX, dstY, width, height);
        g.drawImage(layerImages[layer][0], dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Draw tile cells for the given map region.
     */
    private static void drawTiles(Graphics g, int layer, 
                                  int startCol, int startRow,
                                  int numCols,  int numRows,
                                  int dstX, int dstY) {
        boolean cached = hasFlag(layer, 4);
        boolean cyclicH = hasFlag(layer, 1);    // horizontal cycling
        boolean cyclicV = hasFlag(layer, 2);    // vertical cycling

        int mapCols = layerState[layer][2];
        int mapRows = layerState[layer][3];
        byte[] tileIdxData = layerData[layer][0];
        byte[] tileFlagData = layerData[layer][1];
        int tileW = layerInfo[2];
        int tileH = layerInfo[5];

        int baseX = dstX;
        int baseY = dstY;

        // When drawing into the cached buffer, positions are taken modulo the buffer size so that
        // tiles land in their ring slot.
        if (cached) {
            baseX = (startCol * layerInfo[2] % layerState[layer][6] + dstX);
            baseY = (startRow * layerInfo[5] % layerState[layer][7] + dstY);
            if (baseX < 0) {
                baseX += layerState[layer][6];
            }
            if (baseY < 0) {
                baseY += layerState[layer][7];
            }
        }

        // ── Normalize horizontal bounds ──
        if (cyclicH) {
            while (startCol < 0) {
                startCol += mapCols;
            }
            while (startCol >= mapCols) {
                startCol -= mapCols;
            }
        } else {
            if (startCol < 0) {
                numCols += startCol;
                startCol = 0;
            }
            // Without wrapping, the column count is trimmed at the map edge.
            if (startCol + numCols >= mapCols) {
                numCols = mapCols - startCol;
            }
        }

        // ── Normalize vertical bounds ──
        if (cyclicV) {
            while (startRow < 0) {
                startRow += mapRows;
            }
            while (startRow >= mapRows) {
                startRow -= mapRows;
            }
        } else {
            if (startRow < 0) {
                numRows += startRow;
                startRow = 0;
            }
            // Returns early when the clipped row count is zero.
            if (startRow + numRows >= mapRows && (numRows = mapRows - startRow) == 0) {
                return;
            }
        }

        // ── Render grid ──
        while (numRows-- >= 0) {
            int x = baseX;
            int colsLeft = numCols;
            int colIdx = startCol;

            while (colsLeft-- >= 0) {
                int mapIdx = colIdx + startRow * mapCols;
                // The byte offset is mapIdx * 2, since each cell holds a 16-bit index;
                // out-of-range cells are skipped.
                if (mapIdx << 1 < tileIdxData.length) {
                    int rawIdx = GameCanvas.readShort(tileIdxData, mapIdx << 1) & 0xFFFF;
                    // A value of 0xFFFF marks an empty cell.
                    if (rawIdx != 0xFFFF) { // not empty cell
                        int flags = (tileFlagData == null) ? 0 : (tileFlagData[mapIdx] & 0xFF);
                        if (layerTiles[layer].getMode() == 0) {
                            layerTiles[layer].drawTile(g, rawIdx, x, baseY, flags);
                        } else { 
                            int fy = baseY, fx = x;
                            // The flip bits shift the anchor by one tile, so that the transformed
                            // tile stays in its cell.
                            if ((flags & 0x01) != 0) fx += layerInfo[2];
                            if ((flags & 0x02) != 0) fy += layerInfo[5];
                            layerTiles[layer].paintFrame(g, rawIdx, fx, fy, flags, 0, 0);
                        }
                    } else if (cached) {
                        // In the cached buffer an empty cell clears its ring slot to the white of
                        // a new buffer, so the tile that used the slot before does not stay.
                        g.setColor(0xFFFFFF);
                        g.fillRect(x, baseY, tileW, tileH);
                    }
                }
                ++colIdx;
                if (colIdx >= mapCols) {
                    if (!cyclicH) break;
                    colIdx = 0;
                }
                x += tileW;
                // In the cached buffer, x wraps back to 0 at the buffer width.
                if (cached && x >= layerState[layer][6]) {
                    x = 0;
                }
            }

            ++startRow;
            if (startRow >= mapRows) {
                if (!cyclicV) break;
                startRow = 0;
            }
            baseY += tileH;
            if (cached && baseY >= layerState[layer][7]) {
                baseY = 0;
            }
        }
    }

    /** Apply Y-mirror transform if the layer has flag 8 set. */
    private static final int mirrorOffset(int layer, int value) {
        if (hasFlag(layer, 8)) {
            // Converts between bottom-based and top-based Y: pixelHeight - viewHeight - value.
            // Applying it twice gives the original value back.
            return layerState[layer][5] - layerInfo[1] - value;
        }
        return value;
    }

    /**
     * Set the scroll offset for a layer, applying Y-mirror
     * and clamping to map bounds.
     */
    static final void setScroll(int unused, int x, int y) {
        // Only layer 1 is affected; the first argument is ignored.
        layerState[1][12] = x;
        layerState[1][13] = mirrorOffset(1, y);

        // Unless the layer wraps, the scroll is clamped so that the view stays inside the map.
        if (!hasFlag(1, 1)) { // not horizontal loop
            if (layerState[1][12] < 0) {
                layerState[1][12] = 0;
            } else if (layerState[1][12] + layerInfo[0] > layerState[1][4]) {
                layerState[1][12] = layerState[1][4] - layerInfo[0];
            }
        }

        if (!hasFlag(1, 2)) { // not vertical loop
            if (layerState[1][13] < 0) {
                layerState[1][13] = 0;
            } else if (layerState[1][13] + layerInfo[1] > layerState[1][5]) {
                layerState[1][13] = layerState[1][5] - layerInfo[1];
            }
        }
    }

    /** @return vertical scroll offset, with mirror applied if needed. */
    static final int getScrollY(int unused) {
        return hasFlag(1, 8) ? (layerState[1][5] - layerInfo[1] - layerState[1][13]) : layerState[1][13];
    }

    /**
     * @return the raw tile index at the given cell
     */
    static final int getTileValue(int unused, int x, int y) {
        // y goes through the pixel mirror although it is used as a row index here.
        int mirrored = mirrorOffset(1, y);
        return GameCanvas.readShort(layerData[1][0], (mirrored * layerState[1][2] + x) << 1) & 0xFFFF;
    }

    /**
     * @return the tile flags value at the given cell, or 0 if no flag data.
     */
    static final int getTileType(int unused, int x, int y) {
        int mirrored = mirrorOffset(1, y);
        return layerData[1][1] == null ? 0 : (layerData[1][1][mirrored * layerState[1][2] + x] & 0xFF);
    }
    
    static final void applyPreset(int preset) {
        computeBounds(preset, 6);
    }
    
    private static void computeBounds(int unused, int layer) {
    }
    
    static void printDebug(String title, int value) {
    }
    
    public final void run() {
        
    }
    
    static void initLayers() {
        for(int i = 0; i < layerCount; ++i) {
            computeBounds(i, 4);
        }
    }
    
    static void resetState() {
    }
}

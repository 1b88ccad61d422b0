/*
 * Draws tile map layers, and also works as a small animated sprite holder. An instance keeps an
 * animation index and frame into an `AnimSet` and draws them at `posX`, `posY`. Static members
 * hold up to four layers in parallel arrays indexed by layer. `initLayers` must run first; then
 * `loadLayer` fills slot 1, `setLayerOffset` scrolls it and `drawLayers` paints the visible
 * layers. When an offscreen image can be made, tiles go into it as a wrapping ring buffer, only
 * newly exposed columns and rows are redrawn, and the view is copied out in up to four clipped
 * pieces; otherwise tiles are drawn straight to the target on every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * `run` is empty, so implementing `Runnable` only lets instances be passed where a `Runnable` is
 * expected.
 */
class TileLayer implements Runnable {
    int posX;
    int posY;
    int flags;
    AnimSet sprites;
    private int animIndex;
    private int frame;
    public int frameTime;
    /**
     * Forces the first `setAnimation` call to restart, even when the index matches.
     */
    private boolean needsReset;
    /**
     * Frame durations from the `AnimSet` are multiplied by this to get milliseconds.
     */
    private static int durationUnitMs = 40;
    private static final int pairCount = 2;
    private static boolean initialized = false;
    private static int maxLayers = 4;
    // [0]/[1] view size, [2]/[5] tile width/height
    private static int[] tileInfo;
    // per layer: [0]/[1] visible, [2]/[3] size in tiles, [4]/[5] size in pixels, [6]/[7] buffer size,
    // [8]..[11] cached tile range, [12]/[13] scroll offset, [14] flag bits
    private static int[][] layerState;
    /**
     * Per layer, [0] holds tile indices and [1] optional per-tile flag bytes, both row-major with
     * `layerState[2]` columns.
     */
    private static byte[][][] layerData;
    /**
     * One offscreen buffer image and its `Graphics` per layer. They are set up only when flag 4 is
     * set.
     */
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    private static AnimSet[] layerSets;

    TileLayer() {
        super();
        this.posX = 0;
        this.posY = 0;
        this.animIndex = -1;
        this.frame = 0;
        this.sprites = null;
        this.flags = 0;
        this.frameTime = 0;
        this.needsReset = true;
    }

    final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    final void playAnimation(final int anim) {
        this.setAnimation(anim, -1);
    }

    /**
     * The mode argument is not read. The frame and frame time reset only when the index changes or
     * after construction.
     */
    void setAnimation(final int anim, final int mode) {
        if (this.needsReset || anim != this.animIndex) {
            this.animIndex = anim;
            this.setFrame(0);
            this.needsReset = false;
        }
    }

    final int getAnimIndex() {
        return this.animIndex;
    }

    final int setFrame(int newFrame) {
        // With no animation selected, the frame is left unchanged and -1 is returned.
        if (this.animIndex < 0) {
            return -1;
        } else {
            // Reduces the frame by whole frame counts until it is less than the count: with 4
            // frames, 9 becomes 5 and then 1. Negative values pass through unchanged.
            for (int count = this.getFrameCount(); newFrame >= count; newFrame -= count) {
            }

            this.frame = newFrame;
            // Any frame change restarts the frame timer.
            this.frameTime = 0;
            return newFrame;
        }
    }

    final int getFrame() {
        return this.frame;
    }

    final int getFrameCount() {
        // `sprites` must be set whenever `animIndex` is 0 or more; -1 means no animation.
        return this.animIndex >= 0 ? this.sprites.getFrameCount(this.animIndex) : -1;
    }

    final int getFrameDuration() {
        // A stored duration of 3 becomes 3 * 40 = 120 ms.
        return this.animIndex >= 0 ? this.sprites.getFrameDuration(this.animIndex, this.frame) * durationUnitMs : 0;
    }

    final void draw() {
        // Draws to `GameState.graphics` rather than to a passed `Graphics`, and draws nothing when
        // no animation is selected.
        if (this.animIndex >= 0) {
            this.sprites.drawFrame(GameState.graphics, this.animIndex, this.frame, this.posX, this.posY, this.flags, 0, 0);
        }
    }

    public void run() {
    }

    static void validatePairs() {
        for (int i = 0; i < pairCount; ++i) {
        }

    }

    static void noop() {
    }

    /**
     * loadLayer, resetLayer and drawLayers do nothing until this has run. Tiles are fixed at 12 by
     * 12 pixels.
     */
    static void initLayers(final int viewWidth, final int viewHeight, final int reservedX, final int reservedY) {
        // `tileInfo[0]` and [1] hold the view size, and [2] and [5] the tile width and height of
        // 12.
        tileInfo = new int[8];
        layerState = new int[maxLayers][15];
        layerData = new byte[maxLayers][2][];
        layerImages = new Image[maxLayers][1];
        layerGraphics = new Graphics[maxLayers][1];
        layerSets = new AnimSet[maxLayers];
        tileInfo[0] = viewWidth;
        tileInfo[1] = viewHeight;
        tileInfo[2] = 12;
        tileInfo[4] = 0;
        tileInfo[5] = 12;
        tileInfo[7] = 0;
        initialized = true;
    }

    private static final boolean hasFlag(final int layer, final int mask) {
        return (layerState[layer][14] & mask) != 0;
    }

    private static final void setFlag(final int layer, final int mask, final boolean enabled) {
        if (enabled) {
            layerState[layer][14] |= mask;
        } else {
            layerState[layer][14] &= ~mask;
        }

    }

    static void loadLayer(final int layer, final byte[] header, final byte[] tiles, final byte[] tileFlags, final AnimSet animSet, final boolean unusedFlag, final int unusedX, final int unusedY, final int unusedMode) {
        // The layer argument is not read: the target is fixed at 1, and wrapping, orientation and
        // buffer choice come from the locals below. The header gives the column count at byte 0
        // and the row count at byte 2, read through `GameState.readShort`.
        int wrapY = 0;
        int wrapX = 0;
        int orientation = 16;
        int bufferSource = 1;
        int target = 1;
        if (initialized) {
            // Clears slot 1 but keeps its buffer image, so the image can be reused if its size
            // still matches.
            resetLayer(target, false);
            layerData[target][0] = tiles;
            layerData[target][1] = tileFlags;
            layerState[target][2] = GameState.readShort(header, 0);
            layerState[target][3] = GameState.readShort(header, 2);
            layerState[target][4] = layerState[target][2] * tileInfo[2];
            layerState[target][5] = layerState[target][3] * tileInfo[5];
            layerSets[target] = animSet;
            if (bufferSource > -1) {
                try {
                    int remX = tileInfo[0] % tileInfo[2];
                    // The buffer is the view rounded down to whole tiles, plus one tile, plus one
                    // more when the view is not a whole number of tiles. A view 240 wide gives
                    // 252, and one 250 wide gives 240 + 24 = 264. The spare tile holds a partly
                    // scrolled tile.
                    layerState[target][6] = tileInfo[0] - remX + (1 + (remX != 0 ? 1 : 0)) * tileInfo[2];
                    int remY = tileInfo[1] % tileInfo[5];
                    layerState[target][7] = tileInfo[1] - remY + (1 + (remY != 0 ? 1 : 0)) * tileInfo[5];
                    if (bufferSource == target) {
                        // The existing image is reused when it already has the needed size.
                        boolean needsImage = layerImages[target][0] == null || layerImages[target][0].getWidth() != layerState[target][6] || layerImages[target][0].getHeight() != layerState[target][7];
                        if (needsImage) {
                            layerImages[target][0] = Image.createImage(layerState[target][6], layerState[target][7]);
                            layerGraphics[target][0] = layerImages[target][0].getGraphics();
                        }
                    } else {
                        layerImages[target][0] = layerImages[bufferSource][0];
                        layerGraphics[target][0] = layerGraphics[bufferSource][0];
                    }

                    // Set only once the image is ready. If `createImage` throws, flag 4 stays
                    // clear and `drawLayers` draws tiles directly.
                    setFlag(target, 4, true);
                } catch (final Exception e) {
                }
            }

            // A cached range of -1 means the buffer holds no tiles, so the first `drawLayers` call
            // paints the whole buffer.
            layerState[target][8] = -1;
            layerState[target][9] = -1;
            layerState[target][10] = -1;
            layerState[target][11] = -1;
            layerState[target][0] = 1;
            layerState[target][1] = 1;
            layerState[target][12] = 0;
            layerState[target][13] = 0;
            // With the local values set above, the wrap flags 1 and 2 and the orientation flag 8
            // all end up cleared.
            setFlag(target, 1, wrapX == 1);
            setFlag(target, 2, wrapY == 1);
            setFlag(target, 8, orientation == 32);
        }

    }

    static void clearLayer(final int layer) {
        // Unlike a reload, this also drops the buffer image.
        resetLayer(layer, true);
    }

    /**
     * The zeroed state clears both visible fields, so the layer is not drawn until loadLayer sets
     * them again. With dropImage the buffer image is dropped too.
     */
    private static void resetLayer(final int layer, final boolean dropImage) {
        if (initialized) {
            layerState[layer] = new int[15];
            if (dropImage) {
                layerImages[layer] = new Image[1];
                layerGraphics[layer] = new Graphics[1];
            }

            layerData[layer] = new byte[2][];
            layerSets[layer] = null;
        }

    }

    static void drawLayers(final Graphics graphics, final int layer) {
        // Layer -1 draws all four slots in order 0 to 3 by recursion. The clip is saved first
        // because `drawClipped` changes it.
        if (initialized) {
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            boolean hasGraphics = graphics != null;
            if (hasGraphics) {
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
            }

            int viewWidth = tileInfo[0];
            int viewHeight = tileInfo[1];
            if (layer == -1) {
                for (int i = 0; i < maxLayers; ++i) {
                    drawLayers(graphics, i);
                }

            } else if (layerState[layer][0] == 1 && layerState[layer][1] == 1) {
                int scrollX = layerState[layer][12];
                int scrollY = layerState[layer][13];
                if (hasFlag(layer, 4)) {
                    int adjustedX = scrollX;
                    int adjustedY = scrollY;
                    // Java division truncates toward zero, so stepping back one tile before
                    // dividing reaches the tile left of the view for a negative scroll. For
                    // example, scrollX = -5 becomes -17 / 12 = -1.
                    if (scrollX < 0) {
                        adjustedX -= tileInfo[2];
                    }

                    if (scrollY < 0) {
                        adjustedY -= tileInfo[5];
                    }

                    int firstCol = adjustedX / tileInfo[2];
                    int firstRow = adjustedY / tileInfo[5];
                    // The range spans as many tiles as fit in the buffer, which is one or two more
                    // than the view.
                    int lastCol = firstCol + layerState[layer][6] / tileInfo[2] - 1;
                    int lastRow = firstRow + layerState[layer][7] / tileInfo[5] - 1;
                    int from;
                    int to;
                    // redraw only the columns that entered the buffer
                    if (layerState[layer][8] != firstCol || layerState[layer][10] != lastCol) {
                        // When scrolling right, an old range wholly left of the new one redraws
                        // every column; otherwise only the columns after the old last one are
                        // drawn. Cached 0..20 moving to 1..21 gives from = to = 21, which is one
                        // column, since `drawTiles` draws count + 1.
                        if (layerState[layer][8] < firstCol || layerState[layer][10] < lastCol) {
                            if (layerState[layer][10] < firstCol) {
                                from = firstCol;
                                to = lastCol;
                            } else {
                                from = layerState[layer][10] + 1;
                                to = lastCol;
                            }
                        } else if (layerState[layer][8] > lastCol) {
                            from = firstCol;
                            to = lastCol;
                        } else {
                            from = firstCol;
                            to = layerState[layer][8] - 1;
                        }

                        // New columns are drawn over the full new row range before the rows are
                        // handled.
                        drawTiles(layerGraphics[layer][0], layer, from, firstRow, to - from, lastRow - firstRow, 0, 0);
                        layerState[layer][8] = firstCol;
                        layerState[layer][10] = lastCol;
                    }

                    // redraw only the rows that entered the buffer
                    if (layerState[layer][9] != firstRow || layerState[layer][11] != lastRow) {
                        // Rows follow the same rules, drawn across the full new column range.
                        if (layerState[layer][9] < firstRow || layerState[layer][11] < lastRow) {
                            if (layerState[layer][11] < firstRow) {
                                from = firstRow;
                                to = lastRow;
                            } else {
                                from = layerState[layer][11] + 1;
                                to = lastRow;
                            }
                        } else if (layerState[layer][9] > lastRow) {
                            from = firstRow;
                            to = lastRow;
                        } else {
                            from = firstRow;
                            to = layerState[layer][9] - 1;
                        }

                        drawTiles(layerGraphics[layer][0], layer, firstCol, from, lastCol - firstCol, to - from, 0, 0);
                        layerState[layer][9] = firstRow;
                        layerState[layer][11] = lastRow;
                    }

                    if (hasGraphics) {
                        // Adding the buffer size makes the scroll non-negative, so the modulo
                        // below gives a position inside the buffer.
                        for (; scrollX < 0; scrollX += layerState[layer][6]) {
                        }

                        for (; scrollY < 0; scrollY += layerState[layer][7]) {
                        }

                        int srcX = scrollX % layerState[layer][6];
                        int srcY = scrollY % layerState[layer][7];
                        int endX = (scrollX + viewWidth) % layerState[layer][6];
                        int endY = (scrollY + viewHeight) % layerState[layer][7];
                        // `endX > srcX` means the view does not cross the buffer's right edge.
                        // With a buffer of 252, a view of 240 and scrollX 100: srcX is 100 and
                        // endX is 340 % 252 = 88. The left piece is then 152 wide from x 100, and
                        // the right piece 88 wide from x 0, placed at 152.
                        if (endX > srcX) {
                            if (endY > srcY) {
                                drawClipped(graphics, layer, srcX, srcY, viewWidth, viewHeight, 0, 0);
                            } else {
                                drawClipped(graphics, layer, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                                drawClipped(graphics, layer, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
                            }
                        } else if (endY > srcY) {
                            drawClipped(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
                            drawClipped(graphics, layer, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
                        } else {
                            // Both axes wrap, so the view is assembled from four corner pieces.
                            drawClipped(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
                            drawClipped(graphics, layer, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
                            drawClipped(graphics, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
                            drawClipped(graphics, layer, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
                        }
                    }
                } else {
                    // Without a buffer, the visible tiles are drawn straight to graphics on every
                    // call. The offsets align the first tile: scrollX 30 gives startCol 2 and
                    // offset 24 - 30 = -6.
                    int adjustedX = scrollX;
                    int adjustedY = scrollY;
                    if (scrollX < 0) {
                        adjustedX -= tileInfo[2];
                    }

                    if (scrollY < 0) {
                        adjustedY -= tileInfo[5];
                    }

                    int startCol = adjustedX / tileInfo[2];
                    int startRow = adjustedY / tileInfo[5];
                    int colCount;
                    // The count is the view divided by the tile size, rounded up. Since
                    // `drawTiles` draws count + 1, the extra tile covers the partial tile at the
                    // scroll offset.
                    if ((colCount = viewWidth / tileInfo[2]) * tileInfo[2] < viewWidth) {
                        ++colCount;
                    }

                    int rowCount;
                    if ((rowCount = viewHeight / tileInfo[5]) * tileInfo[5] < viewHeight) {
                        ++rowCount;
                    }

                    drawTiles(graphics, layer, startCol, startRow, colCount, rowCount, startCol * tileInfo[2] - scrollX, startRow * tileInfo[5] - scrollY);
                }

                if (hasGraphics) {
                    // Restores the caller's clip, which `drawClipped` replaced.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }

            }
        }
    }

    private static void drawClipped(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        // Clips to the destination rectangle, then draws the whole buffer shifted so that srcX,
        // srcY lands at destX, destY. The clip hides the rest of the buffer.
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(layerImages[layer][0], destX - srcX, destY - srcY, 0);
    }

    private static void drawTiles(final Graphics graphics, final int layer, int col, int row, int colCount, int rowCount, final int offsetX, final int offsetY) {
        // `colCount` and `rowCount` are one less than the number of tiles drawn.
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int cols = layerState[layer][2];
        int rows = layerState[layer][3];
        byte[] tiles = layerData[layer][0];
        byte[] tileFlags = layerData[layer][1];
        int tileWidth = tileInfo[2];
        int tileHeight = tileInfo[5];
        int startX;
        int y;
        if (buffered) {
            // In buffered mode, positions are taken modulo the buffer size so each tile has a
            // fixed slot in the ring buffer. With 12-pixel tiles and a 252 buffer, column 22 lands
            // at 264 % 252 = 12.
            startX = (col * tileInfo[2] % layerState[layer][6]) + offsetX;
            y = (row * tileInfo[5] % layerState[layer][7]) + offsetY;
            if (startX < 0) {
                startX += layerState[layer][6];
            }

            if (y < 0) {
                y += layerState[layer][7];
            }
        } else {
            startX = offsetX;
            y = offsetY;
        }

        // With wrapping, the start column is mapped into 0..cols-1. Without it, the range is
        // trimmed to the map, so a start of -2 with count 20 becomes 0 with count 18.
        if (wrapX) {
            for (; col < 0; col += cols) {
            }

            for (; col >= cols; col -= cols) {
            }
        } else {
            if (col < 0) {
                colCount += col;
                col = 0;
            }

            // Capping `colCount` at cols - col still leaves one extra step, which the inner loop's
            // break at the right edge stops.
            if (col + colCount >= cols) {
                colCount = cols - col;
            }
        }

        if (wrapY) {
            for (; row < 0; row += rows) {
            }

            for (; row >= rows; row -= rows) {
            }
        } else {
            if (row < 0) {
                rowCount += row;
                row = 0;
            }

            // Returns when the start row equals the row count. A start past the end leaves
            // `rowCount` negative, so the loop below returns at once.
            if (row + rowCount >= rows && (rowCount = rows - row) == 0) {
                return;
            }
        }

        // both loops run count + 1 times
        while (true) {
            if (rowCount-- < 0) {
                return;
            }

            int x = startX;
            int colsLeft = colCount;
            int currentCol = col;
            while (true) {
                if (colsLeft-- < 0) {
                    break;
                }

                int index;
                int tile;
                // Indices past the tile array and tile value 255 are skipped, leaving that slot as
                // it was.
                if ((index = currentCol + row * cols) < tiles.length && (tile = tiles[index] & 255) != 255) {
                    int tileFlag;
                    if (tileFlags == null) {
                        tileFlag = 0;
                    } else {
                        tileFlag = tileFlags[index] & 255;
                    }

                    // Render mode 0 passes the tile's flags straight through. Other modes move the
                    // draw point by one tile width or height when flag bit 1 or 2 is set, then
                    // call `drawTileShifted`.
                    if (layerSets[layer].getRenderMode() == 0) {
                        layerSets[layer].drawTile(graphics, tile, x, y, tileFlag);
                    } else {
                        int drawX = x;
                        int drawY = y;
                        if ((tileFlag & 1) != 0) {
                            drawX += tileInfo[2];
                        }

                        if ((tileFlag & 2) != 0) {
                            drawY += tileInfo[5];
                        }

                        layerSets[layer].drawTileShifted(graphics, tile, drawX, drawY, tileFlag);
                    }
                }

                // Without `wrapX` the row stops at the map's right edge; with it, the column
                // returns to 0.
                if (++currentCol >= cols) {
                    if (!wrapX) {
                        break;
                    }

                    currentCol = 0;
                }

                x += tileWidth;
                // In buffered mode, x wraps to 0 at the buffer edge, which matches the modulo used
                // for the start position.
                if (buffered && x >= layerState[layer][6]) {
                    x = 0;
                }
            }

            // Without `wrapY` drawing ends at the bottom row; with it, the row returns to 0 and y
            // wraps like x.
            if (++row >= rows) {
                if (!wrapY) {
                    return;
                }

                row = 0;
            }

            y += tileHeight;
            if (buffered && y >= layerState[layer][7]) {
                y = 0;
            }
        }
    }

    static final void setLayerOffset(final int layer, final int x, final int y) {
        // Always writes slot 1; the layer argument is not read. With flag 8, y is measured from
        // the bottom: with height 600, view 320 and y 0, the stored value is 280. Without
        // wrapping, the value is clamped to 0..size - view. The upper check runs after the lower
        // one, so a layer 180 wide in a 240 view gets -60.
        layerState[1][12] = x;
        layerState[1][13] = hasFlag(1, 8) ? layerState[1][5] - tileInfo[1] - y : y;
        if (!hasFlag(1, 1)) {
            if (layerState[1][12] < 0) {
                layerState[1][12] = 0;
            } else if (layerState[1][12] + tileInfo[0] > layerState[1][4]) {
                layerState[1][12] = layerState[1][4] - tileInfo[0];
            }
        }

        if (!hasFlag(1, 2)) {
            if (layerState[1][13] < 0) {
                layerState[1][13] = 0;
            } else if (layerState[1][13] + tileInfo[1] > layerState[1][5]) {
                layerState[1][13] = layerState[1][5] - tileInfo[1];
            }
        }

    }

    static final int getLayerOffsetX(final int layer) {
        return layerState[1][12];
    }

    static final int getLayerOffsetY(final int layer) {
        // Undoes the flag 8 transform from `setLayerOffset`, so the caller gets back the y it set,
        // after clamping.
        return hasFlag(1, 8) ? layerState[1][5] - tileInfo[1] - layerState[1][13] : layerState[1][13];
    }

    static final int getLayerWidth(final int layer) {
        // The pixel width of slot 1, computed by `loadLayer` as columns times tile width.
        return layerState[1][4];
    }

    static final int getLayerHeight(final int layer) {
        return layerState[1][5];
    }
}

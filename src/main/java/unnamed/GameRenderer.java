/*
 * Draws a MIDP game screen from constant tables, sprite-sheet data and the live state held by
 * gameCanvas and unitState. At class load, the static initializers cut integer and byte tables out
 * of packedTables. initTables then reads source rectangles and anchor points from the parts sheet
 * into static arrays, and loadSprites loads the images those rectangles refer to. updateBuffers
 * prebuilds a full-screen back buffer and a ground strip. drawScreen then composes each frame from
 * backgrounds, unit pieces, the gauge, text and soft keys, using drawCursor and drawSelector for
 * the active piece. initTables and loadSprites must both run before drawScreen, because drawScreen
 * dereferences several of their arrays and sprites without null checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance draws for one gameCanvas and reads piece states from unitState. The tables and
 * sprites it draws with are static, so every instance shares them, and they are filled by the
 * static initializers, initTables and loadSprites.
 */
public final class GameRenderer {

    /**
     * Supplies piece state numbers: stateIndex for the active piece, stateValues per side (entry 2
     * in modes 15 and 17), and isActive per side, which reverses the slot draw order.
     */
    Sprite unitState;
    GameCanvas gameCanvas;
    /**
     * Scratch order in which drawScreen visits a unit's three cells. It is rewritten for every
     * unit and must hold at least three entries.
     */
    int[] slotOrder;
    /**
     * When false, drawScreen skips every unit piece, the cursor and the selector, but still draws
     * backgrounds, the gauge, text and soft keys.
     */
    boolean showOverlay;

    // The number tables that decodeInts and decodeBytes read: at each offset a length, then one char a value
    private static final String packedTables = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\10\0\1\2\3\10\11\12"
            + "\13\20\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\2\221\16\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\3\2\4\1\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\6\12\20\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\20\10\10\10\10\10\10\10\10\10\10\10\10"
            + "\10\10\10\10\2\211\211\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
            + "\0\0";
    /**
     * Every table below is cut from packedTables at a fixed offset. Changing the length of a run
     * in the string moves every later run, so the offsets must be changed with it.
     */
    public static final int[] offsetsX = decodeInts(111,
            packedTables);
    public static final int[] offsetsY = decodeInts(104,
            packedTables);
    public static final int[] frameIds = decodeInts(73,
            packedTables);
    /**
     * Indexed by gauge.cellIndex: the number of equal-width frames the gauge image is split into.
     */
    public static final int[] frameCounts = decodeInts(132,
            packedTables);
    /**
     * Indexed by gauge.cellIndex: how many gauge items drawScreen scans each frame; it must not
     * exceed the length of gauge.active.
     */
    public static final int[] maxItems = decodeInts(206,
            packedTables);
    public static int[] colorRanges = decodeInts(210,
            packedTables);

    public static int[][] shadowOffsets = {
            decodeInts(258,
                packedTables),
            decodeInts(251,
                    packedTables)};

    public static final boolean[] enabledFlags = {true, false, false};
    public static final int[] cellWidths = decodeInts(136,
            packedTables);
    public static final int[] cellHeights = decodeInts(202,
            packedTables);
    public static int[] styleFlags = decodeInts(87,
            packedTables);
    /**
     * fillColors, stripeColors and borderColors are indexed by
     * GameCanvas.paletteIndex[screenIndex] and paint the ground only when cachedBackground is
     * null; the length of the inner stripe array decides how many stripe rows are drawn.
     */
    public static int[] fillColors = {7755072, 16777215, 9011279};
    public static int[][] stripeColors = {
            {9073236, 8480330, 7755072},
            {15263976, 14211288, 16777215},
            {10066011, 9539669, 9011279}};
    public static final int[] borderColors = {9597276,
            12514043,
            7169075};
    public static final int[] itemX = decodeInts(157,
            packedTables);
    public static final int[] itemY = decodeInts(83,
            packedTables);
    public static final int[] itemWidths = decodeInts(107,
            packedTables);
    public static final int[] itemHeights = decodeInts(278,
            packedTables);
    public static final int[] scratchTable = decodeInts(36,
            packedTables);
    public static int[] auxTable = decodeInts(77,
            packedTables);
    public static int[] sizeTable2 = {1316552,
            1450305,
            4199212};
    public static int[] widthTable = {55705, 45875, 68150};
    public static int[] unitSpacing = {
    };
    public static int[] offsetTable = decodeInts(198,
            packedTables);
    public static int[] spacingTable = decodeInts(265,
            packedTables);
    /**
     * Indexed by the same palette index; fills the whole canvas before anything else in
     * drawScreen.
     */
    public static final int[] backgroundColors = {7708502, 2057596, 8421007};
    /**
     * Maps parts-sheet frames 0 to 7 and 21 to 28 to state slots in the piece, overlay and
     * position tables, so every entry must stay below 16.
     */
    private static int[] indexMap = decodeInts(40,
            packedTables);
    public static char[] emptyChars = {
    };

    /**
     * Indexed by piece state. Every piece is drawn shifted by 20 - halfWidths[state] left and 12 -
     * halfHeights[state] up; with halfWidths 14, for example, the piece moves 6 pixels left of the
     * cell x.
     */
    public static int[] halfWidths = decodeInts(227,
            packedTables);
    public static int[] halfHeights = decodeInts(49,
            packedTables);
    /**
     * Indexed by selector values 0 and 1 in drawSelector; unlike the other selector cases, these
     * offsets get no centering shift.
     */
    public static int[] typeOffsetX = decodeInts(244,
            packedTables);
    public static int[] typeOffsetY = decodeInts(66,
            packedTables);

    public static byte[] byteTable = decodeBytes(0,
            packedTables);

    /**
     * Row 0 holds x and row 1 holds y, indexed by piece state. initTables fills them from pieces 1
     * and 2 of sheet frames 21 to 28, and drawSelector picks alt when gameCanvas.variant is 2.
     */
    public static int[][] altPositions;
    public static int[][] primaryPositions;
    /**
     * anchorXs and anchorYs come from frames 29 and 30 and are indexed by facing; offsetXs and
     * offsetYs come from frames 31 and 32 and are indexed by selector 13 or 14.
     */
    public static int[] anchorXs;
    public static int[] anchorYs;
    public static int[] offsetXs;
    public static int[] offsetYs;
    /**
     * Set from piece 1 of state record 0 by loadStateTable.
     */
    public static int stateAnchorX;
    public static int stateAnchorY;

    /**
     * Two arrow variants from sheet frames 33 and 34 and two shadow variants from frames 35 and
     * 36, all as source rectangles in partsSprite.
     */
    public static int[] arrowSrcX;
    public static int[] arrowSrcY;
    public static int[] arrowWidths;
    public static int[] arrowHeights;
    public static int[] shadowSrcX;
    public static int[] shadowSrcY;
    public static int[] shadowWidths;
    public static int[] shadowHeights;

    /**
     * Piece and overlay rectangles are indexed by state (16 slots) and filled from sheet frames 0
     * to 7. Overlay rectangles are drawn from an overlaySprites image rather than partsSprite,
     * shifted by overlayOffsetX and overlayOffsetY.
     */
    public static int[] pieceSrcX;
    public static int[] pieceSrcY;
    public static int[] pieceWidths;
    public static int[] pieceHeights;
    public static int[] overlaySrcX;
    public static int[] overlaySrcY;
    public static int[] overlayWidths;
    public static int[] overlayHeights;
    public static int[] overlayOffsetX;
    public static int[] overlayOffsetY;
    /**
     * Indexed by gameCanvas.selector, 0 to 14. initTables fills slots 0 to 9 and 12 to 14 only, so
     * slots 10 and 11 keep zero.
     */
    public static int[] selectorSrcX;
    public static int[] selectorSrcY;
    public static int[] selectorWidths;
    public static int[] selectorHeights;
    /**
     * Filled by loadStateTable: the rectangles come from record 1 and the piece positions from
     * record 0.
     */
    public static int[] stateSrcX;
    public static int[] stateSrcY;
    public static int[] stateWidths;
    public static int[] stateHeights;
    public static int[] statePieceX;
    public static int[] statePieceY;

    /**
     * Created by loadSprites. drawScreen draws partsSprite and gaugeSprite without checking for
     * null, while the other sprites it uses are checked first.
     */
    public static Sprite partsSprite;
    public static Sprite selectorSprite;
    public static Sprite alternateSprite;
    /**
     * Indexed by a cell's overlayIndex - 1, so overlay values 1 to 3 each choose their own sprite
     * and 0 means no overlay.
     */
    public static Sprite[] overlaySprites;
    public static Sprite bottomSprite;
    public static Sprite bottomRightSprite;
    public static Sprite spareSprite;
    public static Sprite shadowSprite;
    public static Sprite gaugeSprite;
    public static Sprite overlayIcon;
    public static Sprite background;
    public static Sprite scrollBackground;
    public static Sprite groundSprite;
    public static Sprite titleSprite;
    public static Sprite markerSprite;
    public static Sprite panelSprite;
    public static Sprite frameSprite;
    public static Sprite borderSprite;
    public static Sprite headerIcon;
    /**
     * Built once by updateBuffers. Whether it exists decides if drawScreen draws the ground image
     * or paints plain stripes.
     */
    public static Image cachedBackground;

    // Tables decoded during class setup but not kept
    static {
        decodeInts(271, packedTables);
        decodeInts(289, packedTables);
        int[][] frameTables = {decodeInts(258,
                packedTables),
                decodeInts(282,
                packedTables), };
        decodeInts(140, packedTables);
        decodeInts(115, packedTables);
        decodeBytes(0, packedTables);
        int[] colorsA = {7258831, 543832, 10723247};
    }

    // The char at offset holds the length; every following char is one value, chars above 127 become negative
    public static byte[] decodeBytes(int offset, String packed) {
        char len = packed.charAt(offset);
        byte[] result = new byte[len];
        int val;
        int index = 0;
        // Step past the length char so the first value read is the one after it.
        offset++;
        while(index < len) {
            val = packed.charAt(offset++);
            // The byte cast keeps the sign for chars up to 255 (255 gives -128); a char of 256 or
            // more would give a value below -128, which the cast wraps around.
            result[index++] = (byte)(val > 127 ? 127 - val : val);
        }
        return result;
    }

    /**
     * Uses the same layout as decodeBytes. Chars 0 to 127 are kept, and a char c above 127 becomes
     * 127 - c, so 128 gives -1 and 130 gives -3. A zero length char gives an empty array, and an
     * offset outside the string throws StringIndexOutOfBoundsException.
     */
    public static int[] decodeInts(int offset, String packed) {
        int val;
        char len = packed.charAt(offset);
        int[] result = new int[len];
        int index = 0;
        offset++;
        while(index < len) {
            val = packed.charAt(offset++);
            result[index++] = val > 127 ? 127 - val : val;
        }
        return result;
    }

    /**
     * Prepares the static images drawScreen copies each frame. It may be called again to redraw
     * them, but it never resizes an image that already exists.
     */
    public final void updateBuffers() {
        // Created only once, at the canvas size of the first call.
        if (GameScreen.backBuffer == null) {
            GameScreen.backBuffer = Image.createImage(gameCanvas.getWidth(), gameCanvas.getHeight());
        }

        if (background != null && GameScreen.backBuffer != null) {
            int h = background.image.getHeight();
            int w = background.image.getWidth();
            // First pass: copies the whole background image, one row of tiles high, across the
            // buffer width at the top.
            drawTiled(GameScreen.backBuffer.getGraphics(), background, 0, 0, 0, 0, GameScreen.backBuffer.getWidth(), h, w, h, 0);
            // Second pass: repeats the bottom tenth of the image to fill the rest of the buffer.
            // For an image 100 high, source row 90 is tiled in strips 10 high from y = 100 down to
            // the buffer bottom.
            drawTiled(GameScreen.backBuffer.getGraphics(), background, 0, h / 10 * 9, 0, h, GameScreen.backBuffer.getWidth(), GameScreen.backBuffer.getHeight() - h, w, h / 10, 0);
        }
        // The ground strip is as wide as the canvas and as tall as the ground image, and is tiled
        // horizontally once.
        if (cachedBackground == null && groundSprite != null) {
            cachedBackground = Image.createImage(gameCanvas.getWidth(), groundSprite.image.getHeight());
        }
        if (groundSprite != null && cachedBackground != null) {
            drawTiled(cachedBackground.getGraphics(), groundSprite, 0, 0, 0, 0, cachedBackground.getWidth(), cachedBackground.getHeight(), groundSprite.image.getWidth(), groundSprite.image.getHeight(), 0);
        }
    }

    // Fills the area by repeating the tile, cutting the last row and column short
    public static void drawTiled(Graphics g, Sprite sprite, int srcX, int srcY, int dstX, int dstY, int width, int height, int tileWidth, int tileHeight, int flags) {
        // tileWidth and tileHeight must be positive, or these divisions throw ArithmeticException.
        // For a width of 100 and a tile of 30, there are 3 full columns and a last column 10 wide.
        int rows = height / tileHeight;
        int lastRowHeight = height % tileHeight;
        int columns = width / tileWidth;
        int lastColumnWidth = width % tileWidth;

        int i, j;

        for(i = 0; i < rows; ++i) {
            for(j = 0; j < columns; ++j) {
                sprite.draw(g, srcX, srcY, dstX + j * tileWidth, dstY, tileWidth, tileHeight);
            }

            if(lastColumnWidth > 0) {
                sprite.draw(g, srcX, srcY, dstX + columns * tileWidth, dstY, lastColumnWidth, tileHeight);
            }

            // dstY is the parameter copy, so advancing it here only moves the next row down.
            dstY += tileHeight;
        }

        // The leftover row is drawn with the same column split but cut to lastRowHeight.
        if(lastRowHeight > 0) {
            for(j = 0; j < columns; ++j) {
                sprite.draw(g, srcX, srcY, dstX + j * tileWidth, dstY, tileWidth, lastRowHeight);
            }

            if(lastColumnWidth > 0) {
                sprite.draw(g, srcX, srcY, dstX + columns * tileWidth, dstY, lastColumnWidth, lastRowHeight);
            }
        }
    }

    /**
     * Reads one frame record of the sheet's data and stores the piece positions (record 0) or
     * piece rectangles (other records) into the state tables. It expects those tables to be
     * allocated by initTables.
     */
    private static int loadStateTable(Sprite sheet, int record, int reserved) {
        short[] data = sheet.getData();
        // Frame records are 7 shorts each, after 3 leading shorts. Fields 5 and 6 give the first
        // piece offset and the piece count, so record 1 starts at index 10.
        int i = 3 + (record * 7);
        int start = data[i+5];
        int count = data[i+6];
        int modules = Sprite.dataBase(data);

        for(i = 0; i < count; ++i) {
            // Each piece is 4 shorts: a module number, then x and y positions.
            int piece = start + (i << 2);
            // Each module is 5 shorts from the dataBase offset; fields 1 to 4 are the source x, y,
            // width and height.
            int module = modules + (data[piece + 0] * 5);
            int srcX = data[module + 1];
            int srcY = data[module + 2];
            int width = data[module + 3];
            int height = data[module + 4];
            int posX = data[piece + 1];
            int posY = data[piece + 2];
            // Record 0 keeps only positions: piece 1 becomes the anchor, and pieces 2 to 6 go to
            // statePieceX and statePieceY slots 0 to 4; piece 0 and any piece after 6 are ignored.
            if(record == 0) {
                switch (i) {
                    case 1:
                        stateAnchorX = posX;
                        stateAnchorY = posY;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        statePieceX[i - 2] = posX;
                        statePieceY[i - 2] = posY;
                        break;
                }
            } else {
                // Other records store piece i's rectangle at slot i, so a record with more than 5
                // pieces throws ArrayIndexOutOfBoundsException.
                stateWidths[i] = width;
                stateHeights[i] = height;
                stateSrcX[i] = srcX;
                stateSrcY[i] = srcY;
            }
        }
        return 0;
    }


    /**
     * Allocates every rectangle and position table and fills them from /parts.bin. It must run
     * before drawSelector, drawCursor or drawScreen, which index these arrays directly.
     */
    public static void initTables() {
        arrowSrcX = new int[2];
        arrowSrcY = new int[2];
        arrowWidths = new int[2];
        arrowHeights = new int[2];
        shadowSrcX = new int[2];
        shadowSrcY = new int[2];
        shadowWidths = new int[2];
        shadowHeights = new int[2];

        pieceSrcX = new int[16];
        pieceSrcY = new int[16];
        pieceWidths = new int[16];
        pieceHeights = new int[16];
        overlaySrcX = new int[16];
        overlaySrcY = new int[16];
        overlayWidths = new int[16];
        overlayHeights = new int[16];
        overlayOffsetX = new int[16];
        overlayOffsetY = new int[16];
        selectorSrcX = new int[15];
        selectorSrcY = new int[15];
        selectorWidths = new int[15];
        selectorHeights = new int[15];
        altPositions = new int[2][16];
        primaryPositions = new int[2][16];
        anchorXs = new int[2];
        anchorYs = new int[2];
        offsetXs = new int[2];
        offsetYs = new int[2];
        stateSrcX = new int[5];
        stateSrcY = new int[5];
        stateWidths = new int[5];
        stateHeights = new int[5];
        statePieceX = new int[5];
        statePieceY = new int[5];

        Sprite sheet = Sprite.create("/parts.png", "/parts.bin", null);

        int i, j, k;
        short[] data;
        int frame, start, count, modules;
        int srcX, srcY, width, height, posX, posY;

        // Frames are grouped by number: 0 to 7 give pieces and overlays, 8 to 20 selectors, 21 to
        // 28 selector positions, 29 and 30 anchors, 31 and 32 offsets, 33 and 34 arrows, and 35
        // and 36 shadows.
        for(i = 0; i < 37; ++i) {
            data = sheet.getData();
            frame = 3 + (i * 7);
            start = data[frame + 5];
            count = data[frame + 6];
            modules = Sprite.dataBase(data);

            for(j = 0; j < count; ++j) {
                int piece = start + (j << 2);
                int module = modules + (data[piece + 0] * 5);
                srcX = data[module + 1];
                srcY = data[module + 2];
                width = data[module + 3];
                height = data[module + 4];
                posX = data[piece + 1];
                posY = data[piece + 2];
                // Piece 0 gives the piece rectangle and piece 1 gives the overlay rectangle with
                // its offset, both stored at the slot indexMap gives.
                if(i < 8) {
                    k = indexMap[i];
                    if(j == 0) {
                        pieceSrcX[k] = srcX;
                        pieceSrcY[k] = srcY;
                        pieceWidths[k] = width;
                        pieceHeights[k] = height;
                    }
                    if(j == 1) {
                        overlaySrcX[k] = srcX;
                        overlaySrcY[k] = srcY;
                        overlayWidths[k] = width;
                        overlayHeights[k] = height;
                        overlayOffsetX[k] = posX;
                        overlayOffsetY[k] = posY;
                    }
                } else if(i >= 21) {
                    if(i < 29) {
                        // Subtracting 8 and 13 maps frames 21 to 28 onto indexMap entries 0 to 7,
                        // the same slots as frames 0 to 7.
                        k = indexMap[i - 8 - 13];
                        if(j == 1) {
                            altPositions[0][k] = posX;
                            altPositions[1][k] = posY;
                        }
                        if(j == 2) {
                            primaryPositions[0][k] = posX;
                            primaryPositions[1][k] = posY;
                        }
                    } else if(i >= 31) {
                        if (i >= 33) {
                            if(i >= 35) {
                                // Frames 35 and 36 become shadow slots 0 and 1. The rectangle is
                                // written for every piece, so the frame's last piece is the one
                                // kept.
                                shadowSrcX[k = i - 8 - 13 - 8 - 6] = srcX;
                                shadowSrcY[k] = srcY;
                                shadowWidths[k] = width;
                                shadowHeights[k] = height;
                            } else {
                                // Frames 33 and 34 become arrow slots 0 and 1; as with shadows,
                                // the last piece wins.
                                arrowSrcX[k = i - 8 - 13 - 8 - 4] = srcX;
                                arrowSrcY[k] = srcY;
                                arrowWidths[k] = width;
                                arrowHeights[k] = height;
                            }
                        } else if(j == 1) {
                            // Frames 31 and 32 store piece 1's position as offset slots 0 and 1.
                            offsetXs[k = i - 8 - 13 - 8 - 2] = posX;
                            offsetYs[k] = posY;
                        }
                    } else if(j == 1) {
                        // Frames 29 and 30 store piece 1's position as anchor slots 0 and 1.
                        anchorXs[k = i - 8 - 13 - 8] = posX;
                        anchorYs[k] = posY;
                    }
                } else {
                    // Frames 8 to 17 give selector slots 0 to 9, and frames 18 to 20 skip ahead to
                    // slots 12 to 14 (frame 18: k = 10 + 2 = 12). Every piece overwrites the slot,
                    // so the last piece wins.
                    k = i - 8;
                    if(k > 9)
                        k += 2;
                    selectorSrcX[k] = srcX;
                    selectorSrcY[k] = srcY;
                    selectorWidths[k] = width;
                    selectorHeights[k] = height;
                }
            }
        }

        try {
            // A second sheet supplies the state records. If creating it or reading a record
            // throws, the exception is caught and the state arrays keep their zero values.
            sheet = Sprite.create("/parts.png", "/parts.bin", null);
            loadStateTable(sheet, 0, 0);
            loadStateTable(sheet, 1, 0);
        } catch (Exception ex) {
        }

        // Requests a collection once the local sheets are no longer needed.
        System.gc();
    }

    // Loads the art that drawScreen and updateBuffers draw
    public static void loadSprites() {
        // Each sprite is created from an image alone, with no data file. items.png is loaded three
        // times, giving three separate overlay sprites, and selector.png and softkey.png are each
        // loaded twice.
        background = Sprite.create("/background.png", null, null);
        scrollBackground = Sprite.create("/strip.png", null, null);
        groundSprite = Sprite.create("/ground.png", null, null);
        overlayIcon = Sprite.create("/icon.png", null, null);
        partsSprite = Sprite.create("/parts.png", null, null);
        selectorSprite = Sprite.create("/selector.png", null, null);
        alternateSprite = Sprite.create("/selector.png", null, null);
        overlaySprites = new Sprite[3];
        for (int i = 0; i < 3; ++i) {
            overlaySprites[i] = Sprite.create("/items.png", null, null);
        }
        gaugeSprite = Sprite.create("/gauge.png", null, null);
        headerIcon = Sprite.create("/header.png", null, null);
        bottomSprite = Sprite.create("/softkey.png", null, null);
        bottomRightSprite = Sprite.create("/softkey.png", null, null);
    }

    /**
     * Draws the selector rectangle for gameCanvas.selector, placed relative to the active cell or
     * unit position, with an offset chosen by selector group and piece state.
     */
    private void drawSelector(Graphics g) {
        Sprite sprite;

        sprite = selectorSprite;
        // The alternate sprite replaces the normal one only when the canvas reports the alternate
        // state and that sprite is loaded; the null check below tests selectorSprite only.
        if (gameCanvas.isAlternate() && alternateSprite != null) {
            sprite = alternateSprite;
        }
        if (selectorSprite != null) {
            int dx = 0;
            int dy = 0;
            int yOffset = 0;
            int xOffset = 0;
            int mode = gameCanvas.mode;

            int stateIdx;
            // Modes 15 and 17 take the piece state from stateValues[2]; every other mode uses the
            // active stateIndex.
            if (mode != 15 && mode != 17) {
                stateIdx = unitState.stateIndex;
            } else {
                stateIdx = unitState.stateValues[2];
            }
            int facing;
            // State 3 selects anchor slot 0; every other state selects slot 1.
            if (stateIdx != 3) {
                facing = 1;
            } else {
                facing = 0;
            }

            // Selectors 0 and 1 use type offsets with no centering. Selectors 2 to 14 use the
            // centering shift plus a per-group position. Any other value leaves all offsets at 0,
            // but the selector tables hold 15 entries, so such a value throws at the draw.
            switch (gameCanvas.selector) {
                case 0:
                case 1:
                    dx = typeOffsetX[gameCanvas.selector];
                    dy = typeOffsetY[gameCanvas.selector];
                    break;
                case 2:
                case 3:
                    dx = anchorXs[facing];
                    dy = anchorYs[facing];
                    xOffset = 20 - halfWidths[stateIdx];
                    yOffset = 12 - halfHeights[stateIdx];
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    xOffset = 20 - halfWidths[stateIdx];
                    yOffset = 12 - halfHeights[stateIdx];
                    if (gameCanvas.variant != 2) {
                        dx = primaryPositions[0][stateIdx];
                        dy = primaryPositions[1][stateIdx];
                    } else {
                        dx = altPositions[0][stateIdx];
                        dy = altPositions[1][stateIdx];
                    }
                    break;
                case 13:
                case 14:
                    xOffset = 20 - halfWidths[stateIdx];
                    yOffset = 12 - halfHeights[stateIdx];
                    if (gameCanvas.selector == 13) {
                        dx = offsetXs[0];
                        dy = offsetYs[0];
                    } else {
                        dx = offsetXs[1];
                        dy = offsetYs[1];
                    }
                    break;
            }

            // Modes 8, 12 and 13 place the selector at the board's active cell; the other modes
            // place it at the unit position gameCanvas keeps.
            if (mode == 8 || mode == 13 || mode == 12)
                sprite.draw(g, selectorSrcX[gameCanvas.selector], selectorSrcY[gameCanvas.selector],
                        gameCanvas.board.cell.x - xOffset + dx,
                        gameCanvas.board.cell.y - yOffset + dy,
                        selectorWidths[gameCanvas.selector],
                        selectorHeights[gameCanvas.selector]);
            else
                sprite.draw(g, selectorSrcX[gameCanvas.selector], selectorSrcY[gameCanvas.selector],
                        gameCanvas.unitX - xOffset + dx,
                        gameCanvas.unitY - yOffset + dy,
                        selectorWidths[gameCanvas.selector],
                        selectorHeights[gameCanvas.selector]);
        }
    }

    /**
     * Draws the piece being placed at the board's active cell: first its shadow, then the piece,
     * then any overlay.
     */
    private final void drawCursor(Graphics g) {
        int slot = gameCanvas.board.slot;
        int state;

        int mode = gameCanvas.mode;
        if (mode != 15 && mode != 17) {
            // Outside modes 15 and 17, the state comes from the side given by board.slot.
            state = unitState.stateValues[slot];
        } else {
            state = unitState.stateValues[2];
        }
        int xOffset = 20 - halfWidths[state];
        int yOffset = 12 - halfHeights[state];
        if (mode != 17) {
            if (mode != 15) {
                // baseY is shifted right 16 bits to get whole pixels, and each step between
                // ownerId - 1 and slot raises the shadow 9 pixels; for example, ownerId 2 and slot
                // 0 give -9.
                int posY = (gameCanvas.slotData[slot][gameCanvas.board.cellIndex].baseY >> 16) + (-9 * (gameCanvas.board.ownerId - 1 - slot));
                // State 3 uses shadow variant 1, matching the facing rule in drawSelector.
                if (state == 3) {
                    partsSprite.draw(g, shadowSrcX[1], shadowSrcY[1], gameCanvas.board.cell.x - xOffset, posY - yOffset,
                            shadowWidths[1], shadowHeights[1]);
                } else {
                    partsSprite.draw(g, shadowSrcX[0], shadowSrcY[0], gameCanvas.board.cell.x - xOffset, posY - yOffset,
                            shadowWidths[0], shadowHeights[0]);
                }
            }
        }

        // The piece is drawn after the shadow so it appears on top of it.
        partsSprite.draw(g, pieceSrcX[state], pieceSrcY[state],
                gameCanvas.board.cell.x - xOffset, gameCanvas.board.cell.y - yOffset,
                pieceWidths[state], pieceHeights[state]);

        int srcX, srcY, srcW, srcH, dx, dy;

        // A zero overlayIndex means no overlay; otherwise the overlay rectangle for this state is
        // drawn from the matching overlay sprite, shifted by its offset.
        if (gameCanvas.board.cell.overlayIndex != 0) {
            srcX = overlaySrcX[state];
            srcY = overlaySrcY[state];
            srcW = overlayWidths[state];
            srcH = overlayHeights[state];
            dx = overlayOffsetX[state];
            dy = overlayOffsetY[state];
            Sprite tileSprite;
            if ((tileSprite = overlaySprites[gameCanvas.board.cell.overlayIndex - 1]) != null) {
                tileSprite.draw(g, srcX, srcY, gameCanvas.board.cell.x - xOffset + dx,
                        gameCanvas.board.cell.y - yOffset + dy, srcW, srcH);
            }
        }
    }

    /**
     * Composes a frame only when getScreenState is 1. It draws backgrounds first, then units,
     * cursor and selector, then the gauge and text, then the soft keys, dialog and panel; later
     * items cover earlier ones. The footer is drawn in every state.
     */
    final void drawScreen(Graphics g) {
        int screenState = gameCanvas.getScreenState();
        int mode = gameCanvas.mode;

        switch (screenState) {
            case 1: {
                g.setColor(backgroundColors[GameCanvas.paletteIndex[gameCanvas.screenIndex]]);
                g.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                // The clip limits everything drawn after it to the band from clipY, clipHeight
                // tall.
                g.setClip(0, gameCanvas.clipY, gameCanvas.getWidth(), gameCanvas.clipHeight);
                if (GameScreen.backBuffer != null) {
                    g.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (scrollBackground != null) {
                    // gauge.ownerId acts as the strip's horizontal shift. The strip is tiled from
                    // that x across the canvas width, and the gap it leaves is filled below.
                    int scrollX = gameCanvas.gauge.ownerId;
                    drawTiled(g, scrollBackground, 0, 0, scrollX, gameCanvas.gauge.scrollY, gameCanvas.getWidth(), scrollBackground.image.getHeight(), scrollBackground.image.getWidth(), scrollBackground.image.getHeight(), 0);
                    // A positive shift leaves a gap at the left, filled with the strip's right
                    // end. For a 64-wide strip shifted by 5, source x 59 is drawn 5 wide at x 0. A
                    // shift of zero or less fills the same width at the right edge from the
                    // strip's left; at zero that width is 0.
                    if (scrollX > 0) {
                        scrollBackground.draw(g, scrollBackground.image.getWidth() - scrollX, 0, 0, gameCanvas.gauge.scrollY, scrollX, scrollBackground.image.getHeight());
                    } else {
                        int wrap = -scrollX;
                        scrollBackground.draw(g, 0, 0, 0 + gameCanvas.getWidth() - wrap, gameCanvas.gauge.scrollY, wrap, scrollBackground.image.getHeight());
                    }
                }
                if (cachedBackground == null) {
                    // The painted ground starts 9 pixels above board.stateIndex and is sized to a
                    // fixed 128 by 160 area.
                    int top = gameCanvas.board.stateIndex - 9;
                    g.setColor(fillColors[GameCanvas.paletteIndex[gameCanvas.screenIndex]]);
                    g.fillRect(0, top, 128, 160 - top);

                    int i;
                    for (i = 0; i < stripeColors[GameCanvas.paletteIndex[gameCanvas.screenIndex]].length; ++i) {
                        g.setColor(stripeColors[GameCanvas.paletteIndex[gameCanvas.screenIndex]][i]);
                        // Stripes occupy the rows right below top. With 3 stripe colours and top
                        // 100, they sit at rows 101 to 103, and the border lines then fall at 105
                        // and 112.
                        g.fillRect(0, top + i + 1, 128, 1);
                    }

                    g.setColor(borderColors[GameCanvas.paletteIndex[gameCanvas.screenIndex]]);
                    g.fillRect(0, top + i + 2, 128, 1);
                    g.fillRect(0, top + i + 9, 128, 1);
                } else {
                    // The prebuilt ground is centered horizontally on the canvas and vertically on
                    // board.stateIndex, the same point the icon is centered on.
                    g.drawImage(cachedBackground, gameCanvas.getWidth() >> 1, gameCanvas.board.stateIndex, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (overlayIcon != null) {
                    overlayIcon.draw(g, gameCanvas.getWidth() >> 1, gameCanvas.board.stateIndex, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (showOverlay) {
                    // The cursor is drawn once, at the first empty cell it belongs to
                    boolean cursorPending = gameCanvas.board.cell != null && mode != 7 && mode != 2 && mode != 19;

                    int unitCount = gameCanvas.board.unitCount;

                    // Units are drawn in index order, so later units cover earlier ones.
                    for (int unitIndex = 0; unitIndex < unitCount; ++unitIndex) {
                        // Even-numbered units read side 0's state and odd-numbered units side 1's.
                        int side = unitIndex & 1;
                        int baseState = this.unitState.stateValues[side];

                        for (int j = 0; j < 3; ++j) {
                            this.slotOrder[j] = j;
                        }

                        // For an inactive side, cells are visited in order 2, 1, 0 instead of 0,
                        // 1, 2, which changes which piece is drawn on top.
                        if (!this.unitState.isActive(side)) {
                            this.slotOrder[0] = 2;
                            this.slotOrder[2] = 0;
                        }

                        Sprite unit = gameCanvas.board.units[unitIndex];

                        for (int j = 0; j < 3; ++j) {
                            if (!unit.cells[this.slotOrder[j]].isEmpty()) {
                                int stateIdx;
                                // Only in mode 6 with phase 1 does the current player's selected
                                // slot show the active stateIndex; every other case uses the
                                // side's state.
                                if (gameCanvas.mode == 6) {
                                    if (gameCanvas.phase == 1) {
                                        if (unit.ownerId == gameCanvas.playerTurn) {
                                            if (gameCanvas.selectedSlot == this.slotOrder[j]) {
                                                stateIdx = unitState.stateIndex;
                                            } else {
                                                stateIdx = baseState;
                                            }
                                        } else {
                                            stateIdx = baseState;
                                        }
                                    } else {
                                        stateIdx = baseState;
                                    }
                                } else {
                                    stateIdx = baseState;
                                }

                                int anchorOffset = unit.anchorOffset;
                                int xOffset = 20 - halfWidths[stateIdx];
                                int yOffset = 12 - halfHeights[stateIdx];

                                partsSprite.draw(g, pieceSrcX[stateIdx], pieceSrcY[stateIdx], unit.cells[slotOrder[j]].x - xOffset + anchorOffset, unit.cells[slotOrder[j]].y - yOffset, pieceWidths[stateIdx], pieceHeights[stateIdx]);
                                if (unit.cells[this.slotOrder[j]].overlayIndex != 0) {
                                    int srcX = overlaySrcX[stateIdx];
                                    int srcY = overlaySrcY[stateIdx];
                                    int srcW = overlayWidths[stateIdx];
                                    int srcH = overlayHeights[stateIdx];
                                    int dx = overlayOffsetX[stateIdx];
                                    int dy = overlayOffsetY[stateIdx];
                                    Sprite sprite = overlaySprites[unit.cells[this.slotOrder[j]].overlayIndex - 1];
                                    if (sprite != null) {
                                        sprite.draw(g, srcX, srcY, unit.cells[slotOrder[j]].x - xOffset + anchorOffset + dx, unit.cells[this.slotOrder[j]].y - yOffset + dy, srcW, srcH);
                                    }
                                }

                                // In modes 3 and 16, the current player's selected piece gets an
                                // arrow. States whose remainder mod 16 is 11 use variant 0,
                                // shifted 1 left and 1 lower than variant 1.
                                if ((mode == 3 || mode == 16) && unit.ownerId == gameCanvas.playerTurn && gameCanvas.selectedSlot == this.slotOrder[j]) {
                                    int arrowDx = 0;
                                    int arrow = 1;
                                    int arrowDy = 4;
                                    if (baseState % 16 == 11) {
                                        arrow = 0;
                                        arrowDx = -1;
                                        arrowDy = 5;
                                    }

                                    partsSprite.draw(g, arrowSrcX[arrow], arrowSrcY[arrow], unit.cells[this.slotOrder[j]].x - (20 - arrowDx) + anchorOffset, unit.cells[this.slotOrder[j]].y - (12 - arrowDy), arrowWidths[arrow], arrowHeights[arrow]);
                                }

                                // The selector follows the current player's selected piece only in
                                // the modes listed; every other mode draws no selector here.
                                boolean showSelector = false;
                                if (unit.ownerId == gameCanvas.playerTurn && this.gameCanvas.selectedSlot == this.slotOrder[j]) {
                                    switch (mode) {
                                        case 3:
                                        case 6:
                                        case 8:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 16:
                                        case 20:
                                            showSelector = true;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                if (showSelector) {
                                    drawSelector(g);
                                }
                            } else if (cursorPending && (gameCanvas.board.ownerId == unitIndex && gameCanvas.board.cellIndex == this.slotOrder[j] && mode != 15 || unitIndex == gameCanvas.playerTurn && this.gameCanvas.selectedSlot == this.slotOrder[j] && (mode == 15 && gameCanvas.step == 0 || mode == 17 && gameCanvas.party[gameCanvas.selectedIndex].kind != 9))) {
                                this.drawCursor(g);
                                // Modes 15, 17 and 9 draw the cursor without a selector.
                                if (mode != 15 && mode != 17 && mode != 9) {
                                    this.drawSelector(g);
                                }

                                cursorPending = false;
                            }
                        }
                    }

                    // If no cell took the cursor and board.ownerId is one past the last unit, or
                    // the mode is 15, the cursor is drawn after all units, on top of them.
                    if (cursorPending && (gameCanvas.board.ownerId == gameCanvas.board.unitCount || mode == 15)) {
                        this.drawCursor(g);
                        if (mode != 15 && mode != 17 && mode != 9) {
                            this.drawSelector(g);
                        }
                    }
                }

                Sprite gauge = gameCanvas.gauge;
                Sprite sprite = gaugeSprite;
                int spriteHeight = sprite.image.getHeight();
                // This colour is used only by the line items drawn for gauge cellIndex 2 and
                // above.
                g.setColor(12170174);

                // Only items flagged active are drawn, each centered on its x (values row 1) and y
                // (values row 2).
                for (int j = 0; j < maxItems[gauge.cellIndex]; ++j) {
                    if (gauge.active[j]) {
                        int itemLeft = gauge.values[1][j] - (sprite.image.getWidth() >> 1);
                        int itemTop = gauge.values[2][j] - (spriteHeight >> 1);
                        // values row 6 selects the frame. For a 48-wide image split into 4 frames,
                        // frame 2 starts at x 24 and is 12 wide.
                        int frameX = sprite.image.getWidth() / frameCounts[gauge.cellIndex] * gauge.values[6][j];
                        // cellIndex 0 and 1 draw image frames; higher values draw a short slanted
                        // line in their place.
                        if (gauge.cellIndex < 2) {
                            sprite.draw(g, frameX, 0, itemLeft, itemTop, sprite.image.getWidth() / frameCounts[gauge.cellIndex], spriteHeight);
                        } else {
                            g.drawLine(itemLeft + 1, itemTop - 2, itemLeft, itemTop + 2);
                        }
                    }
                }

                // Screens with index 1 or more show the status text and score; screen 0 shows
                // neither.
                boolean showScore = gameCanvas.screenIndex >= 1;
                g.setColor(16777215);
                // The selected party member's number is drawn in white, bottom-centered at its x
                // and at the y held in its ownerId field.
                if ((gameCanvas.mode == 17 && showScore) || gameCanvas.party[gameCanvas.selectedIndex].hasLabel) {
                    Sprite selected = gameCanvas.party[gameCanvas.selectedIndex];
                    char[] visibleLabel = Integer.toString(selected.number).toCharArray();
                    gameCanvas.getFont().drawText(g, visibleLabel, visibleLabel.length, selected.x, selected.ownerId, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (showScore) {
                    char[] statusText = gameCanvas.getStatusText(false);
                    int printY = 18;
                    if (headerIcon != null) {
                        // The status text is right-aligned at x 127, so its center is 127 minus
                        // half its width. printX equals that center, which puts the header icon
                        // centered above the text; for a text 40 wide, printX is 107.
                        int printX = 128 - (gameCanvas.getFont().measure(statusText, statusText.length) >> 1) - 1;
                        headerIcon.draw(g, printX, 18, Graphics.TOP | Graphics.HCENTER);
                        printY = 18 + headerIcon.image.getHeight();
                    }

                    gameCanvas.getFont().drawText(g, statusText, statusText.length, 127, printY, Graphics.TOP | Graphics.RIGHT);
                }

                int lineY = 18;
                // Screens 1 to 18 show the round line and title at the left from y 18. lineY then
                // moves two line heights down, so the score goes under them.
                boolean showRound = gameCanvas.screenIndex >= 1 && gameCanvas.screenIndex <= 18;

                if (showRound) {
                    char[] title = gameCanvas.title;
                    char[] roundText = ((GameScreen) gameCanvas).getText(188, gameCanvas.getRound(), 2);
                    gameCanvas.getFont().drawText(g, roundText, roundText.length, 1, 18, Graphics.TOP | Graphics.LEFT);
                    int titleY = 18 + gameCanvas.getFont().lineHeight();
                    gameCanvas.getFont().drawText(g, title, title.length, 1, titleY, Graphics.TOP | Graphics.LEFT);
                    lineY = titleY + gameCanvas.getFont().lineHeight();
                }

                if (showScore) {
                    // The score always comes from the first party member, whichever member is
                    // selected.
                    char[] scoreText = Integer.toString(gameCanvas.party[0].score).toCharArray();
                    gameCanvas.getFont().drawText(g, scoreText, scoreText.length, 1, lineY, Graphics.TOP | Graphics.LEFT);
                }

                char[] titleText = ((GameScreen) gameCanvas).titleText;
                char[] subtitleText = ((GameScreen) gameCanvas).subtitleText;
                // The HUD receives the title and subtitle from GameScreen, so gameCanvas must be a
                // GameScreen, like the other casts here.
                gameCanvas.drawHud(g, titleText, subtitleText);

                Sprite board = gameCanvas.board;
                int turn = gameCanvas.playerTurn;
                int selectedSlot = gameCanvas.selectedSlot;
                // overlayIndex 3 on the current player's selected cell hides the left soft key.
                boolean canAct = board.units[turn].cells[selectedSlot].overlayIndex != 3;

                // The left soft key needs the non-alternate state, a closed panel, one of modes 3,
                // 11, 16 or 8, and either no dialog or a confirmed dialog with choice below 4.
                if (!gameCanvas.isAlternate() && !gameCanvas.panelOpen && (mode == 3 || mode == 11 || mode == 16 || mode == 8) && canAct
                        && (!gameCanvas.dialog.visible || gameCanvas.dialog.visible && gameCanvas.dialog.confirmed && gameCanvas.dialog.choice < 4)) {
                    if (bottomSprite == null) {
                        char[] hint = ((GameScreen) gameCanvas).getText(50, ((GameScreen) gameCanvas).getStatusArg(), 0);
                        // Without the soft-key image, text is drawn at the left, one line height
                        // above y 160.
                        gameCanvas.getFont().drawText(g, hint, hint.length, 0, 160 - gameCanvas.getFont().lineHeight(), 0);
                    } else {
                        bottomSprite.draw(g, 0, gameCanvas.getHeight() - bottomSprite.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The right soft key is drawn in every state; the text fallback is right-aligned
                // by measuring its width.
                if (bottomRightSprite == null) {
                    char[] hint = ((GameScreen) gameCanvas).getText(23, ((GameScreen) gameCanvas).getStatusArg(), 0);
                    int hintX = gameCanvas.getWidth() - gameCanvas.getFont().measure(hint, hint.length);
                    gameCanvas.getFont().drawText(g, hint, hint.length, hintX, 160 - gameCanvas.getFont().lineHeight(), 0);
                } else {
                    int hintX = gameCanvas.getWidth() - bottomRightSprite.image.getWidth();
                    bottomRightSprite.draw(g, hintX, gameCanvas.getHeight() - bottomRightSprite.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                // The dialog and then the panel come last, so they cover the rest of the frame.
                if (gameCanvas.dialog.visible) {
                    gameCanvas.dialog.draw(g);
                }

                if (gameCanvas.panelOpen) {
                    gameCanvas.drawPanel(g);
                }
                break;
            }
            default:
                break;
        }

        if (gameCanvas.showFooter) {
            // The two footer values are joined by string concatenation and centered at the top,
            // whatever the screen state.
            char[] footer = ("" + gameCanvas.footerA + "" + gameCanvas.footerB).toCharArray();
            gameCanvas.getFont().drawText(g, footer, footer.length, gameCanvas.getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }

    }
}

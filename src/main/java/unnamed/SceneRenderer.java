/*
 * Decodes constant lookup tables, reads per-kind frame rectangles and anchor offsets from sprite
 * frame data, and uses them to paint the game board screen. The static initializer fills the
 * constant tables through decodeInts and decodeBytes. initTables allocates and fills the per-kind
 * arrays (largeCharW, itemSrcY, bodyX, genX and the rest), and drawUnitAt, drawSelector and
 * paintScreen index those arrays, so initTables has to run before painting. buildBackground
 * prerenders tiled images into MessageScreen.background and backBuffer, and paintScreen later
 * blits them. paintScreen reads the board's state, selection and grid on each call and draws its
 * layers back to front, with drawTiled serving every tiling step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static tables are shared by all instances. The instance fields tie a renderer to one board,
 * its active sprite and a slotOrder scratch array, which paintScreen writes at indices 0 to 2 for
 * each row.
 */
public final class SceneRenderer {
    public static final int[] bonusValues;
    public static final int[] spriteIds;
    public static final boolean[] flags;
    public static final int[] palette;
    public static final int[] comboTable;
    public static final int[] widths;
    public static final int[] colorSet;
    public static final int[] stateOffsets;
    public static final int[] xOffsets;
    public static final int[] heights;
    public static final int[] stageLengths;
    public static final int[] keyCodes;
    public static final int[] frameCounts;
    public static final int[] fillColors;
    public static final int[] speeds;
    /**
     * Maps a sheet slot to the kind index used by the per-kind tables. initTables reads entries 0
     * to 7 twice: once for body slots 0 to 7, and once for selector-offset slots 21 to 28 through
     * i - 21.
     */
    private static int[] partSlotMap;
    /**
     * These four arrays and descentMap are filled by initTables from sheet slots 35 and 36, at
     * indices 0 and 1.
     */
    private static int[] numberLineW;
    private static int[] numberLineH;
    private static int[] numberLineAscent;
    private static int[] descentMap;
    /**
     * Index [0] holds x and [1] holds y for each kind, taken from frame 1 of sheet slots 21 to 28.
     * drawSelector uses this table for selections 4 to 12 when selectorStyle is 2.
     */
    public static int[][] bodyX;
    /**
     * Same layout as bodyX, but taken from frame 2 of slots 21 to 28. drawSelector uses it for
     * selections 4 to 12 under any other selector style.
     */
    public static int[][] rdx;
    /**
     * Anchors from frame 1 of slots 29 and 30 (indices 0 and 1). drawSelector uses them for
     * selections 2 and 3, choosing index 0 for kind 3 and index 1 for any other kind.
     */
    public static int[] genX;
    public static int[] genY;
    /**
     * Anchors from frame 1 of slots 31 and 32, stored at indices 0 and 1. Selection 13 reads index
     * 0 and selection 14 reads index 1.
     */
    public static int[] sideOffsetX;
    public static int[] sideOffsetY;
    public static Sprite cursorSprite;
    public static int[] partHides;
    /**
     * Together with smallCharAscent, fontHeights and smallCharH, this gives the burst marker
     * rectangle as source y, with source x, width and height in the other three. It is read from
     * slots 33 and 34 at indices 0 and 1.
     */
    public static int[] smallCharW;
    public static Sprite iconSprite;
    public static Sprite overlaySprite;
    public static int[] fontHeights;
    public static int[] smallCharAscent;
    public static Sprite[] itemSprites;
    public static Sprite pauseSprite;
    /**
     * Source x of each kind's body frame in cursorSprite. largeCharAscent holds its source y,
     * largeCharH its width and decodedRects its height, all taken from frame 0 of slots 0 to 7.
     */
    public static int[] largeCharW;
    public static int[][] paletteGroups;
    public static int[] largeCharAscent;
    public static Sprite rightBanner;
    public static byte[] wordBytes;
    public static int[] largeCharH;
    public static Sprite hintSprite;
    public static int[] decodedRects;
    public static char[] emptyChars = { };
    public static Sprite statusSprite;
    public static int[] smallCharH;
    public static Image backBuffer;
    public static int[] itemSrcY;
    public static Sprite hudSprite;
    public static int[] itemWidth;
    public static Sprite bodySprite;
    public static int[] itemHeight;
    public static Sprite scrollSprite;
    /**
     * Source x of each kind's item overlay, taken from frame 1 of slots 0 to 7. itemSrcY,
     * itemWidth and itemHeight complete the rectangle. itemOffsetX and itemOffsetY place the
     * overlay relative to the body's top-left corner.
     */
    public static int[] textLineOrder;
    public static Sprite partsSprite;
    /**
     * Set by loadSlot from the anchor of frame 1 in slot 0 of the second sheet. It stays 0 if that
     * load fails.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * partX, partHides, partD and partW are filled by loadSlot for a non-zero slot, one entry per
     * frame.
     */
    public static int[] partX;
    public static int[] partD;
    public static Sprite frameSprite;
    public static int[] partW;
    public static Sprite arrowSprite;
    public static int[] partH;
    public static Sprite markerSprite;
    public static int[] partKind;
    public static int[][] stripeColors;
    public static Sprite effectSprite;
    public static int[] itemOffsetX;
    public static Sprite logoSprite;
    public static int[] itemOffsetY;
    public static Sprite titleSprite;
    /**
     * Source x of each selection's selector frame. incomingX holds its source y, incomingY its
     * width and targetX its height. initTables fills them from slots 8 to 20.
     */
    public static int[] heroSlots;
    public static int[] incomingX;
    public static int[] incomingY;
    public static int[] targetX;
    public static int[] lineColors;
    public static int[] stageTargets;
    public static int[] enemyLimits;
    public static int[] unitOffsetX;
    public static int[] enemyTypes;
    public static int[] selectorOffsetY;
    public static int[] selectorOffsetX;
    public static int[] accentColors;
    public static int[] panelColors;
    public static int[] levelWidths;
    public static int[] emptyChoices;
    public static int[] scoreHeights;
    public static int[] levelHeights;
    /**
     * Supplies unitKinds (indices 0 and 1 per row side, 2 for states 15 and 17), variant, and the
     * per-side facing test isForward.
     */
    Sprite activeSprite;
    BoardState board;
    /**
     * Reset to 0, 1, 2 for each row and reversed for a backward-facing side. It therefore needs at
     * least three entries.
     */
    int[] slotOrder;
    /**
     * When false, paintScreen skips the grid rows, the current unit and the selector.
     */
    boolean showPieces;

    static {
        flags = new boolean[]{true,false,false};
        // Each call reads its own length-prefixed run starting at the given offset of the encoded
        // string, so the offsets must point at count characters.
        keyCodes = decodeInts(0x82, "");
        stateOffsets = decodeInts(0x27, "");
        levelHeights = decodeInts(134, "");
        accentColors = new int[] { 1316552, 1450305, 4199212 };
        lineColors = new int[] { 0xD999, 0xB333, 0x10A36 };
        emptyChoices = new int[] {  };
        levelWidths = decodeInts(169, "");
        decodeInts(245, "");
        decodeInts(238, "");
        int[][] spareTables = { decodeInts(231, ""), decodeInts(258, "") };
        decodeInts(152, "");
        decodeInts(43, "");
        enemyLimits = decodeInts(173, "");
        stageTargets = decodeInts(109, "");
        enemyTypes = decodeInts(252, "");
        decodeBytes(0, "");
        int[] spareColors = { 7258831, 543832, 10723247 };
        panelColors = new int[] { 7755072, 16777215, 9011279 };
        stripeColors = new int[][] { };
        fillColors = new int[] { 9597276, 12514043, 7169075 };
        stageLengths = decodeInts(60, "");
        heights = decodeInts(0x94, "");
        xOffsets = decodeInts(0x65, "");
        comboTable = decodeInts(227, "");
        bonusValues = decodeInts(105, "");
        spriteIds = decodeInts(0x24, "");
        widths = decodeInts(0x8C, "");
        speeds = decodeInts(0x90, "");
        frameCounts = decodeInts(0x7E, "");
        unitOffsetX = decodeInts(279, "");
        scoreHeights = decodeInts(0xC9, "");
        selectorOffsetX = decodeInts(265, "");
        selectorOffsetY = decodeInts(194, "");
        // Pairs two decoded runs into one two-row table. The first row is the run also decoded
        // into spareTables.
        paletteGroups = new int[][] { decodeInts(231, ""), decodeInts(272, "") };
        wordBytes = decodeBytes(0, "");
        colorSet = new int[] { 7708502, 2057596, 8421007 };
        palette = decodeInts(0xBE, "");
        partSlotMap = decodeInts(218, "");
    }

    // Reads a length-prefixed table at start; chars above 127 stand for negative values.
    public static byte[] decodeBytes (int start, String s) {
        // The character at start gives the entry count, and the entries follow one character each.
        // The next table could begin right after the last entry.
        int len = s.charAt(start);
        byte[] bytes = new byte[len];
        for (int i = 0, pos = start + 1; i < len; i++) {
            int c = s.charAt(pos++);
            // A character above 127 maps to a negative value. For example, character 130 becomes
            // 127 - 130 = -3 and character 200 becomes -73. Values from 0 to 127 pass through
            // unchanged.
            if (c > 127)
                c = 127 - c;
            // Characters 128 to 255 give -1 to -128, which fit in a byte. A character above 255
            // would wrap in the cast, so 256 gives -129, which is stored as 127.
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    // Same encoding as decodeBytes, but into an int table.
    public static int[] decodeInts (int start, String s) {
        // There is no byte cast here, so a character above 255 keeps its full negative value. For
        // example, 300 becomes -173.
        int len = s.charAt(start);
        int p = start + 1;
        int[] ints = new int[len];
        for (int i = 0; i < len; i++) {
            int c = s.charAt(p++);
            if (c > 127)
                c = 127 - c;
            ints[i] = c;
        }
        return ints;
    }

    /**
     * Reads one slot of the part sheet.
     * Slot 0 stores the cursor anchor and the offsets in partH/partKind,
     * any other slot fills partX/partHides/partD/partW.
     * @return always 0.
     */
    private static int loadSlot ( Sprite s, int slot, int round ) {
        // A slot descriptor sits at 3 + slot * 7. Its entry 5 is the start of the slot's track,
        // and entry 6 is the track's frame count. For example, slot 1 reads p[15] and p[16].
        short[] p = s.getFrameData();
        int slotBase = 3 + (slot * 7);
        int track = p[slotBase + 5];
        int count = p[slotBase + 6];
        int pos = Sprite.frameTableOffset(p);

        for (int i = 0; i < count; i++) {
            // Each track entry spans four shorts: [0] indexes the frame table, whose entries are
            // five shorts wide, and [1] and [2] hold the anchor. Frame i = 2 therefore starts at
            // track + 8.
            int tr2 = track + (i << 2);
            int tr = pos + (p[tr2] * 5);
            int partFlags = p[tr + 1];
            short partTileId = p[tr + 2];
            int textWidthDouble = p[tr + 3];
            int hide = p[tr + 4];
            int anchorX = p[tr2 + 1];
            int anchorY = p[tr2 + 2];

            // In slot 0, frame 0 and frames beyond 6 are ignored. Frame 1 sets the cursor anchor,
            // and frames 2 to 6 go to indices 0 to 4.
            if (slot == 0) {
                if (i == 1) {
                    cursorX = anchorX;
                    cursorY = anchorY;
                }
                else if (i >= 2 && i <= 6) {
                    partH[i - 2] = anchorX;
                    partKind[i - 2] = anchorY;
                }
            }
            else {
                // Frame i is written directly at index i into five-entry arrays, so a non-zero
                // slot must hold at most five frames.
                partD[i] = textWidthDouble;
                partW[i] = hide;
                partX[i] = partFlags;
                partHides[i] = partTileId;
            }
        }

        return 0;
    }

    /**
     * Loads the sprite part sheet slots by type:
     * slot 0-7: unit body and item frames,
     * slot 8-20: selector frames,
     * slot 21-28: selector offsets by style,
     * slot 29-32: further selector offsets,
     * slot 33-36: highlight frames.
     */
    public static void initTables ( ) {
        // Every table is allocated fresh before reading, so entries that no slot writes stay 0
        // after each call.
        smallCharAscent = new int[2];
        smallCharW = new int[2];
        fontHeights = new int[2];
        smallCharH = new int[2];
        numberLineW = new int[2];
        numberLineH = new int[2];
        numberLineAscent = new int[2];
        descentMap = new int[2];
        largeCharW = new int[16];
        largeCharAscent = new int[16];
        largeCharH = new int[16];
        decodedRects = new int[16];
        textLineOrder = new int[16];
        itemSrcY = new int[16];
        itemWidth = new int[16];
        itemHeight = new int[16];
        itemOffsetX = new int[16];
        itemOffsetY = new int[16];
        heroSlots = new int[15];
        incomingX = new int[15];
        incomingY = new int[15];
        targetX = new int[15];
        bodyX = new int[2][16];
        rdx = new int[2][16];
        genX = new int[2];
        genY = new int[2];
        sideOffsetX = new int[2];
        sideOffsetY = new int[2];
        partX = new int[5];
        partHides = new int[5];
        partD = new int[5];
        partW = new int[5];
        partH = new int[5];
        partKind = new int[5];

        // The sheet must provide at least 37 slot descriptors, since the loop reads slots 0 to 36.
        Sprite ul = Sprite.load("", "", (short[]) null);

        for (int i = 0; i < 37; i++) {
            short[] p = ul.getFrameData();
            int slot = 3 + (i * 7);
            int track = p[slot + 5];
            int count = p[slot + 6];
            int pos = Sprite.frameTableOffset(p);

            for (int k = 0; k < count; k++) {
                int tr2 = track + (k << 2);
                int tr = pos + (p[tr2] * 5);
                int partFlags = p[tr + 1];
                int partTileId = p[tr + 2];
                int textWidthDouble = p[tr + 3];
                int hide = p[tr + 4];
                int anchorX = p[tr2 + 1];
                int anchorY = p[tr2 + 2];

                // unit body and item frames
                if (i < 8) {
                    // Slots 0 to 7 are remapped through partSlotMap. Frame 0 gives the body
                    // rectangle, and frame 1 gives the item rectangle plus its anchor offset.
                    // Later frames are ignored.
                    int slotTarget = partSlotMap[i];
                    if (k == 0) {
                        largeCharW[slotTarget] = partFlags;
                        largeCharAscent[slotTarget] = partTileId;
                        largeCharH[slotTarget] = textWidthDouble;
                        decodedRects[slotTarget] = hide;
                    }
                    if (k == 1) {
                        textLineOrder[slotTarget] = partFlags;
                        itemSrcY[slotTarget] = partTileId;
                        itemWidth[slotTarget] = textWidthDouble;
                        itemHeight[slotTarget] = hide;
                        itemOffsetX[slotTarget] = anchorX;
                        itemOffsetY[slotTarget] = anchorY;
                    }
                }
                else if (i >= 21) {
                    // selector offsets for both selector styles
                    if (i < 29) {
                        // i - 8 - 13 is i - 21, so slots 21 to 28 read partSlotMap[0] to [7]. Only
                        // frames 1 and 2 are stored.
                        int slotTarget = partSlotMap[i - 8 - 13];
                        if (k == 1) {
                            bodyX[0][slotTarget] = anchorX;
                            bodyX[1][slotTarget] = anchorY;
                        }
                        if (k == 2) {
                            rdx[0][slotTarget] = anchorX;
                            rdx[1][slotTarget] = anchorY;
                        }
                    }
                    else if (i >= 31) {
                        // Slots 33 and 34 map to index i - 33, and slots 35 and 36 map to i - 35.
                        // No frame check is made here, so each frame overwrites the previous one
                        // and the last frame's rectangle remains.
                        if (i >= 33) {
                            int slotTarget;
                            if (i < 35) {
                                slotTarget = i - 8 - 13 - 8 - 4;
                                smallCharAscent[slotTarget] = partFlags;
                                smallCharW[slotTarget] = partTileId;
                                fontHeights[slotTarget] = textWidthDouble;
                                smallCharH[slotTarget] = hide;
                            }
                            else {
                                slotTarget = i - 8 - 13 - 8 - 6;
                                numberLineW[slotTarget] = partFlags;
                                numberLineH[slotTarget] = partTileId;
                                numberLineAscent[slotTarget] = textWidthDouble;
                                descentMap[slotTarget] = hide;
                            }
                        }
                        else if (k == 1) {
                            // Slots 31 and 32 give i - 29 = 2 and 3, which the - 2 shifts to
                            // indices 0 and 1.
                            int slotTarget = i - 8 - 13 - 8;
                            sideOffsetX[slotTarget - 2] = anchorX;
                            sideOffsetY[slotTarget - 2] = anchorY;
                        }
                    }
                    else {
                        if (k == 1) {
                            // Slots 29 and 30 give indices 0 and 1, and only the anchor of frame 1
                            // is kept.
                            int slotTarget = i - 8 - 13 - 8;
                            genX[slotTarget] = anchorX;
                            genY[slotTarget] = anchorY;
                        }
                    }
                }
                // selector frames
                else {
                    // Slots 8 to 17 map to 0 to 9. Slots 18 to 20 skip ahead by two to 12 to 14,
                    // so indices 10 and 11 are never written. Every frame overwrites, so the last
                    // frame wins.
                    int slotTarget = (i - 8) > 9 ? i - 8 + 2 : i - 8;
                    heroSlots[slotTarget] = partFlags;
                    incomingX[slotTarget] = partTileId;
                    incomingY[slotTarget] = textWidthDouble;
                    targetX[slotTarget] = hide;
                }
            }
        }


        // The second sheet is loaded separately, and any exception during its load is swallowed. A
        // failure leaves cursorX, cursorY and the part arrays at their previous or zero values
        // without stopping initialization.
        try {
            Sprite pieceSheet = Sprite.load("", "", (short[]) null);
            loadSlot(pieceSheet, 0, 0);
            loadSlot(pieceSheet, 1, 0);
        }
        catch (Exception e) {
        }

        // Requests a collection once the temporary sheets are no longer referenced.
        System.gc();
    }

    // Fills width x height at (x, y) with tileW x tileH cuts of the region at (srcX, srcY).
    public static void drawTiled ( Graphics g, Sprite s, int srcX, int srcY, int x, int y, int width, int height, int tileW, int tileH, int flags ) {
        // Example: width 50 and tileW 16 give 3 full columns and restW 2. Height 20 and tileH 8
        // give 2 full rows and restH 4. tileW and tileH must be non-zero for these divisions.
        int fullRows = height / tileH;
        int fullCols = width / tileW;
        int restW = width % tileW;
        int restH = height % tileH;

        for (int i = 0; i < fullRows; i++) {
            for (int k = 0; k < fullCols; k++) {
                // Every tile, partial or full, is cut from (srcX, srcY), so a partial tile shows
                // only the top-left part of the source region.
                s.drawRegion(g, srcX, srcY, x + k * tileW, y, tileW, tileH);
            }
            if (restW > 0) {
                s.drawRegion(g, srcX, srcY, x + fullCols * tileW, y, restW, tileH);
            }
            // Only y advances from row to row. x stays at the left edge so each row starts at the
            // same column.
            y += tileH;
        }

        if (restH > 0) {
            for (int k = 0; k < fullCols; k++) {
                s.drawRegion(g, srcX, srcY, x + k * tileW, y, tileW, restH);
            }
            if (restW > 0) {
                s.drawRegion(g, srcX, srcY, x + fullCols * tileW, y, restW, restH);
            }
        }

    }

    public final void buildBackground ( ) {
        // The background image is created once at the board's size and reused. Later calls only
        // redraw into it.
        if (MessageScreen.background == null) {
            MessageScreen.background = Image.createImage(board.getWidth(), board.getHeight());
        }

        if (bodySprite != null && MessageScreen.background != null) {
            int tileH = bodySprite.image.getHeight();
            int tileW = bodySprite.image.getWidth();
            // first row at full tile height, below it the tile's last tenth repeated
            SceneRenderer.drawTiled(MessageScreen.background.getGraphics(), bodySprite, 0, 0, 0, 0, MessageScreen.background.getWidth(), tileH, tileW, tileH, 0);
            // Example: tileH 40 gives source y 40 / 10 * 9 = 36 and tile height 4, filling from y
            // 40 to the bottom. bodySprite must be at least 10 pixels high so that tileH / 10 is
            // non-zero.
            SceneRenderer.drawTiled(MessageScreen.background.getGraphics(), bodySprite, 0, tileH / 10 * 9, 0, tileH, MessageScreen.background.getWidth(), MessageScreen.background.getHeight() - tileH, tileW, tileH / 10, 0);
        }

        if (backBuffer == null && partsSprite != null) {
            // The back buffer spans the board's width and the parts image's height. paintScreen
            // centers it on the grid's base line.
            backBuffer = Image.createImage(board.getWidth(), partsSprite.image.getHeight());
        }

        if (partsSprite != null && backBuffer != null) {
            SceneRenderer.drawTiled(backBuffer.getGraphics(), partsSprite, 0, 0, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), partsSprite.image.getWidth(), partsSprite.image.getHeight(), 0);
        }
    }

    private void drawSelector ( Graphics g ) {
        Sprite sprite = iconSprite;
        // While the board is busy, the overlay image replaces the icon, but the source rectangle
        // stays the one for the current selection.
        if (board.isBusy() && overlaySprite != null) {
            sprite = overlaySprite;
        }

        if (iconSprite != null) {
            int dstX = 0;
            int anchorX = 0;
            int p = board.state;
            int dstY = 0;
            int anchorY = 0;
            int kind = 0;

            // States 15 and 17 take the kind from unitKinds[2], and every other state uses the
            // sprite's variant.
            if (board.state == 15 || board.state == 17) {
                kind = activeSprite.unitKinds[2];
            }
            else {
                kind = activeSprite.variant;
            }

            // Kind 3 selects genX and genY index 0, and any other kind selects index 1.
            int unitIdx = kind == 3 ? 0 : 1;

            switch (board.selection) {
            case 0:
                // Selections 0 and 1 use a fixed offset with no anchor correction, so the selector
                // lands relative to the raw position.
                dstX = selectorOffsetX[board.selection];
                dstY = selectorOffsetY[board.selection];
                break;
            case 1:
                dstX = selectorOffsetX[board.selection];
                dstY = selectorOffsetY[board.selection];
                break;
            case 2:
            case 3:
                dstX = genX[unitIdx];
                dstY = genY[unitIdx];
                // The anchor shift subtracts the unit's offset from the 20 by 12 reference point.
                // For example, unitOffsetX 8 and scoreHeights 4 give 12 and 8, so the selector is
                // drawn at x - 12 + dstX and y - 8 + dstY.
                anchorX = 20 - unitOffsetX[kind];
                anchorY = 12 - scoreHeights[kind];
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
                anchorX = 20 - unitOffsetX[kind];
                anchorY = 12 - scoreHeights[kind];
                if (board.selectorStyle == 2) {
                    dstX = bodyX[0][kind];
                    dstY = bodyX[1][kind];
                    break;
                }
                else {
                    dstX = rdx[0][kind];
                    dstY = rdx[1][kind];
                    break;
                }
            case 13:
            case 14:
                anchorX = 20 - unitOffsetX[kind];
                anchorY = 12 - scoreHeights[kind];
                // Selection 14 reads side index 1 and selection 13 reads index 0.
                if (board.selection != 13) {
                    dstX = sideOffsetX[1];
                    dstY = sideOffsetY[1];
                    break;
                }
                else {
                    dstX = sideOffsetX[0];
                    dstY = sideOffsetY[0];
                    break;
                }
            default:
                break;
            }

            // these states place the selector at the current piece
            if (p == 8 || p == 13 || p == 12) {
                sprite.drawRegion(g, heroSlots[board.selection], incomingX[board.selection], board.grid.current.posX - anchorX + dstX, board.grid.current.posY - anchorY + dstY, incomingY[board.selection], targetX[board.selection]);
            }
            else {
                sprite.drawRegion(g, heroSlots[board.selection], incomingX[board.selection], board.selectorX - anchorX + dstX, board.selectorY - anchorY + dstY, incomingY[board.selection], targetX[board.selection]);
            }
        }
    }

    private final void drawUnitAt ( Graphics g ) {
        // grid.kind selects which unitKinds entry to use, and states 15 and 17 override it with
        // entry 2.
        int unitIdx = board.grid.kind;
        int kind = 0;

        if (board.state == 15 || board.state == 17) {
            kind = activeSprite.unitKinds[2];
        }
        else {
            kind = activeSprite.unitKinds[unitIdx];
        }

        // Same anchor shift as drawSelector. For example, unitOffsetX 6 gives dstX 14, so the
        // body's left edge sits 14 pixels left of posX.
        int dstX = 20 - unitOffsetX[kind];
        int dstY = 12 - scoreHeights[kind];
        int dx = board.grid.current.posX - dstX;
        int dy = board.grid.current.posY - dstY;
        cursorSprite.drawRegion(g, largeCharW[kind], largeCharAscent[kind], dx, dy, largeCharH[kind], decodedRects[kind]);
        // Item 0 means no overlay. Item n draws with itemSprites[n - 1], and a null entry is
        // skipped.
        if (board.grid.current.item != 0) {
            int srcX = textLineOrder[kind];
            int srcY = itemSrcY[kind];
            int w = itemWidth[kind];
            int h = itemHeight[kind];
            int dx2 = itemOffsetX[kind];
            int dy2 = itemOffsetY[kind];
            Sprite ss = itemSprites[board.grid.current.item - 1];
            if (ss != null) {
                ss.drawRegion(g, srcX, srcY, board.grid.current.posX - dstX + dx2, board.grid.current.posY - dstY + dy2, w, h);
            }
        }
    }

    /**
     * Renders current screen by view mode.
     * View mode 1: background, pieces, HUD, texts and overlays.
     */
    final void paintScreen ( Graphics g ) {
        // Only view mode 1 paints the scene, while the debug text at the end is drawn in any mode.
        int viewMode = ((GameScreen) board).getViewMode();
        int p = board.state;
        switch (viewMode) {
        case 1:
            int startY;
            int dstY;
            // paint filled background color.
            g.setColor(colorSet[GameScreen.stageThemes[((GameScreen) board).stage]]);
            g.fillRect(0, 0, board.getWidth(), board.getHeight());
            // Nothing below in this method resets the clip, so every later draw here is limited to
            // the view band.
            g.setClip(0, board.viewY, board.getWidth(), board.viewHeight);
            if (MessageScreen.background != null) {
                // Anchor 20 is TOP | LEFT, so the prerendered background is placed at the origin.
                g.drawImage(MessageScreen.background, 0, 0, 20);
            }
            if (scrollSprite != null) {
                int stripY = board.scenery.position;
                // The strip is tiled across the board width starting at the horizontal shift
                // scenery.position, on the row scenery.value.
                SceneRenderer.drawTiled(g, scrollSprite, 0, 0, stripY, board.scenery.value, board.getWidth(), scrollSprite.image.getHeight(), scrollSprite.image.getWidth(), scrollSprite.image.getHeight(), 0);

                // wrap the part of the strip pushed out on one side in on the other
                if (stripY > 0) {
                    // A positive shift leaves a gap at the left. For example, image width 64 and
                    // shift 10 copy source x 54, 10 pixels wide, to x 0.
                    scrollSprite.drawRegion(g, scrollSprite.image.getWidth() - stripY, 0, 0, board.scenery.value, stripY, scrollSprite.image.getHeight());
                }
                else {
                    // A negative shift leaves a gap at the right. For example, shift -6 on a board
                    // 128 wide copies the leftmost 6 pixels to x 122. A shift of 0 draws a
                    // zero-width region.
                    int shift = -stripY;
                    scrollSprite.drawRegion(g, 0, 0, 0 + board.getWidth() - shift, board.scenery.value, shift, scrollSprite.image.getHeight());
                }

            }

            if (backBuffer == null) {
                // Without a back buffer the panel is painted directly over a fixed 128 by 160
                // area, starting 9 pixels above the grid's base line.
                startY = board.grid.baseY - 9;
                g.setColor(panelColors[GameScreen.stageThemes[((GameScreen) board).stage]]);
                g.fillRect(0, startY, 128, 160 - startY);
                int row;
                for (row = 0; row < stripeColors[GameScreen.stageThemes[((GameScreen) board).stage]].length; row++) {
                    g.setColor(stripeColors[GameScreen.stageThemes[((GameScreen) board).stage]][row]);
                    g.fillRect(0, startY + (row + 1), 128, 1);
                }

                // With row equal to the stripe count, the two fill lines land at startY + count +
                // 2 and + count + 9. For example, 3 stripes give lines at startY + 5 and + 12.
                g.setColor(fillColors[GameScreen.stageThemes[((GameScreen) board).stage]]);
                g.fillRect(0, startY + (row + 2), 128, 1);
                g.fillRect(0, startY + (row + 9), 128, 1);
            }
            else {
                // Anchor 3 is HCENTER | VCENTER, so the buffer is centered horizontally and on
                // baseY vertically.
                g.drawImage(backBuffer, board.getWidth() >> 1, board.grid.baseY, 3);
            }

            if (showPieces) {
                int currentState = board.state;
                int pieceState = board.state;
                // The current unit is drawn at most once per paint. showPiece is cleared after the
                // first draw, and states 2, 7 and 19 suppress the unit altogether.
                boolean showPiece = board.grid.current != null && pieceState != 7 && pieceState != 2 && pieceState != 19;
                int rowCount = board.grid.rowCount;

                for (int row = 0; row < rowCount; row++) {
                    // Even rows take unitKinds[0] and odd rows take unitKinds[1].
                    int side = row & 1;
                    int unitKind = activeSprite.unitKinds[side];

                    for (int i = 0; i < 3; i++) {
                        slotOrder[i] = i;
                    }

                    // A backward-facing side reverses the order to 2, 1, 0, so cells are drawn
                    // from the other end and overlap the other way.
                    if (!activeSprite.isForward(side)) {
                        slotOrder[0] = 2;
                        slotOrder[2] = 0;
                    }

                    int slot = 0;
                    int[] order = slotOrder;
                    slotOrder = order;

                    Sprite segSprite = board.grid.rows[row];


                    while (slot < 3) {
                        // Occupied cells draw their own unit. An empty cell is where the moving
                        // unit may be drawn instead.
                        if (!segSprite.cells[slotOrder[slot]].isEmpty()) {
                            int phase = board.state;
                            int cnt = 0;
                            int segUnit = 0;

                            if (phase == 6) {
                                cnt = board.phaseStep;
                                // In phase 6, on phase step 1, the selected cell is drawn with the
                                // sprite's variant kind in place of the row's kind.
                                if (cnt == 1 && segSprite.position == board.selectedRow && board.selectedColumn == slotOrder[slot])
                                    segUnit = activeSprite.variant;
                                else
                                    segUnit = unitKind;

                            }
                            else {
                                segUnit = unitKind;
                            }

                            // The row's variant is added as an extra x shift for every cell in the
                            // row.
                            int variant = segSprite.variant;
                            int offX = 20 - unitOffsetX[segUnit];
                            int offY = 12 - scoreHeights[segUnit];
                            cursorSprite.drawRegion(g, largeCharW[segUnit], largeCharAscent[segUnit], segSprite.cells[slotOrder[slot]].posX - offX + variant + 0, segSprite.cells[slotOrder[slot]].posY - offY, largeCharH[segUnit], decodedRects[segUnit]);
                            if (segSprite.cells[slotOrder[slot]].item != 0) {
                                int srcX = textLineOrder[segUnit];
                                int srcY = itemSrcY[segUnit];
                                int w = itemWidth[segUnit];
                                int h = itemHeight[segUnit];
                                int dx2 = itemOffsetX[segUnit];
                                int dy2 = itemOffsetY[segUnit];
                                Sprite itemSpr = itemSprites[segSprite.cells[slotOrder[slot]].item - 1];

                                if (itemSpr != null) {
                                    itemSpr.drawRegion(g, srcX, srcY, segSprite.cells[slotOrder[slot]].posX - offX + variant + dx2, segSprite.cells[slotOrder[slot]].posY - offY + dy2, w, h);
                                }
                            }

                            // The burst marker shows in states 3 and 16 at the selected cell only.
                            boolean drawCharaBurst = board.state == 3 || currentState == 16;

                            if (drawCharaBurst && segSprite.position == board.selectedRow && board.selectedColumn == slotOrder[slot]) {
                                int srcId = 1;
                                int extraX = 0;
                                int extraY = 4;
                                // For kinds whose value modulo 16 is 11, marker set 0 is used at
                                // an offset of -1 and 5. For example, the x becomes posX - 21 +
                                // variant instead of posX - 20.
                                if (unitKind % 16 == 11) {
                                    srcId = 0;
                                    extraX = -1;
                                    extraY = 5;
                                }

                                cursorSprite.drawRegion(g, smallCharAscent[srcId], smallCharW[srcId], segSprite.cells[slotOrder[slot]].posX - (20 - extraX) + variant, segSprite.cells[slotOrder[slot]].posY - (12 - extraY), fontHeights[srcId], smallCharH[srcId]);
                            }

                            int rowState = board.state;
                            boolean drawCursorRow = false;

                            // Drawing the selector right after its cell puts cells drawn later on
                            // top of it.
                            if (segSprite.position == board.selectedRow && board.selectedColumn == slotOrder[slot]) {
                                if (rowState == 6 || rowState == 16 || rowState == 3 || rowState == 11 || rowState == 14 || rowState == 20 || rowState == 8 || rowState == 13 || rowState == 12)
                                    drawCursorRow = true;
                            }

                            if (drawCursorRow) {
                                drawSelector(g);
                            }
                        }
                        else if (showPiece && (board.grid.posX == row && board.grid.column == slotOrder[slot] && currentState != 15 || row == board.selectedRow && board.selectedColumn == slotOrder[slot] && (currentState == 15 && board.subState == 0 || currentState == 17 && board.players[board.currentPlayer].mode != 9))) {
                            drawUnitAt(g);
                            if (currentState != 15 && currentState != 17 && currentState != 9)
                                drawSelector(g);
                            showPiece = false;
                        }


                        slot++;
                    }
                }

                // A unit not yet placed is drawn after all rows when posX equals rowCount, one
                // past the last row, or in state 15.
                if (showPiece && (board.grid.posX == board.grid.rowCount || currentState == 15)) {
                    drawUnitAt(g);
                    if (currentState != 15 && currentState != 17 && currentState != 9)
                        drawSelector(g);
                }
            }

            Sprite scenery = board.scenery;
            int particle = 0;
            Sprite image = hudSprite;
            dstY = image.image.getHeight();
            g.setColor(12170174);

            // frameCounts gives the particle count for the scenery kind. particles[1] and [2] hold
            // centers, and particles[6] holds the frame index.
            for (; particle < frameCounts[scenery.kind]; particle++) {
                if (scenery.alive[particle]) {
                    int dx = scenery.particles[1][particle] - (image.image.getWidth() >> 1);
                    int dy = scenery.particles[2][particle] - (dstY >> 1);
                    // speeds gives the frames per image width. For example, width 48 and speeds 4
                    // give 12-pixel frames, so frame 2 starts at source x 24.
                    int srcX = image.image.getWidth() / speeds[scenery.kind] * scenery.particles[6][particle];

                    if (scenery.kind < 2) {
                        image.drawRegion(g, srcX, 0, dx, dy, image.image.getWidth() / speeds[scenery.kind], dstY);
                    }
                    else {
                        // Kinds 2 and up draw a short slanted line in the set color instead of an
                        // image frame. The line is still offset by half the image width.
                        g.drawLine(dx + 1, dy - 2, dx, dy + 2);
                    }
                }
            }

            // Stage 0 hides the stage text and the points line.
            boolean textBlink = ((GameScreen) board).stage >= 1;
            g.setColor(0xffffff);
            // Shows the current player's value at its label position when the player is active, or
            // in state 17 past stage 0.
            if (board.state == 17 && textBlink || board.players[board.currentPlayer].active) {
                Sprite heroLabel = board.players[board.currentPlayer];
                String s = Integer.toString(heroLabel.value);
                char[] digits = s.toCharArray();
                ((GameScreen) board).getFont().drawChars(g, digits, digits.length, heroLabel.labelX, heroLabel.labelY, 33);
            }

            if (textBlink) {
                char[] stage = board.getStageText(false);

                int textY = 20;
                if (titleSprite != null) {
                    // Centers the title about 128 minus half the stage text width. The stage text
                    // then goes at x 127 below the title, or at y 20 without one.
                    int cx = 128 - (((GameScreen) board).getFont().charsWidth(stage, stage.length) >> 1) - 1;
                    titleSprite.draw(g, cx, textY, 16 | 0x1);
                    textY += titleSprite.image.getHeight();
                }

                ((GameScreen) board).getFont().drawChars(g, stage, stage.length, 127, textY, 0x8 | 0x10);
            }

            int currentRow = 20;
            // Stages 1 to 18 add two name lines starting at y 20. For example, with line height 10
            // the names sit at 20 and 30 and the points at 40; without them the points sit at 20.
            boolean battleIntro = ((GameScreen) board).stage >= 1 && ((GameScreen) board).stage <= 18;
            if (battleIntro) {
                char[] enemyHuman = board.opponentName;
                char[] human = ((MessageScreen) board).getText(188, ((GameScreen) board).getStageBank(), 2);
                ((GameScreen) board).getFont().drawChars(g, human, human.length, 1, 20, 0x14);
                currentRow += ((GameScreen) board).getFont().getLineHeight();
                ((GameScreen) board).getFont().drawChars(g, enemyHuman, enemyHuman.length, 1, currentRow, 0x14);
                currentRow += ((GameScreen) board).getFont().getLineHeight();
            }

            if (textBlink) {
                char[] pp = Integer.toString(board.players[0].points).toCharArray();
                ((GameScreen) board).getFont().drawChars(g, pp, pp.length, 1, currentRow, 0x14);
            }

            char[] rightSoft = ((MessageScreen) board).rightSoftLabel;
            char[] center = ((MessageScreen) board).centerLabel;
            ((GameScreen) board).drawSoftKeys(g, rightSoft, center);
            Sprite partner = board.grid;
            int selRow = board.selectedRow;
            int selColumn = board.selectedColumn;
            // selectedRow and selectedColumn must index a valid grid cell. A selected item of 3
            // hides the left soft key.
            boolean showCharaBurst = partner.rows[selRow].cells[selColumn].item != 3;

            if (!board.isBusy() && !board.menuOpen && (p == 3 || p == 11 || p == 16 || p == 8) && showCharaBurst) {
                // With a dialog open, the key shows only once the dialog is ready and its posX is
                // below 4.
                if (!board.dialog.active || board.dialog.active && board.dialog.ready && board.dialog.posX < 4) {
                    if (pauseSprite == null) {
                        // Text fallback at the bottom line, at y 160 minus the line height, used
                        // when no pause image exists.
                        char[] leftSoft = ((MessageScreen) board).getText(50, ((MessageScreen) board).getSoftKeyBank(), 0);
                        ((GameScreen) board).getFont().drawChars(g, leftSoft, leftSoft.length, 0, 160 - ((GameScreen) board).getFont().getLineHeight(), 0);
                    }
                    else {
                        pauseSprite.draw(g, 0, board.getHeight() - pauseSprite.image.getHeight(), 16 | 0x4);
                    }
                }
            }

            if (rightBanner == null) {
                char[] info = ((MessageScreen) board).getText(23, ((MessageScreen) board).getSoftKeyBank(), 0);
                // Right-aligns the label by subtracting its width from the board width.
                int i = board.getWidth() - ((GameScreen) board).getFont().charsWidth(info, info.length);
                ((GameScreen) board).getFont().drawChars(g, info, info.length, i, 160 - ((GameScreen) board).getFont().getLineHeight(), 0);
            }
            else {
                int i = board.getWidth() - rightBanner.image.getWidth();
                rightBanner.draw(g, i, board.getHeight() - rightBanner.image.getHeight(), 16 | 0x4);
            }

            // The dialog, then the menu, are drawn last so they cover everything else.
            if (board.dialog.active) {
                board.dialog.paint(g);
            }

            if (board.menuOpen) {
                board.drawMenu(g);
            }
        }

        // Shown in any view mode. The left and right values are joined and drawn at the top
        // center.
        if (board.showDebug) {
            String s = "" + board.debugLeft + "";
            s = new StringBuffer(s).append(board.debugRight).toString();
            char[] chars = s.toCharArray();
            ((GameScreen) board).getFont().drawChars(g, chars, chars.length, board.getWidth() >> 1, 2, 16 | 0x1);
        }
    }
}

/*
 * Checks the renderer's static tables and its tiling against the running MIDlet, which Phone
 * starts once so that the tables and sprites are loaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRendererTest {

    @BeforeClass
    public static void start() {
        // Building the screen runs GameRenderer.initTables and loadSprites, which the table tests
        // depend on.
        Phone.screen();
    }

    @Test
    public void packedTablesHaveTheLengthsTheCodeReads() {
        assertEquals(16, GameRenderer.halfWidths.length);
        assertEquals(16, GameRenderer.halfHeights.length);
        assertEquals(2, GameRenderer.typeOffsetX.length);
        assertEquals(2, GameRenderer.typeOffsetY.length);
        assertEquals(3, GameRenderer.frameCounts.length);
        assertEquals(3, GameRenderer.maxItems.length);
        assertEquals(0, GameRenderer.offsetsX.length);
    }

    @Test
    public void charsAbove127DecodeNegative() {
        String packed = "\0\2\177\202";
        // The same packed text must decode to the same two values through both methods, the second
        // one negative.
        assertArrayEquals(new int[] {127, -3}, GameRenderer.decodeInts(1, packed));
        assertArrayEquals(new byte[] {127, -3}, GameRenderer.decodeBytes(1, packed));
    }

    @Test
    public void initTablesReadsThePartSheet() {
        GameRenderer.initTables();
        int[] piece = {GameRenderer.pieceSrcX[0], GameRenderer.pieceSrcY[0], GameRenderer.pieceWidths[0], GameRenderer.pieceHeights[0]};
        // Piece 0 is the 16 by 12 part at the sheet's origin, the size the screen tests measure.
        assertArrayEquals(new int[] {0, 0, 16, 12}, piece);
        assertEquals(0, GameRenderer.pieceWidths[4]);
        assertEquals(36, GameRenderer.selectorSrcX[9]);
        assertEquals(0, GameRenderer.selectorSrcX[10]);
        assertEquals(40, GameRenderer.selectorSrcX[12]);
        assertArrayEquals(new int[] {-12, 16}, GameRenderer.anchorXs);
        assertArrayEquals(new int[] {-4, 8}, GameRenderer.offsetXs);
        assertArrayEquals(new int[] {-13, 13}, GameRenderer.offsetYs);
    }

    @Test
    public void drawTiledFillsTheAreaAndCutsTheLastRowAndColumnShort() {
        Image image = Image.createImage(24, 16);
        // A new Graphics draws in black, so the image starts all black.
        image.getGraphics().fillRect(0, 0, 24, 16);
        Sprite tile = Sprite.create("/gauge.png", null, null);
        GameRenderer.drawTiled(image.getGraphics(), tile, 0, 0, 2, 3, 13, 9, 8, 4, 0);
        int[] rgb = Phone.pixels(image);
        // The rectangle at 2,3 is 13 by 9 and fully covered; the equal count over the whole image
        // shows that no tile spills beyond it.
        assertEquals(13 * 9, Phone.count(rgb, 24, 0xE0D040, 2, 3, 13, 9));
        assertEquals(13 * 9, Phone.count(rgb, 24, 0xE0D040, 0, 0, 24, 16));
    }
}

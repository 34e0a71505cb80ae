/*
 * Paints the shared screen from Phone and counts pixels of known colours in the rectangles where
 * each element should appear. Each test changes a few fields of that one instance and restores
 * them in finally, because leftover state would change later paints.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {

    /**
     * The colours the drawn images and lines are expected to have; text counts as WHITE because
     * Phone.paint draws in white.
     */
    static final int PARTS = 0xC03020;
    static final int ITEMS = 0xC040C0;
    static final int GAUGE = 0xE0D040;
    static final int RAIN = 12170174;
    static final int WHITE = 0xFFFFFF;

    GameScreen screen;
    int w;
    int h;

    @Before
    public void start() {
        screen = Phone.screen();
        w = screen.getWidth();
        h = screen.getHeight();
    }

    @Test
    public void midletShowsTheCursorPieceOfAFreshGame() {
        Sprite cell = screen.board.cell;
        int[] rgb = Phone.paint(screen);
        // The cursor piece fills the 16 by 12 box that starts 12 left of and 6 above the cursor
        // cell's point.
        assertEquals(16 * 12, Phone.count(rgb, w, PARTS, cell.x - 12, cell.y - 6, 16, 12));
    }

    @Test
    public void piecesAndTheirItemOverlayInNonEmptyCells() {
        Sprite cell = screen.board.units[1].cells[1];
        Sprite empty = screen.board.units[1].cells[0];
        cell.kind = 1;
        cell.overlayIndex = 2;
        try {
            int[] rgb = Phone.paint(screen);
            // The 8 by 8 item overlay hides that much of the piece, leaving 192 - 64 = 128 piece
            // pixels.
            assertEquals(16 * 12 - 8 * 8, Phone.count(rgb, w, PARTS, cell.x - 12, cell.y - 6, 16, 12));
            assertEquals(8 * 8, Phone.count(rgb, w, ITEMS, cell.x - 8, cell.y - 4, 8, 8));
            // Cell 0 of unit 1 has kind 0 and is not under the cursor, so nothing is drawn there.
            assertEquals(0, Phone.count(rgb, w, PARTS, empty.x - 12, empty.y - 6, 16, 12));
        } finally {
            cell.kind = 0;
            cell.overlayIndex = 0;
        }
    }

    @Test
    public void gaugeParticlesDrawFramesOrRainLines() {
        Sprite gauge = screen.gauge;
        gauge.active[0] = true;
        gauge.values[1][0] = 50;
        gauge.values[2][0] = 40;
        gauge.values[6][0] = 1;
        try {
            int[] rgb = Phone.paint(screen);
            // With values 50 and 40 set, the only gauge pixels near that spot form one 4 by 4
            // block at 46,38.
            assertEquals(4 * 4, Phone.count(rgb, w, GAUGE, 40, 30, 20, 20));
            assertEquals(4 * 4, Phone.count(rgb, w, GAUGE, 46, 38, 4, 4));
            // cellIndex 2 switches the particles from frames to lines of the RAIN colour.
            gauge.cellIndex = 2;
            rgb = Phone.paint(screen);
            assertEquals(0, Phone.count(rgb, w, GAUGE, 40, 30, 20, 20));
            assertEquals(RAIN, rgb[36 * w + 47]);
            assertEquals(RAIN, rgb[40 * w + 46]);
        } finally {
            gauge.active[0] = false;
            gauge.cellIndex = 0;
        }
    }

    @Test
    public void footerAloneOutsideThePlayView() {
        int lineHeight = screen.getFont().lineHeight();
        screen.showFooter = true;
        screen.footerA = 12;
        screen.footerB = 34;
        try {
            int[] rgb = Phone.paint(screen);
            assertTrue(Phone.count(rgb, w, WHITE, w / 2 - 20, 2, 40, lineHeight) > 0);
            screen.screenState = 2;
            rgb = Phone.paint(screen);
            int footer = Phone.count(rgb, w, 0, w / 2 - 20, 2, 40, lineHeight);
            assertTrue(footer < 40 * lineHeight);
            // footer counts the black pixels inside the text box. A total of w * h - 40 *
            // lineHeight + footer black pixels means every pixel outside the box stayed black, so
            // screenState 2 draws only the footer.
            assertEquals(w * h - 40 * lineHeight + footer, Phone.count(rgb, w, 0, 0, 0, w, h));
        } finally {
            screen.showFooter = false;
            screen.screenState = 1;
        }
    }

    @Test
    public void softKeyLabelsAtTheBottomRightAndCentre() {
        int lineHeight = screen.getFont().lineHeight();
        Sprite softKey = GameRenderer.bottomRightSprite;
        // With no sprite in that corner, any white in the bottom band can only come from the
        // labels.
        GameRenderer.bottomRightSprite = null;
        try {
            int[] rgb = Phone.paint(screen);
            assertEquals(0, Phone.count(rgb, w, WHITE, 0, h - lineHeight, w, lineHeight));
            screen.titleText = "00".toCharArray();
            screen.subtitleText = "00".toCharArray();
            rgb = Phone.paint(screen);
            assertTrue(Phone.count(rgb, w, WHITE, w - 20, h - lineHeight, 20, lineHeight) > 0);
            assertTrue(Phone.count(rgb, w, WHITE, w / 2 - 10, h - lineHeight, 20, lineHeight) > 0);
            // Nothing white lies left of the centre label, so neither text spreads there.
            assertEquals(0, Phone.count(rgb, w, WHITE, 0, h - lineHeight, w / 2 - 10, lineHeight));
        } finally {
            GameRenderer.bottomRightSprite = softKey;
            screen.titleText = null;
            screen.subtitleText = null;
        }
    }

    @Test
    public void openPanelAndVisibleDialogAreDrawn() {
        int fill = GameRenderer.fillColors[GameCanvas.paletteIndex[screen.screenIndex]];
        int border = GameRenderer.borderColors[GameCanvas.paletteIndex[screen.screenIndex]];
        int[] rgb = Phone.paint(screen);
        // Before opening, neither the panel's sample point nor the dialog's has the fill colour.
        assertTrue(rgb[h * 3 / 8 * w + w / 2] != fill && rgb[h * 2 / 3 * w + w / 2] != fill);
        screen.panelOpen = true;
        try {
            rgb = Phone.paint(screen);
            // Three eighths of the height lies inside the panel, which spans a quarter to three
            // quarters; its top edge at h / 4 carries the border.
            assertEquals(fill, rgb[h * 3 / 8 * w + w / 2]);
            assertEquals(border, rgb[h / 4 * w + w / 2]);
        } finally {
            screen.panelOpen = false;
        }
        screen.dialog.visible = true;
        try {
            rgb = Phone.paint(screen);
            // The dialog spans h / 2 to h / 2 + h / 3, so two thirds down is inside it.
            assertEquals(fill, rgb[h * 2 / 3 * w + w / 2]);
        } finally {
            screen.dialog.visible = false;
        }
    }

    @Test
    public void roundTextWithTwoDigitsOnScreensOneToEighteen() {
        int lineHeight = screen.getFont().lineHeight();
        screen.round = 7;
        try {
            screen.screenIndex = 0;
            int[] rgb = Phone.paint(screen);
            assertEquals(0, Phone.count(rgb, w, WHITE, 0, 18, w / 3, lineHeight));
            Image expected = Image.createImage(w, h);
            Graphics g = expected.getGraphics();
            screen.paint(g);
            g.setColor(WHITE);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the expected strip is screen 0's paint
            // plus round 7 written as 07 at 1,18.
            screen.getFont().drawText(g, "07".toCharArray(), 2, 1, 18, 20);
            screen.screenIndex = 18;
            Image painted = Image.createImage(w, h);
            screen.paint(painted.getGraphics());
            int[] want = new int[w / 3 * lineHeight];
            int[] got = new int[want.length];
            expected.getRGB(want, 0, w / 3, 0, 18, w / 3, lineHeight);
            painted.getRGB(got, 0, w / 3, 0, 18, w / 3, lineHeight);
            assertArrayEquals(want, got);
        } finally {
            screen.round = 0;
            screen.screenIndex = 1;
        }
    }
}

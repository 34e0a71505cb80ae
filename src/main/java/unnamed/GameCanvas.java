/*
 * Holds the play state the renderer reads. The constructor lays out two units of three cells in
 * one row, a matching grid of slot records, a cursor on the first cell and a gauge sized from
 * GameRenderer.maxItems. The box helpers take their colours through paletteIndex[screenIndex], so
 * the panel and the dialog follow the current screen's theme.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's state that GameRenderer draws, with the font, soft-key labels and panel
public abstract class GameCanvas extends Canvas {

    // The colour theme of each screen number
    static int[] paletteIndex = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};

    int mode;
    Sprite board;
    int selector;
    int variant;
    int unitX;
    int unitY;
    int screenIndex;
    int clipY;
    int clipHeight;
    Sprite gauge;
    int phase;
    int playerTurn;
    int selectedSlot;
    int step;
    Sprite[] party;
    int selectedIndex;
    Sprite[][] slotData;
    char[] title;
    boolean panelOpen;
    GameDialog dialog;
    boolean showFooter;
    int footerA;
    int footerB;
    boolean alternate;
    int screenState;
    int round;
    GameFont font = new GameFont();

    // A fresh game on the whole screen: the play view of screen 1, two units of three empty cells, the cursor at the first
    GameCanvas() {
        setFullScreenMode(true);
        screenState = 1;
        screenIndex = 1;
        clipHeight = getHeight();
        board = new Sprite();
        // Three quarters down the screen: a 320-pixel screen gives 240, so each cell y is 224.
        board.stateIndex = getHeight() * 3 / 4;
        board.unitCount = 2;
        board.units = new Sprite[2];
        slotData = new Sprite[2][3];
        // Six cells share the width: on a 240-wide screen, unit 1, cell 2 gets x = 5 * 40 + 20 + 4
        // = 224.
        int spacing = getWidth() / 6;
        for (int i = 0; i < 2; ++i) {
            board.units[i] = new Sprite();
            board.units[i].ownerId = i;
            board.units[i].cells = new Sprite[3];
            for (int j = 0; j < 3; ++j) {
                Sprite cell = new Sprite();
                cell.x = (i * 3 + j) * spacing + spacing / 2 + 4;
                cell.y = board.stateIndex - 16;
                board.units[i].cells[j] = cell;
                slotData[i][j] = new Sprite();
                // Kept shifted left 16 bits, so a cell y of 224 is stored as 224 * 65536.
                slotData[i][j].baseY = cell.y << 16;
            }
        }
        board.cell = new Sprite();
        board.cell.x = unitX = board.units[0].cells[0].x;
        board.cell.y = unitY = board.units[0].cells[0].y;
        int capacity = 0;
        // Every gauge row must hold as many items as the largest maxItems entry.
        for (int i = 0; i < GameRenderer.maxItems.length; ++i) {
            capacity = Math.max(capacity, GameRenderer.maxItems[i]);
        }
        gauge = new Sprite();
        gauge.values = new int[7][capacity];
        gauge.active = new boolean[capacity];
        party = new Sprite[] {new Sprite(), new Sprite()};
        dialog = new GameDialog(this);
        title = new char[0];
    }

    boolean isAlternate() {
        return alternate;
    }

    int getScreenState() {
        return screenState;
    }

    int getRound() {
        return round;
    }

    GameFont getFont() {
        return font;
    }

    char[] getStatusText(boolean twoDigits) {
        // With twoDigits, screen 7 reads 07.
        return number(screenIndex, twoDigits ? 2 : 1);
    }

    // value in decimal, zero-padded to digits
    static char[] number(int value, int digits) {
        StringBuffer text = new StringBuffer(Integer.toString(value));
        // Only pads: a value longer than digits is kept whole, so 123 with 2 digits stays 123.
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        return text.toString().toCharArray();
    }

    // The soft-key labels: right at the bottom right, centre at the bottom centre
    void drawHud(Graphics g, char[] right, char[] centre) {
        // Text takes whatever colour g already has, and a null label is skipped.
        if (right != null) {
            font.drawText(g, right, right.length, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (centre != null) {
            font.drawText(g, centre, centre.length, getWidth() >> 1, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    void drawPanel(Graphics g) {
        // Covers the middle half of the height, from a quarter down to three quarters.
        drawBox(g, getHeight() / 4, getHeight() / 2);
    }

    // A box across the screen, filled and framed in the screen theme's colours
    void drawBox(Graphics g, int top, int height) {
        int theme = paletteIndex[screenIndex];
        g.setColor(GameRenderer.fillColors[theme]);
        g.fillRect(8, top, getWidth() - 16, height);
        g.setColor(GameRenderer.borderColors[theme]);
        // drawRect spans its width plus one and its height plus one pixels, so these sizes make
        // the frame meet the fill's edges.
        g.drawRect(8, top, getWidth() - 17, height - 1);
    }
}

/*
 * Draws a box from half the screen height, a third of the height tall, in the current screen's
 * theme colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The dialog box that drawScreen shows over the play view
public final class GameDialog {

    boolean visible;
    boolean confirmed;
    int choice;
    GameCanvas canvas;

    GameDialog(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void draw(Graphics g) {
        canvas.drawBox(g, canvas.getHeight() / 2, canvas.getHeight() / 3);
    }
}

/*
 * Builds the renderer: it first fills GameRenderer's static tables and sprites, then hands the
 * renderer this canvas and its working objects before updateBuffers. paint only forwards to it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas the MIDlet shows: it sets up its GameRenderer and hands painting to it
public class GameScreen extends GameCanvas {

    static Image backBuffer;
    char[] titleText;
    char[] subtitleText;
    int statusArg;
    GameRenderer renderer;

    GameScreen() {
        GameRenderer.initTables();
        GameRenderer.loadSprites();
        renderer = new GameRenderer();
        renderer.gameCanvas = this;
        renderer.unitState = new Sprite();
        renderer.unitState.stateValues = new int[3];
        renderer.unitState.active = new boolean[2];
        renderer.slotOrder = new int[3];
        renderer.showOverlay = true;
        // Called last, once gameCanvas and the unit state exist.
        renderer.updateBuffers();
    }

    int getStatusArg() {
        return statusArg;
    }

    // The game's texts are hidden in this version: only the computed number, when digits > 0, is returned
    char[] getText(int id, int arg, int digits) {
        // Zero or negative digits give an empty text, never null.
        return digits > 0 ? number(arg, digits) : new char[0];
    }

    protected void paint(Graphics g) {
        renderer.drawScreen(g);
    }
}

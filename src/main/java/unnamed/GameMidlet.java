/*
 * Creates the play screen on the first start and shows it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: shows the play screen
public class GameMidlet extends MIDlet {

    GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause, and this check keeps the same screen.
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

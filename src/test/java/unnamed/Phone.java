/*
 * Gives the tests one running game screen and turns a paint of it into comparable pixel values.
 * screen starts MicroEmulator headless once and waits for the MIDlet's canvas; paint, pixels and
 * count then let a test check which colours fall in which rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator, headless, and paints its screen into an image
final class Phone {

    private static GameScreen screen;

    /**
     * Synchronized, so test classes that ask at the same time start the emulator only once.
     */
    static synchronized GameScreen screen() {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMidlet"});
            // Display.setCurrent takes effect on the emulator's event thread
            for (int i = 0; i < 200 && screen == null; ++i) {
                screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                try {
                    // Up to 200 polls 50 ms apart, about 10 seconds; on an interrupt or a timeout
                    // the result stays null.
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        return screen;
    }

    // The screen painted over black, with white as the colour it is handed, as pixels
    static int[] paint(GameScreen screen) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Graphics g = image.getGraphics();
        // A new Graphics draws in black, so this fill makes the background black.
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        g.setColor(0xFFFFFF);
        screen.paint(g);
        return pixels(image);
    }

    // 0xRRGGBB pixels; text is anti-aliased, so a pixel light in all three channels counts as white
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] &= 0xFFFFFF;
            // A pixel counts as white when each channel is at least 0xE0, so 0xF0E8E1 counts but
            // 0xDFFFFF doesn't.
            if ((rgb[i] & 0xE0E0E0) == 0xE0E0E0) {
                rgb[i] = 0xFFFFFF;
            }
        }
        return rgb;
    }

    // How many pixels of the colour lie in the rectangle
    static int count(int[] rgb, int width, int colour, int x, int y, int w, int h) {
        int n = 0;
        // The rectangle must lie within the image, and width is the row stride of rgb.
        for (int j = y; j < y + h; ++j) {
            for (int i = x; i < x + w; ++i) {
                if (rgb[j * width + i] == colour) {
                    ++n;
                }
            }
        }
        return n;
    }
}

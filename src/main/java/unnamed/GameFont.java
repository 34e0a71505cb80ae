/*
 * Wraps the device's default font, so all text is drawn and measured with the same face.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The canvas's one font, over the device font
public final class GameFont {

    Font font = Font.getDefaultFont();

    void drawText(Graphics g, char[] text, int length, int x, int y, int anchor) {
        // Set on every call because g may carry another font; the colour stays the caller's.
        g.setFont(font);
        g.drawChars(text, 0, length, x, y, anchor);
    }

    int measure(char[] text, int length) {
        return font.charsWidth(text, 0, length);
    }

    int lineHeight() {
        return font.getHeight();
    }
}

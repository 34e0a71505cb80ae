/*
 * Serves both as a drawable image with its part-sheet shorts and as the plain record for the
 * board, units, cells, gauge and party, each use filling only its own fields. create loads the
 * image and data, and dataBase finds where the module table starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image with its part-sheet data, and the game's data objects: board, units, cells, gauge and party
public final class Sprite {

    Image image;
    short[] data;

    int stateIndex;
    int[] stateValues;
    Sprite[] cells;
    int x;
    int y;
    int overlayIndex;
    int ownerId;
    int anchorOffset;
    Sprite cell;
    int cellIndex;
    int slot;
    int unitCount;
    Sprite[] units;
    int[][] values;
    boolean[] active;
    int scrollY;
    boolean hasLabel;
    int number;
    int score;
    int kind;
    int baseY;

    // The sheet data is data when given, else read from the resource dataName: a count, then that many shorts
    static Sprite create(String imageName, String dataName, short[] data) {
        Sprite sprite = new Sprite();
        try {
            sprite.image = Image.createImage(imageName);
            // Data passed in wins; the resource is read only when no array is passed and a name
            // is.
            if (data == null && dataName != null) {
                DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(dataName));
                data = new short[in.readShort()];
                for (int i = 0; i < data.length; ++i) {
                    data[i] = in.readShort();
                }
                in.close();
            }
        } catch (IOException ex) {
            // Any read failure, including a missing image, surfaces as an unchecked exception
            // carrying only the message.
            throw new RuntimeException(ex.toString());
        }
        sprite.data = data;
        return sprite;
    }

    short[] getData() {
        return data;
    }

    // Frame, piece and module counts, 7 values a frame, 4 a piece: the module table follows
    static int dataBase(short[] data) {
        // For example, 2 frames and 5 pieces give 3 + 14 + 20 = 37, the index of the first module
        // value.
        return 3 + data[0] * 7 + data[1] * 4;
    }

    // Draws the w x h region at (srcX, srcY) of the image at (dstX, dstY), within the caller's clip
    void draw(Graphics g, int srcX, int srcY, int dstX, int dstY, int w, int h) {
        // The old clip is saved first and restored after, so later drawing isn't limited to this
        // region.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(dstX, dstY, w, h);
        // Shifting the whole image by -srcX, -srcY puts the wanted region at dstX, dstY.
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    boolean isActive(int side) {
        return active[side];
    }

    boolean isEmpty() {
        return kind == 0;
    }
}

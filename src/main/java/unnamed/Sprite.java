/*
 * Holds one MIDP Image, either loaded from a resource path by load or set by a subclass, and
 * passes size queries and drawing on to it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    Image image;

    static Sprite load(String path) throws java.io.IOException {
        Sprite sprite = new Sprite();
        // Image.createImage throws IOException when the resource cannot be read, and load lets it
        // propagate.
        sprite.image = Image.createImage(path);
        return sprite;
    }

    final int getWidth() {
        return image.getWidth();
    }

    final int getHeight() {
        return image.getHeight();
    }

    final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    final void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, sw, sh, transform, x, y, anchor);
    }
}

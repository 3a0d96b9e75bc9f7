package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Mutable image the tile map paints its columns into; drawn as the view's background.
 */
final class OffscreenImage extends Sprite {
    OffscreenImage(int w, int h) {
        image = Image.createImage(w, h);
    }

    final PaintContext getPaintContext() {
        return PaintContext.create(image.getGraphics(), image.getWidth(), image.getHeight());
    }
}

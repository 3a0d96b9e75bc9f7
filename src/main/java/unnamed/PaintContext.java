package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 2D-Grafik-Kontext fuer die Spiellogik.
 * Verwaltet Clip, Translation, Farbe und bietet Sprite-/Text-Zeichenfunktionen.
 */
public final class PaintContext {
    private static Font fontSmall;
    private static Font fontMedium;
    private static Font fontLarge;

    /** Aktive Schriftart (0=klein, 1=mittel, 2=gross) */
    private int fontIndex;

    /** Aktuelle Font-Referenz */
    private Font font;

    // ===== Ankerpunkt-Versatz =====
    private static int textOffsetX = 0;
    private static int textOffsetY = 0;

    // ===== Clip-Bereich =====
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    // ===== Koordinaten-Translation =====
    private int originX;
    private int originY;

    // ===== Wrapper-Grafikobjekt =====
    protected Graphics graphics;

    private int width;
    private int height;

    static {
        // This array is filled here but never read in this class.
        byte[] bs = new byte[8];
        bs[1] = 4;
        bs[2] = 2;
        bs[3] = 6;
        bs[4] = 3;
        bs[5] = 7;
        bs[6] = 1;
        bs[7] = 5;
    }

    private PaintContext() {
    }

    /**
     * Laedt alle Schriftarten beim ersten Aufruf.
     */
    protected static final void loadFonts() {
        if (fontSmall == null) {
            fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * Erstellt einen neuen PaintContext mit den gegebenen Dimensionen.
     * @param gfx Grafikobjekt
     * @param w Breite
     * @param h Hoehe
     * @return Neuer PaintContext
     */
    public static final PaintContext create(Object gfx, int w, int h) {
        PaintContext ctx = new PaintContext();
        ctx.width = w;
        ctx.height = h;
        // reset runs before graphics is assigned, so it skips its Graphics calls. The clip is
        // therefore applied explicitly right after.
        ctx.reset();
        ctx.graphics = (Graphics) gfx;
        ctx.graphics.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight);
        return ctx;
    }

    /**
     * Setzt den Kontext auf Standardwerte zurueck.
     */
    public final void reset() {
        originX = 0;
        originY = 0;
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
        font = fontSmall;
        fontIndex = 0;
        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setFont(font);
        }
    }

    /**
     * Verschiebt den Koordinaten-Ursprung.
     */
    public final void translate(int x, int y) {
        // The origin is set to (x, y) absolutely, not added to. The stored clip moves by the same
        // delta, but the Graphics clip changes only on the next setClip or reset.
        int dx = x - originX;
        int dy = y - originY;
        originX += dx;
        originY += dy;
        clipX += dx;
        clipY += dy;
    }

    /**
     * Setzt den Clip-Bereich relativ zum Ursprung.
     */
    public final void setClip(int x, int y, int w, int h) {
        clipX = x + originX;
        clipY = y + originY;
        clipWidth = w;
        clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getClipX() {
        return clipX - originX;
    }

    public final int getClipY() {
        return clipY - originY;
    }

    public final int getWidth() {
        return clipWidth;
    }

    public final int getHeight() {
        return clipHeight;
    }

    /**
     * Zeichnet ein Sprite mit Ankerpunkt-Versatz.
     * @param sprite Zu zeichnendes Sprite
     * @param x X-Position
     * @param y Y-Position
     * @param anchor Ankerpunkt (horizontal OR vertikal)
     */
    public final void drawSprite(Sprite sprite, int x, int y, int anchor) {
        computeAnchor(sprite.getWidth(), sprite.getHeight(), anchor);
        x += textOffsetX;
        y += textOffsetY;
        // Draws with anchor 20 (TOP | LEFT in MIDP), because the requested anchor is already
        // folded into the offset.
        sprite.draw(graphics, x + originX, y + originY, 20);
    }

    /**
     * Zeichnet einen Sprite-Ausschnitt mit Transformation (Rotation/Spiegelung).
     * @param sprite Zu zeichnendes Sprite
     * @param frameX Frame-X-Position
     * @param frameY Frame-Y-Position
     * @param frameW Frame-Breite
     * @param frameH Frame-Hoehe
     * @param transform Transformationstyp (0-7)
     * @param x X-Ziel
     * @param y Y-Ziel
     * @param anchor Ankerpunkt
     */
    public final void drawSpriteFlipped(Sprite sprite, int frameX, int frameY, int frameW, int frameH,
            int transform, int x, int y, int anchor) {
        // Transforms 4 to 7 rotate by 90 degrees, so width and height swap before the anchor
        // offset is worked out.
        if (transform <= 3) {
            computeAnchor(frameW, frameH, anchor);
        } else {
            computeAnchor(frameH, frameW, anchor);
        }
        x += textOffsetX;
        y += textOffsetY;
        sprite.drawRegion(graphics, frameX, frameY, frameW, frameH, transform, x + originX, y + originY, 20);
    }

    /**
     * Berechnet Versatz basierend auf Ankerpunkt.
     */
    private static void computeAnchor(int w, int ht, int anchor) {
        // The offsets are shared statics and must be read straight after this call, before the
        // next draw overwrites them.
        textOffsetX = 0;
        textOffsetY = 0;

        // Bits follow the MIDP anchors: 1 = HCENTER, 8 = RIGHT, 2 = VCENTER, 32 = BOTTOM. Example:
        // w = 30, ht = 20, anchor 1 | 32 gives offsets (-15, -20).
        if ((anchor & 1) != 0) {
            textOffsetX -= w >> 1;
        } else if ((anchor & 8) != 0) {
            textOffsetX -= w;
        }

        if ((anchor & 2) != 0) {
            textOffsetY -= ht >> 1;
        } else if ((anchor & 32) != 0) {
            textOffsetY -= ht;
        }
    }

    /**
     * Setzt die Zeichenfarbe.
     */
    public final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Setzt den Strichstil (0 = durchgezogen).
     */
    public final void setDrawMode(int mode) {
        graphics.setStrokeStyle(mode == 0 ? Graphics.SOLID : Graphics.DOTTED);
    }

    /**
     * Setzt RGB-Farbe (Komponenten 0-255).
     */
    public final void setColorRGB(int r, int g, int b) {
        // Each component must be 0-255, or bits spill into the next channel. Example: (255, 128,
        // 0) gives 0xFF8000.
        graphics.setColor(r << 16 | g << 8 | b);
    }

    /**
     * Zeichnet eine Linie.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
    }

    /**
     * Zeichnet ein Rechteck (Umriss).
     */
    public final void drawRect(int x, int y, int w, int h) {
        // Negative sizes are skipped here; fillRect passes them through unchecked.
        if (w >= 0 && h >= 0) {
            graphics.drawRect(x + originX, y + originY, w, h);
        }
    }

    /**
     * Zeichnet ein gefuelltes Rechteck.
     */
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + originX, y + originY, w, h);
    }

    /**
     * Liefert Font-Objekt fuer Index.
     */
    private static final Font fontForIndex(int index) {
        switch (index) {
            case 0:
                return fontSmall;
            case 1:
                return fontMedium;
            case 2:
                return fontLarge;
            default:
                return null;
        }
    }

    /**
     * Setzt die aktive Schriftart.
     */
    public final void setFont(int index) {
        font = fontForIndex(index);
        if (font != null) {
            fontIndex = index;
            graphics.setFont(font);
        }
    }

    /**
     * Zeichnet Text mit Ankerpunkt-Ausrichtung.
     */
    public final void drawText(String s, int x, int y, int anchor) {
        // Width comes from the real font, but height is the fixed table value, so vertical
        // centring uses 20 pixels for every font.
        int w = stringWidth2(s);
        int h = lineHeightFor(fontIndex);
        computeAnchor(w, h, anchor);

        int yPad = 0;
        switch (fontIndex) {
            case 0:
                yPad = 1;
                break;
            case 1:
                yPad = 1;
                break;
            case 2:
                yPad = 1;
                break;
        }

        // Text is always placed TOP | LEFT after the offset, with one pixel of extra downward
        // padding.
        graphics.drawString(s, x + textOffsetX + originX, y + textOffsetY + yPad + originY, 20);
    }

    /**
     * Hoeheangabe fuer einen Schriftart-Index.
     */
    public static final int lineHeightFor(int i) {
        // Every valid index gives 20 whatever the real font height is; an unknown index gives 0.
        switch (i) {
            case 0:
                return 20;
            case 1:
                return 20;
            case 2:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Breite eines Strings fuer einen Font-Index.
     */
    public static final int stringWidthFor(int index, String s) {
        Font f = fontForIndex(index);
        return f.stringWidth(s);
    }

    /**
     * Zeilenhoehe des aktuellen Fonts.
     */
    public final int getLineHeight() {
        return lineHeightFor(fontIndex);
    }

    /**
     * Textbreite des aktuellen Fonts.
     */
    public final int stringWidth2(String s) {
        return stringWidthFor(fontIndex, s);
    }

    /**
     * Zeichnet RGB-Pixel mit Transformation (rotiert/gespiegelt).
     * @param g Grafikobjekt
     * @param rgb Pixel-Array
     * @param x X-Position
     * @param y Y-Position
     * @param w Original-Breite
     * @param h Original-Hoehe
     * @param transform Transformationstyp (0-7)
     */
    protected static final void drawPixelsTransformed(Graphics g, int[] rgb,
            int x, int y, int w, int h, int transform) {
        // rgb must hold at least w * h pixels, row by row. One row buffer is reused; reverse
        // changes it in place, so each row is copied in fresh before use.
        int[] line = new int[w];

        switch (transform) {
            case 0:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    g.drawRGB(line, 0, w, x, y + i, w, 1, true);
                }
                break;
            // Rows are drawn bottom-up, which flips the image vertically.
            case 1:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    g.drawRGB(line, 0, w, x, y + h - 1 - i, w, 1, true);
                }
                break;
            // Each row is reversed, which mirrors the image horizontally. Case 3 does both,
            // turning it 180 degrees.
            case 2:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    MathUtil.reverse(line);
                    g.drawRGB(line, 0, w, x, y + i, w, 1, true);
                }
                break;
            case 3:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    MathUtil.reverse(line);
                    g.drawRGB(line, 0, w, x, y + h - 1 - i, w, 1, true);
                }
                break;
            // Cases 4 to 7 draw each source row as a one-pixel-wide column, so the result is h
            // wide and w tall.
            case 4:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    g.drawRGB(line, 0, 1, x + i, y, 1, w, true);
                }
                break;
            case 5:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    g.drawRGB(line, 0, 1, x + h - 1 - i, y, 1, w, true);
                }
                break;
            case 6:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    MathUtil.reverse(line);
                    g.drawRGB(line, 0, 1, x + i, y, 1, w, true);
                }
                break;
            case 7:
                for (int i = 0; i < h; i++) {
                    System.arraycopy(rgb, i * w, line, 0, w);
                    MathUtil.reverse(line);
                    g.drawRGB(line, 0, 1, x + h - 1 - i, y, 1, w, true);
                }
                break;
        }
    }
}

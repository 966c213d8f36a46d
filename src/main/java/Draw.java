import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Drawing helpers: images, centred and shadowed text, grey levels, fonts.
 */
public final class Draw {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public final Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        } catch (final IOException e) {
            return null;
        }
    }

    /* flags 1: centred across the screen, x an offset */
    public static final void drawImage(final Graphics g, final Image img, int x, final int y, final int flags) {
        if ((flags & 1) != 0) {
            x += (GameApp.width - img.getWidth()) / 2;
        }

        g.drawImage(img, x, y, TOP_LEFT);
    }

    /* flags 1: centred across the screen, x an offset; 128: a 0x606060 shadow one pixel up and left */
    public static final void drawText(final Graphics g, final String text, int x, final int y, final int flags) {
        if ((flags & 1) != 0) {
            x += (GameApp.width - g.getFont().stringWidth(text)) / 2;
        }

        if ((flags & 128) != 0) {
            drawTextAlpha(g, text, x, y, 0x60);
        } else {
            g.drawString(text, x, y, TOP_LEFT);
        }
    }

    /* shadow in grey level one pixel up and left, then the text in the current colour */
    public static final void drawTextAlpha(final Graphics g, final String text, final int x, final int y, final int level) {
        final int color = g.getColor();

        setAlpha(g, level);
        g.drawString(text, x - 1, y - 1, TOP_LEFT);
        g.setColor(color);
        g.drawString(text, x, y, TOP_LEFT);
    }

    public static final void setAlpha(final Graphics g, final int level) {
        g.setColor(level, level, level);
    }

    public static final Font makeFont(final int face, final int style, final int size) {
        return Font.getFont(face, style, size);
    }
}

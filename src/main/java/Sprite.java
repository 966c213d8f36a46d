/*
 * A sprite takes its frames from one image strip: setImage fixes the strip's origin, frame size
 * and frame count, and draw copies the current frame from it. The frame comes straight from an
 * index or, once setFrames sets a byte sequence, from that sequence. Collision uses a hit box
 * offset from the position: hitTest asks TileMap about the cells under the box, and overlaps
 * compares two boxes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip of equal frames side by side, shown in a frame sequence, with a hit box.
 * With tileMap set it lives in level pixels (drawn scrolled into the view), else in
 * screen pixels.
 */
public final class Sprite {
    public short x;
    public short y;
    public short width;
    public short height;
    public int type;
    public int flags;
    public int status;
    public long timer;
    public int homeX;
    public int homeY;
    /**
     * An optional frame sequence: index walks it and frame takes its values.
     */
    public byte[] frames;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public TileMap tileMap;

    private Image image;
    private int imageX;
    private int imageY;
    private int frameCount;
    private int frame;
    private int index;

    public Sprite() {
    }

    public Sprite(final Image img, final int x, final int y, final int w, final int h, final int n) {
        setImage(img, x, y, w, h, n);
    }

    public final void setImage(final Image img, final int x, final int y, final int w, final int h, final int n) {
        image = img;
        imageX = x;
        imageY = y;
        width = (short) w;
        height = (short) h;
        frameCount = n;
        // A new image resets the hit box to the whole frame.
        setBox(0, 0, w, h);
        setIndex(0);
    }

    public final void setBox(final int x, final int y, final int w, final int h) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
    }

    public final void setPos(final int px, final int py) {
        // Positions are 16-bit, so values outside the short range wrap around.
        x = (short) px;
        y = (short) py;
    }

    public final void setFrames(final byte[] seq) {
        frames = seq;
        setIndex(0);
    }

    public final void setIndex(final int i) {
        index = i;
        // Without a sequence, the index is used directly as the frame number.
        frame = frames != null ? frames[i] : i;
    }

    public final void advanceFrame() {
        if (frames != null) {
            setIndex((index + 1) % frames.length);
        } else if (frameCount > 0) {
            // Without a sequence, the frame steps through 0 to frameCount - 1 and wraps.
            frame = (frame + 1) % frameCount;
        }
    }

    public final void turnAround() {
        if (frames != null) {
            // Steps one back; adding the length first keeps the remainder non-negative, so index 0
            // of 4 goes to 3.
            setIndex((index + frames.length - 1) % frames.length);
        } else if (frameCount > 0) {
            frame = (frame + frameCount - 1) % frameCount;
        }
    }

    public final int hitTest(final HitList list, final int min, final int max) {
        // Adds the box offset to the position, giving level pixels as TileMap.hitTest expects.
        return TileMap.hitTest(list, x + boxX, y + boxY, boxW, boxH, min, max);
    }

    public final boolean overlaps(final Sprite other) {
        final int ax = x + boxX;
        final int ay = y + boxY;
        final int bx = other.x + other.boxX;
        final int by = other.y + other.boxY;

        // The tests are strict, so boxes that only touch do not overlap, such as one ending at
        // pixel 9 and one starting at 10.
        return ax < bx + other.boxW && bx < ax + boxW && ay < by + other.boxH && by < ay + boxH;
    }

    public final boolean isGrounded() {
        // Compares the full frame size, not the hit box, with the view rectangle in level pixels;
        // this is always true without a tile map.
        return tileMap == null || (x < TileMap.scrollX + TileMap.viewW && x + width > TileMap.scrollX
                && y < TileMap.scrollY + TileMap.viewH && y + height > TileMap.scrollY);
    }

    public final void reset() {
        image = null;
        frames = null;
        width = 0;
        height = 0;
        frame = 0;
        index = 0;
    }

    public final void draw(final Graphics g) {
        if (image == null) {
            return;
        }

        if (tileMap == null) {
            // For example, with imageX 0, width 16 and frame 3, the source x is 48.
            g.drawRegion(image, imageX + frame * width, imageY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        // Narrows the clip to the map view so the sprite is not drawn outside it; the old clip is
        // restored after drawing.
        g.clipRect(TileMap.viewX, TileMap.viewY, TileMap.viewW, TileMap.viewH);
        g.drawRegion(image, imageX + frame * width, imageY, width, height, 0,
                x - TileMap.scrollX + TileMap.viewX, y - TileMap.scrollY + TileMap.viewY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}

/*
 * Holds one text, wraps it into lines for a given area and font, and shows a window of visible
 * lines starting at selected. setTitle only stores the text and setBounds does the wrapping, so
 * setBounds must run after the text changes. move, left and right scroll that window within the
 * wrapped lines, and paint draws it with optional offsets and scroll marks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A word-wrapped, scrollable text view: help pages, hint boxes, the ending, the high scores.
 */
public final class Menu {
    public int count;
    /**
     * The number of whole lines that fit the area's height; for example, a 100 px area with 14 px
     * lines gives 7.
     */
    public int visible;
    public int lineStep;
    /**
     * The index of the first shown line, which move keeps between 0 and count minus visible.
     */
    public int selected;
    /**
     * offsetY and pageOffset shift the painted lines and marks down and right in pixels, and only
     * clear resets them.
     */
    public int offsetY;
    public int pageOffset;

    private String text;
    private String[] lines = new String[0];
    private Font font;
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public final void setTitle(final String title) {
        text = title;
    }

    /* the text area's corners and the font size; wraps the text to the area's width */
    public final void setBounds(final int left, final int top, final int right, final int bottom, final int fontSize) {
        x1 = left;
        y1 = top;
        x2 = right;
        y2 = bottom;
        font = Draw.makeFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        lineStep = font.getHeight();
        visible = (y2 - y1) / lineStep;

        final Vector wrapped = new Vector(16, 8);

        if (text != null) {
            final int width = x2 - x1;
            int start = 0;

            // Each '\n' ends a paragraph, so blank lines survive as empty lines, and a text ending
            // in '\n' gets one trailing empty line.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);

                if (end < 0) {
                    end = text.length();
                }

                wrap(text.substring(start, end), width, wrapped);
                start = end + 1;
            }
        }

        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        count = lines.length;
        // Clamps selected to the new line count.
        move(0);
    }

    /* breaks one paragraph into lines at spaces; a word wider than the area stays whole */
    private void wrap(final String para, final int width, final Vector out) {
        int start = 0;
        int end = 0;

        while (true) {
            // For example, with room for "aa bb" only, "aa bb cc" emits "aa bb" once adding "cc"
            // is too wide, then emits "cc" as the last line.
            int next = para.indexOf(' ', end + 1);

            if (next < 0) {
                next = para.length();
            }

            // The check end > start keeps at least one word on each line.
            if (end > start && font.stringWidth(para.substring(start, next)) > width) {
                out.addElement(para.substring(start, end));
                start = end + 1;
            }

            if (next >= para.length()) {
                out.addElement(para.substring(start));
                return;
            }

            end = next;
        }
    }

    public final void move(final int d) {
        // For example, with 10 lines and 7 visible, max is 3, so the last page is still full.
        final int max = count > visible ? count - visible : 0;

        selected += d;

        if (selected > max) {
            selected = max;
        }

        if (selected < 0) {
            selected = 0;
        }
    }

    public final void left() {
        move(-visible);
    }

    public final void right() {
        move(visible);
    }

    public final void restart() {
        // This does not clamp; it only puts the window back at the top.
        selected = 0;
    }

    public final void clear() {
        // With the text gone, a later setBounds builds no lines until setTitle supplies new text.
        text = null;
        lines = new String[0];
        count = 0;
        selected = 0;
        offsetY = 0;
        pageOffset = 0;
    }

    /* the shown lines in the current colour; marks right of the area where more text lies above or below */
    public final void paint(final Graphics g, final boolean clip, final boolean arrows) {
        final Font old = g.getFont();
        final int x = x1 + pageOffset;
        int y = y1 + offsetY;
        // At most visible lines are drawn, and fewer at the end of the text.
        int last = selected + visible;

        if (last > count) {
            last = count;
        }

        if (clip) {
            g.setClip(x1, y1, x2 - x1, y2 - y1);
        }

        g.setFont(font);

        for (int i = selected; i < last; i++, y += lineStep) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(old);

        if (clip) {
            // The clip is reset to the whole screen, not to the clip that was set before the call.
            g.setClip(0, 0, GameApp.width, GameApp.height);
        }

        if (arrows) {
            final int ax = x2 + 4 + pageOffset;
            final int ay = y1 + offsetY;
            final int by = ay + visible * lineStep - 1;

            /* 4 px high triangles, pointing up and down */
            for (int i = 0; i < 4; i++) {
                // The top mark appears only when lines lie above the window.
                if (selected > 0) {
                    g.drawLine(ax - i, ay + i, ax + i, ay + i);
                }

                // The bottom mark appears only when lines lie below the window.
                if (selected + visible < count) {
                    g.drawLine(ax - i, by - i, ax + i, by - i);
                }
            }
        }
    }
}

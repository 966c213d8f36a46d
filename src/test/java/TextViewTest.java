/*
 * Covers three things: every text key the game reads exists; the Menu's wrap and paging keep the
 * selection within the text; and the HighScoreTable keeps its ten best scores in descending order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* Texts, the word-wrapped text view and the high score table's rules. */
public class TextViewTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void everyTextTheGameReadsIsThere() {
        final String[] keys = {"cm10", "cm20", "gst", "wo1", "wo2", "gre", "gbo", "glb", "gov", "gti", "end",
                "hi1", "hi2", "hi3", "hi4", "hi5", "w", "h0", "h1", "m0", "m4", "mnu", "nam", "ok", "hsc"};

        for (int i = 0; i < keys.length; i++) {
            assertTrue(keys[i], TextBundle.hasText(keys[i]));
        }

        // A missing key returns the key itself.
        assertEquals("nothing", TextBundle.getText("nothing"));
        assertTrue(TextBundle.getText("hi1").indexOf('\n') > 0);
    }

    @Test
    public void textViewWrapsAndScrollsWithinItsText() {
        final Menu menu = new Menu();
        menu.setTitle(TextBundle.getText("end"));
        menu.setBounds(8, 0, 168, 100, 0);

        assertTrue(menu.count > menu.visible);
        // Visible rows are the height divided by the line step.
        assertEquals(100 / menu.lineStep, menu.visible);

        // move clamps at 0; right pages forward by visible rows; move(1000) clamps at count -
        // visible; left pages back.
        menu.move(-1);
        assertEquals(0, menu.selected);
        menu.right();
        assertEquals(menu.visible, menu.selected);
        menu.move(1000);
        assertEquals(menu.count - menu.visible, menu.selected);
        menu.left();
        assertEquals(menu.count - 2 * menu.visible, menu.selected);
        menu.restart();
        assertEquals(0, menu.selected);

        menu.setTitle("one two\n\nthree");
        menu.setBounds(8, 0, 168, 100, 0);
        // A blank line counts as a row, so three rows fit without scrolling and move(1) stays at
        // 0.
        assertEquals(3, menu.count);
        menu.move(1);
        assertEquals(0, menu.selected);

        menu.clear();
        menu.setBounds(8, 0, 168, 100, 0);
        assertEquals(0, menu.count);
    }

    @Test
    public void tableKeepsTheTenBestInOrder() {
        final HighScoreTable table = new HighScoreTable();
        table.count = 0;

        for (int i = 1; i <= 12; i++) {
            table.add("p" + i, i * 100);
        }

        // Of twelve scores only the ten highest are kept, so 300 is the last.
        assertEquals(10, table.count);
        assertEquals(1200, table.scores[0]);
        assertEquals(300, table.scores[9]);
        // enters requires a score strictly above the tenth.
        assertFalse(table.enters(300));
        assertFalse(table.enters(0));
        assertTrue(table.enters(301));

        table.add("same", 1200);
        // An equal score goes below the existing entry.
        assertEquals("p12", table.names[0]);
        assertEquals("same", table.names[1]);
    }
}

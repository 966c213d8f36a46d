/*
 * Loads each of the twelve level resources /mh1 to /mh12 and counts cells by type with
 * TileMap.hitTest, which returns a count when given no list. It then plays through every stage
 * with the level-skip key sequence and follows the ending into the score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* The twelve levels: each loads with one start and an exit, together they place every type; the level-skip cheat runs through all to the ending. */
public class ContentTest {
    /**
     * Every type the levels must place; 20 also counts as placed when 21 is.
     */
    private static final int[] TYPES = {1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 63,
            64, 65, 66, 67, 69, 70, 71, 72, 73, 74, 75, 90, 98, 99, 100, 101, 102, 103, 104};

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void everyLevelLoadsWithAStartAndAnExitAndAllTypesArePlaced() {
        final boolean[] placed = new boolean[105];

        for (int i = 1; i <= 12; i++) {
            GameState.level.load("/mh" + i);
            final int w = TileMap.getWidth();
            final int h = TileMap.getHeight();

            // Exactly one start cell of type 63, at least one exit of type 9, and at least one
            // cell in the range 20 to 62.
            assertEquals("/mh" + i, 1, TileMap.hitTest(null, 0, 0, w, h, 63, 63));
            assertTrue("/mh" + i, TileMap.hitTest(null, 0, 0, w, h, 9, 9) > 0);
            assertTrue("/mh" + i, TileMap.hitTest(null, 0, 0, w, h, 20, 62) > 0);

            for (int t = 1; t < placed.length; t++) {
                placed[t] |= TileMap.hitTest(null, 0, 0, w, h, t, t) > 0;
            }

            TileMap.unload("/mh" + i);
        }

        for (int i = 0; i < TYPES.length; i++) {
            assertTrue("type " + TYPES[i], placed[TYPES[i]] || TYPES[i] == 20 && placed[21]);
        }
    }

    @Test
    public void levelSkipCheatRunsThroughAllStagesToTheEnding() {
        Phone.stage(0);

        for (int i = 0; i < 12; i++) {
            assertEquals(i, GameState.levelIndex);
            assertEquals(1, Phone.state());
            // After the five-key sequence, the state changes from 1 to 2; a FIRE then leads to the
            // next stage.
            Phone.tap('6');
            Phone.tap('4');
            Phone.tap('3');
            Phone.tap('9');
            Phone.tap('4');
            assertEquals(2, Phone.state());
            Phone.frames(1);
            Phone.tap(Phone.FIRE);
            Phone.frames(2);

            // The last stage is followed by no intro, so it needs one FIRE fewer.
            if (i < 11) {
                Phone.tap(Phone.FIRE);
                Phone.frames(2);
            }
        }

        /* the lives bonus, then the ending scrolls its text up */
        assertEquals(4, Phone.state());
        Phone.until(() -> Phone.state() == 5, 50);
        Phone.frames(2);
        assertTrue(GameApp.menu.count > GameApp.menu.visible);
        final int y = Phone.number("endY");
        Phone.frames(3);
        // endY falls by one per frame while the ending scrolls.
        assertEquals(y - 3, Phone.number("endY"));

        Phone.sleep(3000);
        Phone.tap(Phone.FIRE);
        Phone.frames(1);
        assertEquals(GameApp.SCREEN_SCORES, GameApp.screen);
    }
}

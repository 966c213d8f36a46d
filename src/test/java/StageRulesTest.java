/*
 * Each test begins at stage 2 through Phone.stage and finds each tile by its type, except the
 * crumbling floor, which is at a fixed place. It covers the hint item, floor, trap, spikes, heart,
 * and a game over that leads into the name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Stage 2's tiles: the hint box, crumbling floor, the trap, spikes, the heart; and a game over. */
public class StageRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void newStage() {
        Phone.stage(1);
    }

    @Test
    public void hintItemShowsItsTextUntilAKey() {
        final int[] hint = Phone.find(15);
        Phone.place(hint[0] - 20, hint[1] - 12);
        // State 6 is the hint view; the hint tile is cleared once it is taken.
        Phone.hold(Phone.RIGHT, () -> Phone.state() == 6, 10);
        Phone.frames(1);
        assertEquals(0, Phone.tileAt(hint[0], hint[1]));
        assertTrue(GameApp.menu.count > 1);

        /* keys within the first second do not close it */
        Phone.tap(Phone.FIRE);
        // Within the first second, keys are ignored and the state stays at 6.
        assertEquals(6, Phone.state());
        Phone.sleep(1000);
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.state());
        // Closing the hint sets the frame delay back to 80 ms.
        assertEquals(80, GameState.frameDelay);
    }

    @Test
    public void crumblingFloorGivesWay() {
        /* three frames standing on tile 29: 29 -> 30 -> 32 -> 34, its right neighbour 31 -> 33 -> 35 */
        Phone.place(60, 60);
        assertEquals(34, Phone.tileAt(60, 78));
        assertEquals(35, Phone.tileAt(66, 78));
        Phone.frames(1);
        // One frame later, both floor tiles are gone and the player starts to fall.
        assertEquals(0, Phone.tileAt(60, 78));
        assertEquals(0, Phone.tileAt(66, 78));
        Phone.until(() -> Phone.number("scrollY") > 60, 5);
    }

    @Test
    public void trapSnapsHurtsAndRests() {
        final int[] trap = Phone.find(12);
        Phone.place(trap[0] - 20, trap[1] - 12);
        Phone.hold(Phone.RIGHT, () -> Phone.number("health") == 3, 10);
        // The snapped trap shows tile 23 and returns to 22 within 25 frames.
        assertEquals(23, Phone.tileAt(trap[0], trap[1]));
        Phone.until(() -> Phone.tileAt(trap[0], trap[1]) == 22, 25);
    }

    @Test
    public void spikesKill() {
        final int[] spikes = Phone.find(1);
        Phone.place(spikes[0], spikes[1] - 30);
        // Landing on the spikes puts the player in state 5.
        Phone.until(() -> Phone.number("playerState") == 5, 10);
    }

    @Test
    public void heartRefillsHealth() {
        final int[] heart = Phone.find(10);
        Phone.sprite("activeSprites", 1).x = 0; /* the walker beside it goes away */
        Phone.set("health", (byte) 1);
        Phone.place(heart[0] + 10, heart[1] - 6);
        Phone.hold(Phone.LEFT, () -> Phone.number("health") == 4, 10);
    }

    @Test
    public void gameOverAsksTheNameForAHighScore() throws Exception {
        // With one life, an entering score and one unit of time, running out of time gives state
        // 3, then the score screen with the name box open.
        Phone.set("lives", (byte) 1);
        Phone.set("score", 99999);
        Phone.set("timeLeft", (short) 1);
        Phone.until(() -> Phone.state() == 3, 60);
        Phone.until(() -> GameApp.screen == GameApp.SCREEN_SCORES, 60);

        final Field box = GameApp.class.getDeclaredField("nameBox");
        box.setAccessible(true);
        assertNotNull(box.get(Phone.get("app")));
    }
}

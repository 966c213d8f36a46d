/*
 * JUnit tests that boot the game once through the Phone helper, press keys and read fields by name
 * to check the title flow: startup with a seeded score table, pausing and resuming play, turning
 * help pages, saving a named high score, and the held-key bitmask. The tests share one running
 * game and its static state, so they use Phone.title with a menu entry number, or write fields
 * directly, to reach a known screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/* The start, the title's menu, pause and continue, help, high scores, name entry and exit. */
public class TitleTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void startLoadsToTitleWithSeededTable() {
        /* Phone.start waited for the title */
        assertTrue(GameState.level != null);
        assertEquals(10, GameApp.highScores.count);
        assertEquals("Menu", GameApp.softKeyLabel);

        // The seeded table must be in descending order, with each of the 10 scores no higher than
        // the one before it.
        for (int i = 1; i < 10; i++) {
            assertTrue(GameApp.highScores.scores[i - 1] >= GameApp.highScores.scores[i]);
        }
    }

    @Test
    public void newGamePausesToTitleAndContinues() {
        Phone.title(1);
        Phone.waitFor("stage intro", () -> Phone.state() == 0);
        Phone.sleep(300);

        /* paused in the stage intro: Continue shows the intro again, its time begun anew */
        Phone.key(Phone.MENU);
        // The time is taken before FIRE, so a restarted intro must set stateStartMillis at or
        // after it. An intro that merely resumed would keep its earlier start.
        final long paused = System.currentTimeMillis();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the intro again", () -> Phone.state() == 0 && (Long) Phone.get("stateStartMillis") >= paused);
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.state() == 1);

        Phone.key(Phone.MENU);
        assertEquals(GameApp.SCREEN_TITLE, GameApp.screen);
        assertTrue(GameApp.gamePaused);
        // The scroll position is saved here to show that Continue resumes the level where it
        // stood.
        final int x = Phone.number("scrollX");

        Phone.key(Phone.FIRE);
        assertEquals(GameApp.SCREEN_GAME, GameApp.screen);
        assertFalse(GameApp.gamePaused);
        assertEquals(1, Phone.state());
        assertEquals(x, Phone.number("scrollX"));

        /* the phone pausing the MIDlet pauses the game too */
        ((GameApp) Phone.get("app")).pauseApp();
        assertEquals(GameApp.SCREEN_TITLE, GameApp.screen);
        assertTrue(GameApp.gamePaused);
    }

    @Test
    public void helpPagesTurnAndLeave() {
        Phone.title(2);
        assertEquals(GameApp.SCREEN_HELP, GameApp.screen);
        Phone.waitFor("help page", () -> (Byte) Phone.get("menuDirty") == 0);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Starting from page 0, two RIGHT presses reach index 2, and LEFT brings it back to 1.
        assertEquals(2, Phone.number("menuIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.number("menuIndex"));
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(GameApp.SCREEN_TITLE, GameApp.screen);
    }

    @Test
    public void scoreEntersTableByNameAndOutlivesRestart() throws Exception {
        final GameApp app = (GameApp) Phone.get("app");
        app.onExit(true, 99990);
        // nameBox is private, so it is reached by reflection to type a name into it.
        final Field box = GameApp.class.getDeclaredField("nameBox");
        box.setAccessible(true);
        ((TextBox) box.get(app)).setString("Tess");
        app.commandAction(null, null);

        assertEquals(GameApp.SCREEN_SCORES, GameApp.screen);
        // A freshly built table must read back the saved entry, not just the one held in memory.
        assertEquals("Tess", new HighScoreTable().names[0]);
        assertEquals(99990, new HighScoreTable().scores[0]);

        /* a score below the table shows it without asking */
        app.onExit(true, 1);
        // A null nameBox shows that no name prompt was created.
        assertEquals(null, box.get(app));
        Phone.key(Phone.FIRE);
        assertEquals(GameApp.SCREEN_TITLE, GameApp.screen);

        Phone.title(3);
        assertEquals(GameApp.SCREEN_SCORES, GameApp.screen);
        assertTrue(GameApp.menu.count >= 10);
    }

    @Test
    public void heldKeysSetTheirBits() {
        final int[] codes = {Phone.UP, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.RIGHT, Canvas.KEY_NUM5, Canvas.KEY_NUM1, Canvas.KEY_NUM3};
        // KEY_NUM5 maps to bit 4, the same bit as FIRE.
        final int[] bits = {1, 2, 4, 8, 0x10, 4, 0x80, 0x200};

        for (int i = 0; i < codes.length; i++) {
            KeyInput.keyState = 0;
            GameApp.screen = GameApp.SCREEN_LOADING;
            GameApp.keys.keyPressed(codes[i]);
            assertEquals(bits[i], KeyInput.keyState);
            GameApp.keys.keyReleased(codes[i]);
            assertEquals(0, KeyInput.keyState);
        }

        GameApp.runIntro();
    }
}

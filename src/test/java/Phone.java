import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (once a JVM:
 * each test class runs in a JVM of its own), sends keys and reads GameState's fields.
 * play() holds GameApp's loop off the game (on the loading screen) so that a test
 * runs the game's frames itself, one tick and paint each, as the loop does.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int MENU = -7;

    static Graphics g;

    static void start() {
        if (g != null) {
            return;
        }

        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameApp"});
        waitFor("title", new Check() {
            public boolean ok() {
                return GameApp.screen == GameApp.SCREEN_TITLE;
            }
        });
        g = Image.createImage(GameApp.width, GameApp.height).getGraphics();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(final String what, final Check check) {
        for (long end = System.currentTimeMillis() + 15000; !check.ok(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /* a key as the phone sends it: pressed and released */
    static void key(final int code) {
        GameApp.keys.keyPressed(code);
        GameApp.keys.keyReleased(code);
    }

    /* picks a title item by walking the title menu down from the top */
    static void title(final int item) {
        for (int i = 0; i < 5; i++) {
            key(UP);
        }

        for (int i = GameApp.introRunning ? 0 : 1; i < item; i++) {
            key(DOWN);
        }

        key(FIRE);
    }

    /* a new game from the title, its stage intro skipped, then the frames run by the test */
    static void newGame(final int stage) {
        title(1);
        waitFor("stage intro", new Check() {
            public boolean ok() {
                return state() == 0 && (Byte) get("backgroundLoaded") == 1;
            }
        });
        GameApp.screen = GameApp.SCREEN_LOADING;
        sleep(200);
        if (stage > 0) {
            GameState.levelIndex = (byte) stage;
            GameState.resetLevel(0);
            GameState.levelIndex = (byte) stage;
            frames(2);
        }
        GameState.handleKey(FIRE);
        frames(2);
    }

    /* a key held down during n frames of play */
    static void hold(final int code, final int n) {
        GameApp.keys.keyPressed(code);
        GameState.handleKey(code);
        frames(n);
        GameApp.keys.keyReleased(code);
    }

    static void frames(final int n) {
        for (int i = 0; i < n; i++) {
            sleep(81);
            GameState.tick();
            GameState.paint(g, false);
        }
    }

    /* the player's top left at a cell of the level, standing still */
    static void place(final int col, final int row) {
        set("scrollX", col * 6);
        set("scrollY", row * 6);
        set("vertSpeed", 0);
        frames(3);
    }

    static int state() {
        return (Integer) get("state");
    }

    static int number(final String field) {
        return ((Number) get(field)).intValue();
    }

    static Object get(final String field) {
        try {
            return field(field).get(null);
        } catch (final IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(final String field, final Object value) {
        try {
            field(field).set(null, value);
        } catch (final IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(final String name) {
        try {
            final Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (final NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}

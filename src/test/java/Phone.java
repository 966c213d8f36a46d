import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (once a JVM:
 * each test class runs in a JVM of its own), sends keys and reads GameState's fields.
 * stage() holds GameApp's loop off the game (on the loading screen) so that a test
 * runs the game's frames itself, one tick and paint each, as the loop does.
 */
final class Phone {
    /**
     * Key codes as the canvas receives them. MENU is the right soft key that pauses the game.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int MENU = -7;

    static Graphics g;

    static void start() {
        // g is set only once the title has been reached, so it marks the app as started.
        if (g != null) {
            return;
        }

        // A memory record store keeps each JVM's saved scores separate from the next.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameApp"});
        waitFor("title", () -> GameApp.screen == GameApp.SCREEN_TITLE);
        // An offscreen image the size of the screen, used for the paints in frames().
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
        // UP stops at the top item, whether that is 0 or 1, so five presses reach the top either
        // way.
        for (int i = 0; i < 5; i++) {
            key(UP);
        }

        // Counting starts from the top item shown, which is 0 only while paused.
        for (int i = GameApp.gamePaused ? 0 : 1; i < item; i++) {
            key(DOWN);
        }

        key(FIRE);
    }

    /* a stage begun as New game begins it, its intro ended by a key; the frames are then the test's */
    static void stage(final int index) {
        // On the loading screen the loop stops ticking. The sleep lets a frame the loop has
        // already begun finish first.
        GameApp.screen = GameApp.SCREEN_LOADING;
        sleep(100);
        GameState.levelIndex = (byte) index;
        GameState.resetLevel(0);
        frames(2);
        tap(FIRE);
        frames(2);
    }

    /* a key held in play, as the game screen takes it, until the check holds (at most n frames) */
    static void hold(final int code, final Check check, final int n) {
        // With the screen on loading, the canvas only records the key, so the game's handler is
        // called directly.
        GameApp.keys.keyPressed(code);
        GameState.handleKey(code);
        until(check, n);
        GameApp.keys.keyReleased(code);
    }

    static void tap(final int code) {
        // Presses and releases with no frames in between.
        hold(code, () -> true, 0);
    }

    /* frames of play until the check holds, at most n */
    static void until(final Check check, final int n) {
        for (int i = 0; i < n && !check.ok(); i++) {
            frames(1);
        }

        // The check runs again after the loop, so n frames without success also fail.
        if (!check.ok()) {
            throw new AssertionError("not reached in " + n + " frames");
        }
    }

    static void frames(final int n) {
        for (int i = 0; i < n; i++) {
            // A little longer than the 80 ms frameDelay, so each frame is at least as long as the
            // loop's.
            sleep(81);
            GameState.tick();
            GameState.paint(g, false);
        }
    }

    /* the player's top left put at a level pixel, at rest, unhurt for a while */
    static void place(final int x, final int y) {
        set("scrollX", x);
        set("scrollY", y);
        set("walkSpeed", 0);
        set("hitCooldown", (byte) 0);
        frames(3);
    }

    /* the top left of the first cell of a tile type in the current level */
    static int[] find(final int type) {
        // Room for one hit keeps only the first match.
        final HitList list = new HitList(1);
        TileMap.hitTest(list, 0, 0, TileMap.getWidth(), TileMap.getHeight(), type, type);
        return new int[] {list.xs[0], list.ys[0]};
    }

    /* the tile id at a level pixel, 0 where empty */
    static int tileAt(final int x, final int y) {
        final HitList list = new HitList(1);
        // Matches any tile type from 1 to 63; subTypes holds the tile id.
        return TileMap.hitTest(list, x, y, 1, 1, 1, 63) == 0 ? 0 : list.subTypes[0];
    }

    /* the first sprite in a list of GameState's whose type is given */
    static Sprite sprite(final String list, final int type) {
        final java.util.Vector v = (java.util.Vector) get(list);

        for (int i = 0; i < v.size(); i++) {
            if (((Sprite) v.elementAt(i)).type == type) {
                return (Sprite) v.elementAt(i);
            }
        }

        throw new AssertionError("no sprite of type " + type);
    }

    static int state() {
        // state is boxed as an Integer; number() handles the byte and short fields.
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

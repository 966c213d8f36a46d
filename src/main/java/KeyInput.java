/*
 * Full-screen canvas that turns key presses and releases into bits of the shared static keyState,
 * which game code can poll for held keys. It passes each press and each paint on to GameApp. It
 * also stops sound when hidden, resumes music on return while the game screen is active, and
 * forwards size changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full screen canvas: keeps the state of the held keys for the
 * game and hands every key and paint on to GameApp's current screen.
 */
public final class KeyInput extends Canvas {
    /* bits: 1 up, 2 down, 4 fire, 8 left, 0x10 right, 0x80 NUM1, 0x200 NUM3 */
    public static int keyState;

    private final GameApp app;

    public KeyInput(final GameApp owner) {
        app = owner;
        setFullScreenMode(true);
    }

    /**
     * Each test accepts either the number key or any key that GameApp.keys maps to that game
     * action.
     */
    public static final boolean isUp(final int keyCode) {
        return keyCode == KEY_NUM2 || GameApp.keys.getGameAction(keyCode) == UP;
    }

    public static final boolean isDown(final int keyCode) {
        return keyCode == KEY_NUM8 || GameApp.keys.getGameAction(keyCode) == DOWN;
    }

    public static final boolean isLeft(final int keyCode) {
        return keyCode == KEY_NUM4 || GameApp.keys.getGameAction(keyCode) == LEFT;
    }

    public static final boolean isRight(final int keyCode) {
        return keyCode == KEY_NUM6 || GameApp.keys.getGameAction(keyCode) == RIGHT;
    }

    public static final boolean isFire(final int keyCode) {
        return keyCode == KEY_NUM5 || GameApp.keys.getGameAction(keyCode) == FIRE;
    }

    private static final int keyBit(final int keyCode) {
        // The order matters: a key that matches several tests gets only the first bit, for example
        // up before fire.
        if (isUp(keyCode)) {
            return 1;
        } else if (isDown(keyCode)) {
            return 2;
        } else if (isFire(keyCode)) {
            return 4;
        } else if (isLeft(keyCode)) {
            return 8;
        } else if (isRight(keyCode)) {
            return 0x10;
        } else if (keyCode == KEY_NUM1) {
            return 0x80;
        } else if (keyCode == KEY_NUM3) {
            return 0x200;
        }

        // Keys without a bit leave keyState unchanged.
        return 0;
    }

    protected void paint(final Graphics g) {
        app.paint(g);
    }

    protected void keyPressed(final int keyCode) {
        // The bit is set before the screen sees the press, so the screen already reads the updated
        // keyState.
        keyState |= keyBit(keyCode);
        app.keyPressed(keyCode);
    }

    protected void keyReleased(final int keyCode) {
        // Only this key's bit is cleared, so other held keys stay set.
        keyState &= ~keyBit(keyCode);
    }

    protected void hideNotify() {
        GameState.stopSound();
    }

    protected void showNotify() {
        if (GameApp.screen == GameApp.SCREEN_GAME) {
            GameState.resumeMusic();
        }
    }

    protected void sizeChanged(final int w, final int h) {
        GameApp.width = w;
        GameApp.height = h;
        GameState.setSize(w, h);
    }
}

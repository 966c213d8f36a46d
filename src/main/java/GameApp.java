/*
 * Starts on startApp by putting the KeyInput screen on the display and starting a thread that runs
 * run(). run loads texts, the font, the soft-key bar's geometry, scores, sound and drawing, with
 * setProgress repainting a loading bar between steps, and then loops: it ticks GameState only on
 * the game screen, repaints, and sleeps GameState.frameDelay. The static screen value picks what
 * paint draws and what keyPressed does. The flush flag marks the first paint after a screen change
 * so each screen clears its background once. onExit and commandAction take a finished game through
 * a name TextBox into the score screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: loads everything behind a loading screen,
 * then runs the loop and shows the title, the game, help and high scores.
 */
public final class GameApp extends MIDlet implements Runnable, CommandListener {
    /**
     * Set once by run() on the loader thread and read statically by other classes; each stays null
     * until its loading step has run.
     */
    public static HighScoreTable highScores;
    public static Sound sound;
    public static TextBundle texts;
    public static KeyInput keys;
    public static Draw gfx;
    public static Menu menu;

    public static int width;
    public static int height;
    public static Font font;
    /**
     * The highlighted title entry cycles through these, one entry per title frame, wrapping after
     * the eighth.
     */
    public static final int[] colors = {0xffffff, 0xffff80, 0xffff00, 0xffc000, 0xff8000, 0xffc000, 0xffff00, 0xffff80};

    /* the right soft key's label in a bar at the bottom right corner */
    public static String softKeyLabel;
    /**
     * run computes these from the label width and font height; barX leaves barMarginW pixels
     * beside the label. For example, a 176 px wide screen and a 24 px label give 176 - 24 - 6 =
     * 146.
     */
    public static int barX;
    public static int barY;
    public static int barHeight;
    public static int barBodyW;
    public static int barMarginW = 6;

    /* a game is paused at the title */
    public static boolean gamePaused;

    /**
     * These values select a branch in both paint and keyPressed; any value not listed there falls
     * to paint's default branch, which is the score table.
     */
    static final int SCREEN_LOADING = 0;
    static final int SCREEN_TITLE = 1;
    static final int SCREEN_GAME = 2;
    static final int SCREEN_HELP = 3;
    static final int SCREEN_SCORES = 4;
    static int screen;
    /**
     * True for the first paint after show() or nextScreen(); paint reads and clears it. It starts
     * true so the loading screen's first frame also counts as the first.
     */
    private static boolean flush = true;

    private int progress;
    private String status = "";
    /**
     * 0 is Continue, which can only be reached while gamePaused; 1 starts a new game at level 0; 2
     * is help, 3 the scores, and 4 or above exits.
     */
    private int titleItem = 1;
    private int colorStep;
    private TextBox nameBox;
    private int newScore;
    private boolean running = true;

    public void startApp() {
        // startApp may be called again after pauseApp, so the null check creates the screen and
        // the loop thread only once.
        if (keys == null) {
            keys = new KeyInput(this);
            Display.getDisplay(this).setCurrent(keys);
            new Thread(this).start();
        }
    }

    public void pauseApp() {
        /* a game in play is paused at the title, as the right soft key does */
        if (screen == SCREEN_GAME) {
            keyPressed(-7);
        }
    }

    public void destroyApp(final boolean unconditional) {
        // The loop checks this flag only between frames, so the thread ends after its current
        // sleep.
        running = false;
        GameState.stopSound();
    }

    public void run() {
        width = keys.getWidth();
        height = keys.getHeight();

        setProgress(5, "[loading Texts]");
        texts = new TextBundle("/text");
        font = Draw.makeFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        softKeyLabel = TextBundle.getText("mnu");
        barBodyW = font.stringWidth(softKeyLabel);
        barHeight = font.getHeight() + 2;
        barX = width - barBodyW - barMarginW;
        barY = height - barHeight;

        setProgress(20, "[loading Scores]");
        highScores = new HighScoreTable();
        setProgress(35, "[init Sound]");
        sound = new Sound();
        setProgress(50, "[init Graphics]");
        gfx = new Draw();
        menu = new Menu();
        // A null text keeps the previous status line on the loading screen.
        setProgress(65, null);

        new GameState(this, width, height);
        GameState.initGame();

        // An empty table, on the first run or after a lost store, is filled with seeded entries
        // before the title shows.
        if (highScores.count == 0) {
            GameState.seedHighScores();
        }

        showTitle();

        while (running) {
            if (screen == SCREEN_GAME) {
                GameState.tick();
            }

            // serviceRepaints blocks until paint has run, so each tick is drawn before the sleep.
            keys.repaint();
            keys.serviceRepaints();

            try {
                Thread.sleep(GameState.frameDelay);
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * The forced repaint makes the loading bar appear between the blocking load steps, all of
     * which run on this same thread.
     */
    public void setProgress(final int percent, final String text) {
        progress = percent;

        if (text != null) {
            status = text;
        }

        keys.repaint();
        keys.serviceRepaints();
    }

    public static void runIntro() {
        show(SCREEN_TITLE);
    }

    public void showTitle() {
        runIntro();
    }

    /**
     * Only sets flush, so the current screen repaints in full on its next frame without changing.
     */
    public static void nextScreen() {
        flush = true;
    }

    private static void show(final int next) {
        screen = next;
        flush = true;
    }

    /**
     * The game is over or its ending done: asks the name where the score
     * enters the table, then shows the table.
     */
    public void onExit(final boolean showScores, final int score) {
        // A score that enters the table sets screen directly, without flush, while the TextBox
        // covers the canvas; the name is limited to 12 characters.
        if (highScores.enters(score)) {
            newScore = score;
            screen = SCREEN_SCORES;
            nameBox = new TextBox(TextBundle.getText("nam"), "", 12, TextField.ANY);
            nameBox.addCommand(new Command(TextBundle.getText("ok"), Command.OK, 1));
            nameBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(nameBox);
        } else if (showScores) {
            showScores();
        } else {
            showTitle();
        }
    }

    public void commandAction(final Command c, final Displayable d) {
        // The name box carries only the OK command, so any command means the name is confirmed;
        // the table is saved before the scores are shown.
        highScores.add(nameBox.getString(), newScore);
        highScores.save();
        nameBox = null;
        Display.getDisplay(this).setCurrent(keys);
        showScores();
    }

    private void showScores() {
        final StringBuffer text = new StringBuffer();

        for (int i = 0; i < highScores.count; i++) {
            // Each line reads like "1. name  1200", ending in a newline, so the menu can split it
            // into rows.
            text.append(i + 1).append(". ").append(highScores.names[i]).append("  ").append(highScores.scores[i]).append('\n');
        }

        menu.clear();
        menu.setTitle(text.toString());
        menu.setBounds(8, font.getHeight() * 3, width - 8, height - 1, 0);
        show(SCREEN_SCORES);
    }

    void keyPressed(final int keyCode) {
        switch (screen) {
            case SCREEN_TITLE:
                if (KeyInput.isUp(keyCode)) {
                    // The top limit is 0 only while a game is paused, so Continue cannot be
                    // reached otherwise.
                    if (titleItem > (gamePaused ? 0 : 1)) {
                        titleItem--;
                    }
                } else if (KeyInput.isDown(keyCode)) {
                    if (titleItem < 4) {
                        titleItem++;
                    }
                } else if (KeyInput.isFire(keyCode)) {
                    selectTitleItem();
                }
                break;

            case SCREEN_GAME:
                // -7 is the right soft key; pauseApp sends the same code.
                if (keyCode == -7) {
                    /* the right soft key pauses the game at the title */
                    GameState.stopSound();
                    gamePaused = true;
                    titleItem = 0;
                    runIntro();
                } else {
                    GameState.handleKey(keyCode);
                }
                break;

            case SCREEN_HELP:
                GameState.handleMenuKey(keyCode);
                break;

            case SCREEN_SCORES:
                // While the name box is open, keys are ignored; after that, any key returns to the
                // title.
                if (nameBox == null) {
                    showTitle();
                }
                break;

            default:
        }
    }

    private void selectTitleItem() {
        switch (titleItem) {
            case 0:
                gamePaused = false;
                titleItem = 1;
                show(SCREEN_GAME);
                GameState.resumeMusic();
                break;

            case 1:
                gamePaused = false;
                // levelIndex is cleared before resetLevel(0), so New game always starts at the
                // first stage, even after a paused game.
                GameState.levelIndex = 0;
                GameState.resetLevel(0);
                show(SCREEN_GAME);
                break;

            case 2:
                show(SCREEN_HELP);
                break;

            case 3:
                showScores();
                break;

            default:
                // Both the exit entry and any out-of-range item end the loop and the MIDlet.
                running = false;
                notifyDestroyed();
        }
    }

    void paint(final Graphics g) {
        final boolean first = flush;
        final int lineHeight = g.getFont().getHeight();

        flush = false;

        switch (screen) {
            case SCREEN_LOADING:
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                g.setColor(0xffffff);
                g.drawRect(10, height / 2 - 6, width - 21, 11);
                // For example, with a width of 176 and progress 50, the inner bar is (176 - 24) *
                // 50 / 100 = 76 px wide.
                g.fillRect(12, height / 2 - 4, (width - 24) * progress / 100, 8);
                Draw.drawText(g, status, 0, height / 2 + 10, 1);
                break;

            case SCREEN_TITLE: {
                if (first) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);
                }

                // drawIntro gets the y where five menu lines plus 4 px still fit, and returns the
                // y where the menu area starts.
                final int baseY = GameState.drawIntro(g, first, height - 5 * lineHeight - 4);

                // The clip is reset to the full screen so the fill below baseY and the menu lines
                // are drawn whole whatever clip is left on g.
                g.setClip(0, 0, width, height);
                g.setColor(0x000000);
                g.fillRect(0, baseY, width, height - baseY);

                if (++colorStep >= colors.length) {
                    colorStep = 0;
                }

                for (int i = gamePaused ? 0 : 1, y = baseY + 2; i <= 4; i++, y += lineHeight) {
                    g.setColor(i == titleItem ? colors[colorStep] : 0x808080);
                    Draw.drawText(g, TextBundle.getText("m" + i), 0, y, 1);
                }
                break;
            }

            case SCREEN_GAME:
                GameState.paint(g, first);
                break;

            case SCREEN_HELP:
                GameState.paintMenu(g, first);
                break;

            default:
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                g.setColor(0xffffff);
                // 129 combines 1 (centred) and 128 (grey shadow).
                Draw.drawText(g, TextBundle.getText("hsc"), 0, lineHeight, 129);
                menu.paint(g, true, false);
        }
    }
}

/*
 * Runs a side-scrolling platform game as one set of static fields shared by every method, plus the
 * title intro animation and the paged help screen. A screen state machine drives it. State 0 shows
 * the stage caption and loads the level, 1 is play, 2 counts the level bonus, 3 is game over, 4
 * counts the life bonus after the last level, 5 scrolls the ending text, and 6 shows a hint box
 * over the paused game. During play, tick() advances physics, enemies and platforms in fixed 80 ms
 * steps, handleKey() turns key presses into player states, and paint() draws the tile map, sprites
 * and HUD and resolves contact damage. The constructor must run first because it sets app and
 * random, and initGame() must run before resetLevel(), which queues the first level.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Set only by the constructor; used for loading progress, returning to the title and reporting
     * the final score.
     */
    private static GameApp app;
    private static KeyInput keys;
    private static HighScoreTable highScores;
    private static TextBundle texts;
    private static Sound sound;
    private static Draw gfx;
    private static Menu menu;
    private static Random random;

    private static int screenWidth;
    private static int screenHeight;

    /**
     * setState() sets this to 80 during play and to 50 on every other screen.
     */
    public static int frameDelay = 80;

    /**
     * Sound handles from initGame(); they stay -1 until then, and levelMusic picks one of the two
     * for each level.
     */
    private static byte musicTrackA = -1;
    private static byte musicTrackB = -1;

    private static final String[] playerNames = {
            "Anna", "Bert", "Carl", "Dana", "Emma", "Finn", "Gina", "Hank", "Iris", "Jack"
    };

    // ===== Map =====
    public static TileMap level;
    /**
     * Receives the tiles found by each collision query; processTiles(), blockSideways(),
     * blockVertically() and triggerTile() read the hit at a given index.
     */
    private static HitList tileHits;
    /**
     * Sized for one hit, so updatePlatforms() only ever reads the first direction marker found.
     */
    private static HitList markerHits;

    // ===== View =====
    private static int viewX;
    /**
     * The view rectangle is centred on the screen, at most 228 pixels wide and no taller than the
     * level.
     */
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Index of the "/ba" map layer; triggerTile() only changes tiles on this layer.
     */
    private static int backgroundId;

    private static int score;
    /**
     * Wraps at 100 in addScore(), and each wrap adds a life.
     */
    private static byte coinCount;
    private static byte lives;
    /**
     * Ranges 0 to 4 and selects the frame of the hudLives sprite.
     */
    private static byte health;
    /**
     * Time of the last game step; tick() skips calls that come less than 80 ms after it.
     */
    private static long lastTickMillis;

    // ===== Game state machine =====
    private static int state = -1;
    /**
     * Time the current screen began; the timed screens measure their delays from it, and
     * handleKey() sets it to 0 to skip or end them.
     */
    private static long stateStartMillis;
    /**
     * Set by setState(); the first paint of a screen clears it and does that screen's one-time
     * setup.
     */
    private static byte redrawFlag = 1;

    private static String levelName;
    private static short levelWidth;
    private static short levelHeight;
    /**
     * Counted in game steps and decreased once per step; the HUD shows a tenth of it, so 2500
     * displays as 250.
     */
    private static short timeLeft = 2500;
    public static byte levelIndex;
    /**
     * Makes state 0 call startLevel() only once per caption screen.
     */
    private static byte backgroundLoaded;
    /**
     * When 1, startLevel() reloads the map and respawns its objects; otherwise it only restarts
     * the player at the checkpoint.
     */
    private static byte loadPending;

    // ===== Player =====
    private static Sprite player = new Sprite();

    private static Image tileImage;

    // ===== Scroll / motion =====
    private static int scrollX;
    /**
     * scrollX and scrollY hold the player's top-left position in level pixels, and the player
     * sprite is moved to match after every change.
     */
    private static int scrollY;
    private static int lastScrollX;
    private static int lastScrollY;
    /**
     * Player state: 0 standing, 1 walking, 2 falling, 3 rising jump, 4 climbing, 5 dying.
     */
    private static byte playerState;
    private static byte facing;
    /**
     * Horizontal speed in pixels per step, kept between -6 and 6; positive moves right.
     */
    private static int walkSpeed;
    /**
     * Vertical speed in pixels per step, positive downward; gravity raises it by 3 per step up to
     * 7.
     */
    private static int jumpSpeed;
    /**
     * fallStart is the y where the rising jump began; jumpStartY is the y where falling began and
     * sets fall damage.
     */
    private static int fallStart;
    private static int jumpStartY;
    /**
     * Set once a mid-air jump is used; handleKey() allows a jump in states 2 and 3 only while it
     * is 0.
     */
    private static byte jumpFlag;
    private static long endStartMillis;
    /**
     * Steps of invulnerability after a hit; loseHealth() ignores damage while it is non-zero, and
     * paint() counts it down and blinks the player.
     */
    private static byte hitCooldown;
    private static String endMessage;
    private static byte endFlag;

    // ===== Cursor / shot =====
    private static Sprite cursor = new Sprite();
    /**
     * Direction the shot travels, fixed when it is fired.
     */
    private static byte cursorFacing;
    private static byte cursorVisible;

    // ===== HUD =====
    private static Sprite hudIcon = new Sprite();

    /**
     * Shots in stock; shotAnimTimer keeps the hint icon drawn for a few frames after the last shot
     * is fired.
     */
    private static byte shotsLeft;
    private static byte shotAnimTimer;

    // ===== Sprite lists =====
    private static Vector platforms = new Vector(5, 3);
    /**
     * Only activeSprites are moved, drawn and hit-tested; updateCamera() moves sprites out of
     * range into pendingSprites and back.
     */
    private static Vector activeSprites = new Vector(12, 3);
    private static Vector pendingSprites = new Vector(12, 3);

    private static Image enemyImage;

    // ===== Sprite frame definitions =====
    private static final byte[] animIdle = {0};
    private static final byte[] animIdleAlt = {6};
    private static final byte[] animWalk = {1, 2, 3, 4};
    private static final byte[] animWalkAlt = {7, 8, 9, 10};
    private static final byte[] animJumpA = {5};
    private static final byte[] animJumpB = {11};
    private static final byte[] animFallA = {2, 3, 4, 5, 5, 5, 5};
    private static final byte[] animFallB = {8, 9, 10, 11, 11, 11, 11};
    private static final byte[] animClimb = {12, 13, 14, 15};
    private static final byte[] animDying = {16, 17};
    private static final byte[] animRun = {1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8, 9, 10, 11, 11, 11, 11};
    /**
     * Frame list for the spinning HUD icon, which shows each of four frames for two paints.
     */
    private static final byte[] frameSeq = {0, 0, 1, 1, 2, 2, 3, 3};
    /**
     * Frame lists handed to TileMap.drawFrames() when the player touches a type 12 tile; the list
     * depends on the player's direction.
     */
    private static final byte[] animHurt = {23, 23, 23, 23, 23, 23, 23, 23, 23, 22};
    private static final byte[] animDeath = {43, 43, 43, 43, 43, 43, 43, 43, 43, 22};

    // ===== Sprite metadata =====
    private static final short[] spriteOffsetX = {0, 0, 52, 0, 0, 44, 0, 0, 0, 60, 60, 84, 73, 60, 73, 0};
    private static final short[] spriteOffsetY = {0, 19, 19, 38, 46, 37, 49, 69, 88, 88, 49, 69, 59, 62, 49, 0};
    private static final short[] spriteWidth = {30, 13, 17, 11, 8, 18, 15, 21, 15, 17, 13, 15, 8, 9, 15, 0};
    private static final short[] spriteHeight = {19, 19, 18, 8, 2, 12, 20, 19, 18, 18, 13, 23, 3, 7, 10, 0};
    private static final byte[] spriteFrameCounts = {4, 4, 4, 4, 1, 4, 4, 4, 4, 1, 1, 1, 1, 2, 2, 0};
    private static final short[] spritePoints = {100, 100, 80, 90, 0, 80, 80, 80, 100, 0, 0, 0, 0, 0, 0, 0};

    private static final byte[] singleFrame = {0};
    private static final byte[] frameTwo = {2, 2, 3, 3};
    private static final byte[] frameSmall = {0, 0, 1, 1};

    /**
     * Frame list used while a sprite of each type moves left (flag bit 1 clear); frameRight is
     * used while it moves right.
     */
    private static final byte[][] frameLeft = {
            frameTwo, frameTwo, frameTwo, frameTwo, singleFrame, frameTwo, frameTwo,
            frameTwo, frameTwo, singleFrame, singleFrame, singleFrame, singleFrame,
            singleFrame, null, null
    };

    private static final byte[][] frameRight = {
            frameSmall, frameSmall, frameSmall, frameSmall, singleFrame, frameSmall, frameSmall,
            frameSmall, frameSmall, singleFrame, singleFrame, singleFrame, singleFrame,
            singleFrame, null, null
    };

    /**
     * Restart position after a lost life; an object of type 63 sets it when the map loads, and
     * type 13 tiles move it.
     */
    private static short checkpointX;
    private static short checkpointY;

    /**
     * One entry per level (12 in all); 0 selects musicTrackA, anything else musicTrackB.
     */
    private static final byte[] levelMusic = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};

    // ===== HUD widgets =====
    private static Sprite hudLives = new Sprite();
    private static Sprite hudHeart = new Sprite();
    private static Sprite hudCoin = new Sprite();
    private static Sprite hudScore = new Sprite();
    private static Sprite hudTime = new Sprite();
    private static Sprite hudBox = new Sprite();
    private static Sprite digitSprite = new Sprite();

    private static int hudRowY;
    /**
     * X positions where drawHud() prints lives, coins, score and time, all on row hudRowY.
     */
    private static int[] hudX = new int[4];

    private static Image backgroundImage;
    private static int bgRequested;

    /**
     * An easing curve from 1 to 100 percent in 21 steps; its length is the fade length in
     * drawCredits(), and its values are the slide-in percentages in drawIntro().
     */
    private static final byte[] creditSteps = {1, 2, 3, 5, 7, 11, 16, 23, 32, 41, 51, 60, 69, 78, 85, 90, 94, 96, 98, 99, 100};
    private static long creditsTimer;
    private static byte creditFrame;
    private static byte creditPhase;
    private static byte creditFlip;
    private static String creditLine1;
    private static String creditLine2;
    private static byte creditIndex;
    private static int introGap;
    private static int creditY;
    private static int introStartY;
    private static int lineHeight;

    private static int introScrollX;
    private static int introScrollY;
    private static int introClipX;
    private static int introClipY;
    private static int introClipW;
    private static int introClipH;
    private static int introWidth;
    private static int introHeight;

    private static Image huhnImage;
    private static Image jaegerImage;
    private static int jaegerY;
    private static int jaegerFrame;
    private static int huhnX;
    private static int huhnFrame;
    private static byte introStarted = 1;

    /**
     * Key code sequences that checkCheats() compares with the newest entries of keyHistory.
     */
    private static final byte[][] cheatCodes = {
            {52, 50, 54, 52, 55, 56, 51, 55, 55},
            {54, 52, 51, 57, 52},
            {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48},
            {48, 50, 49, 49, 55, 51, 48, 54, 51, 53, 48},
            {50, 55, 54, 52, 54}
    };

    /**
     * Holds the last 11 key codes, enough for the longest sequence in cheatCodes.
     */
    private static byte[] keyHistory = new byte[1 + 10];
    private static byte cheated;
    private static byte timeFrozen;
    /**
     * Tile index for each platform kind, with row 0 for the first tile set and row 1 for the
     * second.
     */
    private static final byte[][] platformTiles = {{5, 6, 7, 8, 10}, {6, 28, 23, 2, 29}};
    /**
     * Movement flags applied by direction markers 0 to 7: bit 1 right, bit 2 down, bit 4
     * horizontal motion, bit 8 vertical motion.
     */
    private static final byte[] markerFlags = {1 << 3, 1 << 0, 1 << 2, 1 << 1, 1 << 2, 1 << 1, 1 << 3, 1 << 0};
    /**
     * The platform the player is riding, or null; while it is set, updateGame() applies no
     * gravity.
     */
    private static Sprite grabbedSprite;
    /**
     * Top of the highest tile landed on during one processTiles() pass, or -1 before any.
     */
    private static int landingY;

    private static int cameraX;
    /**
     * Player position at the last sprite activation pass; updateCamera() runs again only after a
     * 12 pixel move.
     */
    private static int cameraY;

    private static int endY;
    private static int endPhase;
    private static byte bonusGiven;
    /**
     * Chooses which "hi" text the hint screen shows.
     */
    private static int powerLevel;
    private static int menuPickIndex = -1;
    private static byte blinkFlag;

    /**
     * Start of the idle time after which the soft key bar slides out.
     */
    private static long idleStartMillis;
    private static byte barShown;
    private static byte colorIndex;

    /**
     * Current help page; -1 means the help screen has not been opened since it was last left.
     */
    private static byte menuIndex = -1;
    private static byte menuLast = -1;
    private static byte menuDirty = 1;
    private static Sprite menuSprite = new Sprite();
    private static byte menuBlink;
    private static byte menuHasNext = 1;
    private static byte menuBuilt;
    private static int menuBarHeight;

    /**
     * The fields are static, so a constructed instance exists only to store the owner, the screen
     * size and a new random source for the static methods.
     */
    public GameState(final GameApp owner, final int w, final int h) {
        app = owner;
        random = new Random();
        screenWidth = w;
        screenHeight = h;
    }

    public static void setSize(final int w, final int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public static final void seedHighScores() {
        highScores = GameApp.highScores;

        for (int i = 0; i < playerNames.length; i++) {
            // nextInt() % 7500 lies between -7499 and 7499, so adding 7500 gives 1 to 14999, and
            // the division rounds down to whole hundreds; for example, a remainder of -1234 gives
            // 6266 and then 6200.
            final int quantized = (random.nextInt() % 7500 + 7500) / 100 * 100;
            highScores.add(playerNames[i], quantized);
        }

        highScores.save();
    }

    /**
     * Binds the engine singletons from GameApp and loads the engine resources.
     */
    public static void initGame() {
        highScores = GameApp.highScores;
        sound = GameApp.sound;
        texts = GameApp.texts;
        keys = GameApp.keys;
        gfx = GameApp.gfx;
        menu = GameApp.menu;

        app.setProgress(70, "[init Engine]");
        // Must exist before startLevel(), which loads maps into it and attaches it to every
        // sprite.
        level = new TileMap(6, 6);
        app.setProgress(75, null);

        tileHits = new HitList(10);
        markerHits = new HitList(1);

        app.setProgress(80, "[loading Music]");
        musicTrackA = (byte) sound.load("/s1.mid");
        musicTrackB = (byte) sound.load("/s2.mid");

        app.setProgress(95, "[loading Graphics]");
        pauseBriefly();
        app.setProgress(100, "");
    }

    private static final void pauseBriefly() {
        // Requests garbage collection and waits 50 ms; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(50);
        } catch (final Exception e) {
        }
    }

    private static final void clearPlatforms() {
        // Always takes element 0 and removes it, so the count captured before the loop empties the
        // list.
        for (int n = platforms.size(), i = 0; i < n; i++) {
            ((Sprite) platforms.elementAt(0)).reset();
            platforms.removeElementAt(0);
        }
    }

    private static final void clearSprites() {
        for (int n = activeSprites.size(), i = 0; i < n; i++) {
            ((Sprite) activeSprites.elementAt(0)).reset();
            activeSprites.removeElementAt(0);
        }

        for (int n = pendingSprites.size(), i = 0; i < n; i++) {
            ((Sprite) pendingSprites.elementAt(0)).reset();
            pendingSprites.removeElementAt(0);
        }

        pauseBriefly();
    }

    private static final void loadBackground(final int stage) {
        // A background already loaded for the same stage is kept; otherwise the old image is
        // released first so two backgrounds are not held at once.
        if (backgroundImage != null) {
            if (stage == bgRequested) {
                return;
            }

            backgroundImage = null;
            pauseBriefly();
        }

        bgRequested = stage;
        backgroundImage = gfx.loadImage("/back" + stage);
    }

    private static final void startLevel() {
        pauseBriefly();
        timeLeft = 2500;

        // The enemy image is loaded once and reused by createSprite() for all levels.
        if (enemyImage == null) {
            enemyImage = gfx.loadImage("/emy.png");
        }

        grabbedSprite = null;

        if (loadPending == 1) {
            clearPlatforms();

            if (levelName != null) {
                TileMap.unload(levelName);
            }

            pauseBriefly();
            // Map names are numbered from 1, so levelIndex 0 loads "/mh1".
            levelName = "/mh" + (levelIndex + 1);
            checkpointX = 0;
            checkpointY = 0;
            level.load(levelName);
            clearSprites();

            // Objects with a negative id are spawn markers. Types 100 and up become platforms of
            // kind type - 100, types 64 to 89 become sprites of type type - 64, and 63 sets the
            // checkpoint. Each handled marker is passed to collectAt, while any other type is
            // skipped by continue.
            for (int i = 0; i < TileMap.objectCount; i++) {
                if (TileMap.objectIds[i] < 0) {
                    if (TileMap.objectTypes[i] >= 100) {
                        spawnPlatform(TileMap.objectTypes[i] - 100, TileMap.objectX[i], TileMap.objectY[i]);
                    } else if (TileMap.objectTypes[i] >= 64 && TileMap.objectTypes[i] < 90) {
                        createSprite(TileMap.objectTypes[i] - 64, TileMap.objectX[i], TileMap.objectY[i]);
                    } else if (TileMap.objectTypes[i] == 63) {
                        checkpointX = TileMap.objectX[i];
                        checkpointY = TileMap.objectY[i];
                    } else {
                        continue;
                    }

                    TileMap.collectAt(TileMap.objectX[i], TileMap.objectY[i]);
                }
            }

            loadPending = 0;
        }

        backgroundId = TileMap.indexOf("/ba");
        TileMap.select(levelName);

        levelWidth = (short) TileMap.getWidth();
        levelHeight = (short) TileMap.getHeight();

        // The player starts at the checkpoint, or at the origin if the map had no checkpoint
        // marker.
        scrollX = checkpointX;
        scrollY = checkpointY;
        playerState = 0;
        facing = 1;
        walkSpeed = 1;
        jumpSpeed = 0;

        viewWidth = screenWidth;
        viewHeight = screenHeight;

        // For example, a 240x320 screen with a level 200 pixels tall gives a 228x200 view at x 6
        // and y 60.
        if (viewHeight > levelHeight) viewHeight = levelHeight;
        if (viewWidth > 228) viewWidth = 228;

        viewX = (screenWidth - viewWidth) / 2;
        viewY = (screenHeight - viewHeight) / 2;

        TileMap.setView(viewX, viewY, viewWidth, viewHeight);
        loadSprites();
        setAnimation(facing);
        player.setPos(scrollX, scrollY);
        layoutHud();
        cursorVisible = 0;
        KeyInput.keyState = 0;
        // Levels 0 to 5 use background 0 and levels 6 to 11 use background 1.
        loadBackground(levelIndex / 6);
        TileMap.setBackground(backgroundImage, 5, 5);
        // Gives 30 paints of invulnerability at every start or restart.
        hitCooldown = 30;
        pauseBriefly();
    }

    public static final void resetLevel(final int start) {
        introStarted = 1;
        screenWidth = GameApp.width;
        screenHeight = GameApp.height;
        score = 0;
        coinCount = 0;
        lives = 5;
        health = 4;
        loadPending = 1;
        shotsLeft = 0;
        bonusGiven = 0;
        cheated = 0;
        timeFrozen = 0;
        scrollX = 0;
        scrollY = 0;
        // Resets state to -1 so setState(0) runs even when the game is already in state 0.
        state = -1;
        setState(0);
        pauseBriefly();
        KeyInput.keyState = 0;
        clearSprites();
    }

    public static final void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    public static final void resumeMusic() {
        // Music restarts only in play or on the hint screen; the map selection and scroll are
        // restored in every state.
        if (state == 1 || state == 6) {
            sound.play(levelMusic[levelIndex] == 0 ? musicTrackA : musicTrackB, 0);
        }

        TileMap.select(levelName);
        TileMap.setView(viewX, viewY, viewWidth, viewHeight);
        // Centres the 17x18 player in the view; with a 228 pixel wide view the map scrolls to
        // scrollX - 105.
        TileMap.setScrollX(scrollX - ((viewWidth - 17) / 2));
        TileMap.setScrollY(scrollY - ((viewHeight - 18) / 2));
        setAnimation(facing);
        KeyInput.keyState = 0;

        if (state == 5) {
            redrawFlag = 1;
        }

        idleStartMillis = System.currentTimeMillis();
    }

    /**
     * Fades a pair of text lines in and out. In phase 0, alpha rises as 255 * frame / 21; frame
     * 10, for example, gives 121. Once fully in, the text holds for 2500 ms before phase 1 fades
     * it out. When a fade-out finishes, creditLine1 is cleared, so the next call loads the next
     * "cm1"/"cm2" pair and wraps the index to 0 once no further key exists.
     */
    private static final void drawCredits(final Graphics g, final boolean flush, final long now) {
        int alpha = 255;

        if (flush) {
            lineHeight = g.getFont().getHeight();
        }

        if (creditFrame >= creditSteps.length) {
            if (creditsTimer + 2500L < now) {
                creditFlip ^= 1;
                creditPhase ^= 1;
                creditFrame = 0;

                if (creditPhase == 0) {
                    creditFlip ^= 1;
                    creditLine1 = null;
                } else if ((creditIndex & 1) == 0) {
                    creditFlip ^= 1;
                }
            }

            // While the text is holding, only flushed paints redraw it.
            if (!flush) {
                return;
            }
        } else {
            if (creditPhase == 0) {
                alpha = (255 * creditFrame) / creditSteps.length;
            } else {
                alpha = 255 - (255 * creditFrame) / creditSteps.length;
            }

            if (++creditFrame >= creditSteps.length && creditPhase == 0) {
                // The hold timer starts when the fade-in completes.
                creditsTimer = now;
            }
        }

        if (creditLine1 == null) {
            alpha = 0;
            creditLine1 = TextBundle.getText("cm1" + creditIndex);
            creditLine2 = TextBundle.getText("cm2" + creditIndex);

            if (!TextBundle.hasText("cm1" + (++creditIndex))) {
                creditIndex = 0;
            }
        }

        // Any zero alpha, including the call that loads new lines, clears the text band and draws
        // nothing.
        if (alpha == 0) {
            g.setColor(0);
            g.fillRect(0, creditY, GameApp.width, (lineHeight << 1) + 1);
        }

        if (alpha == 0) {
            return;
        }

        final Font font = g.getFont();

        g.setColor(alpha, alpha, alpha);
        // The shading level passed with the text is capped at 96 while the colour uses the full
        // alpha.
        Draw.drawTextAlpha(g, creditLine1, (GameApp.width - font.stringWidth(creditLine1)) / 2, 1 + creditY, (alpha > 96) ? 96 : alpha);
        Draw.drawTextAlpha(g, creditLine2, (GameApp.width - font.stringWidth(creditLine2)) / 2, creditY + lineHeight, (alpha > 96) ? 96 : alpha);
    }

    /**
     * Paints the title animation. The first flushed call fixes the clip area from two text lines
     * below the top down to baseY, loads the images and spaces the two figures so their gaps split
     * the free height into thirds. Each later call scrolls the tiled background one pixel
     * diagonally. The first figure slides down along the creditSteps curve, then the second slides
     * in from the left. Always returns the baseY of the first call.
     */
    public static final int drawIntro(final Graphics g, final boolean flush, final int baseY) {
        if (flush && introStarted == 1) {
            introStarted = 0;
            lineHeight = g.getFont().getHeight();
            introStartY = baseY;
            introClipX = 0;
            introClipW = GameApp.width;
            introClipY = lineHeight << 1;
            introClipH = baseY - introClipY;

            if (backgroundImage == null) {
                loadBackground(0);
            }

            if (backgroundImage != null) {
                introWidth = backgroundImage.getWidth();
                introHeight = backgroundImage.getHeight();
            }

            if (huhnImage == null) {
                huhnImage = gfx.loadImage("/huhn.png");
            }

            if (jaegerImage == null) {
                jaegerImage = gfx.loadImage("/jaeger.png");

                if (jaegerImage != null) {
                    jaegerY = -jaegerImage.getHeight();
                }
            }

            if (huhnImage != null && jaegerImage != null
                    && jaegerImage.getHeight() + huhnImage.getHeight() < introClipH) {
                introGap = (introClipH - jaegerImage.getHeight() - huhnImage.getHeight()) / 3;
            }

            if (jaegerImage != null) {
                jaegerY = (jaegerImage.getHeight() + introGap);
                jaegerFrame = 0;
            }

            if (huhnImage != null) {
                huhnX = huhnImage.getWidth() + (screenWidth - huhnImage.getWidth()) / 2;
                huhnFrame = 0;
            }
        }

        g.setClip(0, 0, GameApp.width, GameApp.height);
        drawCredits(g, flush, System.currentTimeMillis());
        g.setClip(introClipX, introClipY, introClipW, introClipH);

        if (backgroundImage != null) {
            // Taking the negative remainder starts the first tile at or left of the clip edge, so
            // the tiles always cover the clip area.
            int ox = -(introScrollX++ % introWidth);
            int oy = -(introScrollY++ % introHeight);

            for (int y = oy; y < introClipH; y += introHeight) {
                for (int x = ox; x < introClipW; x += introWidth) {
                    Draw.drawImage(g, backgroundImage, introClipX + x, introClipY + y, 0);
                }
            }
        }

        // While the game is paused the first figure does not advance, and it is drawn only once
        // its slide has finished.
        if (jaegerImage != null && (!GameApp.gamePaused || jaegerFrame == creditSteps.length - 1)) {
            if (jaegerFrame < creditSteps.length - 1) {
                jaegerFrame++;
            }

            Draw.drawImage(
                    g,
                    jaegerImage,
                    0,
                    (introClipY + introGap) -
                            (jaegerY - (jaegerY * creditSteps[jaegerFrame]) / 100),
                    1
            );
        }

        if (huhnImage != null && jaegerFrame == creditSteps.length - 1) {
            if (huhnFrame < creditSteps.length - 1) {
                huhnFrame++;
            }

            Draw.drawImage(
                    g,
                    huhnImage,
                    (((GameApp.width - huhnImage.getWidth()) / 2) -
                            (huhnX - (huhnX * creditSteps[huhnFrame]) / 100)),
                    ((introClipY + introClipH) - huhnImage.getHeight()) - introGap,
                    0
            );
        }

        return introStartY;
    }

    private static final void fireShot() {
        // Shot frame and travel direction follow the player's facing, and the shot starts at the
        // player's front edge, 9 pixels below the top.
        cursorVisible = 1;
        cursor.setIndex(facing ^ 1);
        cursorFacing = facing;

        if ((facing & 1) != 0) {
            cursor.setPos((player.x + 17) - 6, player.y + 9);
        } else {
            cursor.setPos(player.x, player.y + 9);
        }

        // Firing the last shot starts shotAnimTimer so the held item icon stays on screen a little
        // longer.
        if (--shotsLeft <= 0) {
            shotAnimTimer = 7;
        }
    }

    /**
     * Shifts the new key into keyHistory and compares each sequence with the same number of newest
     * entries. A full match of any sequence except the last sets cheated, which makes exitLevel()
     * report a score of 0. Sequence 1 ends the level, 2 gives 99 lives and stops the timer, and 3
     * sets the coin counter to 99.
     */
    private static final void checkCheats(final int keyCode) {
        int i;
        int j;

        for (j = 0; j < keyHistory.length - 1; j++) {
            keyHistory[j] = keyHistory[j + 1];
        }

        keyHistory[j] = (byte) keyCode;

        for (i = 0; i < cheatCodes.length; i++) {
            for (j = 0; j < cheatCodes[i].length; j++) {
                if (cheatCodes[i][j] != keyHistory[(keyHistory.length - cheatCodes[i].length) + j]) {
                    break;
                }
            }

            if (j != cheatCodes[i].length) {
                continue;
            }

            if (i != 4) {
                cheated = 1;
            }

            if (i != 0) {
                if (i == 1) {
                    setState(2);
                } else if (i == 2) {
                    lives = 99;
                    timeFrozen = 1;
                } else if (i == 3) {
                    coinCount = 99;
                }
            }
        }
    }

    public static final void handleKey(final int keyCode) {
        int dx;

        // Outside play, the hint screen takes menu keys, and any other key closes it after one
        // second. The ending screen reacts only to fire, after three seconds. Every other screen
        // treats any key as a skip by zeroing stateStartMillis, which its timed check in
        // paintState() then sees as long expired.
        if (state != 1) {
            if (state == 6) {
                if (KeyInput.isUp(keyCode)) {
                    menu.move(-1);
                } else if (KeyInput.isDown(keyCode)) {
                    menu.move(1);
                } else if (KeyInput.isLeft(keyCode)) {
                    menu.left();
                } else if (KeyInput.isRight(keyCode)) {
                    menu.right();
                } else if (stateStartMillis + 1000L < System.currentTimeMillis()) {
                    menuPickIndex = -1;
                    menu.clear();
                    setState(1);
                }

                return;
            } else if (state == 5) {
                if (stateStartMillis + 3000L >= System.currentTimeMillis() || !KeyInput.isFire(keyCode)) {
                    return;
                }
            }

            stateStartMillis = 0L;
            return;
        }

        if (playerState == 5) {
            // Zeroing the death timer lets tick() end the dying fall as soon as the player drops
            // below the level.
            endStartMillis = 0L;
            return;
        }

        checkCheats(keyCode);

        /* fire */
        if (KeyInput.isFire(keyCode)) {
            if (cursorVisible == 0 && shotsLeft > 0 && playerState != 5 && playerState != 4) {
                fireShot();
            }
        }

        // On a ladder, left or right moves the player 15 pixels off it. With up held (keyState bit
        // 1), or with keys 1 or 3, this starts a jump; otherwise it starts a fall. The moved
        // player is then checked against solid tiles (types 20 to 63) so it cannot end up inside a
        // wall.
        if (playerState == 4) {
            final int oldScrollX = scrollX;

            /* jump off or step sideways from the ladder */
            if (keyCode == Canvas.KEY_NUM1 || (KeyInput.isLeft(keyCode) && (KeyInput.keyState & 1) != 0)) {
                scrollX -= 15;
                setPlayerState((byte) 3, (byte) 0);
            } else if (keyCode == Canvas.KEY_NUM3 || (KeyInput.isRight(keyCode) && (KeyInput.keyState & 1) != 0)) {
                scrollX += 15;
                setPlayerState((byte) 3, (byte) 1);
            } else if (KeyInput.isLeft(keyCode)) {
                scrollX -= 15;
                setPlayerState((byte) 2, (byte) 0);
                jumpFlag = 0;
            } else if (KeyInput.isRight(keyCode)) {
                scrollX += 15;
                setPlayerState((byte) 2, (byte) 1);
                jumpFlag = 0;
            }

            if (oldScrollX != scrollX) {
                player.x = (short) scrollX;
                lastScrollX = oldScrollX;

                if ((dx = player.hitTest(tileHits, 20, 63)) != 0) {
                    processTiles(dx, (byte) 1, (byte) 1);
                }
            }

            return;
        }

        /* left */
        if (KeyInput.isLeft(keyCode) || keyCode == Canvas.KEY_NUM1) {
            if (playerState == 0) {
                setPlayerState((byte) 1, (byte) 0);
            } else {
                setAnimation((byte) 0);
            }
        } else if (KeyInput.isRight(keyCode) || keyCode == Canvas.KEY_NUM3) {
            if (playerState == 0) {
                setPlayerState((byte) 1, (byte) 1);
            } else {
                setAnimation((byte) 1);
            }
        }

        /* up */
        if (KeyInput.isUp(keyCode) || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
            // A jump starts from standing or walking, and a second one is allowed once in the air
            // while jumpFlag is still 0.
            if (playerState == 1 || playerState == 0) {
                setPlayerState((byte) 3, facing);
            } else if ((playerState == 3 || playerState == 2) && jumpFlag == 0) {
                setPlayerState((byte) 3, facing);
                jumpFlag = 1;
            }
        }
    }

    /**
     * Does nothing when the target equals the current state. Entering a state sets its motion:
     * falling records its start height, jumping sets speed -7 and lets go of a platform, and
     * climbing stops all motion. Landing from a fall longer than 120 pixels costs health: a 198
     * pixel fall gives (198 / 6 - 20) / 10 + 1 = 2 points. If that damage kills the player,
     * loseHealth() has already switched to state 5, so the method returns at once.
     */
    private static final void setPlayerState(final byte targetState, final byte dir) {
        if (targetState == playerState) {
            return;
        }

        if (targetState == 2) {
            jumpStartY = scrollY;
        } else if (targetState == 3) {
            fallStart = scrollY;
            jumpFlag = 0;
            jumpSpeed = -7;
            grabbedSprite = null;
        } else if (targetState == 4) {
            grabbedSprite = null;
            jumpSpeed = 0;
            walkSpeed = 0;
        }

        if (playerState == 2 && (targetState == 1 || targetState == 0)) {
            final int dist = (scrollY - jumpStartY) / 6;

            if (dist > 20 && loseHealth((dist - 20) / 10 + 1, null, (byte) 1) == 1) {
                return;
            }
        }

        playerState = targetState;

        // Dying throws the player upward at speed -14, stops the music and starts the timer that
        // tick() waits on.
        if (targetState == 5) {
            player.setFrames(animDying);
            jumpSpeed = -14;
            endMessage = null;
            endFlag = 0;
            sound.stop();
            endStartMillis = System.currentTimeMillis();
        } else {
            setAnimation(dir);
        }

        player.setIndex(0);
    }

    private static final void setAnimation(final byte dir) {
        facing = dir;

        switch (playerState) {
            case 0: // standing
                // Facing bit 0 set means right.
                player.setFrames((facing & 1) != 0 ? animIdle : animIdleAlt);
                break;

            case 1: // walking
                player.setFrames((facing & 1) != 0 ? animWalk : animWalkAlt);
                break;

            case 2: // falling
                player.setFrames((facing & 1) != 0 ? animJumpA : animJumpB);
                break;

            case 3: // jumping
                // A jump after jumpFlag is set uses the tumbling frame lists.
                player.setFrames((jumpFlag == 1) ? ((facing & 1) != 0 ? animFallA : animFallB) : ((facing & 1) != 0 ? animJumpA : animJumpB));
                break;

            case 4: // climbing
                player.setFrames(animClimb);
                break;

            default:
        }
    }

    /**
     * Uses the tile set "/mhts1" if it is loaded, otherwise "/mhts2" with the second row of
     * platformTiles; if neither is loaded, no platform is created.
     */
    private static final void spawnPlatform(final int kind, final int x, final int y) {
        int set = 0;
        int tiles;

        // use the first tile set that is loaded
        if ((tiles = TileMap.indexOf("/mhts1")) < 0) {
            set++;

            if ((tiles = TileMap.indexOf("/mhts2")) < 0) {
                return;
            }
        }

        final byte tile = platformTiles[set][kind];
        final Sprite sp = new Sprite(TileMap.tileSets[tiles].image, TileMap.tileSets[tiles].tileX[tile],
                TileMap.tileSets[tiles].tileY[tile], TileMap.tileSets[tiles].tileW[tile],
                TileMap.tileSets[tiles].tileH[tile], 1);

        // Type 15 marks the sprite as a platform.
        sp.type = 15;
        sp.flags = 0;
        sp.tileMap = level;
        sp.setPos(x, y);
        platforms.addElement(sp);
    }

    private static final Sprite createSprite(final int type, final int x, final int y) {
        Sprite sp;

        // Cuts the type's frames out of enemyImage with the per-type tables, so type must be 0 to
        // 15 and enemyImage must already be loaded.
        sp = new Sprite(enemyImage, spriteOffsetX[type], spriteOffsetY[type], spriteWidth[type], spriteHeight[type], spriteFrameCounts[type]);
        sp.type = type;
        sp.flags = 0;
        sp.status = 0;
        sp.timer = 0L;
        sp.homeX = x;
        sp.homeY = y;

        // Status bit 4 makes types 9 to 11 fail the status == 0 checks, so the shot and player
        // contact in drawSprites() never affect them.
        if (type >= 9 && type <= 11) {
            sp.status |= 4;
        }

        sp.setFrames(frameLeft[type]);
        sp.tileMap = level;
        sp.setPos(x, y);
        activeSprites.addElement(sp);

        return sp;
    }

    private static final void loadSprites() {
        // The sheet is loaded once and every HUD and player sprite is cut from it; later calls
        // return at once.
        if (tileImage != null) {
            return;
        }

        tileImage = gfx.loadImage("/g0.png");

        player.setImage(tileImage, 0, 9, 17, 18, 18);
        // Collision box 13x17 at offset 2,1 inside the 17x18 frame; blockSideways() and the ground
        // probe in tick() rely on this 2 pixel inset.
        player.setBox(2, 1, 13, 17);
        player.tileMap = level;

        hudCoin.setImage(tileImage, 17, 0, 9, 9, 4);
        hudCoin.setFrames(frameSeq);
        hudScore.setImage(tileImage, 0, 0, 8, 9, 1);
        hudTime.setImage(tileImage, 53, 0, 10, 9, 1);
        hudBox.setImage(tileImage, 8, 0, 9, 9, 1);
        digitSprite.setImage(tileImage, 63, 0, 4, 5, 10);

        cursor.setImage(tileImage, 63, 5, 5, 2, 2);
        cursor.tileMap = level;

        hudIcon.setImage(tileImage, 68, 45, 6, 18, 2);
        hudIcon.tileMap = level;

        hudHeart.setImage(tileImage, 108, 0, 6, 9, 1);
        hudLives.setImage(tileImage, 80, 45, 7, 7, 5);
    }

    private static final void checkEnemyHits() {
        Sprite sp;

        int i;
        int n;

        /* check active sprites against the shot */
        for (n = activeSprites.size(), i = 0; i < n; i++) {
            sp = (Sprite) activeSprites.elementAt(i);

            /* skip sprites that cannot be shot */
            if (sp.type == 1 || spritePoints[sp.type] == 0 || sp.status != 0) {
                continue;
            }

            /* hit by the shot ? */
            if (cursor.overlaps(sp)) {
                // The shot is spent on the first enemy it hits, and status 2 makes drawSprites()
                // flicker that enemy out.
                cursorVisible = 0;
                markDead(sp, (byte) 2);
            }
        }
    }

    private static final void moveCursor() {
        if ((cursorFacing & 1) != 0) {
            // The shot moves 11 pixels per step and vanishes on a solid tile or when isGrounded()
            // returns false.
            cursor.x += (7 + 4);
        } else {
            cursor.x -= (7 + 4);
        }

        if (!cursor.isGrounded() || cursor.hitTest(null, 20, 63) != 0) {
            cursorVisible = 0;
        }
    }

    /**
     * Pushes the sprite px pixels back against its travel direction, shows the frame list for the
     * new direction and flips direction bit 1.
     */
    private static final void knockBack(final Sprite sp, final int px) {
        if ((sp.flags & 1) != 0)  {
            sp.x -= px;
            sp.setFrames(frameLeft[sp.type]);
        } else {
            sp.x += px;
            sp.setFrames(frameRight[sp.type]);
        }

        sp.flags ^= 1;
    }

    private static final byte isNear(final Sprite sp, final int off) {
        // A square range test: both axis distances must be below off.
        return (Math.abs(sp.x - player.x) < off && Math.abs(sp.y - player.y) < off) ? (byte) 1 : (byte) 0;
    }

    /**
     * Moves each platform within 150 pixels of the player by 3 pixels per step. Flag bit 8 enables
     * vertical motion (bit 2 set means down), and flag bit 4 enables horizontal motion (bit 1 set
     * means right). A move that leaves the level or hits a solid tile is undone and reverses that
     * axis. Direction markers then steer the platform, and the player is attached to or carried by
     * it.
     */
    private static final void updatePlatforms() {
        Sprite sp;

        int dx;
        int dy;
        int i;

        /* update the moving platforms */
        for (i = 0; i < platforms.size(); i++) {
            dx = 0;
            dy = 0;
            sp = (Sprite) platforms.elementAt(i);

            if (sp == null) {
                return;
            }

            /* only move the platforms near the player */
            if (isNear(sp, 150) != 0) {
                // vertical movement
                if ((sp.flags & 8) != 0) {
                    short px = sp.y;

                    dy = (sp.flags & 2) != 0 ? 3 : -3;

                    sp.y += dy;

                    if (sp.y < 0 || sp.y + sp.height > levelHeight || sp.hitTest(null, 20, 63) > 0) {
                        dy = 0;
                        sp.y = px;
                        sp.flags ^= 2;
                    }
                }

                // horizontal movement
                if ((sp.flags & 4) != 0) {
                    short px = sp.x;

                    dx = (sp.flags & 1) != 0 ? 3 : -3;

                    sp.x += dx;

                    if (sp.x < 0 || sp.x + sp.width > levelWidth || sp.hitTest(null, 20, 63) > 0) {
                        dx = 0;
                        sp.x = px;
                        sp.flags ^= 1;
                    }
                }

                // direction markers steer the platform
                if (sp.hitTest(markerHits, 90, 99) != 0) {
                    // Marker types 90 to 99 give hints 0 to 9: 8 flips the horizontal direction, 9
                    // flips the vertical one, and 0 to 7 replace the flags from markerFlags.
                    // status counts the steps spent on a marker, so each visit applies the hint
                    // only on its first step.
                    final int hint = markerHits.types[0] - 90;

                    if (sp.status == 0) {
                        sp.flags = (hint == 8) ? (sp.flags ^ 1) :
                                (hint == 9) ? (sp.flags ^ 2) :
                                        markerFlags[hint];
                    }

                    sp.status++;
                } else {
                    sp.status = 0;
                }

                // ride the platform
                if (grabbedSprite == null) {
                    // The player attaches only when not jumping or climbing, overlapping the
                    // platform, and with the top more than 6 pixels above the platform top;
                    // scrollY = sp.y - 17 then puts the 18 pixel tall player on it.
                    if (playerState != 3 && playerState != 4 && isNear(sp, 66) == 1 && sp.overlaps(player) && scrollY + 6 < sp.y) {
                        setPlayerState((byte) 0, facing);
                        grabbedSprite = sp;
                        scrollY = sp.y - 18 + 1;
                        walkSpeed = 0;
                        jumpSpeed = 0;
                    }
                } else if (sp == grabbedSprite) {
                    // The rider is moved by the platform's actual displacement (0 when a move was
                    // undone) and lets go once it no longer overlaps the platform horizontally.
                    scrollX += dx;
                    scrollY += dy;

                    if (scrollX > (sp.x + sp.width) || scrollX + 17 < sp.x) {
                        grabbedSprite = null;
                    }
                }
            }
        }
    }

    /**
     * Moves a flying sprite 2 pixels per step along one axis at a time. When a vertical move is
     * blocked, the sprite switches to horizontal motion. When a horizontal move is blocked, it
     * switches back to vertical and reverses its vertical direction. Horizontal moves also swap
     * the frame list to match the direction.
     */
    private static final void updateSprite(final Sprite sp) {
        if ((sp.flags & 8) != 0) {
            short pos;
            pos = sp.y;

            sp.y += ((sp.flags & 2) != 0) ? 2 : -2;

            if (sp.y < 0 || sp.y + sp.height > levelHeight || sp.hitTest(null, 20, 63) > 0) {
                sp.y = pos;
                sp.flags |= 4;
                sp.flags &= ~8;
            }
        }

        if ((sp.flags & 4) != 0) {
            short pos;
            pos = sp.x;

            if ((sp.flags & 1) != 0) {
                sp.x += 2;

                if (sp.frames != frameRight[sp.type]) {
                    sp.setFrames(frameRight[sp.type]);
                }
            } else {
                sp.x -= 2;

                if (sp.frames != frameLeft[sp.type]) {
                    sp.setFrames(frameLeft[sp.type]);
                }
            }

            if (sp.x < 0 || sp.x + sp.width > levelWidth || sp.hitTest(null, 20, 63) > 0) {
                sp.x = pos;
                sp.flags &= ~4;
                sp.flags |= 8;
                sp.flags ^= 2;
            }
        }
    }

    /**
     * Steers a patrolling sprite toward (obx, oby) by setting both motion bits (12) plus direction
     * bits 1 and 2 toward the target. Far from the player (reverse 0) or after being hit (status
     * bit 8), it waits for its timer to run out, clears bit 8 and re-aims only every 41 steps.
     * Near the player, it re-aims every step.
     */
    private static final void setPatrol(final Sprite sp, final int obx, final int oby, final int reverse) {
        if (reverse == 0 || (sp.status & 8) != 0) {
            if ((sp.timer -= 1L) >= 0L) {
                return;
            }

            sp.status &= ~8;
            sp.timer = 40L;
        }

        sp.flags = 12;

        if (sp.x < obx) {
            sp.flags |= 1;
        }

        if (sp.y < oby) {
            sp.flags |= 2;
        }

        if ((sp.status & 8) != 0) {
            sp.flags ^= 3;
            sp.timer = 20L;
        }
    }

    /**
     * Returns 1 when the sprite's vertical centre lies within the player's height, the player is
     * on the side the sprite faces (flag bit 1 means right), and no solid tile lies in a 2 pixel
     * high strip between them.
     */
    private static final byte canReachPlayer(final Sprite sp) {
        int cy = sp.y + sp.height / 2;

        if (cy < player.y || cy > player.y + player.height)
            return 0;

        int dx = sp.x - player.x;

        // Player must be on the facing side, and sight unobstructed by tiles.
        if ((dx > 0 && (sp.flags & 1) != 0)
                || (dx < 0 && (sp.flags & 1) == 0)
                || (TileMap.hitTest(null,
                dx > 0 ? player.x : sp.x, sp.y,
                dx > 0 ? dx : -dx, 2,
                20, 63) != 0)) {

            return 0;
        }

        return 1;
    }

    private static final Sprite spawnChild(final Sprite sp, final int type) {
        // The child starts halfway down the parent, at the parent's front edge, and travels the
        // way the parent faces.
        final Sprite en = createSprite(type, sp.x, sp.y + sp.height / 2);

        if ((sp.flags & 1) != 0) {
            en.x += sp.width - en.width;
            en.flags = 1;
        } else {
            en.flags = 0;
        }

        return en;
    }

    /**
     * Controls type 3 flyers. The sprite re-aims when its timer runs out: every 11 steps when far
     * away, every 3 when near. If it set the fire bit last time, it now spawns a type 4 shot,
     * waits 15 steps and flips its direction bits so it backs away from the target. Near the
     * player and in line of sight, it sets the fire bit and fires after 3 more steps.
     */
    private static final void updateTimedSprite(final Sprite sp, final int px, final int py, final int reverse) {
        int fire = 0;

        if ((sp.timer -= 1L) >= 0L) {
            return;
        }

        if (reverse == 0) {
            sp.timer = 10L;
        } else {
            sp.timer = 2L;
        }

        final int cx = sp.x;
        final int cy = sp.y;

        if ((sp.flags & 0x10) != 0) {
            spawnChild(sp, 4);

            fire = 1;
            sp.timer = 15L;
        }

        sp.flags = 12;

        if (cy < py) {
            sp.flags |= 2;
        }

        if (cx < px) {
            sp.flags |= 1;
        }

        /* if the player is in sight -> fire */
        if (reverse == 1 && fire == 0 && canReachPlayer(sp) == 1) {
            sp.flags |= 0x10;
            sp.timer = 3L;
        }

        if (fire == 1) {
            sp.flags ^= 3;
        }
    }

    /**
     * Advances every active sprite one step and removes finished ones, adjusting the index and
     * count so the next element is not skipped. Status bit 2 sprites are left to drawSprites().
     * Killed sprites drop 7 pixels per step. Shots of types 4, 12 and 13 fly 11 pixels per step
     * until stopped, and type 14 lasts for its timer. Types 2 and 3 fly; all others walk under
     * gravity.
     */
    private static final void updateSprites() {
        Sprite sp;

        int i;
        int n;

        for (n = activeSprites.size(), i = 0; i < n; i++) {
            sp = (Sprite) activeSprites.elementAt(i);

            if (sp == null)
                return;

            if ((sp.status & 2) != 0)
                continue;

            byte exit = 0;

            // Dead sprite falls away.
            if ((sp.status & 1) != 0) {
                // A stomped sprite keeps falling while isGrounded() returns true and is removed
                // once it returns false.
                if (sp.isGrounded()) {
                    sp.y += 7;
                    continue;
                }

                exit++;
            } else {
                sp.advanceFrame();
            }

            // Flying bullets.
            if (sp.type == 4 || sp.type == 12 || sp.type == 13) {
                sp.x += ((sp.flags & 1) != 0) ? (7 + 4) : -(7 + 4);

                /* still flying ? */
                if (sp.isGrounded() && sp.hitTest(null, 20, 63) == 0) {
                    continue;
                }

                exit++;
            }

            /* short-lived sprite */
            if (sp.type == 14) {
                if ((sp.timer -= 1L) >= 0L) {
                    continue;
                }

                exit++;
            }

            if (sp.type == 2 && exit == 0) {
                final byte near = isNear(sp, 66);

                setPatrol(
                        sp,
                        near == 1 ? player.x : sp.homeX,
                        near == 1 ? player.y : sp.homeY,
                        near == 1 ? 1 : 0
                );

                updateSprite(sp);
            } else if (sp.type == 3 && exit == 0) {
                final byte near = isNear(sp, 66);

                updateTimedSprite(
                        sp,
                        near == 1 ? player.x : sp.homeX,
                        near == 1 ? player.y : sp.homeY,
                        near == 1 ? 1 : 0);
                updateSprite(sp);
            } else if (exit != 0) {
                sp.reset();
                activeSprites.removeElement(sp);
                n--;
                i--;
            } else {
                exit = 0;

                /* gravity */
                sp.y += 7;
                if (sp.hitTest(tileHits, 20, 63) != 0) {
                    sp.y = (short) (tileHits.ys[0] - sp.height);
                } else {
                    exit++;
                }

                // Types 9 to 11 shoot at the player.
                if ((sp.type >= 9) && (sp.type <= 11)) {
                    if (sp.timer > 0L) {
                        sp.timer -= 1L;
                    }

                    if (sp.timer <= 0L && sp.isGrounded() && canReachPlayer(sp) == 1) {
                        sp.timer = 25L;
                        final Sprite en = spawnChild(sp, sp.type + 3);

                        if (sp.type == 11) {
                            en.timer = 5L;
                            en.setPos(sp.x - en.width, sp.y + sp.height - en.height);
                        }

                        if (sp.type == 10) {
                            en.setPos(sp.x - en.width, sp.y);
                        }
                    }
                } else {
                    // type 8 stops to fire
                    if (sp.type == 8) {
                        if (sp.timer > 0L) {
                            sp.timer -= 1L;
                        }

                        // Type 8 stands still for 5 steps while its shot is spawned, then cools
                        // down for 20 steps before it can fire again.
                        if (sp.timer <= 0L) {
                            if ((sp.flags & 0x10) != 0) {
                                sp.timer = 20L;
                                sp.flags &= ~0x10;
                            } else if (sp.isGrounded() && canReachPlayer(sp) == 1) {
                                sp.timer = 5;
                                sp.flags |= 0x10;

                                /* spawn a shot */
                                spawnChild(sp, 4);
                            }
                        }
                    }

                    /* if the enemy is not firing -> move */
                    if ((sp.flags & 0x10) == 0) {
                        sp.x += ((sp.flags & 1) != 0) ? 2 : -2;

                        if (sp.hitTest(tileHits, 20, 63) != 0) {
                            knockBack(sp, 2);
                        }

                        // Turn around at ledges
                        if (exit == 0 &&
                                (((sp.flags & 1) == 0 && (TileMap.hitTest(tileHits, sp.x - 2, sp.y + sp.height + 1, 1, 1, 20, 63) == 0)) || (((sp.flags & 1) != 0) && (TileMap.hitTest(tileHits, sp.x + sp.width + 2, sp.y + sp.height + 1, 1, 1, 20, 63) == 0)))) {
                            knockBack(sp, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the start of each game step. It counts down the level timer (running out kills the
     * player), animates the player, moves the shot, updates the camera, sprites and platforms, and
     * turns held keys into speed. Horizontal speed grows by 1 per step while right (keyState
     * 0x210) or left (0x88) is held, up to 6, and otherwise decays by 1 toward 0.
     */
    private static final void updateGame() {
        if (timeFrozen == 0 && --timeLeft == 0) {
            setPlayerState((byte) 5, facing);
            endMessage = TextBundle.getText("gti");
        }

        if (playerState != 4)
            player.advanceFrame();

        if (playerState == 5) {
            // During the death animation only gravity runs; tick() applies the speed.
            if (jumpSpeed < 7 && (jumpSpeed += 3) > 7) {
                jumpSpeed = 7;
            }

            return;
        }

        if (cursorVisible == 1) {
            moveCursor();
        }

        // Standing still on the ground skips the sprite activation pass.
        if (!(playerState == 0 && grabbedSprite == null)) {
            updateCamera();
        }

        updateSprites();
        updatePlatforms();

        // On a ladder, up and down set the climb speed to 3 pixels per step; only climbing up
        // advances the animation.
        if (playerState == 4) {
            if ((KeyInput.keyState & 1) != 0) {
                jumpSpeed = -3;
                player.advanceFrame();
            } else if ((KeyInput.keyState & 2) != 0) {
                jumpSpeed = 3;
                player.turnAround();
            } else {
                jumpSpeed = 0;
            }

            return;
        }

        if ((KeyInput.keyState & 0x210) != 0 && walkSpeed < 6) {
            walkSpeed++;
        } else if ((KeyInput.keyState & 0x88) != 0 && walkSpeed > -6) {
            walkSpeed--;
        } else if (walkSpeed > 0) {
            if (--walkSpeed < 0) {
                walkSpeed = 0;
            }
        } else if (walkSpeed < 0) {
            if (++walkSpeed > 0) {
                walkSpeed = 0;
            }
        }

        if (grabbedSprite != null) {
            return;
        }

        if (playerState == 3) {
            // Holding jump (0x281) keeps the -7 rise until the player is at least 10 pixels above
            // the start; releasing early switches to falling at -3, giving a lower jump.
            if ((KeyInput.keyState & 0x281) != 0) {
                if (fallStart - scrollY >= 10) {
                    setPlayerState((byte) 2, facing);
                }

                return;
            }

            setPlayerState((byte) 2, facing);
            jumpSpeed = -3;
        } else if (playerState == 2 && jumpSpeed < 7) {
            if ((jumpSpeed += 3) > 7) {
                jumpSpeed = 7;
            }
        }
    }

    /**
     * Returns 1 while a direction key is held or the player still has horizontal speed.
     */
    private static final byte inputActive() {
        return ((KeyInput.keyState & 0x210) != 0) || ((KeyInput.keyState & 0x88) != 0) || (walkSpeed != 0) ? (byte) 1 : (byte) 0;
    }

    /**
     * Pushes the player out of a wall hit during a horizontal move, using the previous x to tell
     * which side was entered. A wall to the right puts the collision box's right edge on the
     * tile's left edge; for example, a tile at x 100 gives scrollX 85. A wall to the left puts the
     * box's left edge just past the tile's right edge. Either case stops the walk.
     */
    private static final void blockSideways(final int i) {
        int offset;

        /* align the right side of the player with the tile */
        if (tileHits.xs[i] > (lastScrollX + 17) - 1 - 2) {
            offset = (tileHits.xs[i] - 17) + 2;

        /* align the left side of the player with the tile */
        } else if (tileHits.x2s[i] < lastScrollX + 2) {
            offset = (tileHits.x2s[i] - 2) + 1;

        } else {
            return;
        }

        scrollX = offset;

        walkSpeed = 0;
    }

    private static final void blockVertically(final int i) {
        int offset;

        // ladders are not solid
        if (tileHits.types[i] == 19) {
            return;
        }

        /* landed on top of the tile */
        if (tileHits.ys[i] > (lastScrollY + 18) - 1) {
            triggerTile(i);

            /* stand on the highest tile hit */
            if (landingY == -1 || landingY > tileHits.ys[i]) {
                offset = tileHits.ys[i] - 18;
                landingY = tileHits.ys[i];

                scrollY = offset;
            }

            setPlayerState((byte) 1, facing);

            offset = 0;
        } else if (tileHits.y2s[i] < lastScrollY + 1) {
            scrollY = tileHits.y2s[i];

            if (playerState != 4) {
                setPlayerState((byte) 2, facing);

                if (jumpSpeed < 0) {
                    offset = -jumpSpeed;
                } else {
                    return;
                }
            } else {
                offset = 0;
            }
        } else {
            return;
        }

        jumpSpeed = offset;
    }

    /**
     * Steps special tiles on the "/ba" layer each time the player lands or stands on them. The
     * chains run 36 to 30 to 32 to 34 and 37 to 31 to 33 to 35, and tiles 34 and 35 go to
     * collectAt. Subtype 29 becomes 30 and places 31 six pixels to its right.
     */
    private static final void triggerTile(final int i) {
        int tile;

        if (tileHits.levelIds[i] != backgroundId) {
            return;
        }

        tile = 0;

        switch (tileHits.subTypes[i]) {
            case 29:
                TileMap.setTile(tileHits.levelIds[i], 30, tileHits.xs[i], tileHits.ys[i]);
                TileMap.setTileFill(tileHits.levelIds[i], 31, tileHits.xs[i] + 6, tileHits.ys[i]);
                break;
            case 30:
                tile = 32;
                break;
            case 31:
                tile = 33;
                break;
            case 32:
                tile = 34;
                break;
            case 33:
                tile = 35;
                break;
            case 34:
            case 35:
                TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                break;
            case 36:
                tile = 30;
                break;
            case 37:
                tile = 31;
                break;
            default:
        }

        if (tile != 0) {
            TileMap.setTile(tileHits.levelIds[i], tile, tileHits.xs[i], tileHits.ys[i]);
        }
    }

    /**
     * Every scoring pickup also counts toward the coin counter; for example, 99 plus one wraps to
     * 0 and adds a life.
     */
    private static final void addScore(final int px) {
        score += px;

        if (++coinCount >= 100) {
            coinCount -= 100;
            lives++;
        }
    }

    /**
     * @return 1 when the player has no health left
     */
    private static byte loseHealth(final int cnt, final Sprite en, final byte force) {
        if (hitCooldown != 0) {
            return 0;
        }

        if ((health -= cnt) <= 0) {
            health = 0;
            setPlayerState((byte) 5, facing);

            return 1;
        }

        hitCooldown = 30;

        if (force == 1 || playerState == 4) {
            return 0;
        }

        if (en != null && en.type == 2) {
            en.status |= 8;
        }

        walkSpeed = (en == null) ? ((walkSpeed <= 0 && (walkSpeed != 0 || (facing & 1) == 0)) ? (60 / 10) :
                (-60 / 10)) : (((en.flags & 1) != 0) ? (60 / 10) :
                -(60 / 10));

        return 0;
    }

    /**
     * Handles the cnt hits in tileHits. With blocking set, solid tiles (type 20 and up) are pushed
     * out of horizontally or vertically. Every hit type then applies its effect: pickups are
     * passed to collectAt and give score, shots, health or lives; hazards damage or kill; other
     * tiles open a hint, end the level, move the checkpoint or grab a ladder. A lethal hit or the
     * level exit stops processing the rest.
     */
    private static final void processTiles(final int cnt, final byte horizontal, final byte blocking) {
        int i;

        landingY = -1;

        for (i = 0; i < cnt; i++) {
            if (blocking == 1 && tileHits.types[i] >= 20) {
                if (horizontal == 1) {
                    blockSideways(i);
                } else {
                    blockVertically(i);
                }
            }

            switch (tileHits.types[i]) {
                case 1:
                case 4:
                    setPlayerState((byte) 5, facing);
                    break;

                case 2:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);

                    // Pickup subtypes 10, 9, 8 and 7 are worth 100, 80, 150 and 200 points, and
                    // any other subtype is worth 80.
                    if (tileHits.subTypes[i] == 10) {
                        addScore(100);
                    } else if (tileHits.subTypes[i] == 9) {
                        addScore(80);
                    } else if (tileHits.subTypes[i] == 8) {
                        addScore(150);
                    } else if (tileHits.subTypes[i] == 7) {
                        addScore(200);
                    } else {
                        addScore(80);
                    }
                    break;

                case 3:
                case 5:
                    if (loseHealth(1, null, (byte) 0) == 1) {
                        return;
                    }
                    break;

                case 6:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    shotsLeft = 5;
                    break;

                case 7:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    powerLevel = 5;
                    setState(6);
                    break;

                // The level ends only when the player reaches the exit standing or walking, not in
                // mid-air.
                case 9:
                    if (playerState == 0 || playerState == 1) {
                        setState(2);
                    }
                    return;
                case 10:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    health = 4;
                    break;

                case 11:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    lives++;
                    break;

                case 12: {
                    byte ref[];

                    if (hitCooldown != 0) {
                        break;
                    }

                    ref = animDeath;

                    if (walkSpeed > 0 || (walkSpeed == 0 && (facing & 1) != 0)) {
                        ref = animHurt;
                    }

                    TileMap.drawFrames(ref, tileHits.levelIds[i], tileHits.xs[i], tileHits.ys[i]);

                    if (loseHealth(1, null, (byte) 0) == 1) {
                        return;
                    }
                 }
                     break;

                case 13:
                    // Replaces the old checkpoint's tile with 41 and the new one with 42, then
                    // moves the checkpoint to the new tile.
                    if (checkpointX != (short) tileHits.xs[i] || checkpointY != (short) tileHits.ys[i]) {
                        TileMap.setTile(tileHits.levelIds[i], 41, checkpointX, checkpointY);
                        TileMap.setTile(tileHits.levelIds[i], 42, tileHits.xs[i], tileHits.ys[i]);

                        checkpointX = (short) tileHits.xs[i];
                        checkpointY = (short) tileHits.ys[i];
                    }
                    break;

                case 14:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    addScore(20);
                    break;

                case 15:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    powerLevel = 1;
                    setState(6);
                    break;

                case 16:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    powerLevel = 2;
                    setState(6);
                    break;

                case 17:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    powerLevel = 3;
                    setState(6);
                    break;

                case 18:
                    TileMap.collectAt(tileHits.xs[i], tileHits.ys[i]);
                    powerLevel = 4;
                    setState(6);
                    break;

                case 19: {
                    int px;

                    /* in air ? */
                    if ((playerState != 3 && playerState != 2) || scrollY + 12 >= tileHits.y2s[i]) {
                        break;
                    }

                    /* room to climb ? */
                    px = (tileHits.xs[i] + 3 - 8) - 1;

                    if (TileMap.hitTest(tileHits, px, player.y, 17, 18, 20, 63) == 0)
                    {
                        scrollX = px;
                        setPlayerState((byte) 4, facing);
                    }
                 }
                    break;

                default:
            }
        }
    }

    /**
     * Runs one game step at most every 80 ms, and only during play. After updateGame(), it
     * resolves ladder, ground, vertical and horizontal movement in that order, each time moving
     * the player sprite and feeding the tiles hit into processTiles(). It finishes by switching
     * between standing and walking.
     */
    public static final void tick() {
        long now;

        now = System.currentTimeMillis();

        if (state != 1)
            return;

        if (now - lastTickMillis < 80)
            return;

        lastTickMillis = now;

        updateGame();

        if (playerState == 5) {
            // The dying player falls until below the level, and at least 2.5 s must have passed;
            // then a life is spent. With lives left, the level restarts from the checkpoint
            // through state 0; without any, endFlag makes paint() switch to game over.
            if ((scrollY += jumpSpeed) > levelHeight + jumpSpeed && now - endStartMillis > 2500) {
                if (--lives <= 0) {
                    endFlag = 1;
                } else {
                    health = 4;
                    setState(0);
                }
            }
            return;
        }

        if (playerState == 4) {
            // A climber leaves the ladder and falls once no ladder or solid tile (types 19 to 63)
            // lies under the lower half of the player.
            if (TileMap.hitTest(tileHits, player.x, player.y + (player.height / 2), 17, 9, 19, 63) == 0) {
                jumpSpeed = 7;
                setPlayerState((byte) 2, facing);
            }
        } else if (playerState == 0 || playerState == 1) {
            int dx;

            /* align the player - needed by the edge check in processTiles() */
            player.setPos(scrollX, scrollY + 1);

            if (grabbedSprite == null) {
                /* nothing below the feet -> fall */
                if (TileMap.hitTest(tileHits, (player.x + player.boxX) - 1, player.y + player.height, player.boxW + 2, 1, 20, 63) == 0) {
                    jumpSpeed = 7;
                    setPlayerState((byte) 2, facing);
                    jumpFlag = 1;
                } else if ((dx = player.hitTest(tileHits, 1, 63)) == 0) {
                    jumpSpeed = 7;
                    setPlayerState((byte) 2, facing);
                } else {
                    // Standing tiles are triggered every step, so special tiles advance one stage
                    // per step while stood on.
                    for (int i = 0; i < dx; i++) {
                        triggerTile(i);
                    }

                    processTiles(dx, (byte) 0, (byte) 0);
                }
            } else if ((dx = player.hitTest(tileHits, 1, 63)) != 0) {
                processTiles(dx, (byte) 0, (byte) 0);
            }
        }

        /* vertical motion? */
        if (jumpSpeed != 0) {
            int dx;

            lastScrollY = scrollY;

            /* fell out of the level */
            if ((scrollY += jumpSpeed) > levelHeight - 9) {
                setPlayerState((byte) 5, facing);
                return;
            }

            player.setPos(scrollX, scrollY);

            /* moving up or several tiles hit -> check the whole sprite */
            if (jumpSpeed < 0 || (dx = TileMap.hitTest(tileHits, (player.x + player.boxX) - 1, player.y + player.boxY, player.boxW + 2, player.boxH, 1, 63)) > 1) {
                dx = player.hitTest(tileHits, 1, 63);
            }

            if (dx != 0) {
                processTiles(dx, (byte) 0, (byte) 1);
            }

            /* realign the player sprite */
            player.setPos(scrollX, scrollY);
        }

        if (walkSpeed != 0) {
            int dx;

            lastScrollX = scrollX;

            scrollX += walkSpeed;

            player.setPos(scrollX, scrollY);

            if ((dx = player.hitTest(tileHits, 1, 63)) != 0) {
                processTiles(dx, (byte) 1, (byte) 1);
            }

            /* if we hit the scroll limits, the speed is zero */
            if (scrollX > levelWidth - 17) {
                walkSpeed = 0;
                scrollX = levelWidth - 17;
            } else if (scrollX < 0) {
                walkSpeed = 0;
                scrollX = 0;
            }

            player.setPos(scrollX, scrollY);
        }

        /* if the player comes to a standstill -> stop the player */
        if (playerState == 1 && inputActive() == 0) {
            setPlayerState((byte) 0, facing);
        } else if (playerState == 0 && inputActive() == 1) {
            setPlayerState((byte) 1, facing);
        }
    }

    /**
     * The timer of 12 sets how long drawSprites() flickers a shot sprite; the type's score is
     * added at once.
     */
    private static final void markDead(final Sprite sp, final byte flag) {
        sp.status |= flag;
        sp.timer = 12;

        score += Math.abs(spritePoints[sp.type]);
    }

    /**
     * After the player moves 12 pixels or more, activates parked sprites within one view size of
     * the player in each direction and parks active ones outside it. With a 228 pixel wide view
     * and scrollX 500, for example, the active window spans x 272 to 728. Sprites of type 15 are
     * never parked. Removing an element while iterating decrements i and n so no element is
     * skipped.
     */
    private static final void updateCamera() {
        if (Math.abs(cameraX - scrollX) < 12 && Math.abs(cameraY - scrollY) < 12) {
            return;
        }

        cameraX = scrollX;
        cameraY = scrollY;

        int py1 = scrollY - viewHeight;
        int py2 = scrollY + viewHeight;
        int px1 = scrollX - viewWidth;
        int px2 = scrollX + viewWidth;
        Sprite sp;
        int n, i;

        for (n = pendingSprites.size(), i = 0; i < n; i++) {
            sp = (Sprite) pendingSprites.elementAt(i);

            if (sp == null) {
                break;
            }

            if (sp.y > py1 && sp.y < py2 &&
                    sp.x > px1  && sp.x < px2) {
                activeSprites.addElement(sp);
                pendingSprites.removeElement(sp);
                n--;
                i--;
            }
        }

        for (n = activeSprites.size(), i = 0; i < n; i++) {
            sp = (Sprite) activeSprites.elementAt(i);

            if (sp == null) {
                return;
            }

            if (sp.type == 15) {
                continue;
            }

            if (sp.y < py1 || sp.y > py2 || sp.x < px1 || sp.x > px2) {
                pendingSprites.addElement(sp);
                activeSprites.removeElement(sp);
                n--;
                i--;
            }
        }
    }

    private static final void drawPlatforms(final Graphics g) {
        Sprite sp;

        for (int n = platforms.size(), i = 0; i < n; i++) {
            sp = (Sprite) platforms.elementAt(i);
            sp.draw(g);
        }
    }

    /**
     * Draws each active sprite and resolves its contact with the player. A shot sprite is drawn
     * only on even timer values and removed when the timer reaches 0. Touching a living sprite
     * with a score while falling or jumping, not moving up, and with the feet above the sprite's
     * bottom kills it and bounces the player at -7; any other contact costs one health.
     */
    private static final void drawSprites(final Graphics g) {
        Sprite sp;

        int i;
        int n;

        for (n = activeSprites.size(), i = 0; i < n; i++) {
            sp = (Sprite) activeSprites.elementAt(i);

            if (sp == null) {
                break;
            }

            /* shot sprite flickers before vanishing */
            if ((sp.status & 2) != 0) {
                if (sp.timer > 0) {
                    if (((sp.timer--) & 1) == 0) {
                        sp.draw(g);
                    }

                } else {
                    sp.reset();
                    activeSprites.removeElement(sp);

                    n--;
                    i--;
                }

                continue;
            }

            sp.draw(g);

            if (sp.status != 0 || !sp.overlaps(player)) {
                continue;
            }

            if (spritePoints[sp.type] > 0) {
                if ((playerState == 3 || playerState == 2) && jumpSpeed >= 0 && scrollY + player.height < (sp.y + sp.height)) {
                    markDead(sp, (byte) 1);
                    jumpSpeed = -7;
                } else {
                    loseHealth(1, sp, (byte) 0);
                }
            } else {
                loseHealth(1, sp, (byte) 0);
            }
        }
    }

    /**
     * Draws v with 5 pixel wide digits from the lowest place leftward. A places value above 0 pads
     * with zeros: score 1234 with 6 places draws 001234. A places value of 0 or less uses the
     * number's own digit count, and 0 still draws one digit. Negative values are shown as 0.
     */
    private static final void drawNumber(final Graphics g, int v, final int pos, final int y, final int places) {
        int px;

        int n;

        if (v < 0) {
            v = 0;
        }

        if (places <= 0) {
            int div;

            for (div = 1, n = 0; v / div != 0; n++) {
                div *= 10;
            }
        } else {
            n = places;
        }

        if (n > 0) {
            n--;
        }

        px = pos + (n * 5);

        for (int div = 1; n >= 0; px -= 5, n--, div *= 10) {
            digitSprite.setIndex(v / div % 10);
            digitSprite.setPos(px, y);
            digitSprite.draw(g);
        }
    }

    /**
     * Places the lives counter at the left, the time at the right, and spreads coins and score
     * evenly between them. With viewX 6 and viewWidth 228, for example, the time box lands at x
     * 206, the gap is (182 - 60) / 3 = 40, and the coin and score digits start at x 75 and 136.
     */
    private static final void layoutHud() {
        final int lifeY = viewY + 2;
        final int lifeX = viewX + 2;

        hudRowY = lifeY + 2;
        hudScore.setPos(lifeX, lifeY);
        hudX[0] = lifeX + 8 + 2;
        hudBox.setPos(viewX + viewWidth - 12 - 1 - 6 - 9, lifeY);
        hudX[3] = hudBox.x + 2 + 9;

        // spread the middle counters evenly between the left and right ones
        final int innerLeft = hudX[0] + 2 + 4;
        final int innerWidth = (hudBox.x - innerLeft);
        final int targetWidth = innerWidth - 60;
        final int gap = (targetWidth / 3);

        hudCoin.setPos(innerLeft + gap, lifeY);
        hudX[1] = hudCoin.x + 9 + 2;

        final int targetX = hudX[1] + 8 + 1 + gap;

        hudTime.setPos(targetX, lifeY);
        hudX[2] = targetX + 10 + 2;
        hudLives.setPos(viewX + 5, viewY + viewHeight - 5 - 9);
    }

    private static final void drawHud(final Graphics g) {
        int dx;

        int i;

        // Lives above 9 are shown as 9, since only one digit is drawn.
        drawNumber(g, lives <= 9 ? lives : 9, hudX[0], hudRowY, 1);
        hudScore.draw(g);

        hudCoin.advanceFrame();
        drawNumber(g, coinCount, hudX[1], hudRowY, 2);
        hudCoin.draw(g);

        drawNumber(g, score, hudX[2], hudRowY, 6);
        hudTime.draw(g);

        drawNumber(g, timeLeft / 10, hudX[3], hudRowY, 3);
        hudBox.draw(g);
        hudLives.setIndex(health);
        hudLives.draw(g);

        if (shotsLeft > 0) {
            // One icon per remaining shot, 14 pixels apart, leftward from the view's right edge.
            for (i = 0; i < shotsLeft; i++) {
                dx = viewX + viewWidth - (10 + i * 14);
                hudHeart.setPos(dx, viewY + viewHeight - 5 - 9);
                hudHeart.draw(g);
            }
        }
    }

    /**
     * Does nothing if the state is unchanged. Leaving to state 0 stops the music unless the player
     * is dying, since dying already stopped it. Entering play from the hint screen keeps the
     * running music instead of restarting it. Every change restarts the screen and idle timers.
     */
    private static final void setState(final int nextState) {
        if (state == nextState) {
            return;
        }

        redrawFlag = 1;

        if (nextState == 0 && playerState != 5) {
            sound.stop();
        }

        if (nextState == 1) {
            frameDelay = 80;

            if (state != 6) {
                sound.play(levelMusic[levelIndex] == 0 ? musicTrackA : musicTrackB, 0);
            }
        } else {
            frameDelay = 50;
        }

        stateStartMillis = System.currentTimeMillis();
        idleStartMillis = stateStartMillis;
        state = nextState;
    }

    /**
     * Draws a grey copy one pixel up and to the left, then the text in the caller's colour, both
     * centred on the screen width.
     */
    private static final void drawCentered(final Graphics g, final String text, final int y) {
        final Font font = g.getFont();
        int color;

        color = g.getColor();
        g.setColor(0x606060);
        g.drawString(text, ((screenWidth - font.stringWidth(text)) / 2) - 1, y - 1, 0);
        g.setColor(color);
        g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, y, 0);
    }

    /**
     * Draws a box filled with diagonal lines and a one pixel border.
     */
    private static void drawFrame(final Graphics g, int x, int y, int w, int h, int alpha) {
        Draw.setAlpha(g, alpha);

        int step = 0;
        int ax = 0, bx = 0, ay = 0, by = 0;

        while (ax < w || ay < h || bx < w || by < h) {
            if (step > 0) {
                if (x + bx < x + w) bx += 2;
                else if (y + by < y + h) by += 2;
                if (y + ay < y + h) ay += 2;
                else if (x + ax < x + w) ax += 2;
            }
            g.drawLine(x + ax, y + ay, x + bx, y + by);
            step++;
        }
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Paints every screen except the running game.
     */
    private static final void paintState(final Graphics g, final boolean flush) {
        lineHeight = g.getFont().getHeight();

        // While the game is paused, every screen except the hint screen shows the title intro.
        if (GameApp.gamePaused && state != 6) {
            GameApp.runIntro();
            return;
        }

        switch (state) {
            case 0:
                /* all levels done ? */
                if (levelIndex == 12) {
                    setState(5);
                    levelIndex = 0;

                } else if (redrawFlag == 0 && !flush) {
                    /* load the level once */
                    if (backgroundLoaded == 0) {
                        startLevel();
                        backgroundLoaded = 1;
                    }

                    /* start the level when the display time is up */
                    if (System.currentTimeMillis() - stateStartMillis >= 5500) {
                        setState(1);
                        GameApp.nextScreen();
                    }
                } else {
                    backgroundLoaded = 0;

                    if (redrawFlag == 1 || flush) {
                        redrawFlag = 0;
                        sound.stop();
                        stateStartMillis = System.currentTimeMillis();
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);

                        // Splits the free height into four gaps around three lines, with gaps
                        // capped at one line height and the block then centred. A 320 pixel screen
                        // with 15 pixel lines, for example, gives gap 15, offset 107, and lines at
                        // y 122, 152 and 182.
                        int gap = (screenHeight - (lineHeight * 3)) / 4;
                        int prhight = 0;
                        if (gap > lineHeight) {
                            gap = lineHeight;
                            prhight = (screenHeight - gap * 5) / 2 - gap;
                        }

                        /* stage message */
                        Draw.drawText(g, new StringBuffer().append(TextBundle.getText("gst")).append(" ").append(levelIndex + 1).toString(), 0, gap + prhight, 129);

                        /* world message */
                        Draw.drawText(g, TextBundle.getText("wo" + (levelIndex / 6 + 1)), 0, gap * 2 + lineHeight + prhight, 129);

                        /* ready message */
                        Draw.drawText(g, TextBundle.getText("gre"), 0, gap * 3 + lineHeight * 2 + prhight, 129);
                    }
                }
                break;

            case 2:
            case 4: {
                /* reload the level on the next start */
                loadPending = 1;

                if (redrawFlag == 1 && state == 2) {
                    redrawFlag = 0;
                    sound.stop();
                }

                // Elapsed time in 50 ms units; the bonus screen moves one unit of remaining time
                // into the displayed score per unit.
                long dt = (System.currentTimeMillis() - stateStartMillis) / 50;

                if (state == 2) {
                    /* count the remaining time into the score */
                    if (dt > 100) {
                        // After 5 s, the remaining time is added to the score for real, and play
                        // moves to the next level or to the final bonus.
                        score += (timeLeft / 10) * 10;

                        scrollX = 0;
                        scrollY = 0;
                        setState(++levelIndex >= 12 ? 4 : 0);
                        return;
                    }
                } else if (System.currentTimeMillis() - stateStartMillis >= 3500) {
                    setState(5);
                }

                // Stops the count once all remaining time has been shown, so the displayed time
                // never goes negative.
                if (((timeLeft / 10) - dt) < 0) {
                    dt = timeLeft / 10;
                }

                /* show results */
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                int py = (screenHeight - (lineHeight * 3)) / 2;

                if (++colorIndex >= GameApp.colors.length) {
                    colorIndex = 0;
                }

                g.setColor(0xffffff);
                drawCentered(g, ((state == 2) ? TextBundle.getText("gbo") : TextBundle.getText("glb")), py);
                g.setColor(GameApp.colors[colorIndex]);

                if (state == 2) {
                    drawCentered(g,
                            Integer.toString((timeLeft / 10) - (int) dt) + " x 10 : " + (score + ((int) dt) * 10),
                            py + (lineHeight << 1));
                } else {
                    // Only displays the life bonus; state 5 adds it to the score once.
                    drawCentered(g, lives + " x 1000 : " + (lives * 1000), py + (lineHeight << 1));
                }
                break;
            }

            case 3:
                if (redrawFlag == 1) { /* stop the music */
                    sound.stop();
                }

                // Game over is drawn once; later calls only wait 3.5 s, or for a key press, before
                // leaving the game.
                if (redrawFlag != 1 && !flush) {
                    if (System.currentTimeMillis() - stateStartMillis >= 3500) {
                        exitLevel();
                    }
                    return;
                }

                redrawFlag = 0;
                g.setColor(0xffffff);

                drawCentered(g, TextBundle.getText("gov"), (screenHeight - lineHeight) / 2);
                break;

            case 5: { /* ending text scroller */
                if (redrawFlag == 1) {
                    levelIndex = 0;
                    sound.play(musicTrackB, 0);

                    /* add the bonus for the remaining lives once */
                    if (bonusGiven == 0) {
                        bonusGiven = 1;
                        score += 1000 * lives;
                    }

                    int fontHeight = Font.getFont(0, 0, 16).getHeight();

                    redrawFlag = 0;
                    endPhase = 0;

                    if (menu == null) {
                        menu = new Menu();
                    }

                    menu.clear();
                    menu.setTitle(TextBundle.getText("end"));

                    // Screens wider and taller than 230 pixels get a different final setBounds
                    // argument than smaller ones.
                    if (screenHeight > 100 && screenWidth > 100) {
                        if (screenHeight > 120 && screenWidth > 120) {
                            if (screenHeight > 230 && screenWidth > 230) {
                                menu.setBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, 16);
                            } else {
                                menu.setBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, 0);
                            }
                        } else {
                            menu.setBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, 8);
                        }
                    } else {
                        menu.setBounds(8, 0, screenWidth - 8, screenHeight + fontHeight, 8);
                    }

                    endY = screenHeight;
                }

                // A fire press after three seconds zeroes stateStartMillis, which ends the game
                // here.
                if (stateStartMillis == 0L) {
                    menu.clear();
                    exitLevel();
                    return;
                }

                /* scroll line by line, then let the last page scroll out */
                if (endPhase == 0) {
                    if (--endY <= -menu.lineStep) {
                        endY = 0;
                        menu.move(1);

                        if (menu.selected == (menu.count - menu.visible)) {
                            endPhase++;
                        }
                    }
                } else if (--endY <= -menu.visible * menu.lineStep) {
                    endPhase = 0;
                    endY = screenHeight;
                    menu.restart();
                }

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                menu.offsetY = endY;
                g.setColor(0xffffff);
                menu.paint(g, true, false);
             }
                break;

            case 6: {
                int fontHeight = Draw.makeFont(0, 0, 8).getHeight();

                if (redrawFlag == 1 || flush) {
                    if (menu == null) {
                        menu = new Menu();
                    }

                    menu.clear();
                    menu.setTitle(TextBundle.getText("hi" + powerLevel));
                    menu.setBounds((fontHeight >> 1) + 6, (fontHeight >> 1) + 1,
                            GameApp.width - fontHeight - 6, GameApp.height - fontHeight - 1 - (1 << 1), 0);
                    redrawFlag = 0;
                    menuPickIndex = -1;
                }

                /* repaint only when the selection changed */
                if (menuPickIndex != menu.selected) {
                    /* draw the game behind the hint box */
                    menuPickIndex = menu.selected;
                    // paint() chooses what to draw from state, so state is set to play for one
                    // call to draw the frozen game behind the hint box.
                    state = 1;
                    paint(g, true);
                    state = 6;

                    /* draw the frame around the menu with a shadowed text */
                    drawFrame(g, fontHeight >> 1, fontHeight >> 1, GameApp.width - fontHeight, GameApp.height - fontHeight - 1, 0);
                    g.setColor(0x606060);
                    // Painting the menu once with a -1 offset in grey and again in white gives the
                    // text a shadow.
                    menu.offsetY = -1;
                    menu.pageOffset = -1;
                    menu.paint(g, true, true);
                    menu.pageOffset = 0;
                    menu.offsetY = 0;
                    g.setColor(0xffffff);
                    menu.paint(g, true, true);
                }
             }
                break;

            default:
        }
    }

    private static void drawHint(final Graphics g) {
        int offset;
        int dx;

        offset = 0;
        dx = 0;

        // The countdown after the last shot runs inside this method, so it only moves while the
        // icon is drawn.
        if (shotsLeft <= 0) {
            shotAnimTimer--;
        }

        if (playerState == 4 || playerState == 5) {
            return;
        }

        // Offsets the held item icon from the player's front edge, with a different offset for
        // standing, jumping or falling, and walking.
        if (playerState == 0) {
            dx = 1;
        } else if (playerState == 3 || playerState == 2) {
            dx = 2;
            offset = 3;
        } else if (playerState == 1) {
            dx = 6;
        }

        if ((facing & 1) != 0) {
            hudIcon.setPos((player.x + player.width) - dx, player.y - offset);
        } else {
            hudIcon.setPos((player.x - hudIcon.width) + dx, player.y - offset);
        }

        hudIcon.setIndex(facing ^ 1);
        hudIcon.draw(g);
    }

    public static final boolean paint(final Graphics g, final boolean flush) {
        if (state != 1) {
            paintState(g, flush);
            return true;
        }

        if (redrawFlag == 1 || flush) {
            redrawFlag = 0;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        // While dying, the scroll is frozen so the player falls out of view.
        if (playerState != 5) {
            TileMap.setScrollX(scrollX - ((viewWidth - 17) / 2));
            TileMap.setScrollY(scrollY - ((viewHeight - 18) / 2));
        }

        // Tile animation advances every second paint.
        if ((blinkFlag ^= 1) != 0) {
            TileMap.animate();
        }

        TileMap.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        // The shot is tested against enemies before drawing so a hit enemy already shows its
        // status this frame.
        if (cursorVisible == 1) {
            checkEnemyHits();
        }

        drawSprites(g);
        drawPlatforms(g);

        if (cursorVisible == 1) {
            cursor.draw(g);
        }

        // During the damage cooldown the player is drawn only on even counts, so it blinks for 30
        // paints.
        if (hitCooldown == 0 || ((--hitCooldown) & 1) == 0) {
            player.setPos(scrollX, scrollY);
            player.draw(g);

            if (shotsLeft > 0 || shotAnimTimer > 0) {
                drawHint(g);
            }
        }

        drawHud(g);

        if (playerState == 5 && endMessage != null && endFlag == 0) {
            g.setColor(0xffffff);
            drawCentered(g, endMessage, (screenHeight - lineHeight) / 2);
        }

        // tick() only sets endFlag; the switch to game over happens here after the frame is drawn.
        if (endFlag == 1) {
            endFlag = 0;
            setState(3);
        }

        drawSoftKeyBar(g);

        return true;
    }

    /**
     * After 7.5 s without a state change or resume, the bar slides down one pixel per 125 ms; 8 s
     * idle, for example, gives a 4 pixel offset. Each frame first blacks out the area under the
     * bar's previous position, and once the offset passes the bar height the bar stops being
     * drawn.
     */
    private static final void drawSoftKeyBar(final Graphics g) {
        int dy = 0;
        long dt;

        if ((dt = System.currentTimeMillis() - idleStartMillis) > 7500) {
            dy = (int) ((dt - 7500) / 125);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        if (dy != 0) {
            if (dy < GameApp.barHeight || barShown == 1) {
                int y2 = 0;

                y2 = (GameApp.barY < (viewY + viewHeight)) ? viewY + viewHeight : GameApp.barY;

                barShown = 0;
                g.setColor(0x000000);
                g.fillRect(GameApp.barX, y2, GameApp.barBodyW + GameApp.barMarginW, GameApp.barHeight);
                g.fillRect(viewX + viewWidth, GameApp.barY, screenWidth - viewX - viewWidth, GameApp.barHeight);
            }

            if (dy > GameApp.barHeight) {
                return;
            }
        }

        g.setFont(GameApp.font);
        g.setColor(0xff0000);
        g.fillRoundRect(GameApp.barX, GameApp.barY + dy, GameApp.barBodyW + GameApp.barMarginW, GameApp.barHeight, 5, 5);
        g.setColor(0xffffff);
        g.drawString(GameApp.softKeyLabel, (-1 + screenWidth - GameApp.barBodyW - GameApp.barMarginW / 2), 1 + screenHeight - GameApp.barHeight + dy, 0);
        barShown = 1;
    }

    private static final void rebuildMenu() {
        menuSprite.reset();
        loadSprites();

        // Help pages 0 and 1 show the player walking or running at the top; other pages have no
        // picture.
        if (menuIndex == 0 || menuIndex == 1) {
            menuSprite.setImage(tileImage, 0, 9, 17, 18, 18);
            menuSprite.setFrames((menuIndex == 0) ? animWalk : animRun);
        }
    }

    /**
     * Paints the help screen. A rebuild takes two calls: the first paints a waiting text and
     * returns, and the next builds the page. After that, the whole page is repainted only when the
     * selection changes or a flush is asked; otherwise only the top bar with the animated sprite
     * and the page arrows is redrawn.
     */
    public static final void paintMenu(final Graphics g, final boolean flush) {
        int x;
        int y;

        if (menuIndex == -1) {
            menuIndex++;
        }

        if (menuDirty == 1) {
            if (menuBuilt == 0) {
                menuBuilt = 1;
                g.setColor(6582299);
                g.fillRect(0, 0, GameApp.width, GameApp.height);
                g.setColor(0xffffff);

                String text = TextBundle.getText("w");

                g.drawString(text, (GameApp.width - g.getFont().stringWidth(text)) / 2, (GameApp.height - lineHeight) / 2, 0);
                return;
            }

            menuBuilt = 0;
            menuDirty = 0;
            menuLast = -1;

            rebuildMenu();

            menuSprite.setPos((GameApp.width - menuSprite.width) / 2, 3);
            menuBarHeight = (menuSprite.height < lineHeight) ? lineHeight : menuSprite.height;
            menuBarHeight += 6;
            menu.clear();
            menu.setTitle(TextBundle.getText("h" + menuIndex));
            menu.setBounds(1 << 3, menuBarHeight, GameApp.width - (1 << 3), GameApp.height - 1, 0);
        }

        g.setColor(6582299);

        if (flush || menuLast != menu.selected) {
            menuLast = (byte) menu.selected;
            g.fillRect(0, 0, GameApp.width, GameApp.height);
            g.setColor(0xffffff);
            menu.paint(g, true, true);
            menuBlink = 0;
        } else {
            g.fillRect(0, 0, GameApp.width, menuBarHeight);
        }

        if ((menuBlink ^= 1) != 0) {
            menuSprite.advanceFrame();
        }

        menuSprite.draw(g);

        if (++colorIndex >= GameApp.colors.length) {
            colorIndex = 0;
        }

        g.setColor(GameApp.colors[colorIndex]);

        // The arrows drift by colorIndex each frame as the colour cycles.
        x = ((menuSprite.x - g.getFont().charWidth('<') + GameApp.colors.length) / 2) - colorIndex;
        y = menuSprite.y + (menuSprite.height - lineHeight) / 2;

        if (menuIndex > 0) {
            g.drawChar('<', x, y, 0);
        }

        if (menuHasNext == 1) {
            g.drawChar('>', GameApp.width - x - g.getFont().charWidth('>'), y, 0);
        }
    }

    public static final void handleMenuKey(final int keyCode) {
        if (KeyInput.isUp(keyCode)) {
            menu.move(-1);
        } else if (KeyInput.isDown(keyCode)) {
            menu.move(1);
        } else if (KeyInput.isLeft(keyCode)) {
            if (menuIndex > 0) {
                menuIndex--;
                menuDirty = 1;
            }
        } else if (KeyInput.isRight(keyCode)) {
            if (menuHasNext == 1) {
                menuIndex++;
                menuDirty = 1;
            }
        } else {
            menuSprite.reset();
            menuLast = -1;
            menuIndex = -1;
            menuHasNext = 1;
            menuDirty = 1;
            menu.clear();
            pauseBriefly();
            app.showTitle();
            return;
        }

        // A next-page arrow is offered only when the next "h" text exists.
        menuHasNext = TextBundle.hasText("h" + (menuIndex + 1)) ? (byte) 1 : (byte) 0;
    }

    /**
     * Frees the level's sprites, platforms and map, stops the music and reports the score, or 0 if
     * a cheat sequence set cheated.
     */
    private static final void exitLevel() {
        clearSprites();
        clearPlatforms();

        if (levelName != null) {
            TileMap.unload(levelName);
            levelName = null;
        }

        sound.stop();
        pauseBriefly();
        app.onExit(true, cheated == 1 ? 0 : score);
    }
}

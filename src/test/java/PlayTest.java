/*
 * Each test starts from a fresh stage 1 begun by Phone.stage, places the player by setting
 * GameState's fields, and drives frames and keys itself. Positions come from Phone.find, so the
 * tests follow the level's layout rather than fixed pixels, except where a y is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Stage 1 played: walking, coins, jumps, the ladder, the gun, enemies, hazards, the flag, the platform, the exit;
   a bird in stage 5 and a ladder beside a platform in stage 8. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void newStage() {
        Phone.stage(0);
    }

    @Test
    public void standsAtTheStartAndWalksOverTheCoins() {
        final int[] start = {Phone.number("scrollX"), Phone.number("scrollY")};
        Phone.frames(3);
        assertEquals(0, Phone.number("playerState"));
        assertEquals(start[1], Phone.number("scrollY"));

        Phone.hold(Phone.RIGHT, () -> Phone.number("coinCount") == 6, 40);
        // The six coins' values add up to 570.
        assertEquals(200 + 20 + 150 + 20 + 80 + 100, Phone.number("score"));
        assertEquals(start[1], Phone.number("scrollY"));
    }

    @Test
    public void jumpsAndLandsAgain() {
        final int y = Phone.number("scrollY");
        // scrollY holds the player's y, so a rise of more than 20 px marks the jump.
        Phone.hold(Phone.UP, () -> Phone.number("scrollY") < y - 20, 5);
        Phone.until(() -> Phone.number("scrollY") == y && Phone.number("playerState") < 2, 20);
    }

    @Test
    public void climbsTheLadderToTheLedge() {
        final int[] ladder = Phone.find(19);
        Phone.place(ladder[0] - 8, 84);
        // playerState 4 is used here as climbing; the top of the ladder is reached once y is above
        // 40.
        Phone.hold(Phone.UP, () -> Phone.number("playerState") == 4 && Phone.number("scrollY") < 40, 40);
        Phone.frames(1);
        Phone.tap(Phone.RIGHT);
        Phone.until(() -> Phone.number("playerState") < 2, 10);
        // The ledge's standing height is 42.
        assertEquals(42, Phone.number("scrollY"));
    }

    @Test
    public void gunShootsTheWalker() {
        final int[] gun = Phone.find(6);
        Phone.place(gun[0] - 14, 42);
        // Picking up the gun gives five shots.
        Phone.hold(Phone.RIGHT, () -> Phone.number("shotsLeft") == 5, 5);

        final Sprite walker = Phone.sprite("activeSprites", 0);
        Phone.place(walker.x - 40, 90);
        final int score = Phone.number("score");
        Phone.tap(Phone.FIRE);
        // Each FIRE uses exactly one shot.
        assertEquals(4, Phone.number("shotsLeft"));
        // Status bit 2 marks a shot enemy, and bit 1 marks a stomped one, as in the tests below.
        Phone.until(() -> (walker.status & 2) != 0, 8);
        assertEquals(score + 100, Phone.number("score"));
    }

    @Test
    public void walkerHurtsAndIsStomped() {
        final Sprite walker = Phone.sprite("activeSprites", 0);
        Phone.place(walker.x - 20, 90);
        Phone.until(() -> Phone.number("health") == 3, 30);

        final int score = Phone.number("score");
        Phone.place(walker.x + 6, walker.y - 30);
        Phone.until(() -> (walker.status & 1) != 0, 10);
        assertEquals(score + 100, Phone.number("score"));
        // A stomp from above costs no health.
        assertEquals(3, Phone.number("health"));
    }

    @Test
    public void stompedBirdFallsOutOfPlay() {
        Phone.stage(4);
        final Sprite bird = Phone.sprite("activeSprites", 2);
        Phone.place(bird.x, bird.y - 30);
        Phone.until(() -> (bird.status & 1) != 0, 10);
        // After the stomp the bird falls, and it is removed from activeSprites within 30 frames.
        Phone.until(() -> !((java.util.Vector) Phone.get("activeSprites")).contains(bird), 30);
    }

    @Test
    public void ladderStepMeetsTheWallBesideIt() {
        /* stage 8: the ladder jumped onto from the right, then a step right at the height of the platform beside it */
        Phone.stage(7);
        final int[] ladder = Phone.find(19);
        Phone.place(ladder[0] + 14, 60);
        Phone.hold(Phone.LEFT, () -> Phone.number("walkSpeed") < -4, 10);
        Phone.hold(Phone.UP, () -> Phone.number("playerState") == 4, 10);
        Phone.hold(Phone.UP, () -> Phone.number("scrollY") < 38, 20);
        Phone.tap(Phone.RIGHT);

        /* the player's side stops at the platform's first solid cell, 18 px right of the ladder */
        assertEquals(ladder[0] + 18 - 15, Phone.number("scrollX"));
    }

    @Test
    public void thornsHurt() {
        final int[] thorns = Phone.find(3);
        Phone.place(thorns[0] - 20, thorns[1] - 12);
        Phone.hold(Phone.RIGHT, () -> Phone.number("health") == 3, 10);
    }

    @Test
    public void flagBecomesTheRestartAfterALifeIsLost() {
        final int[] flag = Phone.find(13);
        Phone.place(flag[0] - 20, flag[1]);
        // Touching the flag moves checkpointX to the flag's x and changes its tile to 42.
        Phone.hold(Phone.RIGHT, () -> Phone.number("checkpointX") == flag[0], 10);
        assertEquals(42, Phone.tileAt(flag[0], flag[1]));

        /* at rest, the time is up: a life lost, the stage begins again at the flag */
        Phone.frames(6);
        // With one unit of time left, the next frame ends it and a life is lost.
        Phone.set("timeLeft", (short) 1);
        Phone.frames(1);
        assertEquals(TextBundle.getText("gti"), Phone.get("endMessage"));

        /* Continue while the player falls keeps the view where it was */
        final int x = TileMap.scrollX;
        GameState.resumeMusic();
        assertEquals(x, TileMap.scrollX);

        Phone.until(() -> Phone.state() == 0, 60);
        // The state returns to 0 with one life fewer; the stage then restarts at the flag's cell.
        assertEquals(4, Phone.number("lives"));
        Phone.frames(2);
        Phone.tap(Phone.FIRE);
        Phone.frames(2);
        assertEquals(1, Phone.state());
        assertEquals(flag[0], Phone.number("scrollX"));
        assertEquals(flag[1], Phone.number("scrollY"));
    }

    @Test
    public void ridesThePlatform() {
        final Sprite platform = Phone.sprite("platforms", 15);
        Phone.place(platform.x, platform.y - 30);
        Phone.until(() -> Phone.get("grabbedSprite") == platform, 10);

        // While the platform moves, the offset between player and platform stays the same.
        final int dx = Phone.number("scrollX") - platform.x;
        final int x = platform.x;
        Phone.frames(4);
        assertTrue(platform.x != x);
        assertEquals(dx, Phone.number("scrollX") - platform.x);
    }

    @Test
    public void landingOnTheExitEndsTheStage() {
        final int[] exit = Phone.find(9);
        Phone.place(exit[0] - 6, exit[1] - 30);
        Phone.until(() -> Phone.state() == 2, 15);
    }

    @Test
    public void exitGivesTheTimeBonusAndTheNextStage() {
        final int[] exit = Phone.find(9);
        Phone.place(exit[0] - 24, 90);
        Phone.hold(Phone.RIGHT, () -> Phone.state() == 2, 10);

        // The bonus is timeLeft rounded down to tens, so 347 adds 340.
        final int score = Phone.number("score") + Phone.number("timeLeft") / 10 * 10;
        Phone.frames(1);
        Phone.tap(Phone.FIRE);
        Phone.frames(2);
        assertEquals(0, Phone.state());
        assertEquals(1, GameState.levelIndex);
        assertEquals(score, Phone.number("score"));
        assertNotNull(GameState.level);
    }
}

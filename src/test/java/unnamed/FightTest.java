/*
 * Tests combat on stage 1-1 by feeding keys through Input and running ticks through Game. start
 * seeds GameScreen.random and marks every map object as come in, so each test lets in only the
 * objects it resets or puts there with place. Positions are 8.8 fixed point; the player's posX is
 * relative to camera.pixelX, while enemy posX and map object x are world values. Shots, hostile
 * shots and blasts are Slot arrays that live and count search by state and index.
 * GameScreen.random is a static field, so the original is kept and restored after the class.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.Test;

/** The fight: the player's moves and weapons, the enemies of map 1-1, death, the zone. */
public class FightTest {
    /**
     * Key codes passed to Input.press and Input.release.
     */
    private static final int LEFT = -2, RIGHT = -5, UP = -1, DOWN = -6, FIRE = -20, JUMP = 49, GRENADE = 51, FIRE_UP = 55;
    /**
     * The player's y on the ground: 191 px in 8.8 fixed point, 48896.
     */
    private static final int GROUND = 191 << 8;
    // map 1-1 objects
    private static final int SOLDIER = 1, RAMMER = 3, TANK = 5, PLANE = 6, CHOPPER = 7;
    /**
     * Kept so that giveBackTheRandom can put back the generator the tests replace.
     */
    private static final Random RANDOM = GameScreen.random;

    @AfterClass
    public static void giveBackTheRandom() {
        GameScreen.random = RANDOM;
    }

    /** Stage 1-1 after the walk-in, its map objects marked as come in already: a test lets in those it wants. */
    private static GameScreen start() {
        GameScreen g = Game.scene();
        // Replaces the Random(1) that Game.scene installs, so enemy behaviour repeats from run to
        // run.
        GameScreen.random = new Random(5);
        for (int i = 0; i < g.camera.spriteCount; i++) {
            g.camera.sprites[i].state = 1;
        }
        // Sixteen ticks are enough for the walk-in to end.
        run(g, 16);
        assertEquals(0, g.player.walkingIn);
        return g;
    }

    /** Ticks as the MIDlet's loop does them (enemies step their animation rows only once drawn). */
    private static void run(GameScreen g, int n) {
        Game.ticks(g, n);
    }

    private static void press(int... keys) {
        for (int k : keys) {
            Input.press(k);
        }
    }

    private static void release(int... keys) {
        for (int k : keys) {
            Input.release(k);
        }
    }

    /**
     * The extra tick after release lets the game see the key come up.
     */
    private static void hold(GameScreen g, int n, int... keys) {
        press(keys);
        run(g, n);
        release(keys);
        run(g, 1);
    }

    /**
     * Press and release both happen before the tick, and the tick must still see the press.
     */
    private static void tap(GameScreen g, int... keys) {
        press(keys);
        release(keys);
        run(g, 1);
    }

    private static int worldX(GameScreen g) {
        return g.player.posX + g.camera.pixelX;
    }

    /** Places map object {@code index} {@code dx} px ahead of the player as a chained spawn does, and lets a tick pass. */
    private static Actor2 place(GameScreen g, int index, int dx, int y) {
        // A slot with action >= 0 is in use; the placed enemy is the one slot that was free before
        // the spawn and is in use after it.
        boolean[] busy = new boolean[20];
        for (int i = 0; i < 20; i++) {
            busy[i] = g.enemies[i].action >= 0;
        }
        // spawnEnemy takes whole pixels, so the world x is shifted down by 8; a player at world x
        // 30 px with dx 14 puts the enemy at 44 px.
        g.spawnEnemy((worldX(g) >> 8) + dx, y, index);
        run(g, 1);
        for (int i = 0; i < 20; i++) {
            if (!busy[i] && g.enemies[i].action >= 0) {
                return g.enemies[i];
            }
        }
        throw new AssertionError("not placed");
    }

    /**
     * Returns the first slot with the given state and index, or null.
     */
    private static Slot live(Slot[] slots, int state, int kind) {
        for (Slot s : slots) {
            if (s.state == state && s.index == kind) {
                return s;
            }
        }
        return null;
    }

    private static int count(Slot[] slots, int state, int kind) {
        int n = 0;
        for (Slot s : slots) {
            n += s.state == state && s.index == kind ? 1 : 0;
        }
        return n;
    }

    /** The shot fired by the keys, alone in the air. */
    private static Slot fire(GameScreen g, int... keys) {
        // Clearing every shot first makes the only live shot the one these keys fire.
        for (Slot s : g.shots) {
            s.state = 0;
        }
        tap(g, keys);
        Slot s = live(g.shots, 1, 0);
        assertNotNull("no shot", s);
        return s;
    }

    @Test
    public void walksBothWaysAndTheViewScrollsOnlyPastTheLimit() {
        GameScreen g = start();
        int x = g.player.posX;
        hold(g, 4, RIGHT);
        // Four ticks to the right move the player 16 px, 4 px a tick, while the view stays put.
        assertEquals(x + (16 << 8), g.player.posX);
        assertEquals(0, g.camera.pixelX);
        hold(g, 20, RIGHT);
        // Past the scroll limit the player holds at scrollLimit and the view moves instead.
        assertEquals(g.camera.scrollLimit, g.player.posX);
        int camera = g.camera.pixelX;
        assertTrue(camera > 0);
        hold(g, 4, LEFT);
        assertEquals(0, g.player.facing);
        assertEquals(g.camera.scrollLimit - (16 << 8), g.player.posX);
        assertEquals("no scrolling back", camera, g.camera.pixelX);
        hold(g, 40, LEFT);
        // posX is clamped at 0.
        assertEquals("stops at the left edge", 0, g.player.posX);
    }

    @Test
    public void jumpsUpAndLandsBack() {
        GameScreen g = start();
        tap(g, JUMP);
        assertEquals(1, g.player.airborne);
        int top = GROUND;
        for (int t = 0; t < 40 && g.player.airborne == 1; t++) {
            run(g, 1);
            top = Math.min(top, g.player.posY);
        }
        // The jump rises at least 32 px above the ground within 40 ticks.
        assertTrue("rose " + (GROUND - top >> 8), GROUND - top >= 32 << 8);
        assertEquals(0, g.player.airborne);
        // The player lands exactly on the ground line.
        assertEquals(GROUND, g.player.posY);
    }

    @Test
    public void crouchesAndCrawlsAtHalfSpeed() {
        GameScreen g = start();
        int x = worldX(g);
        press(DOWN);
        run(g, 3);
        assertEquals(1, g.player.crouching);
        // Crouching alone does not move the player.
        assertEquals(x, worldX(g));
        press(RIGHT);
        run(g, 8);
        assertEquals(1, g.player.crouching);
        assertEquals(10, g.player.animId);
        int crawled = worldX(g) - x;
        release(DOWN);
        run(g, 1);
        assertEquals(0, g.player.crouching);
        x = worldX(g);
        run(g, 8);
        release(RIGHT);
        // Walking covers twice the distance of crawling in the same eight ticks.
        assertEquals(2 * crawled, worldX(g) - x);
        assertTrue(crawled > 0);
    }

    @Test
    public void aimsAndShootsEachWay() {
        GameScreen g = start();
        Slot s = fire(g, FIRE);
        // The signs of endX and endY give the shot's direction; here it goes right, level.
        assertTrue(s.endX > 0 && s.endY == 0);
        hold(g, 1, LEFT);
        s = fire(g, FIRE);
        assertTrue(s.endX < 0 && s.endY == 0);
        press(UP);
        s = fire(g, FIRE);
        release(UP);
        assertEquals(0, g.player.action);
        // Holding UP while firing aims up and leaves the player's action at 0.
        assertTrue(s.endX == 0 && s.endY < 0);
        run(g, 4);
        s = fire(g, FIRE_UP);
        assertTrue(s.endX == 0 && s.endY < 0);
        run(g, 4);
        tap(g, JUMP);
        run(g, 2);
        press(DOWN);
        s = fire(g, FIRE);
        release(DOWN);
        assertEquals(1, g.player.airborne);
        assertEquals(4, g.player.action);
        // Firing with DOWN held in the air aims down and sets action 4.
        assertTrue(s.endX == 0 && s.endY > 0);
    }

    @Test
    public void throwsGrenadesUntilNoneAreLeft() {
        GameScreen g = start();
        int bombs = g.stage.bombs;
        assertTrue(bombs > 0);
        int thrown = 0;
        boolean burst = false;
        // A tap may throw nothing while too many grenades are in the air, so taps continue, at
        // most 1000, until the bombs run out and only counted throws are compared.
        for (int t = 0; t < 1000 && g.stage.bombs > 0; t++) {
            int before = count(g.shots, 1, 6);
            tap(g, GRENADE);
            if (count(g.shots, 1, 6) > before) {
                thrown++;
                assertTrue("thrown forward", live(g.shots, 1, 6).endX > 0);
            }
            // A blast slot in state 3 with index 0 shows that a grenade burst.
            burst |= live(g.blasts, 3, 0) != null;
        }
        assertEquals(0, g.stage.bombs);
        assertEquals(bombs, thrown);
        assertTrue("grenades burst", burst);
        run(g, 60);
        assertEquals(0, g.stage.grenadesInFlight);
        tap(g, GRENADE);
        // With no bombs left, a tap throws nothing.
        assertNull(live(g.shots, 1, 6));
        assertEquals(0, g.stage.bombs);
    }

    @Test
    public void aThirdGrenadeWaitsWhileTwoAreInTheAir() {
        GameScreen g = start();
        int bombs = g.stage.bombs;
        for (int i = 0; i < 3; i++) {
            tap(g, GRENADE);
            run(g, 4);
        }
        // Only two grenades fly at once; the third tap is ignored and costs no bomb.
        assertEquals(2, count(g.shots, 1, 6));
        assertEquals(2, g.stage.grenadesInFlight);
        assertEquals(bombs - 2, g.stage.bombs);
        for (int t = 0; t < 60 && g.stage.grenadesInFlight == 2; t++) {
            run(g, 1);
        }
        // Once a grenade is down, the next tap throws.
        tap(g, GRENADE);
        assertEquals(bombs - 3, g.stage.bombs);
    }

    @Test
    public void knifesAnEnemyAtCloseRange() {
        GameScreen g = start();
        Actor2 soldier = place(g, SOLDIER, 14, 191);
        tap(g, FIRE);
        // An enemy 14 px ahead makes FIRE a knife attack (action 5) instead of a shot.
        assertEquals(5, g.player.action);
        assertNull("no shot", live(g.shots, 1, 0));
        run(g, 6);
        assertEquals(1, soldier.dead);
        assertTrue(g.stage.score >= 500);
    }

    @Test
    public void mapEnemiesComeInAsTheViewReachesThem() {
        GameScreen g = start();
        // As DeathTest shows, a positive phaseTimer keeps the player from being hurt.
        g.player.phaseTimer = 1000; // only the view matters here
        Sprite2 soldier = g.camera.sprites[SOLDIER];
        Sprite2 tank = g.camera.sprites[TANK];
        soldier.state = 0;
        tank.state = 0;
        press(RIGHT);
        for (int t = 0; t < 100 && soldier.state == 0; t++) {
            // Each tick before the soldier comes in, its map x, shifted to 8.8, lies beyond the
            // view's right edge at camera.pixelX plus 240 px.
            assertTrue("not before the view reaches it", g.camera.pixelX + (240 << 8) < soldier.x << 8);
            run(g, 1);
        }
        assertEquals(1, g.activeCount);
        Actor2 a = g.enemies[0];
        assertEquals(0, a.action);
        // The enemy appears at or beyond the right edge, in world coordinates.
        assertTrue("from the right edge", a.posX >= g.camera.pixelX + (240 << 8));
        for (int t = 0; t < 100 && tank.state == 0; t++) {
            run(g, 1);
        }
        release(RIGHT);
        assertTrue("walks into the view", a.posX < g.camera.pixelX + (240 << 8));
        for (Actor2 e : g.enemies) {
            if (e.action == 10) {
                // The tank's enemy is placed within 2 px of its map object's x.
                assertTrue("at its own place", Math.abs((tank.x << 8) - e.posX) <= 2 << 8);
                return;
            }
        }
        fail("no tank");
    }

    @Test
    public void eachKindOfEnemyComesInMovesAndAttacks() {
        // map object, its action, its shot or bomb (none for the rammer: it leaps at the player)
        int[][] kinds = {{SOLDIER, 0, 11}, {TANK, 10, 13}, {PLANE, 8, 17}, {CHOPPER, 12, 12}, {RAMMER, 13, -1}};
        // For each kind, a fresh scene brings the object in at x 200 px, then ticks until the
        // enemy has moved and attacked, at most 300 ticks, with its action never changing.
        for (int[] k : kinds) {
            GameScreen g = start();
            g.player.phaseTimer = 1000; // only the enemy matters here
            Sprite2 object = g.camera.sprites[k[0]];
            object.state = 0;
            object.x = 200; // just inside the view's reach
            run(g, 1);
            Actor2 a = g.enemies[0];
            assertEquals(k[1], a.action);
            int x = a.posX;
            boolean moved = false;
            boolean attacked = false;
            for (int t = 0; t < 300 && !(moved && attacked); t++) {
                run(g, 1);
                assertEquals(k[1], a.action);
                moved |= a.posX != x;
                // For the rammer, a hit box whose bottom (y + h) is above the ground at 191 means
                // it has leapt; for the others, a hostile slot in state 2 with the kind's shot
                // index means it fired.
                attacked |= k[2] < 0 ? a.getHitbox()[1] + a.getHitbox()[3] < 191 : live(g.hostile, 2, k[2]) != null;
            }
            assertTrue("kind " + k[1] + " moves", moved);
            assertTrue("kind " + k[1] + " attacks", attacked);
        }
    }

    @Test
    public void aSoldierOfKindFourCloseByMakesItsSpecialAttack() {
        GameScreen g = start();
        g.player.phaseTimer = 1000; // only the enemy matters here
        // The map object's kind is changed before the soldier is placed, so the enemy takes kind 4
        // from it.
        g.camera.sprites[SOLDIER].kind = 4;
        Actor2 soldier = place(g, SOLDIER, 40, 191);
        for (int t = 0; t < 200 && live(g.hostile, 2, 18) == null; t++) {
            run(g, 1);
            // This soldier never throws shot 11 while waiting for shot 18.
            assertNull("no grenade", live(g.hostile, 2, 11));
        }
        assertEquals(18, soldier.animState);
        assertNotNull(live(g.hostile, 2, 18));
    }

    @Test
    public void aBombKillsThePlayer() {
        GameScreen g = start();
        int lives = g.stage.lives;
        // The plane is placed 60 px high, 40 px ahead.
        place(g, PLANE, 40, 60);
        for (int t = 0; t < 200 && g.player.dead == 0; t++) {
            run(g, 1);
        }
        assertEquals(1, g.player.dead);
        assertEquals(lives - 1, g.stage.lives);
    }

    @Test
    public void meleeHitsKillThePlayer() {
        GameScreen g = start();
        // The rammer 80 px away kills within 100 ticks; a soldier 30 px away kills within 300.
        place(g, RAMMER, 80, 191);
        for (int t = 0; t < 100 && g.player.dead == 0; t++) {
            run(g, 1);
        }
        assertEquals("rammed", 1, g.player.dead);
        g = start();
        place(g, SOLDIER, 30, 191);
        for (int t = 0; t < 300 && g.player.dead == 0; t++) {
            run(g, 1);
        }
        assertEquals("knifed", 1, g.player.dead);
    }

    @Test
    public void enemiesDieToShotsAndGrenadesAndTheScoreRises() {
        GameScreen g = start();
        Actor2 soldier = place(g, SOLDIER, 60, 191);
        tap(g, FIRE);
        run(g, 8);
        assertEquals(1, soldier.dead);
        assertEquals("shot down", 10, soldier.animState);
        // A shot kill sets animState 10 and gives 100 points.
        assertEquals(100, g.stage.score);
        for (int t = 0; t < 60 && soldier.action >= 0; t++) {
            run(g, 1);
        }
        // Action -1 frees the enemy's slot once its death has played, and activeCount falls to 0.
        assertEquals("gone", -1, soldier.action);
        assertEquals(0, g.activeCount);
        soldier = place(g, SOLDIER, 68, 191);
        tap(g, GRENADE);
        for (int t = 0; t < 40 && soldier.dead == 0; t++) {
            run(g, 1);
        }
        assertEquals(1, soldier.dead);
        assertEquals("blown up", 12, soldier.animState);
        // A grenade kill sets animState 12 and adds another 100 points.
        assertEquals(200, g.stage.score);
    }

    @Test
    public void anEnemyLeavingTheViewIsReleased() {
        GameScreen g = start();
        g.camera.sprites[SOLDIER].state = 0;
        g.player.phaseTimer = 1000; // only the view matters here
        press(RIGHT);
        for (int t = 0; t < 100 && g.activeCount == 0; t++) {
            run(g, 1);
        }
        Actor2 a = g.enemies[0];
        assertEquals(0, a.action);
        for (int t = 0; t < 200 && a.action >= 0; t++) {
            run(g, 1);
        }
        release(RIGHT);
        assertEquals(-1, a.action);
        // Walking on leaves the soldier behind the view's left edge, where it is released without
        // being killed.
        assertTrue("behind the view", a.posX < g.camera.pixelX);
        assertEquals(0, a.dead);
        assertEquals(0, g.activeCount);
    }

    @Test
    public void theRammerDyingSendsItsSoldier() {
        GameScreen g = start();
        Actor2 rammer = place(g, RAMMER, 100, 191);
        int x = rammer.posX;
        // Fires every tick until the rammer's action changes, keeping its last posX before that
        // change.
        for (int t = 0; t < 20 && rammer.action == 13; t++) {
            x = rammer.posX;
            tap(g, FIRE);
        }
        assertEquals(100, g.stage.score);
        assertEquals(1, g.activeCount);
        Actor2 soldier = null;
        for (Actor2 a : g.enemies) {
            soldier = a.action == 0 ? a : soldier;
        }
        assertNotNull(soldier);
        // Killing the rammer leaves one enemy, a soldier with action 0 within 4 px of where the
        // rammer was.
        assertTrue("where the rammer fell", Math.abs(soldier.posX - x) <= 4 << 8);
        assertEquals(0, soldier.dead);
        tap(g, FIRE);
        run(g, 8);
        assertEquals(1, soldier.dead);
        assertEquals(200, g.stage.score);
    }

    @Test
    public void theZoneHoldsTheViewUntilItsEnemiesAreGone() {
        GameScreen g = start();
        g.camera.sprites[TANK].state = 0;
        g.player.phaseTimer = 10000; // only the view matters here
        press(RIGHT);
        run(g, 200);
        release(RIGHT);
        assertEquals(400 << 8, g.camera.zoneEnd);
        // Walking right with the tank about stops the view at a zone end of 400 px while the tank
        // lives.
        assertEquals(g.camera.zoneEnd, g.camera.pixelX);
        assertEquals(0, g.camera.zoneTimer);
        assertEquals(1, g.activeCount);
        hold(g, 1, LEFT);
        press(FIRE);
        for (int t = 0; t < 200 && g.activeCount > 0; t++) {
            run(g, 1);
        }
        release(FIRE);
        run(g, 1);
        // With its enemies gone, zoneEnd is cleared to -1 and the view moves past 400 px again.
        assertEquals(-1, g.camera.zoneEnd);
        hold(g, 40, RIGHT);
        assertTrue(g.camera.pixelX > 400 << 8);
    }

    @Test
    public void anEmptyZoneHoldsForItsTimeThenLetsGo() {
        GameScreen g = start();
        press(RIGHT);
        for (int t = 0; t < 200 && g.camera.zoneEnd < 0; t++) {
            run(g, 1);
        }
        assertEquals(400 << 8, g.camera.pixelX);
        // An empty zone also holds the view at 400 px, with zoneStart 64 px before it: 336 px.
        assertEquals((400 - 64) << 8, g.camera.zoneStart);
        int ticks = 0;
        for (; ticks < 100 && g.camera.zoneEnd >= 0; ticks++) {
            assertEquals(400 << 8, g.camera.pixelX);
            run(g, 1);
        }
        // The view is held for exactly zoneDuration ticks, after which zoneEnd is negative.
        assertEquals(g.camera.zoneDuration, ticks);
        run(g, 20);
        release(RIGHT);
        assertTrue(g.camera.pixelX > 400 << 8);
        // Once the view moves on, zoneStart is cleared to -1.
        assertEquals(-1, g.camera.zoneStart);
    }
}

/*
 * Drives whole stages through the shared scene to check boss fights and stage changes. atBoss
 * resets to a stage and step, takes ordinary enemies out of play, gives plenty of lives and walks
 * right until bossState is 1. bossKilled builds on it by dealing the boss's full health as damage
 * and running 140 ticks. The @After method resets the splash state and input, so the win banner
 * and held keys do not reach other tests.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class StageTest {
    /** A game at the given stage, its enemies other than the boss left out, walked to the boss. */
    private static GameScreen atBoss(int stage, int step) {
        GameScreen g = Game.scene();
        g.stage.reset(stage, step, 0);
        g.startStage();
        // 99 lives keep stray hits from ending the game during the walk.
        g.stage.lives = 99;
        // Only sprites of kind below 16 get state 1, the value used elsewhere here to take sprites
        // out of play; sprites of kind 16 or more stay.
        for (int i = 0; i < g.camera.spriteCount; i++) {
            if (g.camera.sprites[i].kind < 16) {
                g.camera.sprites[i].state = 1;
            }
        }
        Game.ticks(g, 20);
        walkRight(g, 400);
        // walkRight stops as soon as bossState is 1, so this fails when 400 ticks were not enough
        // to reach the boss.
        assertEquals(1, g.bossState);
        return g;
    }

    /** The boss of the given stage hurt to death, and the time for it to burst and the stage to clear. */
    private static GameScreen bossKilled(int stage, int step) {
        GameScreen g = atBoss(stage, step);
        CharacterState boss = g.bosses[g.activeBoss];
        boss.applyDamage(boss.health, 0);
        Game.ticks(g, 140);
        return g;
    }

    /** Walks right, jumping now and then, until the boss is placed or the ticks run out. */
    private static void walkRight(GameScreen g, int ticks) {
        // -5 stays held for the whole walk, while 49 is pressed and released inside one tick at i
        // = 0, 12, 24 and so on.
        Input.press(-5);
        for (int i = 0; i < ticks && g.bossState != 1; i++) {
            if (i % 12 == 0) {
                Input.press(49);
                Input.release(49);
            }
            Game.ticks(g, 1);
        }
        Input.release(-5);
    }

    @After
    public void noBanner() {
        SplashScreen.setScreenState(0);
        Input.clear();
    }

    @Test
    public void bossGoesThroughItsStatesAndDiesToShots() {
        GameScreen g = atBoss(0, 2);
        CharacterState boss = g.bosses[g.activeBoss];
        assertEquals("the player is held during the entrance", 1, g.stageControl.hasControl);
        // seen is indexed by boss.state, so any state from 0 to 12 can be recorded; dropped turns
        // true on any tick where the boss is in state 5 and activeCount is above zero.
        boolean[] seen = new boolean[13];
        boolean dropped = false;
        for (int i = 0; i < 140; i++) {
            seen[boss.state] = true;
            dropped |= boss.state == 5 && g.activeCount > 0;
            Game.ticks(g, 1);
        }
        // -20 is released and pressed again after every tick, so each tick sees a new press, for
        // up to 1500 ticks or until the boss reaches state 0.
        Input.press(-20);
        for (int i = 0; i < 1500 && boss.state != 0; i++) {
            seen[boss.state] = true;
            Game.ticks(g, 1);
            Input.release(-20);
            Input.press(-20);
        }
        Input.release(-20);
        // The last state expected depends on the boss kind: for kind 4 it is 10 + 4 % 3 = 11.
        for (int s : new int[] {1, 4, 5, 3, 6, 7, 2, 9, 10 + boss.kind % 3}) {
            assertTrue("state " + s, seen[s]);
        }
        assertTrue("a soldier dropped", dropped);
        assertEquals(0, boss.state);
        assertEquals(-1, g.activeBoss);
        assertEquals("the stage clear holds the player", 1, g.stageControl.hasControl);
        assertEquals(1, g.nextAction);
    }

    @Test
    public void clearingStageOneThreeLoadsTwoOne() {
        GameScreen g = bossKilled(0, 2);
        assertEquals(1, g.stage.world);
        assertEquals(0, g.stage.phase);
        // 64 << 8 is 16384, so the view must be back near the start of the new map.
        assertTrue(g.camera.pixelX < 64 << 8);
        assertEquals(-1, g.bossState);
    }

    @Test
    public void aBossOfKindZeroClearsTheStageToo() {
        GameScreen g = atBoss(0, 2);
        CharacterState boss = g.bosses[g.activeBoss];
        // Kind 0 is set before the kill to check that the stage clear also happens for that kind.
        boss.kind = 0;
        boss.applyDamage(boss.health, 0);
        Game.ticks(g, 140);
        assertEquals(-1, g.activeBoss);
        assertEquals(1, g.stage.world);
    }

    @Test
    public void aMapWithoutBossClearsAtItsEnd() {
        GameScreen g = Game.scene();
        for (int i = 0; i < g.camera.spriteCount; i++) {
            g.camera.sprites[i].state = 1;
        }
        g.stage.lives = 99;
        Game.ticks(g, 20);
        walkRight(g, 400);
        // 45 more ticks give the map's end time to clear the stage, moving to phase 1 within world
        // 0.
        Game.ticks(g, 45);
        assertEquals(0, g.stage.world);
        assertEquals(1, g.stage.phase);
    }

    @Test
    public void theGameIsWonAfterThreeFour() {
        // After the boss of stage 20, step 3, the music is null and render returns true for the
        // exit banner.
        GameScreen g = bossKilled(20, 3);
        assertNull(g.music);
        Image image = Image.createImage(240, 320);
        assertTrue("the exit banner", SplashScreen.render(PaintContext.create(image.getGraphics(), 240, 320)));
    }
}

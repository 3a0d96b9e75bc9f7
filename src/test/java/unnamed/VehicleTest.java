/*
 * Tests the player's vehicle in stage 1-1 through the shared scene: boarding, driving both ways,
 * turning the gun, shells and bombs, jumping, getting out, crashing into a wall and being shot
 * down. boarded takes every sprite out of play, walks right until 36 << 8 short of the parked
 * vehicle and jumps until stage.mode turns 1, the state most tests start from. shots counts the
 * live shots of one index, so a test can tell how many shells or bombs are in flight.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class VehicleTest {
    /** Walks to the parked vehicle of stage 1-1 and jumps onto it. */
    static GameScreen boarded() {
        GameScreen g = Game.scene();
        for (int i = 0; i < g.camera.spriteCount; i++) {
            // Every sprite gets state 1 so no enemy gets in the way of the walk.
            g.camera.sprites[i].state = 1;
        }
        Game.ticks(g, 20);
        Input.press(-5);
        // posX plus camera.pixelX is compared with vehicle.x; 36 << 8 is 9216 in those units.
        while (g.player.posX + g.camera.pixelX < g.vehicle.x - (36 << 8)) {
            Game.ticks(g, 1);
        }
        Game.tap(g, 49);
        // The jump has up to 30 ticks to land on the vehicle and switch mode from 0 to 1.
        for (int i = 0; i < 30 && g.stage.mode == 0; i++) {
            Game.ticks(g, 1);
        }
        Input.release(-5);
        // -5 is released before the 12 settling ticks, so the tests start with no key held.
        Game.ticks(g, 12);
        return g;
    }

    private static int shots(GameScreen g, int kind) {
        int n = 0;
        for (int i = 0; i < g.shots.length; i++) {
            // A shot counts when it is live (state 1) and its index matches: 7 for cannon shells
            // and 6 for bombs in the tests below.
            if (g.shots[i].state == 1 && g.shots[i].index == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void boardsByJumpingOnAndDrivesBothWays() {
        GameScreen g = boarded();
        assertEquals(1, g.stage.mode);
        assertEquals(2, g.vehicle.state);
        int x = g.vehicle.x;
        int view = g.camera.pixelX;
        Game.hold(g, -5, 30);
        // Thirty ticks of -5 must move the vehicle more than 60 << 8 = 15360 and scroll the view;
        // ten ticks of -2 then move it back.
        assertTrue(g.vehicle.x > x + (60 << 8));
        assertTrue(g.camera.pixelX > view);
        x = g.vehicle.x;
        Game.hold(g, -2, 10);
        assertTrue(g.vehicle.x < x);
    }

    @Test
    public void walkingIntoTheVehicleDoesNotBoardIt() {
        GameScreen g = Game.scene();
        Game.ticks(g, 20);
        // Sixty ticks of walking right without a jump leave mode 0 and the vehicle parked in state
        // 1.
        Game.hold(g, -5, 60);
        assertEquals(0, g.stage.mode);
        assertEquals(1, g.vehicle.state);
    }

    @Test
    public void turnsTheGunAndFiresBursts() {
        GameScreen g = boarded();
        // Six ticks of -1 bring heading to 4; a shot of index 20 counts as aimed up when endY is
        // negative and |endX| is below 1024, and two such shots show a burst.
        Game.hold(g, -1, 6);
        assertEquals(4, g.vehicle.heading);
        Game.tap(g, -20);
        Game.ticks(g, 3);
        int up = 0;
        for (int i = 0; i < g.shots.length; i++) {
            if (g.shots[i].state == 1 && g.shots[i].index == 20 && g.shots[i].endY < 0 && Math.abs(g.shots[i].endX) < 1024) {
                up++;
            }
        }
        assertTrue(up >= 2);
    }

    @Test
    public void firesTheCannonStandingAndDropsBombsCrouched() {
        GameScreen g = boarded();
        int cannons = g.stage.cannons;
        Game.tap(g, 51);
        assertEquals(1, shots(g, 7));
        assertEquals(cannons - 1, g.stage.cannons);
        // A second tap while the first shell is live costs no ammo; after 40 ticks no shell is
        // left, and the next tap costs one more.
        Game.tap(g, 51);
        assertEquals("one shell at a time", cannons - 1, g.stage.cannons);
        Game.ticks(g, 40);
        assertEquals(0, shots(g, 7));
        Game.tap(g, 51);
        assertEquals("the next shell once the first has burst", cannons - 2, g.stage.cannons);
        // Holding -6 for eight ticks crouches, and key 51 then takes from stage.bombs and fires
        // index 6 instead of a shell.
        Input.press(-6);
        Game.ticks(g, 8);
        int bombs = g.stage.bombs;
        Game.tap(g, 51);
        Input.release(-6);
        assertEquals(1, shots(g, 6));
        assertEquals(bombs - 1, g.stage.bombs);
        Game.ticks(g, 3);
    }

    @Test
    public void jumpsGetsOutAndBoardsAgain() {
        GameScreen g = boarded();
        int y = g.vehicle.y;
        Game.tap(g, 49);
        Game.ticks(g, 3);
        // A jump lowers vehicle.y; after 20 more ticks it is back at the same y.
        assertTrue(g.vehicle.y < y);
        Game.ticks(g, 20);
        assertEquals(y, g.vehicle.y);
        // Key 42 gets out: mode goes to 0, the vehicle to parked state 1, and the player is alive;
        // a jump boards it again within 30 ticks.
        Game.tap(g, 42);
        Game.ticks(g, 30);
        assertEquals(0, g.stage.mode);
        assertEquals(1, g.vehicle.state);
        assertEquals(0, g.player.dead);
        Game.tap(g, 49);
        for (int i = 0; i < 30 && g.stage.mode == 0; i++) {
            Game.ticks(g, 1);
        }
        assertEquals(1, g.stage.mode);
    }

    @Test
    public void chargesIntoAWallAndBlowsUp() {
        GameScreen g = boarded();
        Input.press(-5);
        // The drive stops at 470 << 8 or after 100 ticks; key 35 then sets state 3 and mode 0 at
        // once, and state 3 must end in state 0 within 20 ticks, between 520 and 544 pixels.
        for (int i = 0; i < 100 && g.vehicle.x < 470 << 8; i++) {
            Game.ticks(g, 1);
        }
        Input.release(-5);
        Game.tap(g, 35);
        assertEquals(3, g.vehicle.state);
        assertEquals(0, g.stage.mode);
        for (int i = 0; i < 20 && g.vehicle.state == 3; i++) {
            Game.ticks(g, 1);
        }
        assertEquals(0, g.vehicle.state);
        assertTrue("stopped at the wall", g.vehicle.x >> 8 < 544 && g.vehicle.x >> 8 > 520);
    }

    @Test
    public void enemyShotsWearTheVehicleDown() {
        GameScreen g = boarded();
        for (int shot = 0; shot < 8 && g.stage.barValue > 0; shot++) {
            // Each shot of kind 9 starts 20 << 8 ahead of the vehicle and 16 << 8 above it, with
            // 32 ticks to hit, for up to eight shots or until barValue reaches 0.
            g.spawnEnemyShot(9, g.vehicle.x + (20 << 8), g.vehicle.y - (16 << 8), 128, 8, 0, 0);
            Game.ticks(g, 32);
        }
        assertEquals(1, g.vehicle.dying);
        Game.ticks(g, 40);
        assertEquals(0, g.vehicle.state);
        assertEquals(0, g.stage.mode);
        assertEquals(1, g.player.dead);
    }
}

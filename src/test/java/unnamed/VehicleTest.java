package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class VehicleTest {
    /** Walks to the parked vehicle of stage 1-1 and jumps onto it. */
    static GameScreen boarded() {
        GameScreen g = Game.scene();
        for (int i = 0; i < g.camera.spriteCount; i++) {
            g.camera.sprites[i].state = 1;
        }
        Game.ticks(g, 20);
        Input.press(-5);
        while (g.player.posX + g.camera.pixelX < g.effects2.x - (36 << 8)) {
            Game.ticks(g, 1);
        }
        Game.tap(g, 49);
        for (int i = 0; i < 30 && g.camera3.mode == 0; i++) {
            Game.ticks(g, 1);
        }
        Input.release(-5);
        Game.ticks(g, 12);
        return g;
    }

    private static int shots(GameScreen g, int kind) {
        int n = 0;
        for (int i = 0; i < g.shots.length; i++) {
            if (g.shots[i].state == 1 && g.shots[i].index == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void boardsByJumpingOnAndDrivesBothWays() {
        GameScreen g = boarded();
        assertEquals(1, g.camera3.mode);
        assertEquals(2, g.effects2.state);
        int x = g.effects2.x;
        int view = g.camera.pixelX;
        Game.hold(g, -5, 30);
        assertTrue(g.effects2.x > x + (60 << 8));
        assertTrue(g.camera.pixelX > view);
        x = g.effects2.x;
        Game.hold(g, -2, 10);
        assertTrue(g.effects2.x < x);
    }

    @Test
    public void walkingIntoTheVehicleDoesNotBoardIt() {
        GameScreen g = Game.scene();
        Game.ticks(g, 20);
        Game.hold(g, -5, 60);
        assertEquals(0, g.camera3.mode);
        assertEquals(1, g.effects2.state);
    }

    @Test
    public void turnsTheGunAndFiresBursts() {
        GameScreen g = boarded();
        Game.hold(g, -1, 6);
        assertEquals(4, g.effects2.heading);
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
        int cannons = g.camera3.cannons;
        Game.tap(g, 51);
        assertEquals(1, shots(g, 7));
        assertEquals(cannons - 1, g.camera3.cannons);
        Game.tap(g, 51);
        assertEquals("one shell at a time", cannons - 1, g.camera3.cannons);
        Game.ticks(g, 40);
        assertEquals(0, shots(g, 7));
        Game.tap(g, 51);
        assertEquals("the next shell once the first has burst", cannons - 2, g.camera3.cannons);
        Input.press(-6);
        Game.ticks(g, 8);
        int bombs = g.camera3.bombs;
        Game.tap(g, 51);
        Input.release(-6);
        assertEquals(1, shots(g, 6));
        assertEquals(bombs - 1, g.camera3.bombs);
        Game.ticks(g, 3);
    }

    @Test
    public void jumpsGetsOutAndBoardsAgain() {
        GameScreen g = boarded();
        int y = g.effects2.y;
        Game.tap(g, 49);
        Game.ticks(g, 3);
        assertTrue(g.effects2.y < y);
        Game.ticks(g, 20);
        assertEquals(y, g.effects2.y);
        Game.tap(g, 42);
        Game.ticks(g, 30);
        assertEquals(0, g.camera3.mode);
        assertEquals(1, g.effects2.state);
        assertEquals(0, g.player.dead);
        Game.tap(g, 49);
        for (int i = 0; i < 30 && g.camera3.mode == 0; i++) {
            Game.ticks(g, 1);
        }
        assertEquals(1, g.camera3.mode);
    }

    @Test
    public void chargesIntoAWallAndBlowsUp() {
        GameScreen g = boarded();
        Input.press(-5);
        for (int i = 0; i < 100 && g.effects2.x < 470 << 8; i++) {
            Game.ticks(g, 1);
        }
        Input.release(-5);
        Game.tap(g, 35);
        assertEquals(3, g.effects2.state);
        assertEquals(0, g.camera3.mode);
        for (int i = 0; i < 20 && g.effects2.state == 3; i++) {
            Game.ticks(g, 1);
        }
        assertEquals(0, g.effects2.state);
        assertTrue("stopped at the wall", g.effects2.x >> 8 < 544 && g.effects2.x >> 8 > 520);
    }

    @Test
    public void enemyShotsWearTheVehicleDown() {
        GameScreen g = boarded();
        for (int shot = 0; shot < 8 && g.camera3.barValue > 0; shot++) {
            g.spawnSprite(9, g.effects2.x + (20 << 8), g.effects2.y - (16 << 8), 128, 8, 0, 0);
            Game.ticks(g, 32);
        }
        assertEquals(1, g.effects2.dying);
        Game.ticks(g, 40);
        assertEquals(0, g.effects2.state);
        assertEquals(0, g.camera3.mode);
        assertEquals(1, g.player.dead);
    }
}

/*
 * Tests the player's death, the drop-in and blinking afterwards, and the continue sold by the
 * billing dialog at game over. walkedIn builds a scene whose map objects cannot come in, and shoot
 * kills the player by spawning an enemy shot just ahead. gameOver runs the game ticks on another
 * thread, because the game waits on the dialog; it stores the newly shown PaymentCanvas in the
 * static dialog field so that key can answer it, and finish then waits for the ticks to end. After
 * each test, @After clears the splash state and the keys.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class DeathTest {
    @After
    public void noBanner() {
        // Leaves no exit banner or held key behind for the next test.
        SplashScreen.setScreenState(0);
        Input.clear();
    }

    private static GameScreen walkedIn() {
        GameScreen g = Game.scene();
        for (int i = 0; i < g.camera.spriteCount; i++) {
            // State 1 marks each map object as already come in, so no enemy spawns during the
            // test.
            g.camera.sprites[i].state = 1;
        }
        // Gives the walk-in time to end.
        Game.ticks(g, 20);
        return g;
    }

    /** An enemy shot fired at the player from the right. */
    private static void shoot(GameScreen g) {
        // Positions are 8.8 fixed point; the player's posX is relative to the view, so adding
        // camera.pixelX gives the world x, and the shot appears 12 px ahead of the player and 16
        // px above his feet.
        g.spawnEnemyShot(9, g.player.posX + g.camera.pixelX + (12 << 8), g.player.posY - (16 << 8), 128, 8, 0, 0);
        Game.ticks(g, 3);
    }

    private static boolean bannerShown() {
        return SplashScreen.updateState();
    }

    /** The billing dialog of the last game over, or null while none has been shown. */
    private static PaymentCanvas dialog;

    /**
     * Runs ticks on another thread until the game shows the billing dialog, and answers it. A dialog shown by an
     * earlier test can still be current, so only a dialog shown after this game over counts.
     */
    private static Thread gameOver(final GameScreen g) throws InterruptedException {
        // With one life left, this death ends the game.
        g.stage.lives = 1;
        shoot(g);
        assertEquals(1, g.stage.gameOver);
        StartTest.settle();
        Display display = Display.getDisplay(Game.main());
        // A dialog left current by an earlier test is kept aside here, so it is never taken for
        // this one.
        Displayable before = display.getCurrent();
        Thread loop = new Thread() {
            public void run() {
                Game.ticks(g, 80);
            }
        };
        loop.setDaemon(true);
        loop.start();
        dialog = null;
        // Polls for up to about three seconds; dialog stays null if no new dialog appears, as when
        // no continues are left.
        for (int i = 0; i < 300 && dialog == null; i++) {
            Displayable current = display.getCurrent();
            if (current instanceof PaymentCanvas && current != before) {
                dialog = (PaymentCanvas) current;
            } else {
                Thread.sleep(10);
            }
        }
        return loop;
    }

    private static void key(int keyCode) throws InterruptedException {
        assertNotNull("the dialog of this game over is shown", dialog);
        dialog.keyPressed(keyCode);
        // Gives the dialog thread time to handle the key before the next one.
        Thread.sleep(50);
    }

    /** Waits for the ticks to end; a dialog that nobody can answer fails the test instead of holding it. */
    private static void finish(Thread loop) throws InterruptedException {
        loop.join(20000);
        assertFalse("the game still waits on its dialog", loop.isAlive());
    }

    @Test
    public void diesAndDropsBackInBlinking() {
        GameScreen g = walkedIn();
        shoot(g);
        assertEquals(1, g.player.dead);
        // One death costs one life, leaving 2.
        assertEquals(2, g.stage.lives);
        // After the death, the drop-in sets scripted to 1 and clears dead within 80 ticks.
        for (int i = 0; i < 80 && g.player.scripted == 0; i++) {
            Game.ticks(g, 1);
        }
        assertEquals(1, g.player.scripted);
        assertEquals(0, g.player.dead);
        for (int i = 0; i < 30 && g.player.scripted == 1; i++) {
            Game.ticks(g, 1);
        }
        // A positive phaseTimer after the drop-in is the blinking that makes the player unhurt by
        // the next shot.
        assertTrue("blinking", g.player.phaseTimer > 0);
        shoot(g);
        assertEquals("cannot be hurt while blinking", 0, g.player.dead);
        assertEquals(2, g.stage.lives);
        // Forty ticks later the blinking is over and a shot kills again.
        Game.ticks(g, 40);
        shoot(g);
        assertEquals(1, g.player.dead);
    }

    @Test
    public void aBoughtContinueGivesLivesAndTheHeavyGun() throws InterruptedException {
        GameScreen g = walkedIn();
        Thread loop = gameOver(g);
        // The charge is only possible once the dialog's text is scrolled to its bottom.
        for (int i = 0; i < 40 && !PaymentCanvas.panel.isAtBottom(); i++) {
            key(56);
        }
        key(-21);
        // Waits for the dialog to reach state 3 before the closing press.
        for (int i = 0; i < 100 && PaymentCanvas.state != 3; i++) {
            Thread.sleep(10);
        }
        key(-21);
        finish(loop);
        assertEquals(3, g.stage.lives);
        assertEquals(2, g.stage.countdown);
        assertEquals(0, g.player.dead);
        // The continue gives 3 lives, power level 1 and 200 rounds of ammo.
        assertEquals(1, g.stage.powerLevel);
        assertEquals(200, g.stage.ammo);
        assertEquals(0, g.stage.gameOver);
        Game.ticks(g, 60);
        Game.tap(g, -20);
        // Firing after the continue uses this ammo.
        assertTrue(g.stage.ammo < 200);
        g.stage.ammo = 1;
        Game.ticks(g, 10);
        Game.tap(g, -20);
        // With the last round fired, the power level drops back to 0.
        assertEquals("back to the pistol", 0, g.stage.powerLevel);
    }

    @Test
    public void continuesCountDownToTheLast() {
        StageState stage = Game.scene().stage;
        stage.nextLevel();
        stage.nextLevel();
        assertEquals(0, stage.finished);
        stage.nextLevel();
        // The third nextLevel sets finished, so a game has three continues.
        assertEquals("three continues a game", 1, stage.finished);
    }

    @Test
    public void refusingTheContinueShowsTheExitBanner() throws InterruptedException {
        GameScreen g = walkedIn();
        Thread loop = gameOver(g);
        key(-22);
        finish(loop);
        assertEquals(0, g.stage.lives);
        assertTrue(bannerShown());
    }

    @Test
    public void withNoContinuesLeftTheGameEnds() throws InterruptedException {
        GameScreen g = walkedIn();
        // With finished set, game over shows no dialog and goes straight to the banner.
        g.stage.finished = 1;
        finish(gameOver(g));
        assertNull("no dialog", dialog);
        assertTrue(bannerShown());
    }
}

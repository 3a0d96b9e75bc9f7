package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/** One Main MIDlet per JVM, fresh game screens built by it, and keys fed through Input. */
final class Game {
    private static Main main;
    private static Image screen;

    private Game() {
    }

    static synchronized Main main() {
        if (main == null) {
            Emulator.boot();
            MIDletBridge.setThreadMIDletContext(null);
            main = new Main();
            main.startApp();
            Browser.destroy();
            try {
                // Gives startApp 200 ms before the first scene is built.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return main;
    }

    /** A new game at stage 1-1, as the MIDlet creates it. */
    static GameScreen scene() {
        Input.clear();
        // Seed 1 makes every fresh scene play out the same way.
        GameScreen.random = new java.util.Random(1);
        return main().createScene();
    }

    /** Runs n ticks as Browser's loop does: keys, update, paint. */
    static void ticks(GameScreen game, int n) {
        for (int i = 0; i < n; i++) {
            // Keys are read before update, so a key pressed before this call acts in the same
            // tick. Paint comes last, as in the loop.
            Input.update();
            MusicPlayer.update();
            game.update();
            paint(game);
        }
    }

    /** Holds a key down for n ticks. */
    static void hold(GameScreen game, int keyCode, int n) {
        Input.press(keyCode);
        ticks(game, n);
        Input.release(keyCode);
        ticks(game, 1);
    }

    /** Presses and releases a key within one tick. */
    static void tap(GameScreen game, int keyCode) {
        // Press and release both happen before the tick, and callers rely on that tick still
        // seeing the press.
        Input.press(keyCode);
        Input.release(keyCode);
        ticks(game, 1);
    }

    /** Paints the game into a 240x320 image. */
    static void paint(GameScreen game) {
        // One image is made once and reused for every paint.
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        game.paint(PaintContext.create(screen.getGraphics(), 240, 320));
    }
}

/*
 * Runs the game's frame loop on its own thread and draws it on a full-screen canvas. start loads
 * fonts, initialises music, makes the canvas current, puts SplashScreen in state 1 and launches
 * the thread. Each tick polls Input and MusicPlayer and gives SplashScreen the first claim on the
 * tick. Otherwise it creates the scene once and updates it after the license check passes, then
 * repaints synchronously. Key events go to Input, and hideNotify and showNotify pause and resume
 * the loop, splash and music through the static flags.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.calvotor.mobile.framework.MFMain;

/**
 * The MIDlet's full-screen canvas and its loop: keys into Input, the splash, then the scene.
 */
public final class Browser extends Canvas implements Runnable {
    private static Browser instance;
    private static GameScreen scene;
    private static boolean playing;
    /**
     * Both flags are volatile because the lifecycle methods write them on another thread while the
     * loop thread reads them; clearing running makes the loop finish its current pass and exit.
     */
    private static volatile boolean running;
    private static volatile boolean paused;

    private Browser() {
        setFullScreenMode(true);
    }

    public static void start() {
        PaintContext.loadFonts();
        MusicPlayer.init();
        instance = new Browser();
        Display.getDisplay(MFMain.getInstance()).setCurrent(instance);
        SplashScreen.setScreenState(1);
        running = true;
        new Thread(instance).start();
    }

    public static void pause() {
        paused = true;
        SplashScreen.pause();
        MusicPlayer.pause();
    }

    public static void resume() {
        paused = false;
        SplashScreen.resume();
        MusicPlayer.resume();
        MusicPlayer.resumeLast();
    }

    public static void destroy() {
        running = false;
        MusicPlayer.stop();
    }

    static void exit() {
        destroy();
        MFMain.getInstance().notifyDestroyed();
    }

    static void openUrl(String url, boolean b) {
        try {
            // A failed request is only printed, so callers get no signal that the URL did not
            // open.
            MFMain.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    static String getSuffix() {
        return MFMain.getInstance().getAppProperty("MIDlet-Version");
    }

    static void tick() {
        Input.update();
        MusicPlayer.update();
        if (!SplashScreen.updateState()) {
            if (scene == null) {
                scene = MFMain.getInstance().createScene();
            }
            // The assignment inside the condition latches the license result: checkLicense is
            // called every tick until it returns true once, after which it is skipped.
            if (playing || (playing = MFMain.getInstance().checkLicense())) {
                scene.update();
            }
        }
        instance.repaint();
        // serviceRepaints blocks until paint has run, so each update is drawn before the next tick
        // starts and paint never sees a half-finished update.
        instance.serviceRepaints();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
            }
            // The loop aims at 60 ms per frame: a 45 ms tick sleeps 15 ms, and a 58 ms tick gives
            // wait 2, which is raised to the 5 ms minimum so the thread always yields.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        PaintContext ctx = PaintContext.create(g, getWidth(), getHeight());
        // The scene is drawn only while the splash draws nothing, and not before the first tick
        // has created it.
        if (!SplashScreen.render(ctx) && scene != null) {
            scene.paint(ctx);
        }
    }

    protected final void keyPressed(int keyCode) {
        Input.press(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Input.release(keyCode);
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }
}

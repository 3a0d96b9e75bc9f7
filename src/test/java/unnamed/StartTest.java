package unnamed;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The start: the splash, the game waiting for OK, pause and resume, the exit banner, and the key rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static final String PROMPT = "image 120x17", LOGO = "image 120x40", INTRO = "image 176x204";

    /** The Graphics of a 240x320 image that also notes the images, texts and fills drawn on it. */
    static final class Screen extends J2SEDisplayGraphics {
        final List<String> log = new ArrayList<String>();

        Screen() {
            this(new J2SEMutableImage(240, 320));
        }

        private Screen(J2SEMutableImage image) {
            super(clipped((Graphics2D) image.getImage().getGraphics()), image);
        }

        private static Graphics2D clipped(Graphics2D g) {
            g.setClip(0, 0, 240, 320);
            return g;
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            log.add("image " + img.getWidth() + "x" + img.getHeight());
            super.drawImage(img, x, y, anchor);
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            log.add("region " + w + "x" + h + " at " + x + "," + y);
            super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
        }

        public void drawString(String s, int x, int y, int anchor) {
            log.add(s);
            super.drawString(s, x, y, anchor);
        }

        public void fillRect(int x, int y, int w, int h) {
            log.add("fill " + w + "x" + h);
            super.fillRect(x, y, w, h);
        }
    }

    private static MIDlet hostMidlet;

    /**
     * Under the launcher the MIDlet's own threads know their MIDlet, and so find /standard/...; here the loop thread
     * falls back to the emulator's current MIDlet, which is set for this class. The splash's first ticks, run by
     * Game.main() before that, could not load the logos: that run is finished so that the next one starts afresh.
     */
    @BeforeClass
    public static void enter() throws InterruptedException {
        Thread other = new Thread() {
            public void run() {
                hostMidlet = MIDletBridge.getCurrentMIDlet();
            }
        };
        other.start();
        other.join();
        MIDletBridge.setCurrentMIDlet(Game.main());
        try {
            splash();
        } catch (NullPointerException logosMissing) {
            SplashScreen.setScreenState(1);
            do {
                Input.press(-22);
                Input.release(-22);
                Input.update();
                Thread.sleep(100);
            } while (SplashScreen.updateState());
        }
        Input.clear();
    }

    @AfterClass
    public static void leave() throws InterruptedException {
        stop();
        MusicPlayer.setEnabled(true);
        MusicPlayer.setMusicEnabled(true);
        MIDletBridge.setCurrentMIDlet(hostMidlet);
    }

    private static void stop() throws InterruptedException {
        Browser.destroy();
        Thread.sleep(200);
        Input.clear();
    }

    /** Waits until the phone has handled the display events queued so far and those they queue in turn. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(Game.main()).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue(done.await(2, TimeUnit.SECONDS));
        }
    }

    /**
     * Starts the loop as startApp does. The canvas shown so far is hidden first: its hideNotify, which pauses the
     * loop, would otherwise arrive after the new canvas' showNotify.
     */
    private static void startLoop() throws InterruptedException {
        Display.getDisplay(Game.main()).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        settle();
        Browser.start();
        settle();
    }

    private static Browser browser() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Object current = Display.getDisplay(Game.main()).getCurrent();
            if (current instanceof Browser) {
                return (Browser) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the game canvas is not shown");
    }

    private static List<String> paint(Browser b) {
        Screen screen = new Screen();
        b.paint(screen);
        return screen.log;
    }

    /** What the splash shows now (empty once it has handed over), painted beside the running loop. */
    private static List<String> splash() {
        for (int i = 0; ; i++) {
            Screen screen = new Screen();
            try {
                SplashScreen.render(PaintContext.create(screen, 240, 320));
                return screen.log;
            } catch (RuntimeException changedWhilePainting) {
                if (i == 20) {
                    throw changedWhilePainting;
                }
                Thread.yield();
            }
        }
    }

    private static boolean awaitSplash(String shown, boolean present, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (splash().contains(shown) == present) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void t1SplashLoadsLogosWaitsForTheSoundChoiceRunsTheIntroAndHandsOver() throws Exception {
        Game.main();
        Input.clear();
        startLoop();
        try {
            assertTrue("sound prompt", awaitSplash(PROMPT, true, 10000));
            Thread.sleep(500);
            List<String> waiting = splash();
            assertTrue(waiting.toString(), waiting.containsAll(Arrays.asList(PROMPT, LOGO, "image 48x48")));
            Browser b = browser();
            b.keyPressed(-22);
            b.keyReleased(-22);
            assertTrue("intro", awaitSplash(INTRO, true, 2000));
            assertFalse("sound off", MusicPlayer.isEnabled());
            assertTrue("handed over", awaitSplash(INTRO, false, 10000) && splash().isEmpty());
            for (int i = 0; i < 50 && !paint(b).toString().contains("region"); i++) {
                Thread.sleep(20);
            }
            assertTrue("the stage is painted", paint(b).toString().contains("region"));
        } finally {
            stop();
        }
        assertFalse(SplashScreen.updateState());
    }

    @Test
    public void t2GameStandsStillUntilOkAndTheOkDoesNotReachTheGame() throws Exception {
        SplashScreen.setScreenState(0);
        Browser b = browser();
        Browser.tick();
        List<String> still = paint(b);
        for (int i = 0; i < 10; i++) {
            Browser.tick();
        }
        assertEquals(still, paint(b));
        b.keyPressed(53);
        Browser.tick();
        b.keyReleased(53);
        assertFalse(Input.wasPressed(0x840 | 1) || Input.isDown(0x840 | 1));
        for (int i = 0; i < 10; i++) {
            Browser.tick();
        }
        assertFalse(still.equals(paint(b)));
    }

    @Test
    public void t3PauseFreezesTheLoopAndTheSplashAndShowNotifyGoesOn() throws Exception {
        startLoop();
        try {
            assertTrue("sound prompt", awaitSplash(PROMPT, true, 10000));
            Game.main().pauseApp();
            Browser b = browser();
            b.keyPressed(53);
            b.keyReleased(53);
            Thread.sleep(500);
            assertTrue("paused", splash().contains(PROMPT));
            b.showNotify();
            assertTrue("resumed", awaitSplash(INTRO, true, 2000));
        } finally {
            stop();
        }
    }

    @Test
    public void t4ExitBannerShowsItsTextAndOkOpensThePortalAndQuits() throws Exception {
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletContext context = MIDletBridge.getMIDletContext(Game.main());
        final List<String> asked = new ArrayList<String>();
        Browser b = browser();
        SplashScreen.setScreenState(2);
        try {
            Browser.tick();
            List<String> banner = paint(b);
            assertTrue(banner.toString(), banner.containsAll(Arrays.asList("image 176x150", "wap.example",
                    "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053")));
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() {
                    return phone.getRecordStoreManager();
                }

                public Launcher getLauncher() {
                    return phone.getLauncher();
                }

                public String getAppProperty(String key) {
                    return phone.getAppProperty(key);
                }

                public InputStream getResourceAsStream(String name) {
                    return phone.getResourceAsStream(name);
                }

                public int checkPermission(String permission) {
                    return phone.checkPermission(permission);
                }

                public boolean platformRequest(String url) {
                    asked.add("open " + url);
                    return false;
                }

                public void notifyDestroyed(MIDletContext c) {
                    asked.add("destroyed");
                }

                public void destroyMIDletContext(MIDletContext c) {
                }
            });
            b.keyPressed(-21);
            Browser.tick();
            b.keyReleased(-21);
        } finally {
            MIDletBridge.setMicroEmulator(phone);
            MIDletBridge.registerMIDletContext(context);
            SplashScreen.setScreenState(0);
            Input.clear();
        }
        assertEquals(Arrays.asList("open http://portal.example/gamecms/go/jpgd", "destroyed"), asked);
    }

    @Test
    public void inputKeepsAPressForOneUpdateAndAHeldKeyDownUntilReleased() {
        Input.clear();
        Input.press(-1);
        Input.update();
        assertTrue(Input.wasPressed(4) && Input.isDown(4));
        Input.update();
        assertFalse(Input.wasPressed(4));
        assertTrue(Input.isDown(4));
        Input.release(-1);
        Input.update();
        assertFalse(Input.wasPressed(4) || Input.isDown(4));
    }

    @Test
    public void inputCountsATapWithinOneTickAndClearDropsEverything() {
        Input.clear();
        Input.press(53);
        Input.release(53);
        Input.update();
        assertTrue(Input.wasPressed(2048));
        Input.press(-5);
        Input.press(-6);
        Input.update();
        Input.press(-2);
        Input.clear();
        assertFalse(Input.wasPressed(~0) || Input.isDown(~0));
        Input.update();
        assertFalse(Input.wasPressed(~0) || Input.isDown(~0));
    }
}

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
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The start: the splash, the game waiting for OK, pause and resume, the exit banner, and the key rules they rest on.
 * t1 to t4 follow one MIDlet's life in name order: the scene the splash hands over waits for OK in t2; the banner,
 * whose state SplashScreen never resets, can be shown once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Images are matched by their size, as Screen logs them.
     */
    private static final String PROMPT = "image 120x17", LOGO = "image 120x40", INTRO = "image 176x204";

    /** The Graphics of a 240x320 image that also notes the images, texts and fills drawn on it. */
    static final class Screen extends J2SEDisplayGraphics {
        final List<String> log = new ArrayList<String>();

        Screen() {
            this(new J2SEMutableImage(240, 320));
        }

        private Screen(J2SEMutableImage image) {
            // A Graphics2D fresh from an image has no clip; this one is clipped to the whole
            // 240x320 image.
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
     * falls back to the emulator's current MIDlet, which is set for this class. A splash run left unfinished (say,
     * a tick of the loop Game.main() starts, which cannot load the logos) is finished, so the next one starts afresh.
     */
    @BeforeClass
    public static void enter() throws InterruptedException {
        // The current MIDlet is read on a new thread, joined before use, so hostMidlet holds what
        // such a thread sees, and leave() restores it.
        Thread other = new Thread() {
            public void run() {
                hostMidlet = MIDletBridge.getCurrentMIDlet();
            }
        };
        other.start();
        other.join();
        // Game.main() becomes the current MIDlet so that the loop thread finds its resources.
        MIDletBridge.setCurrentMIDlet(Game.main());
        SplashScreen.setScreenState(1);
        // Each round sends a tap and one input update; the loop is capped at 200 rounds of 100 ms,
        // or 20 seconds.
        if (!splashAtItsStart()) {
            for (int i = 0; i < 200 && SplashScreen.updateState(); i++) {
                Input.press(-22);
                Input.release(-22);
                Input.update();
                Thread.sleep(100);
            }
        }
        SplashScreen.setScreenState(0);
        Input.clear();
    }

    private static boolean splashAtItsStart() {
        Screen screen = new Screen();
        try {
            SplashScreen.render(PaintContext.create(screen, 240, 320));
        } catch (NullPointerException logosMissing) {
            return false;
        }
        // A splash at its start has drawn only the 176x204 fill.
        return screen.log.equals(Arrays.asList("fill 176x204"));
    }

    @AfterClass
    public static void leave() throws InterruptedException {
        stop();
        MusicPlayer.init(); // the exit closed the players; sound on again, as at the start
        MIDletBridge.setCurrentMIDlet(hostMidlet);
    }

    private static void stop() throws InterruptedException {
        Browser.destroy();
        // The pause gives the loop time to stop after destroy before the keys are cleared.
        Thread.sleep(200);
        Input.clear();
    }

    /** Waits until the phone has handled the display events queued so far and those they queue in turn. */
    static void settle() throws InterruptedException {
        // callSerially runs after the events queued before it; a second round covers the events
        // those queued. A two-second limit fails the test instead of letting it hang.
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
     * Starts the loop as startApp does and returns its canvas. The canvas shown so far is hidden first: its
     * hideNotify, which pauses the loop, would otherwise arrive after the new canvas' showNotify.
     */
    private static Browser startLoop() throws InterruptedException {
        Display.getDisplay(Game.main()).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        settle();
        Browser.start();
        settle();
        return browser();
    }

    private static Browser browser() {
        Object current = Display.getDisplay(Game.main()).getCurrent();
        assertTrue("the game canvas is shown", current instanceof Browser);
        return (Browser) current;
    }

    /** What the canvas paints now, painted beside the running loop. */
    private static List<String> paint(Browser b) {
        return painted(b::paint);
    }

    /** What a painter draws, painted again while the state it reads changed under it. */
    static List<String> painted(java.util.function.Consumer<Screen> painter) {
        // Up to 21 tries; the exception from the last try is thrown on.
        for (int i = 0; ; i++) {
            Screen screen = new Screen();
            try {
                painter.accept(screen);
                return screen.log;
            } catch (RuntimeException changedWhilePainting) {
                if (i == 20) {
                    throw changedWhilePainting;
                }
            }
        }
    }

    private static void await(Browser b, String shown, long millis) throws InterruptedException {
        // The picture is painted again each round, and once more for the failure message, so a
        // timeout shows what was on screen.
        for (long end = System.currentTimeMillis() + millis; !paint(b).contains(shown); Thread.sleep(20)) {
            assertTrue(shown + " in " + paint(b), System.currentTimeMillis() < end);
        }
    }

    /** The splash, then the game, run by the loop; sound is chosen off here, and the choice does not repeat. */
    @Test
    public void t1SplashLoadsLogosWaitsForTheSoundChoiceRunsTheIntroAndHandsOver() throws Exception {
        Browser b = startLoop();
        try {
            await(b, PROMPT, 10000);
            // The half second lets the logos drawn beside the prompt show as well.
            Thread.sleep(500);
            assertTrue(paint(b).containsAll(Arrays.asList(PROMPT, LOGO, "image 48x48")));
            // This tap is the choice that leaves sound off, as the assertion below checks.
            b.keyPressed(-22);
            b.keyReleased(-22);
            await(b, INTRO, 2000);
            assertFalse("sound off", MusicPlayer.isEnabled());
            // The 240x200 region at 0,60 marks the handover to the game.
            await(b, "region 240x200 at 0,60", 10000);
        } finally {
            stop();
        }
        // After the run, updateState returns false, so the splash and its choice do not come back.
        assertFalse(SplashScreen.updateState());
    }

    /** Browser's own tick, as the loop runs it; the picture is the same until the OK walks the player in. */
    @Test
    public void t2GameStandsStillUntilOkAndTheOkDoesNotReachTheGame() throws Exception {
        // This test uses the game canvas t1 left shown; screen state 0 keeps the splash out of the
        // ticks.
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
        // 0x840 | 1 is 0x841, the bits 0x800, 0x40 and 0x1; the OK must set none of them, either
        // pressed or down.
        assertFalse(Input.wasPressed(0x840 | 1) || Input.isDown(0x840 | 1));
        for (int i = 0; i < 10; i++) {
            Browser.tick();
        }
        assertFalse(still.equals(paint(b)));
    }

    /** The choice pressed while paused waits for the resume instead of being lost. */
    @Test
    public void t3PauseFreezesTheLoopAndTheSplashAndShowNotifyGoesOn() throws Exception {
        Browser b = startLoop();
        try {
            await(b, PROMPT, 10000);
            // While the MIDlet is paused, the tap below must stay pending rather than move the
            // splash.
            Game.main().pauseApp();
            b.keyPressed(53);
            b.keyReleased(53);
            Thread.sleep(500);
            assertTrue("paused", paint(b).contains(PROMPT));
            // showNotify restarts the loop, and the pending choice then moves the splash on to the
            // intro.
            b.showNotify();
            await(b, INTRO, 2000);
        } finally {
            stop();
        }
    }

    /** MicroEmulator's launcher calls pauseApp when its window is minimized and startApp when it is restored. */
    @Test
    public void t3bStartAppAfterPauseAppResumesTheLoop() throws Exception {
        Browser b = startLoop();
        try {
            MIDletAccess launcher = MIDletBridge.getMIDletAccess(Game.main());
            launcher.pauseApp();
            launcher.startApp();
            b.keyPressed(57);
            // The loop polls for up to 50 rounds of 20 ms, one second in all, for the resumed loop
            // to report the key as bit 32768.
            for (int i = 0; i < 50 && !Input.isDown(32768); i++) {
                Thread.sleep(20);
            }
            assertTrue("the loop reads the keys again", Input.isDown(32768));
        } finally {
            stop();
        }
    }

    /** A stand-in for the emulator notes the link request and the quit (the real quit would start its launcher). */
    @Test
    public void t4ExitBannerShowsItsTextAndOkOpensThePortalAndQuits() throws Exception {
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletContext context = MIDletBridge.getMIDletContext(Game.main());
        final List<String> asked = new ArrayList<String>();
        Browser b = browser();
        // Screen state 2 shows the exit banner, which can be shown only once per JVM.
        SplashScreen.setScreenState(2);
        try {
            Browser.tick();
            List<String> banner = paint(b);
            assertTrue(banner.toString(), banner.containsAll(Arrays.asList("image 176x150", "wap.example",
                    "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053")));
            // Everything passes through to the real emulator except platformRequest and
            // notifyDestroyed, which are only recorded.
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
            // The real emulator and the MIDlet's context are put back even on failure, so leave()
            // and later classes run against them.
            MIDletBridge.setMicroEmulator(phone);
            MIDletBridge.registerMIDletContext(context);
            SplashScreen.setScreenState(0);
            Input.clear();
        }
        // The link must be asked for before the quit.
        assertEquals(Arrays.asList("open http://portal.example/gamecms/go/jpgd", "destroyed"), asked);
    }

    @Test
    public void inputKeepsAPressForOneUpdateAndAHeldKeyDownUntilReleased() {
        Input.clear();
        Input.press(-1);
        Input.update();
        // Key -1 maps to bit 4; wasPressed holds for one update only, while isDown holds until
        // release.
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
        // A press and a release before a single update still count as a press.
        Input.release(53);
        Input.update();
        assertTrue(Input.wasPressed(2048));
        Input.press(-5);
        Input.press(-6);
        Input.update();
        Input.press(-2);
        Input.clear();
        // ~0 sets every bit, so no key of any kind may be reported; the second update shows the
        // pending press of -2 was dropped as well.
        assertFalse(Input.wasPressed(~0) || Input.isDown(~0));
        Input.update();
        assertFalse(Input.wasPressed(~0) || Input.isDown(~0));
    }
}

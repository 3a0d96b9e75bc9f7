/*
 * Drives PaymentCanvas.showAndWait on a daemon thread (Dialog) while the test thread presses keys
 * through keyPressed and reads the painted text through StartTest.painted. The dialog must be
 * current on the display before any key is sent, and its answer is read only after that thread
 * ends. The RMS store "RECORD_CHARGE" outlives each test within the JVM, so the RMS test compares
 * attempt counts with the value it finds first. FailingOnce swaps in a failing first charge, and
 * the last test checks how ScrollingText wraps and scrolls on its own.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The billing dialog that sells a continue, as GameScreen sets it up and shows it at game over. */
public class BillingTest {
    /**
     * The tests look for these exact strings among the painted lines, so they must match what the
     * dialog paints character for character.
     */
    private static final String OK = "\u786e\u5b9a", SUCCESS = "\u53d1\u9001\u6210\u529f\uff01",
            FAILED = "\u6536\u8d39\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f",
            PREVIOUS = "\u524d\u6b21\u4ea4\u6613\u672a\u6b63\u5e38\u9000\u51fa\uff0c\u672c\u6b21\u4ea4\u6613\u4e0d\u6263\u8d39\u3002";

    /** showAndWait(1, canvas) as offerContinue calls it, on its own thread while the test presses the keys. */
    private static final class Dialog extends Thread {
        final PaymentCanvas canvas;
        /**
         * Written on the dialog thread and read by the test thread after join.
         */
        volatile boolean answer;

        /** Returns once showAndWait shows this canvas, so that no key reaches it before the dialog waits on it. */
        Dialog(PaymentCanvas canvas) throws InterruptedException {
            this.canvas = canvas;
            // A dialog left waiting for keys then cannot keep the JVM from exiting.
            setDaemon(true);
            start();
            Display display = Display.getDisplay(Game.main());
            // Polls at most 100 times at 20 ms, about two seconds, for showAndWait to make this
            // canvas current.
            for (int i = 0; i < 100 && display.getCurrent() != canvas; i++) {
                Thread.sleep(20);
            }
            assertSame("the dialog is shown", canvas, display.getCurrent());
        }

        public void run() {
            answer = PaymentCanvas.showAndWait(1, canvas);
        }

        List<String> shown() {
            // One paint call of the canvas, returned as the strings it drew.
            return StartTest.painted(canvas::paint);
        }

        void press(int keyCode) {
            canvas.keyPressed(keyCode);
        }

        void await(String text) throws InterruptedException {
            // Each check paints the canvas again, so the text is found once the dialog thread has
            // moved to the new state, within about two seconds.
            for (int i = 0; i < 100 && !shown().contains(text); i++) {
                Thread.sleep(20);
            }
            assertTrue(shown().toString(), shown().contains(text));
        }

        void scrollToEnd() {
            // The OK text shows only once the text is scrolled to its end, so key 56 is pressed
            // until OK is painted, at most 200 times.
            for (int i = 0; i < 200 && !shown().contains(OK); i++) {
                press(56);
            }
        }

        boolean answer() throws InterruptedException {
            // Waits at most three seconds; a dialog still open fails the test instead of hanging
            // it.
            join(3000);
            assertFalse("the dialog is still open", isAlive());
            StartTest.settle();
            return answer;
        }
    }

    /** Fails its first charge. */
    private static final class FailingOnce extends PaymentCanvas {
        private int charges;

        FailingOnce() {
            super(1);
        }

        protected boolean canCharge() {
            // Post-increment makes the first call compare 0 > 0 and fail, and every later call
            // succeed.
            return charges++ > 0;
        }
    }

    @BeforeClass
    public static void enter() {
        // Brings up the MIDlet, so Display.getDisplay(Game.main()) has a display to show the
        // dialog on.
        Game.scene();
    }

    @AfterClass
    public static void leave() {
        Input.clear();
    }

    /** {progress, attempts} of the continue item in RMS. */
    private static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RECORD_CHARGE", false);
        // Record 1 holds an entry count, then for each entry a UTF name followed by progress and
        // attempts as two ints.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            int[] entry = {in.readInt(), in.readInt()};
            if (name.equals("continue")) {
                return entry;
            }
        }
        // Reached when no entry is named "continue", including when the count is zero.
        throw new AssertionError("no continue record");
    }

    @Test
    public void okChargesOnlyAtTheEndOfTheTextThenShowsSuccessAndAnswersTrue() throws Exception {
        Dialog d = new Dialog(new PaymentCanvas(1));
        // The first screen of text does not show OK yet.
        List<String> top = d.shown();
        assertFalse(top.contains(OK));
        d.press(-21);
        // Gives the dialog thread time to react, so an unchanged paint shows that -21 was ignored
        // before the end.
        Thread.sleep(100);
        assertEquals(top, d.shown());
        d.scrollToEnd();
        d.press(-21);
        d.await(SUCCESS);
        d.press(-21);
        assertTrue(d.answer());
    }

    @Test
    public void backAtTheStartAnswersFalse() throws Exception {
        Dialog d = new Dialog(new PaymentCanvas(1));
        // -22 pressed on the first screen ends the dialog with false.
        d.press(-22);
        assertFalse(d.answer());
    }

    @Test
    public void aFailedChargeOffersARetry() throws Exception {
        Dialog d = new Dialog(new FailingOnce());
        d.scrollToEnd();
        d.press(-21);
        // The first charge fails, and the next -21 retries and succeeds.
        d.await(FAILED);
        d.press(-21);
        d.await(SUCCESS);
        d.press(-21);
        assertTrue(d.answer());
    }

    /** A charge made as showAndWait makes it after OK, by a game that quit before the closing OK. */
    @Test
    public void rmsCountsEveryDialogAndHonoursAChargeLeftUnfinished() throws Exception {
        // Read as a base value, since earlier tests have already added attempts to the same store.
        int attempts = record()[1];
        // Charging without a dialog adds one attempt and leaves the charge unconfirmed.
        new PaymentCanvas(1).doCharge();
        assertEquals(attempts + 1, record()[1]);
        Dialog d = new Dialog(new PaymentCanvas(1));
        // Showing the dialog counts one more attempt at once, before any key.
        assertEquals(attempts + 2, record()[1]);
        d.await(PREVIOUS);
        d.press(-21);
        assertTrue(d.answer());
        // Confirming the previous charge sets the progress back to 0.
        assertEquals(0, record()[0]);
    }

    private static List<String> lines(ScrollingText text) {
        // Paints the text into the recording Screen, whose log holds the drawn lines in order.
        StartTest.Screen screen = new StartTest.Screen();
        text.paint(screen);
        return screen.log;
    }

    @Test
    public void scrollingTextWrapsWholeWordsWithinItsWidthAndScrollsOneLineBetweenItsEnds() {
        Font font = Font.getFont(0, 0, 8);
        String words = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda";
        // The box is two font lines high, so each paint shows exactly two lines and
        // lines(text).get(1) is the lower one.
        ScrollingText text = new ScrollingText("<H>" + words, 0, 0, 70, 2 * font.getHeight());
        List<String> seen = new ArrayList<String>(lines(text));
        // Scrolling up at the top changes nothing.
        text.scroll(false, true);
        assertEquals(seen, lines(text));
        while (!text.isAtBottom()) {
            List<String> before = lines(text);
            text.scroll(true, false);
            // One scroll step moves the lower line to the top, so each step adds one new line to
            // seen.
            assertEquals(before.get(1), lines(text).get(0));
            seen.add(lines(text).get(1));
        }
        List<String> bottom = lines(text);
        // Scrolling down at the bottom changes nothing.
        text.scroll(true, false);
        assertEquals(bottom, lines(text));
        assertTrue(seen.size() > 3);
        StringBuffer joined = new StringBuffer();
        for (String line : seen) {
            assertTrue(line, font.stringWidth(line) <= 70);
            joined.append(joined.length() > 0 ? " " : "").append(line);
        }
        // Each line fits the width of 70, and joining the lines with single spaces gives the words
        // back, so wrapping breaks only between whole words and drops none.
        assertEquals(words, joined.toString());
    }
}

/*
 * Shows a full-screen confirmation for one registered charge item and blocks the caller until the
 * user finishes with it. init must run first to create the item list, then addItem registers
 * items, each backed by a name, progress and attempts entry in record 1 of the RECORD_CHARGE
 * store. Constructing the canvas for an ID loads that entry and picks the first screen, and
 * showAndWait displays it while polling every 10 ms. Key and pointer handlers only move a shared
 * state (0 item text, 1 charge failed, 2 connecting, 3 done) and raise actionPending; the polling
 * loop then runs doCharge, which adds to progress and stores it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PaymentCanvas extends Canvas {
    protected static String chargeFailedMessage = "<H>收费失败，是否重试？";
    protected static String sendSuccessMessage = "<H>发送成功！";
    protected static String connectingMessage = "<H>正在连接，请稍后…";
    private static String previousTradeMessage = "<H>前次交易未正常退出，本次交易不扣费。";
    private static MIDlet midlet;
    protected static String title;
    protected static String id;
    private static int okKey;
    private static int backKey;
    private static Vector items;
    private static RecordStore recordStore;
    protected static ScorePoint currentItem;
    /**
     * Ends the polling loop in showAndWait; the constructor also sets it when there is nothing to
     * show.
     */
    private static boolean finished;
    protected static boolean succeeded;
    /**
     * Size captured at construction; paint and the input handlers compare it with the current size
     * to detect a rotated screen.
     */
    private static int screenWidth;
    private static int screenHeight;
    protected static ScrollingText panel;
    /**
     * 0 shows the item text, 1 offers a retry after a failed charge, 2 shows the connecting
     * message and blocks input, 3 reports success and waits for OK.
     */
    protected static int state;
    private static Font font;
    /**
     * Raised by showConnecting from the event handlers, and cleared by showAndWait after it runs
     * doCharge on its own thread.
     */
    private static boolean actionPending;
    /**
     * Added to progress on each successful charge; the constructor sets it to the item's full
     * points, so one charge completes the item.
     */
    protected static int chargeStep;
    protected static boolean skipCharge;
    protected static boolean skipVerify;
    private static boolean debugMode;
    protected static String debugVersion = "";

    /**
     * Hook for subclasses; here the text is returned unchanged.
     */
    protected String localize(String text) {
        return text;
    }

    protected PaymentCanvas(int ID) {
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

        currentItem = null;
        // If no element matches, the loop leaves currentItem at the last element, so the id check
        // below is needed to clear it.
        for (int i = 0; i < items.size(); i++) {
            currentItem = (ScorePoint) items.elementAt(i);
            if (currentItem.id == ID) break;
        }
        if (currentItem != null && currentItem.id != ID) {
            currentItem = null;
        }
        if (currentItem == null) {
            // Marking finished makes showAndWait return at once without changing the display.
            finished = true;
            return;
        }
        succeeded = false;
        finished = false;
        state = 0;

        openStore();

        currentItem.icon = loadProgress(currentItem.name);
        (currentItem.icon).attempts++;
        saveProgress(currentItem.name, currentItem.icon);

        font = Font.getFont(0, 0, 8);

        // Progress has already reached the price, so the item counts as paid. A hidden item that
        // markDone stamped with 9999 attempts is not shown again; otherwise the previous-trade
        // notice appears in the done state.
        if ((currentItem.icon).progress >= currentItem.points) {
            succeeded = true;
            if (!currentItem.visible && (currentItem.icon).attempts >= 9999) {
                finished = true;
                return;
            }
            state = 3;
            // The panel keeps a 10% margin left and right and 12.5% top and bottom: on 240x320 it
            // sits at (24, 40) and is 192 by 240.
            panel = new ScrollingText(previousTradeMessage, screenWidth / 10, screenHeight / 8, screenWidth - screenWidth / 5, screenHeight - screenHeight / 4);
        } else {
            chargeStep = currentItem.points;

            panel = new ScrollingText(localize(currentItem.text), screenWidth / 10, screenHeight / 8, screenWidth - screenWidth / 5, screenHeight - screenHeight / 4);
        }
    }

    protected static void init(MIDlet m, String testTitle, String testID, int OK, int Back) {
        midlet = m;
        title = testTitle;
        id = testID;
        okKey = OK;
        backKey = Back;

        items = new Vector();

        String debugA;

        // DEBUG_SKIP_VERIFY is read only when DEBUG_SKIP_CHARGE is absent; either flag set to
        // "true" turns on the debug overlay in paint.
        if ((debugA = midlet.getAppProperty("DEBUG_SKIP_CHARGE")) != null) {
            skipCharge = debugA.equals("true");
        } else if ((debugA = midlet.getAppProperty("DEBUG_SKIP_VERIFY")) != null) {
            skipVerify = debugA.equals("true");
        }

        debugMode = skipCharge | skipVerify;
    }

    public static int addItem(int ID, String name, String message, String text, int points, boolean visible) {
        ScorePoint s = new ScorePoint(ID, name, text, points, visible);

        // Requires init to have run, since items is created there; for a new name, loadProgress
        // also adds a zeroed entry to the store.
        openStore();

        s.icon = loadProgress(name);

        items.addElement(s);

        return ID;
    }

    protected static boolean showAndWait(int ID, PaymentCanvas c) {
        // The constructor has already decided the result, for example for an unknown ID or a
        // hidden item that was already confirmed.
        if (finished) return succeeded;

        Display d = Display.getDisplay(midlet);
        Displayable parent = d.getCurrent();

        d.setCurrent(c);
        // Runs on the caller's thread, so doCharge executes here rather than in a key or pointer
        // handler; repaint followed by serviceRepaints redraws on each 10 ms pass.
        while (!finished) {
            if (actionPending) {
                c.doCharge();
                actionPending = false;
            }
            try { Thread.sleep(10L); } catch (InterruptedException e) { e.printStackTrace(); }

            c.repaint(); c.serviceRepaints();
        }
        // Restores whatever was showing before the canvas.
        d.setCurrent(parent);
        return succeeded;
    }

    public static boolean isPaid(int ID) {
        if (items == null) return false;

        for (int i = 0; i < items.size(); i++) {
            ScorePoint s = (ScorePoint) items.elementAt(i);

            // Only hidden items count here; a visible item with a matching ID is skipped.
            if (!s.visible && s.id == ID) return ((s.icon).progress >= s.points);
        }
        return false;
    }

    public static int getProgress(int ID) {
        if (items == null) return 0;

        for (int i = 0; i < items.size(); i++) {
            ScorePoint s = (ScorePoint) items.elementAt(i);

            // Returns the attempt count, which markDone sets to 9999 once a hidden item is
            // confirmed.
            if (!s.visible && s.id == ID) return (s.icon).attempts;
        }
        return 0;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        g.setColor(16777215);

        g.setFont(font);

        // The screen was rotated since the canvas was created
        if ((screenWidth < screenHeight) ^ (getWidth() < getHeight())) {
            // Anchor 17 is HCENTER|TOP; the four lines are spaced by font height plus 2 around the
            // vertical middle.
            g.drawString("应用程序不支持", w >> 1, (h >> 1) - (font.getHeight() + 2 << 1), 17);
            g.drawString("该画面方向的显示，", w >> 1, (h >> 1) - (font.getHeight() + 2), 17);
            g.drawString("请调整您的手机", w >> 1, h >> 1, 17);
            g.drawString("至正确方向。 ", w >> 1, (h >> 1) + font.getHeight() + 2, 17);

            return;
        }
        if (panel != null) {
            panel.paint(g);
            int i = 0;

            // Each arrow is seven horizontal lines that widen by one pixel per side. This draws an
            // up triangle with its tip at y 6 when there is text above, and a mirrored one near
            // the bottom when there is more below.
            if (!panel.isAtTop()) {
                for (i = 0; i < 7; i++)
                    g.drawLine(screenWidth / 2 - i, i + 6, screenWidth / 2 + i, i + 6);
            }

            // The OK label (anchor BOTTOM|LEFT) appears only once the text is scrolled to the end,
            // and never while connecting.
            if (panel.isAtBottom() && state != 2) {
                g.drawString("确定", 2, screenHeight - 2, 36);
            }

            if (!panel.isAtBottom()) {
                for (i = 0; i < 7; i++)
                    g.drawLine(screenWidth / 2 - i, screenHeight - 6 - i, screenWidth / 2 + i, screenHeight - 6 - i);
            }

            // The back label (BOTTOM|RIGHT) is hidden while connecting and once done, matching
            // exit, which ignores back in state 3.
            if (state != 3 && state != 2) {
                g.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
            }
        }

        if (debugMode) {
            g.setColor(16711680);
            // Red overlay in the top-left corner; anchor 0 is treated as TOP|LEFT.
            g.drawString(new StringBuffer().append("DEBUG9.3.1 ").append(debugVersion).toString(), 5, 5, 0);
            g.drawString(new StringBuffer().append("ID ").append(id).toString(), 5, 25, 0);
        }
    }

    private static void openStore() {
        try {
            // The store is created on first use. A new store gets one record holding an entry
            // count of 0, and that record is record 1, which loadProgress and saveProgress read.
            recordStore = RecordStore.openRecordStore("RECORD_CHARGE", true);

            if (recordStore.getNumRecords() <= 0) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                dataOutputStream.writeInt(0);
                dataOutputStream.flush();

                byte[] b = byteArrayOutputStream.toByteArray();

                recordStore.addRecord(b, 0, b.length);

                byteArrayOutputStream.close();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Record 1 holds an entry count followed by (name, progress, attempts) entries
    private static Icon loadProgress(String name) {
        try {
            byte[] arrayOfByte = recordStore.getRecord(1);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));

            int count = dataInputStream.readInt();

            boolean found = false;
            // Reading stops right after a matching name, so the next two ints are that entry's
            // progress and attempts; for entries that don't match, both ints are skipped.
            for (int i = 0; i < count; i++) {
                String n = dataInputStream.readUTF();
                if (n.equals(name)) { found = true; break; }
                dataInputStream.readInt();
                dataInputStream.readInt();
            }

            if (found) {
                int progress = dataInputStream.readInt();
                int attempts = dataInputStream.readInt();

                dataInputStream.close();

                return new Icon(progress, attempts);
            }

            // Not stored yet: rewrite the record with a new zeroed entry appended
            dataInputStream.reset();

            // With 2 stored entries and no match, the record is rewritten as count 3, the two old
            // entries, then the new name with progress 0 and attempts 0.
            count++;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            dataInputStream.readInt();

            dataOutputStream.writeInt(count);

            for (int j = 0; j < count - 1; j++) {
                String n = dataInputStream.readUTF();
                int tempProgress = dataInputStream.readInt();
                int tempAttempts = dataInputStream.readInt();

                dataOutputStream.writeUTF(n);
                dataOutputStream.writeInt(tempProgress);
                dataOutputStream.writeInt(tempAttempts);
            }
            dataInputStream.close();

            dataOutputStream.writeUTF(name);

            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);

            dataOutputStream.flush();

            byte[] b = byteArrayOutputStream.toByteArray();

            recordStore.setRecord(1, b, 0, b.length);

            byteArrayOutputStream.close();
        } catch (Exception e) { e.printStackTrace(); }

        // Reached for a new name and on any error, so the caller always gets a zeroed Icon in
        // those cases.
        return new Icon(0, 0);
    }

    protected static void saveProgress(String name, Icon icon) {
        try {
            byte[] arrayOfByte = recordStore.getRecord(1);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            int count = dataInputStream.readInt();
            dataOutputStream.writeInt(count);

            // Closing byte-array streams has no effect, so each pass keeps reading and appending
            // and rewrites record 1 with what has been copied so far. After the last pass, the
            // record holds every entry, with the named one's progress and attempts replaced. With
            // zero entries nothing is written.
            for (int i = 0; i < count; i++) {
                String n = dataInputStream.readUTF();
                if (n.equals(name)) {
                    dataInputStream.readInt();
                    dataInputStream.readInt();

                    dataOutputStream.writeUTF(name);
                    dataOutputStream.writeInt(icon.progress);
                    dataOutputStream.writeInt(icon.attempts);
                } else {
                    dataOutputStream.writeUTF(n);
                    dataOutputStream.writeInt(dataInputStream.readInt());
                    dataOutputStream.writeInt(dataInputStream.readInt());
                }

                dataInputStream.close();
                dataOutputStream.flush();

                byte[] b = byteArrayOutputStream.toByteArray();

                recordStore.setRecord(1, b, 0, b.length);

                dataOutputStream.close();
            }

            return;
        } catch (Exception e) { e.printStackTrace(); return; }
    }

    private static void showConnecting() {
        // The polling loop in showAndWait runs doCharge on its next pass; until then, state 2
        // makes the key and pointer handlers ignore input.
        actionPending = true;

        state = 2;
        panel.setText(connectingMessage);
    }

    protected void doCharge() {
        // canCharge is an overridable check that always passes here; a refusal leads to the retry
        // screen in state 1.
        if (canCharge()) {
            (currentItem.icon).progress += chargeStep;
            saveProgress(currentItem.name, currentItem.icon);
            // With points 4, progress 0 and chargeStep 4, progress becomes 4, giving success and
            // state 3.
            if ((currentItem.icon).progress >= currentItem.points) {
                succeeded = true;
                panel.setText(sendSuccessMessage);
                state = 3;
            } else {
                panel.setText(localize(currentItem.text));
                state = 0;
            }
        } else {
            panel.setText(chargeFailedMessage);
            state = 1;
        }
    }

    private static void exit() {
        // Back is ignored in the done state, so success must be confirmed with OK, which runs
        // markDone.
        if (state != 3) finished = true;
    }

    protected boolean canCharge() {
        return true;
    }

    protected void keyPressed(int keyCode) {
        if ((screenWidth < screenHeight) ^ (getWidth() < getHeight())) {
            return;
        }
        if (state == 2) {
            return;
        }
        if (keyCode == okKey) {
            // OK starts a charge from the item text only once it is scrolled to the bottom. It
            // retries from the failed state, and in the done state it records completion and
            // closes.
            if (state == 0 && panel.isAtBottom()) { showConnecting(); }
            else if (state == 1) { showConnecting(); }
            else if (state == 3) { markDone(); finished = true; }
        } else if (keyCode == backKey) { exit(); }
        else {
            // Game action 1 is UP and 6 is DOWN. Key codes 50 and 56, and 116 and 98 on
            // 320-pixel-wide screens, scroll the same way, and only while the item text is shown.
            if (getGameAction(keyCode) == 1 || keyCode == 50 || (screenWidth == 320 && keyCode == 116)) {
                if (state == 0) panel.scroll(false, true);
                return;
            }
            if (getGameAction(keyCode) == 6 || keyCode == 56 || (screenWidth == 320 && keyCode == 98)) {
                if (state == 0) panel.scroll(true, false);
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if ((screenWidth < screenHeight) ^ (getWidth() < getHeight())) {
            return;
        }
        // Same scrolling as keyPressed for held keys; no state 2 check is needed because scrolling
        // only happens in state 0.
        if (getGameAction(keyCode) == 1 || keyCode == 50 || (screenWidth == 320 && keyCode == 116)) {
            if (state == 0) panel.scroll(false, true);
            return;
        }
        if (getGameAction(keyCode) == 6 || keyCode == 56 || (screenWidth == 320 && keyCode == 98)) {
            if (state == 0) panel.scroll(true, false);
        }
    }

    protected void pointerPressed(int x, int y) {
        if ((screenWidth < screenHeight) ^ (getWidth() < getHeight())) {
            return;
        }
        if (state == 2) {
            return;
        }
        // The bottom-left box, twice the OK label's width and two font heights tall, is OK, and
        // the matching bottom-right box is back. Strips 40 by 30 pixels at the top and bottom
        // center scroll, for example x from 100 to 140 on a 240-wide screen. The corner boxes are
        // tested first.
        if (inRect(x, y, 0, screenHeight - (font.getHeight() << 1), font.stringWidth("确定") << 1, screenHeight)) {
            if (state == 0 && panel.isAtBottom()) { showConnecting(); }
            else if (state == 1) { showConnecting(); }
            else if (state == 3) { markDone(); finished = true; }
        } else if (inRect(x, y, screenWidth - (font.stringWidth("返回") << 1), screenHeight - (font.getHeight() << 1), screenWidth, screenHeight)) {
            exit();
        } else if (inRect(x, y, screenWidth / 2 - 20, 0, screenWidth / 2 + 20, 30)) {
            if (state == 0) panel.scroll(false, true);
        } else if (inRect(x, y, screenWidth / 2 - 20, screenHeight - 30, screenWidth / 2 + 20, screenHeight)) {
            if (state == 0) panel.scroll(true, false);
        }
    }

    protected void markDone() {
        // Visible items restart from zero progress so they can be charged again; hidden ones get
        // 9999 attempts so the next construction finishes at once.
        if (currentItem.visible) { (currentItem.icon).progress = 0; }
        else { (currentItem.icon).attempts = 9999; }

        saveProgress(currentItem.name, currentItem.icon);
    }

    private static boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
        // Edges are exclusive: a point exactly on x1 or y2 misses.
        if (x > x1 && x < x2 && y > y1 && y < y2) return true;

        return false;
    }
}

/*
 * Tracks key state as bit masks in static fields. press and release only set bits in pending
 * masks, and update folds them into the masks read by wasPressed and isDown, so update must run
 * once per frame. A key pressed and released between two updates still appears in justPressed for
 * that frame, but not in down.
 */
package unnamed;

public final class Input
{
    private static int pendingDown = 0;
    private static int pendingUp = 0;
    private static int justPressed = 0;
    private static int down = 0;
    private static int previousDown = 0;

    public static final void clear() {
        pendingDown = 0;
        pendingUp = 0;

        justPressed = 0;

        down = 0;
        previousDown = 0;
    }

    public static final boolean wasPressed(int keys) {
        if ((justPressed & keys) != 0) return true;

        return false;
    }

    public static final boolean isDown(int keys) {
        if ((down & keys) != 0) return true;

        return false;
    }

    protected static final void update() {
        down = pendingDown;

        // Keeps keys that are down now but were not down at the last update: previousDown 4 and
        // pendingDown 6 give down 6 and justPressed 2.
        justPressed = down & (previousDown ^ 0xFFFFFFFF);

        previousDown = down;

        // Drop keys released since the last update
        pendingDown &= pendingUp ^ 0xFFFFFFFF;

        // down is recomputed after the release, so isDown reports a tapped key as up while
        // justPressed still holds it.
        down = pendingDown;

        previousDown = down;

        pendingUp = 0;
    }

    protected static final void press(int keyCode) {
        int k = keyBit(keyCode);

        pendingDown |= k;
    }

    protected static final void release(int keyCode) {
        int k = keyBit(keyCode);

        pendingUp |= k;
    }

    /**
     * Each known code maps to its own distinct single bit; any other code gives 0, so press and
     * release ignore it.
     */
    private static final int keyBit(int keyCode) {
        switch (keyCode) {
            case -21:
                return 1;
            case -22: return 2;
            case -1: return 4;
            case -2: return 16;
            case -5: return 32;
            case -6: return 8;
            case -20:
                return 64;
            case 42:
                return 65536;
            case 35:
                return 262144;
            case 49: return 128;
            case 50: return 256;
            case 51: return 512;
            case 52: return 1024;
            case 53: return 2048;
            case 54: return 4096;
            case 55: return 8192;
            case 56: return 16384;
            case 57: return 32768;
            case 48: return 131072;
        }
        return 0;
    }
}

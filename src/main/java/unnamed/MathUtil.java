/*
 * Static helpers for integer ranges and arrays: clamp bounds a value, and reverse flips an array
 * in place by swapping mirrored pairs.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {
    static {
        new Random(System.currentTimeMillis());
    }

    /**
     * Min is tested first, so if min exceeds max the result is always max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    public static final void reverse(int[] destArray) {
        int i = 0;
        for (i = 0; i < destArray.length / 2; ++i) {
            int temp = destArray[i];
            destArray[i] = destArray[destArray.length - 1 - i];
            destArray[destArray.length - 1 - i] = temp;
        }
    }
}

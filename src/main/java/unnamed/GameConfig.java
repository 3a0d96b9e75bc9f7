/*
 * Groups mutable static settings shared across the game, such as a counter, labels and a default
 * screen width of 240, all set once when the class loads.
 */
package unnamed;

public final class GameConfig {

    public static int counter = 0;

    public static String label = "";

    static String[] labels = {};

    static int screenWidth = 240;

    static {
        new StringBuffer("MF").append(Browser.getSuffix()).toString();

        int[] segmentHeights = new int[]{2048, 256, 2048, 16384, 4096, 4096, 2048, 2048};
    }
}

/*
 * Mutable record of start and end positions, motion and counters, each tied to the GameScreen
 * given at construction.
 */
package unnamed;

final class Slot {

    int startX;

    int startY;

    int endX;
    int endY;
    int speed;

    int frame;

    int count;

    int[] values;

    int index;

    int state;

    final GameScreen host;

    Slot(GameScreen gameScreen) {
        this.host = gameScreen;

        // The array always starts with four zeroed entries.
        this.values = new int[4];
    }
}

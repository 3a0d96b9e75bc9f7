package unnamed;

/**
 * One map object as TileMap.loadMap reads it.
 */
final class Sprite2 {
    int state;
    int x;
    int y;
    int value;
    int kind;
    int targetY;
    int speed;
    int delay;
    int timer;
    int flags;
    int active;
    int frameCount;
    int flag;
    short[][] frames = new short[10][6];
}

package unnamed;

/**
 * Player sprite parts per variant, and the frames and sequence of the respawn drop-in.
 */
final class LookupTables {
    // [variant][part] = {sx, sy, w, h} in the player sheet: 0 legs, 1 body
    static final short[][][] playerParts = {
        {{0, 0, 16, 16}, {16, 0, 16, 16}},
        {{0, 0, 16, 16}, {16, 0, 16, 16}},
    };

    // [variant][frame] = {sx, sy, w, h, dx, dy} of the drop-in, falling onto the ground
    static final short[][][] dropInFrames = {
        {{0, 16, 16, 32, -8, -96}, {0, 16, 16, 32, -8, -72}, {0, 16, 16, 32, -8, -48}, {0, 16, 16, 32, -8, -32}},
        {{0, 16, 16, 32, -8, -96}, {0, 16, 16, 32, -8, -72}, {0, 16, 16, 32, -8, -48}, {0, 16, 16, 32, -8, -32}},
    };

    /**
     * Each entry is a frame index, 0 to 3, into dropInFrames[variant]. dy rises -96, -72, -48,
     * -32, so the steps shrink: 24, 24, 16.
     */
    static final byte[] dropInSequence = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, -1};
}

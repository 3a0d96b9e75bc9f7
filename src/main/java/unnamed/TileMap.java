/*
 * Loads one map resource and paints its tiles into an offscreen background that acts as a
 * horizontal ring of 17 columns, each 16 wide. loadMap must run first: it reads layer flags,
 * sizes, packed tile ids, a byte grid, column values, links, triggers, sprites, zones and fifteen
 * stage slots, then loads the images the map needs. drawAll fills the whole buffer from column
 * dataOffset. scroll keeps the buffer current by adding up movement and repainting one column each
 * time a column boundary is crossed, with scrollOffset marking where the ring wraps. updateZone
 * walks the zone list by camera position and trims movement so the camera stops on a zone's
 * position.
 */
package unnamed;

import java.io.DataInputStream;

final class TileMap {
    /**
     * X in the background buffer, 0 to 271, where the column for dataOffset is drawn; it wraps
     * modulo 272, which is 17 columns of 16.
     */
    int scrollOffset;
    /**
     * Offscreen image 272 by 200 that holds the painted columns; it is created once in the
     * constructor and reused for every map.
     */
    OffscreenImage background;
    private PaintContext backgroundContext;
    private int bufferToggle;
    private int currentMapX;
    private int currentMapY;
    int offsetInRow;
    int viewY;
    int layer1Type;
    int layer2Type;
    int layer3Type;
    private int layer4Type;
    private int layer5Type;
    /**
     * One 16-bit value per map column, filled only when layer2Type is not 2 and null otherwise.
     */
    short[] columnValues;
    /**
     * One int per map cell, row-major with stride width; the upper and lower 16 bits are two tile
     * ids, with 0 meaning empty. Null when layer1Type is 1.
     */
    int[] tileData;
    int width;
    int height;
    int backgroundY;
    /**
     * Byte grid read whole from the file, width*height*16 bytes; getTileAt reads it with a row
     * stride of width*4.
     */
    byte[] tileBytes;
    int spriteCount;
    Sprite2[] sprites;
    /**
     * Map column drawn at scrollOffset, the leftmost of the 17 buffered columns.
     */
    int dataOffset;
    /**
     * Movement not yet turned into whole columns; 4096 units make one column.
     */
    int pixelOffset;
    int tileStep;
    int pixelX;
    int auxValue;
    int linkCount;
    /**
     * Eight values per link, read from 16-byte records of 16-bit little-endian numbers.
     */
    int[][] links;
    int triggerCount;
    /**
     * Seven values per trigger; field 6 holds the stored value shifted left by 8.
     */
    int[][] triggers;
    int[] tileCounters;
    int zoneCount;
    /**
     * Five values per zone: kind, position, length, param and duration.
     */
    int[][] zones;
    /**
     * Next zone to test; zones are only taken in order, so the file must list them by rising
     * position.
     */
    int zoneIndex;
    int scrollLimit;
    /**
     * zoneKind through zoneTimer describe the active zone and are -1 when none is active.
     */
    int zoneKind;
    int zoneEnd;
    int zoneStart;
    int zoneParam;
    int zoneTimer;
    int zoneDuration;
    final GameScreen owner;

    /**
     * Marks no zone as active; zoneDuration keeps its old value.
     */
    final void resetZone() {
        zoneKind = -1;
        zoneEnd = -1;
        zoneStart = -1;
        zoneParam = -1;
        zoneTimer = -1;
    }

    /**
     * Returns the movement to apply this step, given the wanted delta in the camera's pixelX
     * units. Only the zone at zoneIndex is tested, so at most one zone is taken per call. Example:
     * pixelX 2500, delta 300 and zone position 10 give an end of 2560; 2800 reaches it, so the
     * result is 300 - (2800 - 2560) = 60 and the camera lands on 2560.
     */
    final int updateZone(int delta) {
        if (zoneIndex < zoneCount) {
            if (owner.camera.pixelX + delta >= zones[zoneIndex][1] << 8) {
                // Kind 2 zones are stepped past with no effect, and the delta passes through
                // unchanged.
                if (zones[zoneIndex][0] == 2) {
                    zoneIndex = zoneIndex + 1;
                } else {
                    zoneKind = zones[zoneIndex][0];
                    zoneEnd = zones[zoneIndex][1] << 8;
                    // zoneStart lies length << 8 before the end and is clamped at 0 for zones near
                    // the map start.
                    zoneStart = zoneEnd - (zones[zoneIndex][2] << 8);
                    if (zoneStart < 0) {
                        zoneStart = 0;
                    }
                    zoneParam = zones[zoneIndex][3];
                    zoneDuration = zones[zoneIndex][4];
                    zoneTimer = zoneDuration;
                    zoneIndex = zoneIndex + 1;
                    // Stop the movement exactly at the start of the zone.
                    return delta - (owner.camera.pixelX + delta - zoneEnd);
                }
            }
        }
        return delta;
    }

    /**
     * Builds the 272 by 200 buffer and places its context at y -24; the map arrays stay null until
     * loadMap runs.
     */
    TileMap(GameScreen gameScreen) {
        owner = gameScreen;
        scrollOffset = 0;
        background = null;
        backgroundContext = null;
        tileCounters = new int[4];
        background = gameScreen.createBackground(192 + 80, 192 + 8);
        backgroundContext = background.getPaintContext();
        gameScreen.placeAt(backgroundContext, 0, 0 - 24);
        bufferToggle = 0;
        tileData = null;
        tileBytes = null;
        columnValues = null;
    }

    /**
     * Adds delta to pixelOffset; once it passes a whole column (4096, which equals 16 << 8) one
     * column is repainted and dataOffset moves by tileStep. Example: 4000 plus 200 gives 4200, so
     * tileStep is 1 and 104 remains. Integer division truncates toward zero, so a leftward move
     * must reach -4096 before tileStep becomes -1, and the remainder keeps its sign. pixelX takes
     * the same delta without wrapping.
     */
    final void scroll(int delta) {
        int stage = owner.stage.getStage();
        if (stage == 0) {
            pixelOffset = (pixelOffset + delta);
            tileStep = (pixelOffset / 4096);
            if (0 != tileStep) {
                pixelOffset = (pixelOffset % 4096);
            }
            pixelX = (pixelX + delta);
        } else if (stage == 10) {
            if (currentMapY == 2) {
                pixelOffset = (pixelOffset + delta);
                tileStep = (pixelOffset / 4096);
                if (0 != tileStep) {
                    pixelOffset = (pixelOffset % 4096);
                }
            } else {
                pixelOffset = (pixelOffset + delta);
                tileStep = (pixelOffset / 4096);
                if (0 != tileStep) {
                    pixelOffset = (pixelOffset % 4096);
                }
            }
            pixelX = (pixelX + delta);
        } else {
            pixelOffset = (pixelOffset + delta);
            tileStep = (pixelOffset / 4096);
            if (0 != tileStep) {
                pixelOffset = (pixelOffset % 4096);
            }
            pixelX = (pixelX + delta);
        }
        if (0 != tileStep) {
            int tileOffset;
            int drawX;
            // Moving right, the new column is dataOffset + tileStep + 16 and replaces the leftmost
            // buffered column at scrollOffset; moving left, it is dataOffset + tileStep and goes
            // 16 before scrollOffset. Example: scrollOffset 0 moving left draws at 256, and
            // scrollOffset then becomes 256.
            if (tileStep > 0) {
                tileOffset = 16;
                drawX = (scrollOffset % (192 + 80));
            } else {
                tileOffset = 0;
                drawX = (scrollOffset + 256) % (192 + 80);
            }
            bufferToggle ^= 1;
            // The strip for the column is taken from image 12 at a source x wrapped modulo its
            // width, so the image repeats across the map; adding wrapWidth keeps column 0, whose
            // (0 - 1) << 4 is -16, from going negative.
            if (2 != layer2Type) {
                int wrapWidth = owner.toWorld(GameScreen.images[12].getWidth());
                owner.drawScaledSprite(backgroundContext, GameScreen.images[12], ((dataOffset + tileStep + tileOffset - 1 << 4) + wrapWidth) % wrapWidth, 0, 16, backgroundY, 0, drawX, 24, 20);
            }
            int tileIndex = dataOffset + tileStep + tileOffset;
            if (1 != layer1Type) {
                int rowStart = 0;
                int drawY = 0;
                // Draws 14 rows of the column, stepping by width in tileData and 16 in y; the
                // upper id is drawn first, so the lower id lands on top.
                for (int row = 0; row < 14; ++row) {
                    // Each cell packs two tile ids: the upper and the lower 16 bits.
                    int upperTile = tileData[tileIndex + rowStart] >> 16;
                    int lowerTile = tileData[tileIndex + rowStart] & 0xFFFF;
                    // The shift by 16 is signed, so an upper id with its top bit set comes out
                    // negative and is skipped like 0.
                    if (upperTile > 0) {
                        drawTile(backgroundContext, upperTile, drawX, drawY);
                    }
                    if (lowerTile > 0) {
                        drawTile(backgroundContext, lowerTile, drawX, drawY);
                    }
                    rowStart += width;
                    drawY += 16;
                }
            }
            // Adding 272 before the modulo keeps the result in 0 to 271 when tileStep is negative.
            scrollOffset = ((scrollOffset + (tileStep << 4)) + (192 + 80)) % (192 + 80);
            dataOffset += tileStep;
            tileStep = 0;
        }
    }

    /**
     * Repaints all 17 columns from dataOffset starting at x 0 and resets scrollOffset to match, so
     * it must run after loadMap and after any jump of dataOffset; scroll assumes this layout
     * afterwards.
     */
    final void drawAll() {
        bufferToggle = 0;
        scrollOffset = 0;
        if (2 != layer2Type) {
            int column = dataOffset;
            int drawX = 0;
            for (; column < dataOffset + 17; ++column) {
                int wrapWidth = owner.toWorld(GameScreen.images[12].getWidth());
                owner.drawScaledSprite(backgroundContext, GameScreen.images[12], ((column - 1 << 4) + wrapWidth) % wrapWidth, 0, 16, backgroundY, 0, drawX, 24, 20);
                drawX += 16;
            }
        }
        if (1 != layer1Type) {
            int rowStart = 0;
            int drawY = 0;
            for (int row = 0; row < 14; ++row) {
                int drawX = 0;
                for (int column = dataOffset; column < dataOffset + 17; ++column) {
                    int upperTile = tileData[column + rowStart] >> 16;
                    int lowerTile = tileData[column + rowStart] & 0xFFFF;
                    if (upperTile > 0) {
                        drawTile(backgroundContext, upperTile, drawX, drawY);
                    }
                    if (lowerTile > 0) {
                        drawTile(backgroundContext, lowerTile, drawX, drawY);
                    }
                    drawX += 16;
                }
                rowStart += width;
                drawY += 16;
            }
        }
    }

    /**
     * Example: tile 0x0123 picks image 15 and cell 0x23, giving source x 48 and source y 32; each
     * sheet holds 16 cells per row.
     */
    private void drawTile(PaintContext context, int tile, int x, int y) {
        // The high byte selects the tile sheet, the low byte the 16x16 cell in it.
        int imageIndex = 14 + (tile >> 8);
        int cell = tile & 0xFF;
        int sourceX = (cell & 0xF) << 4;
        cell = cell >> 4 << 4;
        owner.drawScaledSprite(context, GameScreen.images[imageIndex], sourceX, cell, 16, 16, 0, x, y, 20);
    }

    /**
     * Returns the signed byte at column + row*width*4 + 4, or -1 when column or row is negative or
     * row is 56 or more. A stored 0xFF also reads as -1. Column has no upper check, so callers
     * must keep it inside a row.
     */
    final int getTileAt(int column, int row) {
        byte value = -1;
        if (column >= 0 && row >= 0 && row < 56) {
            value = tileBytes[column + row * (width << 2) + 4];
        }
        return value;
    }

    /**
     * Reads resource /map followed by mapX and mapY in decimal, and returns 1 on success or 0 if
     * any read fails. A missing resource gives a null stream whose first read throws, which also
     * returns 0. On failure, fields set so far, such as the layer flags, width and tileBytes, keep
     * their new values, while tileData and columnValues still hold the previous map's arrays.
     */
    final int loadMap(int mapX, int mapY) {
        byte[] rawTiles = null;
        byte[] rawColumns = null;
        currentMapX = mapX;
        currentMapY = mapY;
        // Every image slot the map uses is first called with -1; then garbage collection is
        // requested and the thread sleeps 100 ms before the new arrays are allocated.
        owner.loadSceneImage(12, -1);
        owner.loadSceneImage(13, -1);
        owner.loadSceneImage(14, -1);
        owner.loadSceneImage(15, -1);
        owner.loadSceneImage(16, -1);
        owner.loadSceneImage(17, -1);
        GameScreen.loadImage(11, -1);
        GameScreen.loadImage(12, -1);
        GameScreen.loadImage(21, -1);
        GameScreen.loadImage(22, -1);
        GameScreen.loadImage(23, -1);
        GameScreen.loadImage(24, -1);
        GameScreen.loadImage(25, -1);
        GameScreen.loadImage(26, -1);
        GameScreen.loadImage(27, -1);
        GameScreen.loadImage(28, -1);
        GameScreen.loadImage(29, -1);
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/map").append(currentMapX).append(currentMapY).toString()));
            // Each section below is present only when its flag differs from the skip value, which
            // is 1 for flags 1, 3, 4 and 5 but 2 for flag 2. The sections must be read in this
            // order.
            layer1Type = input.read();
            layer2Type = input.read();
            layer3Type = input.read();
            layer4Type = input.read();
            layer5Type = input.read();
            // Width and height are 4-byte little-endian ints; for example, bytes 40 01 00 00 give
            // 320.
            byte[] widthBytes = new byte[4];
            input.readFully(widthBytes);
            width = (widthBytes[0] & 0xFF);
            width |= (widthBytes[1] & 0xFF) << 8;
            width |= (widthBytes[2] & 0xFF) << 16;
            width |= (widthBytes[3] & 0xFF) << 24;
            byte[] heightBytes = new byte[4];
            input.readFully(heightBytes);
            height = (heightBytes[0] & 0xFF);
            height |= (heightBytes[1] & 0xFF) << 8;
            height |= (heightBytes[2] & 0xFF) << 16;
            height |= (heightBytes[3] & 0xFF) << 24;
            if (1 != layer1Type) {
                // Four bytes per cell, turned into tileData after the stream is closed.
                rawTiles = new byte[width * height << 2];
                input.readFully(rawTiles);
            }
            tileBytes = null;
            // This grid is always present, at 16 bytes per cell.
            tileBytes = new byte[width * height << 4];
            input.readFully(tileBytes);
            if (2 != layer2Type) {
                rawColumns = new byte[width << 1];
                input.readFully(rawColumns);
            }
            if (1 != layer3Type) {
                byte[] linkCountBytes = new byte[2];
                input.readFully(linkCountBytes);
                linkCount = ((linkCountBytes[0] & 0xFF) + ((linkCountBytes[1] & 0xFF) << 8));
                links = null;
                links = new int[linkCount][8];
                for (int index = 0; index < linkCount; ++index) {
                    byte[] record = new byte[16];
                    input.readFully(record);
                    links[index][0] = ((record[0] & 0xFF) + ((record[1] & 0xFF) << 8));
                    links[index][1] = ((record[2] & 0xFF) + ((record[3] & 0xFF) << 8));
                    links[index][2] = ((record[4] & 0xFF) + ((record[5] & 0xFF) << 8));
                    links[index][3] = ((record[6] & 0xFF) + ((record[7] & 0xFF) << 8));
                    // A bias of 1000 is removed from the last four values, so a stored 1000 reads
                    // as 0 and a stored 0 as -1000.
                    links[index][4] = ((record[8] & 0xFF) + ((record[9] & 0xFF) << 8) - 1000);
                    links[index][5] = ((record[10] & 0xFF) + ((record[11] & 0xFF) << 8) - 1000);
                    links[index][6] = ((record[12] & 0xFF) + ((record[13] & 0xFF) << 8) - 1000);
                    links[index][7] = ((record[14] & 0xFF) + ((record[15] & 0xFF) << 8) - 1000);
                }
                byte[] triggerCountBytes = new byte[2];
                input.readFully(triggerCountBytes);
                triggerCount = ((triggerCountBytes[0] & 0xFF) + ((triggerCountBytes[1] & 0xFF) << 8));
                triggers = null;
                triggers = new int[triggerCount][7];
                // Fields 0 and 1 are not in the file; the other five come as 16-bit little-endian
                // values, read two bytes at a time.
                for (int index = 0; index < triggerCount; ++index) {
                    triggers[index][0] = 1;
                    triggers[index][1] = 0;
                    byte[] valueBytes = new byte[2];
                    input.readFully(valueBytes);
                    triggers[index][2] = ((valueBytes[0] & 0xFF) + ((valueBytes[1] & 0xFF) << 8));
                    valueBytes = new byte[2];
                    input.readFully(valueBytes);
                    triggers[index][3] = ((valueBytes[0] & 0xFF) + ((valueBytes[1] & 0xFF) << 8));
                    valueBytes = new byte[2];
                    input.readFully(valueBytes);
                    triggers[index][4] = ((valueBytes[0] & 0xFF) + ((valueBytes[1] & 0xFF) << 8));
                    valueBytes = new byte[2];
                    input.readFully(valueBytes);
                    triggers[index][5] = ((valueBytes[0] & 0xFF) + ((valueBytes[1] & 0xFF) << 8));
                    valueBytes = new byte[2];
                    input.readFully(valueBytes);
                    triggers[index][6] = ((valueBytes[0] & 0xFF) + ((valueBytes[1] & 0xFF) << 8)) << 8;
                }
            }
            if (1 != layer4Type) {
                byte[] spriteCountBytes = new byte[4];
                input.readFully(spriteCountBytes);
                // The sprite count is a 4-byte int, unlike the 2-byte counts of the other
                // sections.
                spriteCount = ((spriteCountBytes[0] & 0xFF) + ((spriteCountBytes[1] & 0xFF) << 8) + ((spriteCountBytes[2] & 0xFF) << 16) + ((spriteCountBytes[3] & 0xFF) << 24));
                sprites = null;
                sprites = new Sprite2[spriteCount];
                for (int index = 0; index < spriteCount; ++index) {
                    sprites[index] = new Sprite2();
                    byte[] record = new byte[18];
                    input.readFully(record);
                    Sprite2 sprite = sprites[index];
                    // Each 18-byte record holds x, y and value as 4-byte little-endian ints, then
                    // one byte each for kind, target offset, speed, delay, flags and frame count.
                    int x = (record[0] & 0xFF) + ((record[1] & 0xFF) << 8) + ((record[2] & 0xFF) << 16)
                            + ((record[3] & 0xFF) << 24);
                    int y = (record[4] & 0xFF) + ((record[5] & 0xFF) << 8) + ((record[6] & 0xFF) << 16)
                            + ((record[7] & 0xFF) << 24);
                    int value = (record[8] & 0xFF) + ((record[9] & 0xFF) << 8) + ((record[10] & 0xFF) << 16)
                            + ((record[11] & 0xFF) << 24);
                    sprite.state = 0;
                    sprite.x = x;
                    sprite.y = y;
                    sprite.value = value;
                    sprite.kind = (record[12] & 0xFF);
                    // targetY is y plus byte 13 shifted left by 10; for example, byte 3 adds 3072.
                    sprite.targetY = sprite.y + ((record[13] & 0xFF) << 2 << 8);
                    sprite.speed = (record[14] & 0xFF);
                    sprite.delay = (record[15] & 0xFF);
                    sprite.timer = sprite.delay;
                    sprite.flags = (record[16] & 0xFF);
                    sprite.active = 1;
                    sprite.frameCount = (record[17] & 0xFF);
                    // Six bytes follow per frame; frameCount indexes sprite.frames directly, so it
                    // must fit that array's size.
                    for (int frame = 0; frame < sprites[index].frameCount; ++frame) {
                        byte[] frameBytes = new byte[6];
                        input.readFully(frameBytes);
                        byte frameIndex = (byte) frame;
                        sprites[index].frames[frameIndex][0] = ((short) (frameBytes[0] & 0xFF));
                        sprites[index].frames[frameIndex][1] = ((short) (frameBytes[1] & 0xFF));
                        sprites[index].frames[frameIndex][2] = ((short) (frameBytes[2] & 0xFF));
                        sprites[index].frames[frameIndex][3] = ((short) (frameBytes[3] & 0xFF));
                        sprites[index].frames[frameIndex][4] = ((short) (frameBytes[4] & 0xFF));
                        sprites[index].frames[frameIndex][5] = ((short) (frameBytes[5] & 0xFF));
                    }
                }
            }
            if (1 != layer5Type) {
                // When the map has zones, the search restarts at the first zone with none active.
                zoneIndex = 0;
                resetZone();
                byte[] zoneCountBytes = new byte[2];
                input.readFully(zoneCountBytes);
                zoneCount = ((zoneCountBytes[0] & 0xFF) + ((zoneCountBytes[1] & 0xFF) << 8));
                zones = null;
                zones = new int[zoneCount][5];
                for (int index = 0; index < zoneCount; ++index) {
                    byte[] record = new byte[10];
                    input.readFully(record);
                    // Position comes first in the record but goes to field 1, with the kind in
                    // field 0, which is the layout updateZone reads.
                    zones[index][1] = ((record[0] & 0xFF) + ((record[1] & 0xFF) << 8));
                    zones[index][0] = ((record[2] & 0xFF) + ((record[3] & 0xFF) << 8));
                    zones[index][2] = ((record[4] & 0xFF) + ((record[5] & 0xFF) << 8));
                    zones[index][3] = ((record[6] & 0xFF) + ((record[7] & 0xFF) << 8));
                    zones[index][4] = ((record[8] & 0xFF) + ((record[9] & 0xFF) << 8));
                }
            }
            // Fifteen 16-bit little-endian values always end the file and go to stage slots 0 to
            // 14 in order.
            byte[] slotBytes = new byte[30];
            input.readFully(slotBytes);
            owner.stage.setSlot(0, (short) ((slotBytes[0] & 0xFF) + ((slotBytes[1] & 0xFF) << 8)));
            owner.stage.setSlot(1, (short) ((slotBytes[2] & 0xFF) + ((slotBytes[3] & 0xFF) << 8)));
            owner.stage.setSlot(2, (short) ((slotBytes[4] & 0xFF) + ((slotBytes[5] & 0xFF) << 8)));
            owner.stage.setSlot(3, (short) ((slotBytes[6] & 0xFF) + ((slotBytes[7] & 0xFF) << 8)));
            owner.stage.setSlot(4, (short) ((slotBytes[8] & 0xFF) + ((slotBytes[9] & 0xFF) << 8)));
            owner.stage.setSlot(5, (short) ((slotBytes[10] & 0xFF) + ((slotBytes[11] & 0xFF) << 8)));
            owner.stage.setSlot(6, (short) ((slotBytes[12] & 0xFF) + ((slotBytes[13] & 0xFF) << 8)));
            owner.stage.setSlot(7, (short) ((slotBytes[14] & 0xFF) + ((slotBytes[15] & 0xFF) << 8)));
            owner.stage.setSlot(8, (short) ((slotBytes[16] & 0xFF) + ((slotBytes[17] & 0xFF) << 8)));
            owner.stage.setSlot(9, (short) ((slotBytes[18] & 0xFF) + ((slotBytes[19] & 0xFF) << 8)));
            owner.stage.setSlot(10, (short) ((slotBytes[20] & 0xFF) + ((slotBytes[21] & 0xFF) << 8)));
            owner.stage.setSlot(11, (short) ((slotBytes[22] & 0xFF) + ((slotBytes[23] & 0xFF) << 8)));
            owner.stage.setSlot(12, (short) ((slotBytes[24] & 0xFF) + ((slotBytes[25] & 0xFF) << 8)));
            owner.stage.setSlot(13, (short) ((slotBytes[26] & 0xFF) + ((slotBytes[27] & 0xFF) << 8)));
            owner.stage.setSlot(14, (short) ((slotBytes[28] & 0xFF) + ((slotBytes[29] & 0xFF) << 8)));
            input.close();
        } catch (Exception e) {
            return 0;
        }
        if (tileData != null) {
            tileData = null;
        }
        if (1 != layer1Type) {
            tileData = new int[width * height];
            int index = 0;
            int offset = 0;
            while (index < width * height) {
                // Bytes 0 and 1 form the lower id and bytes 2 and 3 the upper id; for example, 05
                // 00 23 01 gives 0x01230005, with lower 5 and upper 0x0123.
                tileData[index] = (rawTiles[offset] & 0xFF) + ((rawTiles[offset + 1] & 0xFF) << 8);
                tileData[index] |= (rawTiles[offset + 2] & 0xFF) + ((rawTiles[offset + 3] & 0xFF) << 8) << 16;
                ++index;
                offset += 4;
            }
        }
        if (columnValues != null) {
            columnValues = null;
        }
        if (2 != layer2Type) {
            columnValues = new short[width];
            int index = 0;
            int offset = 0;
            while (index < width) {
                // Two little-endian bytes per column; the short conversion makes a high byte of
                // 0x80 or more give a negative value.
                columnValues[index] = (short) (rawColumns[offset] & 0xFF);
                columnValues[index] |= (short) (rawColumns[offset + 1] & 0xFF) << 8;
                ++index;
                offset += 2;
            }
        }
        if (owner.gameMode == 0) {
            GameScreen.loadImage(11, 10);
        } else {
            GameScreen.loadImage(11, 11);
        }
        // For slots 0 to 5, the stage's animation for the current world and phase is passed to
        // loadWorldImage with slot + 12; negative entries are skipped.
        for (int slot = 0; slot < 6; ++slot) {
            byte animation = owner.stage.animations[owner.stage.world][owner.stage.phase][slot];
            if (animation < 0) continue;
            GameScreen.loadWorldImage(currentMapX, slot + 12, animation);
        }
        // backgroundY is the stage offset less 24 and is passed to drawScaledSprite with every
        // image 12 strip.
        backgroundY = owner.stage.offsets[owner.stage.world][owner.stage.phase];
        backgroundY = backgroundY - 24;
        // Extra images load only when the stage slot levels call for them: any of levels 0 to 7 or
        // 14 loads image 20, and any of 9, 10 or 11 loads image 25.
        if ((this.owner.stage.slotLevels[0] > 0) || (this.owner.stage.slotLevels[1] > 0) || (this.owner.stage.slotLevels[2] > 0) || (this.owner.stage.slotLevels[3] > 0) || (this.owner.stage.slotLevels[4] > 0) || (this.owner.stage.slotLevels[5] > 0) || (this.owner.stage.slotLevels[6] > 0) || (this.owner.stage.slotLevels[7] > 0) || (this.owner.stage.slotLevels[14] > 0)) {
            GameScreen.loadImage(20, 12);
        }
        if (this.owner.stage.slotLevels[8] > 0) {
            GameScreen.loadImage(23, 15);
        }
        if ((this.owner.stage.slotLevels[9] > 0) || (this.owner.stage.slotLevels[10] > 0)) {
            GameScreen.loadImage(25, 17);
        } else if (this.owner.stage.slotLevels[11] > 0) {
            GameScreen.loadImage(25, 17);
        }
        if (this.owner.stage.slotLevels[12] > 0) {
            GameScreen.loadImage(27, 19);
        }
        if (this.owner.stage.slotLevels[13] > 0) {
            GameScreen.loadImage(28, 20);
        }
        return 1;
    }
}

/*
 * Holds one running game and its per-tick update and paint, which Browser calls. The constructor
 * builds the stage, camera, player, vehicle, bosses and three slot pools, precomputes the gun
 * frames from the sine table, registers the continue purchase and starts the first stage. Each
 * update turns keys into game bits, moves the player and vehicle, and scrolls the camera by their
 * combined delta. It then spawns map objects entering the view, updates enemies, bosses and slots,
 * and finally handles deferred spawns, zones, death, continue and stage advance. Slots are reused
 * in place, with state 0 meaning free.
 */
package unnamed;

import java.util.Random;

/**
 * The game: the stage and its view, the player, the vehicle, enemies, bosses, shots, explosions and the HUD.
 */
public class GameScreen {
    /**
     * Indexed by enemy action; the static block fills only actions 0, 8, 10, 12 and 13.
     */
    static short[][][] frameData = new short[14][][];
    static byte[][][] actionFrameMap = new byte[14][][];
    /**
     * Sine of i/256 turns scaled by 256, e.g. sines[64] = 256 and sines[192] = -256; the 64
     * entries past 256 let sines[a + 64] give the cosine for any a below 256 without masking.
     */
    static short[] sines = new short[320];
    static short[] aimAngles = {128, 112, 96, 80, 64, 48, 32, 16, 0};
    static short[] secondaryAngles = {128, 112, 96, 80, 64, 48, 32, 16, 0};
    static Sprite[] images = new Sprite[30];
    static Random random = new Random();
    static int musicToggle;
    /**
     * Copied into shakeTicks by shakeView; paint shakes the view while shakeTicks is positive.
     */
    static int shakeLength;
    private static int shakeTicks;

    private static final int CONTINUE = 1;
    private static final int VIEW_Y = 36;
    /**
     * Either of these two key bits counts as fire.
     */
    private static final int FIRE_KEYS = 64 | 2048;
    /**
     * The description shown for the continue item, passed to PaymentCanvas.addItem in the
     * constructor.
     */
    private static final String CONTINUE_TEXT = "<H>\u7eed\u5173\uff1a\u60a8\u7684\u751f\u547d\u5df2\u7ecf\u7528\u5b8c\u3002"
            + "\u8d2d\u4e70\u4e00\u6b21\u7eed\u5173\u673a\u4f1a\u540e\uff0c\u60a8\u5c06\u5728\u539f\u5730\u590d\u6d3b\uff0c"
            + "\u751f\u547d\u6062\u590d\uff0c\u5e76\u83b7\u5f97\u91cd\u673a\u67aa\u548c200\u53d1\u5b50\u5f39\uff0c"
            + "\u69b4\u5f39\u4e5f\u4f1a\u8865\u6ee1\u3002\u6bcf\u5c40\u6e38\u620f\u6700\u591a\u53ef\u4ee5\u7eed\u5173\u4e09\u6b21\u3002"
            + "\u672c\u6b21\u8d2d\u4e70\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\uff0c"
            + "\u7531\u8fd0\u8425\u5546\u4ee3\u6536\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"
            + "\u5982\u9700\u8d2d\u4e70\uff0c\u8bf7\u5c06\u672c\u8bf4\u660e\u7ffb\u5230\u6700\u540e\u5e76\u6309\u786e\u5b9a\u952e\uff1b"
            + "\u5982\u4e0d\u9700\u8981\uff0c\u8bf7\u6309\u8fd4\u56de\u952e\u7ed3\u675f\u6e38\u620f\u3002"
            + "\u7eed\u5173\u540e\u8bf7\u6ce8\u610f\u8eb2\u907f\u654c\u4eba\u7684\u5b50\u5f39\u548c\u70b8\u5f39\uff0c"
            + "\u5408\u7406\u4f7f\u7528\u69b4\u5f39\u4e0e\u8f7d\u5177\uff0c\u6d88\u706d\u6bcf\u4e00\u5173\u6700\u540e\u7684\u9996\u9886"
            + "\u5373\u53ef\u8fdb\u5165\u4e0b\u4e00\u5173\u3002\u91cd\u673a\u67aa\u7684\u5b50\u5f39\u7528\u5b8c\u540e\uff0c"
            + "\u5c06\u6362\u56de\u624b\u67aa\u3002\u8f7d\u5177\u53ef\u4ee5\u8df3\u4e0a\u53bb\u9a7e\u9a76\uff0c"
            + "\u5b83\u7684\u751f\u547d\u7528\u5b8c\u524d\u8bf7\u53ca\u65f6\u79bb\u5f00\u3002"
            + "\u8d44\u8d39\u8bf4\u660e\uff1a\u672c\u6e38\u620f\u4e3a\u5355\u673a\u6e38\u620f\uff0c"
            + "\u9664\u7eed\u5173\u5916\u4e0d\u4ea7\u751f\u5176\u4ed6\u8d39\u7528\u3002"
            + "\u82e5\u53d1\u9001\u5931\u8d25\uff0c\u53ef\u4ee5\u91cd\u8bd5\uff0c\u4e0d\u4f1a\u91cd\u590d\u6263\u8d39\u3002"
            + "\u64cd\u4f5c\u8bf4\u660e\uff1a\u65b9\u5411\u952e\u62164\u30016\u952e\u5de6\u53f3\u79fb\u52a8\uff0c2\u952e\u5411\u4e0a\u7784\u51c6\uff0c8\u952e\u4e0b\u8e72\u6216\u5411\u4e0b\u5c04\u51fb\uff0c5\u952e\u6216\u786e\u5b9a\u952e\u5f00\u706b\uff0c1\u952e\u8df3\u8dc3\uff0c3\u952e\u6295\u63b7\u69b4\u5f39\uff0c7\u952e\u5411\u4e0a\u5f00\u706b\u3002\u9a7e\u9a76\u8f7d\u5177\u65f6\uff0c3\u952e\u53d1\u5c04\u70ae\u5f39\uff0c\u4e0b\u8e72\u65f6\u6295\u4e0b\u70b8\u5f39\uff0c*\u952e\u79bb\u5f00\u8f7d\u5177\uff0c#\u952e\u8ba9\u8f7d\u5177\u51b2\u950b\u3002\u6bcf\u5173\u5f00\u59cb\u65f6\u4e3b\u89d2\u4f1a\u81ea\u52a8\u8d70\u5165\u753b\u9762\u3002\u88ab\u654c\u4eba\u7684\u5b50\u5f39\u3001\u70b8\u5f39\u6216\u5200\u51fb\u4e2d\u90fd\u4f1a\u5931\u53bb\u4e00\u6761\u751f\u547d\uff0c\u590d\u6d3b\u540e\u77ed\u65f6\u95f4\u5185\u4e0d\u4f1a\u53d7\u4f24\u3002"
            + "\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01";

    // {sx, sy, w, h, draw x, draw y, muzzle x, muzzle y, -, hitbox x, y, w, h} of every frame, by enemy action
    private static final short[][] ENEMY_FRAMES = {
        {0, 0, 20, 32, -10, -32, 10, -22, 0, -8, -30, 16, 30},
        {0, 0, 40, 20, -20, -20, 0, 4, 0, -20, -20, 40, 20},
        {0, 0, 32, 24, -16, -24, 0, -20, 0, -16, -24, 32, 24},
        {0, 0, 32, 16, -16, -16, 0, 2, 0, -16, -16, 32, 16},
        {0, 0, 26, 25, -13, -25, 0, -12, 0, -13, -25, 26, 25},
    };
    /**
     * Maps each row of ENEMY_FRAMES to the action index it fills in frameData.
     */
    private static final int[] ENEMY_ACTIONS = {0, 8, 10, 12, 13};

    static {
        for (int i = 0; i < 320; i++) {
            // Adding 0.5 before floor rounds to the nearest integer.
            sines[i] = (short) Math.floor(Math.sin(Math.PI * i / 128) * 256 + 0.5);
        }
        for (int a = 0; a < 5; a++) {
            // All 23 frames of an action share one row array, so a write into an element of that
            // row changes every frame of the action.
            short[][] frames = frameData[ENEMY_ACTIONS[a]] = new short[23][];
            for (int f = 0; f < 23; f++) {
                frames[f] = ENEMY_FRAMES[a];
            }
        }
        // Frame 11 of action 8 gets its own array, so it alone differs from the shared row.
        frameData[8][11] = new short[] {40, 0, 8, 8, -4, 0, 0, 0, 0, 0, 0, 0, 0};
        // Frame sequences end with -1; all 19 states of action 0 share this array except state 9,
        // which is replaced below.
        byte[] frames = {0, 1, 2, 3, 4, -1};
        actionFrameMap[0] = new byte[19][];
        for (int s = 0; s < 19; s++) {
            actionFrameMap[0][s] = frames;
        }
        actionFrameMap[0][9] = new byte[] {0, 14, 14, 22, 22, -1};
        byte[] still = {0, -1};
        actionFrameMap[8] = new byte[][] {still, {0, 0, 0, -1}};
        actionFrameMap[10] = new byte[][] {still, still, still, still, still};
        actionFrameMap[12] = new byte[][] {still, still, still};
        actionFrameMap[13] = new byte[][] {still};
    }

    // vehicle frames by animation, each row ending with -1
    byte[][] vehicleAnimations = {
        {0, -1}, {0, -1}, {0, -1}, {1, -1}, {1, 0, -1}, {0, 1, -1}, {1, -1}, {1, -1},
        {0, -1}, {0, -1}, {2, -1}, {2, 2, 2, 2, 0, -1}, {0, 0, 0, 0, 2, -1}, {0, 0, 0, 0, 0, 0, -1},
    };
    // vehicle frame: picture {sx, sy, w, h, x, y}, -, gun x, y, boxes, rams, frame box x, y, w, h, collision box x, y, w, h, cannon x, y
    byte[][] vehicleFrames = {
        {0, 0, 48, 32, -24, -32, 0, 0, -20, 1, 1, -20, -32, 40, 32, -22, -30, 44, 30, 24, -16},
        {0, 0, 48, 24, -24, -24, 0, 0, -14, 1, 1, -20, -24, 40, 24, -22, -22, 44, 22, 0, -4},
        {0, 0, 48, 32, -24, -32, 0, 0, -20, 1, 0, -20, -32, 40, 32, -22, -30, 44, 30, 24, -16},
    };
    // gun by heading: picture {sx, sy, w, h, x, y}, muzzle x, y
    byte[][] gunFrames = new byte[16][8];

    TileMap camera;
    StageControl stageControl;
    StageState stage;
    Hero vehicle;
    Player2 player;
    Actor2[] enemies = new Actor2[20];
    CharacterState[] bosses = new CharacterState[4];
    int activeBoss = -1;
    int activeCount;
    int gameMode;
    int primaryFont;
    int secondaryFont;

    final Slot[] shots = new Slot[16];
    final Slot[] hostile = new Slot[16];
    final Slot[] blasts = new Slot[32];
    private final Slot[][] slotSets = {blasts, shots, hostile};
    private final int[] point = new int[4];
    String music;
    int bossState;
    int nextAction = -1;
    private int nextTimer;
    private int fireHeld;
    private int effectTicks;
    private final int[][] chained = new int[20][];
    private int chainedCount;

    public GameScreen(Main main) {
        stage = new StageState(this);
        stageControl = new StageControl(this);
        camera = new TileMap(this);
        player = new Player2(this);
        vehicle = new Hero(this);
        for (int i = 0; i < 4; i++) {
            bosses[i] = new CharacterState(this);
        }
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < slotSets[k].length; i++) {
                slotSets[k][i] = new Slot(this);
            }
        }
        for (int h = 0; h < 16; h++) {
            // Gun heading h covers 16 directions of 16/256 turn each, with a 16 px muzzle radius
            // and y negated because the screen y runs down. For h = 0, x = 16 and y = 0; for h = 4
            // (angle 64), x = 0 and y = -16, so the 8x8 picture sits at (-4, -20).
            int x = sines[(h << 4) + 64] * 16 >> 8;
            int y = -sines[h << 4] * 16 >> 8;
            gunFrames[h] = new byte[] {48, 0, 8, 8, (byte) (x - 4), (byte) (y - 4), (byte) x, (byte) y};
        }
        loadImage(3, 3);
        loadImage(8, 8);
        musicToggle = MusicPlayer.isEnabled() ? 1 : 0;
        // The continue item must be registered before startStage, because a death can lead to
        // offerContinue.
        PaymentCanvas.init(main, "\u7eed\u5173", "CONTINUE", -21, -22);
        PaymentCanvas.addItem(CONTINUE, "continue", "", CONTINUE_TEXT, 200, true);
        startStage();
    }

    /** Loads the map of the current stage and puts everybody at its start. */
    final void startStage() {
        camera.loadMap(stage.world, stage.phase);
        camera.pixelX = 0;
        camera.pixelOffset = 0;
        camera.dataOffset = 0;
        camera.drawAll();
        camera.scrollLimit = stage.limits[0];
        // Fresh Actor2 objects are created on every stage, so no enemy state carries over from the
        // last one.
        for (int i = 0; i < 20; i++) {
            enemies[i] = new Actor2(this);
        }
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < slotSets[k].length; i++) {
                slotSets[k][i].state = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            bosses[i].state = 0;
        }
        activeCount = 0;
        chainedCount = 0;
        activeBoss = -1;
        stageControl.hasControl = 0;
        nextAction = -1;
        // bossState -1 means the stage has no boss, 0 means a boss object exists but is not yet
        // placed, and 1 means it has been placed.
        bossState = -1;
        stage.grenadesInFlight = 0;
        stage.mode = 0;
        // Positions are 8.8 fixed point, so this is 40 px.
        stage.walkInX = 40 << 8;
        player.initialize(0, 0, -16, 191);
        vehicle.reset(0, 0, 0);
        // Map object kind 15 is the vehicle: it loads the vehicle picture, places the vehicle and
        // refills its bar and cannon shells. Kinds 16 and up are bosses, which only load their
        // picture and mark the stage as having a boss.
        for (int i = 0; i < camera.spriteCount; i++) {
            Sprite2 object = camera.sprites[i];
            if (object.kind == 15) {
                loadImage(21, 13);
                vehicle.reset(1, object.x, object.y);
                stage.barValue = stage.barMax;
                stage.cannons = stage.ammoLimits[7];
            } else if (object.kind >= 16) {
                loadImage(22, 14);
                bossState = 0;
            }
        }
        music = "/m" + stage.world + ".mid";
        MusicPlayer.play(music, true);
    }

    final void update() {
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        // Input lock follows the control flag as it stood at the end of the last tick.
        stageControl.inputLocked = stageControl.hasControl;
        camera.scrollLimit = stage.limits[stage.mode];
        int bits = keyBits();
        int delta = player.update(bits) + vehicle.update(bits);
        // Rightmost camera x in 8.8: the map width in 16 px tiles minus the 272 px view. A
        // 100-tile map gives (1600 - 272) << 8 = 339968, and larger deltas are clipped to reach
        // exactly this.
        int end = (camera.width * 16 - 272) << 8;
        if (camera.pixelX + delta > end) {
            delta = end - camera.pixelX;
        }
        camera.scroll(delta);
        spawnObjects();
        for (int i = 0; i < 20; i++) {
            if (enemies[i].action >= 0) {
                enemies[i].update(camera.pixelX);
            }
        }
        for (int i = 0; i < 4; i++) {
            if (bosses[i].state != 0) {
                updateBoss(bosses[i]);
            }
        }
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < slotSets[k].length; i++) {
                updateSlot(slotSets[k][i]);
            }
        }
        // Deferred spawns run after all enemies have updated, newest first, each placed at its
        // requested point with side 2.
        while (chainedCount > 0) {
            int[] next = chained[--chainedCount];
            spawn(next[2], next[0] << 8, next[1] << 8, 2);
        }
        // Past a zone end, the zone timer counts down first; the zone then resets only once no
        // enemy is active and no boss is live.
        if (camera.zoneEnd >= 0 && camera.pixelX >= camera.zoneEnd) {
            if (camera.zoneTimer > 0) {
                camera.zoneTimer--;
            } else if (activeCount == 0 && activeBoss < 0) {
                camera.resetZone();
            }
        }
        // deathTimer counts down only while the player is dead; at zero the player respawns,
        // unless nextAction is 0, in which case the continue offer is shown instead.
        if (player.dead == 1 && player.deathTimer > 0 && --player.deathTimer == 0) {
            if (nextAction == 0) {
                nextAction = -1;
                offerContinue();
            } else {
                player.respawn();
            }
        }
        // Stage clear: a boss stage clears once the placed boss is gone, and a boss-less stage
        // clears once the camera reaches end. While a boss is still unplaced (bossState 0) the
        // stage never clears, and on clear input is locked for a 40-tick countdown.
        if (nextAction < 0 && player.dead == 0 && (bossState == 1 ? activeBoss < 0 : bossState < 0 && camera.pixelX >= end)) {
            stageControl.hasControl = 1;
            setNextAction(1, 40);
        }
        if (nextAction == 1 && --nextTimer <= 0) {
            nextAction = -1;
            // advance returning 0 ends the game with splash state 2; any other result loads the
            // next stage.
            if (stage.advance() == 0) {
                stopMusic();
                SplashScreen.setScreenState(2);
            } else {
                startStage();
            }
        }
        // Background music restarts 8 ticks after a sound effect (see playSound), or whenever the
        // player is no longer asked to play it; a null music from stopMusic disables both.
        if (music != null && (effectTicks > 0 && --effectTicks == 0 || !MusicPlayer.isPlayRequested())) {
            MusicPlayer.play(music, true);
        }
    }

    private static int held(int keys, int bit) {
        // A key pressed and released between two ticks still counts as held for that tick.
        return Input.isDown(keys) || Input.wasPressed(keys) ? bit : 0;
    }

    private static int pressed(int keys, int bit) {
        return Input.wasPressed(keys) ? bit : 0;
    }

    /** The game bits of Player2 and Hero from the keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 jump, 64 grenade, 128 fire up, 0x100 out, 0x200 charge. */
    private int keyBits() {
        if (Input.wasPressed(FIRE_KEYS)) {
            fireHeld = 1;
        } else if (!Input.isDown(FIRE_KEYS)) {
            fireHeld = 0;
        }
        return held(4 | 256, 1) | held(8 | 16384, 2) | held(16 | 1024, 4) | held(32 | 4096, 8) | fireHeld << 4
                | pressed(128, 32) | pressed(512, 64) | pressed(8192, 128) | pressed(65536, 0x100) | pressed(262144, 0x200);
    }

    /** Map objects whose x enters the view become enemies, or the boss. */
    private void spawnObjects() {
        // Right edge of the view in pixels; the camera x is 8.8, so it is shifted down before
        // adding the 240 px width.
        int right = (camera.pixelX >> 8) + 240;
        for (int i = 0; i < camera.spriteCount; i++) {
            Sprite2 object = camera.sprites[i];
            // Skipped objects are those already spawned, still beyond the view, the vehicle, or
            // those whose low flag bits are 3, which spawn only through spawnEnemy.
            if (object.state != 0 || object.x > right || object.kind == 15 || (object.flags & 3) == 3) {
                continue;
            }
            if (object.kind >= 16) {
                object.state = placeBoss(object);
            } else if (spawn(i, (object.flags & 3) == 2 ? object.x << 8 : camera.pixelX, object.y << 8, object.flags & 3)) {
                object.state = 1;
            }
        }
    }

    /**
     * Uses the first actor whose action is negative, meaning free, and counts it as active;
     * returns false when all 20 are busy.
     */
    private boolean spawn(int index, int x, int y, int side) {
        Sprite2 object = camera.sprites[index];
        for (int i = 0; i < 20; i++) {
            if (enemies[i].action < 0) {
                enemies[i].spawn(index, object.kind, object.value, side, x, y, 1, object.frames, object.frameCount);
                activeCount++;
                return true;
            }
        }
        return false;
    }

    /** Spawns map object index at (x, y) px once this tick's enemies are done (the releasing one may still be in its slot). */
    void spawnEnemy(int x, int y, int index) {
        // Called while enemies update, so the spawn is queued and run at the end of update;
        // requests beyond 20 per tick or with a bad index are dropped.
        if (index >= 0 && index < camera.spriteCount && chainedCount < 20) {
            chained[chainedCount++] = new int[] {x, y, index};
        }
    }

    /**
     * Returns the object's new state: 1 when a free boss took it, 0 to retry next tick. Boss kind
     * is the object kind minus 16, and health comes from the stage's slot level 14.
     */
    private int placeBoss(Sprite2 object) {
        for (int i = 0; i < 4; i++) {
            CharacterState boss = bosses[i];
            if (boss.state == 0) {
                boss.kind = object.kind - 16;
                boss.posX = object.x;
                boss.posY = object.y;
                boss.health = stage.slotLevels[14];
                boss.pendingSpawn = object.value - 1;
                boss.effectId = object.kind;
                boss.drawn = 0;
                boss.idleTimer = 0;
                boss.setState(1);
                activeBoss = i;
                bossState = 1;
                return 1;
            }
        }
        return 0;
    }

    /** The boss moves (1, 3, 6, 7), attacks (4), drops soldiers (5) and dies (2, 9, 10 to 12). */
    private void updateBoss(CharacterState boss) {
        boss.subTimer++;
        boss.frameTick++;
        // Input stays locked while idleTimer, zeroed in placeBoss, is below 30 after its
        // increment.
        stageControl.hasControl = ++boss.idleTimer < 30 ? 1 : 0;
        switch (boss.state) {
            case 1:
            case 3:
            case 6:
            case 7:
                // State 6 stands still; states 1, 3 and 7 walk 1 px per tick in the facing
                // direction.
                if (boss.state != 6) {
                    boss.posX += boss.facing == 0 ? -1 : 1;
                }
                if (boss.subTimer >= (boss.state == 3 ? 40 : 20)) {
                    // Movement cycles 1 to 4 to 5 to 3 to 6 to 7 and back to 1. Each step comes
                    // once subTimer reaches 20, or 40 in state 3, and 30 or 20 in the attack and
                    // drop states below.
                    boss.setState(boss.state == 1 ? 4 : boss.state == 3 ? 6 : boss.state == 6 ? 7 : 1);
                    if (boss.state == 1) {
                        stage.clearFlags();
                    }
                }
                break;
            case 4:
                if (boss.subTimer % 10 == 0) {
                    // Fires a non-falling kind 9 shot every 10 ticks, left (angle 128) or right
                    // (angle 0), at speed 8, from 20 px above the boss.
                    spawnEnemyShot(9, boss.posX << 8, boss.posY - 20 << 8, boss.facing == 0 ? 128 : 0, 8, 0, 0);
                }
                if (boss.subTimer >= 30) {
                    boss.setState(5);
                }
                break;
            case 5:
                if (boss.subTimer >= 20) {
                    boss.setState(3);
                }
                break;
            case 2:
            case 9:
                if (boss.subTimer % 6 == 0) {
                    spawnBurst(boss.posX, boss.posY - 20, 1, 1);
                }
                if (boss.subTimer >= 30) {
                    // Dying runs state 2, then 9, then 10, 11 or 12 by kind mod 3, with explosions
                    // every 6 ticks. The final state frees the boss after 20 ticks and clears
                    // activeBoss, which is what lets the stage clear.
                    boss.setState(boss.state == 2 ? 9 : 10 + boss.kind % 3);
                }
                break;
            default:
                if (boss.subTimer >= 20) {
                    boss.applyDamage(0, 10000);
                    boss.setState(0);
                    activeBoss = -1;
                }
                break;
        }
        // Death is checked only in states 3 to 7, so entry state 1 and the dying states are never
        // interrupted.
        if (boss.health <= 0 && boss.state >= 3 && boss.state <= 7) {
            boss.setState(2);
        }
    }

    private Slot free(Slot[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state == 0) {
                return slots[i];
            }
        }
        return null;
    }

    /** A player's shot: 0..5 bosses by weapon, 6 grenade or bomb, 7 cannon shell, 20 vehicle gun; x is screen-relative. */
    int spawnShot(int kind, int x, int y, int angle, int power) {
        for (int i = 0; i < 16; i++) {
            Slot s = shots[i];
            if (s.state == 0) {
                s.state = 1;
                s.index = kind;
                s.speed = power;
                s.frame = 0;
                s.startX = x + camera.pixelX;
                s.startY = y;
                s.values[0] = 0;
                if (kind == 6) {
                    // In vehicle mode a grenade is a dropped bomb with no starting speed;
                    // otherwise it is thrown 3 px/tick forward and 6 px/tick up, with gravity 160
                    // per tick.
                    s.endX = stage.mode == 1 ? 0 : player.facing == 1 ? 768 : -768;
                    s.endY = stage.mode == 1 ? 0 : -1536;
                    s.values[0] = 160;
                } else if (kind == 7) {
                    // A shell flies 6 px/tick right and 1 px/tick up, with gravity 48.
                    s.endX = 1536;
                    s.endY = -256;
                    s.values[0] = 48;
                } else {
                    // Straight shots move 8 px/tick along the angle: angle 0 gives endX = 256 << 3
                    // = 2048 and endY = 0, and angle 64 gives endY = -2048, upward.
                    s.endX = sines[(angle + 64) & 255] << 3;
                    s.endY = -sines[angle & 255] << 3;
                }
                return i;
            }
        }
        return -1;
    }

    /** An enemy's shot or bomb, moving by angle and speed; thrown and dropped ones fall. */
    void spawnEnemyShot(int kind, int x, int y, int angle, int speed, int a6, int a7) {
        Slot s = free(hostile);
        if (s != null) {
            s.state = 2;
            s.index = kind;
            s.frame = 0;
            s.startX = x;
            s.startY = y;
            // Velocity is sine times speed over 2 in 8.8: angle 128 at speed 8 gives endX = -256 *
            // 8 >> 1 = -1024, 4 px/tick left.
            s.endX = sines[(angle + 64) & 255] * speed >> 1;
            s.endY = -sines[angle & 255] * speed >> 1;
            // Kinds 9 and 13 fly straight; every other kind falls with gravity 96.
            s.values[0] = kind == 9 || kind == 13 ? 0 : 96;
        }
    }

    private void blast(int x, int y, int w, int h, int count) {
        for (int n = 0; n < count; n++) {
            Slot s = free(blasts);
            if (s == null) {
                return;
            }
            s.state = 3;
            // Explosions are scattered within a w by h box centred on the point and stored in
            // whole pixels, not 8.8.
            s.startX = x + Math.abs(random.nextInt()) % (w + 1) - w / 2;
            s.startY = y + Math.abs(random.nextInt()) % (h + 1) - h / 2;
            // The negative start frame delays each later explosion by 2 ticks; drawSlot skips
            // negative frames, so each still shows for 10 ticks once its frame reaches 0.
            s.frame = -2 * n;
            s.count = 10;
        }
    }

    void spawnCluster(int kind, int x, int y, int w, int h, int count) {
        blast(x, y, w, h, count);
    }

    void spawnScatter(int x, int y, int w, int h, int count) {
        blast(x, y, w, h, count);
    }

    void spawnBurst(int x, int y, int columns, int rows) {
        // One explosion per 16 px cell: 1 by 1 gives a 16x16 area with one explosion.
        blast(x, y, columns << 4, rows << 4, columns * rows);
    }

    private void updateSlot(Slot s) {
        if (s.state == 0) {
            return;
        }
        s.frame++;
        if (s.state == 3) {
            if (s.frame >= s.count) {
                s.state = 0;
            }
            return;
        }
        // Moves by the velocity, then adds gravity to the vertical speed, so the fall applies from
        // the next tick.
        s.startX += s.endX;
        s.startY += s.endY;
        s.endY += s.values[0];
        int x = s.startX >> 8;
        int y = s.startY >> 8;
        int tile = camera.getTileAt(x >> 2, y >> 2);
        // Tiles 20 to 39 always stop projectiles; tiles 40 and up stop them only while a boss is
        // live.
        boolean solid = tile >= 20 && (tile < 40 || activeBoss >= 0);
        int screenX = x - (camera.pixelX >> 8);
        // A 4x4 box centred on the projectile, reused as the hit test box.
        point[0] = x - 2;
        point[1] = y - 2;
        point[2] = 4;
        point[3] = 4;
        // Projectiles vanish without bursting once more than 16 px outside the view sideways, or
        // outside the vertical range.
        if (screenX < -16 || screenX > 256 || y < -64 || y > 240) {
            endShot(s, false);
        } else if (s.state == 2) {
            // Hostile shots hit the player on foot and the vehicle's frame box in vehicle mode;
            // only falling ones (nonzero gravity) burst.
            if (stage.mode == 0 && rectsOverlap(point, player.getHitbox()) == 1) {
                player.die();
                endShot(s, s.values[0] != 0);
            } else if (stage.mode == 1 && rectsOverlap(point, vehicle.getFrameBox()) == 1) {
                vehicle.loseLife();
                endShot(s, s.values[0] != 0);
            } else if (solid) {
                endShot(s, s.values[0] != 0);
            }
        } else if (solid) {
            // A player's shot hitting a solid tile bursts only if it is a grenade or shell.
            endShot(s, s.index == 6 || s.index == 7);
        } else {
            for (int i = 0; i < 20; i++) {
                Actor2 enemy = enemies[i];
                if (enemy.action >= 0 && enemy.dead == 0 && rectsOverlap(point, enemy.getHitbox()) == 1) {
                    // Grenades and shells do no direct damage; their damage comes from the burst
                    // area in endShot.
                    if (s.index != 6 && s.index != 7) {
                        hurt(enemy, s.speed, 1);
                    }
                    endShot(s, true);
                    return;
                }
            }
            for (int i = 0; i < 4; i++) {
                CharacterState boss = bosses[i];
                // A boss takes hits only after paint has drawn it once.
                if (boss.state != 0 && boss.health > 0 && boss.drawn != 0 && rectsOverlap(point, boss.getHitBox()) == 1) {
                    if (s.index != 6 && s.index != 7) {
                        boss.applyDamage(s.speed, 10);
                    }
                    endShot(s, true);
                    return;
                }
            }
        }
    }

    private void hurt(Actor2 enemy, int damage, int cause) {
        enemy.takeDamage(damage, cause);
        if (enemy.dead == 1) {
            // Each kill adds 100 points.
            stage.addScore(100);
        }
    }

    /** Ends a shot; grenades, shells and bombs burst and hurt what is near. */
    private void endShot(Slot s, boolean burst) {
        int x = s.startX >> 8;
        int y = s.startY >> 8;
        if (burst) {
            // Grenades, shells and falling enemy bombs burst into 4 explosions; other shots into
            // 1.
            blast(x, y, 8, 8, s.index == 6 || s.index == 7 || s.state == 2 && s.values[0] != 0 ? 4 : 1);
        }
        if (burst && s.values[0] != 0) {
            // Explosives hurt everything inside a 48x48 box centred on the impact.
            point[0] = x - 24;
            point[1] = y - 24;
            point[2] = 48;
            point[3] = 48;
            // An enemy bomb can kill the player only on foot; a player's explosive hurts every
            // live enemy and boss in the box.
            if (s.state == 2) {
                if (stage.mode == 0 && rectsOverlap(point, player.getHitbox()) == 1) {
                    player.die();
                }
            } else {
                for (int i = 0; i < 20; i++) {
                    if (enemies[i].action >= 0 && enemies[i].dead == 0 && rectsOverlap(point, enemies[i].getHitbox()) == 1) {
                        hurt(enemies[i], s.speed, 0);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (bosses[i].state != 0 && bosses[i].health > 0 && rectsOverlap(point, bosses[i].getHitBox()) == 1) {
                        bosses[i].applyDamage(s.speed, 10);
                    }
                }
            }
        }
        // These counters must be released before state is cleared, because they test the state to
        // know the slot held a player's grenade or shell.
        if (s.state == 1 && s.index == 6) {
            stage.grenadesInFlight--;
        }
        if (s.state == 1 && s.index == 7) {
            vehicle.shellInFlight = 0;
        }
        s.state = 0;
    }

    private void offerContinue() {
        // A paid continue respawns the player in place and moves the stage on through nextLevel;
        // refusal, failure or a finished stage ends the game with splash state 2.
        if (stage.finished == 0 && PaymentCanvas.showAndWait(CONTINUE, new PaymentCanvas(CONTINUE))) {
            player.respawn();
            stage.nextLevel();
            music = "/m" + stage.world + ".mid";
        } else {
            SplashScreen.setScreenState(2);
        }
        // Clears input so keys used in the payment screen do not act in the game.
        Input.clear();
    }

    final void setNextAction(int action, int ticks) {
        nextAction = action;
        nextTimer = ticks;
    }

    final void paint(PaintContext ctx) {
        ctx.setColor(0);
        ctx.fillRect(0, 0, ctx.getWidth(), ctx.getHeight());
        // While shaking, the view alternates between 2 px left and 2 px right each tick.
        ctx.translate(shakeTicks > 0 ? (shakeTicks & 1) * 4 - 2 : 0, VIEW_Y);
        ctx.setClip(0, 24, 240, 200);
        // The background wraps every 272 px; the double modulo keeps left non-negative. A scroll
        // sum of -10 gives left 262 and width 10, so the second draw fills the remaining 230 px
        // from x 10.
        int left = ((camera.scrollOffset + (camera.pixelOffset >> 8)) % 272 + 272) % 272;
        int width = 272 - left < 240 ? 272 - left : 240;
        drawScaledSprite(ctx, camera.background, left, 0, width, 200, 0, 0, 24, 20);
        if (width < 240) {
            drawScaledSprite(ctx, camera.background, 0, 0, 240 - width, 200, 0, width, 24, 20);
        }
        for (int i = 0; i < 20; i++) {
            if (enemies[i].action >= 0) {
                enemies[i].draw(ctx, camera.pixelX);
            }
        }
        for (int i = 0; i < 4; i++) {
            CharacterState boss = bosses[i];
            if (boss.state != 0) {
                // Marks the boss as drawn, which enables shot hits in updateSlot.
                boss.drawn = 1;
                int[] box = boss.getHitBox();
                // A dead boss blinks, shown two ticks and hidden two ticks by bit 1 of frameTick.
                if (boss.health > 0 || (boss.frameTick & 2) == 0) {
                    drawScaledSprite(ctx, images[22], 0, 0, box[2], box[3], boss.facing == 1 ? 2 : 0, box[0] - (camera.pixelX >> 8), box[1], 20);
                }
            }
        }
        if (vehicle.state != 0 && (vehicle.cooldown & 2) == 0) {
            vehicle.frameStep = 1;
            // The body frame comes from the current animation row, and the gun is placed at the
            // body's gun point plus the gun frame offset for its heading.
            byte[] body = vehicleFrames[vehicleAnimations[vehicle.animation][vehicle.frame]];
            byte[] gun = gunFrames[vehicle.heading];
            int x = vehicle.x - camera.pixelX >> 8;
            int y = vehicle.y >> 8;
            drawScaledSprite(ctx, images[21], body[0], body[1], body[2], body[3], 0, x + body[4], y + body[5], 20);
            drawScaledSprite(ctx, images[21], gun[0], gun[1], gun[2], gun[3], 0, x + body[7] + gun[4], y + body[8] + gun[5], 20);
        }
        player.render(ctx);
        // Slots are drawn above the player, explosions first, then player shots, then hostile
        // shots.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < slotSets[k].length; i++) {
                drawSlot(ctx, slotSets[k][i]);
            }
        }
        ctx.translate(0, 0);
        ctx.setClip(0, 0, ctx.getWidth(), ctx.getHeight());
        ctx.translate(40, 0);
        // The HUD is drawn with the clip reset to the whole screen.
        stage.drawHud(ctx);
        ctx.translate(0, 0);
    }

    private void drawSlot(PaintContext ctx, Slot s) {
        if (s.state == 0 || s.frame < 0) {
            return;
        }
        // Explosions hold whole pixels; projectiles hold 8.8 values.
        int x = s.state == 3 ? s.startX : s.startX >> 8;
        int y = s.state == 3 ? s.startY : s.startY >> 8;
        // Explosions grow one pixel a tick from radius 2; falling projectiles use radius 3 and
        // others radius 1.
        int r = s.state == 3 ? 2 + s.frame : s.values[0] != 0 ? 3 : 1;
        // Explosions flicker between two oranges; player shots are yellow and enemy shots red.
        ctx.setColor(s.state == 3 ? ((s.frame & 1) == 0 ? 0xFFA000 : 0xFFF060) : s.state == 1 ? 0xFFFF00 : 0xFF3030);
        fillScaledRect(ctx, x - (camera.pixelX >> 8) - r, y - r, r << 1, r << 1);
    }

    static void loadImage(int slot, int resource) {
        images[slot] = null;
        // A negative resource just empties the slot; a failed load is printed and leaves the slot
        // null.
        if (resource >= 0) {
            try {
                images[slot] = Sprite.load("/" + resource + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void loadWorldImage(int mapX, int slot, int variant) {
        try {
            // The path joins both numbers as digits: mapX 1 and variant 2 give "/w12.png".
            images[slot] = Sprite.load("/w" + mapX + variant + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadSceneImage(int slot, int resource) {
        loadImage(slot, resource);
    }

    static int rectsOverlap(int[] a, int[] b) {
        // Boxes are {x, y, w, h}; the comparisons are strict, so boxes that only touch edges do
        // not overlap.
        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
            return 1;
        }
        return 0;
    }

    /** Direction of (dx, dy) in 1/256 turns, 0 right, 64 up. */
    static int computeAngle(int dx, int dy) {
        // Brute-force search over all 256 angles for the unit vector with the largest dot product
        // with (dx, -dy). (0, -10) gives 64, ties keep the lowest angle, and (0, 0) gives 0.
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            int dot = dx * sines[a + 64] - dy * sines[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    static void shakeView() {
        shakeTicks = shakeLength;
    }

    void playSound(int id, int arg) {
        // Effects go through the same player as the music, so update replays the music 8 ticks
        // later.
        MusicPlayer.play("/s" + id + ".mid", false);
        effectTicks = 8;
    }

    void stopMusic() {
        // A null music stops update from restarting the background track.
        music = null;
        MusicPlayer.stop();
    }

    /** Ends the held fire of the moment (and with it the vehicle gun's burst). */
    void releaseFire() {
        fireHeld = 0;
    }

    void drawScaledSprite(PaintContext ctx, Sprite img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        ctx.drawSpriteFlipped(img, sx, sy, sw, sh, transform, x, y, anchor);
    }

    void drawTextPrimary(PaintContext ctx, String s, int x, int y, int anchor) {
        ctx.setFont(primaryFont);
        ctx.setColor(0xFFFFFF);
        ctx.drawText(s, x, y, anchor);
    }

    void drawTextSecondary(PaintContext ctx, String s, int x, int y, int anchor) {
        ctx.setFont(secondaryFont);
        ctx.setColor(0xFFD040);
        ctx.drawText(s, x, y, anchor);
    }

    void fillScaledRect(PaintContext ctx, int x, int y, int w, int h) {
        ctx.fillRect(x, y, w, h);
    }

    int getScaledWidth(PaintContext ctx) {
        return 9;
    }

    int toWorld(int v) {
        return v;
    }

    void placeAt(PaintContext ctx, int x, int y) {
        ctx.translate(x, y);
    }

    OffscreenImage createBackground(int w, int h) {
        return new OffscreenImage(w, h);
    }
}

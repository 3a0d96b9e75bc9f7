/*
 * Keeps one play session's progress (stage, step, lives, countdown, score, ammo) together with
 * fixed lookup tables indexed by world, phase, modeIndex, slot and powerLevel. reset() loads the
 * session fields from those tables, and advance() moves step and stage and then recomputes world
 * and phase, which getSpawn() and getDamage() use as indices. nextLevel() counts the countdown
 * down and refills lives and ammo. drawHud() reads these fields plus the host's images, fonts and
 * vehicle, and restores the host fonts when done. The getTarget methods choose player or vehicle
 * coordinates by mode.
 */
package unnamed;

/**
 * {@code StageState} 维护关卡进度、生命、分数、弹药等会话数据，并保存若干配置表。
 *
 * <p>提供 {@link #advance()} 推进关卡、{@link #nextLevel()} 推进内部流程、
 * {@link #drawHud(PaintContext)} 绘制 HUD、{@link #addScore(int)} 加分封顶等方法。</p>
 */
final class StageState {
    private byte[] initialLives;       // 按 modeIndex 的初始生命数。
    private byte[] initialCountdown;   // 按 modeIndex 的初始倒计时，nextLevel() 中递减。
    private short[][] spawnTable;      // [world][phase] 查表，由 getSpawn() 返回。
    int[] slotLevels;                  // 长度 15，由 setSlot() 写入 level << 8。
    private byte[][] slotBonus;        // [modeIndex][slot] 的等级加成，setSlot() 使用。
    private byte[][] costTable;        // 长度 15，getCost() 只读取每项的索引 0。
    private byte[][] rateTable;        // [slot][modeIndex]，getRate() 使用。
    final int[] sizes;
    final int[] limits;

    private short[][][] damageTable;   // [world][modeIndex][0]，getDamage() 使用。
    final short[] weaponDamage;

    final byte[][][] animations;
    final short[][] offsets;
    final short[] ammoLimits;             // 索引 6 为默认 bombs，索引 7 为默认 cannons；nextLevel() 按 powerLevel 取 ammo。
    final short[] delays;

    /** 按 powerLevel 取值，由 {@link #getReloadTime()} 返回。 */
    private int[] reloadTimes;
    final short[] bonusValues;
    final String[] labels;             // 引用 GameConfig.labels。

    private int stage;                 // 当前整体关卡号。
    private int prevStage;             // advance() 前的 stage。
    private int step;                  // 当前 world 内的 step 索引。
    private int modeIndex;             // 选择 initialLives/initialCountdown 等的索引。
    int world;                        // world = stage / 10。
    int phase;                        // phase = step：用于 spawnTable 查表。
    int walkInX;
    int lives;                        // 当前生命数，HUD 显示。
    int startLives;                   // reset/nextLevel 时恢复的生命数。
    int barValue;                     // 非 0 模式下 HUD 进度条的当前值。
    int barMax;                     // HUD 进度条的最大值。
    int mode;                         // 0 = 默认模式；非 0 时 HUD 显示进度条。
    int finished;                     // countdown 归零时置 1。
    int countdown;                    // 当前倒计时。
    int startCountdown;             // 初始倒计时（initialCountdown[modeIndex]）。
    int gameOver;                     // 生命用完时置 1，reset/nextLevel 时清零。
    int powerLevel;                        // 武器等级（0 时 HUD 显示“无限”）。
    int ammo;                            // 当前剩余弹药。
    int bombs;                         // 当前剩余榴弹数。
    int score;                     // 总分，累加后封顶 99999999。
    int cannons;                         // 炮弹数（HUD 显示）。
    int special;                   // mode == 1 时为 1（见 updateSpecial()）。
    int grenadesInFlight;                       // reset 时清零。
    int flagCount;                      // clearFlags() 时清零。

    int[] flags;

    final GameScreen host;

    StageState(GameScreen gameScreen) {
        this.host = gameScreen;

        // Three entries, so modeIndex must be 0 to 2; slotBonus rows, rateTable columns and the
        // middle index of damageTable use the same range.
        this.initialLives = new byte[]{3, 3, 3};

        this.initialCountdown = new byte[]{3, 2, 1};

        // Three worlds by four phases, so getSpawn() needs stage below 30 and phase 0 to 3;
        // advance() starting from stage 0 never leaves that range.
        this.spawnTable = new short[][]{
                {195, 195, 195, 191},
                {195, 195, 195, 91},
                {203, 203, 203, 191}
        };

        this.slotLevels = new int[15];

        this.slotBonus = new byte[3][];
        // Added to positive levels in setSlot(); row 0 lowers levels, row 1 leaves them as they
        // are, and row 2 raises them.
        this.slotBonus[0] = new byte[]{0, 0, 0, 0, 0, 0, -3, -3, 0, -15, -20, -15, -20, -2, -2};
        this.slotBonus[1] = new byte[15];
        this.slotBonus[2] = new byte[]{0, 0, 0, 0, 0, 0, 2, 2, 0, 6, 6, 6, 6, 1, 2};

        // Each entry holds a single byte, 0 or 1, which getCost() returns.
        this.costTable = new byte[][]{
                new byte[1], new byte[1], new byte[1], new byte[1],
                new byte[1], new byte[1], new byte[]{1}, new byte[]{1},
                new byte[1], new byte[]{1}, new byte[]{1}, new byte[]{1},
                new byte[1], new byte[]{1}, new byte[1]
        };

        // Five rows, so getRate() accepts slots 0 to 4 only; row 0 gives 1 << 8 = 256 in every
        // mode.
        this.rateTable = new byte[][]{
                {1, 1, 1},
                {5, 10, 20},
                {5, 10, 20},
                {5, 10, 20},
                {5, 10, 20}
        };

        this.sizes = new int[]{0, 4096, 4096};

        this.limits = new int[]{0x4000, 0x7800, 0x7800};

        this.damageTable = new short[][][]{
                {{160}, {200}, {240}},
                {{120}, {170}, {220}},
                {{200}, {240}, {280}}
        };

        this.weaponDamage = new short[]{256, 256, 2560, 3840, 512, 384, 1536, 768, 128, 1280, 3840};

        this.animations = new byte[3][][];
        this.animations[0] = new byte[][]{
                {0, 1, 2, -1, -1, 3},
                {0, 1, 2, -1, -1, 3},
                {0, 1, 2, -1, -1, 3},
                {4, 5, -1, -1, -1, 6}
        };
        this.animations[1] = new byte[][]{
                {0, 1, 2, -1, -1, 3},
                {0, 1, 2, -1, -1, 3},
                {0, 1, 2, -1, -1, 3},
                {4, 5, -1, -1, -1, -1}
        };
        this.animations[2] = new byte[][]{
                {0, -1, 1, -1, -1, 2},
                {0, -1, 1, -1, -1, 2},
                {0, -1, 1, -1, -1, 2},
                {3, 4, -1, -1, -1, -1}
        };

        this.offsets = new short[][]{
                {192, 192, 192, 224},
                {192, 192, 192, 224},
                {192, 192, 192, 224}
        };

        // Indices 1 to 5 are read by powerLevel and indices 6 and 7 supply the default bombs and
        // cannons.
        this.ammoLimits = new short[]{0, 200, 30, 30, 30, 200, 10, 10};

        this.delays = new short[]{0, 500, 100, 100, 100, 500, 99, 99};

        // Six entries, so powerLevel must stay within 0 to 5 for getReloadTime().
        this.reloadTimes = new int[]{0, 0, 5, 8, 8, 0};

        this.bonusValues = new short[]{1, 2, 3, 4, 5, 10, 0, 0, 500, 10000, 10, 1000, 1500, 10000, 3000, 15000, 30000, 500, 25000, 50, 200, 1000, 5000, 10000, 15000, 30000};

        this.labels = GameConfig.labels;

        this.flags = new int[30];


        // Runs last because reset() reads initialLives, initialCountdown, ammoLimits and the flags
        // array built above.
        reset(0, 0, 0);
    }

    /**
     * 重置到指定 stageIndex、stepIndex、modeIndex 的初始状态。
     */
    final void reset(int stageIndex, int stepIndex, int modeIndex) {
        this.stage = stageIndex;
        // -1 means advance() has not been called since this reset.
        this.prevStage = -1;
        this.step = stepIndex;
        this.modeIndex = modeIndex;

        // Integer division, so stages 10 to 19 all fall in world 1.
        this.world = this.stage / 10;
        this.phase = this.step;

        this.startLives = this.initialLives[this.modeIndex];
        this.lives = this.startLives;
        this.barMax = 3;
        this.barValue = this.barMax;

        this.mode = 0;
        this.special = 0;
        this.finished = 0;
        this.startCountdown = this.initialCountdown[this.modeIndex];
        this.countdown = this.startCountdown;
        this.gameOver = 0;
        this.score = 0;

        this.powerLevel = 0;
        this.grenadesInFlight = 0;
        // With powerLevel 0 the HUD shows the unlimited label, so this ammo value is not
        // displayed.
        this.ammo = -1;

        this.bombs = this.ammoLimits[6];
        this.cannons = this.ammoLimits[7];
        clearFlags();
    }

    /**
     * 推进 step；stage 为 0 或 10 时满 3 步进入下一 world。
     *
     * @return 1 表示已推进；0 表示已到达最后一步不再推进。
     */
    final int advance() {
        // Saved before any change, so getPrevStage() reports the stage as it was before this call,
        // even when the stage does not move.
        this.prevStage = this.stage;
        this.step++;

        // Stages 0 and 10 have three steps and then move on: stage 0 at step 2 becomes stage 10,
        // step 0, world 1, phase 0. Any other stage has four steps and no next world.
        switch (this.stage) {
            case 10:
                if (this.step >= 3) {
                    this.stage += 10;
                    this.step = 0;
                }
                break;
            case 0:
                if (this.step >= 3) {
                    this.stage += 10;
                    this.step = 0;
                }
                break;
            default:
                if (this.step >= 4) {
                    // World is not recomputed on this path because the stage has not changed.
                    this.step = 3; // clamp to last step
                    this.phase = this.step;
                    return 0;
                }
        }

        this.world = this.stage / 10;
        this.phase = this.step;
        return 1;
    }

    final void clearFlags() {
        this.flagCount = 0;
        // Clears all 30 entries, which is the full length of flags.
        for (int i = 0; i < 30; i++) {
            this.flags[i] = 0;
        }
    }

    final int getStage() {
        return this.stage;
    }

    final int getPrevStage() {
        return this.prevStage;
    }

    final int getStep() {
        return this.step;
    }

    final int getSpawn() {
        return this.spawnTable[this.world][this.phase];
    }

    final void setSlot(int slot, int level) {
        // Zero and negative levels are stored without the bonus. A positive level that the bonus
        // drives to zero or below becomes 1. For example, modeIndex 0, slot 9, level 10 gives 10 -
        // 15 = -5, which becomes 1 and is stored as 256.
        if (level > 0 && (level += this.slotBonus[this.modeIndex][slot]) <= 0) {
            level = 1;
        }
        this.slotLevels[slot] = level << 8;
    }

    final int getCost(int slot, int level) {
        return this.costTable[slot][0];
    }

    final int getRate(int slot) {
        // For example, slot 2 in modeIndex 1 gives 10 << 8 = 2560.
        return this.rateTable[slot][this.modeIndex] << 8;
    }

    /**
     * For example, world 1 and modeIndex 2 give 220 << 8 = 56320.
     */
    final int getDamage(int slot) {
        // 使用 damageTable[world][modeIndex][0]，并通过 <<8 进入 Q8.8 的运算体系。
        return this.damageTable[this.world][this.modeIndex][0] << 8;
    }

    /**
     * 推进“关卡内流程”：倒计时减 1（归零时 finished 置 1）、加 1 分，
     * 并恢复生命、武器等级、弹药与榴弹。
     */
    final void nextLevel() {
        // With a starting countdown of 3, the third call sets finished. Later calls keep
        // decrementing below zero, and finished stays 1 until reset().
        this.countdown--;
        if (this.countdown <= 0) {
            this.finished = 1;
        }
        addScore(1);
        clearFlags();

        this.lives = this.startLives;
        // Power level 1 refills ammo to ammoLimits[1] = 200. Cannons are not refilled here.
        this.powerLevel = 1;
        this.ammo = this.ammoLimits[this.powerLevel];
        this.bombs = this.ammoLimits[6];
        this.gameOver = 0;
    }

    final int getReloadTime() {
        return this.reloadTimes[this.powerLevel];
    }

    /**
     * 绘制 HUD：生命/关卡/得分/弹药/榴弹或炮弹等。
     *
     * @param canvas 绘制上下文
     */
    final void drawHud(PaintContext canvas) {
        int margin = 0;
        // Two thirds of the screen width; every background piece and label is placed relative to
        // its centre, hudWidth / 2.
        int hudWidth = (GameConfig.screenWidth << 1) / 3;

        host.primaryFont = 3;
        host.secondaryFont = 4;
        canvas.setDrawMode(0);

        int halfHudWidth = host.getScaledWidth(canvas);
        // Background height. Example: a start of 50 leaves 38 after the 12-pixel top, then three
        // 8-pixel middle strips bring it to 14 and rowY to 36. The 16-pixel bottom then ends at
        // bottom = 52.
        int remainingHeight = (halfHudWidth << 1) + 18;
        int rowY = 0;

        // HUD 背景：顶部一段，中间按 8 像素重复，底部一段。
        host.drawScaledSprite(canvas, GameScreen.images[3], 0, 0, 236, 12, 0, hudWidth / 2, 0, 17);
        remainingHeight -= 12;
        rowY += 12;
        while (remainingHeight > 16) {
            host.drawScaledSprite(canvas, GameScreen.images[3], 0, 12, 236, 8, 0, hudWidth / 2, rowY, 17);
            remainingHeight -= 8;
            rowY += 8;
        }
        host.drawScaledSprite(canvas, GameScreen.images[3], 0, 20, 236, 16, 0, hudWidth / 2, rowY, 17);
        // The two text rows sit at bottom - 16 and bottom - 8, so they follow the height of the
        // background.
        int bottom = rowY + 16;

        // --- HUD 文本 ---
        host.drawTextPrimary(canvas, "命 ", hudWidth / 2 - 118 + 9, bottom - 16, 6);

        // 生命值
        host.drawTextPrimary(canvas, "" + (lives / 10) + (lives % 10), hudWidth / 2 - 118 + 90, bottom - 16, 10);

        host.drawTextPrimary(canvas, "关", hudWidth / 2, 5, 17);
        // Shown 1-based; world 1, phase 2 shows as "2-3".
        host.drawTextPrimary(canvas, "" + (world + 1) + "-" + (phase + 1), hudWidth / 2, bottom - 8, 18);

        host.drawTextSecondary(canvas, "" + score, hudWidth / 2 - 28, 5, 73);

        if (mode == 0) {
            host.drawTextSecondary(canvas, "弹", hudWidth / 2 + 62, 5, 17);

            if (powerLevel == 0) {
                // 武器等级 0：显示“无限”字样
                host.drawTextPrimary(canvas, "无限", hudWidth / 2 + 62, bottom - 8, 18);
            } else {
                // 等级>0：显示武器图标 + 剩余数量
                host.drawScaledSprite(canvas, GameScreen.images[8], (powerLevel - 1) * 14, 0, 14, 12, 0, hudWidth / 2 + 30, 25, 36);
                host.drawTextPrimary(canvas, "" + ammo, hudWidth / 2 + 62, bottom - 8, 18);
            }

            host.drawTextSecondary(canvas, "榴", hudWidth / 2 + 110, 5, 9);
            host.drawTextPrimary(canvas, "" + bombs, hudWidth / 2 + 110, bottom - 8, 10);
        } else {
            // 非 0 模式 HUD：进度条 + 无限弹药 + 炮或榴计数。
            canvas.setColor(16748544);
            if (barValue > 0) {
                // A full bar is 42 wide. With barMax 3 and barValue 2, integer division gives 28.
                host.fillScaledRect(canvas, hudWidth / 2 - 70, bottom - 12, barValue * 42 / barMax, 4);
            }

            host.drawTextSecondary(canvas, "弹", hudWidth / 2 + 62, 5, 17);
            host.drawTextPrimary(canvas, "无限", hudWidth / 2 + 48, bottom - 8, 18);

            // A crouching value of 0 shows the cannon count; any other value shows bombs.
            if (host.vehicle.crouching == 0) {
                host.drawTextSecondary(canvas, "炮", hudWidth / 2 + 110, 5, 9);
                host.drawTextPrimary(canvas, "" + cannons, hudWidth / 2 + 110, bottom - 8, 10);
            } else {
                host.drawTextSecondary(canvas, "榴", hudWidth / 2 + 110, 5, 9);
                host.drawTextPrimary(canvas, "" + bombs, hudWidth / 2 + 110, bottom - 8, 10);
            }
        }

        // Restores the fonts switched at the start of drawHud, so later text uses fonts 1 and 2.
        host.primaryFont = 1;
        host.secondaryFont = 2;
    }

    final void addScore(int value) {
        this.score += value;

        // The score is held at an eight-digit maximum.
        if (this.score > 99999999) {
            this.score = 99999999;
        }
    }

    final void updateSpecial() {
        // Equivalent to setting special to 1 only when mode is 1.
        this.special = 0;
        if (this.mode == 1) {
            this.special = 1;
        }
    }

    final int getTargetX(int layer) {
        if (this.mode == 0) {
            // In mode 0 the player's posX is offset by the camera's pixelX; the vehicle x is
            // returned as it is.
            return host.player.posX + host.camera.pixelX;
        }

        return host.vehicle.x;
    }

    final int getTargetMidY(int layer) {
        if (mode == 0) {
            // The vertical offset is 4096 below posY for the player and 5632 below y for the
            // vehicle.
            return host.player.posY - 4096;
        }
        return host.vehicle.y - 5632;
    }

    final int getTargetY() {
        if (this.mode == 0) {
            return host.player.posY;
        }
        return host.vehicle.y;
    }

    /**
     * Returns modeIndex, the index chosen in reset().
     */
    static int levelOf(StageState stageState) {
        return stageState.modeIndex;
    }

    static int stepOf(StageState stageState) {
        return stageState.step;
    }

    static int stageOf(StageState stageState) {
        return stageState.stage;
    }

    static void setStep(StageState stageState, int step) {
        // Writes step only; phase and world keep their old values until the next advance() or
        // reset().
        stageState.step = step;
    }
}

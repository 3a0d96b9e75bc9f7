/*
 * Runs one reusable enemy slot whose behaviour is chosen by action: 0 walks by script, jumps,
 * attacks close up and shoots; 8 moves level and drops one bomb when the target passes to its
 * other side; 10 turns through nine aim angles and fires along them; 12 chases the target's X and
 * fires timed volleys; 13 walks and harms on contact. spawn folds the spawn kind into an action,
 * copies a script of up to 10 six-value rows and places the actor. After that, update is called
 * each tick with the camera X to run the script and behaviour, move through the 4 pixel tile map
 * with gravity, step the animation and cull the actor. draw renders it and sets drawn, which
 * update needs before it steps animation frames; takeDamage and release end it, release setting
 * action to -1 to free the slot and optionally chaining the next spawn. Positions and speeds are
 * fixed point with 8 fractional bits.
 */
package unnamed;

final class Actor2 {
    /**
     * Behaviour script copied in by spawn: at most 10 rows, each of six values read by loadFrame
     * as type, timer, angle, repeat, ticks and speed; rows past the copied count are zeroed.
     */
    private short[][] script;
    private int frameIndex;
    private int frameCount;
    /**
     * Fields of the current script row, filled by loadFrame; frameTicks and frameRepeat are
     * counted down by update and reloaded from the row, and frameTimer counts down the waits of
     * type 4 rows.
     */
    private int frameType;
    private int prevFrameType;
    private int frameTimer;
    private int frameAngle;
    private int frameTicks;
    private int frameRepeat;
    private int frameSpeed;
    /**
     * Index into the actionFrameMap entry of the current animation state; update advances it by
     * drawn and wraps or holds it at the -1 end marker, and setState puts it back to 0.
     */
    int frameStep;
    /**
     * Set to 1 by draw and cleared only by resetFields, so animation steps begin once the actor
     * has been drawn.
     */
    private int drawn;
    int animState;
    private int prevAnimState;
    /**
     * 1 makes the animation wrap to its first step at the end marker; 0 plays it once and holds
     * the last step.
     */
    private int animDirection;
    /**
     * Set when an animation reaches its end marker and cleared by setState; type 5 rows of action
     * 0 wait on it.
     */
    private int blocked;
    /**
     * Horizontal speed of action 12 in fixed point, kept between -1536 and 1536; its sign and size
     * pick the pose and whether the actor sinks or rises.
     */
    private int chaseSpeed;
    /**
     * How far action 12 has sunk below its start height, in fixed point.
     */
    private int fallDistance;
    /**
     * Volley counters of action 12: ticks before the first shot, shots left in the volley, and
     * ticks between shots; resetCounters reloads all three from the saved values.
     */
    private int fireDelay;
    private int shotsLeft;
    private int fireTimer;
    /**
     * Volley settings recorded by stepAnimation from the current script row of action 12.
     */
    private int savedTicks;
    private int savedRepeat;
    private int savedSpeed;
    /**
     * Aim index, 0 to 8 into GameScreen.aimAngles, that action 10 turns toward one step per tick.
     */
    private int targetHeight;
    private int drawFlags;
    private int ownerIndex;
    /**
     * Behaviour selector; -1 marks a free slot, and spawn folds the spawn kinds into the handled
     * actions.
     */
    int action;
    int phase;
    /**
     * When above 0, release(1) asks the game to spawn another enemy with spawnIndex - 1 at this
     * actor's position, so one spawn can chain several.
     */
    private int spawnIndex;
    /**
     * 1 only for action 10; while 0, running past the last script row sets endFlag.
     */
    int airborne;
    /**
     * Variant of action 0 chosen by the spawn kind: 1 for kind 1, 2 for kind 2, 3 for kind 4, else
     * 0; it picks the attack, the shot type and several poses.
     */
    private int attackKind;
    /**
     * Position in fixed point, pixels << 8; tile coordinates are pixels >> 2.
     */
    int posX;
    private int posY;
    int velX;
    private int velY;
    private int startX;
    private int startY;
    private int spriteSet;
    /**
     * Shared result array of getHitbox, overwritten by each call.
     */
    int[] hitbox;
    private int[] rect;
    private int[] tmpPos;
    /**
     * 1 when the target X is greater than posX, else 0; recomputed at the start of each update.
     */
    private int facingLeft;
    /**
     * facingLeft as it was at spawn; action 8 drops its bomb once facingLeft differs from it.
     */
    private int prevFacing;
    /**
     * Horizontal distance to the target in whole pixels; targetTile and myTile are the tile rows
     * of the target and of the actor.
     */
    private int distToTarget;
    private int targetTile;
    private int playerAirborne;
    /**
     * 1 when the actor is left of the active boss, 0 when right, -1 when level with it or with no
     * boss active.
     */
    private int targetSide;
    /**
     * Ticks before action 0 may pick another attack or shot.
     */
    private int cooldown;
    /**
     * Pending move chosen by the decision block of action 0: 0 attack, 1 shot, 2 jump, 4 and 6
     * walk toward the target, 5 walk away, 7 stand; actionCooldown counts ticks until the next
     * choice.
     */
    private int nextAction;
    private int prevAction;
    private int actionCooldown;
    private int myTile;
    private int attackTimer;
    private int jumpVelocity;
    /**
     * Set when a non-airborne actor's script has run past its last row; from then update releases
     * it once it is off screen.
     */
    private int endFlag;
    /**
     * Wall contact from the last move: -1 none, 0 or 1 for a wall met while moving toward lower or
     * greater X, 2 or 3 for the same when the wall is at least 15 tiles tall.
     */
    private int lastSide;
    /**
     * Set once a wall of 15 or more tiles has been met and kept until respawn; it changes the shot
     * and walk odds.
     */
    private int deepFlag;
    private int shotAngle;
    private int targetSet;
    /**
     * While 1, update steps targetIndex toward targetHeight.
     */
    private int retargetFlag;
    private int targetAngle;
    /**
     * Current aim index into GameScreen.aimAngles, 0 to 8.
     */
    private int targetIndex;
    private int spawnSide;
    /**
     * 1 draws the sprite mirrored with drawFlags 2 and mirrors computePosition offsets; the code
     * sets it to 1 when facing toward greater X.
     */
    private int flipped;
    /**
     * Speed and angle of the walking moves; moveDir 0 gives velocity toward greater X and 128
     * toward lower X, as the approach and retreat code uses them.
     */
    private int moveSpeed;
    private int moveDir;
    private int spareValue;
    private int health;
    private int maxHealth;
    /**
     * Overlay frame counter: cycles 0 to 2 for action 10 and 0 to 1 for action 12, read by draw.
     */
    private int animFrame;
    int dead;
    /**
     * -1 when unused; a finished death animation sets it to 12, update releases the actor when it
     * counts down to 0, and draw blinks it in the last ticks.
     */
    private int removeTimer;
    private int hurtDir;
    private int angleToPlayer;
    private int usesGravity;
    int grounded;
    /**
     * 1 from a jump or walking off an edge until the ground probe lands the actor; script ticks of
     * actions 0 and 13 pause while it is 1.
     */
    private int inAir;
    /**
     * Alternate pose flag of action 0: while set, the script poses use states 6, 7 and 8 instead
     * of 5, 0 and 4; startJump clears it.
     */
    private int holdFlag;
    /**
     * 1 while an attack or shot animation runs; update clears it when a one-shot animation ends,
     * and action 0 skips its script meanwhile.
     */
    private int busy;
    private int spareFlag;
    private int bombDropped;
    /**
     * Built-in script used for spawn kind 14; its first row carries seven values but only the
     * first six are copied.
     */
    private short[][] frameTable;
    final GameScreen game;

    /**
     * Copies one script row into the frame fields, keeping the old type in prevFrameType so
     * stepAnimation can tell a reloaded last row from a new row.
     */
    private int loadFrame(final int index, final int mode) {
        this.prevFrameType = this.frameType;
        this.frameType = this.script[index][0];
        this.frameTimer = this.script[index][1];
        this.frameAngle = this.script[index][2];
        this.frameRepeat = this.script[index][3];
        this.frameTicks = this.script[index][4];
        this.frameSpeed = this.script[index][5];
        return this.frameType;
    }
    
    /**
     * Moves to the next script row and acts on its type for the current action. At the last row
     * the index stays put, so that row is reloaded; a non-airborne actor gets endFlag, and actions
     * 9, 10 and 11 jump back to row 2 to loop.
     */
    private void stepAnimation() {
        if (this.frameIndex + 1 < this.frameCount) {
            ++this.frameIndex;
        }
        else {
            if (this.airborne == 0) {
                this.endFlag = 1;
            }
            if (this.action == 9 || this.action == 10 || this.action == 11) {
                this.frameIndex = 2;
            }
        }
        this.loadFrame(this.frameIndex, 1);
        switch (this.action) {
            // Action 0 row types: 1 stand, 2 face the row angle, 3 jump, 4 restart the wait, 5
            // play state 13 once, 6 walk, 7 walk away from the target, 9 toggle the hold pose, 10
            // face and stand, 11 state 3.
            case 0: {
                switch (this.frameType) {
                    case 1: {
                        if (this.holdFlag == 0) {
                            this.flipped = this.facingLeft;
                            this.setState(5, 1, 0);
                            return;
                        }
                        this.setState(6, 1, 0);
                        return;
                    }
                    case 2: {
                        if (this.holdFlag == 0) {
                            this.setFacing(this.frameAngle);
                        }
                        return;
                    }
                    case 3: {
                        if (this.frameTicks > 0) {
                            // A positive ticks value sets the jump speed: ticks 16 gives -16 << 8
                            // = -4096, 16 pixels per tick upward before gravity. Ticks is then
                            // forced to 1 so the row ends on the first grounded tick after
                            // landing.
                            this.jumpVelocity = -this.frameTicks << 8;
                        }
                        this.frameTicks = 1;
                        this.holdFlag = 0;
                        this.setFacing(this.frameAngle);
                        this.startJump();
                        return;
                    }
                    case 4: {
                        // Type 4 rows restart their wait timer, which update counts down.
                        this.frameTimer = this.script[this.frameIndex][1];
                        return;
                    }
                    case 5: {
                        this.holdFlag = 0;
                        this.flipped = this.facingLeft;
                        this.setState(13, 0, 0);
                        this.game.playSound(14, 0);
                        return;
                    }
                    case 6: {
                        this.holdFlag = 0;
                        this.moveSpeed = this.frameSpeed;
                        this.setState(0, 1, 0);
                        return;
                    }
                    case 7: {
                        // Only on entering a type 7 row, not when a last row is reloaded: moveDir
                        // points away from the target and the sprite turns that way.
                        if (this.prevFrameType != this.frameType) {
                            this.attackKind = 0;
                            this.holdFlag = 0;
                            this.moveSpeed = this.frameSpeed;
                            this.flipped = (this.facingLeft ^ 0x1);
                            this.moveDir = 0;
                            if (this.flipped == 0) {
                                this.moveDir = 128;
                            }
                            this.setState(14, 1, 0);
                        }
                        return;
                    }
                    // Type 9 toggles the hold pose, showing state 6 when entering it and state 5
                    // when leaving it.
                    case 9: {
                        if (this.holdFlag == 0) {
                            this.holdFlag = 1;
                            this.setState(6, 1, 0);
                            return;
                        }
                        this.holdFlag = 0;
                        this.setState(5, 1, 0);
                        return;
                    }
                    case 10: {
                        if (this.holdFlag == 0) {
                            this.setFacing(this.frameAngle);
                            this.setState(5, 1, 0);
                            return;
                        }
                        this.setState(6, 1, 0);
                        return;
                    }
                    case 11: {
                        this.setState(3, 1, 0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 8: {
                return;
            }
            // Type 2 picks the edge aim index on the target's side and starts turning if it
            // differs; type 4 rearms the aim choice and restarts the timer.
            case 10: {
                switch (this.frameType) {
                    case 2: {
                        if (this.facingLeft == 0) {
                            this.targetHeight = 0;
                        }
                        else {
                            this.targetHeight = 8;
                        }
                        if (this.targetHeight != this.targetIndex) {
                            this.retargetFlag = 1;
                        }
                        return;
                    }
                    case 4: {
                        this.targetSet = 0;
                        this.retargetFlag = 0;
                        this.frameTimer = this.script[this.frameIndex][1];
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Action 12 records the row's ticks, repeat and speed as volley delay, shot count and
            // interval.
            case 12: {
                this.savedTicks = this.frameTicks;
                this.savedRepeat = this.frameRepeat;
                this.savedSpeed = this.frameSpeed;
                return;
            }
            // Action 13 rows of type 3 jump the same way as action 0.
            case 13: {
                if (this.frameType == 3) {
                    if (this.frameTicks > 0) {
                        this.jumpVelocity = -this.frameTicks << 8;
                    }
                    this.frameTicks = 1;
                    this.startJump();
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Switches animation state unless the state is negative or the actor is dead. Asking for the
     * current state is ignored unless the third argument is nonzero, which restarts it; the field
     * frameStep is always set to 0. Because dead actors are refused, takeDamage sets the death
     * state before setting dead.
     */
    private void setState(final int animState, final int animDirection, final int frameStep) {
        if (animState < 0) {
            return;
        }
        if (this.dead == 1 || (this.animState == animState && frameStep == 0)) {
            return;
        }
        this.prevAnimState = this.animState;
        this.animState = animState;
        this.animDirection = animDirection;
        this.frameStep = 0;
        this.blocked = 0;
    }
    
    /**
     * On landing, action 0 with attackKind 1 goes straight into state 17 as busy; others return to
     * the pose saved before the jump.
     */
    private void resumeState() {
        if (this.attackKind == 1) {
            this.setState(17, 0, 1);
            this.busy = 1;
            return;
        }
        this.setState(this.prevAnimState, 1, 0);
    }
    
    private void resetCounters() {
        this.fireDelay = this.savedTicks;
        this.shotsLeft = this.savedRepeat;
        this.fireTimer = this.savedSpeed;
    }
    
    /**
     * Maps an aim angle to a pose: 128, 112, 96, 80 and 64 give 0 to 4 unmirrored, and 48, 32 and
     * 16 give 3, 2 and 1 mirrored, so 48 shares the pose of 80. Any other value, such as 0, gives
     * 0 mirrored. It also stores the angle in targetAngle and sets flipped.
     */
    private int angleToIndex(final int angle) {
        this.targetAngle = angle;
        this.flipped = 0;
        if (angle == 128) {
            return 0;
        }
        if (angle == 112) {
            return 1;
        }
        if (angle == 96) {
            return 2;
        }
        if (angle == 80) {
            return 3;
        }
        if (angle == 64) {
            return 4;
        }
        if (angle == 48) {
            this.flipped = 1;
            return 3;
        }
        if (angle == 32) {
            this.flipped = 1;
            return 2;
        }
        if (angle == 16) {
            this.flipped = 1;
            return 1;
        }
        this.flipped = 1;
        return 0;
    }
    
    /**
     * Allocates the script buffer and work arrays once; spawn reuses them for each new enemy.
     */
    Actor2(final GameScreen game) {
        this.script = new short[10][6];
        this.hitbox = new int[4];
        this.rect = new int[4];
        this.tmpPos = new int[2];
        this.frameTable = new short[][] { { 0, 0, 0, 128, 0, 0, 0 }, { 2, 0, 128, 1, 13, 3 }, { 1, 0, 0, 1, 15, 1 }, { 4, 5, 0, 2, 0, 1 }, { 2, 0, 128, 1, 25, 4 }, { 3, 0, 128, 1, 16, 4 }, { 2, 0, 128, 1, 30, 4 }, { 1, 0, 0, 1, 15, 1 }, { 4, 5, 0, 2, 0, 1 }, { 2, 0, 128, 1, 25, 4 } };
        this.game = game;
        this.resetFields();
    }
    
    /**
     * Puts the behaviour fields back to their idle values: action -1 marks the slot free,
     * jumpVelocity -4096 is the default jump of 16 pixels per tick, and gravity is on.
     */
    private void resetFields() {
        this.ownerIndex = -1;
        this.action = -1;
        this.phase = 0;
        this.spawnIndex = 0;
        this.airborne = 0;
        this.attackKind = 0;
        this.attackTimer = 0;
        this.jumpVelocity = -4096;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.startX = 0;
        this.startY = 0;
        this.animFrame = 0;
        this.inAir = 0;
        this.holdFlag = 0;
        this.busy = 0;
        this.spareFlag = 0;
        this.grounded = 1;
        this.spriteSet = 0;
        this.cooldown = 0;
        this.nextAction = 0;
        this.prevAction = 0;
        this.actionCooldown = 0;
        this.targetAngle = 0;
        this.targetIndex = 0;
        this.endFlag = 0;
        this.lastSide = -1;
        this.deepFlag = 0;
        this.targetSet = 0;
        this.retargetFlag = 0;
        this.facingLeft = 0;
        this.prevFacing = 0;
        this.distToTarget = 0;
        this.targetTile = 0;
        this.playerAirborne = 0;
        this.targetSide = 0;
        this.flipped = 0;
        this.moveSpeed = 0;
        this.moveDir = 0;
        this.spareValue = 0;
        this.shotAngle = 0;
        this.tmpPos[0] = 0;
        this.tmpPos[1] = 0;
        this.health = 0;
        this.maxHealth = 0;
        this.animState = -1;
        this.prevAnimState = -1;
        this.animDirection = 0;
        this.frameStep = 0;
        this.drawn = 0;
        this.blocked = 0;
        this.dead = 0;
        this.removeTimer = -1;
        this.hurtDir = 0;
        this.angleToPlayer = 0;
        this.usesGravity = 1;
        this.bombDropped = 0;
    }
    
    /**
     * Records a new pending move, keeping the previous one in prevAction so the decision block can
     * avoid two jumps in a row.
     */
    private void setPendingAction(final int nextAction, final int actionCooldown) {
        this.prevAction = this.nextAction;
        this.nextAction = nextAction;
        this.actionCooldown = actionCooldown;
    }
    
    /**
     * Angles 64 to 192 inclusive keep the sprite unmirrored and the rest mirror it: 80 stays
     * unmirrored, 48 is mirrored.
     */
    private void setFacing(final int angle) {
        if (angle >= 64 && angle <= 192) {
            this.flipped = 0;
            return;
        }
        this.flipped = 1;
    }
    
    /**
     * Writes the current frame's anchor point in fixed point into out: columns 6 and 7 of the
     * frame data, with X negated when mirrored, plus the position. Shots and bombs start from it.
     */
    private void computePosition(final int[] out) {
        out[0] = GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][6] << 8;
        if (this.flipped == 1) {
            out[0] = -out[0];
        }
        out[1] = GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][7] << 8;
        out[0] += this.posX;
        out[1] += this.posY;
    }
    
    /**
     * Horizontal extent of the current frame relative to posX in pixels: for side 0 the negated
     * draw offset, otherwise width plus draw offset. Example: offset -8 and width 20 give 8 and
     * 12.
     */
    private int hitOffset(final int side) {
        if (side == 0) {
            return -GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][4];
        }
        return GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][2] + GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][4];
    }
    
    /**
     * Prepares the slot for a new enemy: folds the kind into an action, reads health from the
     * stage slot levels, sets the sprite set and first pose per action, places it, copies count
     * script rows and runs the first row. count must not exceed 10, the script size.
     */
    final void spawn(final int ownerIndex, int kind, final int spawnIndex, final int spawnSide, final int posX, final int posY, final int usesGravity, short[][] frames, int count) {
        // Kinds 3, 5, 6, 7 and 14 all run as action 0; kind 14 uses the built-in script with 7
        // rows instead of the rows passed in.
        if (kind == 3 || kind == 5 || kind == 6 || kind == 7 || kind == 14) {
            if (kind == 14) {
                count = 7;
                frames = this.frameTable;
            }
            kind = 0;
        }
        else if (kind == 9 || kind == 11) {
            kind = 10;
        }
        this.resetFields();
        this.ownerIndex = ownerIndex;
        this.action = kind;
        this.spawnIndex = spawnIndex;
        this.attackKind = 0;
        this.spawnSide = spawnSide;
        this.phase = this.action;
        this.usesGravity = usesGravity;
        // Health is read with the kind before kinds 1, 2 and 4 are folded into action 0 below, so
        // these variants keep their own health.
        this.maxHealth = (this.health = this.game.stage.slotLevels[this.action]);
        // Kinds 2, 1 and 4 become action 0 with attackKind 2, 1 and 3; phase then equals action
        // for the first frame lookups.
        if (this.phase != 6 && this.phase != 7) {
            if (this.phase == 2) {
                this.phase = (this.action = 0);
                this.attackKind = 2;
            }
            else if (this.phase == 1) {
                this.phase = (this.action = 0);
                this.attackKind = 1;
            }
            else if (this.phase == 4) {
                this.phase = (this.action = 0);
                this.attackKind = 3;
            }
        }
        else {
            this.phase = 0;
        }
        switch (this.action) {
            case 0: {
                this.spriteSet = 20;
                this.airborne = 0;
                this.setState(5, 1, 0);
                break;
            }
            case 8: {
                this.spriteSet = 23;
                this.airborne = 0;
                this.usesGravity = 0;
                this.setState(0, 1, 0);
                break;
            }
            case 10: {
                this.spriteSet = 25;
                this.airborne = 1;
                this.grounded = 0;
                this.targetAngle = GameScreen.aimAngles[0];
                this.setState(this.angleToIndex(this.targetAngle), 1, 0);
                break;
            }
            case 12: {
                this.spriteSet = 27;
                this.airborne = 0;
                this.grounded = 0;
                this.usesGravity = 0;
                this.fallDistance = 0;
                this.resetCounters();
                // spawnSide 0 starts moving toward greater X at 1 pixel per tick; spawnSide 1
                // starts at -512, 2 pixels per tick toward lower X.
                if (spawnSide == 0) {
                    this.chaseSpeed = 256;
                    this.setState(0, 1, 0);
                    break;
                }
                if (spawnSide == 1) {
                    this.chaseSpeed = -512;
                    this.setState(2, 1, 0);
                }
                break;
            }
            case 13: {
                this.spriteSet = 28;
                this.airborne = 0;
                this.usesGravity = 1;
                this.grounded = 0;
                this.setState(0, 1, 0);
                break;
            }
            default: {
                break;
            }
        }
        // spawnSide 0 puts the sprite's right edge at posX; spawnSide 1 puts its left edge 240
        // pixels further, the span the off-screen test in update uses; any other side uses posX as
        // given. hitOffset reads the pose set above.
        if (spawnSide == 0) {
            this.startX = posX - (this.hitOffset(1) << 8);
        }
        else if (spawnSide == 1) {
            this.startX = posX + (240 + this.hitOffset(0) << 8);
        }
        else {
            this.startX = posX;
        }
        this.startY = posY;
        this.posX = this.startX;
        this.posY = this.startY;
        this.facingLeft = 0;
        if (this.posX < this.game.stage.getTargetX(0)) {
            this.facingLeft = 1;
        }
        this.prevFacing = this.facingLeft;
        this.frameIndex = 0;
        this.frameCount = 0;
        this.frameType = 0;
        this.prevFrameType = 0;
        this.frameTimer = 0;
        this.frameAngle = 0;
        this.frameTicks = 0;
        this.frameRepeat = 0;
        this.frameSpeed = 0;
        // All ten rows are zeroed so rows beyond count read as type 0.
        for (int i = 0; i < 10; ++i) {
            this.script[i][0] = 0;
            this.script[i][1] = 0;
            this.script[i][2] = 0;
            this.script[i][3] = 0;
            this.script[i][4] = 0;
            this.script[i][5] = 0;
        }
        this.frameCount = count;
        for (int i = 0; i < this.frameCount; ++i) {
            System.arraycopy(frames[i], 0, this.script[i], 0, 6);
        }
        // A first row of type 0 sets heading and speed from its angle and speed and, for aiming
        // actors, the start aim; stepAnimation then moves to row 1 and applies it. Any other first
        // row type is left for update.
        if (this.loadFrame(this.frameIndex, 1) == 0) {
            this.setFacing(this.frameAngle);
            this.moveDir = this.frameAngle;
            this.moveSpeed = this.frameSpeed;
            if (this.action == 9) {
                if (this.flipped == 0) {
                    this.targetIndex = 0;
                }
                else {
                    this.targetIndex = 8;
                }
                this.setState(this.angleToIndex(this.targetAngle = GameScreen.secondaryAngles[this.targetIndex]), 1, 0);
            }
            else if (this.action == 10) {
                // Action 10 entering from spawnSide 0 aims at index 8, otherwise at 0;
                // targetHeight is set equal so no turning starts.
                if (this.spawnSide == 0) {
                    this.targetIndex = 8;
                }
                else {
                    this.targetIndex = 0;
                }
                this.targetAngle = GameScreen.aimAngles[this.targetIndex];
                this.targetHeight = this.targetIndex;
                this.setState(this.angleToIndex(this.targetAngle), 1, 0);
            }
            this.stepAnimation();
        }
        // Angle from a point 20 pixels above the feet (5120 = 20 << 8) to the target's middle, in
        // whole pixels.
        this.angleToPlayer = GameScreen.computeAngle(this.game.stage.getTargetX(0) - this.posX >> 8, this.game.stage.getTargetMidY(0) - (this.posY - 5120) >> 8);
    }
    
    /**
     * Frees the slot by setting action to -1 and lowering the active count. With spawnNext 1 and
     * spawnIndex above 0 it chains the next enemy at this pixel position, and it flags the owner
     * sprite when that sprite's kind is 1. update checks action again after its own calls.
     */
    private void release(final int spawnNext) {
        this.action = -1;
        --this.game.activeCount;
        if (spawnNext == 1 && this.spawnIndex > 0) {
            this.game.spawnEnemy(this.posX >> 8, this.posY >> 8, this.spawnIndex - 1);
        }
        if (this.ownerIndex >= 0 && this.game.camera.sprites[this.ownerIndex].kind == 1) {
            this.game.camera.sprites[this.ownerIndex].flag = 1;
        }
    }
    
    /**
     * Subtracts damage and, at zero or below, kills the actor as its action dictates. Action 0
     * plays a death animation and is removed later through removeTimer; action 8 drops its bomb if
     * still held and plays state 1, released when that ends; actions 10, 12 and 13 burst into a
     * cluster and free the slot at once. Other actions lose no health, and a dead actor takes no
     * more.
     */
    final void takeDamage(final int damage, final int cause) {
        if (this.dead == 1) {
            return;
        }
        switch (this.action) {
            case 0: {
                if ((this.health -= damage) <= 0) {
                    // cause 1 picks state 10 and one of sounds 10 or 11 at random; other causes
                    // use state 12 and sound 12.
                    if (cause == 1) {
                        this.setState(10, 0, 0);
                        final int variant = Math.abs(GameScreen.random.nextInt()) % 2;
                        this.game.playSound(variant + 10, 0);
                    }
                    else {
                        this.setState(12, 0, 0);
                        this.game.playSound(12, 0);
                    }
                    this.dead = 1;
                    // Gravity is switched on so the body falls whatever usesGravity was at spawn.
                    this.usesGravity = 1;
                }
                return;
            }
            case 8: {
                if ((this.health -= damage) <= 0) {
                    // startActionKind(0) on action 8 drops the bomb if it is still held.
                    this.startActionKind(0);
                    this.setState(1, 0, 0);
                    this.dead = 1;
                    this.game.playSound(13, 0);
                }
                return;
            }
            case 10: {
                if ((this.health -= damage) <= 0) {
                    // The cluster is centred 22 pixels above the feet, and release(1) lets a
                    // chained enemy follow.
                    this.game.spawnCluster(10, this.posX >> 8, (this.posY >> 8) - 22, 35, 35, 8);
                    this.release(1);
                    this.dead = 1;
                    this.usesGravity = 1;
                }
                return;
            }
            case 12: {
                if ((this.health -= damage) <= 0) {
                    this.game.spawnCluster(10, this.posX >> 8, (this.posY >> 8) - 30, 36, 36, 8);
                    this.release(1);
                    this.dead = 1;
                }
                return;
            }
            case 13: {
                if ((this.health -= damage) <= 0) {
                    this.game.spawnCluster(10, this.posX >> 8, (this.posY >> 8) - 21, 29, 29, 8);
                    this.release(1);
                    this.dead = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs one tick: refreshes target data, runs the behaviour of the action to set velocities,
     * moves through the tile map, culls off-screen or fallen actors, steps the animation and
     * checks player contact for action 10. cameraX is the view's left edge in fixed point, used by
     * the off-screen test.
     */
    final void update(final int cameraX) {
        // The horizontal checks use the position from before this tick's move.
        final int posX = this.posX;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.actionCooldown > 0) {
            --this.actionCooldown;
        }
        this.facingLeft = this.prevFacing;
        this.facingLeft = 0;
        if (posX < this.game.stage.getTargetX(0)) {
            this.facingLeft = 1;
        }
        this.distToTarget = Math.abs(posX - this.game.stage.getTargetX(0) >> 8);
        // Rows of the target and of the actor at 4 pixels per tile; myTile - targetTile >= 2 means
        // the actor is at least two rows lower.
        this.targetTile = this.game.stage.getTargetY() >> 8 >> 2;
        this.playerAirborne = this.game.player.airborne;
        this.myTile = this.posY >> 8 >> 2;
        this.targetSide = -1;
        if (this.game.activeBoss >= 0) {
            // Boss posX is in pixels, so it is scaled to fixed point before comparing.
            final int bossX = this.game.bosses[this.game.activeBoss].posX << 8;
            if (this.posX < bossX) {
                this.targetSide = 1;
            }
            else if (this.posX > bossX) {
                this.targetSide = 0;
            }
        }
        final int moveX = this.posX;
        final int moveY = this.posY;
        // Horizontal speed is rebuilt each tick by the behaviour; vertical speed carries over
        // while gravity is on so a fall can build up.
        this.velX = 0;
        if (this.usesGravity == 0) {
            this.velY = 0;
        }
        // Tile at the actor's position, used by action 0 to spot jump triggers 10 and 13.
        final int tileAt = this.game.camera.getTileAt(moveX >> 8 >> 2, moveY >> 8 >> 2);
        switch (this.action) {
            case 0: {
                int flags = 0;
                if (this.dead == 1) {
                    break;
                }
                // While an attack runs, action 0 only checks its hit frames and skips the script
                // and move choice.
                if (this.busy == 1) {
                    if (this.attackKind <= 1) {
                        if (this.game.stage.mode == 0) {
                            // Frames 14 and 22 are the melee hit frames; each tests a box beside
                            // the actor against the player. Unmirrored, frame 14 covers from 30 to
                            // 7 pixels toward lower X and 34 pixels up; mirrored, the box is
                            // reflected to 7 to 30 pixels toward greater X.
                            if (GameScreen.actionFrameMap[this.action][this.animState][this.frameStep] == 14) {
                                if (this.flipped == 0) {
                                    this.rect[0] = (this.posX >> 8) - 30;
                                }
                                else {
                                    this.rect[0] = (this.posX >> 8) - -30 - 23;
                                }
                                this.rect[1] = (this.posY >> 8) - 34;
                                this.rect[2] = 23;
                                this.rect[3] = 34;
                                if (GameScreen.rectsOverlap(this.game.player.getHitbox(), this.rect) == 1) {
                                    this.game.player.die();
                                }
                                break;
                            }
                            if (GameScreen.actionFrameMap[this.action][this.animState][this.frameStep] == 22) {
                                if (this.flipped == 0) {
                                    this.rect[0] = (this.posX >> 8) - 18;
                                }
                                else {
                                    this.rect[0] = (this.posX >> 8) - -18 - 22;
                                }
                                this.rect[1] = (this.posY >> 8) - 40;
                                this.rect[2] = 22;
                                this.rect[3] = 40;
                                if (GameScreen.rectsOverlap(this.game.player.getHitbox(), this.rect) == 1) {
                                    this.game.player.die();
                                }
                            }
                        }
                        break;
                    }
                    // Other attack kinds fire shot 18 from 28 pixels above the feet (7168 = 28 <<
                    // 8) on step 4 of state 18.
                    if (this.animState == 18 && this.frameStep == 4) {
                        this.game.spawnEnemyShot(18, this.posX, this.posY - 7168, 0, 0, 0, 0);
                    }
                    break;
                }
                // A running row timer holds the actor in place: type 10 rows keep turning to the
                // target, and when a type 4 timer runs out attackKind 2 fires a level shot and the
                // others an angled one. Otherwise the idle pose is kept.
                if (this.frameTimer > 0) {
                    --this.frameTimer;
                    if (this.frameType == 10) {
                        this.flipped = this.facingLeft;
                    }
                    if (this.frameTimer <= 0 && this.frameType == 4) {
                        if (this.attackKind == 2) {
                            this.startActionKind(9);
                            break;
                        }
                        this.startActionKind(8);
                        break;
                    }
                    if (this.holdFlag == 0) {
                        this.setState(5, 1, 0);
                        break;
                    }
                    this.setState(6, 1, 0);
                    break;
                }
                // Type 5 rows wait until the one-shot animation started by stepAnimation has
                // ended.
                if (this.frameType == 5 && this.blocked == 0) {
                    break;
                }
                // Jump triggers, only on the ground: 64 after meeting a low wall last tick, else 4
                // on tile 10, or 32 on tile 13 while a boss is active and the boss and the target
                // lie on the same side of the actor.
                if (this.inAir == 0) {
                    if (this.lastSide != 0 && this.lastSide != 1) {
                        if (tileAt == 10) {
                            flags = 4;
                        }
                        else if (tileAt == 13 && this.game.activeBoss >= 0 && this.targetSide == this.facingLeft) {
                            flags = 32;
                        }
                    }
                    else {
                        flags = 64;
                    }
                }
                // Script time passes only on the ground: ticks count down, and at 0 the repeat
                // count drops; at 0 repeats stepAnimation moves on, otherwise ticks and any type 4
                // timer reload. Example: ticks 15 and repeat 2 keep a row for 30 grounded ticks.
                if (this.inAir == 0) {
                    --this.frameTicks;
                }
                if (this.frameTicks <= 0 && this.inAir == 0) {
                    --this.frameRepeat;
                    if (this.frameRepeat <= 0) {
                        this.stepAnimation();
                    }
                    else {
                        this.frameTicks = this.script[this.frameIndex][4];
                        if (this.frameType == 4) {
                            this.frameTimer = this.script[this.frameIndex][1];
                        }
                    }
                }
                if (this.frameType == 1) {
                    if (this.holdFlag == 0) {
                        this.flipped = this.facingLeft;
                        this.setState(5, 1, 0);
                    }
                    break;
                }
                // Type 2 walks along the row angle: X gets sines[angle + 64] times speed and Y has
                // sines[angle] times speed subtracted.
                if (this.frameType == 2) {
                    this.velX = GameScreen.sines[this.frameAngle + 64] * this.frameSpeed;
                    this.velY -= GameScreen.sines[this.frameAngle] * this.frameSpeed;
                    if (this.holdFlag == 0) {
                        this.setState(0, 1, 0);
                        break;
                    }
                    this.setState(7, 1, 0);
                    break;
                }
                // Type 3 is a jump row in flight: only X is set and gravity drives Y.
                if (this.frameType == 3) {
                    this.velX = GameScreen.sines[this.frameAngle + 64] * this.frameSpeed;
                    break;
                }
                // Type 6 rows hand control to the decision logic. Bit 1 of flags asks for a close
                // attack and bit 2 for a shot; both wait for cooldown to reach 0. attackKind 3
                // attacks within 60 pixels; the others attack in mode 0 within 40 pixels and 4
                // tile rows, and shoot within 80 pixels or at any range once deepFlag is set.
                if (this.frameType == 6) {
                    if (this.cooldown == 0) {
                        if (this.attackKind == 3) {
                            if (this.distToTarget <= 60 && this.inAir == 0 && this.holdFlag == 0) {
                                flags |= 0x1;
                            }
                        }
                        else {
                            if (this.game.stage.mode == 0 && this.distToTarget <= 40 && Math.abs(this.myTile - this.targetTile) <= 4 && this.inAir == 0 && this.holdFlag == 0) {
                                flags |= 0x1;
                            }
                            if ((this.distToTarget <= 80 || this.deepFlag == 1) && this.inAir == 0) {
                                flags |= 0x2;
                            }
                        }
                    }
                    // choose the next pending action; the pending action is then carried out below
                    decide: {
                        // A new choice is made only when actionCooldown has run out and the actor
                        // is on the ground. Tests run in order and the first success ends the
                        // block: attack at 80%, shot at 40% or 60% with deepFlag, jump triggers,
                        // approach or back off, then a fallback that always sets a move.
                        if (this.actionCooldown <= 0 && this.inAir == 0) {
                            if ((flags & 0x1) != 0x0 && Math.abs(GameScreen.random.nextInt()) % 10 < 8) {
                                this.flipped = this.facingLeft;
                                // attackKind 3 starts state 18 through startActionKind with an 80
                                // tick cooldown; the others restart state 9 with a 16 tick
                                // cooldown. Pending move 0 leaves the actor standing.
                                if (this.attackKind == 3) {
                                    this.cooldown = 80;
                                    this.startActionKind(16);
                                }
                                else {
                                    this.cooldown = 16;
                                    this.setState(9, 0, 1);
                                }
                                this.setPendingAction(0, 0);
                                this.busy = 1;
                                break decide;
                            }
                            if ((flags & 0x2) != 0x0) {
                                int chance;
                                if (this.deepFlag == 1) {
                                    chance = 6;
                                }
                                else {
                                    chance = 4;
                                }
                                if (Math.abs(GameScreen.random.nextInt()) % 10 < chance) {
                                    this.flipped = this.facingLeft;
                                    this.cooldown = 32;
                                    this.startActionKind(8);
                                    this.setPendingAction(1, 0);
                                    break decide;
                                }
                            }
                            // On tile 13, half the time jump toward the target at horizontal speed
                            // 4 held in attackTimer, but not right after another jump.
                            if ((flags & 0x20) != 0x0 && this.prevAction != 2) {
                                if (Math.abs(GameScreen.random.nextInt()) % 10 < 5) {
                                    this.startJump();
                                    this.flipped = this.facingLeft;
                                    if (this.facingLeft == 1) {
                                        this.moveDir = 0;
                                        this.attackTimer = 4;
                                    }
                                    else {
                                        this.moveDir = 128;
                                        this.attackTimer = 4;
                                    }
                                    this.setPendingAction(2, 0);
                                    break decide;
                                }
                            }
                            else if ((flags & 0x4) != 0x0 && this.prevAction != 2) {
                                // On tile 10, jump only while the player is on the ground and the
                                // actor is two or more rows lower; within 28 pixels it jumps
                                // straight up, attackTimer 0 giving no horizontal speed.
                                if (this.playerAirborne == 0 && this.myTile - this.targetTile >= 2 && Math.abs(GameScreen.random.nextInt()) % 10 < 5) {
                                    this.startJump();
                                    this.flipped = this.facingLeft;
                                    if (this.distToTarget <= 28) {
                                        this.moveDir = 64;
                                        this.attackTimer = 0;
                                    }
                                    else if (this.facingLeft == 1) {
                                        this.moveDir = 0;
                                        this.attackTimer = 4;
                                    }
                                    else {
                                        this.moveDir = 128;
                                        this.attackTimer = 4;
                                    }
                                    this.setPendingAction(2, 0);
                                    break decide;
                                }
                            }
                            else if ((flags & 0x40) != 0x0 && Math.abs(GameScreen.random.nextInt()) % 10 < 8) {
                                this.startJump();
                                this.attackTimer = 4;
                                this.moveDir = 0;
                                if (this.lastSide == 0) {
                                    this.moveDir = 128;
                                }
                                this.setPendingAction(2, 0);
                                break decide;
                            }
                            // With no wall contact, walk with odds of 40% when deepFlag is set,
                            // 90% at 80 pixels or more, else 70%. Within 8 pixels it either backs
                            // away or steps toward the target with a 12 tick hold; farther out it
                            // approaches for 4 ticks.
                            if (this.lastSide == -1) {
                                final int chance = (this.deepFlag == 1) ? 4 : ((this.distToTarget >= 80) ? 9 : 7);
                                if (Math.abs(GameScreen.random.nextInt()) % 10 < chance) {
                                    if (this.distToTarget <= 8) {
                                        if (Math.abs(GameScreen.random.nextInt()) % 2 == 0) {
                                            this.setPendingAction(5, 12);
                                            break decide;
                                        }
                                        this.moveDir = 0;
                                        this.flipped = this.facingLeft;
                                        if (this.facingLeft == 0) {
                                            this.moveDir = 128;
                                        }
                                        this.setPendingAction(6, 12);
                                        break decide;
                                    }
                                    this.setPendingAction(4, 4);
                                    break decide;
                                }
                            }
                            // Fallback: beside a tall wall it backs away for 12 + nextInt() % 6
                            // ticks, which is 7 to 17 since the remainder can be negative;
                            // otherwise 30% of the time it backs away for 6 ticks, else stands for
                            // 3.
                            if (this.lastSide >= 2) {
                                this.setPendingAction(5, 12 + GameScreen.random.nextInt() % 6);
                            }
                            else if (Math.abs(GameScreen.random.nextInt()) % 10 < 3) {
                                this.setPendingAction(5, 6);
                            }
                            else {
                                this.setPendingAction(7, 3);
                            }
                        }
                    }
                    // The pending move is carried out on every tick of a type 6 row, not only when
                    // chosen: 4 walks toward the target, 5 walks away with the sprite turned away,
                    // 6 follows the stored moveDir, 7 stands, and 2 keeps the jump's horizontal
                    // speed of attackTimer.
                    if (this.nextAction == 4) {
                        this.moveDir = 0;
                        this.flipped = this.facingLeft;
                        if (this.facingLeft == 0) {
                            this.moveDir = 128;
                        }
                        this.velX = GameScreen.sines[this.moveDir + 64] * this.moveSpeed;
                        this.velY -= GameScreen.sines[this.moveDir] * this.moveSpeed;
                        this.setState(0, 1, 0);
                        break;
                    }
                    if (this.nextAction == 5) {
                        this.moveDir = 128;
                        this.flipped = (this.facingLeft ^ 0x1);
                        if (this.facingLeft == 0) {
                            this.moveDir = 0;
                        }
                        this.velX = GameScreen.sines[this.moveDir + 64] * this.moveSpeed;
                        this.velY -= GameScreen.sines[this.moveDir] * this.moveSpeed;
                        this.setState(0, 1, 0);
                        break;
                    }
                    if (this.nextAction == 6) {
                        this.velX = GameScreen.sines[this.moveDir + 64] * this.moveSpeed;
                        this.velY -= GameScreen.sines[this.moveDir] * this.moveSpeed;
                        this.setState(0, 1, 0);
                        break;
                    }
                    if (this.nextAction == 7) {
                        if (this.holdFlag == 0) {
                            this.flipped = this.facingLeft;
                            this.setState(5, 1, 0);
                        }
                        break;
                    }
                    if (this.nextAction == 2) {
                        this.velX = GameScreen.sines[this.moveDir + 64] * this.attackTimer;
                    }
                    break;
                }
                // Type 7 walks off: after a wall met toward lower X it turns to greater X, and the
                // other way round; otherwise it keeps the direction set by stepAnimation. Type 7
                // also lets update release the actor once it is off screen.
                if (this.frameType == 7) {
                    if (this.lastSide != 0 && this.lastSide != 2) {
                        if (this.lastSide == 1 || this.lastSide == 3) {
                            this.moveDir = 128;
                            this.flipped = 0;
                        }
                    }
                    else {
                        this.moveDir = 0;
                        this.flipped = 1;
                    }
                    this.velX = GameScreen.sines[this.moveDir + 64] * this.moveSpeed;
                    this.velY -= GameScreen.sines[this.moveDir] * this.moveSpeed;
                    this.setState(14, 1, 0);
                }
                break;
            }
            // Action 8 runs its script every tick, on the ground or not, and moves nothing on the
            // tick it steps into a type 2 row. Type 2 moves frameSpeed pixels per tick, toward
            // lower X at angle 128, and drops the bomb once the target X is on the other side from
            // where it was at spawn; bombDropped keeps that to one bomb.
            case 8: {
                if (this.dead == 1) {
                    break;
                }
                if (--this.frameTicks <= 0) {
                    --this.frameRepeat;
                    if (this.frameRepeat <= 0) {
                        this.stepAnimation();
                        if (this.frameType == 2) {
                            break;
                        }
                    }
                    else {
                        this.frameTicks = this.script[this.frameIndex][4];
                        if (this.frameType == 4) {
                            this.frameTimer = this.script[this.frameIndex][1];
                        }
                    }
                }
                if (this.frameType == 2) {
                    this.velX = this.frameSpeed << 8;
                    if (this.frameAngle == 128) {
                        this.velX = -this.velX;
                    }
                    if (this.facingLeft != this.prevFacing) {
                        this.startActionKind(0);
                    }
                }
                break;
            }
            // Action 10 first turns one aim index per tick toward targetHeight, updating the pose
            // from aimAngles; while turning during a type 4 row nothing else runs that tick.
            case 10: {
                this.animFrame = (this.animFrame + 1) % 3;
                if (this.dead == 1) {
                    break;
                }
                if (this.retargetFlag == 1) {
                    if (this.targetHeight == this.targetIndex) {
                        this.retargetFlag = 0;
                    }
                    else if (this.targetHeight > this.targetIndex) {
                        ++this.targetIndex;
                    }
                    else if (this.targetHeight < this.targetIndex) {
                        --this.targetIndex;
                    }
                    this.setState(this.angleToIndex(GameScreen.aimAngles[this.targetIndex]), 1, 0);
                    if (this.frameType == 4 && this.retargetFlag == 1) {
                        break;
                    }
                }
                // A running timer stops the script. On the first tick of a type 4 wait the aim is
                // chosen by distance: under 10 pixels index 4, under 20 index 3 or 5, under 30
                // index 2 or 6, under 40 index 1 or 7, else 0 or 8, the higher index when the
                // target X is greater. Example: 25 pixels with the target at greater X turns the
                // aim to 6.
                if (this.frameTimer > 0) {
                    --this.frameTimer;
                    if (this.frameTimer > 0 || this.frameType != 4) {
                        if (this.targetSet == 0 && this.frameType == 4) {
                            if (10 > this.distToTarget) {
                                this.targetHeight = 4;
                            }
                            else if (20 > this.distToTarget) {
                                if (this.facingLeft == 0) {
                                    this.targetHeight = 3;
                                }
                                else {
                                    this.targetHeight = 5;
                                }
                            }
                            else if (30 > this.distToTarget) {
                                if (this.facingLeft == 0) {
                                    this.targetHeight = 2;
                                }
                                else {
                                    this.targetHeight = 6;
                                }
                            }
                            else if (40 > this.distToTarget) {
                                if (this.facingLeft == 0) {
                                    this.targetHeight = 1;
                                }
                                else {
                                    this.targetHeight = 7;
                                }
                            }
                            else if (this.facingLeft == 0) {
                                this.targetHeight = 0;
                            }
                            else {
                                this.targetHeight = 8;
                            }
                            if (this.targetHeight != this.targetIndex) {
                                this.retargetFlag = 1;
                            }
                        }
                        // targetSet stops the aim from being picked again until stepAnimation
                        // enters a new type 4 row.
                        this.targetSet = 1;
                        break;
                    }
                    // The type 4 wait ran out: fire along the current aim, then fall through to
                    // the script ticks.
                    this.startActionKind(15);
                    this.busy = 0;
                }
                --this.frameTicks;
                if (this.frameTicks <= 0) {
                    --this.frameRepeat;
                    if (this.frameRepeat <= 0) {
                        this.stepAnimation();
                        if (this.frameType == 2) {
                            break;
                        }
                    }
                    else {
                        this.frameTicks = this.script[this.frameIndex][4];
                        if (this.frameType == 4) {
                            this.frameTimer = this.script[this.frameIndex][1];
                        }
                    }
                }
                // Type 2 rows move level at frameSpeed pixels per tick.
                if (this.frameType != 1 && this.frameType == 2) {
                    this.velX = this.frameSpeed << 8;
                    if (this.frameAngle == 128) {
                        this.velX = -this.velX;
                    }
                    this.velY = 0;
                }
                break;
            }
            // Action 12 fires volleys: fireDelay ticks pass first, then a shot drops every
            // savedSpeed ticks until shotsLeft reaches 0, when all three counters reload. Example:
            // saved values 30, 3 and 10 give shots at ticks 40, 50 and 60, then 40 ticks to the
            // next volley.
            case 12: {
                if (this.dead == 1) {
                    break;
                }
                this.animFrame = (this.animFrame + 1) % 2;
                if (this.fireDelay <= 0) {
                    --this.fireTimer;
                    if (this.fireTimer <= 0) {
                        this.startActionKind(13);
                        this.busy = 0;
                        --this.shotsLeft;
                        if (this.shotsLeft <= 0) {
                            this.resetCounters();
                        }
                        else {
                            this.fireTimer = this.savedSpeed;
                        }
                    }
                }
                else {
                    --this.fireDelay;
                }
                // steer the horizontal speed toward the player's position
                final int offsetX = this.game.stage.getTargetX(0);
                // Target toward lower X: speed grows by 128 per tick toward lower X up to -1536,
                // but if that step would pass the target the speed is halved instead. Example:
                // speed -1024 with the target 3 pixels away (-768) would step to -1152 and pass
                // it, so the speed becomes -512.
                if (offsetX - this.posX < 0) {
                    int nextSpeed;
                    if ((nextSpeed = this.chaseSpeed - 128) < -1536) {
                        nextSpeed = -1536;
                    }
                    if (offsetX - (this.posX + nextSpeed) > 0) {
                        this.chaseSpeed >>= 1;
                    }
                    else {
                        this.chaseSpeed -= 128;
                        if (this.chaseSpeed < -1536) {
                            this.chaseSpeed = -1536;
                        }
                    }
                }
                else {
                    // Target at or beyond posX: speed grows by 64 per tick up to 1536 only when
                    // that does not pass the target; otherwise it is kept.
                    int nextSpeed;
                    if ((nextSpeed = this.chaseSpeed + 64) > 1536) {
                        nextSpeed = 1536;
                    }
                    if (offsetX - (this.posX + nextSpeed) >= 0) {
                        this.chaseSpeed += 64;
                        if (this.chaseSpeed > 1536) {
                            this.chaseSpeed = 1536;
                        }
                    }
                }
                // Moving toward lower X at -512 or faster sinks 192 per tick until fallDistance
                // reaches 6656, about 26 pixels; moving toward greater X at 256 or more rises 128
                // per tick back toward the start height. The pose follows: state 2, state 0, or
                // state 1 in between.
                this.velY = 0;
                if (this.chaseSpeed <= -512) {
                    if (this.fallDistance < 6656) {
                        this.velY = 192;
                        this.fallDistance += this.velY;
                    }
                    this.setState(2, 1, 0);
                }
                else if (this.chaseSpeed >= 256) {
                    if (this.fallDistance > 0) {
                        this.velY = -128;
                        this.fallDistance += this.velY;
                    }
                    this.setState(0, 1, 0);
                }
                else {
                    this.setState(1, 1, 0);
                }
                this.velX = this.chaseSpeed;
                break;
            }
            // Action 13 harms on contact with a box 26 pixels wide from 12 pixels toward lower X
            // and 25 pixels tall above the feet. In mode 0 it kills the player, otherwise the
            // vehicle loses a life; either way the actor takes 131072 damage and skips the rest of
            // the tick.
            case 13: {
                if (this.dead == 1) {
                    break;
                }
                this.rect[0] = (this.posX >> 8) - 12;
                this.rect[1] = (this.posY >> 8) - 25;
                this.rect[2] = 26;
                this.rect[3] = 25;
                if (this.game.stage.mode == 0) {
                    if (GameScreen.rectsOverlap(this.game.player.getHitbox(), this.rect) == 1) {
                        this.game.player.die();
                        this.takeDamage(131072, 1);
                        return;
                    }
                }
                else if (GameScreen.rectsOverlap(this.game.vehicle.getFrameBox(), this.rect) == 1) {
                    this.game.vehicle.loseLife();
                    this.takeDamage(131072, 1);
                    return;
                }
                // Script time passes only on the ground, as for action 0; type 2 and 3 rows move
                // at frameSpeed pixels per tick, toward lower X at angle 128.
                if (this.inAir == 0) {
                    --this.frameTicks;
                }
                if (this.frameTicks <= 0 && this.inAir == 0) {
                    --this.frameRepeat;
                    if (this.frameRepeat <= 0) {
                        this.stepAnimation();
                        if (this.frameType == 2) {
                            break;
                        }
                    }
                    else {
                        this.frameTicks = this.script[this.frameIndex][4];
                        if (this.frameType == 4) {
                            this.frameTimer = this.script[this.frameIndex][1];
                        }
                    }
                }
                if (this.frameType != 1 && (this.frameType == 2 || this.frameType == 3)) {
                    this.velX = this.frameSpeed << 8;
                    if (this.frameAngle == 128) {
                        this.velX = -this.velX;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        final int[] position = new int[2];
        final int[] velocity = new int[2];
        position[0] = moveX;
        position[1] = moveY;
        velocity[0] = this.velX;
        velocity[1] = this.velY;
        int newX = position[0];
        int newY = position[1];
        this.velY = velocity[1];
        final int stepX = this.velX;
        final int stepY = this.velY;
        // lastSide is rebuilt by the move below, so a wall only counts for the tick after it was
        // met.
        this.lastSide = -1;
        if (this.usesGravity == 1) {
            // move in four sub-steps, colliding against the tile map (tiles are 4 pixels wide)
            final int partX = stepX >> 2;
            final int partY = stepY >> 2;
            int tileX = newX >> 8 >> 2;
            int tileY = newY >> 8 >> 2;
            int nextTileX = tileX;
            boolean wallHit = false;
            // Each sub-step moves a quarter of the speed so one tick cannot skip a 4 pixel tile;
            // after a wall hit X stays put for the remaining sub-steps, and X never goes below 0.
            for (int step = 0; step < 4; ++step) {
                if (!wallHit) {
                    if ((newX += partX) < 0) {
                        newX = 0;
                    }
                    nextTileX = newX >> 8 >> 2;
                }
                int nextTileY = (newY += partY) >> 8 >> 2;
                // Moving down into a new row: tiles 20 to 39 are floor, and 40 and above only
                // while a boss is active; the feet go to pixel 3 of the row above. Example:
                // entering row 50 puts the feet at pixel 199.
                if (nextTileY - tileY > 0) {
                    final int below = this.game.camera.getTileAt(nextTileX, nextTileY);
                    if (below >= 20) {
                        if (below < 40) {
                            newY = (nextTileY - 1 << 2) + 3 << 8;
                            --nextTileY;
                        }
                        else if (this.game.activeBoss >= 0) {
                            newY = (nextTileY - 1 << 2) + 3 << 8;
                            --nextTileY;
                        }
                    }
                }
                // Entering a new column: tiles 20 and 26, and 40 with a boss active, are walls.
                // The actor stops inside its own column (pixel tileX * 4 + 3 moving toward greater
                // X, tileX * 4 + 1 the other way), then the wall is measured up from the row above
                // until an empty tile; 15 or more tiles marks it tall and sets deepFlag.
                if (tileX != nextTileX) {
                    int side = this.game.camera.getTileAt(nextTileX, nextTileY);
                    if (nextTileX - tileX > 0) {
                        if (side == 20 || side == 26 || this.game.activeBoss >= 0 && side == 40) {
                            newX = (tileX << 2) + 3 << 8;
                            nextTileX = tileX;
                            wallHit = true;
                            int height = 1;
                            for (int row = nextTileY - 1; row >= 0 && (side = this.game.camera.getTileAt(nextTileX + 1, row)) != 0; --row) {
                                ++height;
                            }
                            this.lastSide = 1;
                            if (height >= 15) {
                                this.lastSide = 3;
                                this.deepFlag = 1;
                            }
                        }
                    }
                    else if (side == 20 || side == 26 || this.game.activeBoss >= 0 && side == 40) {
                        newX = (tileX << 2) + 1 << 8;
                        nextTileX = tileX;
                        wallHit = true;
                        int height = 1;
                        for (int row = nextTileY - 1; row >= 0 && (side = this.game.camera.getTileAt(nextTileX - 1, row)) != 0; --row) {
                            ++height;
                        }
                        this.lastSide = 0;
                        if (height >= 15) {
                            this.lastSide = 2;
                            this.deepFlag = 1;
                        }
                    }
                    // Tiles 21 and 27, and 41 with a boss active, are steps: the actor is lifted
                    // to the first open tile above in that column, 3 pixels into it. Without a
                    // boss, tiles 40 and 27 also count as open.
                    if (side == 21 || side == 27 || this.game.activeBoss >= 0 && side == 41) {
                        if (this.game.activeBoss >= 0) {
                            for (int row = nextTileY - 1; row >= 0; --row) {
                                if (this.game.camera.getTileAt(nextTileX, row) == 0) {
                                    newY = (row << 2) + 3 << 8;
                                    nextTileY = row;
                                    break;
                                }
                            }
                        }
                        else {
                            for (int row = nextTileY - 1; row >= 0; --row) {
                                final int above = this.game.camera.getTileAt(nextTileX, row);
                                if (above == 0 || above == 40 || above == 27) {
                                    newY = (row << 2) + 3 << 8;
                                    nextTileY = row;
                                    break;
                                }
                            }
                        }
                    }
                }
                tileX = nextTileX;
                tileY = nextTileY;
            }
            // Falling or standing with velY above 0: probe one and two rows below. Floor tiles 20
            // to 39, or 40 and above with a boss active, stop the fall and snap the feet to pixel
            // 3 of the current row; an actor in the air lands and returns to its earlier pose.
            // Gravity adds 768 after landing, so a standing actor probes again next tick.
            if (this.velY > 0) {
                int offset;
                for (offset = 1; offset <= 2; ++offset) {
                    final int ground = this.game.camera.getTileAt(tileX, tileY + offset);
                    if (ground >= 20) {
                        if (ground < 40) {
                            this.velY = 0;
                            newY = (tileY << 2) + 3 << 8;
                            if (this.inAir == 1) {
                                switch (this.action) {
                                    case 0: {
                                        this.resumeState();
                                        break;
                                    }
                                    default: {
                                        this.setState(this.prevAnimState, 1, 0);
                                        break;
                                    }
                                }
                                this.inAir = 0;
                            }
                            break;
                        }
                        if (this.game.activeBoss >= 0) {
                            this.velY = 0;
                            newY = (tileY << 2) + 3 << 8;
                            if (this.inAir == 1) {
                                switch (this.action) {
                                    case 0: {
                                        this.resumeState();
                                        break;
                                    }
                                    default: {
                                        this.setState(this.prevAnimState, 1, 0);
                                        break;
                                    }
                                }
                                this.inAir = 0;
                            }
                            break;
                        }
                    }
                }
                // No floor within two rows means the actor is in the air: living action 0 shows a
                // fall pose, 16 for attackKind 1 and 2 otherwise, action 13 stays airborne, and
                // the default case clears inAir again.
                if (offset > 2) {
                    this.inAir = 1;
                    this.lastSide = -1;
                    switch (this.action) {
                        case 0: {
                            if (this.dead != 1) {
                                this.holdFlag = 0;
                                if (this.attackKind == 1) {
                                    this.setState(16, 0, 0);
                                    break;
                                }
                                this.setState(2, 0, 0);
                            }
                            break;
                        }
                        case 5: {
                            if (this.dead != 1) {
                                this.setState(2, 0, 0);
                            }
                            break;
                        }
                        case 13: {
                            break;
                        }
                        default: {
                            this.inAir = 0;
                            break;
                        }
                    }
                }
            }
            // Gravity adds 768 per tick, 3 pixels per tick squared, capped at 3072, 12 pixels per
            // tick.
            this.velY += 768;
            if (this.velY > 3072) {
                this.velY = 3072;
            }
        }
        else {
            // Without gravity the actor moves by its speed with no tile collision.
            newX += stepX;
            newY += stepY;
        }
        this.posX = newX;
        this.posY = newY;
        // Actors walking off (type 7 rows) or past their script end are released without a chained
        // spawn once at or left of X 0 or fully outside the 240 pixel span right of cameraX, with
        // the frame's extent as margin; action 13 uses a fixed 32 pixel margin.
        if (this.frameType == 7 || this.endFlag == 1) {
            final int screenOffset = this.posX - cameraX;
            int hitOffset = this.hitOffset(this.flipped);
            if (this.action == 13) {
                hitOffset = 32;
            }
            if (this.posX <= 0 || screenOffset <= 0 - hitOffset << 8 || screenOffset >= hitOffset + 240 << 8) {
                this.release(0);
                return;
            }
        }
        // Falling to pixel 284 or below (72704 = 284 << 8) also releases without a chain.
        if (this.posY >= 72704) {
            this.release(0);
            return;
        }
        if (this.action >= 0) {
            // A pending removal counts down and then frees the slot with a chained spawn; the
            // animation is frozen meanwhile.
            if (this.removeTimer > 0) {
                --this.removeTimer;
                if (this.removeTimer <= 0) {
                    this.release(1);
                }
            }
            else {
                // After the first draw the animation steps once per tick. At the -1 end marker
                // looping states wrap to step 0, and one-shot states hold the last step; then a
                // dead actor is released at once in state 1 or starts the 12 tick removal, and a
                // living busy actor is freed from its attack.
                this.frameStep += this.drawn;
                if (GameScreen.actionFrameMap[this.action][this.animState][this.frameStep] == -1) {
                    this.blocked = 1;
                    if (this.animDirection == 1) {
                        this.frameStep = 0;
                    }
                    else {
                        --this.frameStep;
                        if (this.dead == 1) {
                            if (this.animState == 1) {
                                this.release(1);
                            }
                            else {
                                this.removeTimer = 12;
                            }
                        }
                        else if (this.busy == 1) {
                            this.busy = 0;
                        }
                    }
                }
            }
        }
        // release may have run above, so action is checked again. Only action 10 hurts on contact,
        // and not outside mode 0 or while the player's phaseTimer runs.
        if (this.action >= 0 && this.dead == 0) {
            this.getHitbox();
            switch (this.action) {
                case 10: {
                    if (this.game.stage.mode != 0 || this.game.player.phaseTimer > 0) {
                        return;
                    }
                    if (GameScreen.rectsOverlap(this.game.player.getHitbox(), this.getHitbox()) != 1) {
                        break;
                    }
                    // An airborne player in animation 4 whose point 20 pixels above renderY is at
                    // or below the hitbox bottom is set back to renderY in animation 6 with no
                    // vertical speed; another falling player gets applyImpulse(1, 8). A grounded
                    // player dies only when the actor moves toward them.
                    if (this.game.player.airborne == 1) {
                        if (this.action == 10 && this.game.player.animId == 4 && (this.game.player.renderY >> 8) - 20 >= this.getHitbox()[1] + this.getHitbox()[3]) {
                            this.game.player.posY = this.game.player.renderY;
                            this.game.player.setAnimation(6, 0);
                            this.game.player.velY = 0;
                            return;
                        }
                        if (this.game.player.velY > 0) {
                            this.game.player.applyImpulse(1, 8);
                            return;
                        }
                        break;
                    }
                    if (this.game.stage.getTargetX(0) < this.posX && this.velX < 0) {
                        this.game.player.die();
                        return;
                    }
                    if (this.game.stage.getTargetX(0) > this.posX && this.velX > 0) {
                        this.game.player.die();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Fills and returns the shared hitbox array with the current frame's box in whole pixels: X
     * and Y from columns 9 and 10 added to the position, width and height from 11 and 12. A caller
     * keeping the array sees it change on the next call.
     */
    final int[] getHitbox() {
        this.hitbox[0] = (this.posX >> 8) + GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][9];
        this.hitbox[1] = (this.posY >> 8) + GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][10];
        this.hitbox[2] = GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][11];
        this.hitbox[3] = GameScreen.frameData[this.phase][GameScreen.actionFrameMap[this.action][this.animState][this.frameStep]][12];
        return this.hitbox;
    }
    
    /**
     * Starts a jump from the ground only; a call in the air does nothing. Action 0 takes
     * jumpVelocity, by default -4096 or 16 pixels per tick upward, and the jump pose, 15 for
     * attackKind 1 and 1 otherwise; action 13 only takes the speed.
     */
    private void startJump() {
        if (this.inAir == 1) {
            return;
        }
        this.inAir = 1;
        this.holdFlag = 0;
        switch (this.action) {
            case 0: {
                this.velY = this.jumpVelocity;
                if (this.attackKind == 1) {
                    this.setState(15, 0, 0);
                    break;
                }
                this.setState(1, 0, 0);
                return;
            }
            case 13: {
                this.velY = this.jumpVelocity;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts the attack or shot of the current action and marks the actor busy until update sees
     * the animation end.
     */
    private void startActionKind(final int kind) {
        this.busy = 1;
        switch (this.action) {
            case 0: {
                // Kind 8 fires shot 11 at speed 12 from the frame anchor, at angle 80, or 48 when
                // mirrored, the two lying 16 steps either side of 64. Kind 9 fires shot 9 at speed
                // 8, angle 0 when the target X is greater and 128 otherwise. Both use pose 4, or 8
                // in the hold pose.
                if (kind == 8) {
                    if (this.holdFlag == 1) {
                        this.setState(8, 0, 0);
                    }
                    else {
                        this.setState(4, 0, 0);
                    }
                    this.shotAngle = 80;
                    if (this.flipped == 1) {
                        this.shotAngle = 48;
                    }
                    this.computePosition(this.tmpPos);
                    this.game.spawnEnemyShot(11, this.tmpPos[0], this.tmpPos[1], this.shotAngle, 12, 0, 0);
                    break;
                }
                if (kind == 9) {
                    if (this.holdFlag == 1) {
                        this.setState(8, 0, 0);
                    }
                    else {
                        this.setState(4, 0, 0);
                    }
                    this.shotAngle = 128;
                    if (this.facingLeft == 1) {
                        this.shotAngle = 0;
                    }
                    this.computePosition(this.tmpPos);
                    this.game.spawnEnemyShot(9, this.tmpPos[0], this.tmpPos[1], this.shotAngle, 8, 0, 0);
                    break;
                }
                // Any other kind, such as 16 from the decision block, restarts state 18, which
                // fires shot 18 on its fifth step in update.
                this.setState(18, 0, 1);
                return;
            }
            // Action 8 drops shot 17 at angle 192 from the frame anchor once; bombDropped blocks
            // repeats and hides the carried bomb in draw.
            case 8: {
                this.busy = 0;
                if (this.bombDropped != 1) {
                    this.bombDropped = 1;
                    this.computePosition(this.tmpPos);
                    this.game.spawnEnemyShot(17, this.tmpPos[0], this.tmpPos[1], 192, 0, 0, 0);
                }
                return;
            }
            case 10: {
                // The shot angle follows the aim angle, except that 128 becomes 120 and any
                // unlisted angle, such as 0, becomes 8.
                if (kind == 15) {
                    if (this.targetAngle == 128) {
                        this.shotAngle = 120;
                    }
                    else if (this.targetAngle == 112) {
                        this.shotAngle = 112;
                    }
                    else if (this.targetAngle == 96) {
                        this.shotAngle = 96;
                    }
                    else if (this.targetAngle == 80) {
                        this.shotAngle = 80;
                    }
                    else if (this.targetAngle == 64) {
                        this.shotAngle = 64;
                    }
                    else if (this.targetAngle == 48) {
                        this.shotAngle = 48;
                    }
                    else if (this.targetAngle == 32) {
                        this.shotAngle = 32;
                    }
                    else if (this.targetAngle == 16) {
                        this.shotAngle = 16;
                    }
                    else {
                        this.shotAngle = 8;
                    }
                    this.computePosition(this.tmpPos);
                    this.game.spawnEnemyShot(13, this.tmpPos[0], this.tmpPos[1], this.shotAngle, 6, 0, 0);
                }
                return;
            }
            case 12: {
                this.computePosition(this.tmpPos);
                // The volley shot starts at the frame anchor jittered by nextInt() % 3 and % 4
                // pixels, so -2 to 2 horizontally and -3 to 3 vertically.
                this.game.spawnEnemyShot(12, this.tmpPos[0] + (GameScreen.random.nextInt() % 3 << 8), this.tmpPos[1] + (GameScreen.random.nextInt() % 4 << 8), 192, 0, 0, 0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the actor relative to cameraX in whole pixels and sets drawn so update starts stepping
     * the animation. Source rectangles come from columns 0 to 3 of the frame data and the draw
     * offset from columns 4 and 5, one pixel lower than stored.
     */
    final void draw(final PaintContext canvas, final int cameraX) {
        this.drawn = 1;
        // blink while the remove timer runs out
        if (this.removeTimer > 0 && this.removeTimer < 8 && (this.removeTimer & 0x1) != 0x0) {
            // Drawing is skipped when the timer is 7, 5, 3 or 1.
            return;
        }
        final byte frame = GameScreen.actionFrameMap[this.action][this.animState][this.frameStep];
        final int screenLeft = this.posX - cameraX >> 8;
        final int screenTop = this.posY >> 8;
        this.drawFlags = 0;
        if (this.flipped == 1) {
            this.drawFlags = 2;
        }
        switch (this.action) {
            case 0: {
                int drawX;
                // Mirrored frames reflect the offset about posX: offset -5 and width 20 span -5 to
                // 15 unmirrored and -15 to 5 mirrored.
                if (this.flipped == 1) {
                    drawX = screenLeft + -GameScreen.frameData[this.phase][frame][4] - GameScreen.frameData[this.phase][frame][2];
                }
                else {
                    drawX = screenLeft + GameScreen.frameData[this.phase][frame][4];
                }
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][frame][0], GameScreen.frameData[this.phase][frame][1], GameScreen.frameData[this.phase][frame][2], GameScreen.frameData[this.phase][frame][3], this.drawFlags, drawX, screenTop + GameScreen.frameData[this.phase][frame][5] + 1, 20);
                break;
            }
            case 8: {
                // While the bomb is held, frame 11 is drawn at the current frame's anchor from
                // columns 6 and 7, before the body.
                if (this.bombDropped == 0) {
                    this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][11][0], GameScreen.frameData[this.phase][11][1], GameScreen.frameData[this.phase][11][2], GameScreen.frameData[this.phase][11][3], this.drawFlags, screenLeft + GameScreen.frameData[this.phase][frame][6] + GameScreen.frameData[this.phase][11][4], screenTop + GameScreen.frameData[this.phase][frame][7] + GameScreen.frameData[this.phase][11][5] + 1, 20);
                }
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][frame][0], GameScreen.frameData[this.phase][frame][1], GameScreen.frameData[this.phase][frame][2], GameScreen.frameData[this.phase][frame][3], this.drawFlags, screenLeft + GameScreen.frameData[this.phase][frame][4], screenTop + GameScreen.frameData[this.phase][frame][5] + 1, 20);
                break;
            }
            case 10: {
                int drawX;
                if (this.flipped == 1) {
                    drawX = screenLeft + -GameScreen.frameData[this.phase][frame][4] - GameScreen.frameData[this.phase][frame][2];
                }
                else {
                    drawX = screenLeft + GameScreen.frameData[this.phase][frame][4];
                }
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][frame][0], GameScreen.frameData[this.phase][frame][1], GameScreen.frameData[this.phase][frame][2], GameScreen.frameData[this.phase][frame][3], this.drawFlags, drawX, screenTop + GameScreen.frameData[this.phase][frame][5] + 1, 20);
                // Overlay frame 0 to 2 from animFrame, drawn unmirrored at its own offset.
                final int animFrame = this.animFrame;
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][animFrame][0], GameScreen.frameData[this.phase][animFrame][1], GameScreen.frameData[this.phase][animFrame][2], GameScreen.frameData[this.phase][animFrame][3], 0, screenLeft + GameScreen.frameData[this.phase][animFrame][4], screenTop + GameScreen.frameData[this.phase][animFrame][5] + 1, 20);
                break;
            }
            case 12: {
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][frame][0], GameScreen.frameData[this.phase][frame][1], GameScreen.frameData[this.phase][frame][2], GameScreen.frameData[this.phase][frame][3], this.drawFlags, screenLeft + GameScreen.frameData[this.phase][frame][4], screenTop + GameScreen.frameData[this.phase][frame][5] + 1, 20);
                // Overlay frames 1 and 2 alternate, placed by the sum of their offset and anchor
                // columns.
                final int overlay = 1 + this.animFrame;
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][overlay][0], GameScreen.frameData[this.phase][overlay][1], GameScreen.frameData[this.phase][overlay][2], GameScreen.frameData[this.phase][overlay][3], this.drawFlags, screenLeft + GameScreen.frameData[this.phase][overlay][4] + GameScreen.frameData[this.phase][overlay][6], screenTop + GameScreen.frameData[this.phase][overlay][5] + GameScreen.frameData[this.phase][overlay][7], 20);
                break;
            }
            case 13: {
                this.game.drawScaledSprite(canvas, GameScreen.images[this.spriteSet], GameScreen.frameData[this.phase][frame][0], GameScreen.frameData[this.phase][frame][1], GameScreen.frameData[this.phase][frame][2], GameScreen.frameData[this.phase][frame][3], this.drawFlags, screenLeft + GameScreen.frameData[this.phase][frame][4], screenTop + GameScreen.frameData[this.phase][frame][5] + 1, 20);
                break;
            }
            default: {
                break;
            }
        }
        this.drawFlags = 0;
    }
}

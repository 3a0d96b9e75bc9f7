/*
 * Runs one rideable vehicle: an empty vehicle waits to be boarded (state 1), carries the player
 * while driven (state 2), or is launched forward as a charge (state 3), and state 0 means
 * inactive. update is called once per frame with the input bits. It reads the world's frame tables
 * to get hitboxes and muzzle points, moves the vehicle through the tile map in four sub-steps, and
 * scrolls the camera while the player rides (stage mode 1). Positions are fixed-point with 8
 * fractional bits, so x >> 8 is a pixel and a further >> 2 is a 4-pixel tile column.
 */
package unnamed;

final class Hero
{
  /**
   * 0 inactive, 1 empty and waiting to be boarded, 2 driven, 3 charging; changed only through
   * setState so that each state's setup runs.
   */
  int    state;
  /**
   * x and y are in 1/256 pixel units and are world-relative, not screen-relative.
   */
  int    x;
  int    y;
  /**
   * Working position for the current frame; it is copied into x and y only after the tile
   * collision pass.
   */
  private int    newX;
  private int    newY;
  /**
   * Vertical velocity in 1/256 pixel per frame: a jump starts at -3520 and gravity adds 768 per
   * frame, capped at 3072.
   */
  private int    velY;
  int    animation;
  int    frame;
  int    frameStep;
  /**
   * One of 16 aim directions: 0 is right, 4 up, 8 left and 12 down, as the inputs in update map
   * them; turnToward changes it by at most one step per call.
   */
  int    heading;
  /**
   * Heading before the last turn step; turnToward uses it to pick a direction when the target is
   * exactly opposite.
   */
  private int    lastHeading;
  /**
   * Raw input from the latest update, kept even when input is locked, so setState(2) can see
   * whether down (0x2) is held.
   */
  private int    keys;
  int    crouching;
  private int    airborne;
  int    dying;
  int    deathTimer;
  /**
   * Set only by setState(3); while it is 1, update skips driving and steering and runs the
   * ram-forward logic instead.
   */
  private int    charging;
  /**
   * Frames of invulnerability, because loseLife returns early while it is above zero.
   */
  int    cooldown;
  /**
   * Allows one cannon shell at a time; it is cleared on boarding and on exit, not by the shot
   * itself.
   */
  int    shellInFlight;
  private int   muzzleX;
  private int   muzzleY;
  private int    fireCooldown;
  /**
   * Counts down to -1, and -1 means idle; a cannon shot sets it to 4, which blocks further special
   * shots and crouch changes until it expires.
   */
  int    actionTimer;
  /**
   * 0 normal, 1 exiting (the player leaves), 2 entering (the player has just boarded); most
   * driving input is ignored unless it is 0.
   */
  int    phase;
  int    verticalSpeed;
  private int[] boardBox;
  private int[] frameBox;
  private int[] collisionBox;
  /**
   * Shots left in the current machine-gun burst, and frames until the next one.
   */
  private int    burstCount;
  private int    burstDelay;
  final GameScreen world;

  private void resetBurst()
  {
    burstCount = 0;
    burstDelay = 0;
  }
    /**
     * Restarts from frame 0 only when the animation really changes, so calling it every frame with
     * the same value does not freeze the animation on its first frame.
     */
    private void setAnimation(int newAnimation) {
        if (animation == newAnimation) {
            return;
        }
        this.animation = newAnimation;
        this.frameStep = 0;
        this.frame     = 0;
    }

    /**
     * Returns a shared array that the next call overwrites. It is all zeros when column 9 of the
     * current frame's row is 0; otherwise columns 11 to 14 give the x and y offsets in pixels plus
     * the width and height.
     */
    final int[] getFrameBox() {
        byte tile = this.world.vehicleAnimations[this.animation][this.frame];
        byte type = this.world.vehicleFrames[tile][9];

        this.frameBox[0] = 0;
        this.frameBox[1] = 0;
        this.frameBox[2] = 0;
        this.frameBox[3] = 0;

        if (type != 0) {
            this.frameBox[0] = (this.x >> 8) + this.world.vehicleFrames[tile][11];
            this.frameBox[1] = (this.y >> 8) + this.world.vehicleFrames[tile][12];
            this.frameBox[2] =  this.world.vehicleFrames[tile][13];
            this.frameBox[3] =  this.world.vehicleFrames[tile][14];
        }
        return this.frameBox;
    }

    /**
     * Works like getFrameBox but takes columns 15 to 18. update also writes collisionBox directly,
     * so its contents are only valid until the next such write.
     */
    final int[] getCollisionBox() {
        byte tile = this.world.vehicleAnimations[this.animation][this.frame];
        byte type = this.world.vehicleFrames[tile][9];

        this.collisionBox[0] = 0;
        this.collisionBox[1] = 0;
        this.collisionBox[2] = 0;
        this.collisionBox[3] = 0;

        if (type != 0) {
            this.collisionBox[0] = (this.x >> 8) + this.world.vehicleFrames[tile][15];
            this.collisionBox[1] = (this.y >> 8) + this.world.vehicleFrames[tile][16];
            this.collisionBox[2] =  this.world.vehicleFrames[tile][17];
            this.collisionBox[3] =  this.world.vehicleFrames[tile][18];
        }

        return this.collisionBox;
    }

  /**
   * The three box arrays must exist before reset runs, because reset clears them.
   */
  Hero(GameScreen world)
  {
    this.world = world;
    boardBox = new int[4];
    frameBox = new int[4];
    collisionBox = new int[4];
    reset(0, 0, 0);
  }

  /**
   * startX and startY are in pixels and are shifted into 1/256 units. newState is applied last,
   * after every field is cleared, so setState's setup is not undone.
   */
  final void reset(int newState, int startX, int startY)
  {
    boardBox[0] = 0;
    boardBox[1] = 0;
    boardBox[2] = 0;
    boardBox[3] = 0;
    frameBox[0] = 0;
    frameBox[1] = 0;
    frameBox[2] = 0;
    frameBox[3] = 0;
    collisionBox[0] = 0;
    collisionBox[1] = 0;
    collisionBox[2] = 0;
    collisionBox[3] = 0;
    dying = 0;
    crouching = 0;
    airborne = 0;
    actionTimer = -1;
    cooldown = 0;
    deathTimer = 0;
    charging = 0;
    shellInFlight = 0;
    muzzleX = 0;
    muzzleY = 0;
    fireCooldown = 0;
    phase = 0;
    verticalSpeed = 0;
    x = startX << 8;
    y = startY << 8;
    newX = x;
    newY = y;
    velY = 0;
    heading = 0;
    lastHeading = 1;
    animation = 0;
    frame = 0;
    frameStep = 0;
    resetBurst();
    setState(newState);
  }

  /**
   * Entering state 1 hands control away from the rider (mode 0). Entering state 2 gives 16 frames
   * of invulnerability and starts crouched if down is already held. Entering state 3 starts the
   * charge and drops the player back into play at the vehicle's position.
   */
  final void setState(int newState)
  {
    state = newState;
    switch (state)
    {
    case 0:
    default:
      break;
    case 1:
      world.stage.mode = 0;
      phase = 0;
      setAnimation(10);
      break;
    case 2:
      phase = 0;
      cooldown = 16;
      if ((keys & 0x2) != 0) {
        startCrouch(3);
      } else {
        setAnimation(4);
      }
      break;
    case 3:
      charging = 1;
      setAnimation(1);
      world.stage.mode = 0;
      world.player.spawnAt(x, y);
    }
  }

  /**
   * Takes no damage while dying, charging, invulnerable or entering or exiting. When barValue
   * falls to zero or below, a 30-frame death timer starts; otherwise the hit animation 13 plays
   * with 28 frames of invulnerability.
   */
  final void loseLife()
  {
    if ((dying == 1) || (charging == 1) || (cooldown > 0) || (phase != 0)) {
      return;
    }
    if (GameScreen.musicToggle == 1)
    {
      GameScreen.shakeLength = 4;
      GameScreen.shakeView();
    }
    // Clamped to 0 so that further hits cannot drive the bar negative.
    if (--world.stage.barValue <= 0)
    {
      world.stage.barValue = 0;
      dying = 1;
      deathTimer = 30;
      setAnimation(0);
      world.playSound(22, 0);
    } else {
      cooldown = 28;
      setAnimation(13);
    }
  }

  /**
   * Returns how far to scroll the camera for this frame, in 1/256 pixels, and 0 when nothing
   * scrolls or the vehicle is inactive or destroyed.
   */
  final int update(int input)
  {
    int falling = -1;
    int sideTile = 0;
    int[] position = new int[2];
    int[] velocity = new int[2];

    keys = input;
    if (state == 0)
    {
      return 0;
    }

    // Locked input is cleared after keys is stored, so state changes still see the real buttons.
    if (world.stageControl.inputLocked == 1) {
      input = 0;
    }
    if (cooldown > 0) {
      cooldown -= 1;
    }
    if (actionTimer > -1) {
      actionTimer -= 1;
    }
    if (fireCooldown > 0) {
      fireCooldown -= 1;
    }
    // While entering, verticalSpeed rises by 12 per frame from -18 toward 0 and stops there; while
    // exiting, it falls by 16 per frame without a limit.
    if (phase == 2) {
      if (verticalSpeed < 0)
      {
        verticalSpeed += 12;
        if (verticalSpeed > 0) {
          verticalSpeed = 0;
        }
      }
    }
    else if (phase == 1) {
      verticalSpeed -= 16;
    }
    int mx = 0;

    newX = x;
    newY = y;
    int speedX = 0;
    if ((dying != 0) || (charging != 0))
    {
      if (dying == 1)
      {
        if (deathTimer > 0)
        {
          // The death countdown waits until the vehicle has landed.
          if (airborne == 0)
          {
            deathTimer -= 1;
            if (deathTimer <= 0)
            {
              // If the player is still riding when the timer runs out, the player is placed at the
              // vehicle's screen position and killed along with it.
              if (world.stage.mode == 1)
              {
                world.stage.mode = 0;
                world.player.posX = (x - world.camera.pixelX);
                world.player.posY = y;
                world.player.setInputEnabled(0);
                world.player.die();
              }
              die();
              return 0;
            }
            // Until then, a driven vehicle can still be left with the exit (0x100) or jump (0x20)
            // bit, and the player respawns at the vehicle.
            if (world.stage.mode == 1)
            {
              if (state == 2)
              {
                if (((input & 0x100) != 0) || ((input & 0x20) != 0) || (((input & 0x20) != 0) && ((input & 0x2) != 0)))
                {
                  world.stage.mode = 0;
                  world.player.spawnAt(x, y);
                }
              }
            }
          }
        }
      }
      else if (charging == 1)
      {
        getCollisionBox();
        // A hit reported by the stage control destroys the charging vehicle at once.
        if (1 == world.stageControl.checkHit(collisionBox))
        {
          die();
          return 0;
        }
        int index = 0;
        while (index < 20) {
          // Every live enemy that overlaps takes charge damage and adds 100 points. An enemy whose
          // action is above 9 also stops the charge, so later enemies in the loop are not checked.
          if ((world.enemies[index].action >= 0) && (world.enemies[index].dead != 1) && (1 == GameScreen.rectsOverlap(collisionBox, world.enemies[index].hitbox)))
          {
            if (world.enemies[index].action > 9)
            {
              world.enemies[index].takeDamage(world.stage.weaponDamage[10], 1);
              world.stage.addScore(100);
              die();
              return 0;
            }
            world.enemies[index].takeDamage(world.stage.weaponDamage[10], 1);
            world.stage.addScore(100);
          }
          index++;
      }
        // 4096 is 16 pixels per frame, four times walking speed.
        speedX = 4096;
      }
    }
    else
    {
      if ((state == 1) && (phase == 0))
      {
        // Boarding zone in pixels: 24 wide and 16 tall, starting 13 pixels left of the vehicle and
        // 35 above it.
        boardBox[0] = ((x >> 8) - 13);
        boardBox[1] = ((y >> 8) - 35);
        boardBox[2] = 24;
        boardBox[3] = 16;
        // posX of the player is screen-relative, so camera.pixelX is added before shifting to
        // compare in world pixels.
        int playerX = (world.player.posX + world.camera.pixelX >> 8);
        int playerY = world.player.posY >> 8;
        // Boarding happens only when a live, active player falls (velY > 0) into the zone while
        // input is unlocked, and the point must lie strictly inside it.
        if ((world.player.velY > 0) && (world.player.airborne == 1) && (world.player.active == 1) && (world.player.dead == 0) && (world.stageControl.inputLocked == 0) && (playerX > boardBox[0]) && (playerX < boardBox[0] + boardBox[2]) && (playerY > boardBox[1]) && (playerY < boardBox[1] + boardBox[3]))
        {
          world.stage.mode = 1;
          resetBurst();
          shellInFlight = 0;
          world.player.setPhase(0);
          world.player.facing = 1;
          // The player's position becomes unused while it rides; the exit path puts it back
          // through spawnAt.
          world.player.posX = 0;
          world.player.posY = 0;
          world.player.airborne = 0;
          world.player.crouching = 0;
          world.player.lockTimer = 0;

          verticalSpeed = -18;
          phase = 2;
          crouching = 0;
          airborne = 0;
          setAnimation(11);
          world.playSound(21, 0);
        }
      }
      else if (animation != 13)
      {
        // During a walk-in or special sequence the input is replaced by right only, so the vehicle
        // drives right and ignores all other buttons.
        if ((world.player.walkingIn == 1) || (world.player.hasSpecial == 1)) {
          input = 8;
        }
        if (((input & 0x200) != 0) && (airborne == 0) && (phase == 0))
        {
          // A charge may only start from the ground in normal phase. Because setState(3) sets
          // charging, the driving block below is skipped in the same frame.
          setState(3);
        }

        if (charging == 0)
        {
          if ((phase == 0) && (airborne == 0))
          {
            if ((input & 0x100) != 0)
            {
              startExit();
              world.playSound(21, 0);
            }
            else if ((input & 0x20) != 0)
            {
              // Jumping while crouched leaves the vehicle instead of jumping.
              if (crouching == 1)
              {
                startExit();
                world.playSound(21, 0);
              }
              else if (airborne != 1)
              {
                airborne = 1;
                crouching = 0;
                actionTimer = -1;
                velY = -3520;
                setAnimation(8);
              }
            }
          }
          if (phase == 0)
          {
            if ((input & 0x40) != 0)
            {
              // Special shots wait for actionTimer to return to idle. The spawn offset comes from
              // columns 19 and 20 of the frame, and x is made screen-relative for spawnShot.
              if (actionTimer <= -1)
              {
                byte tile = world.vehicleAnimations[animation][frame];

                int spawnX = x + (world.vehicleFrames[tile][19] << 8);
                spawnX -= world.camera.pixelX;
                int spawnY = y + (world.vehicleFrames[tile][20] << 8);
                // Standing fires a cannon shell (type 7), one at a time; crouched drops a bomb
                // (type 6), up to two in flight. Ammunition is taken only when spawnShot returns
                // an index of 0 or more.
                if (crouching == 0)
                {
                  if ((world.stage.cannons > 0) && (shellInFlight == 0))
                  {
                    actionTimer = 4;
                    int spawned = world.spawnShot(7, spawnX, spawnY, 0, world.stage.weaponDamage[6]);
                    if (spawned >= 0)
                    {
                      shellInFlight = 1;
                      world.stage.cannons -= 1;
                    }
                  }
                } else if ((world.stage.bombs > 0) && (world.stage.grenadesInFlight < 2))
                {
                  int spawned = world.spawnShot(6, spawnX, spawnY, 0, world.stage.weaponDamage[6]);
                  if (spawned >= 0)
                  {
                    world.stage.grenadesInFlight += 1;
                    world.stage.bombs -= 1;
                  }
                }
              }
            }

            // Pressing fire restarts a 6-shot burst. burstDelay first drops to -1, so the first
            // shot fires this frame, then one every second frame: 6 shots take 11 frames.
            if ((input & 0x10) != 0)
            {
              burstCount = 6;
              burstDelay = 0;
            }
            if (burstCount > 0)
            {
              burstDelay -= 1;
              if (burstDelay <= 0)
              {
                burstDelay = 2;

                byte tile = world.vehicleAnimations[animation][frame];
                fireCooldown = 1;

                // The muzzle point is the frame's gun mount (columns 7 and 8) plus the heading's
                // barrel offset (gunFrames columns 6 and 7).
                muzzleX = x + (world.vehicleFrames[tile][7] + world.gunFrames[heading][6] << 8);
                muzzleX -= world.camera.pixelX;
                muzzleY = (y + (world.vehicleFrames[tile][8] + world.gunFrames[heading][7] << 8));


                // Maps the 16 headings onto 256 angle units with a jitter of -3 to 3. For example,
                // heading 4 gives 64, so the shot angle falls between 61 and 67; adding 256 before
                // the mask keeps negative jitter in range.
                int angle = (heading << 4) + GameScreen.random.nextInt() % 4 + 256 & 0xFF;
                world.spawnShot(20, muzzleX, muzzleY, angle, 256);
                burstCount -= 1;
              }
            }
          }

          if (phase == 0)
          {
            // Holding down on the ground crouches first with animation 5. While crouched, left and
            // right crawl at 4 pixels per frame.
            if ((airborne == 0) && (actionTimer == -1) && ((input & 0x2) != 0))
            {
              if (crouching == 0) {
                startCrouch(5);
              }
              else if ((input & 0x4) != 0)
              {
                speedX = -1024;
                setAnimation(7);
              }
              else if ((input & 0x8) != 0)
              {
                speedX = 1024;
                setAnimation(6);
              }
              else {
                setAnimation(3);
              }
            }
            else if (crouching == 1)
            {
              crouching = 0;
              setAnimation(4);
            }
            else if ((input & 0x4) != 0)
            {
              speedX = -1024;
              if (airborne == 0) {
                setAnimation(2);
              }
            }
            else if ((input & 0x8) != 0)
            {
              speedX = 1024;
              if (airborne == 0) {
                setAnimation(1);
              }
            }
            else if ((actionTimer == -1) && (airborne == 0)) {
              setAnimation(0);
            }
          }

          if (phase == 0)
          {
            // Up or down combined with left or right aims diagonally. Left alone aims 8 and right
            // alone aims 0; with no direction held, the aim stays where it is.
            if ((input & 0x1) != 0)
            {
              if ((input & 0x4) != 0) {
                turnToward(6);
              } else if ((input & 0x8) != 0) {
                turnToward(2);
              } else {
                turnToward(4);
              }
            }
            else if ((input & 0x2) != 0)
            {
              if ((input & 0x4) != 0) {
                turnToward(10);
              } else if ((input & 0x8) != 0) {
                turnToward(14);
              } else {
                turnToward(12);
              }
            }
            else if ((input & 0x4) != 0) {
              turnToward(8);
            } else if ((input & 0x8) != 0) {
              turnToward(0);
            }
          }

        }

        // Frames whose column 10 is 1 ram enemies while moving: each overlapping enemy with an
        // action from 0 to 9 takes ram damage and adds 100 points.
        if ((speedX != 0) && (1 == world.vehicleFrames[world.vehicleAnimations[animation][frame]][10]))
        {
          getCollisionBox();

          for (int index = 0; index < 20; index++)
          {
            if ((world.enemies[index].action < 0) || (world.enemies[index].action > 9) || (world.enemies[index].dead == 1) ||  (1 != GameScreen.rectsOverlap(collisionBox, world.enemies[index].hitbox)))
              continue;
            world.enemies[index].takeDamage(world.stage.weaponDamage[9], 1);
            world.stage.addScore(100);
          }
        }

      }

    }

    position[0] = (newX - world.camera.pixelX);
    position[1] = newY;
    velocity[0] = speedX;
    velocity[1] = velY;
    int speedX2 = velocity[0];
    newX = (position[0] + world.camera.pixelX);
    newY = position[1];
    speedX = speedX2;
    velY = velocity[1];

    // A 35 by 24 pixel probe is placed at the position after this frame's move. Movement stops
    // only when a blocking enemy (nonzero cost) is on the side the vehicle is moving toward, so
    // the vehicle can still back away.
    if (charging == 0)
    {
      collisionBox[0] = ((x + speedX >> 8) - 18);
      collisionBox[1] = ((y >> 8) - 24);
      collisionBox[2] = 35;
      collisionBox[3] = 24;
      for (int index = 0; index < 20; index++) {
        if ((world.enemies[index].action < 0) || (world.enemies[index].dead == 1) || (world.stage.getCost(world.enemies[index].action, 0) == 0) || (1 != GameScreen.rectsOverlap(collisionBox, world.enemies[index].getHitbox())))
        {
          continue;
        }
        if ((speedX < 0) && (world.enemies[index].posX < x))
        {
          speedX = 0;
          break;
        }
        if ((speedX <= 0) || (world.enemies[index].posX <= x))
        {
          continue;
        }
        speedX = 0;
        break;
      }
    }

    if (world.player.walkingIn == 0)
    {
      // The move is split into four sub-steps so that thin walls are not skipped. For example,
      // speedX 1024 gives 256 per step, which is 1 pixel.
      int stepX = speedX >> 2;
      int stepY = velY >> 2;

      int currentTileX = newX >> 8 >> 2;
      int currentTileY = newY >> 8 >> 2;
      int nextTileX = currentTileX;

      int collisionX = 0;
      int blockedX = 0;

      for (int step = 0; step < 4; step++)
      {
        if (blockedX == 0)
        {
          // While the player rides, the vehicle cannot leave the left edge of the screen;
          // otherwise it only cannot go below world x 0.
          if (world.stage.mode == 1)
          {
            int camX = newX - world.camera.pixelX + stepX;
            if (camX < 0) {
              newX = world.camera.pixelX;
            } else {
              newX += stepX;
            }
          }
          else
          {
            newX += stepX;
            if (newX < 0) {
              newX = 0;
            }
          }

          // A blocked column stops the horizontal move for the remaining sub-steps, while the
          // vertical move continues.
          nextTileX = newX >> 8 >> 2;
        }

        newY += stepY;

        int nextTileY = newY >> 8 >> 2;
        int tile;

        // Moving down into a tile from 20 to 39, or 40 and above during a boss, lifts y to the
        // last pixel row of the tile above: nextTileY 10 gives (9 * 4 + 3) = 39 pixels.
        if ((nextTileY - currentTileY > 0) && ((tile = world.camera.getTileAt(nextTileX, nextTileY)) >= 20))
        {
          if (tile < 40)
          {
            newY = ((nextTileY - 1 << 3) / 2 + 3 << 8);
            nextTileY--;
          }
          else if (world.activeBoss >= 0)
          {
            newY = ((nextTileY - 1 << 3) / 2 + 3 << 8);
            nextTileY--;
          }

        }

        if (currentTileX != nextTileX)
        {
          sideTile = world.camera.getTileAt(nextTileX, nextTileY);

          if (nextTileX - currentTileX > 0)
          {
            // Tiles 20 and 26, and 40 during a boss, are walls. The vehicle is pushed to the edge
            // pixel of its current column, at offset 3 when moving right or 1 when moving left. A
            // charging vehicle is destroyed on impact.
            if ((sideTile == 20) || (sideTile == 26) || ((world.activeBoss >= 0) && (sideTile == 40)))
            {
              newX = ((currentTileX << 2) + 3 << 8);
              nextTileX = currentTileX;
              blockedX = 1;
              if (charging == 1)
              {
                x = newX;
                die();
                return 0;
              }
            }
          } else if ((sideTile == 20) || (sideTile == 26) || ((world.activeBoss >= 0) && (sideTile == 40)))
          {
            newX = ((currentTileX << 2) + 1 << 8);
            nextTileX = currentTileX;
            blockedX = 1;
            if (charging == 1)
            {
              x = newX;
              die();
              return 0;
            }

          }

          // Tiles 21 and 27, and 41 during a boss, are steps: the code scans up the new column for
          // the first open tile and lifts the vehicle onto it. Outside a boss, tiles 40 and 27
          // also count as open.
          if ((sideTile == 21) || (sideTile == 27) || ((world.activeBoss >= 0) && (sideTile == 41)))
          {
            if (world.activeBoss >= 0)
            {
              for (int scanY = nextTileY - 1; scanY >= 0; scanY--)
              {
                int upTile = world.camera.getTileAt(nextTileX, scanY);
                if (upTile == 0)
                {
                  newY = ((scanY << 3) / 2 + 3 << 8);
                  nextTileY = scanY;
                  break;
                }
              }
            }
            else
            {
              for (int scanY = nextTileY - 1; scanY >= 0; scanY--)
              {
                int upTile = world.camera.getTileAt(nextTileX, scanY);
                if ((upTile == 0) || (upTile == 40) || (upTile == 27))
                {
                  newY = ((scanY << 3) / 2 + 3 << 8);
                  nextTileY = scanY;
                  break;
                }
              }
            }
          }

        }

        currentTileX = nextTileX;
        currentTileY = nextTileY;
      }

      // Only when descending, the code checks one and two tiles below for solid ground. If it
      // finds none, the vehicle is marked airborne and falling, which selects the fall animation
      // later.
      if (velY > 0)
      {
        int below = 1;

        for (; below <= 2; below++)
        {
          int tile = world.camera.getTileAt(currentTileX, currentTileY + below);
          if (tile < 20) {
            continue;
          }
          if (tile < 40)
          {
            velY = 0;
            newY = ((currentTileY << 3) / 2 + 3 << 8);
            if (airborne != 1) break;
            airborne = 0; break;
          }
          if (world.activeBoss >= 0)
          {
            velY = 0;
            newY = ((currentTileY << 3) / 2 + 3 << 8);
            if (airborne != 1) break;
            airborne = 0;
            break;
          }
        }

        if (below > 2)
        {
          airborne = 1;
          falling = 1;
        }
      }

    }
    else
    {
      // During a walk-in, tile collision and gravity are skipped, and the vehicle moves straight
      // by speedX.
      newX += speedX;
    }
    int ret = 0;
    x = newX;
    y = newY;
    // While ridden, moving right past scrollLimit scrolls the camera instead of moving further.
    // During a walk-in the overshoot is scrolled all at once; otherwise it is capped at 1024,
    // which is 4 pixels per frame.
    if (world.stage.mode == 1)
    {
      int camX = x - world.camera.pixelX;
      if (speedX > 0)
      {
        if (world.player.walkingIn == 1)
        {
          if (camX > world.camera.scrollLimit)
          {
            int overshoot = camX - world.camera.scrollLimit;
            x = (world.camera.scrollLimit + world.camera.pixelX);
            ret = world.camera.updateZone(overshoot);
          }
          if (x >= world.stage.walkInX) {
            world.player.walkingIn = 0;
          }
        }
        else if (world.player.hasSpecial == 1)
        {
          // 69632 is 272 pixels; the special sequence holds the vehicle there and flags the player
          // as capped.
          if (x - world.camera.pixelX >= 69632)
          {
            x = (69632 + world.camera.pixelX);
            world.player.capped = 1;
          }
        }
        else if ((world.camera.zoneEnd >= 0) && (world.camera.pixelX >= world.camera.zoneEnd))
        {
          // Once the camera reaches zoneEnd, the vehicle is held at 240 pixels (61440) from the
          // left edge of the screen.
          if (camX > 61440)
          {
            camX = 61440;
            x = (camX + world.camera.pixelX);
          }
        }
        else if (camX > world.camera.scrollLimit)
        {
          int scroll;
          if (camX - world.camera.scrollLimit > 1024)
          {
            scroll = 1024;
            camX -= 1024;
          }
          else
          {
            scroll = camX - world.camera.scrollLimit;
            camX = world.camera.scrollLimit;
          }
          ret = world.camera.updateZone(scroll);
        }

      }
      else if (speedX < 0)
      {
        // Moving left inside a zone returns a negative scroll, limited so that pixelX does not go
        // below zoneStart.
        if ((world.camera.zoneStart >= 0) && (world.camera.pixelX > world.camera.zoneStart))
        {
          if (camX < world.camera.scrollLimit)
          {
            ret = camX - world.camera.scrollLimit;
            if (world.camera.pixelX + ret < world.camera.zoneStart)
            {
              ret = world.camera.zoneStart - world.camera.pixelX;
              camX = world.camera.scrollLimit - ret;
            }
            else {
              camX = world.camera.scrollLimit;
            }
          }
        }
        else if (camX < 0)
        {
          camX = 0;
          x = world.camera.pixelX;
        }
      }
      // With no zone end, any excess past scrollLimit is scrolled by up to 2048 (8 pixels). For
      // example, an excess of 3000 returns 2048 and 1500 returns 1500.
      if ((world.camera.zoneEnd < 0) && (camX > world.camera.scrollLimit))
      {
        int excess;
        if ((excess = camX - world.camera.scrollLimit) / 2048 > 0)
          ret = 2048;
        else {
          ret = excess % 2048;
        }
      }
      if ((animation != 13) && (falling == 1) && (state != 1) && (dying == 0)) {
        setAnimation(9);
      }
    }

    // Gravity is applied after the move, so the new velY takes effect next frame.
    if (world.player.walkingIn == 0)
    {
      velY += 768;
      if (velY > 3072)
      {
        velY = 3072;
      }
    }

    if (state != 0)
    {
      // A -1 entry ends an animation's frame list. Walk, crawl and idle loop; jump, fall and the
      // empty-vehicle pose hold their last frame; the transitions 4, 5 and 13 settle into a rest
      // pose. The end of exit (12) puts the player back and empties the vehicle, and the end of
      // entry (11) makes it driven.
      frame += frameStep;
      if (world.vehicleAnimations[animation][frame] == -1)
      {
        switch (animation)
        {
        case 4:
          setAnimation(0);
          break;
        case 5:
          setAnimation(3);
          break;
        case 6:
        case 7:
        case 0:
        case 1:
        case 2:
        case 3:
          frame = 0;
          break;
        case 8:
          frame -= 1;
          break;
        case 10:
          frame -= 1;
          break;
        case 9:
          frame -= 1;
          break;
        case 13:
          setAnimation(0);
          break;
        case 12:
          world.player.spawnAt(x, y);
          setState(1);
          break;
        case 11:
          setState(2);
        }
      }
    }

    // A charging vehicle that reaches 240 pixels from the left edge of the screen is destroyed
    // there.
    if ((charging == 1) && (x - world.camera.pixelX >> 8 >= 240))
    {
      x = (world.camera.pixelX + 61440);
      die();
      return 0;
    }

    return ret;
  }

  /**
   * Clears actionTimer so that the crouch is not blocked by a pending cannon cooldown.
   */
  private void startCrouch(int animation)
  {
    crouching = 1;
    airborne = 0;
    actionTimer = -1;
    setAnimation(animation);
  }

  /**
   * Starts leaving the vehicle: the burst and cooldowns are cleared and phase 1 blocks driving
   * until animation 12 ends and update puts the player back.
   */
  private void startExit()
  {
    resetBurst();
    shellInFlight = 0;
    phase = 1;
    crouching = 0;
    airborne = 0;
    cooldown = 0;
    fireCooldown = 0;
    setAnimation(12);
  }

  /**
   * Moves heading one step toward target on the 16-step circle. A gap under 8 takes the direct
   * way; a gap over 8 takes the way round through 0. For example, from 14 to 2 (diff -12) it steps
   * up 15, 0, 1, 2.
   */
  private void turnToward(int target)
  {
    if (heading == target) {
      return;
    }
    int oldHeading = heading;
    int   diff     = target - heading;
    byte steps    = 16;


    int   distance = Math.abs(diff);

    if (distance < 8)
    {
      if (diff >= 0)
      {
        heading = (heading + 1) % steps;
      } else {


        heading -= 1;
        heading = (heading + steps) % steps;

      }
    }
    else if (distance > 8)
    {
      if (diff < 0)
      {
        heading = (heading + 1) % steps;
      } else {


        heading -= 1;
        heading = (heading + steps) % steps;

      }
    }
    else
    {
      if (lastHeading == steps - 1)
      {
        heading -= 1;
        heading = (heading + steps) % steps;

      }
      else if (lastHeading == 1)
      {
        heading = (heading + 1) % steps;
      }
      else if (heading < lastHeading) {
        heading = (heading + 1) % steps;
      } else {
        heading -= 1;
        heading = (heading + steps) % steps;

      }

    }

    lastHeading = oldHeading;
  }

  /**
   * Clears the state first, so that any later update returns at once. The debris is spawned 23
   * pixels above the vehicle's base.
   */
  private void die()
  {
    setState(0);
    world.spawnScatter(x >> 8, (y >> 8) - 23, 26, 23, 10);
    world.playSound(6, 0);
  }
}

package unnamed;

final class Hero
{
  int    state;
  int    x;
  int    y;
  private int    prevX;
  private int    prevY;
  private int    turnSpeed;
  int    direction;
  int    frame;
  int    frameStep;
  int    heading;
  private int    lastHeading;
  private int    keys;
  int    subState;
  private int    busy;
  int    dying;
  int    deathTimer;
  private int    locked;
  int    cooldown;
  int    grabbed;
  private int   bombX;
  private int   bombY;
  private int    fireCooldown;
  int    actionTimer;
  int    phase;
  int    verticalSpeed;
  private int[] hitBox;
  private int[] frameBox;
  private int[] collisionBox;
  private int    burstCount;
  private int    burstDelay;
  final GameScreen world;

  private void resetBurst()
  {
    burstCount = 0;
    burstDelay = 0;
  }
    private void setDirection(int newDirection) {
        if (direction == newDirection) {
            return;
        }
        this.direction = newDirection;
        this.frameStep = 0;
        this.frame     = 0;
    }

    final int[] getFrameBox() {
        byte tile = this.world.tileMap2[this.direction][this.frame];
        byte type = this.world.collision[tile][9];

        this.frameBox[0] = 0;
        this.frameBox[1] = 0;
        this.frameBox[2] = 0;
        this.frameBox[3] = 0;

        if (type != 0) {
            this.frameBox[0] = (this.x >> 8) + this.world.collision[tile][11];
            this.frameBox[1] = (this.y >> 8) + this.world.collision[tile][12];
            this.frameBox[2] =  this.world.collision[tile][13];
            this.frameBox[3] =  this.world.collision[tile][14];
        }
        return this.frameBox;
    }

    final int[] getCollisionBox() {
        byte tile = this.world.tileMap2[this.direction][this.frame];
        byte type = this.world.collision[tile][9];

        this.collisionBox[0] = 0;
        this.collisionBox[1] = 0;
        this.collisionBox[2] = 0;
        this.collisionBox[3] = 0;

        if (type != 0) {
            this.collisionBox[0] = (this.x >> 8) + this.world.collision[tile][15];
            this.collisionBox[1] = (this.y >> 8) + this.world.collision[tile][16];
            this.collisionBox[2] =  this.world.collision[tile][17];
            this.collisionBox[3] =  this.world.collision[tile][18];
        }

        return this.collisionBox;
    }

  Hero(GameScreen world)
  {
    this.world = world;
    hitBox = new int[4];
    frameBox = new int[4];
    collisionBox = new int[4];
    reset(0, 0, 0);
  }

  final void reset(int newState, int startX, int startY)
  {
    hitBox[0] = 0;
    hitBox[1] = 0;
    hitBox[2] = 0;
    hitBox[3] = 0;
    frameBox[0] = 0;
    frameBox[1] = 0;
    frameBox[2] = 0;
    frameBox[3] = 0;
    collisionBox[0] = 0;
    collisionBox[1] = 0;
    collisionBox[2] = 0;
    collisionBox[3] = 0;
    dying = 0;
    subState = 0;
    busy = 0;
    actionTimer = -1;
    cooldown = 0;
    deathTimer = 0;
    locked = 0;
    grabbed = 0;
    bombX = 0;
    bombY = 0;
    fireCooldown = 0;
    phase = 0;
    verticalSpeed = 0;
    x = startX << 8;
    y = startY << 8;
    prevX = x;
    prevY = y;
    turnSpeed = 0;
    heading = 0;
    lastHeading = 1;
    direction = 0;
    frame = 0;
    frameStep = 0;
    resetBurst();
    setState(newState);
  }

  final void setState(int newState)
  {
    state = newState;
    switch (state)
    {
    case 0:
    default:
      break;
    case 1:
      world.camera3.mode = 0;
      phase = 0;
      setDirection(10);
      break;
    case 2:
      phase = 0;
      cooldown = 16;
      if ((keys & 0x2) != 0) {
        startAnim(3);
      } else {
        setDirection(4);
      }
      break;
    case 3:
      locked = 1;
      setDirection(1);
      world.camera3.mode = 0;
      world.player.spawnAt(x, y);
    }
  }

  final void loseLife()
  {
    if ((dying == 1) || (locked == 1) || (cooldown > 0) || (phase != 0)) {
      return;
    }
    if (GameScreen.musicToggle == 1)
    {
      GameScreen.frame = 4;
      GameScreen.initResources();
    }
    if (--world.camera3.barValue <= 0)
    {
      world.camera3.barValue = 0;
      dying = 1;
      deathTimer = 30;
      setDirection(0);
      world.setSelection(22, 0);
    } else {
      cooldown = 28;
      setDirection(13);
    }
  }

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

    if (world.camera2.inputLocked == 1) {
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

    prevX = x;
    prevY = y;
    int speedX = 0;
    if ((dying != 0) || (locked != 0))
    {
      if (dying == 1)
      {
        if (deathTimer > 0)
        {
          if (busy == 0)
          {
            deathTimer -= 1;
            if (deathTimer <= 0)
            {
              if (world.camera3.mode == 1)
              {
                world.camera3.mode = 0;
                world.player.posX = (x - world.camera.pixelX);
                world.player.posY = y;
                world.player.setInputLock(0);
                world.player.die();
              }
              die();
              return 0;
            }
            if (world.camera3.mode == 1)
            {
              if (state == 2)
              {
                if (((input & 0x100) != 0) || ((input & 0x20) != 0) || (((input & 0x20) != 0) && ((input & 0x2) != 0)))
                {
                  world.camera3.mode = 0;
                  world.player.spawnAt(x, y);
                }
              }
            }
          }
        }
      }
      else if (locked == 1)
      {
        getCollisionBox();
        if (1 == world.camera2.checkHit(collisionBox))
        {
          die();
          return 0;
        }
        int index = 0;
        while (index < 20) {
          if ((world.particles[index].action >= 0) && (world.particles[index].dead != 1) && (1 == GameScreen.rectsOverlap(collisionBox, world.particles[index].hitbox)))
          {
            if (world.particles[index].action > 9)
            {
              world.particles[index].tickAction(world.camera3.scores[10], 1);
              world.camera3.addScore(100);
              die();
              return 0;
            }
            world.particles[index].tickAction(world.camera3.scores[10], 1);
            world.camera3.addScore(100);
          }
          index++;
      }
        speedX = 4096;
      }
    }
    else
    {
      if ((state == 1) && (phase == 0))
      {
        hitBox[0] = ((x >> 8) - 13);
        hitBox[1] = ((y >> 8) - 35);
        hitBox[2] = 24;
        hitBox[3] = 16;
        int playerX = (world.player.posX + world.camera.pixelX >> 8);
        int playerY = world.player.posY >> 8;
        if ((world.player.velY > 0) && (world.player.airborne == 1) && (world.player.active == 1) && (world.player.dead == 0) && (world.camera2.inputLocked == 0) && (playerX > hitBox[0]) && (playerX < hitBox[0] + hitBox[2]) && (playerY > hitBox[1]) && (playerY < hitBox[1] + hitBox[3]))
        {
          world.camera3.mode = 1;
          resetBurst();
          grabbed = 0;
          world.player.setPhase(0);
          world.player.facing = 1;
          world.player.posX = 0;
          world.player.posY = 0;
          world.player.airborne = 0;
          world.player.crouching = 0;
          world.player.lockTimer = 0;

          verticalSpeed = -18;
          phase = 2;
          subState = 0;
          busy = 0;
          setDirection(11);
          world.setSelection(21, 0);
        }
      }
      else if (direction != 13)
      {
        if ((world.player.hasControl == 1) || (world.player.hasSpecial == 1)) {
          input = 8;
        }
        if (((input & 0x200) != 0) && (busy == 0) && (phase == 0))
        {
          setState(3);
        }

        if (locked == 0)
        {
          if ((phase == 0) && (busy == 0))
          {
            if ((input & 0x100) != 0)
            {
              startHurt();
              world.setSelection(21, 0);
            }
            else if ((input & 0x20) != 0)
            {
              if (subState == 1)
              {
                startHurt();
                world.setSelection(21, 0);
              }
              else if (busy != 1)
              {
                busy = 1;
                subState = 0;
                actionTimer = -1;
                turnSpeed = -3520;
                setDirection(8);
              }
            }
          }
          if (phase == 0)
          {
            if ((input & 0x40) != 0)
            {
              if (actionTimer <= -1)
              {
                byte tile = world.tileMap2[direction][frame];

                int spawnX = x + (world.collision[tile][19] << 8);
                spawnX -= world.camera.pixelX;
                int spawnY = y + (world.collision[tile][20] << 8);
                if (subState == 0)
                {
                  if ((world.camera3.cannons > 0) && (grabbed == 0))
                  {
                    actionTimer = 4;
                    int spawned = world.spawnActor(7, spawnX, spawnY, 0, world.camera3.scores[6]);
                    if (spawned >= 0)
                    {
                      grabbed = 1;
                      world.camera3.cannons -= 1;
                    }
                  }
                } else if ((world.camera3.bombs > 0) && (world.camera3.bonus < 2))
                {
                  int spawned = world.spawnActor(6, spawnX, spawnY, 0, world.camera3.scores[6]);
                  if (spawned >= 0)
                  {
                    world.camera3.bonus += 1;
                    world.camera3.bombs -= 1;
                  }
                }
              }
            }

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

                byte tile = world.tileMap2[direction][frame];
                fireCooldown = 1;

                int xOffset = world.collision[tile][7] + world.attributeMap[heading][6] << 8;
                bombX = (x + xOffset);
                bombX -= world.camera.pixelX;
                bombY = (y + (world.collision[tile][8] + world.attributeMap[heading][7] << 8));


                int angle = (heading << 4) + GameScreen.random.nextInt() % 4 + 256 & 0xFF;
                world.spawnActor(20, bombX, bombY, angle, 256);
                burstCount -= 1;
              }
            }
          }

          if (phase == 0)
          {
            if ((busy == 0) && (actionTimer == -1) && ((input & 0x2) != 0))
            {
              if (subState == 0) {
                startAnim(5);
              }
              else if ((input & 0x4) != 0)
              {
                speedX = -1024;
                setDirection(7);
              }
              else if ((input & 0x8) != 0)
              {
                speedX = 1024;
                setDirection(6);
              }
              else {
                setDirection(3);
              }
            }
            else if (subState == 1)
            {
              subState = 0;
              setDirection(4);
            }
            else if ((input & 0x4) != 0)
            {
              speedX = -1024;
              if (busy == 0) {
                setDirection(2);
              }
            }
            else if ((input & 0x8) != 0)
            {
              speedX = 1024;
              if (busy == 0) {
                setDirection(1);
              }
            }
            else if ((actionTimer == -1) && (busy == 0)) {
              setDirection(0);
            }
          }

          if (phase == 0)
          {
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

        if ((speedX != 0) && (1 == world.collision[world.tileMap2[direction][frame]][10]))
        {
          getCollisionBox();

          for (int index = 0; index < 20; index++)
          {
            if ((world.particles[index].action < 0) || (world.particles[index].action > 9) || (world.particles[index].dead == 1) ||  (1 != GameScreen.rectsOverlap(collisionBox, world.particles[index].hitbox)))
              continue;
            world.particles[index].tickAction(world.camera3.scores[9], 1);
            world.camera3.addScore(100);
          }
        }

      }

    }

    position[0] = (prevX - world.camera.pixelX);
    position[1] = prevY;
    velocity[0] = speedX;
    velocity[1] = turnSpeed;
    int speedX2 = velocity[0];
    prevX = (position[0] + world.camera.pixelX);
    prevY = position[1];
    speedX = speedX2;
    turnSpeed = velocity[1];

    if (locked == 0)
    {
      collisionBox[0] = ((x + speedX >> 8) - 18);
      collisionBox[1] = ((y >> 8) - 24);
      collisionBox[2] = 35;
      collisionBox[3] = 24;
      for (int index = 0; index < 20; index++) {
        if ((world.particles[index].action < 0) || (world.particles[index].dead == 1) || (world.camera3.getCost(world.particles[index].action, 0) == 0) || (1 != GameScreen.rectsOverlap(collisionBox, world.particles[index].getHitbox())))
        {
          continue;
        }
        if ((speedX < 0) && (world.particles[index].posX < x))
        {
          speedX = 0;
          break;
        }
        if ((speedX <= 0) || (world.particles[index].posX <= x))
        {
          continue;
        }
        speedX = 0;
        break;
      }
    }

    if (world.player.hasControl == 0)
    {
      int dy = turnSpeed;

      int stepX = speedX >> 2;
      int stepY = dy >> 2; // turnSpeed / 4

      int currentTileX = prevX >> 8 >> 2;
      int currentTileY = prevY >> 8 >> 2;
      int nextTileX = currentTileX;

      int collisionX = 0;
      int collisions = 0;

      for (int step = 0; step < 4; step++)
      {
        if (collisions == 0)
        {
          if (world.camera3.mode == 1)
          {
            int camX = prevX - world.camera.pixelX + stepX;
            if (camX < 0) {
              prevX = world.camera.pixelX;
            } else {
              prevX += stepX;
            }
          }
          else
          {
            prevX += stepX;
            if (prevX < 0) {
              prevX = 0;
            }
          }

          nextTileX = prevX >> 8 >> 2;
        }

        prevY += stepY;

        int nextTileY = prevY >> 8 >> 2;
        int tile;

        if ((nextTileY - currentTileY > 0) && ((tile = world.camera.getTileAt(nextTileX, nextTileY)) >= 20))
        {
          if (tile < 40)
          {
            prevY = ((nextTileY - 1 << 3) / 2 + 3 << 8);
            nextTileY--;
          }
          else if (world.cameraMode >= 0)
          {
            prevY = ((nextTileY - 1 << 3) / 2 + 3 << 8);
            nextTileY--;
          }

        }

        if (currentTileX != nextTileX)
        {
          sideTile = world.camera.getTileAt(nextTileX, nextTileY);

          if (nextTileX - currentTileX > 0)
          {
            if ((sideTile == 20) || (sideTile == 26) || ((world.cameraMode >= 0) && (sideTile == 40)))
            {
              prevX = ((currentTileX << 2) + 3 << 8);
              nextTileX = currentTileX;
              collisions = 1;
              if (locked == 1)
              {
                x = prevX;
                die();
                return 0;
              }
            }
          } else if ((sideTile == 20) || (sideTile == 26) || ((world.cameraMode >= 0) && (sideTile == 40)))
          {
            prevX = ((currentTileX << 2) + 1 << 8);
            nextTileX = currentTileX;
            collisions = 1;
            if (locked == 1)
            {
              x = prevX;
              die();
              return 0;
            }

          }

          if ((sideTile == 21) || (sideTile == 27) || ((world.cameraMode >= 0) && (sideTile == 41)))
          {
            if (world.cameraMode >= 0)
            {
              for (int _nextTileY = nextTileY - 1; _nextTileY >= 0; _nextTileY--)
              {
                int upTile = world.camera.getTileAt(nextTileX, _nextTileY);
                if (upTile == 0)
                {
                  prevY = ((_nextTileY << 3) / 2 + 3 << 8);
                  nextTileY = _nextTileY;
                  break;
                }
              }
            }
            else
            {
              for (int _nextTileY = nextTileY - 1; _nextTileY >= 0; _nextTileY--)
              {
                int upTile = world.camera.getTileAt(nextTileX, _nextTileY);
                if ((upTile == 0) || (upTile == 40) || (upTile == 27))
                {
                  prevY = ((_nextTileY << 3) / 2 + 3 << 8);
                  nextTileY = _nextTileY;
                  break;
                }
              }
            }
          }

        }

        currentTileX = nextTileX;
        currentTileY = nextTileY;
      }

      if (turnSpeed > 0)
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
            turnSpeed = 0;
            prevY = ((currentTileY << 3) / 2 + 3 << 8);
            if (busy != 1) break;
            busy = 0; break;
          }
          if (world.cameraMode >= 0)
          {
            turnSpeed = 0;
            prevY = ((currentTileY << 3) / 2 + 3 << 8);
            if (busy != 1) break;
            busy = 0;
            break;
          }
        }

        if (below > 2)
        {
          busy = 1;
          falling = 1;
        }
      }

    }
    else
    {
      prevX += speedX;
    }
    int ret = 0;
    x = prevX;
    y = prevY;
    if (world.camera3.mode == 1)
    {
      int camX = x - world.camera.pixelX;
      if (speedX > 0)
      {
        if (world.player.hasControl == 1)
        {
          if (camX > world.camera.scrollLimit)
          {
            int overshoot = camX - world.camera.scrollLimit;
            x = (world.camera.scrollLimit + world.camera.pixelX);
            ret = world.camera.updateZone(overshoot);
          }
          if (x >= world.camera3.pending) {
            world.player.hasControl = 0;
          }
        }
        else if (world.player.hasSpecial == 1)
        {
          if (x - world.camera.pixelX >= 69632)
          {
            x = (69632 + world.camera.pixelX);
            world.player.capped = 1;
          }
        }
        else if ((world.camera.zoneEnd >= 0) && (world.camera.pixelX >= world.camera.zoneEnd))
        {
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
      if ((world.camera.zoneEnd < 0) && (camX > world.camera.scrollLimit))
      {
        int excess;
        if ((excess = camX - world.camera.scrollLimit) / 2048 > 0)
          ret = 2048;
        else {
          ret = excess % 2048;
        }
      }
      if ((direction != 13) && (falling == 1) && (state != 1) && (dying == 0)) {
        setDirection(9);
      }
    }

    if (world.player.hasControl == 0)
    {
      turnSpeed += 768;
      if (turnSpeed > 3072)
      {
        turnSpeed = 3072;
      }
    }

    if (state != 0)
    {
      frame += frameStep;
      if (world.tileMap2[direction][frame] == -1)
      {
        switch (direction)
        {
        case 4:
          setDirection(0);
          break;
        case 5:
          setDirection(3);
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
          setDirection(0);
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

    if ((locked == 1) && (x - world.camera.pixelX >> 8 >= 240))
    {
      x = (world.camera.pixelX + 61440);
      die();
      return 0;
    }

    return ret;
  }

  private void startAnim(int animation)
  {
    subState = 1;
    busy = 0;
    actionTimer = -1;
    setDirection(animation);
  }

  private void startHurt()
  {
    resetBurst();
    grabbed = 0;
    phase = 1;
    subState = 0;
    busy = 0;
    cooldown = 0;
    fireCooldown = 0;
    setDirection(12);
  }

  private void turnToward(int target)
  {
    if (heading == target) {
      return;
    }
    int wrap = 0;
    int oldHeading = heading;
    int wanted = target;

    int   diff     = wanted - oldHeading;
    byte steps    = 16;


    int   distance = Math.abs(diff);

    if (distance < 8)
    {
      if (diff >= 0)
      {
        heading = (heading + 1) % steps;
      } else {


        heading -= 1;
        wrap = steps + 0;

        heading = (heading + wrap) % steps;

      }
    }
    else if (distance > 8)
    {
      if (diff < 0)
      {
        heading = (heading + 1) % steps;
      } else {


        heading -= 1;
        wrap = steps + 0;

        heading = (heading + wrap) % steps;

      }
    }
    else
    {
      if (lastHeading == steps - 1)
      {
        heading -= 1;
        wrap = steps + 0;

        heading = (heading + wrap) % steps;

      }
      else if (lastHeading == 1)
      {
        heading = (heading + 1) % steps;
      }
      else if (heading < lastHeading) {
        heading = (heading + 1) % steps;
      } else {
        heading -= 1;
        wrap = steps + 0;

        heading = (heading + wrap) % steps;

      }

    }

    lastHeading = oldHeading;
  }

  private void die()
  {
    setState(0);
    world.spawnScatter(x >> 8, (y >> 8) - 23, 26, 23, 10);
    world.setSelection(6, 0);
  }
}

/*
 * Runs the state machine for one game figure. setState stores the new state (0 to 12), adjusts
 * facing for some states and, for states 1 to 12, calls setSubState with state minus one, so each
 * animation restarts with zeroed timers. Some states also act on the owning GameScreen and its
 * stage: they record a flag, play a sound or spawn objects. getHitBox derives a collision box from
 * position and kind. applyDamage lowers health and, at zero, moves to a follow-up state or
 * releases the active boss.
 */
package unnamed;

/**
 * Zustandsautomat fuer eine Spielfigur.
 * Verwaltet Zustaende, Gesundheit, Kollision und Animationsframes.
 */
final class CharacterState
{
    final GameScreen owner;

    /** Aktueller Zustand (0-12) */
    int state;
    /** X-Position in Welt-Koordinaten */
    int posX;
    /** Y-Position in Welt-Koordinaten */
    int posY;
    /** Typ (bestimmt die Kollisionsbox) */
    int kind;
    /** Aktuelle Gesundheit */
    int health;
    /** Typ des beim Zustand 5 zu erzeugenden Objekts (-1 = keins) */
    int pendingSpawn;
    /** Blickrichtung (0=links, 1=rechts) */
    int facing;
    int counter;
    /** Effekt-Identifikator */
    int effectId;
    int hitHeight;
    /** Unter-Zustand der Animation */
    int subState;
    /** Kollisionsbox [X, Y, W, H] */
    int[] hitBox;
    /** Unter-Zustand Timer */
    int subTimer;
    int idleTimer;
    int hitWidth;
    /** Zustandstimer */
    int stateTimer;
    /** Frame-Uhr */
    int frameTick;
    /** 1 sobald die Figur gezeichnet wurde */
    int drawn;

    /**
     * Erstellt neuen CharacterState.
     * @param owner GameScreen-Referenz
     */
    CharacterState(GameScreen owner)
    {
        this.owner = owner;
        // Allocated once; getHitBox overwrites and returns this same array on every call.
        hitBox = new int[4];
        idleTimer = 0;
    }

    /**
     * Setzt Unter-Zustand und resettet Timer.
     */
    private void setSubState(int sub)
    {
        // Every state change goes through here, so subTimer and frameTick always start from zero
        // for the new animation.
        this.subState = sub;
        subTimer = 0;
        frameTick = 0;
    }

    /**
     * Wechselt Zustand der Figur.
     * @param state Neuer Zustand (0-12)
     */
    final void setState(int state)
    {
        this.state = state;
        switch(this.state)
        {
        case 0:
            break;
        case 1:
            facing = 0;
            setSubState(0);
            break;
        case 2:
            facing = 0;
            setSubState(1);
            break;
        case 3:
            facing = 1;
            stateTimer = 0;
            setSubState(2);
            break;
        case 4:
            // The target X has its low 8 bits dropped (divided by 256) before the comparison: a
            // target of 25600 compares as 100, so a figure at posX 120 faces left (0).
            if(posX > owner.stage.getTargetX(0) >> 8)
                facing = 0;
            else
                facing = 1;
            // Each entry into state 4 appends effectId and advances flagCount, so entering state 4
            // again appends the same id again.
            owner.stage.flags[owner.stage.flagCount++] = effectId;
            owner.playSound(15, 0);
            setSubState(3);
            break;
        case 5:
            // The spawn appears 16 units ahead of the facing side; resetting pendingSpawn to -1
            // makes it happen only once.
            if(pendingSpawn > -1)
            {
                if(facing == 0)
                    owner.spawnEnemy(posX - 16, posY, pendingSpawn);
                else
                    owner.spawnEnemy(posX + 16, posY, pendingSpawn);
                pendingSpawn = -1;
            }
            setSubState(4);
            break;
        case 6:
            setSubState(5);
            break;
        case 7:
            facing = 0;
            setSubState(6);
            break;
        case 8:
            setSubState(7);
            break;
        case 9:
            owner.spawnCluster(9, posX, posY - 23, 35, 35, 6);
            setSubState(8);
            break;
        case 10:
            setSubState(9);
            break;
        case 11:
            setSubState(10);
            break;
        case 12:
            setSubState(11);
            break;
        }
        return;
    }

    /**
     * Example: kind 0 in state 1 at (100, 200) gives [86, 174, 26, 26]; kind 0 in any other state
     * gets a taller 34-high box, and any kind above 3 gets the 40x77 box.
     */
    final int[] getHitBox()
    {
        if(kind == 0)
        {
            if(state == 1)
            {
                hitBox[0] = posX - 14;
                hitBox[1] = posY - 26;
                hitBox[2] = 26;
                hitBox[3] = 26;
            } else
            {
                hitBox[0] = posX - 14;
                hitBox[1] = posY - 34;
                hitBox[2] = 26;
                hitBox[3] = 34;
            }
        } else
        if(kind == 1)
        {
            hitBox[0] = posX - 14;
            hitBox[1] = posY - 32;
            hitBox[2] = 28;
            hitBox[3] = 32;
        } else
        if(kind == 2)
        {
            hitBox[0] = posX - 11;
            hitBox[1] = posY - 34;
            hitBox[2] = 33;
            hitBox[3] = 34;
        } else
        if(kind == 3)
        {
            hitBox[0] = posX - 18;
            hitBox[1] = posY - 29;
            hitBox[2] = 37;
            hitBox[3] = 29;
        } else
        {
            hitBox[0] = posX - 21;
            hitBox[1] = posY - 77;
            hitBox[2] = 40;
            hitBox[3] = 77;
        }
        return hitBox;
    }

    final void applyDamage(int amount, int source)
    {
        // Score is added before the health check, even when health is already zero.
        owner.stage.addScore(source);
        health -= amount;
        // Health is clamped to 0. States 1 and 8 advance to 2 and 9; states 10 to 12 spawn a burst
        // and call resetIdle; any other state keeps its state.
        if(health <= 0)
        {
            health = 0;
            if(state == 1)
            {
                setState(2);
            } else
            if(state == 8)
            {
                setState(9);
            } else
            if(state == 10)
            {
                owner.spawnBurst(posX, posY - 20, 3, 3);
                resetIdle();
            } else
            if(state == 11)
            {
                owner.spawnBurst(posX, posY - 20, 3, 3);
                resetIdle();
            }
            else
            if(state == 12)
            {
                owner.spawnBurst(posX, posY - 40, 3, 3);
                resetIdle();
            }
        }
    }

    final void resetIdle()
    {
        idleTimer = 0;
        // Only kinds 1 and above clear the owner's active boss to -1.
        if(kind >= 1)
            owner.activeBoss = -1;
    }
}

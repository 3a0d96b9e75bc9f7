/*
 * Drives one player-controlled character. update is called once per tick with a button bit mask
 * and turns it into aim, movement, jumps and attacks. It moves the body through the tile map in
 * 8.8 fixed point and returns how far the camera should scroll, while render draws the current
 * pose as up to two sprite parts. Poses, hit boxes and muzzle offsets come from 128-byte frame
 * records that loadFrameData reads into frameData and that animTable selects. Shots, grenades and
 * melee hits go through GameScreen and its stage, which holds ammo, bombs, lives and the weapon
 * level. render sets animStep and scriptStep to 1, so animations and the drop-in script only
 * advance on updates that follow a render.
 */
package unnamed;

import java.io.DataInputStream;

final class Player2 {

	/**
	 * Each row is a per-tick list of slot indices 0 to 2 ending in -1; advanceState moves one
	 * entry per update, and render multiplies the current entry by 6 to pick one of three 6-byte
	 * part slots in the current action's block of a frame record.
	 */
	private int[][] stateFrames = {
			{ 0, 1, 2, -1 },
			{ 0, 1, 0, 1, 0, 1, 0, 1, -1 },
			{ 0, 0, 1, -1 },
			{ 0, 1, 2, -1 },
	};

	final GameScreen game;

	/**
	 * World-pixel rectangle {x, y, width, height}; update fills it with a fixed 7 by 20 box for
	 * blocking against enemies and getHitbox refills it from the frame record, so it holds
	 * whichever ran last.
	 */
	int[] hitbox;
	private int[] attackBox;
	private short[][][] spriteParts;
	/**
	 * Sized 0x1280 = 4736 bytes, that is 37 records of 128 bytes, which matches the largest
	 * animTable entry, 36, shifted left by 7.
	 */
	private byte[] frameData;

	/**
	 * Indexed [variant][script byte]; render passes values 0 to 3 to drawScaledSprite as the part
	 * and adds values 4 and 5 to the pixel position.
	 */
	final short[][][] offsetTable = LookupTables.dropInFrames;
	private byte[] scriptData = LookupTables.dropInSequence;

	/**
	 * 8.8 fixed point, so 1 << 8 is one pixel; posX is relative to camera.pixelX and world pixels
	 * are (posX + camera.pixelX) >> 8. Tiles are 4 pixels wide, hence the extra >> 2 in tile
	 * lookups.
	 */
	int posX, posY;
	/**
	 * Working copy of the position that update moves and collides before writing it back to posX
	 * and posY.
	 */
	int workX, workY;
	int velY;
	int spriteSet, variant;
	int facing;
	int airborne, stable, crouching, active, dead;
	int scripted, scriptIndex, scriptStep;
	int deathTimer;
	int walkingIn, hasSpecial, capped;
	int lastHit;
	int renderY;

	/**
	 * Each nonzero phase starts a countdown in phaseTimer; render skips drawing on odd values and
	 * die ignores hits while it runs.
	 */
	private int phase;
	int phaseTimer;
	private int state, stateFrame;
	/**
	 * Pose and aim index 0 to 6: it picks the frame-record block that render draws, the spawnX and
	 * spawnY offset pair and the spawnAngle direction; update moves it one step per tick toward
	 * nextAction.
	 */
	int action;
	private int nextAction;
	private int inputEnabled;
	private int deathAnimStarted;
	private int reloadTimer;

	int animId;
	/**
	 * animTable is read at animFrame >> 1, so each entry shows for two updates; animStep is the
	 * per-update increment, 0 until render sets it to 1.
	 */
	private int animFrame;
	private int animMode;
	private int animStep;
	int lockTimer;
	private int hopCount;

	/**
	 * Rows come in pairs: this class only requests even clip ids, and render, spawnX and spawnY
	 * use row animId + 1 whenever the weapon level is not 0. Each value is a frame record number
	 * and -1 ends the row.
	 */
	private byte[][] animTable = {
			{ 6, 7, -1 },
			{ 21, 22, -1 },
			{ 0, 1, 2, 4, 5, -1 },
			{ 15, 16, 17, 19, 20, -1 },
			{ 8, 9, 10, -1 },
			{ 23, 24, 25, -1 },
			{ 8, -1 },
			{ 23, -1 },
			{ 11, -1 },
			{ 26, -1 },
			{ 11, 12, 13, 14, -1 },
			{ 26, 27, 28, 29, -1 },
			{ 30, 30, 30, 31, 32, 33, 34, 35, 36, 36, 36, 36, -1 },
			{ 30, 30, 30, 31, 32, 33, 34, 35, 36, 36, 36, 36, -1 }, };

	Player2(GameScreen core) {
		game = core;
		hitbox = new int[4];
		attackBox = new int[4];
		spriteParts = LookupTables.playerParts;
		frameData = new byte[0x1280];
		renderY = 0;
		initialize(0, 0, 0, 0);
	}

	/**
	 * startX and startY are pixels shifted into 8.8. loadFrameData runs after variant is set, and
	 * walkingIn is set after setInputEnabled(0), so a new character starts in the automatic
	 * walk-in with input off.
	 */
	final void initialize(int startVariant, int classType, int startX, int startY) {
		this.variant = startVariant;
		spriteSet = 11;
		loadFrameData();
		setInputEnabled(0);
		clearState();
		posX = startX << 8;
		posY = startY << 8;
		workY = posY;
		workX = posX;
		velY = 0;
		resetPlayer();
		lastHit = -1;
		walkingIn = 1;
		hasSpecial = 0;
		capped = 0;
		airborne = 0;
		stable = 0;
		crouching = 0;
		active = 1;
		scripted = 0;
		scriptIndex = 0;
		scriptStep = 0;
		hitbox[0] = 0;
		hitbox[1] = 0;
		hitbox[2] = 0;
		hitbox[3] = 0;
		attackBox[0] = 0;
		attackBox[1] = 0;
		attackBox[2] = 0;
		attackBox[3] = 0;
		setAnimation(0, 1);
	}

	final void clearState() {
		state = -1;
		stateFrame = 0;
	}

	/**
	 * A dead character cannot enter a state. Going to -1 clears stable before calling
	 * setNextAction, which lets the forced return to action 2 pass even from actions 5 and 6.
	 */
	private void setState(int value) {
		if (dead == 1) {
			value = -1;
		}
		this.state = value;
		stateFrame = 0;
		stable = 1;
		if (state == -1) {
			this.stable = 0;
			setNextAction(2, 1);
		}
	}

	/**
	 * At the -1 marker, states 0 to 3 clear stable, then clearState sets -1 without calling
	 * setNextAction; action then returns to 2 through update's per-tick setNextAction(2, 0), which
	 * snaps from 5 or 6.
	 */
	final void advanceState() {
		if (this.state == -1) {
			return;
		}
		stateFrame++;
		if (this.stateFrames[this.state][this.stateFrame] == -1) {
			switch (this.state) {
			case 0:
			case 1:
			case 2:
			case 3:
				this.stable = 0;
				break;
			default:
				break;
			}
			clearState();
		}
	}

	/**
	 * Phase 1 follows the finished death clip, phase 2 comes from respawn and phase 3 from
	 * spawnAt; values outside 0 to 3 keep the previous timer.
	 */
	final void setPhase(int value) {
		this.phase = value;
		switch (this.phase) {
		case 0:
			phaseTimer = 0;
			break;
		case 1:
			phaseTimer = 12;
			break;
		case 2:
			phaseTimer = 36;
			break;
		case 3:
			phaseTimer = 16;
			break;
		}
	}

	final void resetPlayer() {
		facing = 1;
		setState(-1);
		setPhase(0);
		dead = 0;
		deathAnimStarted = 0;
		deathTimer = 0;
		action = 2;
		nextAction = action;
		lockTimer = 0;
	}

	/**
	 * Enabling is refused during the walk-in, while hasSpecial is set or while stageControl has
	 * control; disabling always takes effect.
	 */
	final void setInputEnabled(int value) {
		if (value == 1
				&& (this.walkingIn == 1 || this.hasSpecial == 1 || game.stageControl.hasControl == 1)) {
			value = 0;
		}
		inputEnabled = value;
	}

	/**
	 * Requesting the running clip is a no-op, so update can call this every tick without
	 * restarting it. A new clip starts at frame 0 with animStep 0 and holds its first entry until
	 * render sets the step again.
	 */
	final void setAnimation(int clip, int mode) {
		if (this.animId == clip) {
			return;
		}
		animStep = 0;
		animId = clip;
		animMode = mode;
		animFrame = 0;
	}

	/**
	 * Mode 1 loops back to frame 0 at the -1 marker; any other mode steps back one frame and stays
	 * on the last entry. Clip 12 has 12 entries, so it reaches its end after 24 advances and then,
	 * if no phase timer runs, starts phase 1.
	 */
	final void advanceAnimation() {
		animFrame += animStep;
		if (animTable[animId][animFrame >> 1] == -1) {
			if (animMode == 1) {
				animFrame = 0;
			} else {
				animFrame--;
				if (phaseTimer == 0) {
					if (animId == 12) {
						setPhase(1);
					}
				}
			}
		}
	}

	/**
	 * Per tick: script and timers, aim stepping, buttons, enemy blocking, tile collision in four
	 * sub-steps, landing, scrolling, gravity, melee damage, then animation. The return value is
	 * scrollDelta, either from camera.updateZone or computed below, and 0 when nothing scrolled.
	 */
	final int update(int buttons) {
		int falling = 0;

		int[] tilePosition = new int[2];
		int[] tileBox = new int[2];

		if (game.stage.mode == 1) {
			return 0;
		}
		if (game.stageControl.hasControl == 1) {
			buttons = 0;
		}
		// The death clip waits until the body has landed; deathAnimStarted keeps it from being
		// requested twice.
		if (dead == 1 && airborne == 0 && deathAnimStarted == 0) {
			setAnimation(12, 0);
			deathAnimStarted = 1;
		}

		// While the drop-in script runs this branch replaces the countdown, so the phase timer is
		// frozen. scriptStep is 0 until the first render, so the first entry is drawn at least
		// once; a negative byte ends the script.
		if (scripted == 1) {
			scriptIndex += scriptStep;
			if (scriptData[scriptIndex] <= -1) {
				scriptIndex = 0;
				scripted = 0;
			}
		} else if (phaseTimer > 0) {
			phaseTimer--;
			// Phase 1 never settles: the timer is reset to 1, drops to 0 on the next tick and is
			// reset again, so render always sees 1 and the dead character stays hidden. deathTimer
			// is 0 only the first time, so clearFlags runs once.
			if (phaseTimer <= 0) {
				switch (phase) {
				case 1:
					phaseTimer = 1;
					if (deathTimer == 0) {
						deathTimer = 12;
						game.stage.clearFlags();
					}
					break;
				default:
					break;
				}
			} else {
				switch (phase) {
				case 2:
					// Phase 2 starts at 36, so input returns 6 ticks after the drop-in script ends
					// while blinking continues.
					if (phaseTimer == 30) {
						setInputEnabled(1);
					}
					break;
				default:
					break;
				}
			}
		}

		if (reloadTimer > 0) {
			reloadTimer--;
		}

		// hopCount only counts at weapon level 2, where every second shot adds reload time in
		// spawnProjectile.
		if (game.stage.powerLevel != 2) {
			hopCount = 0;
		}

		advanceState();
		workY = posY;
		workX = posX;
		renderY = posY;

		int moveX = 0;
		boolean burst = false;
		// At weapon level 1 setNextAction does not snap action, so it sweeps one step per tick,
		// for example from 0 through 1 to 2. During a burst each sweep step fires an extra shot,
		// and burst keeps the countdown below from also using this tick.
		if (nextAction != action) {
			if (action > nextAction) {
				action--;
			} else {
				action++;
			}
			if (lockTimer > 0 && (buttons & 16) == 0) {
				spawnProjectile();
				lockTimer--;
				burst = true;
			}
		}
		// The aim target falls back to 2 every tick; the button handling below sets it again while
		// a button is held.
		setNextAction(2, 0);

		// With input off the buttons are discarded, and during the walk-in or with hasSpecial bit
		// 8, the positive-x move, is pressed automatically.
		if (inputEnabled == 0) {
			buttons = 0;
			if (dead == 0 && scripted == 0) {
				if (walkingIn == 1 || hasSpecial == 1) {
					buttons = 8;
				}
			}
		}

		if (buttons == 0) {
			if (airborne == 0 && dead == 0) {
				setAnimation(0, 1);
			}
			crouching = 0;
		} else {
			// Bit 32 jumps with power 16, that is velY = -4096 or 16 pixels per tick; applyImpulse
			// ignores it in the air.
			if ((buttons & 32) != 0) {
				applyImpulse(0, 16);
			}
			// Bit 1 aims with action 0; bit 2 aims with action 4 in the air and crouches on the
			// ground.
			if ((buttons & 1) != 0) {
				setNextAction(0, 0);
				crouching = 0;
			} else if ((buttons & 2) != 0) {
				if (airborne == 1) {
					setNextAction(4, 0);
				} else {
					startCrouch();
				}
			} else {
				crouching = 0;
			}

			// Walking moves 1 << 10, four pixels per tick; crouched it is two pixels, or none
			// while a state holds stable.
			if ((buttons & 4) != 0) {
				moveX = -1 << 10;
				facing = 0;
				if (airborne == 0) {
					if (crouching == 1) {
						if (stable == 0) {
							setAnimation(10, 1);
							moveX = -1 << 9;
						} else {
							setAnimation(8, 1);
							moveX = 0;
						}
					} else {
						setAnimation(2, 1);
					}
				}
			} else if ((buttons & 8) != 0) {
				moveX = 1 << 10;
				facing = 1;
				if (airborne == 0) {
					if (crouching == 1) {
						if (stable == 0) {
							setAnimation(10, 1);
							moveX = 1 << 9;
						} else {
							setAnimation(8, 1);
							moveX = 0;
						}
					} else {
						setAnimation(2, 1);
					}
				}
			} else if (airborne == 0 && crouching == 0) {
				setAnimation(0, 1);
			} else if (crouching == 1) {
				setAnimation(8, 1);
			}

			// Attack bits are checked in order: 64 throws, 16 fires or strikes, and 128 aims with
			// action 0 and fires unless crouching.
			if ((buttons & 64) != 0) {
				tryAttack(1);
			} else if ((buttons & 16) != 0) {
				tryAttack(0);
			} else if ((buttons & 128) != 0) {
				if (crouching == 1) {
					buttons ^= 0x80;
				} else {
					setNextAction(0, 1);
					tryAttack(0);
				}
			}
		}

		// Burst countdown while bit 16 is released: a shot on each odd value, so lockTimer 6 gives
		// shots at 5, 3 and 1 over six ticks, each still subject to reloadTimer in
		// spawnProjectile.
		if (lockTimer > 0 && (buttons & 16) == 0) {
			if (burst) {
				burst = false;
			} else {
				if ((lockTimer & 0x1) == 1) {
					spawnProjectile();
				}
				lockTimer--;
			}
		}

		tilePosition[0] = workX;
		tilePosition[1] = workY;
		tileBox[0] = moveX;
		tileBox[1] = velY;

		workX = tilePosition[0];
		workY = tilePosition[1];
		moveX = tileBox[0];
		velY = tileBox[1];

		// A box covering world x - 4 to x + 3 at the intended next x and the 20 pixels above posY;
		// an overlapping enemy that lies ahead in the direction of movement cancels the horizontal
		// move for this tick. Only enemies with a nonzero stage.getCost block.
		hitbox[0] = (posX + moveX + game.camera.pixelX >> 8) - 4;
		hitbox[1] = (posY >> 8) - 20;
		hitbox[2] = 7;
		hitbox[3] = 20;

		for (int i = 0; i < 20; i++) {
			if (game.enemies[i].action >= 0 && game.enemies[i].airborne != 1
					&& game.stage.getCost(game.enemies[i].action, 0) != 0) {
				if (GameScreen.rectsOverlap(hitbox,
						game.enemies[i].getHitbox()) == 1) {
					if ((moveX < 0 && game.enemies[i].posX < posX
							+ game.camera.pixelX)
							|| (moveX > 0 && game.enemies[i].posX > posX
									+ game.camera.pixelX)) {
						moveX = 0;
						break;
					}
				}
			}
		}

		// During the walk-in no tiles are checked and only x moves.
		if (walkingIn == 0) {
			// Each sub-step moves a quarter of the velocity, so a fast move cannot skip a 4-pixel
			// tile. Ids 20 to 39 are solid from above; higher ids only while activeBoss >= 0.
			int stepX = moveX >> 2;
			int stepY = velY >> 2;
			int prevTileX = workX + game.camera.pixelX >> 8 >> 2;
			int prevTileY = workY >> 8 >> 2;
			int tileX = prevTileX;

			boolean blocked = false;

			// move in four sub-steps, checking the tiles entered in each one
			for (int step = 0; step < 4; step++) {
				if (!blocked) {
					workX += stepX;
					if (workX < 0) {
						workX = 0;
					}
					tileX = workX + game.camera.pixelX >> 8 >> 2;
				}

				workY += stepY;
				int tileY = workY >> 8 >> 2;

				// Only entering a new row downward is tested; the feet snap to the last pixel of
				// the row above, e.g. entering row 10 puts workY at pixel (9 << 2) + 3 = 39.
				if (tileY - prevTileY > 0) {
					int tile = game.camera.getTileAt(tileX, tileY);
					if (tile >= 20) {
						if (tile < 40) {
							workY = (tileY - 1 << 2) + 3 << 8;
							tileY--;
						} else if (game.activeBoss >= 0) {
							workY = (tileY - 1 << 2) + 3 << 8;
							tileY--;
						}
					}
				}

				// Tiles 20 and 26, and 40 with a boss, are walls: the body goes back into the last
				// free column, at its pixel 3 moving in +x or pixel 1 moving in -x, made
				// camera-relative, and x stops for the remaining sub-steps.
				if (prevTileX != tileX) {
					int tile = game.camera.getTileAt(tileX, tileY);
					if (tileX - prevTileX > 0) {
						if (tile == 20 || tile == 26 || game.activeBoss >= 0 && tile == 40) {
							workX = ((prevTileX << 2) + 3 << 8) - game.camera.pixelX;
							tileX = prevTileX;
							blocked = true;
						}
					} else if (tile == 20 || tile == 26 || game.activeBoss >= 0 && tile == 40) {
						workX = ((prevTileX << 2) + 1 << 8) - game.camera.pixelX;
						tileX = prevTileX;
						blocked = true;
					}

					// step up onto the first free tile above
					if (tile == 21 || tile == 27 || game.activeBoss >= 0 && tile == 41) {
						// Tiles 21 and 27, and 41 with a boss, are climbed by scanning upward from
						// the row above to the first free row and putting the feet on its last
						// pixel; with a boss only 0 is free, otherwise 0, 40 and 27 are. If no row
						// is free the height stays.
						if (game.activeBoss >= 0) {
							for (int row = tileY - 1; row >= 0; row--) {
								if (game.camera.getTileAt(tileX, row) == 0) {
									workY = (row << 2) + 3 << 8;
									tileY = row;
									break;
								}
							}
						} else {
							for (int row = tileY - 1; row >= 0; row--) {
								int above = game.camera.getTileAt(tileX, row);
								if (above == 0 || above == 40 || above == 27) {
									workY = (row << 2) + 3 << 8;
									tileY = row;
									break;
								}
							}
						}
					}
				}

				prevTileX = tileX;
				prevTileY = tileY;
			}

			// Gravity keeps velY positive even on the ground, so this probe runs every tick; it
			// checks one and two rows below the last sub-step. A hit lands the body, resets aim to
			// 2 and ends any burst; if both miss, depth ends at 3 and falling selects clip 6 at
			// the end of update.
			if (velY > 0) {
				int depth;
				for (depth = 1; depth <= 2; depth++) {
					int tile = game.camera.getTileAt(prevTileX, prevTileY + depth);
					if (tile >= 20) {
						if (tile < 40) {
							velY = 0;
							workY = (prevTileY << 2) + 3 << 8;
							if (airborne == 1) {
								airborne = 0;
								setNextAction(2, 1);
								lockTimer = 0;
							}

							break;
						} else if (game.activeBoss >= 0) {
							velY = 0;
							workY = (prevTileY << 2) + 3 << 8;
							if (airborne == 1) {
								airborne = 0;
								setNextAction(2, 1);
								lockTimer = 0;
							}

							break;
						}
					}
				}

				if (depth <= 2) {
					game.player.active = 1;
				} else {
					airborne = 1;
					falling = 1;
				}
			}
		} else {
			workX += moveX;
		}

		int scrollDelta = 0;
		int scrolled = 0;

		// Moving in +x: during the walk-in anything past scrollLimit goes to the camera; with
		// hasSpecial x is capped at 0x11000 (272 pixels) and capped is set; once pixelX has
		// reached a non-negative zoneStart x is capped at 0xf000 (240 pixels); otherwise at most
		// 0x400 (4 pixels) per tick is handed to the camera.
		posX = workX;
		posY = workY;
		if (moveX > 0) {
			if (walkingIn == 1) {
				if (posX > game.camera.scrollLimit) {
					int move = posX - game.camera.scrollLimit;
					posX = game.camera.scrollLimit;
					scrollDelta = game.camera.updateZone(move);
				}
				// walkingIn is cleared before setInputEnabled(1) because that call refuses while
				// it is set.
				if (posX + game.camera.pixelX >= game.stage.walkInX) {
					walkingIn = 0;
					setInputEnabled(1);
				}
			} else if (hasSpecial == 1) {
				if (posX >= 0x11000) {
					posX = 0x11000;
					capped = 1;
				}
			} else if (game.camera.zoneStart >= 0
					&& game.camera.pixelX >= game.camera.zoneStart) {
				if (posX > 0xf000) {
					posX = 0xf000;
				}
			} else if (posX > game.camera.scrollLimit) {
				int delta;
				if (posX - game.camera.scrollLimit > 0x400) {
					delta = 0x400;
					posX -= 0x400;
				} else {
					delta = posX - game.camera.scrollLimit;
					posX = game.camera.scrollLimit;
				}
				scrolled = delta;
				scrollDelta = game.camera.updateZone(delta);
			}
		} else if (moveX < 0) {
			// Past a non-negative zoneEnd, the shortfall below scrollLimit becomes a negative
			// scrollDelta, limited so pixelX + scrollDelta stays at or above zoneEnd; e.g. pixelX
			// 1000, zoneEnd 900 and a shortfall of 300 give -100 and posX = scrollLimit + 100.
			// Otherwise x only clamps at 0.
			if (game.camera.zoneEnd >= 0
					&& game.camera.pixelX > game.camera.zoneEnd) {
				if (posX < game.camera.scrollLimit) {
					scrollDelta = posX - game.camera.scrollLimit;
					if (game.camera.pixelX + scrollDelta < game.camera.zoneEnd) {
						scrollDelta = game.camera.zoneEnd
								- game.camera.pixelX;
						posX = game.camera.scrollLimit - scrollDelta;
					} else {
						posX = game.camera.scrollLimit;
					}
				}
			} else if (posX < 0) {
				posX = 0;
			}
		}

		// Without a zone, x still beyond scrollLimit is handed over in chunks of at most 2048 (8
		// pixels); when the block above did not run, scrolled is 0, so an excess of 3000 gives
		// scrollDelta 2048 and moves posX back 2048, leaving 952 for later ticks.
		if (game.camera.zoneStart < 0 && posX > game.camera.scrollLimit) {
			int excess = posX - game.camera.scrollLimit;
			if (excess / 2048 > 0) {
				scrollDelta = 2048;
			} else {
				scrollDelta = excess % 2048;
			}
			posX -= scrollDelta - scrolled;
		}

		// Gravity adds 768 per tick, capped at 3072 (12 pixels per tick).
		if (walkingIn == 0) {
			velY += 768;
			if (velY > 3072) {
				velY = 3072;
			}
		}

		// Damage lands on the ticks after tryAttack sets state 2: its row {0, 0, 1} reaches
		// entries 1 and 2 on the next two updates and ends on the third, so a target can be struck
		// up to twice. Each enemy hit takes weaponDamage[9] and adds 500 score.
		if (state == 2 && stateFrame >= 1) {
			int frameOffset = animTable[animId][animFrame >> 1] << 7;
			attackBox[2] = frameData[frameOffset + 125];
			attackBox[3] = frameData[frameOffset + 126];
			if (facing == 0) {
				attackBox[0] = (posX + game.camera.pixelX >> 8)
						+ frameData[frameOffset + 123];
			} else {
				attackBox[0] = (posX + game.camera.pixelX >> 8)
						- frameData[frameOffset + 123] - attackBox[2];
			}
			attackBox[1] = (posY >> 8) + frameData[frameOffset + 124];
			for (int i = 0; i < 20; i++) {
				if (game.enemies[i].action > -1
						&& game.enemies[i].airborne != 1
						&& game.enemies[i].grounded != 0) {
					if (GameScreen.rectsOverlap(attackBox,
							game.enemies[i].getHitbox()) == 1) {
						game.enemies[i].takeDamage(
								game.stage.weaponDamage[9],
								1);
						game.stage.addScore(500);
					}
				}
			}

			for (int i = 0; i < 4; i++) {
				if (game.bosses[i].drawn != 0
						&& game.bosses[i].state == 1) {
					if (GameScreen.rectsOverlap(attackBox,
							game.bosses[i].getHitBox()) == 1) {
						game.bosses[i].applyDamage(
								game.stage.weaponDamage[9],
								500);
					}
				}
			}
		}

		advanceAnimation();

		if (falling == 1) {
			setAnimation(6, 0);
		}
		return scrollDelta;
	}

	/**
	 * Kind 0 is refused in the air; other kinds replace velY even mid-air. Take-off cancels
	 * crouching, and clip 4 starts in both accepted cases.
	 */
	final void applyImpulse(int kind, int power) {
		int impulse = -(power << 8);
		if (kind == 0 && airborne == 1) {
			return;
		} else {
			velY = impulse;
			if (airborne == 0) {
				airborne = 1;
				crouching = 0;
			}
		}
		setAnimation(4, 0);
	}

	/**
	 * Crouching ends any burst and snaps aim back to 2.
	 */
	final void startCrouch() {
		if (crouching == 1 || airborne == 1) {
			return;
		}
		crouching = 1;
		lockTimer = 0;
		setNextAction(2, 1);
		setAnimation(8, 0);
	}

	/**
	 * Ignored while a state holds action 5 or 6. Otherwise the target is stored and action jumps
	 * to it when forced, when already at 5 or above, or at any weapon level but 1; at level 1
	 * update steps toward it.
	 */
	final void setNextAction(int target, int force) {
		if (stable == 1 && action >= 5) {
			return;
		}
		nextAction = target;
		if (force == 1 || action >= 5
				|| game.stage.powerLevel != 1) {
			action = target;
		}
	}

	/**
	 * The record comes from animTable row animId, or animId + 1 when the weapon level is nonzero.
	 * A block is used only if the record's flag byte for the current action is positive: 25 for
	 * action 0, 58 for 4, 6 for 2, 77 for 5, 90 for 6. Actions 1 and 3 and the dead pose use fixed
	 * slots. Each slot is part a, part b, then x and y offsets for each; a negative part is not
	 * drawn.
	 */
	final void render(PaintContext ctx) {
		int orientation = 0;
		byte frame1 = 0;
		byte frame2 = 0;
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;

		if (game.stage.mode == 1) {
			return;
		} else if (scripted == 1) {
			scriptStep = 1;
			byte objectIdx = scriptData[scriptIndex];
			game.drawScaledSprite(
					ctx,
					GameScreen.images[spriteSet],
					offsetTable[variant][objectIdx][0],
					offsetTable[variant][objectIdx][1],
					offsetTable[variant][objectIdx][2],
					offsetTable[variant][objectIdx][3],
					0,
					(posX >> 8) + offsetTable[variant][objectIdx][4],
					(posY >> 8) + offsetTable[variant][objectIdx][5], 20);
			return;
		}

		// Set before the blink check, so clips keep advancing on ticks where nothing is drawn.
		animStep = 1;
		// blink while a phase timer runs
		if (phaseTimer > 0) {
			if ((phaseTimer & 0x1) == 1) {
				return;
			}
		}

		int drawXPos = posX >> 8;
		int drawYPos = posY >> 8;
		int offsetSet;
		if (game.stage.powerLevel == 0) {
			offsetSet = 0;
		} else {
			offsetSet = 1;
		}

		int animPtr = animTable[animId + offsetSet][animFrame >> 1] << 7;

		byte animSlice1 = frameData[animPtr + 6];
		byte animSlice2 = frameData[animPtr + 25];
		byte animSlice3 = frameData[animPtr + 58];
		byte animSlice4 = frameData[animPtr + 77];
		byte animSlice5 = frameData[animPtr + 90];

		// With no state, actions 0 and 4 use slot 2 and action 2 uses slot 0; action 2 reads the
		// base bytes 0 to 5 unless stable is set.
		if (animSlice2 > 0 && action == 0) {
			int offset = 2;
			if (state != -1) {
				offset = stateFrames[state][stateFrame];
			}

			offset *= 6;
			frame1 = frameData[animPtr + 26 + offset];
			frame2 = frameData[animPtr + 27 + offset];
			// Mirroring negates the x offset and subtracts the part width, spriteParts[...][2], so
			// the part extends to the other side of the anchor; orientation 2 is passed to
			// drawScaledSprite.
			if (facing != 1) {
				if (frame1 >= 0) {
					x1 = drawXPos
							+ -frameData[animPtr + 28 + offset]
							- spriteParts[variant][frame1][2];
					y1 = drawYPos + frameData[animPtr + 29 + offset];
				}
				if (frame2 >= 0) {
					x2 = drawXPos
							+ -frameData[animPtr + 30 + offset]
							- spriteParts[variant][frame2][2];
					y2 = drawYPos + frameData[animPtr + 31 + offset];
				}
				orientation = 2;
			} else {
				if (frame1 >= 0) {
					x1 = drawXPos + frameData[animPtr + 28 + offset];
					y1 = drawYPos + frameData[animPtr + 29 + offset];
				}
				if (frame2 >= 0) {
					x2 = drawXPos + frameData[animPtr + 30 + offset];
					y2 = drawYPos + frameData[animPtr + 31 + offset];
				}
			}
		} else if (animSlice3 > 0 && action == 4) {
			int mode = 2;
			if (state != -1) {
				mode = stateFrames[state][stateFrame];
			}

			mode *= 6;
			frame1 = frameData[animPtr + 59 + mode];
			frame2 = frameData[animPtr + 60 + mode];
			if (facing != 1) {
				if (frame1 >= 0) {
					x1 = drawXPos
							+ -frameData[animPtr + 61 + mode]
							- spriteParts[variant][frame1][2];
					y1 = drawYPos + frameData[animPtr + 62 + mode];
				}
				if (frame2 >= 0) {
					x2 = drawXPos
							+ -frameData[animPtr + 63 + mode]
							- spriteParts[variant][frame2][2];
					y2 = drawYPos + frameData[animPtr + 64 + mode];
				}
				orientation = 2;
			} else {
				if (frame1 >= 0) {
					x1 = drawXPos + frameData[animPtr + 61 + mode];
					y1 = drawYPos + frameData[animPtr + 62 + mode];
				}
				if (frame2 >= 0) {
					x2 = drawXPos + frameData[animPtr + 63 + mode];
					y2 = drawYPos + frameData[animPtr + 64 + mode];
				}
			}
		} else if (animSlice1 > 0 && action == 2) {
			int wideOffset = 0;
			if (state != -1) {
				wideOffset = stateFrames[state][stateFrame] * 6;
			}

			if (stable == 1) {
				frame1 = frameData[animPtr + 7 + wideOffset];
				frame2 = frameData[animPtr + 8 + wideOffset];
				if (facing != 1) {
					if (frame1 >= 0) {
						x1 = drawXPos
								+ -frameData[animPtr + 9 + wideOffset]
								- spriteParts[variant][frame1][2];
						y1 = drawYPos + frameData[animPtr + 10 + wideOffset];
					}
					if (frame2 >= 0) {
						x2 = drawXPos
								+ -frameData[animPtr + 11 + wideOffset]
								- spriteParts[variant][frame2][2];
						y2 = drawYPos + frameData[animPtr + 12 + wideOffset];
					}
					orientation = 2;
				} else {
					if (frame1 >= 0) {
						x1 = drawXPos + frameData[animPtr + 9 + wideOffset];
						y1 = drawYPos + frameData[animPtr + 10 + wideOffset];
					}
					if (frame2 >= 0) {
						x2 = drawXPos + frameData[animPtr + 11 + wideOffset];
						y2 = drawYPos + frameData[animPtr + 12 + wideOffset];
					}
				}
			} else {
				frame1 = frameData[animPtr];
				frame2 = frameData[animPtr + 1];
				if (facing != 1) {
					if (frame1 >= 0) {
						x1 = drawXPos
								+ -frameData[animPtr + 2]
								- spriteParts[variant][frame1][2];
						y1 = drawYPos + frameData[animPtr + 3];
					}
					if (frame2 >= 0) {
						x2 = drawXPos
								+ -frameData[animPtr + 4]
								- spriteParts[variant][frame2][2];
						y2 = drawYPos + frameData[animPtr + 5];
					}
					orientation = 2;
				} else {
					if (frame1 >= 0) {
						x1 = drawXPos + frameData[animPtr + 2];
						y1 = drawYPos + frameData[animPtr + 3];
					}
					if (frame2 >= 0) {
						x2 = drawXPos + frameData[animPtr + 4];
						y2 = drawYPos + frameData[animPtr + 5];
					}
				}
			}
		} else if (animSlice4 > 0 && action == 5) {
			int idx = 0;
			if (state != -1) {
				idx = stateFrames[state][stateFrame] * 6;
			}

			frame1 = frameData[animPtr + 78 + idx];
			frame2 = frameData[animPtr + 79 + idx];
			if (facing != 1) {
				if (frame1 >= 0) {
					x1 = drawXPos
							+ -frameData[animPtr + 80 + idx]
							- spriteParts[variant][frame1][2];
					y1 = drawYPos + frameData[animPtr + 81 + idx];
				}
				if (frame2 >= 0) {
					x2 = drawXPos
							+ -frameData[animPtr + 82 + idx]
							- spriteParts[variant][frame2][2];
					y2 = drawYPos + frameData[animPtr + 83 + idx];
				}
				orientation = 2;
			} else {
				if (frame1 >= 0) {
					x1 = drawXPos + frameData[animPtr + 80 + idx];
					y1 = drawYPos + frameData[animPtr + 81 + idx];
				}
				if (frame2 >= 0) {
					x2 = drawXPos + frameData[animPtr + 82 + idx];
					y2 = drawYPos + frameData[animPtr + 83 + idx];
				}
			}
		} else if (animSlice5 > 0 && action == 6) {
			int dir = stateFrames[state][stateFrame] * 6;

			frame1 = frameData[animPtr + 91 + dir];
			frame2 = frameData[animPtr + 92 + dir];
			if (facing != 1) {
				if (frame1 >= 0) {
					x1 = drawXPos
							+ -frameData[animPtr + 93 + dir]
							- spriteParts[variant][frame1][2];
					y1 = drawYPos + frameData[animPtr + 94 + dir];
				}
				if (frame2 >= 0) {
					x2 = drawXPos
							+ -frameData[animPtr + 95 + dir]
							- spriteParts[variant][frame2][2];
					y2 = drawYPos + frameData[animPtr + 96 + dir];
				}
				orientation = 2;
			} else {
				if (frame1 >= 0) {
					x1 = drawXPos + frameData[animPtr + 93 + dir];
					y1 = drawYPos + frameData[animPtr + 94 + dir];
				}
				if (frame2 >= 0) {
					x2 = drawXPos + frameData[animPtr + 95 + dir];
					y2 = drawYPos + frameData[animPtr + 96 + dir];
				}
			}
		} else {
			if (action == 1) {
				frame1 = frameData[animPtr + 45];
				frame2 = frameData[animPtr + 46];
				if (facing != 1) {
					if (frame1 >= 0) {
						x1 = drawXPos
								+ -frameData[animPtr + 47]
								- spriteParts[variant][frame1][2];
						y1 = drawYPos + frameData[animPtr + 48];
					}
					if (frame2 >= 0) {
						x2 = drawXPos
								+ -frameData[animPtr + 49]
								- spriteParts[variant][frame2][2];
						y2 = drawYPos + frameData[animPtr + 50];
					}
					orientation = 2;
				} else {
					if (frame1 >= 0) {
						x1 = drawXPos + frameData[animPtr + 47];
						y1 = drawYPos + frameData[animPtr + 48];
					}
					if (frame2 >= 0) {
						x2 = drawXPos + frameData[animPtr + 49];
						y2 = drawYPos + frameData[animPtr + 50];
					}
				}
			} else if (action == 3) {
				frame1 = frameData[animPtr + 52];
				frame2 = frameData[animPtr + 53];
				if (facing != 1) {
					if (frame1 >= 0) {
						x1 = drawXPos
								+ -frameData[animPtr + 54]
								- spriteParts[variant][frame1][2];
						y1 = drawYPos + frameData[animPtr + 55];
					}
					if (frame2 >= 0) {
						x2 = drawXPos
								+ -frameData[animPtr + 56]
								- spriteParts[variant][frame2][2];
						y2 = drawYPos + frameData[animPtr + 57];
					}
					orientation = 2;
				} else {
					if (frame1 >= 0) {
						x1 = drawXPos + frameData[animPtr + 54];
						y1 = drawYPos + frameData[animPtr + 55];
					}
					if (frame2 >= 0) {
						x2 = drawXPos + frameData[animPtr + 56];
						y2 = drawYPos + frameData[animPtr + 57];
					}
				}
			} else if (dead == 1) {
				// A dead pose with no matching block draws only part a from the base slot.
				frame1 = frameData[animPtr];
				frame2 = -1;
				if (facing != 1) {
					if (frame1 >= 0) {
						x1 = drawXPos
								+ -frameData[animPtr + 2]
								- spriteParts[variant][frame1][2];
						y1 = drawYPos + frameData[animPtr + 3];
					}
					orientation = 2;
				} else {
					if (frame1 >= 0) {
						x1 = drawXPos + frameData[animPtr + 2];
						y1 = drawYPos + frameData[animPtr + 3];
					}
				}
			}
		}

		// Part b is drawn first so part a is on top; both are placed one pixel lower.
		if (frame2 >= 0) {
			game.drawScaledSprite(ctx, GameScreen.images[spriteSet],
					spriteParts[variant][frame2][0],
					spriteParts[variant][frame2][1],
					spriteParts[variant][frame2][2],
					spriteParts[variant][frame2][3], orientation, x2, y2 + 1, 20);
		}
		if (frame1 >= 0) {
			game.drawScaledSprite(ctx, GameScreen.images[spriteSet],
					spriteParts[variant][frame1][0],
					spriteParts[variant][frame1][1],
					spriteParts[variant][frame1][2],
					spriteParts[variant][frame1][3], orientation, x1, y1 + 1, 20);
		}
	}

	private void spawnProjectile() {
		if (reloadTimer > 0) {
			return;
		} else {
			// Weapon level 5 uses state 1, whose eight-entry row keeps stable set longer than
			// state 0.
			if (game.stage.powerLevel == 5) {
				setState(1);
			} else {
				setState(0);
			}

			int spawnXPos = spawnX();
			int spawnYPos = spawnY();
			int weapon = game.stage.powerLevel;
			int angle = spawnAngle();

			int output = game.spawnShot(weapon,
					spawnXPos, spawnYPos, angle,
					game.stage.weaponDamage[game.stage.powerLevel]);

			// At level 2 the second shot of each pair adds 10 ticks of reload.
			reloadTimer = game.stage.getReloadTime();
			hopCount++;
			if (hopCount >= 2 && game.stage.powerLevel == 2) {
				reloadTimer += 10;
				hopCount = 0;
			} else if (game.stage.powerLevel != 2) {
				hopCount = 0;
			}

			// lastHit keeps the last non-negative value spawnShot returned at level 5.
			if (game.stage.powerLevel == 5) {
				if (output >= 0) {
					lastHit = output;
				}
			}

			// Levels 0 and 5 use no ammo; other levels fall back to level 0 when ammo runs out,
			// which also ends the burst.
			if (game.stage.powerLevel != 0) {
				if (game.stage.powerLevel != 5) {
					game.stage.ammo--;

					if (game.stage.ammo <= 0) {
						lockTimer = 0;
						game.stage.powerLevel = 0;
					}
				}
			}
		}
	}

	/**
	 * Reads byte 109 + 2 * action of the current record, negated when facing is 0, and converts it
	 * to 8.8; e.g. action 2 reads byte 113, and spawnY reads byte 114.
	 */
	private int spawnX() {
		int mode;
		int frameStart;
		if (game.stage.powerLevel == 0) {
			mode = 0;
		} else {
			mode = 1;
		}

		if (facing == 0) {
			frameStart = -frameData[(animTable[animId + mode][animFrame >> 1] << 7)
					+ 109 + (action << 1)];
		} else {
			frameStart = frameData[(animTable[animId + mode][animFrame >> 1] << 7)
					+ 109 + (action << 1)];
		}

		return posX + (frameStart << 8);
	}

	private int spawnY() {
		int mode = game.stage.powerLevel == 0 ? 0 : 1;
		int frameStart = frameData[(animTable[animId + mode][animFrame >> 1] << 7)
				+ 110 + (action << 1)];
		return posY + (frameStart << 8);
	}

	/**
	 * Directions use 256 steps per turn, 64 a quarter: action 2 gives 0 or 128 by facing, 0 gives
	 * 64, 4 gives 192, 1 gives 32 or 96, 3 gives 224 or 160.
	 */
	private int spawnAngle() {
		int direction = 0;
		int fuzzy = 4;
		if (action == 2) {
			if (facing == 0) {
				direction = 128;
			}
		} else if (action == 0) {
			direction = 64;
		} else if (action == 4) {
			direction = 256 - 64;
		} else if (action == 1) {
			direction = 32;
			if (facing == 0) {
				direction = 96;
			}
			fuzzy = 8;
		} else if (action == 3) {
			direction = 256 - 32;
			if (facing == 0) {
				direction = 160;
			}
			fuzzy = 8;
		}

		// At level 1 a spread is added: nextInt() % fuzzy lies between -(fuzzy - 1) and fuzzy - 1,
		// and adding 256 keeps it positive before the mask; e.g. 64 with -3 gives 317 & 0xff = 61.
		if (game.stage.powerLevel == 1) {
			direction += GameScreen.random.nextInt() % fuzzy + 256;
			direction &= 0xff;
		}

		return direction;
	}

	/**
	 * Builds the body box from record bytes 119 to 122 of row animId, subtracting offset and width
	 * when facing is not 1; it returns the hitbox field array itself.
	 */
	final int[] getHitbox() {
		int i = animTable[animId][animFrame >> 1] << 7;
		if (facing == 1) {
			hitbox[0] = (posX + game.camera.pixelX >> 8)
					+ frameData[i + 119];
		} else {
			hitbox[0] = (posX + game.camera.pixelX >> 8) - frameData[i + 119]
					- frameData[i + 121];
		}
		hitbox[1] = (posY >> 8) + frameData[i + 120];
		hitbox[2] = frameData[i + 121];
		hitbox[3] = frameData[i + 122];
		return hitbox;
	}

	private void tryAttack(int button) {
		lockTimer = 0;

		if (dead == 1) {
			return;
		}
		if (action >= 5) {
			return;
		}

		// Button 1 throws: with no bombs only the pose and releaseFire happen; with bombs and
		// fewer than 2 in flight a grenade starts 24 pixels above posY, 30 in the air, 20
		// crouched, and the counts change only when spawnShot returns a non-negative value.
		if (button == 1) {
			if (game.stage.bombs <= 0) {
				game.releaseFire();
				setState(3);
				setNextAction(6, 1);
			} else if (game.stage.grenadesInFlight < 2) {
				game.releaseFire();
				setState(3);
				setNextAction(6, 1);
				int offset = 24;
				if (airborne == 1) {
					offset = 30;
				} else if (crouching == 1) {
					offset = 20;
				}

				int output = game.spawnShot(
						6,
						posX,
						posY - (offset << 8),
						0,
						game.stage.weaponDamage[6]);
				if (output >= 0) {
					game.stage.grenadesInFlight++;
					game.stage.bombs--;
				}
			}
		} else {
			// Otherwise a melee box from record bytes 123 to 126 is tested against grounded
			// enemies, then bosses; an overlap switches to action 5 and state 2 and update deals
			// the damage, and without one a shot is fired instead, arming a six-tick burst at
			// level 1.
			int i = animTable[animId][animFrame >> 1] << 7;
			attackBox[2] = frameData[i + 125];
			attackBox[3] = frameData[i + 126];
			if (facing == 0) {
				attackBox[0] = (posX + game.camera.pixelX >> 8)
						+ frameData[i + 123];
			} else {
				attackBox[0] = (posX + game.camera.pixelX >> 8)
						- frameData[i + 123] - attackBox[2];
			}
			attackBox[1] = (posY >> 8) + frameData[i + 124];

			for (int k = 0; k < 20; k++) {
				if (game.enemies[k].action > -1
						&& game.enemies[k].airborne != 1
						&& game.enemies[k].grounded != 0) {
					if (GameScreen.rectsOverlap(attackBox,
							game.enemies[k].getHitbox()) == 1) {
						game.releaseFire();
						setNextAction(5, 1);
						break;
					}
				}
			}

			if (action != 5) {
				for (int k = 0; k < 4; k++) {
					if (game.bosses[k].drawn != 0
							&& game.bosses[k].state == 1) {
						if (GameScreen.rectsOverlap(attackBox,
								game.bosses[k].getHitBox()) == 1) {
							game.releaseFire();
							setNextAction(5, 1);
						}
					}
				}
			}

			if (action == 5) {
				lockTimer = 0;
				setState(2);
			} else {
				if (game.stage.powerLevel == 1) {
					lockTimer = 6;
				}

				spawnProjectile();
			}
		}
	}

	final void die() {
		if (dead == 1) {
			return;
		}
		// Because phase timers block this, respawn's 36 ticks, frozen during the drop-in script,
		// and spawnAt's 16 ticks protect the character.
		if (phaseTimer > 0) {
			return;
		}
		setState(-1);
		lockTimer = 0;
		game.releaseFire();
		if (GameScreen.musicToggle == 1) {
			GameScreen.shakeLength = 4;
			GameScreen.shakeView();
		}
		setInputEnabled(0);
		game.stage.lives--;
		boolean died = false;
		if (game.stage.lives <= 0) {
			game.stage.lives = 0;
			game.stage.gameOver = 1;
			game.stage.host.setNextAction(0, 0);
			died = true;
		}
		dead = 1;
		if (died) {
			game.stopMusic();
		}
		// The sound id is 23 plus game.player's variant.
		game.playSound(23 + game.player.variant, 0);
	}

	/**
	 * Restores weapon level 0 with ammo -1 and bombs from ammoLimits[6], starts the drop-in script
	 * at entry 0 and places the character in the column under scrollLimit.
	 */
	final void respawn() {
		game.stage.powerLevel = 0;
		game.stage.ammo = -1;
		game.stage.bombs = game.stage.ammoLimits[6];
		scripted = 1;
		scriptIndex = 0;
		scriptStep = 0;
		facing = 1;
		dead = 0;
		deathAnimStarted = 0;
		deathTimer = 0;
		airborne = 0;
		setState(-1);
		setAnimation(0, 1);
		int column = game.camera.scrollLimit + game.camera.pixelX >> 8 >> 2;
		int groundRow;
		// search from the bottom for a solid tile with a free tile above it
		if (game.activeBoss >= 0) {
			groundRow = 0;
			// Rows 55 down to 1 are scanned; with a boss the tile above must be 0, otherwise 0, 40
			// or 41. groundRow stays 0 if nothing matches.
			for (int row = 55; row > 0; row--) {
				int tile = game.camera.getTileAt(column, row);
				if ((tile == 26 || tile == 27 || tile == 20 || tile == 21 || tile == 40 || tile == 41)
						&& game.camera.getTileAt(column, row - 1) == 0) {
					groundRow = row - 1;
					break;
				}
			}
		} else {
			groundRow = 0;
			for (int row = 55; row > 0; row--) {
				int tile = game.camera.getTileAt(column, row);
				if (tile == 26 || tile == 27 || tile == 20 || tile == 21) {
					int above = game.camera.getTileAt(column, row - 1);
					if (above == 0 || above == 40 || above == 41) {
						groundRow = row - 1;
						break;
					}
				}
			}
		}
		posX = game.camera.scrollLimit;
		// A free row 39 gives pixel (39 << 2) - 1 = 155.
		posY = (groundRow << 2) - 1 << 8;
		setPhase(2);
	}

	/**
	 * Fills all 4736 bytes from the classpath resource "/c" + variant, found through Runtime's
	 * class; returns 1 on success and 0 on any exception, including the NullPointerException from
	 * a missing resource.
	 */
	final int loadFrameData() {
		try {
			DataInputStream inputstream = new DataInputStream(Runtime.getRuntime().getClass()
					.getResourceAsStream("/c" + variant));
			inputstream.readFully(frameData);
			inputstream.close();
			return 1;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Uses image set 11 for variant 0 and 12 otherwise, reloads the records and keeps the
	 * character at the last work position with state and aim reset.
	 */
	final void setVariant(int newVariant) {
		variant = newVariant;
		if (variant == 0) {
			spriteSet = 11;
		} else {
			spriteSet = 12;
		}
		loadFrameData();
		posX = workX;
		posY = workY;
		velY = 0;
		clearState();
		resetPlayer();
		airborne = 0;
		setAnimation(0, 1);
	}

	/**
	 * Fires directly: button 1 always throws from 0x1400 (20 pixels) above posY; other values fire
	 * at the current level, arming a burst at level 1 even when reload then stops the shot. No
	 * ammo or bomb counts change here.
	 */
	final void shoot(int button) {
		lockTimer = 0;

		if (button == 1) {
			setState(3);
			setNextAction(6, 1);
			game.spawnShot(
					6,
					posX,
					posY - 0x1400,
					0,
					game.stage.weaponDamage[6]);
		} else {
			if (game.stage.powerLevel == 1) {
				lockTimer = 6;
			}

			if (reloadTimer > 0) {
				return;
			}

			setState(0);

			int weapon = game.stage.powerLevel;
			int spawnXPos = spawnX();
			int spawnYPos = spawnY();
			int angle = spawnAngle();

			game.spawnShot(weapon, spawnXPos, spawnYPos, angle,
					game.stage.weaponDamage[game.stage.powerLevel]);
			reloadTimer = game.stage.getReloadTime();
		}
	}

	/**
	 * World 8.8 coordinates become camera-relative, starting 30 pixels higher; the hop with power
	 * 10 sets velY -2560 unless already airborne, and phase 3 blinks for 16 ticks. The landing
	 * check in update sets game.player.active back to 1.
	 */
	final void spawnAt(int worldX, int worldY) {
		posX = worldX - game.camera.pixelX;
		posY = worldY - 30 * 256;
		facing = 1;
		lockTimer = 0;
		active = 0;
		applyImpulse(0, 10);
		setInputEnabled(1);
		setPhase(3);
	}
}

/*
 * Drives the hero actor, and through it much of the game's per-frame flow, by reading and writing
 * shared GameState fields. place resets every animation and state field and centres the actor on a
 * tile, then registers it with the game; it must run before update. Each update turns keys held
 * for several updates into events, steps a scripted scene timeline (scenes 0 to 9) while the game
 * is busy, and runs per-state gauge and attack logic. It then draws the current animator frame and
 * effects, and counts down the screen flash. finishMove ends a move once its frames run out and
 * hands control back by clearing busy and setting phase 4.
 */
import java.util.Vector;

public final class Hero extends Actor {
	private GameState game;
	int pending;
	byte direction = -1;
	short stepsLeft = -1;
	short targetRow = -1;
	short targetCol = -1;
	short lastKey = -1;
	short mapRow = -1;
	short mapCol = -1;
	short rowOffset = -1;
	short colOffset = -1;
	short prevDirection = -1;
	short tileCounts[][] = new short[5][2];
	
	short tileSteps[][];
	byte tileGrid[][];
	
	int waitCount;
	/**
	 * Caps waitCount in state 4; waitCount grows by 2 per update, so from zero the cap is reached
	 * on the 15th update and draining stops after the 16th.
	 */
	private int maxWait = 30;
	int bonusTimes[] = { 1, 15, 15 };
	int speed = 100;
	int stage;
	int turnCount = 0;
	int pauseFrames[];
	int attackTimer = 0;
	int hitCount = 0;
	private int comboCount = 0;
	int offsetX = 0;
	int offsetY = 0;
	
	/**
	 * Indexed by game.sizeIndex; each pair is subtracted from the screen centre to give the
	 * resting x and y offsets used in state 6.
	 */
	private int frameSizes[][] = { { 64, 96 }, { 92, 51 } };
	/**
	 * Nudges for comboCount 1 to 4; the offset is re-clamped to its rest point every update before
	 * the nudge, so each row is a one-update displacement, not a running sum.
	 */
	private int jumpTable[][] = { { 3, -2 }, { -2, 3 }, { 1, -1 }, { -1, 1 } };
	
	int spawnX = 436;

	public Hero() {
		super();
	}

	/**
	 * Wires the hero to the game and fills pauseFrames with 11 and 12.
	 */
	public Hero(GameState game) {
		super(game);
		this.game = game;
		this.pauseFrames = new int[2];
		this.pauseFrames[0] = 11;
		this.pauseFrames[1] = 12;
	}

	/**
	 * Resets all inherited animation and state fields, then the hero fields, before
	 * game.setupActor and game.linkActor run with the same index; timers[1] is cleared after those
	 * calls.
	 */
	public final void place(byte row, byte column, int index) {
		this.animTime = 0;
		this.moveAnim = -1;
		this.spriteIndex = -1;
		this.sequenceIndex = -1;
		this.frame = 0;
		this.subFrame = 0;
		this.cells = null;
		this.pathPoints = new int[0][2];
		this.effects = new Vector<Effect>();
		this.state = 0;
		this.stateTicks = 0;
		this.idleAnim = -1;
		this.animatorIndex = -1;
		this.actionAnim = -1;
		this.attackAnim = -1;
		this.pendingAnim = -1;
		this.moveStep = 0;
		this.jumpTick = 0;
		this.hitAnim = -1;
		this.countdown = 0;
		this.visible = false;
		this.scrollSpeed = 0;
		this.stageStep = 0;
		this.active = true;
		this.dead = false;
		
		// hero specific
		this.tileRow = row;
		this.tileColumn = column;
		// Pixel position is the tile centre, e.g. tileW 16 and column 3 give 3*16 + 8 = 56.
		this.posX = (short) (this.tileColumn * game.tileW + (game.tileW >> 1));
		this.posY = (short) (this.tileRow * game.tileH + (game.tileH >> 1));
		this.randomRange = 8;
		this.attackTimer = 0;
		this.hitCount = 0;
		this.comboCount = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.waitCount = 0;
		this.state = 0;
		this.stage = 0;

		game.setupActor(this, index);
		game.linkActor(this, index);
		this.timers[1] = 0;
	}

	public final void update() {
		// Key handling runs only in phase above 3 with subState 401, outside state 7, and only
		// while progressFlags 47 and 49 are both zero.
		if (game.phase > 3 && game.subState == 401 && 
				state != 7) {
			if (game.progressFlags[49] == 0
					&& game.progressFlags[47] == 0) {
				for (int i = 0; i < game.latched.length; i++) {
					if (game.latched[i]) {
						// A latched key fires on its fifth straight update (holdTicks 5); keys 1
						// to 9 map to events 14 to 22. The break means at most one event per
						// update; keys 12 to 17 and above 18 count but fire nothing.
						game.holdTicks[i]++;
						if (game.holdTicks[i] > 4) {
							if (i == 0) {
								game.triggerEvent(23);
								break;
							}
							else if (i >= 1 && i <= 9) {
								game.triggerEvent(i + 13);
								break;
							}
							else if (i == 18) {
								game.triggerEvent(18);
								break;
							}
							else if (i == 10) {
								game.triggerEvent(24);
								break;
							}
							else if (i == 11) {
								game.triggerEvent(25);
								break;
							}
						}
					}
					else {
						game.holdTicks[i] = 0;
					}
				}
			}
		}
		else {
			// -100 is the no-event value that the check before triggerEvent skips.
			if (!game.busy) {
				game.pendingEvent = -100;
			}
		}
		game.dialog = null;
		if (game.phase > 3 && game.subState == 401) {
			if (game.progressFlags[49] == 0) {
				// The actor animation is frozen while progressFlags[49] is set, but the rest of update
				// still runs.
				super.tick();
			}
			// The scene script is skipped in mode 1 when not blocked, in states 7 and 15, or while
			// exiting; exiting is cleared only once nothing is waiting and pendingMove is -1.
			if ((game.mode == 1 && !game.isBlocked()) || state == 15 || 
					state == 7 || game.exiting) {
				if (!game.waiting && game.pendingMove == -1) {
					game.exiting = false;
				}
			}
			else {
				if (!game.busy) {
					game.startTurn();
				}
				// busy is read again after startTurn, so a turn started in this update runs its
				// first scene step now.
				if (game.busy) {
					game.pendingEvent = -100;
					switch (game.scene) {
					case 0: {
						// Scene 0 timeline: ticks 0 to 17 shuffle the player by tileOffset - 2 per
						// update, 18 and 50 emit -5, ticks 19 to 30, 36 to 45 and 52 to 59 emit 5,
						// ticks 46 to 49 and 60 shuffle again, and ticks 31 to 35 and 51 emit
						// nothing.
						if (game.sceneTick < 18) {
							game.player.randomRange = 6;
							game.player.posX += game.tileOffset - 2;
							game.playAnim(game.player.altAnimSet[GameState.randomInt(6)], game.player);
						}
						else if (game.sceneTick == 18) {
							game.playAnim(game.player.animSet[GameState.randomInt(6)], game.player);
							game.pendingEvent = -5;
						}
						else if (game.sceneTick > 18 && game.sceneTick <= 20) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick > 20 && game.sceneTick <= 25) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick > 25 && game.sceneTick <= 30) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick > 35 && game.sceneTick <= 40) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick > 40 && game.sceneTick <= 45) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick > 45 && game.sceneTick < 50) {
							game.player.randomRange = 6;
							game.player.posX += game.tileOffset - 2;
							game.playAnim(game.player.altAnimSet[GameState.randomInt(6)], game.player);
						}
						else if (game.sceneTick == 50) {
							game.playAnim(game.player.animSet[GameState.randomInt(6)], game.player);
							game.pendingEvent = -5;
							game.animMode = 0;
							game.animDelay = 4;
						}
						else if (game.sceneTick > 51 && game.sceneTick < 60) {
							game.pendingEvent = 5;
						}
						else if (game.sceneTick == 60) {
							game.player.randomRange = 6;
							game.player.posX += game.tileOffset - 2;
							game.playAnim(game.player.altAnimSet[GameState.randomInt(6)], game.player);
						}

						if (game.sceneTick == 27) {
							game.animMode = 0;
							game.animDelay = 4;
						}
						// units[0] walks left 4 pixels per update for ticks 0 to 6, 28 pixels in
						// all.
						if (game.sceneTick < 4) {
							game.units[0].posX -= 4;
							game.playAnim(game.units[0].altAnimSet[GameState.randomInt(4)], game.units[0]);
						}
						else if (game.sceneTick >= 4 && game.sceneTick < 7) {
							game.units[0].posX -= 4;
							game.playAnim(game.units[0].altAnimSet[GameState.randomInt(4)], game.units[0]);
						}
						// Scene 0 lasts 65 updates. Then the camera is set one screen height up
						// and units[0] is disabled.
						game.sceneTick++;
						if (game.sceneTick >= 65) {
							game.scene++;
							game.sceneTick = 0;
							game.cameraX = 0;
							game.cameraY = -game.screenHeight;
							game.player.posX = (short) (game.screenWidth >> 1);
							game.units[0].active = false;
						}
						break;
					}
					case 1: {
						game.sceneTick++;
						// Scene 1 waits until slideOffsets[0] has moved more than a screen width
						// past the left edge, then resets fall for scene 4 and starts animation
						// 417.
						if (game.slideOffsets[0] < -game.screenWidth) {
							game.scene++;
							game.sceneTick = 0;
							game.fall = 0;
							pendingAnim = 6;
							game.playAnim(417, this);
						}
						break;
					}
					case 2: {
						game.sceneTick++;
						// After 15 updates the title is placed 35 pixels left of the screen,
						// vertically centred and raised 30.
						if (game.sceneTick >= 15) {
							game.scene++;
							game.sceneTick = 0;
							game.actorX = -35;
							game.actorY = ((game.screenHeight - game.titleImage.getHeight()) >> 1) - 30;
							game.animMode = 2;
							game.animDelay = 4;
						}
						break;
					}
					case 3: {
						// Velocity grows by 15 per update, so from -35 the title reaches -20, 10,
						// 55 and so on until clamped with its right edge at the screen centre.
						// Only once clamped does introPath play, one row per update, with
						// sceneTick counting rows.
						game.velocity += 15;
						game.actorX += game.velocity;

						game.actorX = Math.min(((game.screenWidth >> 1) - game.titleImage.getWidth()), game.actorX);
						
						if (game.actorX == ((game.screenWidth >> 1) - game.titleImage.getWidth())) {
							if (game.sceneTick < game.introPath.length) {
								game.actorX += game.introPath[game.sceneTick][0];
								game.actorY += game.introPath[game.sceneTick][1];
							}
							else if (game.sceneTick >= 1) {
								game.scene++;
								game.sceneTick = 0;
								game.velocity = 0;
								game.otherX = game.screenWidth;
								game.otherY = ((game.screenHeight - game.subtitleImage.getHeight()) >> 1) + 20;
							}
							game.sceneTick++;
							game.animMode = 2;
							game.animDelay = 4;
						}
						break;
					}
					case 4: {
						// Mirror of scene 3: the subtitle slides in from the right edge,
						// accelerating left until its left edge sits at the centre. introPath then
						// plays negated.
						game.velocity -= 15;
						game.otherX += game.velocity;

						game.otherX = Math.max((game.screenWidth >> 1), game.otherX);
						
						if (game.otherX == (game.screenWidth >> 1)) {
							if (game.sceneTick < game.introPath.length) {
								game.otherX -= game.introPath[game.sceneTick][0];
								game.otherY -= game.introPath[game.sceneTick][1];
							}
							else if (game.sceneTick >= 25) {
								// From tick 25 fall grows more negative by 15 per update, moving
								// the title up and the subtitle down by the same growing step.
								game.fall -= 15;
								game.actorY += game.fall;
								game.otherY -= game.fall;
								if (game.sceneTick >= 30) {
									game.scene++;
									// sceneTick restarts at 20, so scene 5 plays animation 345 on
									// its second update and ends on its 27th (tick 47).
									game.sceneTick = 20;
									game.playAnim(425, this);
								}
							}
							game.sceneTick++;
						}
						break;
					}
					case 5: {
						game.sceneTick++;
						if (game.sceneTick == 22) {
							game.playAnim(345, this);
						}
						else if (game.sceneTick >= 47) {
							game.scene++;
							game.sceneTick = 0;
							game.actorX = game.screenWidth;
							game.actorY = 10;
							game.cameraX = 0;
							game.cameraY = 0;
						}
						break;
					}
					case 6: {
						// Scene 6 waits on game.tick, not sceneTick.
						if (game.tick >= 19) {
							game.scene = 7;
							game.sceneTick = 0;
						}
						break;
					}
					case 7: {
						// Scenes 7 and 8 replay per-update deltas from outroPath and exitPath,
						// first for the actor, then for the banner.
						if (game.sceneTick < game.outroPath.length) {
							game.actorX += game.outroPath[game.sceneTick][0];
							game.actorY += game.outroPath[game.sceneTick][1];
						}
						else {
							game.sceneTick = 0;
							game.scene = 8;
							game.bannerX = game.screenWidth;
							game.bannerY = 262;
						}
						game.sceneTick++;
						break;
					}
					case 8: {
						if (game.sceneTick < game.exitPath.length) {
							game.bannerX += game.exitPath[game.sceneTick][0];
							game.bannerY += game.exitPath[game.sceneTick][1];
						}
						else {
							game.sceneTick = 0;
							game.scene = 9;
						}
						game.sceneTick++;
						break;
					}
					case 9: {
						if (game.anyKeyPressed) {
							game.finishScene();
						}
						break;
					}
					default:
						break;
					}
				}
				// Events are held back while progressFlags[49] is set, just like the animation tick.
				if (game.pendingEvent != -100 && 
						game.progressFlags[49] == 0) {
					game.triggerEvent(game.pendingEvent);
				}
			}
			// States 0 and 1 refill gauge[1] by one per update up to gauge[0]; state 0 also clears
			// the attack fields.
			switch (state) {
			case 0: {
				this.attackTimer = 0;
				this.hitCount = 0;
				this.comboCount = 0;
				this.offsetX = 0;
				this.offsetY = 0;
				if (gauge[1] < gauge[0]) {
					gauge[1]++;
					gauge[1] = Math.min(gauge[1], gauge[0]);
				}
				break;
			}
			case 1: {
				if (gauge[1] < gauge[0]) {
					gauge[1]++;
					gauge[1] = Math.min(gauge[1], gauge[0]);
				}
				break;
			}
			case 4: {

				// State 4 drains gauge[1] by 2 per update; a gauge of 10 empties in 5 updates.
				// When it is empty or the wait cap is hit, held key 5 or 18 fires -5, otherwise
				// held key 1 fires -1. Those keys are unlatched and their counts zeroed so they do
				// not fire again.
				if (gauge[1] >= 0 && this.waitCount <= maxWait) {
					gauge[1] -= 2;
					this.waitCount += 2;
					gauge[1] = Math.max(0, gauge[1]);

					if (gauge[1] == 0 || this.waitCount >= maxWait) {
						if (game.holdTicks[5] > 4 || game.holdTicks[18] > 4) {
							game.triggerEvent(-5);
							game.latched[5] = false;
							game.latched[18] = false;

							game.holdTicks[5] = 0;
							game.holdTicks[18] = 0;
						}
						else if (game.holdTicks[1] > 4) {
							game.triggerEvent(-1);

							game.latched[1] = false;
							game.holdTicks[1] = 0;
						}
					}
				}
				break;
			}
			case 6: {
				// attackTimer steps state 6: 1 advances the sequence to its last frame, 2 slides
				// the offset in, 3 waits on the stage.
				if (this.attackTimer == 1) {
					game.advance();
					if (frame >= game.mapData.sequences[sequenceIndex].length - 1) {
						this.attackTimer = 2;
						this.scrollSpeed = 20;
						this.comboCount = 0;
						this.offsetX = game.screenWidth;
						this.offsetY = 0;
					}
				}
				else if (this.attackTimer == 2) {
					this.offsetX -= this.scrollSpeed << 1;
					this.offsetY -= this.scrollSpeed << 1;
					// comboCount rises on every update spent at the rest point. With screenWidth
					// 240 and sizeIndex 0 the rest x is 56; from 240 at 40 per update the offset
					// reaches it on the fifth update, and after ten updates there the slide ends.
					if (this.offsetX <= (game.screenWidth >> 1) - frameSizes[game.sizeIndex][0]) {
						this.comboCount++;
						game.animDelay = 4;
					}
					this.offsetX = Math.max(this.offsetX,
							(game.screenWidth >> 1) - frameSizes[game.sizeIndex][0]);
					this.offsetY = Math.max(this.offsetY,
							(game.screenHeight >> 1) - frameSizes[game.sizeIndex][1]);
					if (this.comboCount > 0 && this.comboCount - 1 < jumpTable.length) {
						this.offsetX += jumpTable[this.comboCount - 1][0];
						this.offsetY += jumpTable[this.comboCount - 1][1];
					}

					if (this.comboCount >= 10) {
						this.comboCount = 0;
						this.scrollSpeed = 0;
						game.playAnim(actionAnim, this);
						this.attackTimer = 3;
						this.hitCount = 0;
					}
				}
				else if (this.attackTimer == 3) {
					// Stage 0 sets hitCount 4 once; otherwise, on each update where stageStep
					// equals stage, the game looks up a live enemy by dialogArg.
					if (this.stage == 0 && this.hitCount == 0) {
						this.hitCount = 4;
					}
					else if (this.stageStep == this.stage) {
						game.pendingAnimState = game.findLiveEnemy(game.dialogArg);
						this.hitCount = 1;
					}
				}
				break;
			}
			}

			// finishMove runs before frames[frame] is read, because it clamps frame to the last
			// index of the current step.
			byte count = game.animators[animatorIndex].stepIndex;
			if (game.progressFlags[49] == 0 && count < game.animators[animatorIndex].steps.length
					&& game.animators[animatorIndex].steps[count].kind == sequenceIndex) {
				this.finishMove();
				SpriteDef sprite = game.animators[animatorIndex].steps[count].frames[frame];
				game.drawSprite(sprite, 0, 0, 0);
				// Effects are drawn after the body with layer argument 1 at their own x and y,
				// then endDraw closes the frame.
				for (int j = 0; j < this.effects.size(); j++) {
					Effect effect = this.effects.elementAt(j);
					sprite = effect.frames[effect.frameIndex];
					game.drawSprite(sprite, 1, effect.x, effect.y);
				}
				super.endDraw();
			}
		}
		// From flashTicks 0 the flash ends on the 21st update, when all three flash fields reset
		// together.
		if (game.flashOn > 0) {
			game.flashTicks++;
			if (game.flashTicks > 20) {
				game.flashOn = 0;
				game.flashTicks = 0;
				game.flashStep = 0;
			}
		}
	}

	public final void finishMove() {
		// Only acts once frame has run past the last frame of the current step. It then clamps
		// frame, returns to state 0, plays a random idle from animSet when randomInt gives 0 to 3
		// (other values play nothing), clears busy and exiting, and sets phase 4.
		// progressFlags[47] is kept in mode 1.
		if (this.frame > game.animators[animatorIndex].steps[game.animators[animatorIndex].stepIndex].frames.length - 1) {
			this.frame = (byte) (game.animators[animatorIndex].steps[game.animators[animatorIndex].stepIndex].frames.length - 1);
			if (game.mode != 1) {
				game.progressFlags[47] = 0;
			}
			this.state = 0;
			int count = GameState.randomInt(randomRange);
			if (count >= 0 && count < 4) {
				game.playAnim(this.animSet[count], this);
			}
			game.busy = false;
			game.exiting = false;
			this.stateTicks = 0;
			game.phase = 4;
		}
	}

	public final void draw(int ox, int oy) {
		// Draws from game.tileset at the hero position shifted by the caller's offsets.
		super.draw(game.tileset, this.posX + ox, this.posY + oy);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The shared state of the game: every controller and painter reads and writes it. It also holds
 * the drawing helpers, which paint on graphics (the canvas's back buffer).
 */
public final class GameState {
	static final String SAVE_STORE = "save";
	static final String SETTINGS_STORE = "settings";
	private static final Random random = new Random();

	GameMidlet midlet;
	GameScreen canvas;
	LicenseChecker license;
	MenuController menu;
	ScreenController screen;
	GameLogic logic;
	SoundPlayer sound;
	DataReader assets;
	Paginator overlay;
	MapView mapView;
	Clock clock = new Clock(2000);

	// loop
	int state;
	int lastState;
	int subState;
	int frame;
	int tick;
	int speedStep;
	int choice = -1;
	int fade;
	private int fadeTarget = 100;
	private int fadeStep = 25;
	int loadProgress;
	boolean initialized;
	boolean paused;
	boolean soundStopping;
	boolean busy;
	boolean loading;
	boolean replay;
	boolean isNewGame = true;
	boolean fromSave;
	boolean pendingSave;
	boolean exiting;
	boolean waiting;
	boolean exitRequested;
	int pendingMove = -1;
	int pendingEvent = -100;
	int pendingAnimState = -1;
	int mode;
	int phase;

	// input
	boolean[] held = new boolean[19];
	boolean[] latched = new boolean[19];
	int[] holdTicks = new int[19];
	boolean anyKeyPressed;
	boolean touchHeld;
	boolean touchMode;

	// config (/Var)
	byte platform;
	int rowHeight = 19;
	int playerLives;
	int lives;
	int r2s;
	int maxR2s;
	int r2sStep;
	int hidden;
	int highScore;
	int hiScore;
	int tileW = 16;
	int tileH = 16;
	int[] skins;
	int[] intStats = new int[33];
	short baseSpeed;
	short[] shortStatsA = new short[2];
	short[] shortStatsB = new short[11];
	short[] shortStatsC = new short[7];
	short[] shortStatsD = new short[13];
	short maxHp;
	short maxMp;
	short armor;
	short attackPower;
	short defense;
	short magic;
	short luck;
	short gold;
	short exp;
	short level;
	int[] rewards = new int[3];
	int stageCount;
	String menuMusic;
	String titleMusic;
	String currentMusic;
	int musicLoops = -1;
	int musicIndex;
	int bonusFrames;

	// menu
	String[] labels;
	ValueList settings;
	int menuState;
	int pageIndex;
	int screenState = -2;
	int selectedMenu;
	int selectedTab;
	int selectedButton;
	int selectedOption;
	int dialogResult;
	int[] leftOffsets;
	int[] rightOffsets;
	String[] tabTitles;
	int[][] iconTable;
	String[] howToPlay;
	String[] missions;
	String[] questionLines;
	String[] credits;
	String[] dialogs;
	int logoFrame;
	boolean hideExtras = true;
	String[] menuItems;
	int menuItemCount;
	int menuStyle = 1;
	int menuAnimationStep;
	int menuX = 20;
	int menuY = 100;
	int menuWidth = 200;
	int menuHeight = 100;
	int menuTextY = 120;
	int menuTextColor = 16777215;
	int lineSpacing = 4;

	// screen
	Graphics graphics;
	Font font;
	int fontHeight;
	int screenWidth = 240;
	int screenHeight = 320;
	boolean[] screenFlags = new boolean[9];
	int transitionStep;
	int transitionTick;
	Image offscreenImage;
	String statusText = "null";

	// images
	Image tileImage, barImage, barTileImage, buttonImage, panelImage, iconImage, selectorImage,
			markerImage, frameImage, digitImage, messageIcon, closeImage, headerImage, menuIcons,
			logoImage, headIcon, statIcons, numberImage, slotImage, highlightImage, iconOn, iconOff,
			cursorImage;
	Image[] skillImages = new Image[7];
	Image[] valueImages = new Image[1];
	Image barFillImage, barFrameImage, barIconsImage, chargeBarImage, chargeCursorImage,
			gaugeSegmentImage, hpBarFrameImage, skillSlotImage, skillKeyImage, skillIconsImage,
			softKeyImage, smallDigitsImage, largeDigitsImage, redFlashImage, blueFlashImage,
			decorationImage, firstLayerImage, secondLayerImage, thirdLayerImage, backgroundImage,
			borderImage, titleImage, subtitleImage, cutsceneImage, captionImage, tileset, spriteSet;

	// level
	int mapId;
	int mapType;
	MapData mapData;
	int mapWidth;
	int mapHeight;
	int layerCount;
	short[][] tileLayers;
	byte[] collision;
	MapObject[] mapObjects;
	int[] overlayObjects;
	SpriteMover[] movers = new SpriteMover[0];
	Hitbox[] hitboxes;
	AnimationSet animations;
	AnimationSet animGroups;
	SpriteDef[] frameDefs;
	int[] frameDurations;
	int endClip = -1;
	int afterEndClip;
	Animator[] animators;
	Profession[] professions;
	Hero player;
	Unit[] units = new Unit[0];
	ValueList itemIds;
	short[] itemBonuses;
	Vector items = new Vector();
	boolean[] usedFlags;
	int[][] savedRows;
	int[] progressFlags = new int[50];
	int abilityCount;
	boolean abilityActive;
	int effectTimer = -1;
	boolean spawnEnabled;
	int waveStage;
	int viewWidth;
	int viewHeight;
	Vector projectiles = new Vector();
	Vector decorations = new Vector();
	boolean decorationsVisible;
	Vector floatingTexts = new Vector();
	Vector messages = new Vector();
	int startTile;
	int spawnX;
	int spawnY;
	int originX;
	int originY;
	int offsetX;
	int offsetY;

	// view
	int cameraX;
	int cameraY;
	int firstRow;
	int lastRow;
	int firstColumn;
	int lastColumn;
	int viewTop;
	int viewBottom;
	int viewLeft;
	int viewRight;
	boolean backgroundVisible;
	int backgroundX;
	boolean layersScrolling;
	int[] layerOffsets = new int[6];
	int[][] layerSpeeds = new int[6][1];
	int[] layerSpeedIndices = new int[6];
	boolean highlightVisible;
	int highlightX, highlightY, highlightWidth, highlightHeight, highlightColor;
	int flashMode;
	int flashOn;
	int flashTicks;
	int flashStep;
	int sizeIndex;

	// HUD
	int focusedUnitIndex = -1;
	int[] gaugeUnitIndices = { -1, -1, -1 };
	int[] gaugeTimers = { 30, 30, 30 };
	int[] gaugeY = { -26, -26, -26, -26 };
	int[] gaugeVelocity = { 20, 20, 20, 20 };
	int[] gaugeBounce = { -1, -1, -1, -1 };
	int[] portraitAnimations;
	int[] markerAnimations;
	int[][] markerSequences = new int[11][0];
	int markerStep;
	int markerTimer;
	boolean markerSuppressed;
	int targetMarker;
	int skillAnimationId;
	int[] digitAnimations;
	int comboCount;
	int comboFrame;
	int lastHitTick;

	// dialogs and menus in play
	String dialog;
	int dialogArg;
	int dialogY = -100;
	boolean choosing;
	int choiceIndex;
	int choiceResult = -1;
	boolean menuOpen;
	String[] menuLabels = { "", "" };
	int waitFrames;

	// scrolling text
	int scrollY;
	int scrollSpeed;
	int rowCount;
	int rowGap = 6;
	int rowIndex;
	int lineY;

	// intro
	boolean inCutscene;
	int scene;
	int sceneTick;
	int[] slideOffsets = new int[3];
	int actorX;
	int actorY;
	int otherX;
	int otherY;
	int bannerX;
	int bannerY;
	int velocity;
	int fall;
	int animMode;
	int animDelay;
	int tileOffset;
	int[][] introPath;
	int[][] outroPath;
	int[][] exitPath;
	int[] waveOffsets;
	int cutsceneImageY;

	public GameState(GameMidlet midlet) {
		this.midlet = midlet;
		this.player = new Hero(this);
		this.assets = new DataReader(this);
	}

	// ---- loop and state ----

	/** Drops input and the play dialogs; the level's tables stay. */
	public final void reset() {
		new InputState(this).clearAll();
		menuOpen = false;
		choosing = false;
		choiceResult = -1;
		abilityActive = false;
		effectTimer = -1;
		dialogResult = 0;
		waitFrames = 0;
	}

	/** After the config: the font, the screen the canvas really has, and the loading label. */
	public final void prepare() {
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		if (canvas != null) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			canvas.repaint();
		}
	}

	/** The config's hero values and the intro's step. */
	public final void applyConfig() {
		tileOffset = tileW >> 2;
		player.hp = new int[] { maxHp, maxHp };
		player.mana = new int[] { maxMp, 0 };
		player.attack = attackPower;
		player.defense = defense;
		player.evade = armor;
		player.crit = luck;
		player.exp = new int[] { 100, exp };
	}

	/** The attribute labels size the hero's attribute table. */
	public final void applyLabels() {
		player.stats = new int[labels.length];
	}

	public final void setLevel(int level) {
		this.level = (short) level;
		this.mapId = level;
	}

	/** The hero's saved class and level, so the menu shows the real hero. */
	public final void loadSavedHero() {
		if (readSave()) {
			player.level = player.savedLevel;
			player.classId = player.savedClassId;
			savedRows = null;
			usedFlags = null;
		}
	}

	public final void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				short[] values = new short[in.readShort()];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readShort();
				}
				settings = new ValueList(values);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("loadSettings " + e);
		}
		if (settings == null) {
			settings = new ValueList(new short[] { 1, 0 });
		}
	}

	/** Sound on or off, kept in the settings store. */
	public final void setSound(boolean on) {
		sound.enabled = on;
		musicIndex = on ? 0 : 1;
		settings.values[0] = (short) (on ? 1 : 0);
		if (on) {
			currentMusic = menuMusic;
		} else {
			sound.stopAll();
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(settings.values.length);
			for (int i = 0; i < settings.values.length; i++) {
				out.writeShort(settings.values[i]);
			}
			writeRecord(SETTINGS_STORE, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("setSound " + e);
		}
	}

	public final void setLoading(int target, int step) {
		fade = 0;
		fadeTarget = target;
		fadeStep = step;
	}

	public final void refreshLoading() {
		fade = Math.min(fadeTarget, fade + fadeStep);
		loadProgress = fade;
	}

	/** The fade is complete and play (or the splash) starts from phase 4. */
	public final void startLevel() {
		fade = 100;
		phase = 4;
		tick = 0;
		pageIndex = 0;
		if (isNewGame) {
			mode = 0;
		}
		if (mapData != null) {
			placeAtStart();
		}
	}

	/** The hero on the level's start tile. */
	public final void placeAtStart() {
		player.place((byte) (startTile / mapWidth), (byte) (startTile % mapWidth), 0);
	}

	/** Moves the hero's current move on by one frame. */
	public final void advance() {
		player.frame++;
	}

	/** The ring of the main menu with its music. */
	public final void finishTransition() {
		screenState = -1;
		selectedMenu = 0;
		dialogResult = 0;
		currentMusic = menuMusic;
	}

	public final void nextLevel() {
		setLevel(level + 1);
		isNewGame = false;
		fromSave = false;
	}

	/** Leaves the level: a fade to the menu, which offers to save when asked. */
	public final void resetLevel(boolean offerSave) {
		menuOpen = false;
		choosing = false;
		inCutscene = false;
		subState = 0;
		state = 1000;
		fade = 0;
		screenState = offerSave ? 6 : -1;
		dialogResult = offerSave ? 1 : 0;
		selectedTab = 0;
	}

	public final void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public final int checkClock() {
		return clock.fired() ? 1 : 0;
	}

	/** Counts the hero's timers down. */
	public final void tickTimers() {
		for (int i = 0; i < player.timers.length; i++) {
			if (player.timers[i] > 0) {
				player.timers[i]--;
			}
		}
	}

	// ---- world ----

	public final void resetWorld() {
		projectiles.removeAllElements();
		floatingTexts.removeAllElements();
		player.effects.removeAllElements();
		comboCount = 0;
		focusedUnitIndex = -1;
		for (int i = 0; i < 3; i++) {
			gaugeUnitIndices[i] = -1;
			gaugeTimers[i] = 30;
			gaugeY[i] = -26;
			gaugeVelocity[i] = 20;
			gaugeBounce[i] = -1;
		}
	}

	public final void initWorld() {
		progressFlags = mapData.rows[0];
		lives = playerLives;
		menuOpen = false;
		choosing = false;
		inCutscene = false;
		busy = false;
		scene = 0;
		sceneTick = 0;
		subState = 0;
		cameraX = 0;
		cameraY = 0;
		abilityActive = false;
		effectTimer = -1;
	}

	/** A saved game: the hero from its saved class and level on the level loaded anew. */
	public final void restoreLevel() {
		fromSave = false;
		isNewGame = false;
		mode = 3;
		logic.load();
	}

	/**
	 * Frames the camera on the hero: at once when snap, else a quarter of the way, kept on the
	 * map; (dx, dy) shakes it. The tile ranges drawn and animated follow.
	 */
	public final void updateView(boolean snap, int dx, int dy) {
		viewWidth = mapWidth * tileW;
		viewHeight = mapHeight * tileH;
		if (!inCutscene) {
			int tx = Math.max(0, Math.min(viewWidth - screenWidth, player.posX - (screenWidth >> 1))) + dx;
			int ty = Math.max(0, Math.min(viewHeight - screenHeight, player.posY - (screenHeight >> 1))) + dy;
			cameraX = snap ? tx : cameraX + (tx - cameraX) / 4;
			cameraY = snap ? ty : cameraY + (ty - cameraY) / 4;
		}
		firstColumn = viewLeft = Math.max(0, cameraX / tileW);
		firstRow = viewTop = Math.max(0, cameraY / tileH);
		lastColumn = viewRight = Math.max(0, Math.min(mapWidth, (cameraX + screenWidth) / tileW + 1));
		lastRow = viewBottom = Math.max(0, Math.min(mapHeight, (cameraY + screenHeight) / tileH + 1));
	}

	/**
	 * Puts an actor on its animator with its action and attack clips (its clips 4 and 5), showing
	 * its first idle clip.
	 */
	public final void setupActor(Actor actor, int animator) {
		actor.animatorIndex = animator;
		actor.actionAnim = actor.animations[4];
		actor.attackAnim = actor.animations[5];
		actor.refresh();
		playAnim(actor.animSet[0], actor);
	}

	/** Links the hero to the unit whose move list drives it. */
	public final void linkActor(Actor actor, int unit) {
		actor.index = unit;
		actor.id = -1;
	}

	/**
	 * Plays an animation on an actor from frame 0. For the hero this also selects the animator
	 * step of that sequence, if it has one.
	 */
	public final void playAnim(int anim, Actor actor) {
		actor.currentAnim = anim;
		actor.sequenceIndex = anim;
		actor.frame = 0;
		actor.animTime = 0;
		actor.stepCount = 0;
		if (actor == player && animators != null) {
			Animator animator = animators[actor.animatorIndex];
			for (int i = 0; i < animator.steps.length; i++) {
				if (animator.steps[i].kind == anim) {
					animator.stepIndex = (byte) i;
				}
			}
		}
	}

	public static int directionIndex(int direction) {
		return direction == 2 ? 0 : direction == 4 ? 1 : direction == 6 ? 2 : 3;
	}

	/** Adds an effect on the world point (x, y) to the hero (owner 1) or to unit owner - 2. */
	public final void addEffect(int animationId, int owner, int x, int y, int frameIndex, int lifetime) {
		Effect effect = new Effect();
		effect.animationId = animationId;
		effect.x = x;
		effect.y = y;
		effect.tileRow = y / tileH;
		effect.tileColumn = x / tileW;
		effect.lifetime = lifetime;
		short[] frames = animations.frames[animationId];
		effect.frames = new SpriteDef[frames.length];
		for (int i = 0; i < frames.length; i++) {
			effect.frames[i] = frameDefs[frames[i]];
		}
		effect.frameIndex = frameIndex % frames.length;
		(owner == 1 ? player : units[owner - 2]).effects.addElement(effect);
	}

	/** The first live enemy unit from index from on, or -1. */
	public final int findLiveEnemy(int from) {
		for (int i = Math.max(0, from); i < units.length; i++) {
			if (units[i].alive && units[i].spriteIndex >= 0) {
				return i;
			}
		}
		return -1;
	}

	/** Whether option i was chosen before; choosing it now gives the hero its item. */
	public final boolean isChosen(int i) {
		boolean chosen = usedFlags[i];
		if (!chosen) {
			usedFlags[i] = true;
			items.addElement(new Integer(itemIds.values[i]));
			player.attack += itemBonuses[i];
		}
		return chosen;
	}

	public final boolean isBlocked() {
		return dialog != null;
	}

	// ---- play: events, hits, intro ----

	/**
	 * The hero's events: 15, 17, 19 and 21 (keys 2, 4, 6, 8) walk, 18 (5 or FIRE) attacks, 5 and
	 * 23 (key 0) charge from level 5, -5 releases the charge into the special move. Both play the
	 * hero's long attack sequence.
	 */
	public final void triggerEvent(int event) {
		switch (event) {
		case 15:
			move(2, 0, -1);
			break;
		case 17:
			move(4, -1, 0);
			break;
		case 19:
			move(6, 1, 0);
			break;
		case 21:
			move(8, 0, 1);
			break;
		case 18:
			attack();
			break;
		case 5:
		case 23:
			if (player.state == 0 && player.level >= 5) {
				player.state = 4;
				player.waitCount = 0;
				playAnim(player.attackAnim, player);
			}
			break;
		case -5:
			if (player.state == 4) {
				player.state = 6;
				player.attackTimer = 1;
				playAnim(player.attackAnim, player);
				busy = true;
			}
			break;
		}
	}

	/** One step of the hero toward direction dir, unless the cell ahead is a wall. */
	private void move(int dir, int dx, int dy) {
		if (player.direction != dir) {
			player.direction = (byte) dir;
			playAnim(player.animations[directionIndex(dir)], player);
		}
		int step = tileW * player.speed / 400;
		if (logic.isFree(player.posX, player.posY, dx * step, dy * step)) {
			player.posX += dx * step;
			player.posY += dy * step;
			player.refresh();
		}
	}

	/** Hits every live unit within two tiles ahead and one tile across. */
	private void attack() {
		if (player.state != 0) {
			return;
		}
		player.state = 1;
		playAnim(player.actionAnim, player);
		busy = true;
		for (int i = 0; i < units.length; i++) {
			Unit unit = units[i];
			int ahead = (unit.posX - player.posX) * (player.direction == 4 ? -1 : 1);
			if (unit.alive && unit.active && ahead >= -tileW && ahead <= tileW * 2
					&& Math.abs(unit.posY - player.posY) <= tileH) {
				hit(i, Math.max(1, player.attack - unit.defense));
			}
		}
	}

	/** A hit on unit i: its hp, the floating number, its gauge slot and the combo. */
	public final void hit(int i, int damage) {
		Unit unit = units[i];
		boolean critical = roll(player.crit);
		if (critical) {
			damage <<= 1;
		}
		unit.hp[1] = Math.max(0, unit.hp[1] - damage);
		floatingTexts.addElement(new FloatingText(String.valueOf(damage), unit.posX, unit.posY, critical ? 1 : 0, 10));
		comboCount++;
		comboFrame = 0;
		lastHitTick = tick;
		if (i != focusedUnitIndex) {
			// Beside a focused unit only slot 2 shows.
			int slot = focusedUnitIndex != -1 ? 2 : 0;
			while (slot < 2 && gaugeUnitIndices[slot] != -1 && gaugeUnitIndices[slot] != i) {
				slot++;
			}
			if (gaugeUnitIndices[slot] != i) {
				gaugeUnitIndices[slot] = i;
				gaugeY[slot] = -26;
				gaugeVelocity[slot] = 20;
				gaugeBounce[slot] = -1;
			}
			gaugeTimers[slot] = 30;
		}
		if (unit.hp[1] == 0) {
			unit.alive = false;
			if (unit.spriteIndex >= 0) {
				mapObjects[unit.spriteIndex].visible = false;
				SpriteMover[] left = new SpriteMover[movers.length - 1];
				for (int m = 0, n = 0; m < movers.length; m++) {
					if (movers[m].spriteIndex != unit.spriteIndex && n < left.length) {
						left[n++] = movers[m];
					}
				}
				movers = left;
				boolean cleared = findLiveEnemy(0) == -1;
				// An enemy, the focused boss and the cleared stage give their rewards as exp; a full
				// exp bar raises the level, keeping the hp and attack given on top, up to level 30.
				player.exp[1] += rewards[i == focusedUnitIndex ? 1 : 0] + (cleared && progressFlags[44] == 0 ? rewards[2] : 0);
				while (player.exp[1] >= player.exp[0] && player.level < 30) {
					int beyond = player.exp[1] - player.exp[0];
					int attackBonus = player.attack - player.stats[3];
					player.setup(player.classId, player.level + 1, player.hp[0] - player.stats[0]);
					player.exp[1] = beyond;
					player.attack += attackBonus;
				}
			}
		}
	}

	/** A new game's first turn begins the intro; later turns of it go on with it. */
	public final void startTurn() {
		if (mode == 0) {
			busy = true;
		}
		if (mode == 0 && !inCutscene) {
			inCutscene = true;
			scene = 0;
			sceneTick = 0;
			slideOffsets = new int[3];
			transitionStep = 0;
			velocity = 0;
			fall = 0;
		}
	}

	/** Ends the intro: free play (mode 3) with the camera back on the hero. */
	public final void finishScene() {
		inCutscene = false;
		busy = false;
		anyKeyPressed = false;
		scene = 10;
		mode = 3;
		units[0].active = false;
		placeAtStart();
		updateView(true, 0, 0);
	}

	// ---- the save ----

	public final boolean hasSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			boolean has = store.getNumRecords() > 0;
			store.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes the level's rows, the used flags and the hero's class and level. */
	public final void writeSave() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(mapId);
		out.writeShort(player.classId);
		out.writeShort(player.level);
		int[][] rows = mapData.rows;
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.writeShort(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				out.writeInt(rows[i][j]);
			}
		}
		out.writeShort(usedFlags.length);
		for (int i = 0; i < usedFlags.length; i++) {
			out.writeBoolean(usedFlags[i]);
		}
		writeRecord(SAVE_STORE, bytes.toByteArray());
	}

	/** Reads the save into savedRows, usedFlags and the hero's saved class and level. */
	public final boolean readSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			setLevel(in.readShort());
			player.savedClassId = in.readShort();
			player.savedLevel = in.readShort();
			savedRows = new int[in.readShort()][];
			for (int i = 0; i < savedRows.length; i++) {
				savedRows[i] = new int[in.readShort()];
				for (int j = 0; j < savedRows[i].length; j++) {
					savedRows[i][j] = in.readInt();
				}
			}
			usedFlags = new boolean[in.readShort()];
			for (int i = 0; i < usedFlags.length; i++) {
				usedFlags[i] = in.readBoolean();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	// ---- random ----

	public static int randomInt(int n) {
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	/** A per-mille chance. */
	public final boolean roll(int perMille) {
		return randomInt(1000) < perMille;
	}

	/** A whole number from a to b, both included. */
	public final int randomRange(int a, int b) {
		return a + randomInt(b - a + 1);
	}

	public static int parseNumber(String text) {
		return Integer.parseInt(text);
	}

	// ---- drawing ----

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/** Opens the clip to the whole screen; every caller asks for no clip (false). */
	public final void applyClip(boolean clipped) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	public final void drawImage(Image image, int x, int y) {
		drawImage(image, x, y, 0);
	}

	public final void drawImageMirrored(Image image, int x, int y) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
	}

	/** Cell frame, w wide, of a strip of cells. */
	public final void drawRegion(int x, int y, int w, int h, int frame, Image image) {
		drawClip(frame * w, 0, w, h, x, y, image);
	}

	/** The part (sx, sy, w, h) of image at (x, y), cut to what the image holds. */
	public final void drawClip(int sx, int sy, int w, int h, int x, int y, Image image) {
		drawClipFlags(sx, sy, w, h, x, y, image, Sprite.TRANS_NONE);
	}

	public final void drawClipFlags(int sx, int sy, int w, int h, int x, int y, Image image, int transform) {
		if (image == null) {
			return;
		}
		if (sx < 0) {
			x -= sx;
			w += sx;
			sx = 0;
		}
		w = Math.min(w, image.getWidth() - sx);
		h = Math.min(h, image.getHeight() - sy);
		if (w > 0 && h > 0 && sy >= 0) {
			graphics.drawRegion(image, sx, sy, w, h, transform, x, y, 0);
		}
	}

	/** The tile (tx, ty) of a w x h grid in image, turned by transform. */
	public final void drawTile(Graphics g, Image image, int x, int y, int w, int h, int tx, int ty, int transform) {
		Graphics saved = graphics;
		graphics = g;
		drawClipFlags(tx * w, ty * h, w, h, x, y, image, transform);
		graphics = saved;
	}

	/** Cell frame of a square-celled strip. */
	public final void drawSprite(Graphics g, Image image, int frame, int x, int y) {
		int size = image.getHeight();
		drawTile(g, image, x, y, size, size, frame, 0, Sprite.TRANS_NONE);
	}

	/** The whole image turned by transform. */
	public static void drawTransformed(Graphics g, Image image, int x, int y, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
	}

	/** Map object index's current frame at (x, y). */
	public final void drawSprite(Graphics g, int index, int x, int y) {
		SpriteAnim anim = mapObjects[index].anim;
		int clip = anim.playMode == 2 ? animGroups.clipIds[anim.clip] : anim.clip;
		drawAnimation(g, clip, anim.frame, x, y);
	}

	/** Records a cell of the hero's frame: slot 0 the body, 1 an effect at (x, y) in the world. */
	public final void drawSprite(SpriteDef sprite, int slot, int x, int y) {
		if (player.cells == null) {
			player.cells = new SpriteDef[2];
		}
		player.cells[slot] = sprite;
		player.cellX[slot] = slot == 0 ? 0 : x - player.posX;
		player.cellY[slot] = slot == 0 ? 0 : y - player.posY;
	}

	/** A frame record: its square cell of the tile set, shifted by its offsets. */
	public final void drawCell(Image image, SpriteDef cell, int x, int y) {
		drawClip(cell.boundsLeft, cell.boundsTop, cell.boundsWidth, cell.boundsWidth, x + cell.offsetX, y + cell.offsetY, image);
	}

	/** Frame frame of clip at (x, y). */
	public final void drawAnimation(Graphics g, int clip, int frame, int x, int y) {
		if (clip < 0 || clip >= animations.frames.length) {
			return;
		}
		short[] frames = animations.frames[clip];
		Graphics saved = graphics;
		graphics = g;
		drawCell(tileset, frameDefs[frames[Math.min(frame, frames.length - 1)]], x, y);
		graphics = saved;
	}

	/** value with a digit strip of ten w x h cells, 0 to 9; answers the width drawn. */
	public final int drawDigits(Image image, int value, int x, int y, int w, int h) {
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			drawClip((digits.charAt(i) - '0') * w, 0, w, h, x + i * w, y, image);
		}
		return digits.length() * w;
	}

	/** Text in color with an outline, x 999 centred. */
	public final void drawLabel(String text, int x, int y, int color, int outline) {
		drawText(text, x, y, color, outline, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawText(String text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.drawString(text, x == 999 ? screenWidth >> 1 : x, y, x == 999 ? Graphics.TOP | Graphics.HCENTER : anchor);
	}

	public final void drawText(String text, int x, int y, int color, int outline, int anchor) {
		if (x == 999) {
			x = screenWidth >> 1;
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		graphics.setFont(font);
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public final void drawSoftKeyLeft(String text, int color) {
		drawText(text, 2, screenHeight - fontHeight - 2, color, 0, 0);
	}

	public final void drawSoftKeyRight(String text, int color) {
		drawText(text, screenWidth - stringWidth(text) - 2, screenHeight - fontHeight - 2, color, 0, 0);
	}

	/** The missions with the share of stages the hero's level has opened. */
	public final void drawProgress(int x, int y, int width) {
		int open = 0;
		for (int i = 0; i < ScreenController.STAGE_LEVELS.length; i++) {
			if (player.level >= ScreenController.STAGE_LEVELS[i]) {
				open++;
			}
		}
		for (int i = 0; i < missions.length; i++) {
			drawText(missions[i], x, y + i * (fontHeight + 2), 13022110, 2621440, 0);
		}
		int barY = y + missions.length * (fontHeight + 2) + 4;
		setColor(8716288);
		fillRect(x, barY, width, 5);
		setColor(16711680);
		fillRect(x, barY, width * open / ScreenController.STAGE_LEVELS.length, 5);
		drawText(open + "/" + ScreenController.STAGE_LEVELS.length, x, barY + 8, 13022110, 2621440, 0);
	}
}

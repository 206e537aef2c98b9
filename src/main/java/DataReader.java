import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's data resources into GameState. Every resource is a DataInputStream of shorts,
 * bytes and UTF strings in the order its reader reads them; art is one PNG per image.
 */
public final class DataReader {
	GameState game;
	Vector tempObjects = new Vector();
	Vector tempRecords = new Vector();

	public DataReader(GameState game) {
		this.game = game;
	}

	public final int readNumber(DataInputStream in) throws Exception {
		return in.readShort();
	}

	public static String readStringEx(DataInputStream in) throws Exception {
		return in.readUTF();
	}

	/** A count, then that many numbers. */
	public final int[] readSkin(DataInputStream in) throws Exception {
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public final int readValue(DataInputStream in) throws Exception {
		return in.readInt();
	}

	private short[] readShorts(DataInputStream in) throws Exception {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	private String[] readStrings(DataInputStream in) throws Exception {
		String[] values = new String[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}

	/** A count of points, then x and y of each. */
	private int[][] readPath(DataInputStream in) throws Exception {
		int[][] path = new int[in.readShort()][2];
		for (int i = 0; i < path.length; i++) {
			path[i][0] = in.readShort();
			path[i][1] = in.readShort();
		}
		return path;
	}

	private DataInputStream open(String name) throws Exception {
		InputStream in = LicenseChecker.openResource(getClass(), name);
		if (in == null) {
			throw new Exception("missing resource " + name);
		}
		return new DataInputStream(in);
	}

	private static Image image(String name) throws Exception {
		return Image.createImage("/img/" + name + ".png");
	}

	public final void reset() {
		tempObjects.removeAllElements();
		tempRecords.removeAllElements();
	}

	public final void cleanUp() {
		reset();
		System.gc();
	}

	// ---- the menu's data ----

	/** The menu screens' art. */
	public final void readTiles() {
		try {
			game.tileImage = image("tile");
			game.barImage = image("bar");
			game.barTileImage = image("barTile");
			game.buttonImage = image("button");
			game.panelImage = image("panel");
			game.iconImage = image("icon");
			game.selectorImage = image("selector");
			game.markerImage = image("marker");
			game.frameImage = image("frame");
			game.digitImage = image("digits");
			game.messageIcon = image("messageIcon");
			game.closeImage = image("close");
			game.headerImage = image("header");
			game.menuIcons = image("menuIcons");
			game.headIcon = image("head");
			game.statIcons = image("statIcons");
			game.numberImage = image("number");
			game.valueImages[0] = image("value");
			game.slotImage = image("slot");
			game.highlightImage = image("highlight");
			game.iconOn = image("iconOn");
			game.iconOff = image("iconOff");
			game.cursorImage = image("cursor");
		} catch (Exception e) {
			System.out.println("readTiles " + e);
		}
	}

	/** The logo, the skill pictures and the play HUD's art. */
	public final void readSprites() {
		try {
			game.logoImage = image("logo");
			for (int i = 0; i < game.skillImages.length; i++) {
				game.skillImages[i] = image("skill" + i);
			}
			game.barFillImage = image("barFill");
			game.barFrameImage = image("barFrame");
			game.barIconsImage = image("barIcons");
			game.chargeBarImage = image("chargeBar");
			game.chargeCursorImage = image("chargeCursor");
			game.gaugeSegmentImage = image("gaugeSegment");
			game.hpBarFrameImage = image("hpBarFrame");
			game.skillSlotImage = image("skillSlot");
			game.skillKeyImage = image("skillKey");
			game.skillIconsImage = image("skillIcons");
			game.softKeyImage = image("softKey");
			game.smallDigitsImage = image("smallDigits");
			game.largeDigitsImage = image("largeDigits");
		} catch (Exception e) {
			System.out.println("readSprites " + e);
		}
	}

	/** /Maps: the stage names and the icon table of the stage screen. */
	public final void readMaps() {
		try {
			DataInputStream in = open("/Maps");
			game.tabTitles = readStrings(in);
			game.iconTable = new int[in.readShort()][6];
			for (int i = 0; i < game.iconTable.length; i++) {
				for (int j = 0; j < 6; j++) {
					game.iconTable[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("readMaps " + e);
		}
	}

	/** /Sounds: the title music. */
	public final void readSounds() {
		try {
			DataInputStream in = open("/Sounds");
			game.titleMusic = in.readUTF();
			in.close();
		} catch (Exception e) {
			System.out.println("readSounds " + e);
		}
	}

	/** /Text: the sound question, the how-to-play pages and the missions. */
	public final void readTexts() {
		try {
			DataInputStream in = open("/Text");
			game.questionLines = readStrings(in);
			game.howToPlay = readStrings(in);
			game.missions = readStrings(in);
			in.close();
			game.menuItems = game.questionLines;
			game.menuItemCount = game.menuItems.length;
			game.overlay = new Paginator(game, game.howToPlay);
		} catch (Exception e) {
			System.out.println("readTexts " + e);
		}
	}

	/** The second setting: the style of the question box. */
	public final void apply(int style) {
		game.menuStyle = style;
	}

	/** /Layout: the arrows' offsets and the question box. */
	public final void readLayout() {
		try {
			DataInputStream in = open("/Layout");
			game.leftOffsets = readSkin(in);
			game.rightOffsets = readSkin(in);
			game.menuX = in.readShort();
			game.menuY = in.readShort();
			game.menuWidth = in.readShort();
			game.menuHeight = in.readShort();
			game.menuTextY = in.readShort();
			in.close();
		} catch (Exception e) {
			System.out.println("readLayout " + e);
		}
	}

	/** /Extras: the intro's paths and the ripple's offsets. */
	public final void readExtras() {
		try {
			DataInputStream in = open("/Extras");
			game.introPath = readPath(in);
			game.outroPath = readPath(in);
			game.exitPath = readPath(in);
			game.waveOffsets = readSkin(in);
			in.close();
		} catch (Exception e) {
			System.out.println("readExtras " + e);
		}
	}

	/** The level's art. */
	public final void load() throws Exception {
		game.tileset = image("tileset");
		game.spriteSet = image("projectile");
		game.cutsceneImage = image("cutscene");
		game.borderImage = image("border");
		game.titleImage = image("title");
		game.subtitleImage = image("subtitle");
		game.captionImage = image("caption");
	}

	// ---- the level's data ----

	/**
	 * /Level: each stage's settings (map type, abilities, waves) and the rows, read anew for a new game or a save (which then
	 * reads the save), kept otherwise.
	 */
	public final void init() throws Exception {
		if (game.mapData != null && !game.isNewGame && !game.fromSave) {
			return;
		}
		DataInputStream in = open("/Level");
		int stages = in.readShort();
		for (int i = 0; i < stages; i++) {
			short mapType = in.readShort();
			short abilityCount = in.readShort();
			boolean spawnEnabled = in.readBoolean();
			short waveStage = in.readShort();
			if (i == game.mapId % stages) {
				game.mapType = mapType;
				game.abilityCount = abilityCount;
				game.spawnEnabled = spawnEnabled;
				game.waveStage = waveStage;
			}
		}
		MapData data = new MapData();
		data.rowIds = readShorts(in);
		data.rowLengths = new byte[data.rowIds.length];
		data.rows = new int[data.rowIds.length][];
		for (int i = 0; i < data.rows.length; i++) {
			data.rowLengths[i] = in.readByte();
			data.rows[i] = new int[data.rowLengths[i] + 1];
		}
		in.close();
		game.mapData = data;
		if (game.isNewGame) {
			game.items.removeAllElements();
			game.usedFlags = null;
		}
		if (game.fromSave && !game.readSave()) {
			throw new Exception("no save");
		}
	}

	/** /Map: its size, then each layer's cells (map object or -1), then the collision cells. */
	public final void loadMap() throws Exception {
		DataInputStream in = open("/Map");
		game.mapWidth = in.readShort();
		game.mapHeight = in.readShort();
		game.layerCount = in.readShort();
		int cells = game.mapWidth * game.mapHeight;
		game.tileLayers = new short[game.layerCount][cells];
		for (int l = 0; l < game.layerCount; l++) {
			for (int i = 0; i < cells; i++) {
				game.tileLayers[l][i] = in.readShort();
			}
		}
		game.collision = new byte[cells];
		in.readFully(game.collision);
		in.close();
	}

	/** /TileSet: the frame records (cell of the tile set, offsets) and their durations. */
	public final void loadTileSet() throws Exception {
		DataInputStream in = open("/TileSet");
		int count = in.readShort();
		game.frameDefs = new SpriteDef[count];
		game.frameDurations = new int[count];
		for (int i = 0; i < count; i++) {
			SpriteDef def = new SpriteDef();
			def.index = i;
			def.boundsLeft = in.readShort();
			def.boundsTop = in.readShort();
			def.boundsWidth = in.readShort();
			def.offsetX = in.readShort();
			def.offsetY = in.readShort();
			game.frameDurations[i] = in.readByte();
			game.frameDefs[i] = def;
		}
		in.close();
	}

	/** /Sprites: the clips, the clip groups and the HUD's clip ids. */
	public final void loadSprites() throws Exception {
		DataInputStream in = open("/Sprites");
		AnimationSet set = new AnimationSet();
		int count = in.readShort();
		set.frames = new short[count][];
		set.loops = new byte[count];
		set.offsetsX = new short[count];
		set.offsetsY = new short[count];
		set.heights = new short[count];
		for (int i = 0; i < count; i++) {
			set.frames[i] = readShorts(in);
			set.loops[i] = in.readByte();
			set.offsetsX[i] = in.readShort();
			set.offsetsY[i] = in.readShort();
			set.heights[i] = in.readShort();
		}
		game.animations = set;
		game.animGroups = new AnimationSet();
		game.animGroups.clipIds = readShorts(in);
		game.digitAnimations = readSkin(in);
		game.markerAnimations = readSkin(in);
		game.portraitAnimations = readSkin(in);
		game.skillAnimationId = in.readShort();
		game.endClip = in.readShort();
		game.afterEndClip = in.readShort();
		in.close();
	}

	/** /Npc: the units: place, hp, attack, defense, layer, map object, clips. */
	public final void loadNpcTypes() throws Exception {
		DataInputStream in = open("/Npc");
		game.units = new Unit[in.readShort()];
		for (int i = 0; i < game.units.length; i++) {
			Unit unit = new Unit(game);
			unit.id = i;
			unit.posX = in.readShort();
			unit.posY = in.readShort();
			int hp = in.readShort();
			unit.hp = new int[] { hp, hp };
			unit.attack = in.readShort();
			unit.defense = in.readShort();
			unit.layer = in.readShort();
			unit.spriteIndex = in.readShort();
			for (int j = 0; j < 4; j++) {
				unit.animations[j] = in.readShort();
				unit.altAnimSet[j] = in.readShort();
			}
			unit.refresh();
			game.units[i] = unit;
		}
		in.close();
	}

	/** /Enemy: the hitboxes: box, move state, kind and the twelve clips. */
	public final void loadEnemyTypes() throws Exception {
		DataInputStream in = open("/Enemy");
		game.hitboxes = new Hitbox[in.readShort()];
		for (int i = 0; i < game.hitboxes.length; i++) {
			Hitbox box = new Hitbox();
			box.offX = in.readShort();
			box.offY = in.readShort();
			box.w = in.readShort();
			box.h = in.readShort();
			box.moveState = in.readByte();
			box.kind = in.readByte();
			box.idleUp = in.readShort();
			box.idleLeft = in.readShort();
			box.idleRight = in.readShort();
			box.idleDown = in.readShort();
			box.walkUp = in.readShort();
			box.walkLeft = in.readShort();
			box.walkRight = in.readShort();
			box.walkDown = in.readShort();
			box.attackLeft = in.readShort();
			box.attackRight = in.readShort();
			game.hitboxes[i] = box;
		}
		in.close();
	}

	/** /Groups: the movers: map object and speed. */
	public final void loadGroups() throws Exception {
		DataInputStream in = open("/Groups");
		game.movers = new SpriteMover[in.readShort()];
		for (int i = 0; i < game.movers.length; i++) {
			SpriteMover mover = new SpriteMover();
			mover.spriteIndex = in.readShort();
			mover.speed = in.readByte();
			game.movers[i] = mover;
		}
		in.close();
	}

	/** /Status: the hero's aura clip, the mana a skill takes and the skill levels. */
	public final void loadStatusEffects() throws Exception {
		DataInputStream in = open("/Status");
		game.player.auraAnimation = in.readShort();
		game.player.manaRequired = in.readShort();
		game.player.skillLevels = readSkin(in);
		in.close();
	}

	/** /Script: the hero's move sequences; which -1 reads them all, else only that one. */
	public final void loadScripts(int which) throws Exception {
		DataInputStream in = open("/Script");
		int[][] sequences = new int[in.readShort()][];
		for (int i = 0; i < sequences.length; i++) {
			int[] sequence = readSkin(in);
			if (which == -1 || which == i) {
				sequences[i] = sequence;
			}
		}
		game.mapData.sequences = sequences;
		in.close();
	}

	/** /Dialog: the play dialogs' texts and the stage's closing rows. */
	public final void loadDialogs() throws Exception {
		DataInputStream in = open("/Dialog");
		game.dialogs = readStrings(in);
		game.credits = readStrings(in);
		in.close();
	}

	/** /Trigger: where the closing rows end, their gap and the pause's length. */
	public final void loadTriggers() throws Exception {
		DataInputStream in = open("/Trigger");
		game.lineY = in.readShort();
		game.rowGap = in.readShort();
		game.clock = new Clock(in.readShort());
		in.close();
	}

	/** /Hero: the hero's animator steps; its walking clips by direction, action and attack clips; its idle clips. */
	public final void loadHero() throws Exception {
		DataInputStream in = open("/Hero");
		Animator animator = new Animator();
		animator.steps = new Animator.Step[in.readShort()];
		for (int i = 0; i < animator.steps.length; i++) {
			Animator.Step step = new Animator.Step();
			step.kind = in.readShort();
			short[] frames = readShorts(in);
			step.frames = new SpriteDef[frames.length];
			for (int j = 0; j < frames.length; j++) {
				step.frames[j] = game.frameDefs[frames[j]];
			}
			animator.steps[i] = step;
		}
		game.animators = new Animator[] { animator };
		Hero hero = game.player;
		for (int j = 0; j < 6; j++) {
			hero.animations[j] = in.readShort();
		}
		for (int j = 0; j < 6; j++) {
			hero.animSet[j] = in.readShort();
			hero.altAnimSet[j] = in.readShort();
		}
		in.close();
	}

	/**
	 * /Objects: the map objects: world place, clip, hitbox, one-shot, animating and overlay clip.
	 * An object's bounds are its tile cell.
	 */
	public final void loadObjects() throws Exception {
		DataInputStream in = open("/Objects");
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			MapObject object = new MapObject();
			object.id = (short) i;
			object.spriteId = (short) i;
			object.x = in.readShort();
			object.y = in.readShort();
			object.anim = new SpriteAnim();
			object.anim.clip = in.readShort();
			object.anim.box = in.readShort();
			object.oneShot = in.readBoolean();
			object.animating = in.readBoolean();
			object.animationId = in.readShort();
			tempObjects.addElement(object);
		}
		in.close();
		game.mapObjects = new MapObject[count];
		tempObjects.copyInto(game.mapObjects);
		for (int i = 0; i < count; i++) {
			game.license.moveSprite(i, game.mapObjects[i].x, game.mapObjects[i].y);
		}
		for (int m = 0; m < game.movers.length; m++) {
			MapObject object = game.mapObjects[game.movers[m].spriteIndex];
			game.movers[m].homeX = object.x;
			game.movers[m].homeY = object.y;
		}
	}

	/** /Items record id: one item, which the hero keeps. */
	public final void loadItem(short id) throws Exception {
		DataInputStream in = open("/Items");
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			short itemId = in.readShort();
			in.readShort();
			if (itemId == id && !game.items.contains(new Integer(id))) {
				game.items.addElement(new Integer(id));
			}
		}
		in.close();
	}

	/**
	 * /Items: each item's id and attack bonus, one item per choice. The items the hero keeps are
	 * marked used and add their bonus.
	 */
	public final void loadItemRecords() throws Exception {
		DataInputStream in = open("/Items");
		int count = in.readShort();
		short[] ids = new short[count];
		game.itemBonuses = new short[count];
		if (game.usedFlags == null) {
			game.usedFlags = new boolean[count];
		}
		for (int i = 0; i < count; i++) {
			ids[i] = in.readShort();
			game.itemBonuses[i] = in.readShort();
			tempRecords.addElement(new Integer(game.itemBonuses[i]));
			if (game.items.contains(new Integer(ids[i]))) {
				game.usedFlags[i] = true;
				game.player.attack += game.itemBonuses[i];
			}
		}
		in.close();
		game.itemIds = new ValueList(ids);
	}

	/** /Boss: the boss unit, which the wide gauge follows while it lives. */
	public final void loadBosses() throws Exception {
		DataInputStream in = open("/Boss");
		int boss = in.readShort();
		in.close();
		game.focusedUnitIndex = boss < game.units.length && game.units[boss].alive ? boss : -1;
	}
}

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Base of the hero and the units: place, stats, animation and the effects it owns. Stat arrays
 * hold the maximum at 0 and the current value at 1.
 */
public class Actor {
	GameState game;
	int id;
	int index;
	short posX;
	short posY;
	int x;
	int y;
	int tileRow;
	int tileColumn;
	int layer = 2;
	int yOffset;
	boolean alive = true;
	boolean active = true;
	boolean dead;
	boolean visible;

	int classId;
	int level = 1;
	int savedClassId = 7;
	int savedLevel = 1;
	int[] stats = new int[0];
	int[] hp = { 1, 1 };
	int[] mana = { 1, 0 };
	int[] gauge = { 100, 100 };
	int[] exp = { 100, 0 };
	int attack;
	int defense;
	int evade;
	int crit;
	int manaRequired = 50;
	int[] skillLevels = { 1, 5 };
	short auraAnimation;
	int flashState;
	int targetMode;

	int[] animations = new int[9];
	int[] animSet = new int[6];
	int[] altAnimSet = new int[6];
	int currentAnim;
	byte frame;
	int animTime;
	int moveAnim;
	int spriteIndex = -1;
	int sequenceIndex;
	int subFrame;
	int animatorIndex;
	int idleAnim;
	int actionAnim;
	int attackAnim;
	int pendingAnim;
	int hitAnim;
	int stepCount;
	int moveStep;
	int jumpTick;
	int countdown;
	int scrollSpeed;
	int stageStep;
	int state;
	int stateTicks;
	int randomRange;
	int[] timers = new int[2];
	int[][] pathPoints = new int[0][2];
	Vector<Effect> effects = new Vector<Effect>();
	/** Cells composed this update by GameState.drawSprite: frame records and their offsets. */
	SpriteDef[] cells;
	int[] cellX = new int[2];
	int[] cellY = new int[2];

	public Actor() {
	}

	public Actor(GameState game) {
		this.game = game;
	}

	/**
	 * Sets level and class and derives the stats from the class's profession: each attribute is
	 * its base plus its growth per level above 1. Attribute order: hp, mana, gauge, attack, defense,
	 * evade, crit. bonus is the hp given on top.
	 */
	public void setup(int classId, int level, int bonus) {
		this.classId = classId;
		this.level = level;
		this.savedClassId = classId;
		this.savedLevel = level;
		Profession p = game.professions[classId];
		stats = new int[p.baseStats.length];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = p.baseStats[i] + p.statGrowth[i] * (level - 1);
		}
		hp = new int[] { stats[0] + bonus, stats[0] + bonus };
		mana = new int[] { stats[1], 0 };
		gauge = new int[] { stats[2], stats[2] };
		attack = stats[3];
		defense = stats[4];
		evade = stats[5];
		crit = stats[6];
		exp = new int[] { level * 100, 0 };
		alive = true;
	}

	/** Tile cell from the world position. */
	public void refresh() {
		tileRow = posY / game.tileH;
		tileColumn = posX / game.tileW;
		x = posX - game.cameraX;
		y = posY - game.cameraY;
	}

	/** One animation step: every 2 updates the frame moves on; effects run out their lifetime. */
	public void tick() {
		animTime++;
		if (animTime >= 2) {
			animTime = 0;
			frame++;
			stepCount++;
		}
		for (int i = 0; i < effects.size(); i++) {
			Effect e = effects.elementAt(i);
			int length = game.animations.frames[e.animationId].length;
			e.frame = (byte) (++e.ticks / 2 % length);
			if (e.frames != null) {
				e.frameIndex = e.frame % e.frames.length;
			}
			if (--e.lifetime <= 0) {
				effects.removeElementAt(i--);
			}
		}
	}

	/** The cells composed this update are ready to draw. */
	public void endDraw() {
		visible = true;
	}

	/** Draws the composed cells from the tile set at (px, py). */
	public void draw(Image tileset, int px, int py) {
		if (!visible || cells == null) {
			return;
		}
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				game.drawCell(tileset, cells[i], px + cellX[i], py + cellY[i]);
			}
		}
	}

	/** Draws the current animation at the actor's place shifted by (ox, oy). */
	public void draw(int ox, int oy) {
		if (!active || !alive) {
			return;
		}
		short[] frames = game.animations.frames[currentAnim];
		game.drawAnimation(game.graphics, currentAnim, frame % frames.length, posX + ox, posY + oy + yOffset);
	}
}

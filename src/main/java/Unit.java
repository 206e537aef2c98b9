/**
 * A unit of the level: an intro actor, an NPC or an enemy. An enemy walks as the map object at
 * spriteIndex, which draws it; its hp and place live here.
 */
public final class Unit extends Actor {
	byte step;
	Action action = new Action();
	Action[] actions = new Action[0];

	public Unit(GameState game) {
		super(game);
	}

	/** A unit's clip loops over its own frames. */
	public void tick() {
		super.tick();
		frame = (byte) (frame % game.animations.frames[currentAnim].length);
	}

	public void draw(int ox, int oy) {
		if (spriteIndex < 0) {
			super.draw(ox, oy);
		}
	}
}

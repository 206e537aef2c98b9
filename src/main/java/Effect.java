/**
 * An animation played at a world position, owned by an actor. state -100 draws it at its own tile
 * cell; frames, when set, are the cells the hero composes from it.
 */
public final class Effect {
	int animationId;
	byte frame;
	int ticks;
	int lifetime;
	int x;
	int y;
	int state = -100;
	int tileRow;
	int tileColumn;
	SpriteDef[] frames;
	int frameIndex;
}

/**
 * Walks one map object: state is what it does, phase how it moves, dir its keypad direction.
 */
public final class SpriteMover {
	short spriteIndex;
	byte state;
	byte phase;
	byte dir = 6;
	byte dx;
	byte dy;
	byte speed;
	int homeX;
	int homeY;
}

/**
 * The hero's animator: the steps it can play, each the frames of one sequence kind, and the step
 * playing now.
 */
public final class Animator {
	byte stepIndex;
	Step[] steps;

	static final class Step {
		int kind;
		SpriteDef[] frames;
	}
}

/**
 * Reads and clears the key arrays kept in GameState: held for keys down now, latched for keys the
 * hero counts in holdTicks. releaseAll clears only held, touch and the pending event; clearAll
 * also clears latched, holdTicks and anyKeyPressed, indexing all three arrays by latched's length.
 */
public final class InputState {
	GameState game = null;

	public InputState(GameState game) {
		this.game = game;
	}

	public final boolean isActive(byte key) {
		return game.held[key] | game.latched[key];
	}

	public final boolean isPressed(byte key) {
		return game.held[key];
	}

	public final int firstPressed() {
		int length = game.held.length;
		for (int i = 0; i < length; i++) {
			if (game.held[i]) {
				return i;
			}
		}
		return -1;
	}

	public final void releaseAll() {
		int length = game.held.length;
		for (int i = 0; i < length; i++) {
			game.held[i] = false;
		}
		game.touchHeld = false;
		game.pendingEvent = -100;
	}

	public final void clearAll() {
		int length = game.latched.length;
		for (int i = 0; i < length; i++) {
			game.holdTicks[i] = 0;

			game.latched[i] = false;
			game.held[i] = false;
		}
		game.anyKeyPressed = false;

		game.touchHeld = false;
		game.pendingEvent = -100;
	}
}

/**
 * The camera over the map.
 */
public final class MapView {
	private GameState game;

	public MapView(GameState game) {
		this.game = game;
	}

	/** Frames the view on the hero, at once when snap. */
	public final void follow(int left, int top, int right, int bottom, int speed, int id, boolean snap) {
		game.updateView(snap, 0, 0);
	}
}

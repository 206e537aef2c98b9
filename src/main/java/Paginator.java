/**
 * The how-to-play pages over the settings screen (state 600): UP and DOWN turn them, RSK goes
 * back to the settings screen.
 */
public final class Paginator {
	private GameState game;
	TextView view;

	public Paginator(GameState game, String[] lines) {
		this.game = game;
		this.view = new TextView(game, lines, 190);
	}

	public final void update() {
		if (game.held[14] && view.firstIndex > 0) {
			view.firstIndex -= view.pageSize;
		} else if (game.held[15] && view.firstIndex + view.pageSize < view.count) {
			view.firstIndex += view.pageSize;
		} else if (game.held[13]) {
			view.firstIndex = 0;
			game.dialogResult = 0;
			game.state = 100;
		}
	}
}

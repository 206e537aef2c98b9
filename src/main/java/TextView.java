/**
 * A page of text rows over a list of entries, from firstIndex, pageSize rows at a time.
 */
public final class TextView {
	private GameState game;
	String[] entries;
	String entry;
	int count;
	int firstIndex;
	int pageSize;
	int rowHeight;
	private boolean paused;

	public TextView(GameState game, String[] entries, int height) {
		this.game = game;
		this.entries = entries;
		this.count = entries.length;
		this.rowHeight = game.fontHeight;
		this.pageSize = height / (rowHeight + 2);
	}

	/** A paused view draws nothing. */
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final void drawEntry(String text, int x, int y, int color, int outline) {
		if (!paused) {
			game.drawText(text, x, y, color, outline, 0);
		}
	}
}

/**
 * State 700: GameThread loads the menu data on the first frame (initPending) and then asks
 * about sound through this controller's game and input.
 */
public final class MenuController {
	GameState game;
	InputState input;
	boolean initPending = true;

	public MenuController(GameThread thread, GameState game, InputState input) {
		this.game = game;
		this.input = input;
	}
}

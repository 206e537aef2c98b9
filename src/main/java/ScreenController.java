/**
 * State 100: the ring of the main menu (screen -1) and the screens it opens. FIRE or LSK
 * confirms, RSK goes back.
 */
public final class ScreenController {
	/** The hero level each stage item opens at. */
	static final int[] STAGE_LEVELS = { 1, 9, 13, 17, 5, 21, 1, 15 };
	private GameState game;
	private InputState input;

	public ScreenController(GameThread thread, GameState game, InputState input) {
		this.game = game;
		this.input = input;
	}

	public final void update() {
		boolean left = input.isPressed((byte) 16);
		boolean right = input.isPressed((byte) 17);
		boolean confirm = input.isPressed((byte) 18) || input.isPressed((byte) 12);
		boolean back = input.isPressed((byte) 13);
		game.selectedOption = (game.frame >> 1) % game.leftOffsets.length;
		if (game.dialogResult == 1) {
			// Có / Không: selectedTab 0 is Có.
			if (left || right) {
				game.selectedTab ^= 1;
			} else if (confirm && game.selectedTab == 0) {
				answerYes();
			} else if (confirm && game.screenState == 3) {
				game.setSound(false);
				game.dialogResult = 0;
			} else if (confirm || back) {
				closeDialog();
			}
			return;
		}
		if (game.dialogResult == 2) {
			if (confirm || back) {
				closeDialog();
			}
			return;
		}
		switch (game.screenState) {
		case -1:
			if (left) {
				game.selectedMenu = (game.selectedMenu + 4) % 5;
			} else if (right) {
				game.selectedMenu = (game.selectedMenu + 1) % 5;
			} else if (confirm) {
				game.screenState = game.selectedMenu;
				game.selectedTab = 0;
				game.selectedButton = 0;
			} else if (back) {
				game.state = 900;
			}
			return;
		case 0:
			if (left) {
				game.selectedTab = (game.selectedTab + 7) % 8;
			} else if (right) {
				game.selectedTab = (game.selectedTab + 1) % 8;
			} else if (confirm && game.player.level >= STAGE_LEVELS[game.selectedTab]) {
				game.reset();
				game.setLevel(game.selectedTab);
				game.isNewGame = true;
				game.fromSave = false;
				game.state = 200;
			}
			break;
		case 2:
			if (confirm) {
				game.selectedTab = 0;
				game.dialogResult = game.hasSave() ? 1 : 2;
			}
			break;
		case 3:
			if (input.isPressed((byte) 14)) {
				game.selectedButton = (game.selectedButton + 2) % 3;
			} else if (input.isPressed((byte) 15)) {
				game.selectedButton = (game.selectedButton + 1) % 3;
			} else if (confirm && game.selectedButton == 0) {
				game.selectedTab = game.sound.enabled ? 0 : 1;
				game.dialogResult = 1;
			} else if (confirm && game.selectedButton == 1) {
				game.dialogResult = 2;
				game.state = 600;
			} else if (confirm) {
				game.screenState = -1;
			}
			break;
		}
		if (back) {
			game.screenState = -1;
		}
	}

	/** The save screen closes to the ring, the others to their screen. */
	private void closeDialog() {
		game.dialogResult = 0;
		if (game.screenState == 6) {
			game.screenState = -1;
		}
	}

	/** Có on the load, settings or save screen. */
	private void answerYes() {
		switch (game.screenState) {
		case 2:
			game.reset();
			game.isNewGame = false;
			game.fromSave = true;
			game.state = 200;
			break;
		case 3:
			game.setSound(true);
			game.dialogResult = 0;
			break;
		case 6:
			try {
				game.writeSave();
				game.dialogResult = 2;
			} catch (Exception e) {
				System.out.println("save " + e);
				closeDialog();
			}
			break;
		}
	}
}

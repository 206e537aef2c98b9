/*
 * Turns key events into GameState's held and latched flags by key index, pauses the game and flags
 * the sound to stop when the canvas is hidden, and paints each frame by game state. Until the font
 * is set, paint leaves only the black fill; play draws the map frame, then its overlays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: keys go to the indexes of InputState (0..9 digits, 10 *, 11 #, 12 and
 * 13 the soft keys, 14..17 up, down, left, right, 18 fire) and the game is painted by state.
 */
public final class GameScreen extends Canvas {
	private GameState game;
	private FrameRenderer renderer;
	private ScreenPainter painter;

	public GameScreen(GameState game) {
		this.game = game;
		this.renderer = new FrameRenderer(game);
		this.painter = new ScreenPainter(game);
		setFullScreenMode(true);
	}

	/** The key index of a key code, or -1. */
	final int keyIndex(int keyCode) {
		// Digit codes run in order, so KEY_NUM5 gives index 5.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		switch (keyCode) {
		case KEY_STAR:
			return 10;
		case KEY_POUND:
			return 11;
		// The soft key codes are matched before getGameAction, so these two codes always give 12
		// and 13.
		case -6:
			return 12;
		case -7:
			return 13;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 14;
		case DOWN:
			return 15;
		case LEFT:
			return 16;
		case RIGHT:
			return 17;
		case FIRE:
			return 18;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		int index = keyIndex(keyCode);
		if (index >= 0) {
			game.held[index] = true;
			// Release clears only latched, so held stays set until other code clears it.
			game.latched[index] = true;
		}
		// Set for every key, even one without an index.
		game.anyKeyPressed = true;
	}

	protected void keyReleased(int keyCode) {
		int index = keyIndex(keyCode);
		if (index >= 0) {
			game.latched[index] = false;
		}
	}

	protected void hideNotify() {
		game.paused = true;
		game.soundStopping = true;
	}

	protected void showNotify() {
		game.paused = false;
	}

	protected void paint(Graphics g) {
		game.graphics = g;
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);
		if (game.font == null) {
			return;
		}
		switch (game.state) {
		case 0:
		case 700:
			if (game.menu == null || game.menu.initPending) {
				painter.paintState();
			} else if (game.menuState == 2) {
				game.drawImage(game.logoImage, game.screenWidth >> 1, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				renderer.drawMainMenu();
			}
			break;
		case 100:
		case 600:
			painter.paintState();
			break;
		case 300:
			renderer.drawFrame();
			paintPlay();
			break;
		case 200:
		case 1000:
			// Each paint in a fade state raises fade by 10 up to 100, so a fade from 0 takes ten
			// paints.
			game.fade = Math.min(100, game.fade + 10);
			game.setColor(0);
			game.fillRect(0, 0, game.screenWidth, game.screenHeight);
			break;
		}
	}

	/** What play shows over the map: the closing rows, the choice dialog or the in-game menu. */
	private void paintPlay() {
		// Row i sits i times rowHeight plus rowGap below scrollY; with 19 and 6, row 2 is 50 px
		// down.
		if (game.subState == 415) {
			for (int i = 0; i < game.rowCount; i++) {
				game.drawLabel(game.credits[i], 999, game.scrollY + i * (game.rowHeight + game.rowGap), 16777215, 0);
			}
		} else if (game.choosing && game.choiceResult == -1) {
			painter.drawChoiceDialog(game.dialogs[0], "Có", "Không");
		} else if (game.choosing) {
			painter.drawMessageBox(game.dialogs[game.choiceResult], false);
		} else if (game.menuOpen) {
			painter.drawChoiceDialog(game.dialogs[3], game.menuLabels[0], game.menuLabels[1]);
		}
	}
}

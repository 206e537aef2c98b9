import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game, its input, the canvas and the loop, shows the canvas and starts
 * the loop.
 */
public class GameMidlet extends MIDlet {
	GameState game;
	GameScreen canvas;
	GameThread thread;

	protected void startApp() {
		if (thread != null) {
			game.paused = false;
			return;
		}
		game = new GameState(this);
		InputState input = new InputState(game);
		canvas = new GameScreen(game);
		game.canvas = canvas;
		thread = new GameThread(canvas, game, input);
		Display.getDisplay(this).setCurrent(canvas);
		thread.start();
	}

	protected void pauseApp() {
		game.paused = true;
		game.soundStopping = true;
	}

	protected void destroyApp(boolean unconditional) {
		thread.running = false;
		game.sound.stopAll();
	}
}

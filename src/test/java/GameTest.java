import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the game headless in MicroEmulator behind the licence check (TryLauncher) and plays it
 * through keys, as a player would.
 */
public class GameTest {
	static GameState game;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "TryLauncher" });
		for (int i = 0; i < 200 && (TryLauncher.last == null || TryLauncher.last.game == null
				|| TryLauncher.last.game.menuState != 1); i++) {
			Thread.sleep(50);
		}
		game = TryLauncher.last.game;
	}

	/** Presses and releases key index i, then waits n frames. */
	static void press(int i, int frames) throws Exception {
		game.held[i] = true;
		game.latched[i] = true;
		game.done = true;
		Thread.sleep(60);
		game.latched[i] = false;
		Thread.sleep(frames * 50);
	}

	@Test
	public void configAndLicence() {
		assertEquals(16, game.tileW);
		assertEquals(3, game.playerLives);
		assertEquals(700, game.state);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The rules play rests on, on a bare game.
 */
public class RulesTest {
	@Test
	public void isFreeBlocksOnlyCollisionOneAndClampsOffTheMap() {
		GameState game = new GameState(null);
		GameLogic logic = new GameLogic(null, game, null);
		game.mapWidth = 4;
		game.mapHeight = 2;
		game.collision = new byte[] { 0, 0, 0, 1, 2, 0, 0, 0 };
		assertFalse(logic.isFree(50, 0, 6, 0));
		assertTrue(logic.isFree(0, 16, 0, 0));
		// off the map to the right and above reads the top-right edge cell, a wall
		assertFalse(logic.isFree(500, -40, 0, 0));
		assertTrue(logic.isFree(-30, 100, 0, 0));
	}

	@Test
	public void rollAndRangeStayInBounds() {
		GameState game = new GameState(null);
		for (int i = 0; i < 200; i++) {
			int r = game.randomRange(1, 4);
			assertTrue(r >= 1 && r <= 4);
		}
		assertFalse(game.roll(0));
		assertTrue(game.roll(1000));
	}

	@Test
	public void aLoaderWhoseResourceIsMissingFails() throws Exception {
		// The game's classes again, in a loader that hides /Map.
		URL classes = new File("target/classes").toURI().toURL();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.indexOf('.') < 0) {
					synchronized (getClassLoadingLock(name)) {
						Class<?> c = findLoadedClass(name);
						return c != null ? c : findClass(name);
					}
				}
				return super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name) {
				return name.equals("Map") ? null : super.getResourceAsStream(name);
			}
		};
		Class<?> state = loader.loadClass("GameState");
		Object game = state.getConstructor(loader.loadClass("GameMidlet")).newInstance((Object) null);
		Class<?> reader = loader.loadClass("DataReader");
		Object dataReader = reader.getConstructor(state).newInstance(game);
		try {
			reader.getMethod("loadMap").invoke(dataReader);
			throw new AssertionError("no failure");
		} catch (InvocationTargetException e) {
			assertEquals("missing resource /Map", e.getCause().getMessage());
		}
		reader.getMethod("loadTileSet").invoke(dataReader);
	}
}

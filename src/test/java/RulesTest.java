import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}

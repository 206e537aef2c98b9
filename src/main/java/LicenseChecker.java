import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The licence check, and the map objects' clip scheduler that runs behind it in play.
 */
public final class LicenseChecker {
	static final String ACTIVATION_STORE = "activation";
	private GameState game;
	private Vector queue = new Vector();

	public LicenseChecker(GameThread thread, GameState game, InputState input) {
		this.game = game;
	}

	/**
	 * Passes only when the activation record is in the record store; otherwise it refuses by
	 * throwing, which ends the game loop.
	 */
	public static void verify() {
		try {
			RecordStore store = RecordStore.openRecordStore(ACTIVATION_STORE, false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			if (records > 0) {
				return;
			}
		} catch (Exception e) {
			System.out.println("activation: " + e);
		}
		throw new SecurityException("Chưa kích hoạt: giấy phép bị từ chối");
	}

	public static InputStream openResource(Class owner, String path) {
		return owner.getResourceAsStream(path);
	}

	/**
	 * Plays clip on map object id (kind 2) after delay updates, at once when delay is negative.
	 * frame and loop restart the clip's counters where they are not -1; animating says whether it
	 * runs or holds.
	 */
	public final void schedule(int frame, int loop, int delay, int id, int kind, int clip, boolean animating) {
		if (delay > 0) {
			queue.addElement(new int[] { frame, loop, delay, id, kind, clip, animating ? 1 : 0 });
			return;
		}
		if (kind == 2) {
			MapObject object = game.mapObjects[id];
			object.anim.clip = (short) clip;
			object.anim.playMode = 1;
			object.anim.ticks = 0;
			if (frame != -1) {
				object.anim.frame = (byte) frame;
			}
			if (loop != -1) {
				object.anim.loop = loop;
			}
			object.animating = animating;
		}
	}

	/** Counts the scheduled clips down and plays those that are due. */
	public final void update() {
		for (int i = 0; i < queue.size(); i++) {
			int[] entry = (int[]) queue.elementAt(i);
			if (--entry[2] <= 0) {
				queue.removeElementAt(i--);
				schedule(entry[0], entry[1], -1, entry[3], entry[4], entry[5], entry[6] == 1);
			}
		}
	}

	/**
	 * Puts map object id at world (x, y): its cell, its drawing place and bounds. Its layer entry
	 * moves along when the new cell of that layer is on the map and empty.
	 */
	public final void moveSprite(int id, int x, int y) {
		MapObject object = game.mapObjects[id];
		int from = cellAt(object.x, object.y);
		object.x = x;
		object.y = y;
		object.row = y / game.tileH;
		object.col = x / game.tileW;
		object.drawX = (short) x;
		object.drawY = (short) y;
		object.boundsX = (short) (x - (game.tileW >> 1));
		object.boundsY = (short) (y - (game.tileH >> 1));
		object.boundsWidth = (short) game.tileW;
		object.boundsHeight = (short) game.tileH;
		int to = cellAt(x, y);
		for (int l = 0; game.tileLayers != null && from >= 0 && to >= 0 && to != from && l < game.layerCount; l++) {
			if (game.tileLayers[l][from] == id && game.tileLayers[l][to] < 0) {
				game.tileLayers[l][from] = -1;
				game.tileLayers[l][to] = (short) id;
			}
		}
	}

	/** The map cell of world (x, y), or -1 off the map. */
	private int cellAt(int x, int y) {
		if (x < 0 || y < 0 || x >= game.mapWidth * game.tileW || y >= game.mapHeight * game.tileH) {
			return -1;
		}
		return (y / game.tileH) * game.mapWidth + x / game.tileW;
	}

	/** Stops map object index's clip at frame and loop; hide takes it off the map. */
	public final void stopSprite(int index, int frame, int loop, boolean hide) {
		MapObject object = game.mapObjects[index];
		object.anim.frame = (byte) frame;
		object.anim.loop = loop;
		object.animating = false;
		object.visible = !hide;
	}
}

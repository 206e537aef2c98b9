import javax.microedition.lcdui.Image;

/**
 * A shot in the world: it flies at (dx, dy), aims at a point and lives lifetime frames.
 */
public class Projectile {
	boolean active = true;
	int lifetime = 200;
	int x;
	int y;
	int dx;
	int dy;
	int speed = 4;
	int frame;
	int cell;
	Image image;

	/** Sets the velocity toward (tx, ty) at speed. */
	public void aimAt(int tx, int ty) {
		int distance = Math.max(1, Math.max(Math.abs(tx - x), Math.abs(ty - y)));
		dx = (tx - x) * speed / distance;
		dy = (ty - y) * speed / distance;
	}

	/** Turns the two-frame spin. */
	public void update() {
		frame ^= 1;
	}

	public void updateStatus() {
		active = lifetime > 0;
	}

	/** The cell (cell, frame) of its square-celled strip, centred on its place. */
	public void draw(GameState game, int ox, int oy) {
		int size = image.getHeight() >> 1;
		game.drawClip(cell * size, frame * size, size, size, x + ox - (size >> 1), y + oy - (size >> 1), image);
	}
}

import javax.microedition.lcdui.Image;

/**
 * A wave's projectile (kind 2, moved by GameLogic every period ticks; its stage picks its cell) or
 * a still decoration at base plus offset.
 */
public final class Decoration extends Projectile {
	int baseX;
	int baseY;
	int offsetX;
	int offsetY;
	boolean visible = true;
	int period;

	public Decoration(int kind, int stage, Image sprites, int x, int y, boolean fast) {
		this.image = sprites;
		this.cell = stage % Math.max(1, sprites.getWidth() / (sprites.getHeight() >> 1));
		this.x = this.baseX = x;
		this.y = this.baseY = y;
		this.period = fast ? 1 : 2;
	}
}

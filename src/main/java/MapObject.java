/**
 * One map object: a tile-layer entry with its place, bounds and animation.
 */
public final class MapObject {
	short id;
	short spriteId;
	int x;
	int y;
	int row;
	int col;
	short drawX;
	short drawY;
	short boundsX;
	short boundsY;
	short boundsWidth;
	short boundsHeight;
	short animationId;
	SpriteAnim anim;
	boolean animating;
	boolean oneShot;
	boolean visible = true;
}

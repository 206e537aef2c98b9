/**
 * Holds sprite and animation data with no behaviour of its own. Hero takes SpriteDef values from
 * animator step frame arrays and from Effect frames and passes them to game.drawSprite. The layer
 * and link index fields default to -1, the arrays and labels to null, and the flags to false or
 * zero.
 */
public final class SpriteDef {
	public int index;

	short offsetX;
	short offsetY;
	byte layer = -1;
	short width;
	byte flags = 0;

	short xPoints[];
	byte mode = 0;
	short yPoints[];
	int frames[];
	byte count = 0;

	short xs[];

	int[] ys;

	byte kind = 0;
	short[] dxs;
	short[] dys;
	int[] durations;
	byte pivotFlag;
	byte anchor;
	byte repeat = 0;

	short[] labelX;
	byte labelMode = 0;
	short[] labelY;
	short pivotX;
	short pivotY;
	short boundsLeft;
	short boundsTop;
	short boundsWidth;
	short targetIndex = -1;
	short nextIndex = -1;
	short prevIndex = -1;
	short linkIndex = -1;
	short parentIndex = -1;
	byte groupIndex = -1;
	
	byte[] hitBoxes = null;
	byte[] hurtBoxes = null;
	short[] sounds = null;
	int[] colors = null;
	
	StringBuffer[] labels = null;
	
	boolean visible = false;
	boolean looping = false;
	
	int startTick = 0;
	int endTick = 0;
	int delay = 0;
	int loopCount = 0;
	int totalTicks = 0;
	
	public SpriteDef() { }
}

/**
 * The clip table: each clip's frame ids, loop count (-1 forever), draw offsets and height.
 * animGroups uses only clipIds, which map a group clip to a clip of this table.
 */
public final class AnimationSet {
	short[][] frames;
	byte[] loops;
	short[] offsetsX;
	short[] offsetsY;
	short[] heights;
	short[] clipIds;
}

/**
 * The level's rows: row 0 is the progress flag row; the save keeps them all. sequences are the
 * hero's move sequences (frame counts of each).
 */
public final class MapData {
	short[] rowIds;
	byte[] rowLengths;
	int[][] rows;
	int[][] sequences;
}

/**
 * A hero class: each attribute's value at level 1 and its growth per level.
 */
public final class Profession {
	int[] baseStats;
	int[] statGrowth;
}

/**
 * One step of a unit's move list: the hero frame it ends on and the keys it takes.
 */
public final class Action {
	byte id;
	byte step;
	byte[] keys;
}

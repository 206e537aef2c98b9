/**
 * A plain list of values read from data: item ids or settings.
 */
public final class ValueList {
	short[] values;

	public ValueList(short[] values) {
		this.values = values;
	}
}

/**
 * A one-shot timer in milliseconds; fired() answers once the delay has passed while enabled.
 */
public final class Clock {
	private long start;
	private int delay;
	private boolean enabled;

	public Clock(int delay) {
		this.delay = delay;
	}

	public void reset() {
		start = System.currentTimeMillis();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean fired() {
		return enabled && System.currentTimeMillis() - start >= delay;
	}
}

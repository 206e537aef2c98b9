/**
 * Tries the game behind the licence check: the same start as GameMidlet; once the first loop has
 * ended on the licence refusal, the same loop runs again on the same game, from state 700.
 */
public class TryLauncher extends GameMidlet {
	static TryLauncher last;

	protected void startApp() {
		boolean first = thread == null;
		super.startApp();
		if (first) {
			last = this;
			new Thread() {
				public void run() {
					try {
						thread.join();
					} catch (InterruptedException e) {
						return;
					}
					new Thread(thread).start();
				}
			}.start();
		}
	}
}

/**
 * A number or word that floats over a hit. Style 0 rises 4 px a frame, 1 stays, 2 rises 2 px.
 */
public final class FloatingText {
	String text;
	int x;
	int y;
	int style;
	int lifetime;

	public FloatingText(String text, int x, int y, int style, int lifetime) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.style = style;
		this.lifetime = lifetime;
	}
}

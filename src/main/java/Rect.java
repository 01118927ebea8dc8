/**
 * A rectangle with 16-bit fields; the int constructor casts each value, so values outside the
 * short range wrap.
 */
public final class Rect
{
	short x, y, width, height;

	public Rect() {}

	public Rect(int x, int y, int width, int height)
	{
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}
}

/**
 * A mutable pair of integer coordinates; the no-argument constructor leaves it at 0,0.
 */
public final class Point {
	int x;
	int y;

	public Point()
	{ }

	public Point(int x,int y)
	{
		this.x=x;this.y=y;
	}	
}

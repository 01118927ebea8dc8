/** One frame of an .act file: the body box, the hit box and the parts {rect, dx, dy, transform}. */
final class FrameData
{
	Rect bounds = new Rect(), hitBox = new Rect();
	int[][] parts;
}

/** One sequence of an .act file: the frame ids it shows in turn. */
final class FrameSequence
{
	int[] frameIds;
}

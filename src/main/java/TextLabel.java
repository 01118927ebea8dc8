/** A script variable: its name, its value (width) and the second value (height) quests keep. */
public final class TextLabel
{
	String label;
	int width, height;
}

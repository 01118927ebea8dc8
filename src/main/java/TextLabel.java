/** A script variable: its name, its value (storedValue) and the second value (storedProgress) quests keep. */
public final class TextLabel
{
	String label;
	int storedValue, storedProgress;
}

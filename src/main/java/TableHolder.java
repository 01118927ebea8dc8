/**
 * Adds one static DataTable field to SpriteAnim; no code here assigns it.
 */
public final class TableHolder extends SpriteAnim
{
	static DataTable table;
}

public final class ItemData
{
	static DataTable table;

	int id, 
	kind,
	rank,
	weight,
	damage,
	defense,
	range, cooldown, value, bonus, extra, count,
	cost, power, level,
	state, reserved;
	String name;

	/**
	 * Reads binary fields 1 to 11, 15, 16 and 21. Fields 12 to 14 and 17 to 20 are skipped, and
	 * the name is text row 0 at column id.
	 */
	public ItemData( int id )
	{
		this.id = id;
		kind=table.getInt( id, 1 );
		rank=table.getInt( id, 2 );
		weight=table.getInt( id, 3 );
		damage=table.getInt( id, 4 );
		defense=table.getInt( id, 5 );
		range=table.getInt( id, 6 );
		cooldown=table.getInt( id, 7 );
		value=table.getInt( id, 8 );
		bonus=table.getInt( id, 9 );
		extra=table.getInt( id, 10 );
		count=table.getInt( id, 11 );
		cost=table.getInt( id, 15 );
		power=table.getInt( id, 16 );
		level=table.getInt( id, 21 );
				
		name = table.getString(0, id);

		state = 1;
	}
}

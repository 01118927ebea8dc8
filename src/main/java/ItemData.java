/**
 * Builds one item from a record of the shared static table, which must be assigned before any item
 * is made. Each number comes from a fixed field through getInt, with fields 12-14 and 17-20
 * skipped; the name comes from text row 0, and state starts at 1.
 */
public final class ItemData
{
	static DataTable table;

	int id, 
	kind,
	healthRestore,
	powerRestore,
	damage,
	defense,
	critBonus, healthPercent, value, powerPercent, extra, count,
	cost, power, tier,
	state, reserved;
	String name;

	public ItemData( int id )
	{
		this.id = id;
		kind=table.getInt( id, 1 );
		healthRestore=table.getInt( id, 2 );
		powerRestore=table.getInt( id, 3 );
		damage=table.getInt( id, 4 );
		defense=table.getInt( id, 5 );
		critBonus=table.getInt( id, 6 );
		healthPercent=table.getInt( id, 7 );
		value=table.getInt( id, 8 );
		powerPercent=table.getInt( id, 9 );
		extra=table.getInt( id, 10 );
		count=table.getInt( id, 11 );
		cost=table.getInt( id, 15 );
		power=table.getInt( id, 16 );
		tier=table.getInt( id, 21 );
				
		name = table.getString(0, id);

		state = 1;
	}
}

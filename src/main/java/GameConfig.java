/**
 * Loads one device's settings from a data table, finding its record by matching the device name
 * among the table's texts with indexOf2. Numeric fields 1 to 10 of that record set the values:
 * fields 1-4 and 9 turn their flag on when positive, field 10 only when above 1, and fields 5-8
 * are copied as they are. The flags are only ever set to true here, so loading again never clears
 * them. Every setting is static, and all of them are printed to the console after loading.
 */
public final class GameConfig
{
	private static DataTable table;
	
	private static String device = "";

	private static boolean 
		okOnLeft, menuOnLeft,
		moreGames, glogoStyle, 
		nokiaDraw;
	
	static int doubleBuffer;
	private static int  helpFile, startState, logoCount;
  	private static boolean hasSound;

	public static void load( String name, String device )
	{
		table = new DataTable( name );
		GameConfig.device = device;
		
		int i = table.indexOf2( GameConfig.device );

		if( table.getInt( i, 1) > 0 )
			okOnLeft = true;
		
		if( table.getInt( i, 2) > 0 )
			menuOnLeft = true;
		
		if( table.getInt( i, 3 ) > 0 )
			moreGames = true;

		if( table.getInt( i, 4 ) > 0 )
			glogoStyle = true;

		doubleBuffer=table.getInt(i,5);
 		helpFile = table.getInt( i, 6 );
		startState = table.getInt( i, 7 );
		logoCount = table.getInt( i, 8 );

		if( table.getInt( i, 9 ) > 0 )
			nokiaDraw = true;
			if( table.getInt( i, 10 ) > 1 )
				hasSound = true;
		
			System.out.println( "device=" + device );
			System.out.println( "左确定右返回=" + okOnLeft );
			System.out.println( "左右菜单=" + menuOnLeft );
			System.out.println( "更多游戏=" + moreGames );
			System.out.println( "G+LOGO形式=" + glogoStyle );
			System.out.println( "双缓冲=" + doubleBuffer);
			System.out.println( "帮助文件名=" + helpFile );
			System.out.println( "启动状态=" + startState );
			System.out.println( "LOGO数量=" + logoCount ); 
			System.out.println( "NOKIA绘图=" + nokiaDraw );
			System.out.println( "是否有声音=" + hasSound );
	}
}

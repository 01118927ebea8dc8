/*
 * Starts with GameDriver.launch rather than newGame; toMainMenu goes past the splash and title.
 * chooseMainMenu picks entries by label, and the tests check state numbers and dialog fields; the
 * jobs that end the midlet are checked through the driver's destroyed flag and requests list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start: splash, title, main menu and the main-menu jobs. */
public class StartTest
{
	private GameDriver atMainMenu() throws Exception
	{
		GameDriver d = GameDriver.launch();
		d.toMainMenu();
		return d;
	}

	@Test
	public void launchReachesMainMenuWithItsSixItems() throws Exception
	{
		GameDriver d = atMainMenu();
		Object menu = d.get( "mainMenu" );
		assertArrayEquals( new String[] { "开始游戏", "继续游戏", "更多游戏", "游戏帮助", "游戏关于", "退出游戏" }, (String[]) GameDriver.get( menu, "items" ) );
		d.tap( GameDriver.DOWN );
		// DOWN moves the selection from 0 to 1; UP moves it back.
		assertEquals( 1, GameDriver.get( menu, "selectedIndex" ) );
		d.tap( GameDriver.UP );
		assertEquals( 0, GameDriver.get( menu, "selectedIndex" ) );
	}

	@Test
	public void aTableWithMoreThanFourTextRowsFindsNoRecord() throws Exception
	{
		GameDriver d = GameDriver.launch();
		Object table = d.type( "DataTable" ).getConstructor( String.class ).newInstance( "/five.dat" );
		// indexOf2 returns -1 for a table loaded from /five.dat.
		assertEquals( -1, table.getClass().getMethod( "indexOf2", String.class ).invoke( table, "a" ) );
	}

	@Test
	public void helpOpensAndTheRightSoftKeyReturns() throws Exception
	{
		GameDriver d = atMainMenu();
		d.chooseMainMenu( "游戏帮助" );
		d.untilState( 17 );
		assertNotNull( d.get( "helpDialog" ) );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 1 );
		assertNull( d.get( "helpDialog" ) );
	}

	@Test
	public void aboutOpensAndReturns() throws Exception
	{
		GameDriver d = atMainMenu();
		d.chooseMainMenu( "游戏关于" );
		d.untilState( 6 );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 1 );
		assertNull( d.get( "aboutDialog" ) );
	}

	@Test
	public void exitAsksNoReturnsYesShowsTheExitPageWhoseKeysEndTheMidlet() throws Exception
	{
		GameDriver d = atMainMenu();
		d.chooseMainMenu( "退出游戏" );
		d.untilState( 33 );
		d.tap( GameDriver.RIGHT_SOFT );
		// The right soft key declines and returns to the main menu, state 1.
		d.untilState( 1 );
		d.chooseMainMenu( "退出游戏" );
		d.untilState( 33 );
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 35 );
		// The exit page alone does not end the midlet; a key press does, recording one request.
		assertFalse( d.destroyed );
		d.press( GameDriver.LEFT_SOFT );
		d.untilDestroyed();
		assertEquals( 1, d.requests.size() );
	}

	@Test
	public void moreGamesRequestsTheUrlAndEndsTheMidlet() throws Exception
	{
		GameDriver d = atMainMenu();
		d.chooseMainMenu( "更多游戏" );
		d.untilDestroyed();
		// The request is the first entry the driver recorded.
		assertEquals( "http://games.example/gamecms/go/jpgd", d.requests.get( 0 ) );
	}
}

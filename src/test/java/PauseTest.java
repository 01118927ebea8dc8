/*
 * Checks the pause menu and each of its items, saving, the refusal to save in the field,
 * continuing from a save both in the same run and after a restart on the kept record stores,
 * continuing with no record, and state 29 on hideNotify or pauseApp. The game states checked are 2
 * for play, 4 for the pause menu, 17 for help, 37 for the page before the main menu, and 1 for the
 * main menu. snapshot turns the game's state into one string, so one assertEquals compares map,
 * position, hero, items, quest, flags and markers at once.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Pause: the pause menu, save and continue, and pause on hide. */
public class PauseTest
{
	/**
	 * The driver in use; after restart this field holds the new one.
	 */
	private GameDriver d;

	private static Object stat( GameDriver d, String type, String name ) throws Exception
	{
		// Static fields of game classes are reached through the MIDlet's class loader, read with a
		// null target.
		java.lang.reflect.Field f = d.type( type ).getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	/** Waits until a message with this text shows, then until it has closed (a key would close it). */
	private static void message( final GameDriver d, final String text ) throws Exception
	{
		// Both waits poll this one Vector; toArray copies it first because the game changes it on
		// its own thread.
		final Vector<?> messages = (Vector<?>) stat( d, "MessageDialog", "messages" );
		d.until( "the message " + text, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				for( Object m : messages.toArray() )
					if( text.equals( GameDriver.get( m, "title" ) ) )
						return true;
				return false;
			}
		} );
		d.until( "the message to close", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return messages.isEmpty();
			}
		} );
	}

	/** Opens the pause menu from play and confirms its item. */
	private static void pause( GameDriver d, int item ) throws Exception
	{
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 4 );
		// Each DOWN moves one item from index 0, so item 2 is 保存游戏 and item 4 is 回主菜单.
		for( int i = 0; i < item; i++ )
			d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE );
	}

	private static int var( GameDriver d, String name ) throws Exception
	{
		// Reads through Game.getVariable on the event thread.
		return (Integer) d.call( "getVariable", name );
	}

	/** Where the game stands: map, position, money, hero, items, a quest, chest flags and map markers. */
	private static String snapshot( GameDriver d ) throws Exception
	{
		StringBuilder s = new StringBuilder( d.get( "lastMapName" ) + " " + d.get( "currentMap" ) + " cam " + d.get( "cameraX" ) + "," + d.get( "cameraY" ) );
		for( String f : new String[] { "extentX", "extentY", "drawX", "drawY", "direction", "expLevel", "experience", "health", "maxHealth", "attack", "defense" } )
			s.append( " " + f + " " + d.heroInt( f ) );
		s.append( " money " + d.get( "money" ) + " items" );
		for( Object item : (Vector<?>) d.get( "inventory" ) )
			s.append( " " + GameDriver.get( item, "id" ) + "x" + GameDriver.get( item, "count" ) );
		s.append( " M0 " + var( d, "M0" ) + " quests " + ( (Vector<?>) stat( d, "QuestEntry", "active" ) ).size() );
		s.append( " flags " + Arrays.toString( (int[]) d.get( "flagBits" ) ) );
		return s + " markers " + Arrays.toString( (String[]) d.get( "markerStates" ) );
	}

	@Test
	public void pauseMenuOpensAndEachEntryDoesItsPart() throws Exception
	{
		d = GameDriver.newGame();
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 4 );
		assertArrayEquals( new String[] { "返回游戏", "返回城镇", "保存游戏", "游戏帮助", "回主菜单" }, (String[]) GameDriver.get( d.get( "pauseMenu" ), "items" ) );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 2 );
		pause( d, 0 );
		d.untilState( 2 );
		assertNull( d.get( "pauseMenu" ) );
		pause( d, 1 );
		// 返回城镇 in town is refused and the menu stays open with the cursor on it, so one DOWN
		// reaches 保存游戏.
		message( d, "无法返回" );
		assertEquals( 4, d.state() );
		d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE );
		message( d, "保存完毕!" );
		d.untilState( 2 );
		pause( d, 3 );
		d.untilState( 17 );
		// From help the right soft key returns to the pause menu still on 游戏帮助; DOWN then reaches
		// 回主菜单, whose page is also left with the right soft key.
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 4 );
		d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE );
		d.untilState( 37 );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 4 );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 2 );

		// In the field a return map is pending: saving is refused and 返回城镇 goes back.
		d.runScript( "/2.ms" );
		d.untilState( 2 );
		assertEquals( "野外", d.get( "currentMap" ) );
		pause( d, 2 );
		message( d, "无法保存!" );
		// After the refusal the cursor is still on 保存游戏, so UP reaches 返回城镇.
		d.tap( GameDriver.UP );
		d.tap( GameDriver.FIRE );
		d.until( "the town", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return d.state() == 2 && "小镇".equals( d.get( "currentMap" ) );
			}
		} );
		// Going back clears returnScriptPath, so no return map is pending any more.
		assertNull( d.get( "returnScriptPath" ) );

		pause( d, 4 );
		d.untilState( 37 );
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 1 );
		assertNotNull( d.get( "mainMenu" ) );
		// Leaving to the main menu drops the hero.
		assertNull( d.hero() );
		// A new game after the main menu has the minimap's atlas and tiles again.
		d.chooseMainMenu( "开始游戏" );
		d.untilState( 2 );
		assertNotNull( d.get( "worldMapAtlas" ) );
		assertNotNull( d.get( "worldMapTiles" ) );
	}

	@Test
	public void saveThenMainMenuOrAFreshStartAndContinueRestoreTheGame() throws Exception
	{
		d = GameDriver.newGame();
		// Moving the hero left and up puts him off the start, so restoring the position is really
		// tested.
		d.press( GameDriver.LEFT );
		d.frames( 10 );
		d.release( GameDriver.LEFT );
		d.press( GameDriver.UP );
		d.frames( 6 );
		d.release( GameDriver.UP );
		d.frames( 3 );
		d.set( "money", 555 );
		d.call( "addItem", 2 );
		d.call( "addItem", 1 );
		d.call( "addItem", 1 );
		d.call( "catchUpLevels", d.hero(), 3 );
		d.type( "QuestEntry" ).getMethod( "startTask", int.class ).invoke( null, 0 );
		d.call( "clearFlagBit", 3, 0 );
		( (String[]) d.get( "markerStates" ) )[ 1 ] = "3";
		String saved = snapshot( d );
		pause( d, 2 );
		message( d, "保存完毕!" );
		d.untilState( 2 );

		// Quit to the main menu and continue in the same run.
		pause( d, 4 );
		d.untilState( 37 );
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 1 );
		d.chooseMainMenu( "继续游戏" );
		d.untilState( 2 );
		d.frames( 3 );
		assertEquals( saved, snapshot( d ) );

		// A fresh start of the MIDlet on the same record store.
		GameDriver e = d.restart();
		d = e;
		e.toMainMenu();
		e.chooseMainMenu( "继续游戏" );
		e.untilState( 2 );
		e.frames( 3 );
		assertEquals( saved, snapshot( e ) );
		assertEquals( 555, e.getInt( "money" ) );
		assertEquals( 3, e.heroInt( "expLevel" ) );
		assertEquals( 1, var( e, "M0" ) );
		assertEquals( 0, var( e, "buy" ) );
	}

	@Test
	public void continueWithNoRecordStartsANewGame() throws Exception
	{
		d = GameDriver.launch();
		d.toMainMenu();
		d.chooseMainMenu( "继续游戏" );
		d.untilState( 2 );
		// With no record the defaults are map /1.ms, 100 money, level 0 and no items.
		assertEquals( "/1.ms", d.get( "lastMapName" ) );
		assertEquals( 100, d.getInt( "money" ) );
		assertEquals( 0, d.heroInt( "expLevel" ) );
		assertEquals( 0, ( (Vector<?>) d.get( "inventory" ) ).size() );
	}

	@Test
	public void hidingOrPausingGoesTo29AndAKeyReturns() throws Exception
	{
		d = GameDriver.newGame();
		d.call( "hideNotify" );
		d.frames( 3 );
		assertEquals( 29, d.state() );
		// A second hideNotify while in state 29 still lets a key return to play.
		d.call( "hideNotify" );
		d.tap( GameDriver.FIRE );
		d.untilState( 2 );

		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 4 );
		// pauseApp in the pause menu also goes to 29, and a key returns to state 4, where it was.
		d.midlet.getClass().getMethod( "pauseApp" ).invoke( d.midlet );
		d.frames( 3 );
		assertEquals( 29, d.state() );
		d.tap( GameDriver.LEFT );
		d.untilState( 4 );
	}
}

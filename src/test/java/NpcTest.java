/*
 * Drives a running game through GameDriver to check NPC talk, script choices, messages, the
 * elder's story page and camera pan, the map picker at the exit, the chest, quest progress and the
 * activation page. Each test starts its own game with newGame, which ends the one before. The
 * helpers read game state by reflection: Game fields by name, static fields of MessageDialog and
 * QuestEntry through the MIDlet's class loader, and script variables by searching scriptVariables.
 * Test scripts run with runScript set up positions and situations, keys go through tap so the run
 * loop sees both press and release, and waits use until because the game moves on its own loop.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** NPCs and scripts: talk, choices, messages, the story text and camera pan before the elder's offer, the picker at the exit, the chest, the quest and the activation page at its reward. */
public class NpcTest
{
	private static Vector vector( GameDriver d, String name ) throws Exception
	{
		return (Vector) d.get( name );
	}

	private static Vector messages( GameDriver d ) throws Exception
	{
		// MessageDialog must come from the game's class loader through d.type; the static field is
		// read with a null target.
		java.lang.reflect.Field f = d.type( "MessageDialog" ).getDeclaredField( "messages" );
		f.setAccessible( true );
		return (Vector) f.get( null );
	}

	private static Vector activeQuests( GameDriver d ) throws Exception
	{
		java.lang.reflect.Field f = d.type( "QuestEntry" ).getDeclaredField( "active" );
		f.setAccessible( true );
		return (Vector) f.get( null );
	}

	/** A script variable's value (or, with progress, its second number), read as getVariable reads it. */
	private static int var( GameDriver d, String name, boolean progress ) throws Exception
	{
		// A linear search by label; no match returns 0, so an unset variable reads the same as one
		// holding 0.
		for( Object label : vector( d, "scriptVariables" ) )
			if( name.equals( GameDriver.get( label, "label" ) ) )
				return (Integer) GameDriver.get( label, progress ? "storedProgress" : "storedValue" );
		return 0;
	}

	private static int var( GameDriver d, String name ) throws Exception
	{
		return var( d, name, false );
	}

	/** Stands next to 村长 and presses fire; passes his story page with the right soft key (the pan needs no key); returns the first dialogue page. */
	private static Object talkToElder( final GameDriver d ) throws Exception
	{
		d.runScript( "/npc_near.ms" );
		d.frames( 2 );
		d.tap( GameDriver.FIRE );
		// The story page (state 15) may open before any dialogue, so the wait accepts either a
		// state of 15 or a queued page.
		d.until( "the story page or a dialogue page", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return d.state() == 15 || vector( d, "dialogQueue" ).size() > 0;
			}
		} );
		// The right soft key skips the story; the camera pan that follows runs by itself, so the
		// next wait needs no key.
		if( d.state() == 15 )
			d.tap( GameDriver.RIGHT_SOFT );
		d.until( "a dialogue page", dialogue( d ) );
		// The head page is returned before any paging, so callers see it unread.
		return vector( d, "dialogQueue" ).elementAt( 0 );
	}

	private static Callable<Boolean> dialogue( final GameDriver d )
	{
		return new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return vector( d, "dialogQueue" ).size() > 0;
			}
		};
	}

	/** Fire until the dialogue queue is empty. */
	private static void pageThrough( GameDriver d ) throws Exception
	{
		// Six taps at most keep a page that never leaves from looping for ever; the assert then
		// fails instead.
		for( int i = 0; i < 6 && vector( d, "dialogQueue" ).size() > 0; i++ )
			d.tap( GameDriver.FIRE );
		assertEquals( 0, vector( d, "dialogQueue" ).size() );
	}

	private static String firstLine( Object page ) throws Exception
	{
		// Takes the text of the first run of the page's first line; callers compare with
		// startsWith.
		return (String) GameDriver.get( ( (Object[]) GameDriver.get( page, "lineRuns" ) )[ 0 ], "text" );
	}

	@Test
	public void talkShowsTheFirstPageAndPagingDrainsTheQueueAndTheScriptResumes() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		Object page = talkToElder( d );
		Object[] lines = (Object[]) GameDriver.get( page, "lineRuns" );
		assertEquals( "村长", GameDriver.get( page, "title" ) );
		assertTrue( firstLine( page ).startsWith( "村外有史莱姆" ) );
		// The first line run is not yet done and scriptHold is 1 while script lines remain, so the
		// script waits on the dialogue.
		assertFalse( (Boolean) GameDriver.get( lines[ 0 ], "done" ) );
		assertEquals( 1, d.getInt( "scriptHold" ) );
		assertTrue( vector( d, "scriptLines" ).size() > 0 );
		// One fire marks that line run done and leaves one page in the queue.
		d.tap( GameDriver.FIRE );
		assertTrue( (Boolean) GameDriver.get( lines[ 0 ], "done" ) );
		assertEquals( 1, vector( d, "dialogQueue" ).size() );
		pageThrough( d );
		// The script went on to its choice.
		d.untilState( 32 );
		// The choice menu lists 接受 at index 0 and 拒绝 at index 1.
		assertArrayEquals( new String[] { "接受", "拒绝" }, (String[]) GameDriver.get( d.get( "scriptChoiceMenu" ), "items" ) );
	}

	@Test
	public void aChoiceSetsMenuidAndTheConditionTakesItsBranch() throws Exception
	{
		final GameDriver d = GameDriver.newGame();
		talkToElder( d );
		pageThrough( d );
		d.untilState( 32 );
		// menuid reads -1 before any choice; DOWN moves to 拒绝, so fire stores 1 and the script
		// takes the refusal branch.
		assertEquals( -1, var( d, "menuid" ) );
		d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE );
		d.untilState( 2 );
		assertEquals( 1, var( d, "menuid" ) );
		assertNull( d.get( "scriptChoiceMenu" ) );
		d.until( "the refusal", dialogue( d ) );
		assertTrue( firstLine( vector( d, "dialogQueue" ).elementAt( 0 ) ).startsWith( "那就下次" ) );
		pageThrough( d );
		d.frames( 3 );
		// After the refusal M0 stays 0, no quest is active and the script queue is empty.
		assertEquals( 0, var( d, "M0" ) );
		assertEquals( 0, activeQuests( d ).size() );
		assertEquals( 0, vector( d, "scriptLines" ).size() );
	}

	@Test
	public void aMessageHoldsTheScriptUntilDismissed() throws Exception
	{
		final GameDriver d = GameDriver.newGame();
		// loadScript is called directly rather than runScript, because the queue cannot drain
		// while the message holds the script; 20 frames let it reach the message.
		d.call( "loadScript", "/npc_msg.ms" );
		d.frames( 20 );
		assertEquals( 1, messages( d ).size() );
		assertEquals( 1, d.getInt( "scriptHold" ) );
		assertEquals( 0, var( d, "d" ) );
		d.tap( GameDriver.FIRE );
		d.until( "the script to go on", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// d becomes 7 only once the lines after the message run, which shows the hold
				// lasted until fire dismissed it.
				return var( d, "d" ) == 7;
			}
		} );
		assertEquals( 0, messages( d ).size() );
		assertEquals( 0, d.getInt( "scriptHold" ) );
	}

	@Test
	public void aSpriteStateForAnIdNoSpriteHasChangesNoSprite() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		Vector sprites = vector( d, "sprites" );
		Object last = sprites.elementAt( sprites.size() - 1 );
		// The last sprite's driftDirection is kept before the script so any change to it shows
		// afterwards.
		Object reward = GameDriver.get( last, "driftDirection" );
		d.runScript( "/npc_state.ms" );
		assertEquals( 0, ( (Number) GameDriver.get( last, "driftTicks" ) ).intValue() );
		assertEquals( reward, GameDriver.get( last, "driftDirection" ) );
	}

	@Test
	public void storyTextPanAndPictureViewReturnWhereTheyStarted() throws Exception
	{
		final GameDriver d = GameDriver.newGame();
		// 村长's first request opens the story page: skipped with the right soft key, then (after 拒绝) once more
		// to its own end. Each time the camera then goes to the exit and back, and his offer follows.
		for( int skip = 1; skip >= 0; skip-- )
		{
			d.runScript( "/npc_near.ms" );
			d.frames( 2 );
			// The camera position is taken once the hero stands by the elder, as the point the pan
			// must return to.
			final int cameraX = d.getInt( "cameraX" ), cameraY = d.getInt( "cameraY" );
			d.tap( GameDriver.FIRE );
			d.untilState( 15 );
			// Ten frames still in state 15 show the story page waits rather than closing at once;
			// with skip 0 no key is pressed and it runs to its own end.
			d.frames( 10 );
			assertEquals( 15, d.state() );
			if( skip == 1 )
				d.tap( GameDriver.RIGHT_SOFT );
			d.untilState( 2 );
			d.until( "the pan to the exit", new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					// A drop of more than 40 in cameraX shows the camera has moved off toward the
					// exit.
					return d.getInt( "cameraX" ) < cameraX - 40;
				}
			} );
			d.until( "the offer", dialogue( d ) );
			// Within 6 on each axis counts as back where it started.
			assertTrue( Math.abs( d.getInt( "cameraX" ) - cameraX ) <= 6 && Math.abs( d.getInt( "cameraY" ) - cameraY ) <= 6 );
			pageThrough( d );
			d.untilState( 32 );
			d.tap( GameDriver.DOWN );
			d.tap( GameDriver.FIRE );
			d.until( "the refusal", dialogue( d ) );
			pageThrough( d );
			// Draining before the next round makes the second talk start from an empty queue.
			d.until( "the end of his script", drained( d ) );
		}
		// The picker at the exit: one picture per map, 野外 first; up and down page through them (wrapping).
		d.walkToTheExit();
		d.tap( GameDriver.FIRE );
		d.untilState( 9 );
		// wr is the picker's picture number: 1 is 野外; with two pictures DOWN from 1 gives 2, DOWN
		// again wraps to 1, and UP from 1 wraps to 2.
		assertEquals( 1, var( d, "wr" ) );
		d.tap( GameDriver.DOWN );
		assertEquals( 2, var( d, "wr" ) );
		d.tap( GameDriver.DOWN );
		assertEquals( 1, var( d, "wr" ) );
		d.tap( GameDriver.UP );
		assertEquals( 2, var( d, "wr" ) );
		// The right soft key stays in town where the hero stands.
		d.tap( GameDriver.RIGHT_SOFT );
		d.until( "the script after the pictures", drained( d ) );
		d.untilState( 2 );
		// Leaving with the right soft key resets wr to 0 and keeps the map 小镇.
		assertEquals( 0, var( d, "wr" ) );
		assertEquals( "小镇", d.get( "currentMap" ) );
		assertTrue( "the hero is still at the exit", d.heroInt( "extentX" ) >= 212 );
		// Fire on 野外 clears the level, and the script after the picker loads 野外 with its slimes.
		d.tap( GameDriver.FIRE );
		d.untilState( 9 );
		d.tap( GameDriver.FIRE );
		assertNull( d.get( "choiceSprite" ) );
		d.until( "the field", drained( d ) );
		d.untilState( 2 );
		assertEquals( "野外", d.get( "currentMap" ) );
		// 野外 loads with three enemies.
		assertEquals( 3, d.getInt( "enemyCount" ) );
	}

	private static Callable<Boolean> drained( final GameDriver d )
	{
		return new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// An empty queue alone is not enough: scriptHold must also be 0, since a message
				// or dialogue from the last line can still hold the script.
				return vector( d, "scriptLines" ).size() == 0 && d.getInt( "scriptHold" ) == 0;
			}
		};
	}

	@Test
	public void theChestOpensOnce() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		Object chest = vector( d, "sprites" ).elementAt( 5 );
		// Sprite 5 is checked to be category 4 first, so a change in sprite order fails here and
		// not at a later assert.
		assertEquals( 4, ( (Number) GameDriver.get( chest, "category" ) ).intValue() );
		d.runScript( "/npc_chest.ms" );
		assertEquals( 1, var( d, "box" ) );
		d.frames( 2 );
		d.tap( GameDriver.FIRE );
		Vector inventory = vector( d, "inventory" );
		assertEquals( 1, inventory.size() );
		assertEquals( 1, GameDriver.get( inventory.elementAt( 0 ), "id" ) );
		assertEquals( "得到了药水", GameDriver.get( messages( d ).elementAt( 0 ), "title" ) );
		// Opening gives potion id 1, the 得到了药水 message, and sets the chest's direction to 1.
		assertEquals( 1, ( (Number) GameDriver.get( chest, "direction" ) ).intValue() );
		d.runScript( "/npc_chest.ms" );
		// The second run finds box 0, so fire adds no item, count stays 1 and no message shows.
		assertEquals( 0, var( d, "box" ) );
		d.tap( GameDriver.FIRE );
		d.frames( 2 );
		assertEquals( 1, inventory.size() );
		assertEquals( 1, GameDriver.get( inventory.elementAt( 0 ), "count" ) );
		assertEquals( 0, messages( d ).size() );
	}

	/** Kills each living slime once through the game's kill path; returns the progress after each. */
	private static String killSlimes( GameDriver d ) throws Exception
	{
		String progress = "";
		// Iterates a copy, so the loop is not disturbed if killSprite changes the vector.
		for( Object s : vector( d, "sprites" ).toArray() )
			if( ( (Number) GameDriver.get( s, "monsterType" ) ).intValue() == 3 && !(Boolean) GameDriver.get( s, "defeated" ) )
			{
				// Health is set to 0 before killSprite so the kill goes through the game's own
				// kill path.
				GameDriver.set( s, "health", 0 );
				d.call( "killSprite", s );
				progress += var( d, "M0", true ) + "/" + var( d, "M0" ) + " ";
			}
		return progress.trim();
	}

	@Test
	public void theQuestGoesFromOfferedToActiveToDoneToFinishedAndTheRewardOpensTheActivationPage() throws Exception
	{
		final GameDriver d = GameDriver.newGame();
		assertEquals( 0, var( d, "M0" ) );
		talkToElder( d );
		pageThrough( d );
		d.untilState( 32 );
		d.tap( GameDriver.FIRE );
		d.until( "the quest to start", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return var( d, "M0" ) == 1 && messages( d ).size() == 1;
			}
		} );
		Vector active = activeQuests( d );
		assertEquals( 1, active.size() );
		assertEquals( 0, ( (int[]) active.elementAt( 0 ) )[ 0 ] );
		d.tap( GameDriver.FIRE );
		d.runScript( "/npc_slimes.ms" );
		// progress/state after each kill
		assertEquals( "1/1 2/1 3/2", killSlimes( d ) );
		d.runScript( "/npc_slimes.ms" );
		// With the quest done, more kills leave progress and state at 3/2.
		assertEquals( "3/2 3/2 3/2", killSlimes( d ) );
		Object entry = d.type( "QuestEntry" ).getConstructor( int.class ).newInstance( 0 );
		// A new QuestEntry for quest 0 describes the target, the count 3 and the progress 3/3 from
		// the variable.
		assertEquals( "目标:{ 史莱姆}|数量:{ 3}|消灭村外的史莱姆|{2进度:3/3}", entry.getClass().getMethod( "describe" ).invoke( entry ) );
		Object page = talkToElder( d );
		assertTrue( firstLine( page ).startsWith( "谢谢你" ) );
		pageThrough( d );
		d.until( "the reward", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return var( d, "M0" ) == 3 && messages( d ).size() == 1;
			}
		} );
		assertEquals( 0, active.size() );
		// The reward puts item id 1 first in the inventory and removes the quest from the active
		// list.
		assertEquals( 1, GameDriver.get( vector( d, "inventory" ).elementAt( 0 ), "id" ) );
		// The reward ends the trial: the activation page opens, 发送 fails, and the game stays unpaid.
		d.tap( GameDriver.FIRE );
		d.untilState( 22 );
		// The activation page is held in the battleTileset field.
		Object activation = d.get( "battleTileset" );
		assertEquals( "正版激活", GameDriver.get( activation, "title" ) );
		assertEquals( "发送", GameDriver.get( activation, "okLabel" ) );
		// The left soft key is 发送; sendActivation answers false, so 发送失败! shows, buy stays 0 and
		// ACT2_BBX_SET holds no record.
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 2 );
		assertEquals( "发送失败!", GameDriver.get( messages( d ).elementAt( 0 ), "title" ) );
		assertEquals( 0, var( d, "buy" ) );
		RecordStore store = RecordStore.openRecordStore( "ACT2_BBX_SET", true );
		assertEquals( 0, store.getNumRecords() );
		store.closeRecordStore();
		// The message must close first, or the next fire would go to it instead of the elder.
		d.until( "the message to close", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return messages( d ).isEmpty();
			}
		} );
		// Finished: the elder only greets, and the quest is not offered again.
		assertTrue( firstLine( talkToElder( d ) ).startsWith( "你好" ) );
		pageThrough( d );
		d.frames( 3 );
		// A finished quest keeps M0 at 3 after the greeting.
		assertEquals( 3, var( d, "M0" ) );
	}

	@Test
	public void rulesKillsCountOnlyWhileActiveFourQuestsAtMostPurseCheckAndFloor() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		// 100 - 30 leaves 70, which covers 70; paying 500 stops at 0.
		d.runScript( "/npc_pay.ms" );
		// The script variable money (1, the check passed) differs from the Game field money (0
		// after the floor).
		assertEquals( 1, var( d, "money" ) );
		assertEquals( 0, d.getInt( "money" ) );
		d.runScript( "/npc_slimes.ms" );
		// With no active quest each kill leaves progress and state at 0/0.
		assertEquals( "0/0 0/0 0/0", killSlimes( d ) );
		d.runScript( "/npc_five.ms" );
		// npc_five.ms starts five quests, but only four become active and M0 is 1.
		assertEquals( 4, activeQuests( d ).size() );
		assertEquals( 1, var( d, "M0" ) );
	}
}

/*
 * Drives the game through GameDriver: newGame leaves a game in play on the town map, tap, press,
 * release and frames feed keys and advance frames, and get, set and heroInt read or write fields
 * by name. inBattle chains newGame into toBattle, which walks to the exit, confirms the picker and
 * waits for play on the battle map. slimes lists the live enemies and kill forces contact until
 * one falls. Some tests carry one driver through several stages, so each step starts from the
 * state the previous assertions left.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Map play: new game, walking, trigger cells, fighting, loot, levels, winning, dying, minimap. */
public class PlayTest
{
	/** New game, then the town exit (cell 118) and the picker's 野外 to the battle map with its three slimes. */
	private GameDriver inBattle() throws Exception
	{
		return toBattle( GameDriver.newGame() );
	}

	/**
	 * Takes any driver whose hero can reach the exit, so a test can play in town first and then
	 * move on; waiting for state 9 makes the second fire land on the picker rather than on the
	 * map.
	 */
	private GameDriver toBattle( GameDriver d ) throws Exception
	{
		d.walkToTheExit();
		d.tap( GameDriver.FIRE );
		// The picker at the exit shows 野外 first.
		d.untilState( 9 );
		d.tap( GameDriver.FIRE );
		untilMap( d, "野外" );
		d.untilState( 2 );
		return d;
	}

	private void untilMap( final GameDriver d, final String name ) throws Exception
	{
		// Both conditions must hold, so the map name alone does not end the wait while the game is
		// in some state other than 2.
		d.until( "map " + name, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return name.equals( d.get( "currentMap" ) ) && d.state() == 2;
			}
		} );
	}

	private Vector<?> slimes( GameDriver d ) throws Exception
	{
		// A fresh Vector, so a caller can loop over it while kills mark or remove entries in the
		// game's own sprite list.
		Vector<Object> found = new Vector<Object>();
		for( Object m : (Vector<?>) d.get( "sprites" ) )
			if( ( (Number) GameDriver.get( m, "category" ) ).intValue() == 1 && !( (Boolean) GameDriver.get( m, "defeated" ) ) )
				found.add( m );
		return found;
	}

	/** Keeps the slime in front of the hero and presses fire until it is down. */
	private void kill( GameDriver d, Object slime ) throws Exception
	{
		// At most 60 taps; each pass puts the slime 12 pixels right of the hero on the same row,
		// so whatever moved it between taps cannot carry it out of reach; the assert fails if 60
		// taps were not enough.
		for( int i = 0; i < 60 && !( (Boolean) GameDriver.get( slime, "defeated" ) ); i++ )
		{
			GameDriver.set( slime, "extentX", d.heroInt( "extentX" ) + 12 );
			GameDriver.set( slime, "extentY", d.heroInt( "extentY" ) );
			d.tap( GameDriver.FIRE );
		}
		assertTrue( "the slime died", (Boolean) GameDriver.get( slime, "defeated" ) );
	}

	@Test
	public void newGameStartsPlayOnTheTownMap() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		assertEquals( 2, d.state() );
		assertEquals( "小镇", d.get( "currentMap" ) );
		assertTrue( "the map-name banner shows", d.getInt( "mapBannerTimer" ) > 0 );
		assertEquals( 100, d.heroInt( "health" ) );
		// The hero starts at (56, 120), the point the walking and wall checks below measure from.
		assertEquals( 56, d.heroInt( "extentX" ) );
		assertEquals( 120, d.heroInt( "extentY" ) );
	}

	@Test
	public void aHeldKeyWalksUntilReleaseAndWallsStopTheHero() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		int x = d.heroInt( "extentX" );
		d.press( GameDriver.RIGHT );
		d.frames( 20 );
		d.release( GameDriver.RIGHT );
		// Two frames let the release take effect; the five after that must leave the position
		// unchanged.
		d.frames( 2 );
		int walked = d.heroInt( "extentX" );
		assertTrue( walked > x );
		// Walking right moves the camera offset below zero.
		assertTrue( "the camera follows", d.getInt( "cameraX" ) < 0 );
		d.frames( 5 );
		assertEquals( walked, d.heroInt( "extentX" ) );

		d.press( GameDriver.UP );
		d.frames( 40 );
		d.release( GameDriver.UP );
		// Forty frames up from y 120 end at y 16, the first open row under the wall.
		assertEquals( "the wall row stops the hero", 16, d.heroInt( "extentY" ) );

		int before = d.heroInt( "extentX" );
		// The pointer goes down 5 pixels inside the right screen edge at the hero's drawY, so the
		// target lies level with the hero and to its right.
		d.call( "pointerPressed", GameCanvasWidth( d ) - 5, d.heroInt( "drawY" ) );
		d.frames( 4 );
		d.call( "pointerReleased", 0, 0 );
		assertTrue( "a tap walks toward it", d.heroInt( "extentX" ) > before );
	}

	private static int GameCanvasWidth( GameDriver d ) throws Exception
	{
		return ( (Number) d.get( "screenWidth" ) ).intValue();
	}

	@Test
	public void fireOnTheExitCellLoadsTheBattleMap() throws Exception
	{
		GameDriver d = inBattle();
		assertEquals( 3, d.getInt( "enemyCount" ) );
		assertEquals( 3, slimes( d ).size() );
	}

	/** Presses fire again once the swing shows frame 4, which chains any stage (the third needs 4). */
	private void chain( final GameDriver d ) throws Exception
	{
		d.until( "frame 4 of the swing", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// Hero state 7 is the swing the first fire starts, as the next test asserts.
				return d.heroInt( "state" ) == 7 && d.heroInt( "frameAt" ) >= 4;
			}
		} );
		d.tap( GameDriver.FIRE );
	}

	@Test
	public void fireChainsTheComboAndAKillGivesLoot() throws Exception
	{
		// In town, where no enemy breaks the swing.
		GameDriver d = GameDriver.newGame();
		d.tap( GameDriver.FIRE );
		// The first fire starts the swing at stage 0; each chain raises attackStage by one, up to
		// 3.
		assertEquals( 7, d.heroInt( "state" ) );
		assertEquals( 0, d.getInt( "attackStage" ) );
		for( int stage = 1; stage <= 3; stage++ )
		{
			chain( d );
			assertEquals( stage, d.getInt( "attackStage" ) );
		}

		// The same driver moves on to the battle map after the combo test in town.
		toBattle( d );
		Object slime = slimes( d ).get( 0 );
		int loot = d.heroInt( "experience" );
		kill( d, slime );
		// One kill: enemyCount 3 to 2, experience up by 10 and coinScore at 10.
		assertEquals( 2, d.getInt( "enemyCount" ) );
		assertEquals( loot + 10, d.heroInt( "experience" ) );
		assertEquals( 10, d.getInt( "coinScore" ) );
		// The defeated slime stays in the sprite list for some frames, so the test waits for it to
		// go.
		d.until( "the slime to be removed", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return !( (Vector<?>) d.get( "sprites" ) ).contains( slime );
			}
		} );
	}

	@Test
	public void theLastKillWinsAndFireReturnsToTownWhereTheLootRaisesTheLevel() throws Exception
	{
		GameDriver d = inBattle();
		for( Object slime : slimes( d ) )
			kill( d, slime );
		assertEquals( 0, d.getInt( "enemyCount" ) );
		assertTrue( "the return prompt shows", (Boolean) d.get( "canReturnToTown" ) );
		d.frames( 12 );
		d.tap( GameDriver.FIRE );
		untilMap( d, "小镇" );
		d.frames( 2 );
		assertFalse( (Boolean) d.get( "canReturnToTown" ) );
		// 30 experience and 30 coins: level 0 costs 13 * 5 - 20 = 45, level 1 would cost 58.
		assertEquals( 1, d.heroInt( "expLevel" ) );
		// Both 30s count: 60 - 45 leaves 15, which is below the 58 that level 1 needs, so the
		// level stops at 1.
		assertEquals( 15, d.heroInt( "experience" ) );
		assertEquals( 125, d.heroInt( "maxHealth" ) );
		assertEquals( 27, d.heroInt( "attack" ) );
	}

	/** A slime beside the hero, facing it, lands its blow through its own attack code. */
	private void slimeHitsTheHero( GameDriver d, Object slime ) throws Exception
	{
		GameDriver.set( slime, "extentX", d.heroInt( "extentX" ) + 12 );
		GameDriver.set( slime, "extentY", d.heroInt( "extentY" ) );
		GameDriver.set( slime, "mirrored", (byte) 1 );
		// attackPlayer is private, so it is looked up with getDeclaredMethod and opened with
		// setAccessible; it must return true for the blow to count.
		java.lang.reflect.Method attack = slime.getClass().getDeclaredMethod( "attackPlayer" );
		attack.setAccessible( true );
		assertTrue( (Boolean) attack.invoke( slime ) );
	}

	@Test
	public void enemiesHurtTheHeroAndAtZeroHealthTheReturnRevivesItInTown() throws Exception
	{
		GameDriver d = inBattle();
		Object slime = slimes( d ).get( 0 );
		slimeHitsTheHero( d, slime );
		// From 100 to 99.
		assertEquals( "attack 6 against defense 5", 99, d.heroInt( "health" ) );
		d.set( "inputBlocked", true );
		// With input blocked, health drops to 1 and the second blow puts the hero in state 4.
		GameDriver.set( d.hero(), "health", 1 );
		slimeHitsTheHero( d, slime );
		assertEquals( 4, d.heroInt( "state" ) );
		d.set( "inputBlocked", false );
		d.until( "the fall to end the fight", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return (Boolean) d.get( "canReturnToTown" );
			}
		} );
		d.frames( 12 );
		d.tap( GameDriver.FIRE );
		untilMap( d, "小镇" );
		// Reviving keeps health at 1 and sets hero state 0.
		assertEquals( 1, d.heroInt( "health" ) );
		assertEquals( 0, d.heroInt( "state" ) );
	}

	@Test
	public void keyZeroTogglesTheMinimap() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		// Starts from whatever the flag is, so two taps must restore it.
		boolean shown = (Boolean) d.get( "mapVisible" );
		d.tap( '0' );
		assertEquals( !shown, d.get( "mapVisible" ) );
		d.tap( '0' );
		assertEquals( shown, d.get( "mapVisible" ) );
	}

	@Test
	public void rulesDamageLevelCostAndMapEdges() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		Class<?> monster = d.type( "Monster" );
		Object attacker = monster.getConstructor().newInstance(), target = monster.getConstructor().newInstance();
		GameDriver.set( attacker, "attack", 200 );
		GameDriver.set( target, "defense", 100 );
		java.lang.reflect.Method compute = d.game.getClass().getMethod( "computeAttack", monster, monster );
		// Twenty draws, so varying results are each checked: 200 less 25% gives 150, and a 10%
		// bonus at most gives 165.
		for( int i = 0; i < 20; i++ )
		{
			int damage = (Integer) compute.invoke( null, attacker, target );
			assertTrue( "defense 100 cuts 25%, the bonus is at most 10%: " + damage, damage >= 150 && damage <= 165 );
		}

		// The level cost 13 * (lvl^2 + 5) - 20: one short of it keeps the level.
		d.set( "inputBlocked", true );
		GameDriver.set( d.hero(), "experience", 44 );
		d.frames( 3 );
		// 13 * (0 + 5) - 20 = 45, so 44 stays at level 0, while 45 reaches level 1 with 0 left
		// over.
		assertEquals( 0, d.heroInt( "expLevel" ) );
		GameDriver.set( d.hero(), "experience", 45 );
		d.frames( 3 );
		assertEquals( 1, d.heroInt( "expLevel" ) );
		assertEquals( 0, d.heroInt( "experience" ) );
		GameDriver.set( d.hero(), "expLevel", 99 );
		GameDriver.set( d.hero(), "experience", 1000000 );
		d.frames( 3 );
		// Level 99 with a million experience stays at 99.
		assertEquals( "the cap", 99, d.heroInt( "expLevel" ) );

		// The town's right wall starts at x 224; past the grid counts as open.
		assertFalse( (Boolean) d.call( "isBlocked", 223, 120 ) );
		// 223 lies on the open side, 224 is the first wall pixel, and 240 lies past the grid.
		assertTrue( (Boolean) d.call( "isBlocked", 224, 120 ) );
		assertFalse( (Boolean) d.call( "isBlocked", 240, 120 ) );
	}
}

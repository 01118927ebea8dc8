/*
 * Each test starts a new game and reaches a screen either by running a script resource or through
 * the pause menu with sideList, then checks menu strings, state numbers and money. settle reads
 * the first text from MessageDialog's static message list and waits until the list is empty, so
 * each message has closed before the next key goes in. The money figures trace one purse: a script
 * sets it, and buying, selling and paying change it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Shop, sell, item use and equip, skills, quest list and music, and the pause-screen openers. */
public class ShopTest
{
	private static String[] items( Object menu ) throws Exception
	{
		return (String[]) GameDriver.get( menu, "items" );
	}

	private static Vector<?> messages( GameDriver d ) throws Exception
	{
		// messages is a static field, read with a null receiver.
		Field f = d.type( "MessageDialog" ).getDeclaredField( "messages" );
		f.setAccessible( true );
		return (Vector<?>) f.get( null );
	}

	/** The first message's text, then waits until every message has closed. */
	private static String settle( final GameDriver d ) throws Exception
	{
		// Returns null when no message is queued; the text is read before the wait, because closed
		// messages leave the list.
		String text = messages( d ).isEmpty() ? null : (String) GameDriver.get( messages( d ).get( 0 ), "title" );
		d.until( "the messages to close", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return messages( d ).isEmpty();
			}
		} );
		return text;
	}

	/** Play → pause menu (left soft key) → side list (right) → the row, fire. */
	private static void sideList( GameDriver d, int row ) throws Exception
	{
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 4 );
		d.tap( GameDriver.RIGHT );
		// Rows count from 2: row 2 needs no DOWN, row 3 one, row 4 two.
		for( int i = 2; i < row; i++ )
			d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE );
	}

	private static int money( GameDriver d ) throws Exception
	{
		return d.getInt( "money" );
	}

	@Test
	public void buyShowsPricesBuysWhileTheMoneyLastsAndBackReturns() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.runScript( "/shopbuy.ms" ); // money 40, shop 1+2
		d.untilState( 18 );
		assertArrayEquals( new String[] { "药水 $20", "铁剑 $60" }, items( d.get( "shopMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.untilState( 20 );
		assertArrayEquals( new String[] { "购买", "取消" }, items( d.get( "buyConfirmMenu" ) ) );
		d.tap( GameDriver.FIRE );
		assertEquals( "已添加:药水", settle( d ) );
		// 40 - 20 leaves 20; state 20 keeps the confirm menu open for the next buy.
		assertEquals( 20, money( d ) );
		assertEquals( 20, d.state() );
		// A price equal to the money held still buys.
		d.tap( GameDriver.FIRE );
		settle( d );
		assertEquals( 0, money( d ) );
		// The second potion joins the first entry, so its count is 2 and no new row is added.
		assertEquals( 2, GameDriver.get( ( (Vector<?>) d.get( "inventory" ) ).get( 0 ), "count" ) );
		d.tap( GameDriver.FIRE );
		assertEquals( "金钱不足!", settle( d ) );
		assertEquals( 0, money( d ) );
		// The refused buy leaves money at 0 and goes back to the shop list, state 18.
		assertEquals( 18, d.state() );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 2 );
		assertNull( d.get( "shopMenu" ) );
	}

	@Test
	public void sellPaysHalfRoundedDownRefreshesAndClosesWhenNothingIsLeft() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.runScript( "/items.ms" ); // 药水 x1, 铁剑 x2
		GameDriver.set( ( (Vector<?>) d.get( "inventory" ) ).get( 0 ), "value", 25 );
		d.runScript( "/sell.ms" );
		d.untilState( 19 );
		// The value was set to 25, and 25 / 2 rounds down to 12; the sword shows 30, half of 60.
		assertArrayEquals( new String[] { "药水 x1 $12", "铁剑 x2 $30" }, items( d.get( "sellMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.untilState( 21 );
		assertArrayEquals( new String[] { "出售", "取消" }, items( d.get( "sellConfirmMenu" ) ) );
		assertTrue( d.panelDrawn( d.get( "sellConfirmMenu" ) ) );
		d.tap( GameDriver.FIRE );
		// 112 - 12 shows the purse held 100 before.
		assertEquals( 112, money( d ) );
		assertEquals( 19, d.state() );
		assertArrayEquals( new String[] { "铁剑 x2 $30" }, items( d.get( "sellMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.FIRE );
		assertEquals( 142, money( d ) );
		// Selling one of two swords adds 30 and leaves the row with x1.
		assertArrayEquals( new String[] { "铁剑 x1 $30" }, items( d.get( "sellMenu" ) ) );
		d.tap( GameDriver.FIRE );
		assertEquals( "已无任何物品!", settle( d ) );
		assertEquals( 172, money( d ) );
		// The last sale empties the inventory, so both menus are nulled and play resumes in state
		// 2.
		assertEquals( 2, d.state() );
		assertNull( d.get( "sellMenu" ) );
		assertNull( d.get( "sellConfirmMenu" ) );
	}

	@Test
	public void scriptMoneyBuyingAndSellingShareOnePurse() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.runScript( "/shopbuy.ms" ); // 026 sets 40
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.FIRE );
		settle( d );
		assertEquals( 20, money( d ) );
		d.tap( GameDriver.RIGHT_SOFT );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 2 );
		d.runScript( "/pay.ms" ); // 048 20 → var money 1; 049 15
		assertEquals( 1, d.call( "getVariable", "money" ) );
		// The script variable money (1) is separate from the purse field, which goes from 20 to 5
		// by 15.
		assertEquals( 5, money( d ) );
		d.runScript( "/sell.ms" );
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.FIRE );
		settle( d );
		// Selling the potion adds half of 20: 5 + 10 = 15.
		assertEquals( 15, money( d ) );
	}

	@Test
	public void itemScreenUsesAPotionEquipsAndSwapsTheSwordAndSellsIt() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.runScript( "/items.ms" );
		Object hero = d.hero();
		int max = d.heroInt( "maxHealth" ), maxPower = d.heroInt( "powerMax" ), attack = d.heroInt( "attack" );
		// Health and power start below the maxima so the potion's effect can be measured.
		GameDriver.set( hero, "health", max - 10 );
		GameDriver.set( hero, "power", maxPower - 5 );
		sideList( d, 2 ); // 物品
		d.untilState( 12 );
		d.frames( 2 );
		assertArrayEquals( new String[] { "药水 x1", "铁剑 x2" }, items( d.get( "itemListMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.untilState( 14 );
		assertArrayEquals( new String[] { "使用", "卖掉", "取消" }, items( d.get( "itemActionMenu" ) ) );
		assertTrue( d.panelDrawn( d.get( "itemActionMenu" ) ) );
		d.tap( GameDriver.FIRE );
		assertEquals( "勇者使用:药水", settle( d ) );
		// The potion (30 health, 20 power) stops at the maxima and is used up.
		assertEquals( max, d.heroInt( "health" ) );
		assertEquals( maxPower, d.heroInt( "power" ) );
		assertEquals( 12, d.state() );
		d.frames( 2 );
		assertArrayEquals( new String[] { "铁剑 x2" }, items( d.get( "itemListMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.FIRE );
		assertEquals( "勇者装备:铁剑", settle( d ) );
		assertEquals( attack + 5, d.heroInt( "attack" ) );
		assertEquals( 2, d.heroInt( "equippedId" ) );
		// Equipping sets equippedId 2 and equippedTier 1.
		assertEquals( 1, d.getInt( "equippedTier" ) );
		// Equipping again swaps: the old sword returns and its bonus comes off, so none stacks.
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.FIRE );
		settle( d );
		assertEquals( attack + 5, d.heroInt( "attack" ) );
		d.frames( 2 );
		assertArrayEquals( new String[] { "铁剑 x1" }, items( d.get( "itemListMenu" ) ) );
		d.tap( GameDriver.FIRE );
		d.tap( GameDriver.DOWN );
		d.tap( GameDriver.FIRE ); // 卖掉 pays the full price
		assertEquals( "已卖出", settle( d ) );
		// 100 + 60, the full price, where the sell screen pays half.
		assertEquals( 160, money( d ) );
		assertEquals( 12, d.state() );
		d.tap( GameDriver.FIRE ); // an empty item screen returns on any key
		d.untilState( 4 );
	}

	@Test
	public void skillMenuNeedsTenPointsToRaiseTheSkill() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.tap( GameDriver.LEFT_SOFT );
		d.untilState( 4 );
		// LEFT from the pause menu opens the skill menu, state 30.
		d.tap( GameDriver.LEFT );
		d.untilState( 30 );
		Object menu = d.get( "skillMenu" );
		assertEquals( "旋风", GameDriver.get( menu, "title" ) );
		assertArrayEquals( new String[] { "升级", "返回" }, items( menu ) );
		d.tap( GameDriver.FIRE );
		assertEquals( "需要10个技能点", settle( d ) );
		// With no points the upgrade is refused and the level stays at 1.
		assertEquals( 1, ( (int[]) d.get( "skillLevels" ) )[ 0 ] );
		d.set( "skillPoints", 10 );
		d.tap( GameDriver.FIRE );
		assertEquals( 2, ( (int[]) d.get( "skillLevels" ) )[ 0 ] );
		// Ten points raise the level to 2 and are all spent.
		assertEquals( 0, d.getInt( "skillPoints" ) );
		d.tap( GameDriver.DOWN );
		// DOWN then FIRE picks the second row, which closes the menu back to state 4.
		d.tap( GameDriver.FIRE );
		d.untilState( 4 );
		assertNull( d.get( "skillMenu" ) );
	}

	@Test
	public void questListShowsTheActiveQuestAndItsDescription() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		d.runScript( "/quest.ms" ); // 044 starts quest 0
		sideList( d, 3 ); // 任务
		d.untilState( 31 );
		assertArrayEquals( new String[] { "讨伐史莱姆" }, items( d.get( "questMenu" ) ) );
		assertTrue( d.panelDrawn( d.get( "questMenu" ) ) );
		d.tap( GameDriver.FIRE );
		Object text = d.get( "questDetailDialog" );
		assertEquals( "讨伐史莱姆", GameDriver.get( text, "title" ) );
		assertTrue( Arrays.asList( (String[]) GameDriver.get( text, "items" ) ).contains( "消灭村外的史莱姆" ) );
		assertTrue( d.panelDrawn( text ) );
		// The fixed layout (a 176x204 phone) paints it with its OK label hidden.
		java.lang.reflect.Field fixedLayout = d.type( "GameCanvas" ).getDeclaredField( "fixedLayout" );
		fixedLayout.setAccessible( true );
		// fixedLayout is static, so the finally block resets it; otherwise it would stay set for
		// later tests in the same JVM.
		fixedLayout.setBoolean( null, true );
		GameDriver.set( text, "okLabel", null );
		try
		{
			assertTrue( d.panelDrawn( text ) );
		}
		finally
		{
			fixedLayout.setBoolean( null, false );
		}
		d.tap( GameDriver.RIGHT_SOFT );
		assertNull( d.get( "questDetailDialog" ) );
		// The first right soft key closes the detail dialog, the second the quest list.
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 4 );
	}

	@Test
	public void musicTogglesOnThroughMmapiAndOffStopsIt() throws Exception
	{
		GameDriver d = GameDriver.newGame();
		sideList( d, 4 ); // 设置
		d.untilState( 7 );
		assertEquals( false, d.get( "musicOn" ) );
		d.tap( GameDriver.FIRE );
		assertEquals( true, d.get( "musicOn" ) );
		assertEquals( "/b1.mid", d.get( "musicPath" ) );
		// With no audio line the player still exists and the loop runs on.
		assertNotNull( d.get( "musicPlayer" ) );
		d.tap( GameDriver.FIRE );
		assertEquals( false, d.get( "musicOn" ) );
		assertNull( d.get( "musicPlayer" ) );
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 4 );
		// Three right soft keys step back from settings to the pause menu, then to the closed side
		// list, then to play.
		d.tap( GameDriver.RIGHT_SOFT ); // closes the side list
		d.tap( GameDriver.RIGHT_SOFT );
		d.untilState( 2 );
		assertNull( d.get( "pauseSideMenu" ) );
	}
}

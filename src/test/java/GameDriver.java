import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator Headless inside the test JVM and drives the running Game.
 * The game's classes live in the MIDlet class loader, so everything goes through reflection.
 */
final class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** URLs the MIDlet handed to platformRequest, and whether it called notifyDestroyed. */
	final List<String> requests = Collections.synchronizedList( new ArrayList<String>() );
	volatile boolean destroyed;

	final MIDlet midlet;
	final Object game;
	/** The MIDlet's display, whose event thread runs the host's calls into the game. */
	private final Display display;

	private GameDriver( MIDlet midlet, Object game )
	{
		this.midlet = midlet;
		this.game = game;
		display = Display.getDisplay( midlet );
	}

	/** The game started last; the next launch ends it, so no old game loop keeps a core busy. */
	private static GameDriver last;

	static GameDriver launch() throws Exception
	{
		if( last != null && !last.destroyed )
		{
			last.midlet.getClass().getMethod( "exit" ).invoke( last.midlet );
			last.untilDestroyed();
		}
		stopGameLoops();
		System.setProperty( "java.awt.headless", "true" );
		MIDletBridge.setCurrentMIDlet( null );
		// Test-only scripts and maps sit in target/test-classes, behind the game's own resources.
		String classpath = new File( "target/classes" ).getAbsolutePath() + File.pathSeparator + new File( "target/test-classes" ).getAbsolutePath();
		if( keptStores == null )
			Headless.main( new String[] { "--appclasspath", classpath, "GameMidlet" } );
		else
			startOn( keptStores, classpath );
		long end = System.currentTimeMillis() + 20000;
		while( System.currentTimeMillis() < end )
		{
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if( m != null && m.getClass().getName().equals( "GameMidlet" ) )
			{
				Object screen = m.getClass().getField( "screen" ).get( m );
				if( screen != null )
				{
					GameDriver d = new GameDriver( m, screen );
					d.watchHost();
					return last = d;
				}
			}
			Thread.sleep( 20 );
		}
		throw new AssertionError( "GameMidlet did not start" );
	}

	/**
	 * The emulator leaves an ended game's run loop going, and that loop spins a core and paints the
	 * next game's canvas; the host of a phone ends the process instead.
	 */
	@SuppressWarnings( "deprecation" )
	private static void stopGameLoops()
	{
		for( java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet() )
			for( StackTraceElement frame : e.getValue() )
				if( frame.getClassName().equals( "Game" ) && frame.getMethodName().equals( "run" ) )
				{
					e.getKey().stop();
					break;
				}
	}

	/** Puts a recorder in front of the emulator for platformRequest and notifyDestroyed. */
	private void watchHost()
	{
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator( (MicroEmulator) Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class[] { MicroEmulator.class }, new InvocationHandler()
			{
				public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
				{
					if( method.getName().equals( "platformRequest" ) )
					{
						requests.add( (String) args[ 0 ] );
						return Boolean.FALSE;
					}
					if( method.getName().equals( "notifyDestroyed" ) )
						destroyed = true;
					return method.invoke( host, args );
				}
			} ) );
	}

	Class<?> type( String name ) throws Exception
	{
		return Class.forName( name, true, game.getClass().getClassLoader() );
	}

	private static Field field( Class<?> c, String name ) throws Exception
	{
		for( ; c != null; c = c.getSuperclass() )
			try
			{
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			}
			catch( NoSuchFieldException e ) { }
		throw new NoSuchFieldException( name );
	}

	/** A field of the running Game (static or not). */
	Object get( String name ) throws Exception
	{
		return get( game, name );
	}

	static Object get( Object target, String name ) throws Exception
	{
		return field( target.getClass(), name ).get( target );
	}

	int getInt( String name ) throws Exception
	{
		return ( (Number) get( name ) ).intValue();
	}

	void set( String name, Object value ) throws Exception
	{
		set( game, name, value );
	}

	static void set( Object target, String name, Object value ) throws Exception
	{
		field( target.getClass(), name ).set( target, value );
	}

	/**
	 * Runs the step on the emulator's event thread, where the host calls keyPressed and paint, and
	 * waits for it: the game's script runs from both, so they must not overlap.
	 */
	private Object onEventThread( final Callable<Object> step ) throws Exception
	{
		final Object[] result = new Object[ 2 ];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch( 1 );
		display.callSerially( new Runnable()
		{
			public void run()
			{
				try
				{
					result[ 0 ] = step.call();
				}
				catch( Throwable e )
				{
					result[ 1 ] = e;
				}
				done.countDown();
			}
		} );
		long end = System.currentTimeMillis() + 10000;
		while( !done.await( 20, java.util.concurrent.TimeUnit.MILLISECONDS ) )
			if( destroyed )
				return null; // an ended MIDlet's events are not run
			else if( System.currentTimeMillis() > end )
				throw new AssertionError( "the event thread did not run the step" );
		if( result[ 1 ] instanceof java.lang.reflect.InvocationTargetException )
			result[ 1 ] = ( (java.lang.reflect.InvocationTargetException) result[ 1 ] ).getCause();
		if( result[ 1 ] instanceof Exception )
			throw (Exception) result[ 1 ];
		if( result[ 1 ] != null )
			throw (Error) result[ 1 ];
		return result[ 0 ];
	}

	/** Calls a Game method by name with the given arguments (int for numbers). */
	Object call( String name, final Object... args ) throws Exception
	{
		for( final Method m : game.getClass().getDeclaredMethods() )
			if( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
			{
				m.setAccessible( true );
				return onEventThread( new Callable<Object>()
				{
					public Object call() throws Exception
					{
						return m.invoke( game, args );
					}
				} );
			}
		throw new NoSuchMethodException( name );
	}

	int state() throws Exception
	{
		return getInt( "gameState" );
	}

	Object hero() throws Exception
	{
		return ( (Object[]) get( "players" ) )[ 0 ];
	}

	void press( int key ) throws Exception
	{
		call( "keyPressed", key );
	}

	void release( int key ) throws Exception
	{
		call( "keyReleased", key );
	}

	/** Press, a few frames for the run loop to see it, release, a few frames more. */
	void tap( int key ) throws Exception
	{
		press( key );
		frames( 2 );
		release( key );
		frames( 2 );
	}

	void frames( int n ) throws Exception
	{
		int start = getInt( "frameCount" );
		long end = System.currentTimeMillis() + 10000 + n * 200L;
		while( getInt( "frameCount" ) - start < n && !destroyed )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "the game loop stopped" );
			Thread.sleep( 5 );
		}
	}

	void until( String what, Callable<Boolean> condition ) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while( !condition.call() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 10 );
		}
	}

	void untilState( final int state ) throws Exception
	{
		until( "state " + state, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return state() == state;
			}
		} );
	}

	/** From the splash to the main menu: wait for the prompt, then any key. */
	void toMainMenu() throws Exception
	{
		untilState( 1 );
		frames( 2 );
		tap( FIRE );
		until( "the main menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return get( "mainMenu" ) != null && Boolean.TRUE.equals( get( "mainMenuShown" ) );
			}
		} );
	}

	/** Moves the main menu's cursor to the item and confirms it. */
	void chooseMainMenu( String item ) throws Exception
	{
		Object menu = get( "mainMenu" );
		String[] items = (String[]) get( menu, "items" );
		int target = java.util.Arrays.asList( items ).indexOf( item );
		while( ( (Integer) get( menu, "selectedIndex" ) ) < target )
			tap( DOWN );
		press( FIRE );
		frames( 2 );
		release( FIRE );
	}

	/** Main menu, 开始游戏, and on to play (state 2) on the town map. */
	static GameDriver newGame() throws Exception
	{
		GameDriver d = launch();
		d.toMainMenu();
		d.chooseMainMenu( "开始游戏" );
		d.untilState( 2 );
		d.frames( 2 );
		return d;
	}

	/** Runs a script file as a trigger or NPC would, and waits until its queue has drained. */
	void runScript( String path ) throws Exception
	{
		call( "loadScript", path );
		until( "the script " + path + " to finish", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return ( (java.util.Vector) get( "scriptLines" ) ).size() == 0;
			}
		} );
	}

	/** Walks down to the town exit's row (y 120), then right onto the exit (cell 118). */
	void walkToTheExit() throws Exception
	{
		if( heroInt( "extentY" ) < 120 )
		{
			press( DOWN );
			while( heroInt( "extentY" ) < 120 )
				frames( 1 );
			release( DOWN );
		}
		press( RIGHT );
		while( heroInt( "extentX" ) < 212 )
			frames( 1 );
		release( RIGHT );
	}

	/** Paints one frame through the game's own paint into an off-screen image; whether the menu's panel edge (Game.drawPanel) shows at its place. */
	boolean panelDrawn( Object menu ) throws Exception
	{
		Image frame = Image.createImage( getInt( "screenWidth" ), getInt( "screenHeight" ) );
		call( "paint", frame.getGraphics() );
		int[] rgb = new int[ 1 ];
		frame.getRGB( rgb, 0, 1, ( (Number) get( menu, "x" ) ).intValue() + 1, ( (Number) get( menu, "y" ) ).intValue(), 1, 1 );
		return ( rgb[ 0 ] & 0xffffff ) == 544140;
	}

	int heroInt( String name ) throws Exception
	{
		return ( (Number) get( hero(), name ) ).intValue();
	}

	void untilDestroyed() throws Exception
	{
		until( "the MIDlet to end", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return destroyed;
			}
		} );
	}

	/** The record stores the next launch starts on, in place of Headless's new in-memory set. */
	private static org.microemu.RecordStoreManager keptStores;

	/** Headless.main with the given record stores. */
	private static void startOn( org.microemu.RecordStoreManager stores, String classpath ) throws Exception
	{
		Headless headless = new Headless();
		org.microemu.app.Common emulator = (org.microemu.app.Common) field( Headless.class, "emulator" ).get( headless );
		emulator.initParams( new ArrayList<String>( java.util.Arrays.asList( "--rms", "memory", "--appclasspath", classpath, "GameMidlet" ) ),
			new org.microemu.app.util.DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ),
			org.microemu.device.j2se.J2SEDevice.class );
		emulator.setRecordStoreManager( stores );
		emulator.initMIDlet( true );
	}

	/** A fresh start of the MIDlet in a new emulator that keeps this run's record stores, as a phone keeps RMS. */
	GameDriver restart() throws Exception
	{
		keptStores = MIDletBridge.getRecordStoreManager();
		try
		{
			return launch();
		}
		finally
		{
			keptStores = null;
		}
	}
}

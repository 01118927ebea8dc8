import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance;
	public Game screen;

	public GameMidlet()
	{
		instance = this;
		screen = new Game();
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent( screen );
	}

	public void pauseApp()
	{
		// The check keeps a second pause from overwriting stateBeforeHide with 29, so the state before
		// the first pause survives.
		if(instance.screen != null && Game.gameState!=29)
		{
			Game.stateBeforeHide=Game.gameState;
			Game.gameState=29;
		}
	}

	public void destroyApp( boolean unconditional ) { }

	public final void exit()
	{
		try
		{
			destroyApp( true );
			notifyDestroyed();
		}
		catch ( Exception e ) { }
	}
}

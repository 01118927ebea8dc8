/*
 * Reveals a string one character per draw call, each drawn in the color at the same position in
 * the colors array, until done is set; finish shows the whole text at once.
 */
import javax.microedition.lcdui.Graphics;

final class CharRun
{
	private int index;
	private String text;
	private char[] chars;
	boolean done;
	private int[] colors;

	public CharRun(TypewriterText tw,String text,int[] colors)
	{
		this.text = text;
		this.chars = this.text.toCharArray();
		this.colors=colors;	
	}

	// draws the characters revealed so far and reveals one more per call
	public final void draw( Graphics g, int x, int y )
	{
		int dx = 0;

		for( int i = 0; i < index; i++ )
		{		
			g.setColor(colors[i] );
			g.drawChar( chars[ i ], x + dx, y, 0 );
			dx += GameCanvas.font.charWidth( chars[ i ] ) + 2;
		}
	
		// The count grows only after drawing, so the first call draws nothing.
		if( ++index >= chars.length )
		{
			index = chars.length;
			done = true;
		}
	}

	public final void finish()
	{
		index = chars.length;
		done = true;
	}
}

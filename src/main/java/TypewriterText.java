import javax.microedition.lcdui.Graphics;

public final class TypewriterText
{
	private int lineSpacing = 2;
	String title;
	int x, y, width, height, padding = 8;
	CharRun obj[];
	private String lines[];
	int index;
	private int[] colors;
	
	public TypewriterText() {}

	public TypewriterText( String title, String text, int textColor, int bgColor )
	{
		this.title = title;
		
		// Example with screen 176, cjkWidth 12 and padding 8: w = 148. It then loses (148/12)*2 =
		// 24 for the 2 pixels CharRun adds after each character, leaving 124.
		int w = GameCanvas.screenWidth - GameCanvas.cjkWidth - ( padding << 1 );
		int offsetXY = ( w / GameCanvas.cjkWidth ) << 1;
		w -= offsetXY;

		colors = Game.markerIndexes( text );
		lines = Game.wrapText( text, w );
		obj = new CharRun[ lines.length ];
		int cnt=0;

		// colors holds one entry per character across all lines, consumed in order by cnt.
		for( int i = 0; i < obj.length; i ++)
		{
			int tempColors[]=new int[lines[i].length()];
			for(int j=0;j<tempColors.length;j++)
			{	
				tempColors[j]=colors[cnt];
				cnt++;
			}
			obj[ i ] = new CharRun(this,lines[ i ],tempColors);
		}
		
		width = GameCanvas.screenWidth;
		// Two lines tall plus padding above and below, anchored to the screen bottom.
		height = lineSpacing * GameCanvas.lineHeight + ( padding << 1 );
		y = GameCanvas.screenHeight - height;
		index = 0;
	}

	public static void drawHint( Graphics g )
	{
		if(Game.dialogSprite!=null)
			Game.dialogSprite.drawSprite( g, GameCanvas.screenWidth - Game.dialogSprite.getFrameBox(10).height , GameCanvas.screenHeight - Game.dialogSprite.getFrameBox(10).width-(Game.frameCount%3), 10,Game.dialogSprite.image,5 );
	}

}

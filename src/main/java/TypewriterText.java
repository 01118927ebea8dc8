import javax.microedition.lcdui.Graphics;

public final class TypewriterText
{
	private int visibleLines = 2;
	String title;
	int x, y, width, height, padding = 8;
	CharRun lineRuns[];
	private String lines[];
	int index;
	private int[] colors;
	
	public TypewriterText() {}

	public TypewriterText( String title, String text, int textColor, int bgColor )
	{
		this.title = title;
		
		// Example with screen 176, cjkWidth 12 and padding 8: textWidth = 148. It then loses (148/12)*2 =
		// 24 for the 2 pixels CharRun adds after each character, leaving 124.
		int textWidth = GameCanvas.screenWidth - GameCanvas.cjkWidth - ( padding << 1 );
		int charGaps = ( textWidth / GameCanvas.cjkWidth ) << 1;
		textWidth -= charGaps;

		colors = Game.markerIndexes( text );
		lines = Game.wrapText( text, textWidth );
		lineRuns = new CharRun[ lines.length ];
		int colorIndex=0;

		// colors holds one entry per character across all lines, consumed in order by colorIndex.
		for( int i = 0; i < lineRuns.length; i ++)
		{
			int lineColors[]=new int[lines[i].length()];
			for(int j=0;j<lineColors.length;j++)
			{	
				lineColors[j]=colors[colorIndex];
				colorIndex++;
			}
			lineRuns[ i ] = new CharRun(this,lines[ i ],lineColors);
		}
		
		width = GameCanvas.screenWidth;
		// Two lines tall plus padding above and below, anchored to the screen bottom.
		height = visibleLines * GameCanvas.lineHeight + ( padding << 1 );
		y = GameCanvas.screenHeight - height;
		index = 0;
	}

	public static void drawHint( Graphics g )
	{
		if(Game.dialogSprite!=null)
			Game.dialogSprite.drawSprite( g, GameCanvas.screenWidth - Game.dialogSprite.getFrameBox(10).height , GameCanvas.screenHeight - Game.dialogSprite.getFrameBox(10).width-(Game.frameCount%3), 10,Game.dialogSprite.image,5 );
	}

}

public final class TextLayout
{

	private  String [] lines; 
	private int [][] lineColors; 

	private int maxWidth;
	private int totalHeight;

	public TextLayout(final String text,int width)
	{
		layout( text,width );
	}

	public final void layout( final String text,int width ) 
	{

		int colors[];
		// markerIndexes yields one value per character across all lines in order, and colorIndex walks it, so
		// it needs at least as many entries as split characters.
		colors=Game.markerIndexes(text);

		int colorIndex=0;
		
		lines=Game.wrapText(Game.stripMarkers(text),width,'|');

		lineColors =new int[lines.length][ ];

		for( int i=0;i<lines.length;i++ )
		{
			lineColors [i]=new int[lines[i].length()];
			for( int j=0;j<lines[i].length();j++ )
			{
				lineColors [ i ][ j ] =colors[colorIndex];
				colorIndex++;
			}

			if( maxWidth < Game.stringWidth( lines[ i ] ) )
				maxWidth = Game.stringWidth( lines[ i ] );

			if(lines.length>0) 
			totalHeight = ( i + 1 ) * GameCanvas.lineHeight;  
		}
		// Empty text still reserves one line of height.
		if(totalHeight<=0)
			totalHeight= GameCanvas.lineHeight; 
	}
	
}

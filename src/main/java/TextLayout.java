public final class TextLayout
{

	private  String [] lines; 
	private int [][] lineWidths; 

	private int maxWidth;
	private int totalHeight;

	public TextLayout(final String text,int width)
	{
		layout( text,width );
	}

	public final void layout( final String text,int width ) 
	{

		int tempWidth[];
		// markerIndexes yields one value per character across all lines in order, and cnt walks it, so
		// it needs at least as many entries as split characters.
		tempWidth=Game.markerIndexes(text);

		int cnt=0;
		
		lines=Game.wrapText(Game.stripMarkers(text),width,'|');

		lineWidths =new int[lines.length][ ];

		for( int i=0;i<lines.length;i++ )
		{
			lineWidths [i]=new int[lines[i].length()];
			for( int j=0;j<lines[i].length();j++ )
			{
				lineWidths [ i ][ j ] =tempWidth[cnt];
				cnt++;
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

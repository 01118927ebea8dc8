/*
 * Shows wrapped, scrollable text inside a panel, with an optional centered title and two soft-key
 * labels. The constructor wraps the text at '|' to the panel width less two CJK characters and
 * strips the color markers. paint clamps the scroll position to the rows that fit and draws them.
 * handleKey moves the scroll position and returns false on the close key.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	private boolean visible = true;
	private int scrollPos, x, y, width, height;
	byte returnState;
	private String[] items;
	private int[][] itemColors;
	
	private String title;

	String okLabel = "确定";
	private String backLabel = "返回";

	public ListMenu(String title, String text, int x, int y, int width, int h) 
	{
		this.title = title;

		items=Game.wrapText(text, width - ( GameCanvas.cjkWidth << 1 ) , '|');
		itemColors=new int[items.length][];

		for(int i=0;i<items.length;i++)
		{	
			// The colors are taken from each line before its markers are stripped.
			itemColors[i]=Game.markerIndexes(items[i]);
			items[i]=Game.stripMarkers(items[i]);	
			for(int j=0;j<Game.markupChars.length;j++)
				items[i]=Game.replaceChar(items[i],Game.markupChars[j],"");
		}
		
		this.x = x;  this.y = y;
		this.width = width;  this.height = h;
	}

	public final void paint( Graphics g ) 
	{
		int x2, y2, rows = 0;

		if( title != null ) { x2 = x + GameCanvas.cjkWidth / 2; y2 = y + GameCanvas.lineHeight; }
		
		else { x2 = x + GameCanvas.cjkWidth / 2; y2 = y; }
		
		if( visible ) { Game.drawPanel( g, x, y, width, height ); }
		
		if( title != null ){ Game.drawOutlinedText( g, title, x + ( width - Game.stringWidth( title ) ) / 2, y + 2, 0xffff00, 0 ); }
		
		// number of rows that fit above the soft key line
		for( ; rows * GameCanvas.lineHeight < height - GameCanvas.lineHeight * 3 ; rows++ );
		
		// Example: with 10 items and 4 rows that fit, scrollPos stays within 0 to 6. With fewer
		// items than rows the first clamp goes negative, and the second clamp resets it to 0.
		if( scrollPos >= items.length - rows ) { scrollPos = items.length - rows; }
		if( scrollPos <= 0 ) { scrollPos=0; }
				
		for( int i = scrollPos; i < scrollPos + rows; i++ ){
			if(i<items.length){
				g.setColor( 0xffffff );
				// Subtracting scrollPos lines puts item scrollPos on the first row at y2.
				g.drawString(items[i], x2, y2 + i * GameCanvas.lineHeight - scrollPos * GameCanvas.lineHeight,0);	
				}
		}

		g.setColor(0x29AAFF);
		
		// The fixed layout puts the back label on the left and OK on the right; other layouts swap
		// them.
		if(GameCanvas.fixedLayout)
		{
			if( backLabel != null )
				g.drawString( backLabel, x + 2, y + height - GameCanvas.fontHeight - 3, 0 );
			if( okLabel != null )
				g.drawString(okLabel, x + width - Game.stringWidth(okLabel) - 2, y + height - GameCanvas.fontHeight - 3, 0 );
		}
		else
		{
			if( okLabel != null ) { g.drawString(okLabel, x + 2, y + height - GameCanvas.fontHeight - 3, 0 );} 
			if( backLabel != null ) { g.drawString(backLabel, x + width - Game.stringWidth( backLabel ) - 2, y + height - GameCanvas.fontHeight - 3, 0 );}
		}
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) 
		{
		// Mapped code 2 or the '8' key scrolls down one line, and code 1 or '2' scrolls up. Going
		// past either end is clamped back on the next paint.
		case 2: case '8':
			scrollPos ++;
			break;
		case 1: case '2':
			scrollPos --;
			break;
		// Only code 7 returns false; every other key, handled or not, returns true.
		case 7: 
			return false;
		}
		return true;
	}
}

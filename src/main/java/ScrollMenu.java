import javax.microedition.lcdui.Graphics;

/**
 * A titled list of choices. Up and down move the selection; a confirm key hands the selection to
 * Game.onMenuSelect, and code 7 (right soft key) returns false so the caller closes the menu.
 */
public final class ScrollMenu
{
	int x, y, width, height;
	int rowHeight = GameCanvas.lineHeight;
	boolean active, showSelected;
	String[] items;
	int selectedIndex;
	/** The state restored when the menu closes. */
	byte returnState;
	ItemData attachedItem;

	private String title;
	private int visibleRows, scrollPos;

	/** visibleRows 0 shows every item. */
	public ScrollMenu( int x, int y, String title, String[] items, int visibleRows )
	{
		this.x = x;  this.y = y;
		this.title = title;  this.items = items;  this.visibleRows = visibleRows;
		width = title != null ? Game.stringWidth( title ) : 0;
		for( int i = 0; i < items.length; i++ )
			if( items[ i ] != null && Game.stringWidth( items[ i ] ) > width ) width = Game.stringWidth( items[ i ] );
		width += GameCanvas.cjkWidth << 1;
		height = panelHeight();
	}

	/** Paint measures again, since callers may change rowHeight after construction. */
	private int panelHeight()
	{
		return rows() * rowHeight + ( GameCanvas.lineHeight >> 1 ) + ( title != null ? GameCanvas.lineHeight : 0 );
	}

	private int rows()
	{
		return ( visibleRows > 0 && visibleRows < items.length ) ? visibleRows : items.length;
	}

	public final void paint( Graphics g )
	{
		int rows = rows();
		int y2 = y + GameCanvas.lineHeight / 4 + ( title != null ? GameCanvas.lineHeight : 0 );
		Game.drawPanel( g, x, y, width, panelHeight() );
		if( title != null ) { Game.drawOutlinedText( g, title, x + ( width - Game.stringWidth( title ) ) / 2, y + 2, 0xffff00, 0 ); }
		if( selectedIndex < scrollPos ) scrollPos = selectedIndex;
		if( selectedIndex >= scrollPos + rows ) scrollPos = selectedIndex - rows + 1;
		for( int i = scrollPos; i < scrollPos + rows && i < items.length; i++ )
		{
			if( items[ i ] == null ) continue;
			g.setColor( i == selectedIndex ? 0xffff00 : 0xffffff );
			g.drawString( items[ i ], x + GameCanvas.cjkWidth, y2 + ( i - scrollPos ) * rowHeight, 0 );
		}
	}

	/** Code 7 returns false; a confirm key goes to Game.onMenuSelect and still returns true. */
	public final boolean handleKey( int keyCode )
	{
		switch( keyCode )
		{
		case 2: case '8':
			if( selectedIndex < items.length - 1 ) selectedIndex++;
			break;
		case 1: case '2':
			if( selectedIndex > 0 ) selectedIndex--;
			break;
		case 5: case 6: case '5':
			GameMidlet.instance.screen.onMenuSelect( this, selectedIndex );
			break;
		case 7:
			return false;
		}
		return true;
	}
}

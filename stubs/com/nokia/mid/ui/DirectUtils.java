package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI device API: a DirectGraphics that draws the whole image with the
 * MIDP transform matching each manipulation; the caller's clip picks the region.
 */
public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image img, int x, int y, int anchor, int manipulation )
			{
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform( manipulation ), x, y, anchor );
			}
		};
	}

	static int transform( int manipulation )
	{
		switch( manipulation )
		{
		case DirectGraphics.FLIP_VERTICAL: return 1;
		case DirectGraphics.FLIP_HORIZONTAL: return 2;
		case DirectGraphics.ROTATE_180: return 3;
		case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270: return 4;
		case DirectGraphics.ROTATE_270: return 5;
		case DirectGraphics.ROTATE_90: return 6;
		case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90: return 7;
		default: return 0;
		}
	}
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI device API (not served by any registry): only the members that
 * Game.drawImageTransform calls. DirectUtils hands out an implementation that draws through the
 * MIDP Graphics it wraps.
 */
public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage( Image img, int x, int y, int anchor, int manipulation );
}

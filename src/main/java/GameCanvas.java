/*
 * Holds the input flags, one shared small system font with its metrics, and the screen size, all
 * as statics that other classes read directly. The constructor switches to full screen and snaps
 * the reported height to one of a few supported values, setting fixedLayout when it lands on one
 * of them. mapKey turns raw key codes into game codes, using the fixed layout and a per-device
 * table.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
	static boolean 
	upHeld,
	downHeld,
	leftHeld,
	rightHeld;
	
	static boolean fireHeld;

	static Random random = new Random();
	static Font font =  Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * cjkWidth is the width of one CJK character; lineHeight adds a quarter of the font height as
	 * spacing, so a font height of 12 gives 15.
	 */
	static int cjkWidth = font.stringWidth( "宽" ), fontHeight = font.getHeight(), lineHeight = fontHeight + fontHeight / 4, screenWidth, screenHeight;

	static boolean fixedLayout;

	public GameCanvas()
	{
		setFullScreenMode( true );
		screenWidth = getWidth();
		screenHeight = getHeight();

		// normalize reported heights to the layouts the game supports
		if( screenWidth == 176 && screenHeight == 144 )
			screenHeight += 64;

		if( screenHeight == 144 && screenWidth == 128 )
			screenHeight += 16;

		// Example: a reported height of 180 falls in the 161-207 range and becomes 204, which sets
		// fixedLayout; 179 becomes 205 instead.
		if( screenHeight == 179 )
			screenHeight += 26;
		else if( screenHeight > 160 && screenHeight < 208 )
			screenHeight = 204;

		if( screenHeight > 128 && screenHeight <= 150 )
			screenHeight = 149;

		if(screenHeight==127)
			screenHeight=128;

		if(screenHeight<127)
		screenHeight=116;			

		if
		(
		 screenHeight==204 || screenHeight==205 || screenHeight==149 || screenHeight==116
 		)
		{
 			fixedLayout=true;
		}
		
  
	}

	protected void paint( Graphics g ) { }

	public static int mapKey( int code)
	{
		// Negative codes are folded to positive first, so -10 and 10 both map to 7.
		code = Math.abs( code );

		if(fixedLayout)
			switch( code )
			{
				case 1: return 1;
				case 2: return 3;
				case 5: return 4;
				case 6: return 2;
			}

		switch( code )
		{
			case 10: case 21: return 7;
			case 11: case 22: return 6;
			case 20: return 5;
		}

		if( AppConfig.isDevice( "E62" ) )
		switch( code )
		{
			case 98: return KEY_NUM8;
			case 102: return KEY_NUM4;
			case 104: return KEY_NUM6;
			case 106: return KEY_POUND;
			case 109: return KEY_NUM0;
			case 110: return KEY_NUM9;
			case 114: return KEY_NUM1;
			case 116: return KEY_NUM2;
			case 117: return KEY_STAR;
			case 118: return KEY_NUM7;
			case 121: return KEY_NUM3;
		}

		return code;
	}
}

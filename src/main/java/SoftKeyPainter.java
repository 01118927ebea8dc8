/*
 * Draws an optional message at the screen's vertical middle and two soft-key labels at the bottom
 * corners, and can first clear the screen to black; clear itself draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeyPainter
{
	public static void clear( Graphics g, int bg )
	{
	}

	public static void drawSoftKeys( Graphics g, String upperText, String leftLabel, String rightLabel, boolean clearScreen )
	{
		String temp;
		// For the listed device ids, the left and right labels swap sides before drawing.
		if( AppConfig.isDevice("L6") || AppConfig.isDevice("L7") || AppConfig.isDevice("V600")
			|| AppConfig.isDevice("E398") || AppConfig.isDevice("K1") )
		{
			temp=leftLabel;leftLabel=rightLabel;rightLabel=temp;
		}
	
		if( clearScreen )
		{
			g.setColor( 0x0 );
			g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight  );
		}

		g.setColor( 0xffffff );

		if( upperText != null ) 
			g.drawString( upperText, ( GameCanvas.screenWidth - Game.stringWidth(upperText))/2 , GameCanvas.screenHeight/2, 0 );

		g.drawString( leftLabel , 5, GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 0 );
		// The right label is measured so that its end sits 5 pixels from the right edge, matching
		// the left label's 5-pixel inset.
		g.drawString( rightLabel, GameCanvas.screenWidth - Game.stringWidth(rightLabel) - 5, GameCanvas.screenHeight - GameCanvas.fontHeight -5, 0 );
	}
}

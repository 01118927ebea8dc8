/*
 * Animates the panel for the head of the shared static queue. The panel grows from the screen's
 * vertical center and, unless duration is -1, shrinks away again. Each draw call is one frame:
 * openHeight grows by height/speed while frame is below the open frame count and falls after it.
 * speed doubles each frame, up to 32. When the panel has closed, dismiss resets the animation and
 * removes the head of the queue. lines must be set while the queue holds messages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageDialog 
{
	static Vector messages = new Vector();
	private int x, y, width, height;
	int 
	openHeight, 
	maxLineWidth,
	frame, 
	speed, 
	duration;
	String[] lines;
	String title;

	public final void draw( Graphics g ){
		if( messages.size() > 0 ){
 			int openFrames = duration;
			// With duration -1 the panel opens over 40 frames and then stays open, because no
			// closing branch runs.
			if( openFrames == -1 ) openFrames = 40;
 			// After the clamp below, width always equals the screen width, so x is 0.
 			width = GameCanvas.screenWidth + 3 * GameCanvas.cjkWidth;
			height = ( lines.length + 1 ) * GameCanvas.lineHeight;
			
			if( width > GameCanvas.screenWidth )
				width = GameCanvas.screenWidth;
			
			if( height > GameCanvas.screenHeight )
				height= GameCanvas.screenHeight;

			x = ( GameCanvas.screenWidth - width ) / 2;
			y = GameCanvas.screenHeight / 2;
			
			// Closing example: speed is reset to 2 at the open frame count, so the panel loses
			// height/2, then height/4, and so on, with each step no smaller than height/32.
			if( frame < openFrames )	{ openHeight += ( height / speed ); }
			else if( duration != -1 ) { if( frame == openFrames ) { speed = 2; } openHeight -= ( height / speed ); if( frame > openFrames && openHeight <= 0 ) { dismiss(); return; } }
			
			speed <<= 1; if( speed >= 32 ) speed = 32;
			if( openHeight >= height ) openHeight = height;

			if( openHeight <= 1 ) openHeight = 1;

			int panelY = y - ( openHeight / 2 );
			// (openHeight/2)<<1 rounds the height down to an even number, so the panel stays
			// centered on y.
			Game.drawPanel( g, x, panelY, width, ( openHeight / 2 ) << 1 );
			
			int textWidth = Game.stringWidth( lines[0] ), 
			textHeight = lines.length * GameCanvas.lineHeight; 
			int drawX = x + ( width - textWidth ) / 2;
			int drawY = panelY + ( ( ( openHeight / 2 ) << 1 ) - textHeight ) / 2 - GameCanvas.fontHeight / 4;

			g.setColor(0xaaa987);		
			// The clip cuts 7 pixels off the top and bottom, so no text shows while the panel is
			// still thin.
			g.setClip(x,panelY+7,width,((openHeight/2)<<1)-14);
			for(int i=0;i<lines.length;i++)
				g.drawString(lines[i],drawX,drawY+5+(i*GameCanvas.lineHeight),0);

			frame++;
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		}
	}

	public final void dismiss()
	{
		frame=0;
		speed=2;
		openHeight=0;
		lines=null;
		title=null;
		// An empty queue sets scriptHold 0 and mode 3.
		messages.removeElementAt( 0 );
		if( messages.size() == 0 ) 
		{Game.scriptHold=0;Game.mode = 3;} 
	}	
}

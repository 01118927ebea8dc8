import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with its .act data (BinaryParser): frames built from image parts, and sequences of
 * frame ids. extentX/extentY are the map position of the sprite's feet, drawX/drawY its screen
 * position.
 */
public class SpriteAnim
{
	Image image;
	BinaryParser actionData;
	FrameSequence[] sequences;
	FrameData[] frames;

	int extentX, extentY;
	int drawX, drawY;

	/** Position in the current sequence, the sequence's length, the rewind position, the frame id shown. */
	int frameAt, frameCount, rewindFrame, currentFrame;

	private int sequence = -1;

	public SpriteAnim() {}

	public SpriteAnim( String png, String act, int mode )
	{
		load( png, act, mode );
	}

	/** Mode 0 takes the image from Game's cache, any other mode loads it anew. */
	public void load( String png, String act, int mode )
	{
		image = mode == 0 ? Game.loadImage( png ) : Game.createImage( png );
		actionData = Game.loadData( act );
		if( actionData != null )
		{
			sequences = actionData.groups;
			frames = actionData.frames;
		}
		sequence = -1;
		setSequence( 0 );
	}

	public void setSequence( int s )
	{
		if( sequences == null || s < 0 || s >= sequences.length || sequences[ s ].frameIds.length == 0 )
			return;
		if( s != sequence )
		{
			sequence = s;
			frameAt = 0;
		}
		frameCount = sequences[ s ].frameIds.length;
		currentFrame = sequences[ s ].frameIds[ frameAt < frameCount ? frameAt : frameCount - 1 ];
	}

	public void advance()
	{
		frameAt++;
		clampFrame();
		if( sequence >= 0 && frameAt < frameCount )
			currentFrame = sequences[ sequence ].frameIds[ frameAt ];
	}

	public void clampFrame()
	{
		if( frameAt >= frameCount )
			frameAt = rewindFrame < frameCount - 1 ? rewindFrame : frameCount - 1;
		if( frameAt < 0 )
			frameAt = 0;
	}

	public int frameIdAt( int seq, int index )
	{
		return sequences[ seq ].frameIds[ index ];
	}

	public int sequenceLength( int s )
	{
		return sequences[ s ].frameIds.length;
	}

	public Rect getFrameBox( int id )
	{
		return frames == null || id < 0 || id >= frames.length ? null : frames[ id ].bounds;
	}

	public Rect getCurrentBox()
	{
		return getFrameBox( currentFrame );
	}

	public void drawCurrent( Graphics g, int x, int y )
	{
		drawSprite( g, x, y, currentFrame, image, 0 );
	}

	/**
	 * Draws each part {rect, dx, dy, transform} of the frame at (x, y). Transform 2 mirrors the
	 * frame, 5 turns it; each part's own transform is combined with it.
	 */
	public void drawSprite( Graphics g, int x, int y, int frame, Image img, int trans )
	{
		if( img == null || frames == null || frame < 0 || frame >= frames.length )
			return;
		int[][] parts = frames[ frame ].parts;
		for( int i = 0; i < parts.length; i++ )
		{
			Rect r = actionData.clips[ parts[ i ][ 0 ] ];
			int dx = parts[ i ][ 1 ], dy = parts[ i ][ 2 ], t = parts[ i ][ 3 ];
			int w = t < 4 ? r.width : r.height, h = t < 4 ? r.height : r.width;
			if( trans == 2 )
			{
				dx = -dx - w;
				t = MIRROR[ t & 7 ];
			}
			else if( trans == 5 )
			{
				int d = dx;
				dx = -dy - h;
				dy = d;
				t = TURN[ t & 7 ];
			}
			Game.drawImageRotated( g, img, r.x, r.y, r.width, r.height, x + dx, y + dy, t, false );
		}
	}

	private static final int[] MIRROR = { 2, 3, 0, 1, 5, 4, 7, 6 };
	private static final int[] TURN = { 5, 4, 7, 6, 2, 3, 0, 1 };
}

/**
 * Decodes a byte array of big-endian 16-bit values into three tables in a fixed order: clip
 * rectangles, then frames with bounds, hit box and parts, then frame sequences that list frame
 * ids. Each block starts with its own count. The constructor runs parse at once, and every read
 * advances one shared cursor, so the blocks must appear in exactly this order. A part count is
 * read before its frame's bounds and held until the parts array is sized.
 */
public final class BinaryParser
{
	Rect[] clips;
	FrameData[] frames;
	FrameSequence[] groups;

	byte[] data;
	private int cursor;

	public BinaryParser( byte[] data )
	{
		this.data = data;
		parse();
	}

	private void parse()
	{
		// content
		{
			short rectCount = readShort();
			clips = new Rect[ rectCount ];

			for( int i = 0; i < rectCount; i ++ )
			{
				clips[ i ] = new Rect();
				clips[ i ].x      = readShort();
				clips[ i ].y      = readShort();
				clips[ i ].width  = readShort();
				clips[ i ].height = readShort();
			}
		}

		short frameCount = readShort();
		frames = new FrameData[ frameCount ];

		for( int i = 0; i < frameCount; i ++ )
		{
			short partCount = readShort();
				
			frames[ i ] = new FrameData();
				frames[ i ].bounds.x       = readShort();
				frames[ i ].bounds.y       = readShort();
				frames[ i ].bounds.width   = readShort();
				frames[ i ].bounds.height  = readShort();

				frames[ i ].hitBox.x       = readShort();
				frames[ i ].hitBox.y       = readShort();
				frames[ i ].hitBox.width   = readShort();
				frames[ i ].hitBox.height  = readShort();
				
				frames[i].parts = new int[partCount][];

				for( int j=0;j<partCount;j++ )
				{
					frames[i].parts[j]=new int[4];					
					frames[i].parts[j][0]=readShort();
					frames[i].parts[j][1]=readShort();
					frames[i].parts[j][2]=readShort();
					frames[i].parts[j][3]=readShort();
					
				}
			
				
		}

		short groupCount = readShort();

		groups = new FrameSequence[ groupCount ];

		for( int i = 0; i < groupCount; i ++ )
		{
			FrameSequence seq = groups[ i ] = new FrameSequence();
			seq.frameIds = new int[ readShort() ];

			for( int j = 0;j < seq.frameIds.length; j ++ )
				seq.frameIds[j] = readShort();
		}
	}

	// big-endian 16-bit value
	 private short readShort()
	{
		// Bytes are joined high byte first, so 0x01,0x02 gives 258; the short cast turns 0xFF,0xFF
		// (65535) into -1.
		int v = ( ( ( ( data[ cursor ] & 0xFF ) << 8 ) |  ( data[ cursor + 1 ] & 0xFF ) ) ) ;

		cursor += 2;
		
		return ( short ) v;
	}
}

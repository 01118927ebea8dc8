public final class DataTable{
	private byte[] raw; 
	public String[][] 
	table;
	private int fieldSize;
	int columns;
	private int rowBytes; 
	private int fieldCount;
	
	private byte[] columnSizes; 
	private int dataOffset;
	private int rowCount; 

	public DataTable(String filename){
		
		// Layout: short total count, short column count, byte field count, one size byte per field,
		// the fixed-size rows, two skipped bytes, then UTF-8 text ('^' separates an optional tail)

		raw=Game.readResource("/data"+filename);
		
		fieldSize = (raw[0] << 8) |( raw[1]&0xFF ) ;
                columns = (raw[2] << 8) | ( raw[3]&0xFF );
		fieldCount = raw[4];
		columnSizes = new byte[fieldCount];
		// Fixed-size records start after the 5-byte header and one size byte per field.
		dataOffset = 5 + fieldCount;
		int offset2;

		for ( int i = 0; i < columnSizes.length; i++ ) 
		{
			columnSizes[i] = raw[i + 5]; 
			rowBytes += columnSizes[i];
		}

		// Example: a total of 7 with 5 binary fields leaves 2 text rows.
		rowCount = fieldSize - fieldCount;
			// Here columns counts records, so record i's texts are table[field][i].
			offset2 = 5 + fieldCount + columns*rowBytes+2;

		// With no text after the records, table stays null. Then getString returns null and
		// indexOf2 returns -1.
		if(raw.length-offset2>0)
		try
		{
			int j;
			String str1;
			String str2;
			String strTemp=new String(raw,offset2,raw.length-offset2,"UTF-8");
			j=strTemp.indexOf("^");

			// A '^' at position 0 counts as absent, so the whole text, '^' included, becomes str1.
			if(j>0)
				str1=strTemp.substring(0,j);
			else
				str1=strTemp.substring(0,strTemp.length());

			if(j>0){
				str2=strTemp.substring(j+1,strTemp.length());
				Game.wrapText(str2,9999,';');
			}
   
			table=new String[rowCount][columns];
			
			// Only 1 to 4 text rows are filled. Other counts leave every entry null.
			switch(rowCount)
			{
			case 1:
				Game.fillColumns(str1,table[0],null,null,null,';');

				break;
			case 2:
				Game.fillColumns(str1,table[0],table[1],null,null,';');

				break;
			case 3:
				Game.fillColumns(str1,table[0],table[1],table[2],null,';');

				break;
			case 4:
				Game.fillColumns(str1,table[0],table[1],table[2],table[3],';');

				break;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
  	/**
  	 * Returns the record (column) index of the first match in any text row, not the row.
  	 */
  	public final int indexOf2(String value)
	{ 
		if(table==null)return -1;
		for ( int i = 0; i < table.length; i++) 
		{
	     		for ( int j = 0; j < table[i].length; j++)
				if ( value.equals(table[i][j]) ) 
					return j;
		}
		return -1; 
	}

	public final String getString(int row, int position){
		if(table==null)return null;
		if(row>=0&&position>=0&&row<table.length&&position<table[row].length)
		return table[row][position];
		else return null;
	}
	
	public final int getInt(int row , int position){
		// Offset is the sum of the sizes of the fields before position. Example: sizes {2,1,4} at
		// position 2 give 3, and record 10 with rowBytes 7 reads at 73 + dataOffset.
		int offset=0,i,offset2=0;
		for(i=0;i<columnSizes.length;i++) {
            if (i==position) {
                offset2=offset;
                break;
            }
            offset+=columnSizes[i];
        }
		offset=offset2;

		int temp=row *rowBytes + offset + dataOffset;
		int result = 0;

		// Sizes 1 and 2 are sign-extended, 4 is a full int, and any other size yields 0.
		switch ( columnSizes[position] ) 
		{
			case 2: 
				result = ( raw[temp] << 8 ) | ( raw[temp+1] & 0xFF );
				break;
			case 1: 
				result = (int) raw[temp];
				break;
			case 4: 
				result =  (raw[temp]&0xFF)<<24 | (raw[temp + 1]&0xFF)<<16 |( raw[temp + 2]&0xFF )<<8 | raw[temp + 3]&0xFF;
				break;
		}
		return result;
		
	}
}

public final class DataTable{
	private byte[] raw; 
	public String[][] 
	table;
	private int totalRows;
	int recordCount;
	private int rowBytes; 
	private int fieldCount;
	
	private byte[] fieldSizes; 
	private int dataOffset;
	private int textRows; 

	public DataTable(String filename){
		
		// Layout: short total count, short column count, byte field count, one size byte per field,
		// the fixed-size rows, two skipped bytes, then UTF-8 text ('^' separates an optional tail)

		raw=Game.readResource("/data"+filename);
		
		totalRows = (raw[0] << 8) |( raw[1]&0xFF ) ;
                recordCount = (raw[2] << 8) | ( raw[3]&0xFF );
		fieldCount = raw[4];
		fieldSizes = new byte[fieldCount];
		// Fixed-size records start after the 5-byte header and one size byte per field.
		dataOffset = 5 + fieldCount;
		int textOffset;

		for ( int i = 0; i < fieldSizes.length; i++ ) 
		{
			fieldSizes[i] = raw[i + 5]; 
			rowBytes += fieldSizes[i];
		}

		// Example: a total of 7 with 5 binary fields leaves 2 text rows.
		textRows = totalRows - fieldCount;
			// Record i's texts are table[field][i].
			textOffset = 5 + fieldCount + recordCount*rowBytes+2;

		// With no text after the records, table stays null. Then getString returns null and
		// indexOf2 returns -1.
		if(raw.length-textOffset>0)
		try
		{
			int caret;
			String rowsText;
			String tailText;
			String allText=new String(raw,textOffset,raw.length-textOffset,"UTF-8");
			caret=allText.indexOf("^");

			// A '^' at position 0 counts as absent, so the whole text, '^' included, becomes rowsText.
			if(caret>0)
				rowsText=allText.substring(0,caret);
			else
				rowsText=allText;

			if(caret>0){
				tailText=allText.substring(caret+1,allText.length());
				Game.wrapText(tailText,9999,';');
			}
   
			table=new String[textRows][recordCount];
			
			// Only 1 to 4 text rows are filled. Other counts leave every entry null.
			switch(textRows)
			{
			case 1:
				Game.fillColumns(rowsText,table[0],null,null,null,';');

				break;
			case 2:
				Game.fillColumns(rowsText,table[0],table[1],null,null,';');

				break;
			case 3:
				Game.fillColumns(rowsText,table[0],table[1],table[2],null,';');

				break;
			case 4:
				Game.fillColumns(rowsText,table[0],table[1],table[2],table[3],';');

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

	public final String getString(int row, int record){
		if(table==null)return null;
		if(row>=0&&record>=0&&row<table.length&&record<table[row].length)
		return table[row][record];
		else return null;
	}
	
	public final int getInt(int recordIndex , int field){
		// Offset is the sum of the sizes of the fields before field. Example: sizes {2,1,4} at
		// field 2 give 3, and record 10 with rowBytes 7 reads at 73 + dataOffset.
		int offset=0,i,fieldOffset=0;
		for(i=0;i<fieldSizes.length;i++) {
            if (i==field) {
                fieldOffset=offset;
                break;
            }
            offset+=fieldSizes[i];
        }
		offset=fieldOffset;

		int pos=recordIndex *rowBytes + offset + dataOffset;
		int result = 0;

		// Sizes 1 and 2 are sign-extended, 4 is a full int, and any other size yields 0.
		switch ( fieldSizes[field] ) 
		{
			case 2: 
				result = ( raw[pos] << 8 ) | ( raw[pos+1] & 0xFF );
				break;
			case 1: 
				result = raw[pos];
				break;
			case 4: 
				result =  (raw[pos]&0xFF)<<24 | (raw[pos + 1]&0xFF)<<16 |( raw[pos + 2]&0xFF )<<8 | raw[pos + 3]&0xFF;
				break;
		}
		return result;
		
	}
}

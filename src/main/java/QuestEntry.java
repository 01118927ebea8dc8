/*
 * Holds quest definitions from a shared static table and tracks up to four active quests. Each
 * active quest is stored in the vector as a one-element array holding its id. A quest's state and
 * progress live in game variables named "M" plus the id, read and written through Game. loadTable
 * must run before any entry is built or any names are read.
 */
import java.util.Vector;

public final class QuestEntry
{
	static DataTable table;
	
	private int id, target, count;
	static Vector active = new Vector();
	String name;
	private String description;

	public QuestEntry(int i)
	{
		id = i;
		target = table.getInt(i,2);
		count = table.getInt(i, 3 );
		name = table.getString( 0,i);
		description = table.getString( 1, i);
		
	}

	public final String describe()
	{
		String s = "";
		// target is a record index into the monster table, read from field 2 of this quest.
		String targetName = Monster.monsterTable.getString(0, target);

		s += "\u76ee\u6807:{ " + targetName + "}|";
		s += "\u6570\u91cf:{ " + count + "}|";
		s += description + "|";

		s += "{2\u8fdb\u5ea6:" + loadProgress(id) + "/" + count+ "}";
		
		return s;
		
	}

	public static void loadTable(String name)
	{
		table = new DataTable(name);
	}
	
	public static String[] getActiveNames(){
		String[] s = new String[active.size()];
		for(int i = 0; i < active.size(); i++ ){
			int[] entry = (int[])active.elementAt(i);
			s[i] = table.getString(0, entry[0]) ;
		}
		return s;
	}

	public static void startTask(int id)
	{
		// A fifth start is ignored: no variable is set and nothing is added.
		if(active.size()<4){
			Game.setVariable("M"+id, 1);
			active.addElement(new int[]{id});
		}
	}

	public static void finishTask(int id)
	{
		int[] quest;
		for(int i=0;i<active.size();i++)
		{
			quest = (int[])active.elementAt(i);
			if( quest[0] == id)
			{
				// If field 6 is 2, the stored state goes back to 0; any other value stores 3.
				if(table.getInt(id,6)==2)
				{
					Game.setVariable("M"+id,0);	
				}
				else
				{
					Game.setVariable("M"+id,3);					
				}
				// The i-- keeps the scan on the element that shifted into slot i, so duplicate ids
				// are all removed.
				active.removeElementAt(i--);
			}
		}
	}
	public static int loadState(int id){
		return Game.getVariable("M"+id);
	}
	public static int loadProgress(int id){
		return Game.getVariableProgress("M"+id);
	}
	public static void saveState(int id,int state){
		Game.setVariable("M"+id,state);
	}
	public static void saveProgress(int id,int amount){
		// Sets the stored progress; callers pass the already-incremented value.
		Game.setVariableProgress("M"+id,amount);
	}
}

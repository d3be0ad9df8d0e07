/*
 * Orders folders before files, then each group by name with String.compareTo, which is
 * case-sensitive.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>
{
	public int compare(File f1, File f2) 
	{
		if (f1.isDirectory())
		{
			if (!f2.isDirectory())
				return -1;
		}
		else if (f2.isDirectory())
			return 1;
		
		return f1.getName().compareTo(f2.getName());
	}
}

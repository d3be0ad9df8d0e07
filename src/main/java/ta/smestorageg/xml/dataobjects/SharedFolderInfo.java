/*
 * Adds an mBranches array of CloudFileInfo entries; the constructor leaves it null for callers to
 * set.
 */
package ta.smestorageg.xml.dataobjects;

public class SharedFolderInfo extends SharedFileInfo
{
	public CloudFileInfo[] mBranches;
	
	public SharedFolderInfo(XmlData xml_data) 
	{
		super(xml_data);
	}
}

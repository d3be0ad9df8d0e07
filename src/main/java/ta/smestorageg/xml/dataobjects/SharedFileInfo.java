/*
 * Passes its tag data straight to the CloudFileInfo constructor and adds no fields of its own.
 */
package ta.smestorageg.xml.dataobjects;

public class SharedFileInfo extends CloudFileInfo
{
	public SharedFileInfo(XmlData xml_data) 
	{
		super(xml_data);
	}

}

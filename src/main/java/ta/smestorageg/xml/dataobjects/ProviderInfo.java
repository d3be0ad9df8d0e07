/*
 * Reads a provider's ids and name from the tag map it shares with the XmlData passed in. It also
 * keeps a default flag that lives only in this object, not in the map. The flag starts false.
 */
package ta.smestorageg.xml.dataobjects;

public class ProviderInfo extends XmlData
{
	boolean mIsDefault;
	public ProviderInfo(XmlData xml_data) {
		mData = xml_data.mData;
		mIsDefault = false;
	}

	public String getID()
	{
		return getValue("pi_id");
	}
	
	public String getPRID()
	{
		return getValue("pr_id");
	}
	
	public String getName()
	{
		return getValue("pr_name");
	}
	@Override
	public String toString() 
	{
		return getName();
	}
	/**
	 * Each instance holds its own flag; setting one does not clear it on any other.
	 */
	public void setDefault()
	{
		mIsDefault = true;
	}
	public void unsetDefault()
	{
		mIsDefault = false;
	}
	public boolean isDefault()
	{
		return mIsDefault;
	}
}

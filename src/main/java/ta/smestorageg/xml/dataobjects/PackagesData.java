/*
 * Reads a package's id, name, description and price from the tag map it takes over from the
 * XmlData passed in; toString shows the name.
 */
package ta.smestorageg.xml.dataobjects;

public class PackagesData extends XmlData
{
	/**
	 * Shares the source's map by reference, so tag changes made through either object show in
	 * both.
	 */
	public PackagesData(XmlData xml_data) {
		mData = xml_data.mData;
	}

	public int getID()
	{
		return getIntValue("pa_id");
	}
	
	public String getName()
	{
		return getValue("pa_name");
	}
	@Override
	public String toString() 
	{
		return getName();
	}
	
	/**
	 * Description and price return an empty string for an absent tag, unlike getID and getName.
	 */
	public String getDescrition()
	{
		return getValueSafe("pa_description");
	}
	
	public String getPrice()
	{
		return getValueSafe("pa_price");
	}
	
}

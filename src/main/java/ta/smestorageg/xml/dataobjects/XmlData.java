/*
 * Stores tag names mapped to string values and offers typed reads over them. Subclasses in this
 * package take over another instance's map and add named getters. Reads differ on a missing tag:
 * getValue and getIntValue throw, while getValueSafe returns an empty string.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.HashMap;
import java.util.Iterator;

public class XmlData 
{
	HashMap<String, String> mData;
	
	public XmlData()
	{
		mData = new HashMap<String, String>();
	}

	public boolean isEmpty()
	{
		return mData.isEmpty();
	}
	public int getElementsCount()
	{
		return mData.size();
	}

	public void addTag(String tag_name, String value)
	{
		// A null value removes the tag instead of storing it.
		if(value != null)
			mData.put(tag_name, value);
		else
			mData.remove(tag_name);
	}
	
	/**
	 * The third argument is ignored, and null is stored as given, unlike the two-argument
	 * overload.
	 */
	public void addTag(String tag_name, String value, int tratValueAs)
	{
		mData.put(tag_name, value);
	}
	
	public int getIntValue(String tag)
	{
		// Throws NullPointerException for an absent tag and NumberFormatException for non-numeric
		// text.
		return Integer.parseInt(mData.get(tag).toString());
	}
	
	public String getValue(String tag)
	{
		return mData.get(tag).toString();
	}
	
	public String getValueSafe(String tag)
	{
		String res = "";
		try
		{
			// A missing tag, or one stored as null, throws here and leaves res as the empty
			// string.
			res = mData.get(tag).toString();
		}
		catch(Exception ex)
		{
			//no data
		}
		return res;
	}
	
	public Iterator<String> getTags()
	{
		return mData.keySet().iterator();
	} 
	@Override
	public String toString() 
	{
		// Writes each entry as "tag:value" on its own line, in the HashMap's unspecified order.
		StringBuilder res = new StringBuilder();
		String val, tag;
		Iterator<String> keys = mData.keySet().iterator();
		while(keys.hasNext())
		{
			tag = keys.next();
			val = mData.get(tag);
			res.append(tag);
			res.append(":");
			res.append(val);
			res.append("\n");
		}
		return res.toString();
	}
	public boolean getBoolValue(String tag) 
	{
		// Only an exact lowercase "y" is true; an absent tag gives false.
		return "y".equals(getValueSafe(tag));
	}
}

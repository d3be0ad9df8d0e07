/*
 * Wraps an XmlData record of organisation sharing settings and reads typed values from it. The
 * three expiry getters split the forceshareexpiretime value on colons and each parses one field by
 * position, so "2:5:30" gives 2, 5 and 30. isExpValueSet combines all three.
 */
package ta.smestorageg.xml.dataobjects;

public class OrgSharingOptions
{
	XmlData mData;
	
	public OrgSharingOptions(XmlData data)
	{
		mData = data;
	}
	
	public boolean isPassRequireToShare()
	{
		return mData.getBoolValue("pwdrequireforshare");
	}
	
	public int getExpDays()
	{
		int res = 0;
		// A missing tag, too few fields or a non-numeric field throws, and the catch leaves the
		// result at 0.
		try
		{
			res = Integer.parseInt(mData.getValue("forceshareexpiretime").split(":")[0]);			
		}
		catch(Exception ex)
		{
			//no date value exist;
		}
		return res;
	}
	public int getExpHours()
	{
		int res = 0;
		try
		{
			res = Integer.parseInt(mData.getValue("forceshareexpiretime").split(":")[1]);			
		}
		catch(Exception ex)
		{
			//no date value exist;
		}
		return res;
	}

	public int getExpMins()
	{
		int res = 0;
		try
		{
			res = Integer.parseInt(mData.getValue("forceshareexpiretime").split(":")[2]);			
		}
		catch(Exception ex)
		{
			//no date value exist;
		}
		return res;
	}
	
	public boolean isExpValueSet()
	{
		// A value such as "0:0:0" or an unparseable one counts as not set, because the three
		// fields must sum above zero.
		return mData.getValueSafe("forceshareexpiretime")!=null && 
				(getExpDays() + getExpHours() + getExpMins()) > 0; 
	}

}

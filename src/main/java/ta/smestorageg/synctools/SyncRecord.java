/*
 * A file's sync state: its name and its last synced local and remote modification times, stored as
 * three newline-separated fields.
 */
package ta.smestorageg.synctools;

import ta.smestorageg.forms.StringUtils;

public class SyncRecord
{
	public String mName;
	public long mLocalDTS;
	public long mRemoteDTS;
	
	public SyncRecord() {}
	
	public SyncRecord(String name, long local_dts, long remote_dts)
	{
		mName = name;
		mLocalDTS = local_dts;
		mRemoteDTS = remote_dts;
	}
	
	/**
	 * Missing trailing fields keep their defaults, a null name or a 0 time. A non-numeric time
	 * throws NumberFormatException.
	 */
	public static SyncRecord fromDataString(String line)
	{
		SyncRecord res = new SyncRecord();
		int i = 0;
		String[] parts = StringUtils.getStrings(line, '\n');
		if (parts.length > i)
			res.mName = parts[i ++];
		if (parts.length > i)
			res.mLocalDTS = Long.parseLong(parts[i ++]);
		if (parts.length > i)
			res.mRemoteDTS = Long.parseLong(parts[i ++]);
				
		return res;
	}
	
	public String toDataString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(mName);
		buf.append('\n');
		buf.append(mLocalDTS);
		buf.append('\n');
		buf.append(mRemoteDTS);
		return buf.toString();
	}
}

/*
 * Holds one synced folder's local path, remote id, last sync time and last sync result, and
 * converts it to and from four newline-separated fields. The local path is the first line, which
 * the migrator uses as the record key.
 */
package ta.smestorageg.synctools;

import ta.smestorageg.forms.StringUtils;

public class SyncFolderData 
{
	public String	mLocalPath;
	public String	mRemoteID;
	public long		mLastSyncDTS;
	public int mLastSyncRes;
	
	static final public int LAST_SYNC_NONE = 0;
	static final public int LAST_SYNC_ERROR = 1;
	static final public int LAST_SYNC_OK = 2;
	
	private SyncFolderData() {}
	
	public SyncFolderData(String path, String rem_id)
	{
		mLocalPath = path; mRemoteID = rem_id;
	}
	
	public String toDataString()
	{
		return mLocalPath + "\n" + mRemoteID + "\n" + mLastSyncDTS 
		                  + "\n" + mLastSyncRes;
	}

	public static SyncFolderData fromDataString(String line)
	{
		SyncFolderData res = new SyncFolderData();
		String[] toks = StringUtils.getStrings(line, '\n');
		int curItem = 0;
		// Fields are filled in order only while tokens remain, so missing trailing fields keep
		// null or 0, and 0 equals LAST_SYNC_NONE; a non-numeric time or result throws
		// NumberFormatException.
		if (toks.length > curItem)
			res.mLocalPath = toks[curItem++];
		if (toks.length > curItem)
			res.mRemoteID = toks[curItem++];
		if (toks.length > curItem)
			res.mLastSyncDTS = Long.parseLong(toks[curItem++]);
		if (toks.length > curItem)
			res.mLastSyncRes = Integer.parseInt(toks[curItem++]);
		return res;
	}
}

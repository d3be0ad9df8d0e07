/*
 * Stores and parses one synced-folder entry from the old folder journal. It holds a local path, a
 * remote ID, the last sync time and the last sync result. toString writes the same delimited
 * format that fromString reads, so entries round-trip. getOldSyncedFolders turns each journal
 * record into one entry, in journal order.
 */
package ta.smestorageg.syncsex;

import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

public class OldSyncFolderData
{
    public String 	mLocalPath; 
    public String 	mRemoteID;
    public int 		mLastSyncResult;
    public long 	mLastSyncDTS;
    
    private OldSyncFolderData()
    {
    }
    
    public OldSyncFolderData(String local, String remote_id)
    {
        mLocalPath 	= local;
        mRemoteID 	= remote_id;
    }
    
    @Override
    public String toString()
    {
    	return mLocalPath + (char)0x0D + mRemoteID + (char)0x09 + mLastSyncDTS + (char)0x08 + mLastSyncResult;
    }

    public boolean equalsByLocal(OldSyncFolderData folder)
    {
    	return folder.mLocalPath.equals(mLocalPath);
    }

    public boolean equalsByRemote(OldSyncFolderData folder)
    {
    	return folder.mRemoteID.equals(mRemoteID);
    }
    
    /**
     * This is an overload, not an override of Object.equals, so it runs only when the argument's
     * static type is this class. It matches only when both the path and the remote ID are equal.
     */
    public boolean equals(OldSyncFolderData folder)
    {
    	return equalsByLocal(folder) && equalsByRemote(folder);
    }
    
    public static OldSyncFolderData fromString(String data)
    {
        OldSyncFolderData res = new OldSyncFolderData();

        // Record format: Local Path + '\r' + Remote ID + '\t' + last sync DTS + '\b' + last sync result
        
        int index 	= data.indexOf(0x0D); 
        int index2 	= data.indexOf(0x09);
        int index3 	= data.indexOf(0x08);
        
        res.mLocalPath 	= data.substring(0, index);
        // With no tab, everything after '\r' is the remote ID, and the time and result stay 0.
        if( index2 !=  -1)
        {
	        // For "/sdcard/x\r42\t1000\b1" this gives remote 42, then time 1000 and result 1.
	        res.mRemoteID 	= data.substring(index + 1, index2);
	        
	        // A malformed number leaves the time and result at their defaults or partly set, and
	        // parsing never fails here.
	        try
	        {
	        	if( index3 !=  -1)
	        	{
			        res.mLastSyncDTS 		= Long.parseLong(data.substring(index2 + 1, index3));
			        res.mLastSyncResult 	= Integer.parseInt(data.substring(index3 + 1));
	        	}
	        	else
	        	{
			        res.mLastSyncDTS 		= Long.parseLong(data.substring(index2 + 1));
	        	}
	        }
	        catch(Exception ex)
	        {
	        	
	        }
        }
        else
        {
        	res.mRemoteID = data.substring(index + 1);
        }
        
        return res;
    }
    
	 @SuppressWarnings("rawtypes")
	public static OldSyncFolderData[] getOldSyncedFolders(String base_folder_path) throws Exception 
	 {
		 Vector records = FileJournal.getFileRecords(base_folder_path, SyncManager.OLD_DIRS_FILE_NAME);
		 
		 // The array length equals the number of records, and each slot is filled in order.
		 OldSyncFolderData[] res = new OldSyncFolderData[records.size()];
		 
		 for(int i = 0; i < res.length; i++)
		 {
			String curRec = records.elementAt(i).toString();
			res[i] = OldSyncFolderData.fromString(curRec);
		 }
		 
		 return res;
	 }
}

/*
 * Reads per-file sync timestamps from the old sync journal into a table keyed by file name. Each
 * journal record holds a name, a local timestamp and a remote timestamp separated by carriage
 * returns.
 */
package ta.smestorageg.syncsex;

import java.util.Hashtable;
import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

public class FileLogData
{
    public String 	mName;
    public long 	mLocalDTS;
    public long 	mRemoteDTS;
    
    /**
     * A record such as "a.txt\r100\r200" gives name a.txt, local 100 and remote 200; a record
     * lacking either '\r' makes substring throw.
     */
    FileLogData(String rec_in)
    {
    	String rec = rec_in;
    	
    	int index = rec.indexOf(0x0D); 
        
        mName  			= rec.substring(0, index);
        
        rec = rec.substring(index + 1);

        index = rec.indexOf(0x0D);
        
        mLocalDTS 	= Long.parseLong(rec.substring(0, index));
        mRemoteDTS 	= Long.parseLong(rec.substring(index + 1));
    }
    
    FileLogData(String name, long local_time, long remote_time)
    {
    	mName 		= name;
    	mLocalDTS 	= local_time;
    	mRemoteDTS 	= remote_time;
    }
    
	 @SuppressWarnings("rawtypes")
	public static Hashtable<String, FileLogData> getLocalState(String localPth) throws Exception 
	 {
		 Hashtable<String, FileLogData> res = new Hashtable<String, FileLogData>();
		 
		 Vector recs = FileJournal.getFileRecords(localPth, SyncManager.OLD_SYNC_FILE_NAME);
		 
		 for(int i = 0; i < recs.size(); i++)
		 {
			 FileLogData curData = new FileLogData(recs.elementAt(i).toString());
			 // Records with the same name overwrite earlier ones, so the last one wins.
			 res.put(curData.mName, curData);
		 }
		 
		 return res;

	 }
}

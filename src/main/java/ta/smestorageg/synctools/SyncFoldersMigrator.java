/*
 * Converts sync data from the old file layout to the current one. doMigrate runs only when the old
 * folder list exists under the base folder. For each old folder it first converts that folder's
 * sync file tree, then stores a SyncFolderData record keyed by its local path in the new folder
 * list, and it deletes the old list last. Any Exception is caught and ignored, so a failure before
 * that delete leaves the old list in place and the next call migrates again. addRecord replaces
 * records by key, so a rerun does not duplicate folders.
 */
package ta.smestorageg.synctools;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ta.smestorageg.syncsex.FileLogData;
import ta.smestorageg.syncsex.OldSyncFolderData;

public class SyncFoldersMigrator 
{
	public static void doMigrate(String base_folder_path)
	{
		try
		{
			File old_sync_flg = new File(base_folder_path, SyncManager.OLD_DIRS_FILE_NAME);
			if (old_sync_flg.exists())
			{
				OldSyncFolderData old_folders[] = OldSyncFolderData.getOldSyncedFolders(base_folder_path);
				for (int i=0; i < old_folders.length; i++)
				{
					doMigrateSyncFile(old_folders[i].mLocalPath);
					
					SyncFolderData cur_folder = new SyncFolderData(old_folders[i].mLocalPath, old_folders[i].mRemoteID);
					cur_folder.mLastSyncDTS = old_folders[i].mLastSyncDTS;
					// The old result is not carried over; every migrated folder starts as
					// LAST_SYNC_NONE.
					cur_folder.mLastSyncRes = SyncFolderData.LAST_SYNC_NONE;
					
					File rec_file = new File(base_folder_path, SyncManager.DIRS_FILE_NAME);
					DotSyncDB.addRecord(rec_file, cur_folder.toDataString(), cur_folder.mLocalPath);
				}	
				
				old_sync_flg.delete();
			}
		}catch (Exception e) {}	
	}
	
	static void doMigrateSyncFile(String folder)
	{
		try
		{
			File old_file = new File(folder, SyncManager.OLD_SYNC_FILE_NAME);
			if (old_file.exists())
			{
				Hashtable<String, FileLogData> old_recs = FileLogData.getLocalState(folder);
				Vector<SyncRecord> new_recs = new Vector<SyncRecord>();
				
				Enumeration<FileLogData> old_recs_enum = old_recs.elements();
				while (old_recs_enum.hasMoreElements())
				{
					try
					{
						// A record that fails to convert is skipped, and the rest still migrate.
						FileLogData old_rec = old_recs_enum.nextElement();						
						SyncRecord cur_rec = new SyncRecord(old_rec.mName, 
															old_rec.mLocalDTS, 
															old_rec.mRemoteDTS);
						new_recs.add(cur_rec);
					}
					catch (Exception ex) {}
				}
				
				File new_recs_file = new File(folder, SyncManager.SYNC_FILE_NAME); 
				// Records are written in the Hashtable's enumeration order.
				DotSyncDB.createSyncFile(new_recs_file, new_recs);
				old_file.delete();
				
				// Subfolders are visited only below a folder that had an old sync file, so each
				// branch of the walk stops at the first folder without one.
				File[] files = new File(folder).listFiles();
				for (int i=0; i < files.length; i++)
				{
					if (files[i].isDirectory())
						doMigrateSyncFile(files[i].getAbsolutePath());
				}
			}
		}catch (Exception e) {}
	}
}

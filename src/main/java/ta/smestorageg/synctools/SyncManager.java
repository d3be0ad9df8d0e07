/*
 * Keeps local folders and cloud folders in step. Small dot files hold the state: a registry of
 * synced folders in the base folder, per-folder records of each file's local and remote
 * modification times, a per-folder list of names to delete remotely, and a lock marker.
 * syncFolders locks the folder and keeps the device awake. It then runs a device-to-cloud pass
 * that uploads, downloads or deletes by comparing times with the stored record, and a
 * cloud-to-device pass that fetches files missing locally. It records the result and releases both
 * locks before reporting failures. syncPicturesFolder is an upload-only variant, and the
 * MediaStore helpers find folders that hold images.
 */
package ta.smestorageg.synctools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.PicUploadListener;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;

public class SyncManager
{
	/**
	 * All these names start with a dot, so the sync passes, which skip dot-prefixed names, never
	 * upload them as user files.
	 */
	final static String SYNC_FILE_NAME = ".sync_ten";
	final static String SYNC_DEL_FILE_NAME = ".syncs_deletes_ten";
	final static String DIRS_FILE_NAME = ".sync_dirs_ten";
	final static String LOCKS_FILE_NAME = ".sync_locs_ten";
	
	public final static String OLD_DIRS_FILE_NAME = ".sync_dirs9";
	public final static String OLD_SYNC_FILE_NAME = ".syncs9";
	
	/**
	 * getFileState only returns MISSING, LOCAL_UPDATED, REMOTE_UPDATED, SYNCED or REMOTE_DELETED;
	 * syncDev2Cloud treats any other value as nothing to do.
	 */
	final static int STATE_MISSING = 1;
	final static int STATE_LOCAL_UPDATED = 2;
	final static int STATE_REMOTE_UPDATED = 3;
	final static int STATE_CONFLICT = 4;
	final static int STATE_IGNORED = 5;
	final static int STATE_SKIPPED = 6;
	final static int STATE_SYNCED = 7;
	final static int STATE_REMOTE_DELETED = 8;
	final static int STATE_LOCAL_DELETED = 9;
	
	/**
	 * The marker file makes a second sync of the same folder fail here, before any transfer
	 * starts; it is removed by unlockFlder or clearLocks.
	 */
	private static void lockFolder(String full_path) throws IOException
	{
		File lock_file = new File(full_path, LOCKS_FILE_NAME);
		if (lock_file.exists())
			throw new IOException("Folder is locked for ongoing sync, please clear locks if needed (my syncs menu)");
		lock_file.createNewFile();
	}
	
	/**
	 * Any error while checking is reported as not locked.
	 */
	public static boolean isLocked(String folder_path)
	{
		boolean result = false;
		try
		{
			result = new File(folder_path, LOCKS_FILE_NAME).exists();
		}
		catch (Exception err) {
		}
		return result;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, so a remote name such as "../x" pointing outside
	 * is rejected. The trailing separator stops "/sd/sync" from matching "/sd/sync2/f".
	 */
	private static boolean isInsideFolder(String folder_path, File file) throws IOException
	{
		String base = new File(folder_path).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private static void unlockFlder(String full_path) throws IOException
	{
		File lock_file = new File(full_path, LOCKS_FILE_NAME);
		if (lock_file.exists())
		   lock_file.delete();
	}
	
	/**
	 * The migrator runs before the registry is read, and each record is parsed in stored order.
	 */
	public static SyncFolderData[] getSyncedFolders(String base_folder_path) throws Exception
	{
		SyncFoldersMigrator.doMigrate(base_folder_path);
		Vector<String> records = DotSyncDB.getRecords(new File(base_folder_path, DIRS_FILE_NAME));
		SyncFolderData[] res = new SyncFolderData[records.size()];
		for (int i = 0;i < res.length;i ++)
		{
			String curRec = records.elementAt(i).toString();
			res[i] = SyncFolderData.fromDataString(curRec);
		}
		return res;
	}
	
	/**
	 * Records are keyed by local path, so adding a folder that is already registered changes
	 * nothing and returns false.
	 */
	public static boolean addFolderForSync(String base_folder_path, String folder_path
			, String remote_id) throws Exception
	{
		File rec_file = new File(base_folder_path, DIRS_FILE_NAME);
		if (DotSyncDB.getRecord(rec_file, folder_path) != null)
			return false;
		SyncFolderData folder_data = new SyncFolderData(folder_path, remote_id);
		DotSyncDB.addRecord(rec_file, folder_data.toDataString(), folder_path);
		return true;
	}
	
	/**
	 * The name goes into the parent folder's delete list, which deleteMarkedFiles sends to the
	 * server on that folder's next device-to-cloud pass.
	 */
	public static void markFileForDelete(File file_to_delete) throws Exception
	{
		File folder = file_to_delete.getParentFile();
		DotSyncDB.addRecord(new File(folder, SYNC_DEL_FILE_NAME), file_to_delete.getName(), file_to_delete.getName());
	}
	
	/**
	 * The passed object is changed in place, then stored under its local path, the same key
	 * addFolderForSync uses.
	 */
	public static void updateSyncFolder(String base_folder_path, SyncFolderData folder_data, boolean was_ok) throws Exception
	{
		if (was_ok)
		    folder_data.mLastSyncRes = SyncFolderData.LAST_SYNC_OK;
		else
			folder_data.mLastSyncRes = SyncFolderData.LAST_SYNC_ERROR;
		folder_data.mLastSyncDTS = System.currentTimeMillis();
		File rec_file = new File(base_folder_path, DIRS_FILE_NAME);
		DotSyncDB.addRecord(rec_file, folder_data.toDataString(), folder_data.mLocalPath);
	}
	
	/**
	 * With no stored record, both times are -1, which getFileState treats as never synced.
	 */
	public static SyncRecord getSyncRecord(File file) throws IOException
	{
		
		String line = DotSyncDB.getRecord(file.getParent(), file.getName());
		return (line == null ? new SyncRecord(file.getName(), -1, -1)
		                     : SyncRecord.fromDataString(line));
	}
	
	/**
	 * Classifies a file by comparing current times with the stored record. Example with a record
	 * of local 100 and remote 500: local 150 and remote 500 gives LOCAL_UPDATED. If both changed
	 * (local 150, remote 900), the larger drift wins: 400 is greater than 50, so REMOTE_UPDATED. A
	 * never-synced file (-1, -1) with local 100 and remote 200 also gives REMOTE_UPDATED, since
	 * 201 is greater than 101.
	 */
	static int getFileState(File local_file, CloudFileInfo remote_file, boolean isFullSync) throws IOException
	{
		int state;
		SyncRecord sync_rec = getSyncRecord(local_file);
		long local_dts = local_file.lastModified();
		long remote_dts = remote_file != null ? remote_file.getModified() : -1;
		if (remote_file == null)
		{
			// A missing remote file means a remote delete only when deletes are enabled and the
			// file was synced before and is unchanged since. Otherwise it is uploaded.
			if (isFullSync && sync_rec.mLocalDTS > 0 && sync_rec.mRemoteDTS > 0
					&& local_dts <= sync_rec.mLocalDTS)
				state = STATE_REMOTE_DELETED;
			else state = STATE_MISSING;
		}
		else
		{
			// A local time older than the recorded one is raised to it, so a clock or mtime that
			// went backwards counts as unchanged rather than updated.
			if (local_dts < sync_rec.mLocalDTS) local_dts = sync_rec.mLocalDTS;
			if (local_dts > sync_rec.mLocalDTS && remote_dts == sync_rec.mRemoteDTS)
			    state = STATE_LOCAL_UPDATED;
			else if (local_dts == sync_rec.mLocalDTS && remote_dts > sync_rec.mRemoteDTS)
				state = STATE_REMOTE_UPDATED;
			else if (local_dts == sync_rec.mLocalDTS && remote_dts == sync_rec.mRemoteDTS)
				state = STATE_SYNCED;
			else if (Math.abs(sync_rec.mRemoteDTS - remote_dts) > Math.abs(sync_rec.mLocalDTS - local_dts))
				state = STATE_REMOTE_UPDATED;
			else state = STATE_LOCAL_UPDATED;
		}
		return state;
	}
	
	/**
	 * Exact, case-sensitive name match. The first match wins, and the result is null when no cloud
	 * entry has that name.
	 */
	static CloudFileInfo getCloudFile(FileListData file_list, String locla_file_name)
	{
		CloudFileInfo res=null;
		for (int i = 0;i < file_list.mCloudFiles.length;i ++)
		{
			if (locla_file_name.equals(file_list.mCloudFiles[i].getFileName()))
			{
				res = file_list.mCloudFiles[i];
				break;
			}
		}
		return res;
	}
	
	/**
	 * The stored record uses the file's mtime after saving, so the next getFileState sees equal
	 * times and returns SYNCED. Errors inside the try are logged and give false, and the stream is
	 * closed in every case.
	 */
	static boolean doDownloadFile(SettingsStore settings, CloudFileInfo remote_file
			, String local_path, BaseActivity form) throws Exception
	{
		boolean res = false;
		InputStream conn_data = null;
		try
		{
			String remoteFileName = remote_file.getFileName();
			// Remote names come from the server and are checked before being joined to a local
			// path.
			if (!isInsideFolder(local_path, new File(local_path, remoteFileName)))
				throw new IOException("Invalid file name: " + remoteFileName);
			if (form != null) form.updateWait(settings.getContext().getString(R.string.Downloadstarting)
					+ " " + remoteFileName);
			conn_data = ServerCalls.getFileBytes(settings, remote_file.getID(), null);
			FileUtils.saveAs(local_path, remoteFileName, conn_data);
			long localTime = new File(local_path, remoteFileName).lastModified();
			long remoteTime = remote_file.getModified();
			SyncRecord rec = new SyncRecord(remoteFileName
					, localTime, remoteTime);
			DotSyncDB.addRecord(local_path, rec);
			res = true;
		}
		catch (Exception err)
		{
			SMELogger.addLog(form,"syncCloudAddedFile11", err);
		}
		finally
		{
			if (conn_data != null)
				try
			    {
					conn_data.close();
			    } catch (Exception err) {}
		}
		return res;
	}
	
	/**
	 * The record pairs the local mtime with the modified time the server returns for the new file.
	 * Any exception gives false with nothing logged.
	 */
	static boolean doUploadFile(SettingsStore settings, File local_file
			, String remote_id, BaseActivity form, String tags)
	{
		boolean result = false;
		try
		{
			if (form != null) form.updateWait(
					settings.getContext().getString(R.string.Uploading)
					+ " " + local_file.getName());
			CloudFileInfo new_file = ServerCalls.doSimpleUpload(settings, remote_id,
					         local_file.getAbsolutePath()
							 , local_file.getName(), null, tags);
			long localTime = local_file.lastModified();
			long remoteTime = new_file.getModified();
			DotSyncDB.addRecord(local_file.getParent(),
					new SyncRecord(local_file.getName(), localTime, remoteTime));
			result = true;
		}
		catch (Exception err) {
		}
		return result;
	}
	
	/**
	 * Walks the local tree depth-first, with one cloud listing per folder. Folders missing
	 * remotely get an ID from getSyncFolderID before recursion. Files that fail are added to
	 * failed_files and the pass continues.
	 */
	static void syncDev2Cloud(SettingsStore settings, String local_path, String remote_id, BaseActivity form, Vector<String> failed_files) throws Exception
	{
		File local_folder = new File(local_path);
		String[] local_files = local_folder.list();
		FileListData file_list = ServerCalls.getCloudDir(settings, remote_id, false, true, true);
		// Pending remote deletes for this folder are sent before its files are compared.
		deleteMarkedFiles(settings, local_path, remote_id);
		
		for (int i = 0;i < local_files.length;i ++)
		{
			if (local_files[i].startsWith(".")) continue;
			File local_file = new File(local_path, local_files[i]);
			CloudFileInfo remote_file = getCloudFile(file_list, local_files[i]);
		    if (local_file.isDirectory())
		    {
		    	String serverFolderID;
		    	if (remote_file == null) // need to create a folder
		    	{
		    		serverFolderID = ServerCalls.getSyncFolderID(settings, local_file.getName(), remote_id);
		    	}
		    	else
		    		serverFolderID = remote_file.getID();
		    	syncDev2Cloud(settings, local_file.getAbsolutePath(),
		    			serverFolderID, form, failed_files);
		    }
		    else // it's a file
		    {
		    	// The delete-on-sync setting decides whether a file gone from the cloud is deleted
		    	// locally or uploaded again.
		    	int file_state = getFileState(local_file, remote_file, settings.doDelOnSync());
		    	boolean isOK;
		    	switch (file_state)
		    	{
		    	case STATE_MISSING:
		    	case STATE_LOCAL_UPDATED:
		    		isOK = doUploadFile(settings, local_file, remote_id, form, null);
		    		break;
		    	case STATE_REMOTE_UPDATED:
		    		isOK = doDownloadFile(settings, remote_file, local_path, form);
		    		break;
		    	case STATE_REMOTE_DELETED:
		    		FileUtils.delete(local_file);
		    		isOK = true;
		    		break;
                // SYNCED and any other state need no transfer and count as success.
                default:
                	isOK = true;
                	break;
		    	}
		    	if (!isOK)
		    		failed_files.add(local_file.getAbsolutePath());
		    }
		}
	}
	
	/**
	 * Only fetches files that do not exist locally and creates missing folders. Files present on
	 * both sides were already handled by syncDev2Cloud, which syncFolders runs first.
	 */
	static void syncCloud2Dev(SettingsStore settings, String local_path, String remote_id, BaseActivity form, Vector<String> failed_files) throws Exception
	{
		FileListData file_list = ServerCalls.getCloudDir(settings, remote_id, false, true, true);
		
		for (int i = 0;i < file_list.mCloudFiles.length;i ++)
		{
			CloudFileInfo  remote_file = file_list.mCloudFiles[i];
			File local_file = new File(local_path, remote_file.getFileName());
			// Names that resolve outside the local folder are reported as failures and never
			// written.
			if (!isInsideFolder(local_path, local_file))
			{
				failed_files.add(local_file.getAbsolutePath());
				continue;
			}
			if (remote_file.isDirectory())
			{
				if (!local_file.exists())
					local_file.mkdirs();
				syncCloud2Dev(settings, local_file.getAbsolutePath()
						, remote_file.getID(), form, failed_files);
			}
			else
			{
				if (!local_file.exists())
				{
					boolean isOK = doDownloadFile(settings, remote_file, local_path, form);
					if (!isOK)
						failed_files.add(local_file.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Each listed name is deleted on the server inside remote_id. Failures are logged and skipped,
	 * and the list file is removed afterwards either way, so a failed delete is not retried.
	 */
	static void deleteMarkedFiles(SettingsStore settings, String folder, String remote_id) throws Exception
	{
		Vector<String> files2del = DotSyncDB.getRecords(new File(folder, SYNC_DEL_FILE_NAME));
		for (int i = 0;i < files2del.size();i ++)
		{
			try
			{
				ServerCalls.deleteFileByName(settings
						, files2del.elementAt(i).toString(), remote_id);
			}
			catch (Exception err)
			{
				SMELogger.addLog(settings.getContext(), "deleteMarkedFiles", err);
			}
		}
		try
		{
			new File(folder, SYNC_DEL_FILE_NAME).delete();
		}
		catch (Exception err) {}
	}
	
	/**
	 * Depth-first, removes the record file and the delete list from every folder under dir. If
	 * listing a folder throws, that folder's own files are left in place. The lock marker and the
	 * registry are not touched.
	 */
	static void deleteSyncDirs(File dir)
	{
		try
		{
		    File[] dirs = dir.listFiles();
		    for (int i = 0;i < dirs.length;i ++)
		    {
			    if (dirs[i].isDirectory())
			    	deleteSyncDirs(dirs[i]);
		    }
		}
		catch (Exception err)
		{
			return;
		}
		try
		{
			new File(dir, SYNC_FILE_NAME).delete();
		}
		catch (Exception err){}
		try
		{
			new File(dir, SYNC_DEL_FILE_NAME).delete();
		}
		catch (Exception err){}
	}
	
	public static boolean isSyncFolder(SettingsStore settings, String local_folder) throws Exception
	{
		File rec_file = new File(settings.getBaseFolderPath()
				, DIRS_FILE_NAME);
		return DotSyncDB.hasRecord(rec_file, local_folder);
	}
	
	/**
	 * The registry entry goes first, then the per-folder state files under the local path.
	 */
	public static void removeFolderForSync(String base_folder_path, SyncFolderData folder) throws Exception
	{
		File rec_file = new File(base_folder_path, DIRS_FILE_NAME);
		DotSyncDB.removeRecord(rec_file, folder.mLocalPath);
		deleteSyncDirs(new File(folder.mLocalPath));
	}
	
	/**
	 * A non-reference-counted lock is released by a single release() however often it was
	 * acquired. Null is returned when it cannot be created.
	 */
	static PowerManager.WakeLock lockDevice(Context ctx)
	{
		PowerManager.WakeLock lock;
		try
		{
			lock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
					            .newWakeLock(PowerManager.FULL_WAKE_LOCK,
							          "TA_MY_LOC");
			lock.setReferenceCounted(false);
			lock.acquire();
		}
		catch (Exception err){
			lock = null;
		}
		return lock;
	}
	
	/**
	 * Errors are swallowed, including a null lock from a failed lockDevice.
	 */
	static void unlockDevice(PowerManager.WakeLock wakeLock)
	{
		try
		{
			wakeLock.release();
		}
		catch (Exception err){}
	}
	
	/**
	 * Removes lock markers from every registered folder, the DCIM folder and the configured
	 * picture folder. Each removal has its own try so one failure does not stop the rest.
	 */
	public static void clearLocks(Context ctx, String base_folder_path)
	{
		try
		{
		    SyncFolderData[] folders = getSyncedFolders(base_folder_path);
		    for (int i = 0;i < folders.length;i ++)
		    {
			    try
			    {
		    	    unlockFlder(folders[i].mLocalPath);
			    } catch (Exception err){} 
		    }
		    File pics_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		    try
		    {
		    	unlockFlder(pics_folder.getAbsolutePath());
		    }
		    catch (Exception err) {}
		    try
		    {
			    SettingsStore settings = new SettingsStore(ctx);
		        unlockFlder(settings.getLocalPicFolder());
		    }
		    catch (Exception err) {}
		}catch (Exception err) {}
	}
	
	/**
	 * lockFolder runs before the try, so an already locked folder throws with nothing to release.
	 * Both locks are freed before the failure list is thrown.
	 */
	public static void syncFolders(SettingsStore settings, SyncFolderData sync_folder, BaseActivity form) throws Exception
	{
		Vector<String> failed_files = new Vector<String>();
		PowerManager.WakeLock lock = null;
		
		lockFolder(sync_folder.mLocalPath);
		lock = lockDevice(settings.getContext());
		try
		{
		    syncDev2Cloud(settings, sync_folder.mLocalPath, sync_folder.mRemoteID, form, failed_files);
		    syncCloud2Dev(settings, sync_folder.mLocalPath, sync_folder.mRemoteID, form, failed_files);
		    // The folder is marked OK only when neither pass added a failure.
		    updateSyncFolder(settings.getBaseFolderPath(), sync_folder, failed_files.isEmpty());
		}
		finally
		{
		    unlockDevice(lock);
		    unlockFlder(sync_folder.mLocalPath);
		}
		if (failed_files.size() > 0)
			throw new Exception(getFailedList(settings.getContext(), failed_files));
	}
	
	/**
	 * Builds a header line followed by one line per failed file, showing only the file name and
	 * not the full path.
	 */
	static String getFailedList(Context ctx, Vector<String> failed_files)
	{
		StringBuffer res = new StringBuffer(ctx.getString(R.string.Followingsync));
		for (int i = 0;i < failed_files.size();i ++)
		{
			try
			{
			    res.append("\n");
				File failedFile = new File(failed_files.elementAt(i));
				res.append(failedFile.getName());
			}catch (Exception err){}
		}
		return res.toString();
	}
	
	/**
	 * Uses the same lock-then-finally pattern as syncFolders, around an upload-only pass.
	 */
	public static void syncPicturesFolder(SettingsStore settings, File local_pics, String server_pics_id, PicUploadListener listener) throws Exception
	{
		Vector<String> failed_files = new Vector<String>();
		String local_path = local_pics.getAbsolutePath();
		PowerManager.WakeLock lock = null;
		
		lockFolder(local_path);
		lock = lockDevice(settings.getContext());
		try
		{
		    syncDevPicture(settings, local_path, server_pics_id, failed_files, listener);
		}
		finally
		{
		    unlockDevice(lock);
		    unlockFlder(local_path);
		}
		if (failed_files.size() > 0)
			throw new Exception(getFailedList(settings.getContext(), failed_files));
	}
	
	/**
	 * Uploads only files with no same-named cloud entry, tagged "Phone Picture". Times are not
	 * compared, so changed or deleted files are left alone. The listener hears before each upload
	 * and after it succeeds or fails.
	 */
	static void syncDevPicture(SettingsStore settings, String local_path, String remote_id, Vector<String> failed_files, PicUploadListener listener) throws Exception
	{
		File local_folder = new File(local_path);
		String[] local_files = local_folder.list();
		FileListData file_list = ServerCalls.getCloudDir(settings, remote_id, false, true, true);
		
		for (int i = 0;i < local_files.length;i ++)
		{
			if (local_files[i].startsWith(".")) continue;
			File local_file = new File(local_path, local_files[i]);
			CloudFileInfo remote_file = getCloudFile(file_list, local_files[i]);
		    if (local_file.isDirectory())
		    {
		    	String serverFolderID;
		    	if (remote_file == null) // need to create a folder
		    	{
		    		serverFolderID = ServerCalls.getSyncFolderID(settings, local_file.getName(), remote_id);
		    	}
		    	else
		    		serverFolderID = remote_file.getID();
		    	syncDevPicture(settings, local_file.getAbsolutePath(),
		    			serverFolderID, failed_files, listener);
		    }
		    else // it's a file
		    {
		    	boolean isOK = true;
		    	if (remote_file == null)
		    	{
		    		listener.uploadingFile(settings.getContext(), local_file);
		    		isOK = doUploadFile(settings, local_file, remote_id, null, "Phone Picture");
		    		if (isOK)
		    			listener.fileUploaded(settings.getContext(), local_file);
		    		else listener.onErr(settings.getContext(), local_file, null);
		    	}
		    	
		    	if (!isOK)
		    		failed_files.add(local_file.getAbsolutePath());
		    }
		}
	}
	
	/**
	 * The first image of a bucket creates it with count 0, so counts are one less than the number
	 * of images, which leaves the comparison between buckets unchanged.
	 */
	static class BucketInfo
	{
		int mImagesCount = 0;
		String mBucketName;
		String mFolder;
		BucketInfo(String bucket_name, String folder)
		{
			mBucketName = bucket_name;
			mFolder = folder;
		}
	}
	/**
	 * Maps each bucket display name to the parent folder of the first image seen in that bucket.
	 */
	public static HashMap<String, String> getAllShownImagesPath(Context activity) {
	    HashMap<String, String>  buckets = new HashMap<String, String>();
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
	    Cursor cursor = activity.getContentResolver().query(uri, projection, null,null, null);

	    while (cursor.moveToNext()) { 
	        String absolutePathOfImage = cursor.getString(0);
	        
	        String bucket_name = cursor.getString(1);
	        
	        try
	        {
	        	if (!buckets.containsKey(bucket_name))
	        	{
	        		buckets.put(bucket_name, new File(absolutePathOfImage).getParent());
	        	}
	        }
	        catch (Exception err){}
	    }
	    cursor.close();
	    	return buckets;
	}
	
	/**
	 * Suggests the folder of the bucket with the most images. Ties keep the bucket met first in
	 * HashMap order, and the result is null when there are no images.
	 */
	public static String getCamerFolderSuggestion(Context activity) {
		String suggestion = null;
	    HashMap<String, BucketInfo>  buckets = new HashMap<String, BucketInfo>();
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
	    Cursor cursor = activity.getContentResolver().query(uri, projection, null,null, null);

	    while (cursor.moveToNext()) { 
	        String absolutePathOfImage = cursor.getString(0);
	        
	        String bucket_name = cursor.getString(1);
	        
	        try
	        {
	        	if (!buckets.containsKey(bucket_name))
	        	{
	        		buckets.put(bucket_name, new BucketInfo(bucket_name, new File(absolutePathOfImage).getParent()));
	        	}
	        	else buckets.get(bucket_name).mImagesCount ++;
	        }
	        catch (Exception err){}
	    }
	    cursor.close();
	    Iterator<String> keys = buckets.keySet().iterator();
	    BucketInfo max_bucket = null; 
	    while (keys.hasNext())
	    {
	    	BucketInfo cur_bucket = buckets.get(keys.next());
	    	if (max_bucket == null)
	    		max_bucket = cur_bucket;
	    	else if (cur_bucket.mImagesCount > max_bucket.mImagesCount)
	    		max_bucket = cur_bucket;
	    }
	    if (max_bucket != null)
	    {
	    	suggestion = max_bucket.mFolder;
	    }
	    return suggestion;
	}
}

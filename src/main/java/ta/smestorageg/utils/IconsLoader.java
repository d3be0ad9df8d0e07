/*
 * Maps cloud storage providers to drawable resource ids for list icons. fillProvidersNames must
 * run first: it records each in-use provider's id and name from the server data and builds two
 * name-keyed tables, one for provider icons and one for folder icons. getProviderIcon looks up by
 * name directly, while getFolderIcon resolves an id to a name and then to a folder icon. All three
 * tables are static and shared, and each lookup falls back to a default drawable when a table is
 * missing or has no entry.
 */
package ta.smestorageg.utils;

import java.util.Hashtable;

import ta.smestorageg.R;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;

public class IconsLoader {
	/**
	 * Provider name to provider icon drawable; names must match the server's spelling and case
	 * exactly, since Hashtable compares keys with equals.
	 */
	static Hashtable<String,Integer> mUsedProvidersIcons;
	static Hashtable<String,Integer> mFoldersIcons;
	/**
	 * Provider id to name, the only table built from input; getFolderIcon needs it to get from an
	 * id to a key of mFoldersIcons.
	 */
	static Hashtable<Integer,String> mUsedProvidersNames;
	/**
	 * Replaces all three tables on each call, so names and icons reflect only the latest provider
	 * list; a duplicate id in mUsed keeps the name of the last entry with that id.
	 */
	public static void fillProvidersNames(AllProvidersInfo all_providers)
	{
		mUsedProvidersNames = new Hashtable<Integer,String>();
		// An empty mUsed array leaves the name table empty, so every getFolderIcon call then falls
		// back to ic_list_folder.
		for(int i=0 ; i<all_providers.mUsed.length ; i++)
		{
			// The id is boxed so getFolderIcon's autoboxed int finds the entry: Integer keys
			// compare by value, e.g. id 5 stored here matches getFolderIcon(5).
			mUsedProvidersNames.put(new Integer(all_providers.mUsed[i].getID()), all_providers.mUsed[i].getName());
		}
		// This fixed table is built here rather than at class load, so it exists only after
		// fillProvidersNames has run; before that, lookups hit a null table and return the default
		// icon.
		mUsedProvidersIcons = new Hashtable<String,Integer>();
		mUsedProvidersIcons.put("SME",R.drawable.ic_list_provider_sme);
		mUsedProvidersIcons.put("Amazon S3", R.drawable.ic_list_provider_amazons3);
		// Several names can share one drawable: both Amazon S3 variants reuse the plain Amazon S3
		// icon, as Google Apps Email reuses the Gmail one below.
		mUsedProvidersIcons.put("Amazon S3 DES-CBC3-SHA", R.drawable.ic_list_provider_amazons3);
		mUsedProvidersIcons.put("Amazon S3 RC4-MD5", R.drawable.ic_list_provider_amazons3);
		mUsedProvidersIcons.put("Gmail", R.drawable.ic_list_provider_gmail);
		mUsedProvidersIcons.put("Box.net", R.drawable.ic_list_provider_boxnet);
		mUsedProvidersIcons.put("AnyEmail", R.drawable.ic_list_provider_email);
		mUsedProvidersIcons.put("RackSpace CloudFiles", R.drawable.ic_list_provider_rackspace);
		mUsedProvidersIcons.put("Google Docs", R.drawable.ic_list_provider_google_docs);
		mUsedProvidersIcons.put("FTP/FTPS/SFTP", R.drawable.ic_list_provider_ftp);
		mUsedProvidersIcons.put("WebDav", R.drawable.ic_list_provider_webdav);
		mUsedProvidersIcons.put("iDisk/MobileMe", R.drawable.ic_list_provider_mobileme);
		mUsedProvidersIcons.put("Google Apps Email", R.drawable.ic_list_provider_gmail);
		mUsedProvidersIcons.put("SkyDrive", R.drawable.ic_list_provider_skydrive);
		mUsedProvidersIcons.put("SkyDrive API", R.drawable.ic_list_provider_skydrive_api);
		mUsedProvidersIcons.put("LiveMesh", R.drawable.ic_list_provider_mesh);
		mUsedProvidersIcons.put("Mezeo", R.drawable.ic_list_provider_mezeo);
		mUsedProvidersIcons.put("DropBox", R.drawable.ic_list_provider_dropbox);
		mUsedProvidersIcons.put("Google Storage", R.drawable.ic_list_provider_google_storage);
		mUsedProvidersIcons.put("Windows Azure", R.drawable.ic_list_provider_azure);
		mUsedProvidersIcons.put("SafeSync", R.drawable.ic_list_provider_safesync);
		mUsedProvidersIcons.put("Amazon Cloud Drive", R.drawable.ic_list_provider_amazon_clouddrive);
		mUsedProvidersIcons.put("Zimbra", R.drawable.ic_list_provider_zimbra);
		mUsedProvidersIcons.put("FilesAnywhere", R.drawable.ic_list_provider_filesanywhere);
		mUsedProvidersIcons.put("CloudMe", R.drawable.ic_list_provider_cloudme);
		mUsedProvidersIcons.put("Sharepoint", R.drawable.ic_list_provider_sharepoint);
		mUsedProvidersIcons.put("Google sites", R.drawable.ic_list_provider_google_sites);
		mUsedProvidersIcons.put("OpenStack", R.drawable.ic_list_provider_openstack);
		mUsedProvidersIcons.put("Alfresco On-Premise", R.drawable.ic_list_provider_alfresco);
		mUsedProvidersIcons.put("Open S3 - S3 Compatible Cloud", R.drawable.ic_list_provider_opens3);
		mUsedProvidersIcons.put("Office 365", R.drawable.ic_list_provider_office365);
		mUsedProvidersIcons.put("iKeepinCloud", R.drawable.ic_list_provider_ikoula);
		mUsedProvidersIcons.put("PogoPlug", R.drawable.ic_list_provider_pogoplug);
		mUsedProvidersIcons.put("EMC Atmos", R.drawable.ic_list_provider_atmos);
		mUsedProvidersIcons.put("SugarSync", R.drawable.ic_list_provider_sugarsync);
		mUsedProvidersIcons.put("Ubuntu One", R.drawable.ic_list_provider_ubuntuone);
		mUsedProvidersIcons.put("Huddle", R.drawable.ic_list_provider_huddle);
		mUsedProvidersIcons.put("Basecamp", R.drawable.ic_list_provider_basecamp);
		mUsedProvidersIcons.put("HP Cloud", R.drawable.ic_list_provider_hpcloud);
		mUsedProvidersIcons.put("HostingSolutions.it", R.drawable.ic_list_provider_hosting_solutions);
		mUsedProvidersIcons.put("Google Drive", R.drawable.ic_list_provider_google_drive);
		mUsedProvidersIcons.put("iCloud", R.drawable.ic_list_provider_icloud);
		mUsedProvidersIcons.put("Dump Truck", R.drawable.ic_list_provider_dumptruck);
		mUsedProvidersIcons.put("Cloudian", R.drawable.ic_list_provider_cloudian);
		mUsedProvidersIcons.put("Copy.com", R.drawable.ic_list_provider_copy);
		mUsedProvidersIcons.put("Evernote", R.drawable.ic_list_provider_evernote);
		mUsedProvidersIcons.put("Memset Memstore", R.drawable.ic_list_provider_memset);
		mUsedProvidersIcons.put("OneDrive (SkyDrive)", R.drawable.ic_list_provider_onedrive);
		mUsedProvidersIcons.put("ThinkOn", R.drawable.ic_list_provider_thinkon);
		mUsedProvidersIcons.put("Salesforce", R.drawable.ic_list_provider_salesforce);
		mUsedProvidersIcons.put("Amplidata", R.drawable.ic_list_provider_amplidata);
		mUsedProvidersIcons.put("Scality", R.drawable.ic_list_provider_scality);
		mUsedProvidersIcons.put("IBM Connection Files", R.drawable.ic_list_provider_ibmfiles);
		
		// Keyed by provider name like the icon table but listed in a different order, which does
		// not matter since each name is put once.
		mFoldersIcons = new Hashtable<String,Integer>();
		mFoldersIcons.put("SME", R.drawable.ic_list_folder);
		mFoldersIcons.put("Amazon S3", R.drawable.ic_list_folder_amazons3);
		mFoldersIcons.put("Amazon S3 DES-CBC3-SHA", R.drawable.ic_list_folder_amazons3);
		mFoldersIcons.put("Amazon S3 RC4-MD5", R.drawable.ic_list_folder_amazons3);
		mFoldersIcons.put("Gmail", R.drawable.ic_list_folder_gmail);
		mFoldersIcons.put("Box.net", R.drawable.ic_list_folder_boxnet);
		mFoldersIcons.put("AnyEmail", R.drawable.ic_list_folder_email);
		mFoldersIcons.put("RackSpace CloudFiles", R.drawable.ic_list_folder_rackspace);
		mFoldersIcons.put("Google Docs", R.drawable.ic_list_folder_google_docs);
		mFoldersIcons.put("FTP/FTPS/SFTP", R.drawable.ic_list_folder_ftp);
		mFoldersIcons.put("WebDav", R.drawable.ic_list_folder_webdav);
		mFoldersIcons.put("iDisk/MobileMe", R.drawable.ic_list_folder_mobileme);
		mFoldersIcons.put("Google Apps Email", R.drawable.ic_list_folder_gmail);
		mFoldersIcons.put("SkyDrive", R.drawable.ic_list_folder_skydrive);
		mFoldersIcons.put("SkyDrive API", R.drawable.ic_list_folder_skydrive_api);
		mFoldersIcons.put("LiveMesh", R.drawable.ic_list_folder_mesh);
		mFoldersIcons.put("Mezeo", R.drawable.ic_list_folder_mezeo);
		mFoldersIcons.put("DropBox", R.drawable.ic_list_folder_dropbox);
		mFoldersIcons.put("Zimbra", R.drawable.ic_list_folder_zimbra);
		mFoldersIcons.put("FilesAnywhere", R.drawable.ic_list_folder_filesanywhere);
		mFoldersIcons.put("Google Storage", R.drawable.ic_list_folder_google_storage);
		mFoldersIcons.put("Windows Azure", R.drawable.ic_list_folder_azure);
		mFoldersIcons.put("Amazon Cloud Drive", R.drawable.ic_list_folder_amazon_clouddrive);
		mFoldersIcons.put("Google sites", R.drawable.ic_list_folder_gsites);
		mFoldersIcons.put("Sharepoint", R.drawable.ic_list_folder_sharepoint);
		mFoldersIcons.put("CloudMe", R.drawable.ic_list_folder_cloudme);
		mFoldersIcons.put("SafeSync", R.drawable.ic_list_folder_safesync);
		mFoldersIcons.put("OpenStack", R.drawable.ic_list_folder_openstack);
		mFoldersIcons.put("Alfresco On-Premise", R.drawable.ic_list_folder_alfresco);
		mFoldersIcons.put("Open S3 - S3 Compatible Cloud", R.drawable.ic_list_folder_opens3);
		mFoldersIcons.put("Office 365", R.drawable.ic_list_folder_office365);
		mFoldersIcons.put("iKeepinCloud", R.drawable.ic_list_folder_ikoula);
		mFoldersIcons.put("PogoPlug", R.drawable.ic_list_folder_pogoplug);
		mFoldersIcons.put("EMC Atmos", R.drawable.ic_list_folder_atmos);
		mFoldersIcons.put("SugarSync", R.drawable.ic_list_folder_sugarsync);
		mFoldersIcons.put("Ubuntu One", R.drawable.ic_list_folder_ubuntuone);
		mFoldersIcons.put("Huddle", R.drawable.ic_list_folder_huddle);
		mFoldersIcons.put("Basecamp", R.drawable.ic_list_folder_basecamp);
		mFoldersIcons.put("HP Cloud", R.drawable.ic_list_folder_hpcloud);
		mFoldersIcons.put("HostingSolutions.it", R.drawable.ic_list_folder_hosting_solutions);
		mFoldersIcons.put("Google Drive", R.drawable.ic_list_folder_google_drive);
		mFoldersIcons.put("iCloud", R.drawable.ic_list_folder_icloud);
		mFoldersIcons.put("Dump Truck", R.drawable.ic_list_provider_dumptruck_folder);
		mFoldersIcons.put("Cloudian", R.drawable.ic_list_folder_cloudian);
		mFoldersIcons.put("Copy.com", R.drawable.ic_list_folder_copy);
		mFoldersIcons.put("Evernote", R.drawable.ic_list_folder_evernote);
		mFoldersIcons.put("Memset Memstore", R.drawable.ic_list_folder_memset);
		mFoldersIcons.put("OneDrive (SkyDrive)", R.drawable.ic_list_folder_onedrive);
		mFoldersIcons.put("ThinkOn", R.drawable.ic_list_folder_thinkon);
		mFoldersIcons.put("Salesforce", R.drawable.ic_list_folder_salesforce);
		mFoldersIcons.put("Amplidata", R.drawable.ic_list_folder_amplidata);
		mFoldersIcons.put("Scality", R.drawable.ic_list_folder_scality);
		mFoldersIcons.put("IBM Connection Files", R.drawable.ic_list_folder_ibmfiles);

		
	}
	/**
	 * Gets its result by unboxing the Integer from the table: an unknown name, e.g. "google drive"
	 * instead of "Google Drive", gives null, the unboxing throws NullPointerException, and the
	 * catch returns ic_list_provider_default. A null name or a table not yet built ends the same
	 * way.
	 */
	public static int getProviderIcon(String provider_name)
	{
		try{
			return mUsedProvidersIcons.get(provider_name);
		}catch(Exception e)
		{
			return R.drawable.ic_list_provider_default;
		}
	}
	
	/**
	 * Two lookups: id to name, then name to folder icon. An id not in the latest provider list
	 * yields a null name, which Hashtable.get rejects with NullPointerException, so the catch
	 * returns the generic ic_list_folder; a known name without a folder entry fails at unboxing
	 * and gets the same fallback. E.g. an id whose name is DropBox returns ic_list_folder_dropbox.
	 */
	public static int getFolderIcon(int provider_id)
	{
		try{
			String provider_name = mUsedProvidersNames.get(provider_id);
			return mFoldersIcons.get(provider_name);
		}catch(Exception e)
		{
			return R.drawable.ic_list_folder;
		}
	}
}

/*
 * Result of a folder listing: a parent ID, size strings, the cloud file entries and raw XML blocks
 * of extra information.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.Vector;

public class FileListData {
	public String     mParentID;
	public String        pa_size;
	public String        us_size;
	public CloudFileInfo[] mCloudFiles;
	public XmlData mStats;
	public XmlData mFilterinfo;
        public XmlData mSpaceinfo;
	
	/**
	 * Rebuilds the array without the entries that isSync reports as sync items, keeping the order
	 * of the rest. A null array stays null.
	 */
	public void removeSyncs() {
		if (mCloudFiles == null) return;
		Vector tmp = new Vector();
		for (int i=0; i<mCloudFiles.length; i++) {
			if (!mCloudFiles[i].isSync()) {
				tmp.addElement(mCloudFiles[i]);
			}
		}
		mCloudFiles = new CloudFileInfo[tmp.size()];
		for (int i=0; i<mCloudFiles.length; i++) {
			mCloudFiles[i] = (CloudFileInfo)tmp.elementAt(i);
		}
	}
	
	/**
	 * The opposite filter: keeps only the sync entries, in order.
	 */
	public void removeNonSyncs() {
		if (mCloudFiles == null) return;
		Vector tmp = new Vector();
		for (int i=0; i<mCloudFiles.length; i++) {
			if (mCloudFiles[i].isSync()) {
				tmp.addElement(mCloudFiles[i]);
			}
		}
		mCloudFiles = new CloudFileInfo[tmp.size()];
		for (int i=0; i<mCloudFiles.length; i++) {
			mCloudFiles[i] = (CloudFileInfo)tmp.elementAt(i);
		}
	}
	
	/**
	 * Exact, case-sensitive match on the name; false when there are no entries.
	 */
	public boolean fileExists(String name) {
		if (mCloudFiles == null) return false;
		if (mCloudFiles.length == 0) return false;
		
		for (int i=0; i<mCloudFiles.length; i++) {
			if (mCloudFiles[i].getFileName().equals(name)) {
				return true;
			}
		}
		
		return false;
	}
}

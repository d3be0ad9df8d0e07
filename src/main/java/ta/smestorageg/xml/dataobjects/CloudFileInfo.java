/*
 * Typed view over a server file or folder record, reading properties by key from the XML data it
 * shares with its source.
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.utils.FileUtils;

public class CloudFileInfo extends XmlData implements FileInfo {

	public CloudFileInfo(XmlData xml_data) {
		mData = xml_data.mData;
	}

	public String getFileName() {
		return getValueSafe("fi_name");
	}

	public String getPath() {
		return getFileName();
	}

	public boolean isDirectory() {
		// Folders are the records whose fi_type is 1.
		return getIntValue("fi_type") == 1;
	}

	public void setAsDirectory(boolean val) {

	}

	public String getID() {
		return getValueSafe("fi_id");
	}

	public String getPID() {
		return getValueSafe("fi_pid");
	}

	public String getUID() {
		return getValueSafe("fi_uid");
	}

        public boolean isPublic() {
		// Any exception while reading the flag gives false, and the other flag getters below do
		// the same.
		try {
			return getIntValue("fi_public") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isFavorite() {
		try {
			return getIntValue("fi_favorite") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isEncrypted() {
		try {
			return getIntValue("fi_encrypted") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isSync() {
		boolean res = false;
		try {
			res = "s".equalsIgnoreCase(getValue("fi_structtype"));
		} catch (Exception e) {
			
		}
		return res;
	}	

	public long getFileSize() {
		// Parses fi_size with Long.parseLong, which throws NumberFormatException for a missing or
		// non-numeric size. getFileSizeStr returns the raw text instead.
		return Long.parseLong(getValue("fi_size"));
	}

	public String getFileSizeStr() {
		return getValueSafe("fi_size");
	}

	public String getFileExt() {
		String s = "";
		try {
			String name = getFileName();
			// Takes the text after the last '.', lower-cased, so "Report.PDF" gives "pdf". With no
			// dot, lastIndexOf is -1, so the whole name is returned, e.g. "README" gives "readme".
			s = name.substring(getFileName().lastIndexOf(".") + 1).toLowerCase();
		} catch (Exception e) {
		}
		return s;
	}

	public long getModified() {
		return FileUtils.getServerTime(getValue("fi_modified"));
	}

	public String getModifiedStr() {
		return getValueSafe("fi_modified");
	}

	public String getProviderID() {
		return getValueSafe("fi_provider");
	}

	public boolean isReadOnly() {
		boolean res = false;
		try {
			res = getValueSafe("fi_access").equals("1");
		} catch (Exception e) {
			
		}
		return res;
	}

	public boolean isOrg() {
		boolean res = false;
		try {
			// All three fields must parse as integers, or any exception leaves the result false.
			// For example, values 2, 5 and 0 give true, and 2, 5 and 3 give false.
			int fi_public = Integer.parseInt(getValueSafe("fi_public"));
			int fi_orgid = Integer.parseInt(getValueSafe("fi_orgid"));
			int fi_orgfolderid = Integer.parseInt(getValueSafe("fi_orgfolderid"));
			res = (fi_public == 2) && (fi_orgid > 0) && (fi_orgfolderid == 0);
		} catch (Exception e) {

		}
		return res;
	}

	public String getParentFolderID() {
		return getValueSafe("fi_pid");
	}

	public boolean isLocked() {
		boolean res = false;
		try {
			// Any non-zero locker value counts as locked.
			res = getIntValue("locker") != 0;
		} catch (Exception e) {

		}
		return res;
	}

	public String getLocker() {
		return getValue("locker");
	}

	public String getMatchData() {
		return getValueSafe("matched");
	}

	public boolean hasComments() {
		return getBoolValue("hascomments");
	}

}

/*
 * Groups three shared-item arrays, with getters choosing between them.
 */
package ta.smestorageg.xml.dataobjects;

public class AllSharedInfo {
	// Files I share
	public SharedFileInfo[] mFilesIshare;
	// Files shared for me
	public SharedFileInfo[] mFilesSharedForMe;
	// Folders shared for me
	public SharedFolderInfo[] mDirsSharedForMe;

	/**
	 * Starts every array empty, so the getters return non-null arrays until a field is set to
	 * null.
	 */
	public AllSharedInfo() {
		mFilesIshare = new SharedFileInfo[0];
		mFilesSharedForMe = new SharedFileInfo[0];
		mDirsSharedForMe = new SharedFolderInfo[0];
	}

	public SharedFolderInfo[] getSharedFolders() {
		return mDirsSharedForMe;
	}

	/**
	 * true returns mFilesIshare, false returns mFilesSharedForMe.
	 */
	public SharedFileInfo[] getFiles(boolean byMe) {
		return byMe ? mFilesIshare : mFilesSharedForMe;

	}

}

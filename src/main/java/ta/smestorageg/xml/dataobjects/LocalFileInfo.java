package ta.smestorageg.xml.dataobjects;

import java.io.File;

/**
 * A file or directory on the device, seen through the same FileInfo view as CloudFileInfo.
 */
public class LocalFileInfo implements FileInfo {
	File mFile;

	public LocalFileInfo(File file) {
		mFile = file;
	}

	public String getFileName() {
		return mFile.getName();
	}

	public String getPath() {
		return mFile.getPath();
	}

	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	/**
	 * A local entry is a directory or not as the file system says, so this does nothing.
	 */
	public void setAsDirectory(boolean val) {

	}

	/**
	 * Only cloud files carry the encrypted flag.
	 */
	public boolean isEncrypted() {
		return false;
	}
}

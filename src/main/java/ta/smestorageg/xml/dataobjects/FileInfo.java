/*
 * Common read access to file or folder entries, plus a directory setter.
 */
package ta.smestorageg.xml.dataobjects;

public interface FileInfo {
	String getFileName();
	String getPath();
	boolean isDirectory();
	void setAsDirectory(boolean val);
	boolean isEncrypted();
}

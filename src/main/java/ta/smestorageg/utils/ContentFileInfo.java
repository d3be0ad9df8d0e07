/*
 * Plain holder pairing a file name with a size value.
 */
package ta.smestorageg.utils;

public class ContentFileInfo {

	public String mFileName;
	public long mSize;
}

/*
 * Filter settings held as public fields, with one-letter code constants for the target and the
 * match type.
 */
package ta.smestorageg.xml.dataobjects;

public class FilesFilterData {
    public static final String TARGET_FOLDERS = "b";
    public static final String TARGET_FILES = "f";
    public static final String TYPE_RANGE = "n";
    public static final String TYPE_LETTER = "a";
    public static final String TYPE_STRING = "s";
    
    /**
     * By default the filter is off, targets files, matches by string, and has empty data.
     */
    public boolean mIsInUse = false;
    public String mTarget = TARGET_FILES;
    public String mType = TYPE_STRING;
    public String mData = "";
}

/*
 * Name and usage flag of one bucket, as public fields.
 */
package ta.smestorageg.xml.dataobjects;

public class BucketInfo {
    public String mName;
    public String mUsed;
}

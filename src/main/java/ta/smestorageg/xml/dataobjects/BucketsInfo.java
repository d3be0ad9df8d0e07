/*
 * Holds a default bucket name plus bucket entries, and converts them to and from one flat string.
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.forms.StringUtils;

public class BucketsInfo {
    public String mDefaultBucketName;
    public BucketInfo[] mBuckets;

    /**
     * Builds "default;name:used;name:used…". For default "b1" with buckets b1/"y" and b2/"n", the
     * result is "b1;b1:y;b2:n". With no bucket array, the result is "".
     */
    public String toListOne() {
        if (mBuckets == null) {
            return "";
        }
        StringBuffer buckets_list = new StringBuffer();
        buckets_list.append(mDefaultBucketName);
        for (int i = 0; i< mBuckets.length; i++) {
            buckets_list.append(";");
            buckets_list.append(mBuckets[i].mName);
            buckets_list.append(":");
            buckets_list.append(mBuckets[i].mUsed);
        }
        return buckets_list.toString();
    }

    /**
     * Reverses toListOne: the first ';' piece is the default name, and each later piece is split
     * at its first ':'.
     */
    public static BucketsInfo fromListOne(String data) {
        BucketsInfo res = new BucketsInfo();
        String[] pairs = StringUtils.getStrings(data, ';');
        res.mDefaultBucketName = pairs[0];
        res.mBuckets = new BucketInfo[pairs.length - 1];
        for (int i = 0; i< res.mBuckets.length; i++) {
            res.mBuckets[i] = new BucketInfo();
            int index = pairs[i + 1].indexOf(':');
            // A piece without ':' still yields a BucketInfo, but its name and flag stay null.
            if (index >= 0) {
                res.mBuckets[i].mName = pairs[i + 1].substring(0, index);
                res.mBuckets[i].mUsed = pairs[i + 1].substring(index + 1);
            }
        }
        return res;
    }

    /**
     * Comma-joins the names of buckets whose flag is exactly "y". The example list above gives
     * "b1".
     */
    public String getUsedList() {
        if (mBuckets == null) {
            return "";
        }
        StringBuffer buckets_list = new StringBuffer();
        for (int i = 0; i< mBuckets.length; i++) {
            if (mBuckets[i].mUsed != null && mBuckets[i].mUsed.equals("y")) {
                if (buckets_list.length() > 0) {
                    buckets_list.append(",");
                }
                buckets_list.append(mBuckets[i].mName);
            }
        }
        return buckets_list.toString();
    }
}

/*
 * A name/value pair stored as "name:value" text, with helpers that map lists of pairs to string
 * arrays and back.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class FileProp {
    public String mName;
    public String mValue;
    public FileProp() {
    }
    public FileProp(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * Null parts are written as nothing, so a pair with both fields null gives ":".
     */
    public String toDataString() {
        StringBuffer res = new StringBuffer();
        if (mName != null) {
            res.append(mName);
        }
        res.append(':');
        if (mValue != null) {
            res.append(mValue);
        }
        return res.toString();
    }

    public static FileProp getFromDataString(String val) {
        // Splits at the first ':', so "color:red:dark" gives name "color" and value "red:dark".
        int index = val.indexOf(':');
        // A leading ':' or no ':' at all yields a FileProp with both fields null. "a:" gives value
        // "". A name containing ':' therefore does not survive a round trip.
        if (index > 0) {
            if (index + 1 < val.length()) {
                return new FileProp(val.substring(0, index), val.substring(index + 1));
            } else {
                return new FileProp(val.substring(0, index), "");
            }
        } else {
            return new FileProp();
        }
    }

    public static String[] fromList(ArrayList<FileProp> props) {
        String[] res = new String[props.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = props.get(i).toDataString();
        }
        return res;
    }

    public static ArrayList<FileProp> fromArray(String[] props) {
        ArrayList<FileProp> res = new ArrayList<FileProp>();
        for (int i = 0; i < props.length; i++) {
            res.add(getFromDataString(props[i]));
        }
        return res;
    }
}

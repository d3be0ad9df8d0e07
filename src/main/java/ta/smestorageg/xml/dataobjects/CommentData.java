/*
 * Holds one comment's text, date and author, and serialises them as three writeUTF strings in that
 * fixed order. toDataArray and the byte[] constructor round-trip a single comment through a byte
 * array. exportToStream and fromStream write and read a comment within a caller's stream, so
 * several comments can follow one another. Readers must use the same order as writers.
 */
package ta.smestorageg.xml.dataobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommentData {
    public String mText;
    public String mDate;
    public String mUserName;

    /**
     * Lets fromStream create an empty instance before filling its fields.
     */
    protected CommentData() {}
    
    public CommentData(XmlData xml_data) {
        mText = xml_data.getValueSafe("comment");
        mDate = xml_data.getValueSafe("commentedat");
        mUserName = xml_data.getValueSafe("us_name");
    }


    public byte[] toDataArray() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        // DataOutputStream.writeUTF throws NullPointerException for null, so null fields are
        // replaced with "" on this object itself before writing. writeUTF also throws
        // UTFDataFormatException when a string encodes to more than 65535 bytes.
        if (mText == null) {
            mText = "";
        }
        dOut.writeUTF(mText);
        if (mDate == null) {
            mDate = "";
        }
        dOut.writeUTF(mDate);
        if (mUserName == null) {
            mUserName = "";
        }
        dOut.writeUTF(mUserName);
        return bOut.toByteArray();
    }

    public CommentData(byte[] data_array) throws IOException {
        DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(data_array));
        mText = dIn.readUTF();
        mDate = dIn.readUTF();
        mUserName = dIn.readUTF();
    }

    /**
     * Writes the same layout as toDataArray, into a stream the caller owns, with the same
     * null-to-empty replacement.
     */
    public void exportToStream(DataOutputStream dOut) throws IOException {
        if (mText == null) {
            mText = "";
        }
        dOut.writeUTF(mText);
        if (mDate == null) {
            mDate = "";
        }
        dOut.writeUTF(mDate);
        if (mUserName == null) {
            mUserName = "";
        }
        dOut.writeUTF(mUserName);
    }

    public static CommentData fromStream(DataInputStream dIn) throws IOException {
        CommentData res = new CommentData();
        res.mText = dIn.readUTF();
        res.mDate = dIn.readUTF();
        res.mUserName = dIn.readUTF();
        return res;
    }
}

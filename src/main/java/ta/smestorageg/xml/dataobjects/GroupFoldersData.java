/*
 * Group identity plus root and current folder IDs, convertible to and from a four-string array.
 */
package ta.smestorageg.xml.dataobjects;

public class GroupFoldersData {
        public String mGroupID;
        public String mGroupTitle;
        public String mRootFolder;
        public String mCurFolder;
        public GroupFoldersData(String group_id, String group_title) {
            mGroupID = group_id;
            mGroupTitle = group_title;
            // The root folder starts as "0", and no current folder is set yet.
            mRootFolder = "0";
            mCurFolder = null;
        }
        
        /**
         * Fixed order: group ID, title, root folder, current folder. The array constructor reads
         * the same positions.
         */
        public String[] toDataArray() {
            return new String[] {mGroupID, mGroupTitle, mRootFolder, mCurFolder};
        }
        
        /**
         * Fills fields from the front of the array as far as it reaches, so a two-element array
         * sets only ID and title. Unlike the other constructor, this leaves the root folder null
         * rather than "0". A null array leaves every field null.
         */
        public GroupFoldersData(String[] data) {
            if (data != null) {
                int index = 0;
                if (data.length > index) {
                    mGroupID = data[index++];
                }
                if (data.length > index) {
                    mGroupTitle = data[index++];
                }
                if (data.length > index) {
                    mRootFolder = data[index++];
                }
                if (data.length > index) {
                    mCurFolder = data[index++];
                }
            } 
        }
    }

package ta.smestorageg.utils;

import java.util.Comparator;

import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Puts directories before files, then orders each group by the chosen criterion.
 */
public class CloudFileComparator implements Comparator<CloudFileInfo>{

    /**
     *File sorter criteria
     */
	SortCriteriaEnum mSortType;

	/**
	 * Constructor
	 */
    public CloudFileComparator() {
    	mSortType = SortCriteriaEnum.SORT_BY_NAME;
    }

	/**
	 * Constructor
	 * @param sort_by:sort criteria
	 */
    public CloudFileComparator(SortCriteriaEnum sort_by) {
    	mSortType = sort_by;
    }

    /**
     * compare by file names
     * @param o1:first file
     * @param o2:second file
     * @return comparison result
     */
    public int compareByName(CloudFileInfo o1, CloudFileInfo o2){
    	int res = 0;
    	// Any exception, such as a null file name, is swallowed and the pair counts as equal.
    	try{
    		res = o1.getFileName().compareToIgnoreCase(o2.getFileName());
    	}
    	catch(Exception err){
    	}
    	return res;
    }

    /**
     * compare by file sizes
     * @param o1:first file
     * @param o2:second file
     * @return comparison result
     */
    public int compareBySize(CloudFileInfo o1, CloudFileInfo o2){
    	int res = 0;
    	try{
    		long dif = o1.getFileSize() - o2.getFileSize();
    		if (dif != 0){
    			// The long difference is reduced to -1 or 1 because it cannot be returned as an
    			// int.
    			res = dif < 0 ? -1 : 1;
    		}
    	}
    	catch(Exception err){
    	}
    	return res;
    }

    /**
     * compare by file modification dates
     * @param o1:first file
     * @param o2:second file
     * @return comparison result
     */
    public int compareByDate(CloudFileInfo o1, CloudFileInfo o2){
    	int res = 0;
    	try{
    		long t1 = o1.getModified();
    		long t2 = o2.getModified();
    		long dif = t1 - t2;
    		if (dif != 0){
    			res = dif < 0 ? -1 : 1;
    		}
    	}
    	catch(Exception err){
    	}
    	return res;
    }

    /**
     * compare files by isDirectory flags
     * @param o1:first file
     * @param o2:second file
     * @return comparison result
     */
    public int compareByType(CloudFileInfo o1, CloudFileInfo o2){
    	int res = 0;
    	try{
    		// Two directories or two files tie here (res stays 0), so the sort criterion decides.
    		// A directory against a file gives -1.
    		if (!(o1.isDirectory() && o2.isDirectory())){
    			if (o1.isDirectory()){
    				res = -1;
    			}
    			else if (o2.isDirectory()){
    				res = 1;
    			}
    		}
    	}
    	catch(Exception err){
    	}
    	return res;
    }

    /**
     * compare method  
     */
	@Override
	public int compare(CloudFileInfo o1, CloudFileInfo o2) {
		int res = compareByType(o1, o2);
		if (res == 0){
			switch(mSortType){
			case SORT_BY_DATE:
				res = compareByDate(o1, o2);
				break;
			case SORT_BY_NAME:
				res = compareByName(o1, o2);
				break;
			// Type order falls back to name order, since directories were already grouped above.
			case SORT_BY_TYPE:
				res = compareByName(o1, o2);
				break;
			case SORT_BY_SIZE:
				res = compareBySize(o1, o2);
				break;
			// An unknown criterion keeps only the directory-first grouping.
			default:
				res = 0;
				break;
			}
		}
		return res;
	}
}

/*
 * Turns lists of parsed XML records into typed arrays and optionally sorts them, and also serves
 * as the Comparator for that sorting. Each converter wraps the list elements in the target type,
 * in list order. The sort variants then run Arrays.sort with a new SortHelpers, whose compare
 * picks an ordering from the runtime type of its first argument. Apart from sortSharedFolders,
 * each conversion has one overload for a raw Vector and one for an ArrayList of XmlData.
 */
package ta.smestorageg.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.LocalFileInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

public class SortHelpers implements Comparator {

	/**
	 * The Vector overloads cast each element to XmlData, so any other element type throws
	 * ClassCastException. An empty Vector gives an empty array.
	 */
	public static BackgroundTask[] convertToBackgroundTask(Vector foundFiles) {
		BackgroundTask[] res = new BackgroundTask[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new BackgroundTask((XmlData)foundFiles.elementAt(i));
		}
		return res;
	}

	public static ProviderInfo[] convertToProviderInfo(Vector foundFiles) {
		ProviderInfo[] res = new ProviderInfo[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new ProviderInfo((XmlData)foundFiles.elementAt(i));
		}
		return res;
	}

	/**
	 * Keeps the Vector's order; convertToSortedFiles gives the directory-first ordering instead.
	 */
	public static CloudFileInfo[] convertToFiles(Vector foundFiles) {
		CloudFileInfo[] res = new CloudFileInfo[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new CloudFileInfo((XmlData)foundFiles.elementAt(i));
		}
		return res;
	}

	public static CloudFileInfo[] convertToSortedFiles(Vector foundFiles) {
		return sortCloudFiles(foundFiles);
	}

	/**
	 * Package-private, unlike the public sortSharedFiles it delegates to, so only classes in this
	 * package can call it by this name.
	 */
	static SharedFileInfo[] convertToSharedFiles(Vector foundFiles) {
		return sortSharedFiles(foundFiles);
	}

	public static CloudFileInfo[] sortCloudFiles(Vector data) {
		CloudFileInfo[] res = new CloudFileInfo[data.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new CloudFileInfo((XmlData)data.elementAt(i));
		}
		Arrays.sort(res, new SortHelpers());
		return res;
	}

	public static SharedFileInfo[] sortSharedFiles(Vector data) {
		SharedFileInfo[] res = new SharedFileInfo[data.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new SharedFileInfo((XmlData)data.elementAt(i));
		}
		Arrays.sort(res, new SortHelpers());
		return res;
	}

	/**
	 * Unlike the other helpers, this does not wrap XmlData. The Vector must already hold
	 * SharedFolderInfo objects, or the cast throws ClassCastException.
	 */
	public static SharedFolderInfo[] sortSharedFolders(Vector data) {
		SharedFolderInfo[] res = new SharedFolderInfo[data.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = (SharedFolderInfo)data.elementAt(i);
		}
		// Arrays.sort on objects is stable, so elements that compare as 0 keep their input order.
		Arrays.sort(res, new SortHelpers());
		return res;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o, Object o1) {
		// Both arguments must be of the same kind, because o1 is cast to the type found for o.
		// Mixing a CloudFileInfo with a LocalFileInfo, for example, throws ClassCastException.
		if (o instanceof CloudFileInfo)
			return compareCloudFiles((CloudFileInfo)o, (CloudFileInfo)o1);
		if (o instanceof LocalFileInfo)
			return compareLocalFiles((LocalFileInfo)o, (LocalFileInfo)o1);
		if (o instanceof ProviderMetaData)
			return compareFields((ProviderMetaData)o, (ProviderMetaData)o1);
		// Any other element type compares as equal, so the stable sort leaves such arrays in input
		// order.
		return 0;
	}

	/**
	 * Directories come before files. Within each group, names are compared after upper-casing, so
	 * folder "zeta" precedes file "Alpha", and "b.txt" against "A.TXT" gives a positive result,
	 * putting A.TXT first.
	 */
	int compareCloudFiles(CloudFileInfo f1, CloudFileInfo f2) {
		if (f1.isDirectory()) {
    		if (!f2.isDirectory()) {
    			return -1;
    		}
    	}
    	else {
    		if (f2.isDirectory()) {
    			return 1;
    		}
    	}
		return f1.getFileName().toUpperCase().compareTo(f2.getFileName().toUpperCase());
	}

	/**
	 * Uses the same directory-first rule as for cloud files, but directories are keyed by full
	 * path and files by bare name, both upper-cased.
	 */
	int compareLocalFiles(LocalFileInfo f1, LocalFileInfo f2) {
		if (f1.isDirectory()) {
    		if (!f2.isDirectory()) {
    			return -1;
    		}
    	}
    	else {
    		if (f2.isDirectory()) {
    			return 1;
    		}
    	}

		String txt1 = "";
		if (f1.isDirectory()) {
			txt1 = f1.getPath();
		}
		else {
			txt1 = f1.getFileName();
		}

		String txt2 = "";
		if (f2.isDirectory()) {
			txt2 = f2.getPath();
		}
		else {
			txt2 = f2.getFileName();
		}

		return txt1.toUpperCase().compareTo(txt2.toUpperCase());
	}

	// Login fields go before password fields
	int compareFields(ProviderMetaData o, ProviderMetaData o1) {
		int res = 0;
		// Only a pass/login pair gets an order: o containing "pass" against o1 containing "login"
		// gives 1, the reverse gives -1, and every other pair gives 0. Matching is a
		// case-sensitive substring test, and a name holding both words takes the "pass" branch, so
		// "passlogin" against "login" returns 1.
		if (o.mName.contains("pass")) {
			if (o1.mName.contains("login")) {
				res = 1;
			}
		}
		else {
			if (o.mName.contains("login")) {
				if (o1.mName.contains("pass")) {
					res = -1;
				}
			}
		}

		return res;
	}

	/**
	 * The ArrayList overloads need no cast, since the list is typed as XmlData.
	 */
	public static CloudFileInfo[] convertToFiles(ArrayList<XmlData> foundFiles) {
		CloudFileInfo[] res = new CloudFileInfo[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new CloudFileInfo(foundFiles.get(i));
		}
		return res;
	}

	public static CloudFileInfo[] sortCloudFiles(ArrayList<XmlData> data) {
		CloudFileInfo[] res = new CloudFileInfo[data.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new CloudFileInfo(data.get(i));
		}
		Arrays.sort(res, new SortHelpers());
		return res;
	}

	public static CloudFileInfo[] convertToSortedFiles(ArrayList<XmlData> data) {
		return sortCloudFiles(data);
	}

	public static BackgroundTask[] convertToBackgroundTask(ArrayList<XmlData> foundFiles) {
		BackgroundTask[] res = new BackgroundTask[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new BackgroundTask(foundFiles.get(i));
		}
		return res;
	}

	public static ProviderInfo[] convertToProviderInfo(ArrayList<XmlData> foundFiles) {
		ProviderInfo[] res = new ProviderInfo[foundFiles.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new ProviderInfo(foundFiles.get(i));
		}
		return res;
	}

	static SharedFileInfo[] convertToSharedFiles(ArrayList<XmlData> foundFiles) {
		return sortSharedFiles(foundFiles);
	}

	public static SharedFileInfo[] sortSharedFiles(ArrayList<XmlData> data) {
		SharedFileInfo[] res = new SharedFileInfo[data.size()];
		for (int i=0; i<res.length; i++) {
			res[i] = new SharedFileInfo(data.get(i));
		}
		Arrays.sort(res, new SortHelpers());
		return res;
	}

}

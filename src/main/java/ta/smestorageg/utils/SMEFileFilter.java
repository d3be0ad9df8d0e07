/*
 * Accepts every file name except those beginning with a dot.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.FilenameFilter;

public class SMEFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		
		return !filename.startsWith(".");
	}

}

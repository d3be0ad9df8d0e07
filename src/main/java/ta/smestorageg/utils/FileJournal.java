/*
 * Keeps text records in a file, one per line, each ended by a newline. Records are appended one at
 * a time, read back as a Vector of lines, or rewritten whole by deleting the file and writing
 * every line again. The remove methods read all records, drop one match, and rewrite the file. A
 * missing file is created on read, so it reads as an empty list.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileJournal {

	static final int SEPARATOR ='\n';

	/**
	 * Splits on newlines, keeping empty middle lines but adding no empty line after a trailing
	 * newline; for example, "a\n\nb\n" gives ["a", "", "b"].
	 */
	static Vector getLines(String all_in){
		String all = all_in;
		Vector lines = new Vector();
		int index;
		while((index = all.indexOf(SEPARATOR)) != -1){
			String curLine = all.substring(0, index);
			all = all.substring(index + 1);
			lines.addElement(curLine);
		}
		if (all.length() > 0){
			lines.addElement(all);
		}
		return lines;
	}
	
	public static void clearFileRecords( String dir_name, String file_name){
		File syncFileFC = new File(dir_name, file_name);
		if (syncFileFC.exists()){
			syncFileFC.delete();
		}
	}

	public static Vector getFileRecords( String dir_name, String file_name) throws Exception{

		File fc = new File(dir_name, file_name);
		if (!fc.exists()){
			// Creating the missing file lets a first read return an empty list instead of
			// throwing.
			fc.createNewFile();
		}
		FileInputStream sIn = new FileInputStream( fc );

		String all = FileUtils.readStreamString(sIn);
		sIn.close();
		
		return FileUtils.getLines(all);
	}
	
	public static void addFileRecord( String dir_name, String file_name, String recordLine) throws IOException{
		File syncFileFC = new File(dir_name, file_name);
		if (syncFileFC.exists() == false){
			syncFileFC.createNewFile();
		}
		// Append mode adds the record after the existing ones.
		FileOutputStream out = new FileOutputStream(syncFileFC, true);
		out.write(recordLine.getBytes());
		out.write(SEPARATOR);
		out.close();
	}
	
	public static void setFileRecords( String dir_name, String file_name, Vector recordLines) throws IOException{
		String[] lines = new String[recordLines.size()];
		for (int i = 0; i < lines.length; i++){
			// Elements are stored through toString, so non-string elements are written in that
			// form.
			lines[i] = recordLines.elementAt(i).toString();
		}
		setFileRecords(dir_name, file_name, lines);
	}
	
	public static void setFileRecords( String dir_name, String file_name, String[] recordLines) throws IOException{
		File syncFileFC = new File(dir_name, file_name);
		if (syncFileFC.exists()){
			syncFileFC.delete();
		}
		syncFileFC.createNewFile();
		// The file was just recreated empty, so this append mode writes from the start.
		FileOutputStream out = new FileOutputStream(syncFileFC, true);
		for (int i = 0; i < recordLines.length; i++){
			out.write( recordLines[i].getBytes());
			out.write(SEPARATOR);
		}
		out.close();
	}

	public static void removeRecord( String dir_name, String file_name, String recordLine) throws Exception{
		Vector lines = getFileRecords(dir_name, file_name);
		// Vector.remove(Object) drops only the first equal record; duplicates remain.
		if (lines.contains(recordLine)){
			lines.remove(recordLine);
			setFileRecords(dir_name, file_name, lines);
		}
	}

	// removes the first record starting with the part of recordLine before the first tab
	public static void removeRecordEx( String dir_name, String file_name, String recordLine) throws Exception{
		Vector lines = getFileRecords(dir_name, file_name);
		String line;
		String record;
		int index;
		index = recordLine.indexOf('\t');
		if (index==-1)
			line = recordLine;
		else
			line = recordLine.substring(0, index);   
		
		for (int i = 0; i < lines.size(); i++){ 
			record = lines.elementAt(i).toString();
			// The match is by prefix: for "a.txt\t5" the key is "a.txt", so a record "a.txt\t9"
			// matches.
			if (record.startsWith(line)){
				lines.remove(i);
				setFileRecords(dir_name, file_name, lines);
				// The loop stops after one removal because the indexes shift after remove and only
				// the first match should go.
				break;
			}
		}
	}
}

/*
 * Static helpers that keep keyed text records in a single file, one DataOutputStream.writeUTF
 * string per record. Lookups (getRecord, hasRecord) scan from the start and stop at the first
 * match. addRecord and removeRecord instead read every record into memory, then truncate and
 * rewrite the file. All but hasRecord create an empty file when it is missing, so even a read can
 * leave a new file behind. The SyncRecord overloads key records by mName in a folder's
 * SyncManager.SYNC_FILE_NAME file, and createSyncFile writes a fresh file from a list.
 */
package ta.smestorageg.synctools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Record store: a file of writeUTF strings, each with a two-byte length prefix, so one encoded
 * record is limited to 65535 bytes. A record matches when its first line is key_value, and the
 * first match in file order wins.
 */
public class DotSyncDB 
{
	/**
	 * A key must equal the whole record or be followed by a newline: key "a.txt" matches "a.txt"
	 * and "a.txt\n12", but not "a.txt2\n12".
	 */
	static boolean isKey(String line, String key_value)
	{
		return line.equals(key_value) || line.startsWith(key_value + "\n");
	}
	
	/**
	 * Returns the whole matching record, key line included, or null when none matches.
	 */
	static public String getRecord(File rec_file, String key_value) throws IOException
	{
		String res = null;
		if (!rec_file.exists())
			rec_file.createNewFile();
		DataInputStream reader = new DataInputStream(new FileInputStream(rec_file)); 
		while (true)
		{
        	String cur_line = readUTF(reader);
        	if (cur_line == null)
        		break;
        	if (isKey(cur_line, key_value))
			{
        		res = cur_line;
        		break;
			}
		}
		reader.close();
		return res;		
	}
	
	/**
	 * Drops every record keyed key_value, then appends new_line last and rewrites the
	 * whole file. The other records keep their order.
	 */
	static public void addRecord(File rec_file, String new_line, String key_value) throws IOException
	{
		Vector<String> lines = new Vector<String>();
		if (!rec_file.exists())
			rec_file.createNewFile();
		DataInputStream reader = new DataInputStream(new FileInputStream(rec_file));
		while (true)
		{
        	String cur_line = readUTF(reader);
        	if (cur_line == null)
        		break;
        	
        	if (!isKey(cur_line, key_value))
        		lines.add(cur_line);
		}
		reader.close();
		lines.add(new_line);
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(rec_file, false));
		for (int i=0; i < lines.size(); i++)
			writer.writeUTF(lines.elementAt(i));
		writer.close();
	}
	
	/**
	 * Same read-and-rewrite as addRecord without appending; a key with no match rewrites the file
	 * unchanged.
	 */
	static public void removeRecord(File rec_file, String key_value) throws IOException
	{
		Vector<String> lines = new Vector<String>();
		if (!rec_file.exists())
			rec_file.createNewFile();
		DataInputStream reader = new DataInputStream(new FileInputStream(rec_file));
		while (true)
		{
        	String cur_line = readUTF(reader);
        	if (cur_line == null)
        		break;
        	
        	if (!isKey(cur_line, key_value))
        		lines.add(cur_line);
		}
		reader.close();
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(rec_file, false));
		for (int i=0; i < lines.size(); i++)
			writer.writeUTF(lines.elementAt(i));
		writer.close();
	}
	
	static public Vector<String> getRecords(File rec_file) throws IOException
	{
		Vector<String> lines = new Vector<String>();
		if (!rec_file.exists())
			rec_file.createNewFile();
		DataInputStream reader = new DataInputStream(new FileInputStream(rec_file));
		while (true)
		{
        	String cur_line = readUTF(reader);
        	if (cur_line == null)
        		break;
        	
       		lines.add(cur_line);
		}
		reader.close();
		return lines;
	}
	
	/**
	 * End of stream gives null, which ends every scan loop; a stream that ends partway through a
	 * record also makes readUTF throw EOFException and is treated the same way, while other IO
	 * errors propagate.
	 */
	static String readUTF(DataInputStream s_in) throws IOException
	{
		String res = null;
		try
		{
			res = s_in.readUTF();
		}catch (EOFException ex) {}
		return res;
	}
		
	/**
	 * Keys the record by rec.mName, which must be the first line of toDataString for isKey to find
	 * it again.
	 */
	static public void addRecord(String inbox_folder, SyncRecord rec) throws IOException
	{
		String new_line = rec.toDataString();
		String key_value = rec.mName;
		addRecord(new File(inbox_folder, SyncManager.SYNC_FILE_NAME), new_line, key_value);
	}
	
	static public String getRecord(String inbox_folder, String file_name) throws IOException
	{
		return getRecord(new File(inbox_folder, SyncManager.SYNC_FILE_NAME), file_name);
	}
	
	/**
	 * Any existing file is replaced; records are written in vector order with no check for
	 * duplicate keys.
	 */
	static public void createSyncFile(File rec_file, Vector<SyncRecord> recs) throws IOException
	{
		if (rec_file.exists())
			rec_file.delete();
		rec_file.createNewFile();
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(rec_file, false));
		for (int i=0; i < recs.size(); i++)
		{
			SyncRecord rec = recs.elementAt(i);
			writer.writeUTF(rec.toDataString());
		}
		writer.close();
	}
	
	/**
	 * Unlike the other readers, this does not create the file, and it returns false when the file
	 * is absent.
	 */
	static public boolean hasRecord(File rec_file, String key_value) throws IOException
	{
		boolean res = false;
		if (rec_file.exists())
		{
			DataInputStream reader = new DataInputStream(new FileInputStream(rec_file)); 
			while (true)
			{
	        	String cur_line = readUTF(reader);
	        	if (cur_line == null)
	        		break;
	        	if (isKey(cur_line, key_value))
				{
	        		res = true;
	        		break;
				}
			}
			reader.close();
		}
		return res;
	}
}

package ta.smestorageg.notes;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SettingsStore;

/**
 * The local notes folder: "SMENotes" in the app's base folder, one sub-folder per category. The
 * notes sync pairs this folder with a cloud folder.
 */
public class NotesTools
{
	static final String NOTES_DIR_NAME = "SMENotes";
	
	/**
	 * The folder is created when missing. When the base folder cannot be reached, the notes are
	 * kept in the app's own files folder instead.
	 */
	public static File getNotesDir(Context ctx)
	{
		String base;
		try
		{
			base = new SettingsStore(ctx).getBaseFolderPath();
		}
		catch(IOException err)
		{
			base = ctx.getFilesDir().getPath();
		}
		
		return new File(FileUtils.getSyncFolderPath(base, true, NOTES_DIR_NAME));
	}
	
	public static boolean isRoot(Context ctx, File dir)
	{
		return getNotesDir(ctx).equals(dir);
	}
	
	/**
	 * Throws when the category cannot be made, for example when it already exists.
	 */
	public static void createNotesSubDir(File parent, String name) throws IOException
	{
		File dir = new File(parent, name);
		if (!dir.mkdirs())
			throw new IOException("Cannot create " + dir.getPath());
	}
}

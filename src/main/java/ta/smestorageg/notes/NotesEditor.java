package ta.smestorageg.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.utils.FileUtils;

/**
 * Edits one text note. ACTION_EDIT opens the file of the data Uri: its name without ".txt" is the
 * title and its contents the text. ACTION_INSERT gets the folder of a new note. Subclasses fill
 * the fields in onInit/onResume and save or delete elsewhere (RemoteNotesEditor).
 */
public class NotesEditor extends BaseActivity
{
	static final int MENU_ITEM_SAVE = 1;
	static final int MENU_ITEM_DELETE = 2;
	
	protected EditText mTitle;
	protected EditText mText;
	
	/**
	 * Set by any edit after the note was loaded, so that Back asks whether to save.
	 */
	boolean mChanged = false;
	
	protected TextWatcher mChangeWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			mChanged = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	
	/**
	 * The note's file, null for a new note, and the folder that holds it.
	 */
	File mFile;
	File mDir;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		mTitle = (EditText)findViewById(R.id.note_title);
		mText = (EditText)findViewById(R.id.note_text);
		
		onInit();
	}
	
	@Override
	public int getLayoutXML()
	{
		return R.layout.notes_editor;
	}
	
	/**
	 * Reads the note named by the intent. The watcher is added after the texts are set, so that
	 * loading does not count as a change.
	 */
	protected void onInit()
	{
		try
		{
			File file = FileUtils.fileFromUri(getIntent().getData());
			if (Intent.ACTION_INSERT.equals(getIntent().getAction()))
			{
				mDir = file;
			}
			else
			{
				mFile = file;
				mDir = file.getParentFile();
				mTitle.setTextKeepState(getNoteTitle(file));
				mText.setTextKeepState(FileUtils.readTextFile(file));
			}
		}
		catch(Exception err)
		{
			showErr(getString(R.string.error_title), err);
		}
		
		mTitle.addTextChangedListener(mChangeWatcher);
		mText.addTextChangedListener(mChangeWatcher);
	}
	
	/**
	 * "shopping.txt" gives "shopping"; other names are kept whole.
	 */
	static String getNoteTitle(File file)
	{
		String name = file.getName();
		if (name.endsWith(".txt"))
			name = name.substring(0, name.length() - 4);
		
		return name;
	}
	
	/**
	 * A title must not be empty and must be usable as a file name.
	 */
	protected boolean validateFileName()
	{
		String title = mTitle.getText().toString().trim();
		return title.length() > 0 && !title.matches(".*[\\\\/:*?\"<>|].*");
	}
	
	/**
	 * Writes the text to the note's file. A new or retitled note gets the file "title.txt" (as in
	 * the notes list's rename), and the file under the old title is removed. Returns true when the
	 * editor may close.
	 */
	protected boolean saveNote()
	{
		boolean res = false;
		try
		{
			if (!validateFileName())
			{
				showInfo(getString(R.string.error_title), 
						getString(R.string.Pleaseprovidevalidtitle));
			}
			else
			{
				String title = mTitle.getText().toString().trim();
				File file = mFile;
				if (file == null || !title.equals(getNoteTitle(file)))
				{
					if (!title.endsWith(".txt"))
						title += ".txt";
					file = new File(mDir, title);
				}
				
				FileUtils.saveAs(file, mText.getText().toString());
				if (mFile != null && !mFile.equals(file))
					mFile.delete();
				
				mFile = file;
				mChanged = false;
				res = true;
			}
		}
		catch(Exception err)
		{
			showErr(getString(R.string.error_title), err);
		}
		
		return res;
	}
	
	/**
	 * Removes the note's file; a new note has none. Returns true when the editor may close.
	 */
	protected boolean deleteNote()
	{
		if (mFile != null)
			mFile.delete();
		
		return true;
	}
	
	public void showInfo(String title, String txt)
	{
		closeWaitDirect();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(txt);
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}
	
	void showDeleteDlg()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.Delete);
		adb.setMessage(getString(R.string.DeleteConfirm) + " " + mTitle.getText() + "?");
		
		adb = adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (deleteNote())
					doFinish(Activity.RESULT_OK, null);
			}
		});
		
		adb = adb.setNegativeButton(R.string.cancel, null);
		adb.create().show();
	}
	
	/**
	 * Back with unsaved edits asks whether to save them.
	 */
	@Override
	public void onBackPressed()
	{
		if (!mChanged)
		{
			super.onBackPressed();
			return;
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);
		adb.setMessage(R.string.notes_save_changes);
		
		adb = adb.setPositiveButton(R.string.notes_save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (saveNote())
					doFinish(Activity.RESULT_OK, null);
			}
		});
		
		adb = adb.setNegativeButton(R.string.notes_discard, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				doFinish(Activity.RESULT_CANCELED, null);
			}
		});
		
		adb.create().show();
	}
	
	@Override
	protected void showQuickAction(View view)
	{
		if (view != null)
		{
			QuickAction options = new QuickAction(this);
			options.addActionItem(makeItem(MENU_ITEM_SAVE, R.string.notes_save, 
					android.R.drawable.ic_menu_save));
			options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, 
					R.drawable.ic_menu_delete));
			options.setOnActionItemClickListener(this);
			options.show(view);
		}
	}
	
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId)
	{
		switch(actionId)
		{
		case MENU_ITEM_SAVE:
			if (saveNote())
				doFinish(Activity.RESULT_OK, null);
			break;
			
		case MENU_ITEM_DELETE:
			showDeleteDlg();
			break;
		}
	}
}

/*
 * Lets the user browse, open, create, rename, delete, mail, search and sync text notes stored in a
 * local notes folder. The current folder and the selected entry are shared state: list clicks, the
 * back key and two quick-action menus read or change them, and showCurDir rebuilds the list after
 * every change. Notes open in NotesEditor, and the list is built again in onResume when the user
 * comes back. A sync runs on a worker thread. It uses a server folder id from settings, or asks
 * the server for one, and posts its UI work back through mHandler. A search walks the whole notes
 * tree in an AsyncTask and passes the matching paths to a results form.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FileInfoForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.FileProp;

/**
 * Acts as its own click, long-click and selection listener for the list, so every handler works on
 * the same mCurDir and mSelected.
 */
public class NotesBrowserForm extends BaseActivity implements AdapterView.OnItemClickListener, 
															AdapterView.OnItemLongClickListener,
															AdapterView.OnItemSelectedListener
{

	/**
	 * Folder whose contents the list shows; it is null until the first onResume sets it to the
	 * notes root, and it keeps its value across pause and resume so the user comes back to the
	 * same folder.
	 */
	File mCurDir;
	
	/**
	 * Entry under the current selection, taken from the adapter row by setSelected; it is cleared
	 * to null each time the list is rebuilt, and the menu actions act on it.
	 */
	File mSelected;
	
	ListView mList;
	
	/**
	 * Action ids for the quick-action menus, matched in the switch of each menu's click listener.
	 */
	public static final int MENU_ITEM_VIEW = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_NEW_NOTE = 3;
	public static final int MENU_ITEM_NEW_DIR = 4;
	public static final int MENU_ITEM_RENAME = 5;
	public static final int MENU_ITEM_SYNC = 6;
	public static final int MENU_ITEM_MAIL = 7;
	public static final int MENU_ITEM_SEARCH = 8;
	public static final int MENU_ITEM_SRV_FOLDER = 9;
	
	/**
	 * mCurDir is still null at this point, so the title set here is the generic notes title; the
	 * folder itself is first listed in onResume.
	 */
	public void onCreate(Bundle icicle) 
	{		
		super.onCreate(icicle);

		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		setPageTitleString(getPageTitle());
		
		// A failure to get or change the action bar is ignored, so the activity still starts.
		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception err)
		{
		}
	}
		
	/**
	 * Shows the generic notes title when no folder is set yet or the current folder's name equals
	 * NOTES_DIR_NAME, and otherwise the folder's own name; inside a subfolder named Work, for
	 * example, the title is Work.
	 */
	protected String getPageTitle()
	{
		return mCurDir == null || mCurDir.getName().equals(NotesTools.NOTES_DIR_NAME) ? 
				getString(R.string.CloudNotes) : mCurDir.getName();
	}
	
	public int getLayoutXML()
    {
        return R.layout.main;
    }

	/**
	 * Picks the notes root only on the first resume, then lists the folder on every resume, so
	 * changes made in the editor are shown on return.
	 */
	protected void onResume()
	{
		super.onResume();
		
		if (mCurDir == null)
		{
			mCurDir = NotesTools.getNotesDir(this);
		}
		
		showCurDir();
	}
	
	/**
	 * Builds one row per entry that SMEFileFilter accepts, sorted by FileComparator; each row
	 * keeps its File in mObject so a clicked position can be mapped back to the file. listFiles
	 * returns null when the folder can't be read, which gives an empty list.
	 */
	ListItem[] getItems()
	{
		ListItem[] res;		
		
		File[] files = mCurDir.listFiles(new SMEFileFilter());
		if (files != null)
		{
			Arrays.sort(files, new FileComparator());		
			res = new ListItem[files.length];
			
			for(int i = 0; i < files.length; i++)
			{
				int curIcon;
				if (files[i].isDirectory())
				{
					curIcon = R.drawable.ic_list_folder;					
				}
				else
				{
					curIcon = R.drawable.ic_list_file_note;
				}
				
				String name = files[i].getName();
				// Cuts the name at its last dot, so plan.v2.txt is shown as plan.v2, while a name
				// with no dot is shown as it is.
				int index = name.lastIndexOf(".");
				if (index != -1)
					name = name.substring(0, index);
				res[i] = new ListItem(name, null, curIcon);
				res[i].mObject = files[i];
			}
		}
		else
		{
			res = new ListItem[0];
		}
		
		// The title is refreshed here because every move to another folder rebuilds the list
		// through this method.
		setPageTitleString(getPageTitle());
		return res;
	}
	
	BaseListAdapter mAdapter;
	/**
	 * Replaces the adapter with a new one and clears mSelected, since old positions and the old
	 * selection no longer match the new rows.
	 */
	void showCurDir()
	{
		mAdapter = new BaseListAdapter(this, getItems(), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
		mSelected = null;
	}
	
	
	/**
	 * pos must be a valid row of the current adapter; the cast relies on getItems having stored a
	 * File in every row.
	 */
	void setSelected(int pos)
	{
		mSelected = (File)((ListItem)mAdapter.getItem(pos)).mObject;
	}
	
		
	/**
	 * Selects the pressed row before the menu is built, because showNotesAction adds item actions
	 * only when mSelected is set.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, 
			int pos, long id)
	{
		setSelected(pos);
		showNotesAction(view);
		// The long press is consumed, so the item is not also opened.
		return true;
	}

	/**
	 * Keeps mSelected in step with keyboard or trackball focus, not only with taps.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, 
			int pos, long id) 
	{
		setSelected(pos);
	}

	
	public void onNothingSelected(AdapterView<?> parent) 
	{
		mSelected = null;
	}

	/**
	 * A folder is entered in place. A file opens in NotesEditor with ACTION_EDIT and request code
	 * 1, and onResume lists the folder again when the editor closes.
	 */
	public void onItemClick(AdapterView adapter, View view, 
			int pos, long id)
	{		
		view.setSelected(true);
		
		setSelected(pos);
		if (mSelected.isDirectory())
		{
			mCurDir = mSelected;
			showCurDir();
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected),
					this, NotesEditor.class);			
			startActivityForResult(intent, 1);
		}
	}	
	
	/**
	 * Back climbs one folder level until the notes root is reached, where it finishes the
	 * activity; the key event is consumed in both cases. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{	
		boolean res;
		
		 if (keyCode == KeyEvent.KEYCODE_BACK) 
	     {			 
			if (NotesTools.isRoot(this, mCurDir))
				finish();
			else
			{
				mCurDir = mCurDir.getParentFile();
				showCurDir();
			}
			
			res = true;
	     }
		 else
		 {
			 res = super.onKeyDown(keyCode, msg);
		 }
		 
		 return res;
	}
	
	/**
	 * Asks for a category name and creates that subfolder under mCurDir; an empty name, or any
	 * exception from createNotesSubDir, shows an error and leaves the list unchanged.
	 */
	void showNewCategoryDlg()
	{
		LayoutInflater factory = LayoutInflater.from(this);		
		
		final View dlgView = factory.inflate(R.layout.single_edit_dlg, null);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		TextView txt = (TextView)dlgView.findViewById(R.id.input_title);
		txt.setText(R.string.CategoryName);
		
				
		adb = adb.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String name = ((EditText)dlgView.findViewById(
								R.id.input_fld)).getText().toString();
						if (name.length() == 0)
						{
							showErr(getString(R.string.Pleaseprovidecategoryname), null);
						}
						else
						{
							try
							{
								NotesTools.createNotesSubDir(mCurDir, name);
								showCurDir();
							}
							catch(Exception err)
							{
								showErr(getString(R.string.error_title), null);
							}
						}
					}
				}
				);
		
		adb = adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
		}
		);
		
		adb.setTitle(R.string.NewCategory);
		adb.setView(dlgView);
		adb.create().show();
	}
	
	/**
	 * The choices come from local_delete_actions. Choice 0 removes the entry only through local
	 * file calls, while choice 1 also passes it to SyncManager.markFileForDelete and shows an
	 * error if that throws.
	 */
	void showDeleteDlg(final File file)
	{		
		 AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		 alert = alert.setTitle(getString(R.string.Delete) + " " + file.getName());
		 alert.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					 switch (which)
					 {
					 case 0:
						 file.delete();
						 FileUtils.delete(file);
						 showCurDir();
						 break;
					 case 1:
						 file.delete();
						 try
						 {
							 SyncManager.markFileForDelete(file);
							 showCurDir();					 
						
						 }
						 catch(Exception err)
						 {
							 showErr(getString(R.string.error_title), null);
						 }
						 break;
					 }
				}
			}).create().show(); 		
	}
	
	void showRenameDlg(final File file)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		
		final View dlgView = factory.inflate(R.layout.rename_dlg, null);		
				
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb = adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String new_name = ((EditText)dlgView.findViewById(
								R.id.new_name)).getText().toString();
						if (new_name.length() == 0)
						{
							showErr(getString(R.string.Pleaseprovidevalidname), null);
						}
						else
						{
							if (!new_name.endsWith(".txt"))
								new_name += ".txt";
							
							File dest = new File(file.getParent(), new_name);
							// A taken name is refused, as renameTo would replace that note; the
							// old name is marked for deletion only once the note has been renamed.
							if (dest.exists() || !file.renameTo(dest))
							{
								showErr(getString(R.string.Pleaseprovidevalidname), null);
								return;
							}
							// An exception while marking the old name is ignored, and the rename
							// is kept.
							try
							{
								SyncManager.markFileForDelete(file);
							}
							catch(Exception err)
							{
								
							}
							showCurDir();
						}
					}
				}
				);
		
		adb = adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
		}
		);
		
		adb = adb.setTitle(R.string.Rename).setView(dlgView);
		
		// Shows the current name, extension included, above the input field.
		TextView old_name = (TextView)dlgView.findViewById(R.id.old_name);
		old_name.setText(file.getName());
		
		adb.create().show();
	}
	
	/**
	 * Runs the sync on a worker thread, always pairing the notes root, not mCurDir, with the
	 * remote id. With no id in settings it asks the server for the My Memos folder id, but unlike
	 * setDefFolder it does not store that id.
	 */
	void doSync()
	{
		showWait();
		
		(new Thread(new Runnable()
		{

			public void run() 
			{
				try
				{
					String remote_id = getSettings().getServerNotesFolderID();
		
					if (remote_id == null)
					{
						boolean isOrgUser = ServerCalls.isOrgUser(getSettings());
						remote_id = ServerCalls.getSyncFolderID(getSettings(), 
								"My Memos", isOrgUser);					
					}
					
					SyncFolderData folder = new SyncFolderData(
						NotesTools.getNotesDir(NotesBrowserForm.this).getPath(), remote_id);
					
					SyncManager.syncFolders(getSettings(), folder, NotesBrowserForm.this);
					
					// The wait dialog and the list are views, so this work is posted to mHandler
					// and runs on the UI thread.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							closeWaitDirect();
							showCurDir();
						}
					});					
					
				}
				catch(Exception err)
				{
					// Errors raised on this worker thread are reported through showErrT rather
					// than showErr.
					showErrT(getString(R.string.error_title), err);					
				}
				
			}			
		})).start();
	}
	

	
	/**
	 * Passes mSelected to Utils.sendFile, with a subject joined from two strings and a fixed body
	 * text; any exception is shown as an error.
	 */
	void sendNoteAsMail()
	{
		try
		{
			Utils.sendFile(this, 
						   getString(R.string.Filessharedwithyouby) + 
						   getString(R.string.app_name), 
						   getString(R.string.Pleasefindanoteattached), mSelected);
		}
		catch(Exception err)
		{
			showErr(getString(R.string.error_title), err);
		}
	}
	

	
	/**
	 * Request code for the folder picker; it is also put into the picker's intent under
	 * REQUEST_TAG, and onActivityResult checks for it.
	 */
	public static final int REQUEST_SELECT_FOLDER = 115;
	/**
	 * Extra key under which the array of found paths goes to the results form.
	 */
	public static final String FOUND_FILES_TAG = "FOUND_FILES_TAG";
	
	/**
	 * Searches every note under the notes root, not only mCurDir, for mFilter. The walk runs in
	 * doInBackground; the progress dialog opens in onPreExecute and closes in onPostExecute or
	 * onCancelled.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void>
	{
		protected String mFilter;
		protected Exception mErr;
		protected ProgressDialog mWaitDlg;
		protected ArrayList<String> mFiles = new ArrayList<String>();
		/**
		 * Set on cancel and checked at each step of the walk, so the recursion stops early.
		 */
		protected boolean mCanceled = false;
		
		public SearchTask(String filer)
		{
			mFilter = filer;
		}
		
		@Override
		protected void onCancelled()
		{
			try
			{
				mCanceled = true;
				mWaitDlg.dismiss();
			}
			catch(Exception err)
			{
			}
		}
		
		protected void onPreExecute()
		{
			try
			{			
				mWaitDlg = ProgressDialog.show(NotesBrowserForm.this, null, 
						getString(R.string.Searching));
				mWaitDlg.setCanceledOnTouchOutside(false);
			}
			catch(Exception err)
			{
			}
		}
		
		/**
		 * Depth-first walk that skips any name starting with a dot, folder or file alike, so
		 * hidden entries are never searched; each matching file is added by its absolute path.
		 */
		void searchFile(File file)
		{
			if (mCanceled)
				return;
			
			if (file.getName().startsWith("."))
				return;
			
			if (file.isDirectory())
			{				
				File[] files = file.listFiles();
				
				for(int i = 0; i < files.length; i++)
					searchFile(files[i]);
			}
			else
			{
				if (FileUtils.searchInFile(file, mFilter))
					mFiles.add(file.getAbsolutePath());
			}
		}
		
		/**
		 * Any exception ends the walk and is kept in mErr, while the paths found before it stay in
		 * mFiles.
		 */
		protected Void doInBackground(Void... args)
		{
			try
			{
				File root = NotesTools.getNotesDir(NotesBrowserForm.this);
				searchFile(root);
			}
			catch(Exception err)
			{
				mErr = err;
			}	
			return null;
		}
		
		protected void onPostExecute(Void res)
		{
			try
			{
				mWaitDlg.dismiss();
			}
			catch(Exception err)
			{
			}	
			
			// Results open only when at least one file matched and no error occurred; otherwise
			// the no-files-found message is shown together with the error, if there is one.
			if (mFiles.isEmpty())
			{
				showErr(getString(R.string.Nofilesfound), mErr);
			}
			else if (mErr != null)
			{
				showErr(getString(R.string.Nofilesfound), mErr);				
			}
			else
			{
				// The list is copied into an array so it can be sent as an intent extra.
				String[] files = new String[mFiles.size()];
				for(int i = 0; i < files.length; i++)
					files[i] = mFiles.get(i);
				
				Intent intent = new Intent(NotesBrowserForm.this, NotesSearchResutsForm.class);
				intent.putExtra(FOUND_FILES_TAG, files);
				startActivityForResult(intent, 1);
			}
		}
	}
	
	/**
	 * Asks for the text to search for; an empty entry shows an error, and any other text starts a
	 * new SearchTask.
	 */
	void showSearchDlg()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		
		final View dlgView = factory.inflate(R.layout.search_note_dlg, null);		
				
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb = adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String filer_txt = ((EditText)dlgView.findViewById(
								R.id.notes_filer)).getText().toString();
						if (filer_txt.length() == 0)
						{
							showErr(getString(R.string.Pleaseprovidefilter), null);
						}
						else
						{
							(new SearchTask(filer_txt)).execute();		
						}
					}
				}
				);
		
		adb = adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
		}
		);
		
		adb = adb.setTitle(R.string.Search).setView(dlgView);
		
		
		adb.create().show();
	}
	
	/**
	 * Tells whether the notes root is registered as a sync folder; any exception is treated as not
	 * synced.
	 */
	boolean areNotesSynced()
	{
		boolean synced = false;
		try
		{
			synced = SyncManager.isSyncFolder(getSettings(), NotesTools.getNotesDir(this).getPath());		
		}
		catch(Exception err)
		{
			
		}
		
		return synced;
	}
	
	/**
	 * Saves a typed server folder name in settings and then starts a sync; an empty name shows an
	 * error.
	 */
	void showFolderNameDlg()
	{
		LayoutInflater factory = getLayoutInflater();
		
		final View dlgView = factory.inflate(R.layout.notes_folder_name_dlg, null);		
				
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb = adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String name = ((EditText)dlgView.findViewById(
								R.id.nameFld)).getText().toString();
						if (name.length() == 0)
						{
							showErr(getString(R.string.Pleaseprovidefoldername), null);
						}
						else
						{
							try
							{
								getSettings().setServerNotesFolderName(name);
								doSync();					
							}
							catch(Exception err)
							{
								showErr(getString(R.string.error_title), null);
							}
						}
					}
				}
				);
		
		adb = adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				
			}
		}
		);
		
		adb.setTitle(R.string.ServerNotesFolder);
		adb.setView(dlgView);
		
		adb.create().show();
	}
	
	/**
	 * Opens the cloud explorer as a folder picker; the chosen folder comes back to
	 * onActivityResult.
	 */
	void selectRemoteFolder()
	{
		Intent intent = new Intent(this, CloudsFileExplorer.class);
		intent.putExtra("REQUEST_TAG", REQUEST_SELECT_FOLDER);
		startActivityForResult(intent, REQUEST_SELECT_FOLDER);			
	}
	
	protected void onActivityResult(int requestCode, 
									int resultCode,
									Intent data)
	{
		// The picked folder's id and name are saved before doSync, which reads the id, so the sync
		// goes to that folder. A canceled pick leaves settings unchanged.
		if (requestCode == REQUEST_SELECT_FOLDER)
		{
			if (resultCode == RESULT_OK)
			{
				String remote_id = data.getStringExtra("DIR_ID");
				String remote_name = data.getStringExtra("DIR_NAME");
				getSettings().setServerNotesFolderID(remote_id);
				getSettings().setServerNotesFolderName(remote_name);
				doSync();
			}
		}
		else
		{
			// Request codes other than REQUEST_SELECT_FOLDER, such as 1 for the editor and
			// REQUEST_NONE for file info, are left to the base class.
			super.onActivityResult(requestCode, 
				   				   resultCode,
				   				   data);
		}
	}
	
	/**
	 * With no stored folder id, it first resolves one through setDefFolder, which calls this
	 * method again once the id is saved. Otherwise it starts a file-info request with code 1, and
	 * onTaskFinished handles the reply.
	 */
	void getFileInfo()
	{
		try
		{
			if (getSettings().getServerNotesFolderID() == null)
			{
				setDefFolder();
			}
			else
			{
				String req = ServerCalls.makeFileInfoReq(getSettings(), 
			    												getSettings().getServerNotesFolderID());
				
				(new ServerCallTask(this, 1, null, req)).execute(); 
			}
		}
		catch(Exception err)
		{
			showErr(getString(R.string.error_title), err);
		}		
	}
	
	/**
	 * Request 1 is the folder-info call from getFileInfo; its XML reply is turned into file
	 * properties and shown in FileInfoForm along with the stored folder id.
	 */
	public void onTaskFinished(int request, Object user_data, 
			XmlPullParser result, Exception err)
	{
		if (err != null)
		{
			 showErr(getString(R.string.error_title), err);
		}
		else if (request == 1)
		{
			try
			{
				Intent intent = new Intent(this, FileInfoForm.class);		
				intent.putExtra("FILE_EX_INFO_TAG", 
							FileProp.fromList(XmlPullParsing.getFileDetials(result)));
				intent.putExtra("FILE_EX_ID_TAG", 
						getSettings().getServerNotesFolderID());
				
				startActivityForResult(intent, REQUEST_NONE);
			}
			catch(Exception err2)
			{
				 showErr(getString(R.string.error_title), err);
			}
		}
	}
	
	/**
	 * Like doSync, it looks up the My Memos folder id when none is stored, but it saves the id in
	 * settings and then calls getFileInfo again on the UI thread, where the stored id now leads to
	 * the request.
	 */
	void setDefFolder()
	{
		showWait();
		
		(new Thread(new Runnable()
		{

			public void run() 
			{
				try
				{
					String remote_id = getSettings().getServerNotesFolderID();
		
					if (remote_id == null)
					{
						boolean isOrgUser = ServerCalls.isOrgUser(getSettings());
						remote_id = ServerCalls.getSyncFolderID(getSettings(), 
								"My Memos", isOrgUser);					
					}
					
					getSettings().setServerNotesFolderID(remote_id);
					
										
					mHandler.post(new Runnable()
					{
						public void run()
						{
							closeWaitDirect();
							
							getFileInfo();
						}
					});					
					
				}
				catch(Exception err)
				{
					showErrT(getString(R.string.error_title), err);					
				}
				
			}			
		})).start();
	}

	/**
	 * Entries depend on state: item actions only with a selection, Send only for files, Sync only
	 * at the notes root, and the server folder entry only once its id is known.
	 * MENU_ITEM_HELP is the help action id and must not clash with the MENU_ITEM values.
	 */
	@Override
	protected void showQuickAction(View view)
	{
		// Nothing is shown without an anchor view.
		if (view != null)
		{
			QuickAction options = new QuickAction(this);
			
			if (mSelected != null)
			{
				options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, 
					R.drawable.ic_menu_open_note));		
				options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, 
							R.drawable.ic_menu_delete));
				options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, 
					R.drawable.ic_menu_rename));			
			
				if (!mSelected.isDirectory())
					options.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, 
							R.drawable.ic_menu_send_note));	
			}
			
			options.addActionItem(makeItem(MENU_ITEM_NEW_NOTE, R.string.NewNote, 
					R.drawable.ic_menu_new_note));	
			options.addActionItem(makeItem(MENU_ITEM_SEARCH, R.string.search, 
					R.drawable.ic_menu_search));	
			
			if (NotesTools.isRoot(this, mCurDir))
							options.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.Sync, 
					R.drawable.ic_menu_sync));	
			
			if (getSettings().getServerNotesFolderID() != null)
			{
				options.addActionItem(makeItem(MENU_ITEM_SRV_FOLDER, R.string.ServerDir, 
						R.drawable.ic_menu_details));	
			}
				
			options.addActionItem(makeItem(MENU_ITEM_NEW_DIR, R.string.NewCategory, 
					R.drawable.ic_menu_new_note_category));	
			
			if (hasFeature(R.string.HasHelp))
				options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, 
					R.drawable.ic_menu_help));	

			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				public void onItemClick(QuickAction source, int pos, int actionId) 
				{		
					switch(actionId)
					{
					// Open enters a selected folder; for a file it opens mSelected in the editor,
					// as a tap on the row does.
					case MENU_ITEM_VIEW:
						if (mSelected != null && mSelected.isDirectory())
						{
							mCurDir = mSelected;
							showCurDir();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_EDIT, 
									Uri.fromFile(mSelected),
									NotesBrowserForm.this, NotesEditor.class);			
							startActivityForResult(intent, 1);
						}
						break;
						
					case MENU_ITEM_DELETE:
						if (mSelected != null)
							showDeleteDlg(mSelected);
						break;
						
					// With a folder selected, New Note first enters that folder; otherwise the
					// editor gets ACTION_INSERT with mCurDir's URI and request code 1.
					case MENU_ITEM_NEW_NOTE:
						if (mSelected != null && mSelected.isDirectory())
						{
							mCurDir = mSelected;
							showCurDir();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_INSERT, Uri.fromFile(mCurDir), 
									NotesBrowserForm.this, NotesEditor.class);			
							startActivityForResult(intent, 1);						
						}
						break;
						
				case MENU_ITEM_NEW_DIR:
					showNewCategoryDlg();
					break;
					
				case MENU_ITEM_RENAME:
					if (mSelected != null)
					{
						showRenameDlg(mSelected);
					}
					break;
					
				case MENU_ITEM_MAIL:
					if (mSelected != null)
					{
						sendNoteAsMail();
					}
					break;					
					
				// A running sync locks the folder; a second one is refused with a toast.
				case MENU_ITEM_SYNC:					
					try
					{
						if (SyncManager.isLocked(NotesTools.getNotesDir(
								NotesBrowserForm.this).getPath()))
						{
							Toast.makeText(NotesBrowserForm.this, R.string.Folderissyncednow,
								Toast.LENGTH_SHORT).show();
						}
						else
						{
							// If the notes root is not registered for sync yet, the user is first
							// asked about choosing a server folder; once it is registered, the
							// sync starts at once.
							if (!areNotesSynced())
								promptForFolder();
							else
							doSync();
						}
					}
					catch(Exception err)
					{
						showErr(getString(R.string.error_title), err);
					}
					break;					
					
				case MENU_ITEM_SRV_FOLDER:
					getFileInfo();
					break;					
					
				case MENU_ITEM_SEARCH:
					showSearchDlg();
					break;
					
				case MENU_ITEM_HELP:
						NotesBrowserForm.this.showHelp();
						break;
				}				
			}});
			
			options.show(view);
		}
	}
	

	/**
	 * Long-press menu holding only the actions for mSelected; its listener handles the same ids as
	 * showQuickAction, except that Sync on an unregistered notes root opens the folder picker
	 * without first asking.
	 */
	protected void showNotesAction(View view)
	{
		if (view != null)
		{
			QuickAction options = new QuickAction(this);
			
			if (mSelected != null)
			{
				options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, 
					R.drawable.ic_menu_open_note));		
				options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, 
							R.drawable.ic_menu_delete));
				options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, 
					R.drawable.ic_menu_rename));			
			
				if (!mSelected.isDirectory())
					options.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, 
							R.drawable.ic_menu_send_note));	
			}
			
			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				public void onItemClick(QuickAction source, int pos, int actionId) 
				{		
					switch(actionId)
					{
					case MENU_ITEM_VIEW:
						if (mSelected != null && mSelected.isDirectory())
						{
							mCurDir = mSelected;
							showCurDir();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_EDIT, 
									Uri.fromFile(mSelected),
									NotesBrowserForm.this, NotesEditor.class);			
							startActivityForResult(intent, 1);
						}
						break;
						
					case MENU_ITEM_DELETE:
						if (mSelected != null)
							showDeleteDlg(mSelected);
						break;
						
					case MENU_ITEM_NEW_NOTE:
						if (mSelected != null && mSelected.isDirectory())
						{
							mCurDir = mSelected;
							showCurDir();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_INSERT, Uri.fromFile(mCurDir), 
									NotesBrowserForm.this, NotesEditor.class);			
							startActivityForResult(intent, 1);						
						}
						break;
						
				case MENU_ITEM_NEW_DIR:
					showNewCategoryDlg();
					break;
					
				case MENU_ITEM_RENAME:
					if (mSelected != null)
					{
						showRenameDlg(mSelected);
					}
					break;
					
				case MENU_ITEM_MAIL:
					if (mSelected != null)
					{
						sendNoteAsMail();
					}
					break;					
					
				case MENU_ITEM_SYNC:					
					try
					{
						if (SyncManager.isLocked(NotesTools.getNotesDir(
								NotesBrowserForm.this).getPath()))
						{
							Toast.makeText(NotesBrowserForm.this, getString(R.string.Folderissyncednow),
								Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (!areNotesSynced())
								selectRemoteFolder();
							else
							doSync();
						}
					}
					catch(Exception err)
					{
						showErr(getString(R.string.error_title), err);
					}
					break;					
					
				case MENU_ITEM_SRV_FOLDER:
					getFileInfo();
					break;					
					
				case MENU_ITEM_SEARCH:
					showSearchDlg();
					break;
				
				case MENU_ITEM_HELP:
					NotesBrowserForm.this.showHelp();
					break;
				}				
			}});
			
			options.show(view);
		}
	}
	
	/**
	 * Asks before opening the folder picker; Not now closes the prompt without syncing.
	 */
	void promptForFolder()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.ChooseFolder);
		adb.setMessage(R.string.SelectServerFolder);
		
		adb = adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{          
				selectRemoteFolder();
				dialog.dismiss();
			}
		});
		
		adb = adb.setNegativeButton(R.string.Notnow, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{          
				dialog.dismiss();
		    }
		});
		
		adb.create().show();	
	}
}

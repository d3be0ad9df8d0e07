/*
 * Lists notes found by a search, whose paths arrive as a string array extra in the launching
 * intent under NotesBrowserForm.FOUND_FILES_TAG. Each resume rebuilds the list from that extra,
 * sorted with FileComparator and shown without extensions. mSelected is the shared current note:
 * clicks, long presses and selection set it, and the QuickAction handlers, the delete and rename
 * dialogs and mail sending act on it. Tapping the same row twice, a selection change or choosing
 * Open starts NotesEditor with ACTION_EDIT on the file's URI. Rename writes the new path back into
 * the intent extra so the next rebuild lists it.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;

public class NotesSearchResutsForm 	extends         BaseActivity 
                                    implements      AdapterView.OnItemClickListener, 
                                                    AdapterView.OnItemLongClickListener, 
                                                    AdapterView.OnItemSelectedListener {
	
    /**
     * These are the QuickAction action IDs. They must stay distinct from each other and from the
     * help item MENU_ITEM_HELP.
     */
    public static final int  MENU_ITEM_VIEW     = 1;
    public static final int  MENU_ITEM_DELETE   = 2;
    public static final int  MENU_ITEM_RENAME   = 5;
    public static final int  MENU_ITEM_MAIL     = 7;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
	    mList = (ListView)findViewById(R.id.listView);
        mList.setOnItemClickListener(this);
        setPageTitleString(getPageTitle());
        
        try {
            // Any failure to enable the up arrow is ignored and the screen goes on without it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
        }

    }
	
	protected String getPageTitle() {
		return getString(R.string.FoundCloudNotes);
	}
	
	public int getLayoutXML() {
		return R.layout.main;
	}
        
	protected void onResume() {
		super.onResume();
		
		// Rebuilding on every resume also refreshes the list after returning from NotesEditor.
		showCurDir();
	}

    ListItem[] getItems() {
    	File[]  files  = getFoundFiles();
    	ListItem[]  res;   

    	if (files!=null) {
    		
    	    // Sorting happens before items are built, so list positions match the sorted order
    	    // that setSelected reads back.
    	    Arrays.sort(files, new FileComparator());
    	    
    		res = new ListItem[files.length]; 
    	
    		for (int i = 0; i<files.length; i++) {
    			int      curIcon;
    			
    			if (files[i].isDirectory())
        			curIcon = R.drawable.ic_list_folder;
    			else
        			curIcon = R.drawable.ic_list_file_note;
    				
    			String    name = files[i].getName();
    			
    			// Only the last dot is cut: "a.b.txt" shows as "a.b", and a name with no dot is
    			// shown whole.
    			int       index = name.lastIndexOf(".");
    			
    			if (index!=-1) {
    				name = name.substring(0, index);
    			}
    			// No drawable is given, so the resource icon is shown; the File kept in mObject is
    			// what setSelected reads.
    			res[i] = new ListItem(name, null, curIcon);
    			res[i].mObject = files[i];
   			
    		}
    	} else
    		res = new ListItem[0];
    	    	
    	setPageTitleString(getPageTitle());
        return res;
    }		

    void showCurDir() {
        // false, false lets the theme filter tint both the main and the trailing icon.
        mAdapter = new BaseListAdapter(this, getItems(), false, false);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        mList.setOnItemSelectedListener(this);
        // A new adapter means old positions no longer apply, so the selection is cleared; the next
        // tap only selects again.
        mSelected = null;
    }

    ListView           mList;
    BaseListAdapter    mAdapter;
    File               mSelected;

    void  setSelected(int pos) {
        // Takes the File from the adapter's item at pos, so pos must be within the current
        // adapter.
        mSelected = (File)((ListItem)mAdapter.getItem(pos)).mObject;
    }
    
	/**
	 * The row is selected first so the menu's handlers act on it. The long press is consumed, so
	 * it does not count as a tap too.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		setSelected(pos);
		showNotekActions(view);
		
		return true;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Unlike a click, a selection change opens the editor at once; request code 1 matches the
		// other editor launches.
		setSelected(pos);

		try {
			Intent  intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class);
				
			startActivityForResult(intent, 1);
		} catch (Exception err) {
			// The error dialog gets the exception so its details can be shown.
			showErr(getString(R.string.error_title), err);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
	}


    /**
     * A first tap only selects; a second tap on the same file opens it. Example: tap A selects A,
     * tap A again opens it, tap B just moves the selection to B.
     */
    public void onItemClick(AdapterView adapter, View view, int pos, long id) {
    	File     prev_selected = mSelected;
    	
    	view.setSelected(true);
    	
    	setSelected(pos);
    	if (prev_selected!=null && prev_selected.equals(mSelected)) {

			Intent  intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), this, NotesEditor.class);
				
			startActivityForResult(intent, 1);
    	}
    }

    /**
     * Item 0 of local_delete_actions deletes only on the device; item 1 also marks the file
     * through SyncManager.markFileForDelete. Both rebuild the list.
     */
    void showDeleteDlg(final File file) {
        DialogInterface.OnClickListener  listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					file.delete();
					FileUtils.delete(file);
					showCurDir();
					break;
					
				case 1:
					file.delete();
					try {
						SyncManager.markFileForDelete(file);
						
						showCurDir();
					} catch (Exception ex) {
						// A failure to mark the file shows a generic error without the exception.
						showErr(getString(R.string.error_title), null);
					}
					break;

				default:
					break;
				}
			}
		};

		AlertDialog.Builder      builder =new AlertDialog.Builder(this);
		builder = builder.setTitle(getString(R.string.Delete) + " " + file.getName());
		
		builder.setItems(R.array.local_delete_actions, listener);
		builder.create().show();
    }

    /**
     * An empty name is refused; ".txt" is added when missing, so "ideas" becomes "ideas.txt" while
     * "ideas.txt" stays as typed.
     */
    void showRenameDlg(final File file) {
		LayoutInflater   factory = LayoutInflater.from(this);
	       
		final View       dlgView = factory.inflate(R.layout.rename_dlg, null);
		AlertDialog.Builder      builder =new AlertDialog.Builder(this);
		
		builder = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int whichButton) {
  			String   new_name = ((EditText)dlgView.findViewById(R.id.new_name)).getText().toString();
  			
  			if (new_name.length()==0) 
  				showErr(getString(R.string.Pleaseprovidevalidname), null);
  			else {
  				
  				if (!new_name.endsWith(".txt"))
  					new_name = new_name + ".txt";
  				
  				// The note stays in its own directory. A taken name is refused, as renameTo
  				// would replace that note.
  				File dest = new File(file.getParent(), new_name);
  				if (dest.exists() || !file.renameTo(dest)) {
  					showErr(getString(R.string.Pleaseprovidevalidname), null);
  					return;
  				}

  				try {
					// The old path is marked for delete after the local rename; a failure here is
					// ignored and the rename still stands.
					SyncManager.markFileForDelete(file);
				} catch (Exception e) {} 
  				
  				// The found notes list the note by its new path from now on.
  				String[] found = getIntent().getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG);
  				found[Arrays.asList(found).indexOf(file.getPath())] = dest.getPath();
  				// The updated array replaces the extra in this activity's intent, which
  				// getFoundFiles reads during showCurDir.
  				getIntent().putExtra(NotesBrowserForm.FOUND_FILES_TAG, found);
  				showCurDir();
  			}
  		  }
  		});
		
		builder = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	  		  public void onClick(DialogInterface dialog, int whichButton) {
	  			  
	  		  }
	  		});
		
		// The dialog shows the current file name above the field for the new one.
		builder = builder.setTitle(R.string.Rename).setView(dlgView);
        
		TextView  old_name = ((TextView)dlgView.findViewById(R.id.old_name));

		old_name.setText(file.getName());
		builder.create().show();
	}    
       
	/**
	 * Shows a wait dialog from onPreExecute until onPostExecute or onCancelled dismisses it;
	 * doInBackground does no work and returns null, and onCancelled also sets mCanceled.
	 */
	class SearchTask  extends AsyncTask<Void, Void, Void> {
		protected boolean        mCanceled = false;
		protected Exception      mErr;
		protected ProgressDialog mWaitDlg;

		public SearchTask() {
    	}
    	
		@Override
		protected void onCancelled() {
			try {
				mCanceled = true;
				mWaitDlg.dismiss();
			} catch (Exception err) {
				
			}
		}
		
		@Override
		protected void onPreExecute() {
			try {
				mWaitDlg = ProgressDialog.show(NotesSearchResutsForm.this, null, getString(R.string.Searching));
				// Taps outside the dialog do not dismiss it.
				mWaitDlg.setCanceledOnTouchOutside(false);
			} catch (Exception err) {
				
			}
		}
		
		protected Void doInBackground(Void... args) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mWaitDlg.dismiss();
			} catch (Exception err) {
				
			}
		}
	}

    
	/**
	 * Runs the sync on a new thread: it looks up the remote "My Memos" folder ID under the root ID
	 * "0", syncs the local notes directory with it, then posts back through mHandler to close the
	 * wait dialog and rebuild the list.
	 */
	void doSync() {
		showWait();
		
		new Thread(new Runnable() {
			public void run() {
				try {
					String root_id = "0";
					    
					String  remote_id = ServerCalls.getSyncFolderID(getSettings(), "My Memos", root_id);

					SyncFolderData    folder = new SyncFolderData(NotesTools.getNotesDir(NotesSearchResutsForm.this).getPath(), remote_id);
					
					SyncManager.syncFolders(getSettings(), folder, NotesSearchResutsForm.this);
					
					// The list is rebuilt through mHandler so view changes run on the main thread.
					mHandler.post(new Runnable() {
						public void run() {
							 closeWaitDirect();
							 showCurDir();
						}
					});
					
				} catch (Exception err) {
					// Errors from any step go to showErrT from this background thread.
					showErrT(getString(R.string.error_title), err);
				}
			}
		}).start();
	}

	/**
	 * Sends the selected note through Utils.sendFile, with a subject made of two joined strings
	 * and a fixed body text.
	 */
	void sendNoteAsMail() {

		try {
			Utils.sendFile(this, getString(R.string.Filessharedwithyouby) + getString(R.string.app_name),
	 						getString(R.string.Pleasefindanoteattached), mSelected);
			
		} catch (Exception err) {
			showErr(getString(R.string.error_title), err);
		}
	}
	
    /**
     * Turns the extra's paths into File objects; any exception, including a missing extra whose
     * null array fails on length, gives an empty array.
     */
    File[]  getFoundFiles() {
    	File[]  res;
    	
    	try {
    		String[]   files = getIntent().getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG); 
    		
    		res = new File[files.length];
    		
        	for (int i = 0; i<files.length; i++)
        		res[i] = new File(files[i]);
        	
    	} catch (Exception err) {
    		res = new File[0];
    	}
    	
    	return res;
    }

	/**
	 * File actions appear only when something is selected, and Send only for files, not
	 * directories. Help (MENU_ITEM_HELP) is added when the feature is enabled.
	 */
	protected void showQuickAction(View view) {
		
		// Nothing is shown without an anchor view.
		if (view!=null) {
			QuickAction  options = new QuickAction(this);
  		
			// With no selection only Help can appear, and only when the feature is enabled.
			if (mSelected!=null) {
				options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
	  			
				options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete)); 
				options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename)); 
				
				if (!mSelected.isDirectory())
					options.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
			
  			if (hasFeature(R.string.HasHelp))
  				options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
  			
  			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
  				public void onItemClick(QuickAction source, int pos,
  						int actionId) {
  					
  					// Action IDs are matched one by one against the menu constants; each handler
  					// acts on mSelected as it is when the action is chosen.
  					if (actionId==MENU_ITEM_HELP) 
  						showHelp();
  					else
  					if (actionId==MENU_ITEM_DELETE) 
  						showDeleteDlg(mSelected);
  					else
  					if (actionId==MENU_ITEM_RENAME) 
  						showRenameDlg(mSelected);
  					else
  					if (actionId==MENU_ITEM_MAIL) 
  						sendNoteAsMail();
  					else
  					if (actionId==MENU_ITEM_VIEW) {
  						Intent  intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesSearchResutsForm.this, NotesEditor.class);
  						
  						startActivityForResult(intent, 1);
  					}
  				}
  			});
  			
  			options.show(view);
  		}
 	}

	/**
	 * Builds the same note actions as showQuickAction without Help; long presses open this one
	 * after selecting the row.
	 */
	protected void showNotekActions(View view) {
		
		if (view!=null) {
			QuickAction  options = new QuickAction(this);
  		
			if (mSelected!=null) {
				options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
				
	  			
				options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete)); 
				options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename)); 
				
				if (!mSelected.isDirectory())
					options.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
			
  			
  			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
  				public void onItemClick(QuickAction source, int pos,
  						int actionId) {
  					
  					if (actionId==MENU_ITEM_DELETE) 
  						showDeleteDlg(mSelected);
  					else
  					if (actionId==MENU_ITEM_RENAME) 
  						showRenameDlg(mSelected);
  					else
  					if (actionId==MENU_ITEM_MAIL) 
  						sendNoteAsMail();
  					else
  					if (actionId==MENU_ITEM_VIEW) {
  						Intent  intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(mSelected), NotesSearchResutsForm.this, NotesEditor.class);
  						
  						startActivityForResult(intent, 1);
  					}
  				}
  			});
  			
  			options.show(view);
  		}
 	}

}

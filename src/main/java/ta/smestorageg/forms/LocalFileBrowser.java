/*
 * Activity that lists a device folder, opens subfolders on tap, hands files to the default app for
 * their type, and offers per-item actions on long press. getDir is the one place that lists a
 * folder: it fills the adapter and, alongside it, mPath, which setSelected indexes by row position
 * to set mSelected. Long press shows QuickAction menus whose action ids pick view, share, details,
 * delete or rename, and the delete and rename actions list the current folder again through
 * refresh. A delete can also mark the file for deletion in sync when DotSyncDB holds a record for
 * it. Copying into the current folder is left to LocalFileBrowserEx, started for a result.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.Utils;

public class LocalFileBrowser extends BaseActivity implements AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Intent extra naming the folder to open first; without it doInitialNav opens the base folder
	 * from settings.
	 */
	public static final String START_DIR_TAG = "START_DIR_TAG";
	/**
	 * Extra that tells LocalFileBrowserEx which folder to copy into; it is set to mCurDir.
	 */
	public static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";
	
	/**
	 * A folder whose path ends with this name gets the local files title.
	 */
	static final String BASE_FOLDER_NAME = "SmeStorage";
	protected BaseListAdapter mAdapter;
	protected ListView mList;
	protected File mSelected;
	protected String mCurDir;
	protected String mRoot;
	
	
	/**
	 * These ids and MENU_ITEM_HELP must stay distinct, because the QuickAction
	 * listeners switch on them.
	 */
	static final int MENU_ITEM_VIEW = 1;
	
	static final int MENU_ITEM_DELETE = 2;
	
	static final int MENU_ITEM_COPY_HERE = 6;
	
	static final int MENU_ITEM_SHARE = 7;
	
	static final int MENU_ITEM_RENAME = 9;
	static final int MENU_ITEM_DETAILS = 10;
	
	/**
	 * Request code for the copy screen, matched in onActivityResult.
	 */
	static final int REQ_COPY = 20;
	
	/**
	 * Returns "/" as File.getPath gives it, so browsing starts at the top of the filesystem.
	 */
	public String getRoot() {
		String path = "/";
    	return new File(path).getPath();
    }
	
	/**
	 * Opens the START_DIR_TAG folder when the intent has one, or else the base folder from
	 * settings. getDir reports its own errors, so a bad path leaves the root listing from onCreate
	 * on screen.
	 */
	public void doInitialNav() throws IOException  {
		String sd_dir = getIntent().getStringExtra(START_DIR_TAG);
		
		if( sd_dir == null ) {
			sd_dir = getSettings().getBaseFolderPath();
			getDir(sd_dir);
				
		} else {
			//custom start folder
			getDir(sd_dir);
		}
		
	}
	
	/**
	 * Gives the localized local-files label at the root or for any path ending in SmeStorage, such
	 * as /sdcard/SmeStorage; endsWith also matches /sdcard/MySmeStorage. Any other folder is shown
	 * through getShortDirName.
	 */
	protected String getPageTitle() {
		String t;
		if( mCurDir.equals(mRoot) || mCurDir.endsWith(BASE_FOLDER_NAME) ) {
			t = getString(R.string.local_files);
		} else {
			t = getShortDirName(mCurDir);
		}
		return t;
	}
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);         
        
        mList = (ListView)findViewById(R.id.listView);
        mList.setOnItemClickListener(this);
        
        mRoot =  getRoot();
        if( mRoot == null ) {
        	showErr( getString(R.string.SDCardError), null);
        } else {
        	
        	// mCurDir is set before getDir, because getDir sets it only on success and
        	// getPageTitle needs a value even if the root cannot be listed.
        	mCurDir = mRoot;
        	// The root is listed first, so the screen still shows it when doInitialNav fails.
        	this.getDir(mRoot);
        	
        	try { doInitialNav(); } 
        	catch(Exception e) {
        		showErr( getString(R.string.error_title), e);
        	} 
        }
        
        
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // The title is set after navigation, so it names the folder actually shown.
        setPageTitleString(getPageTitle());
    }

	@Override
	public int getLayoutXML() {
		
		return R.layout.main;
	}
	
	/**
	 * Row items come from Utils.getFileItems with isRoot passed on; setSelected assumes these rows
	 * keep the order of mPath.
	 */
	ListItem[] getItems(boolean isRoot, File[] items) { 
		return Utils.getFileItems(this, isRoot, items, true);
	}
	
	/**
	 * Lists mCurDir again so that changes on disk appear.
	 */
	void refresh() {
		getDir(mCurDir);
	}
	
	
	/**
	 * Path for each list row by position: the parent folder first unless at mRoot, then each
	 * listed file in sorted order.
	 */
	List<String> mPath = null;
	/**
	 * mCurDir is assigned only once the folder is listed. Errors are shown through showErr and
	 * leave the previous folder and its adapter in place.
	 */
	void getDir(String dirPath) {
		
		// SMEFileFilter picks the entries and FileComparator orders them, and mPath copies that
		// order. When listFiles fails it returns null, the sort throws, and the catch keeps the
		// old listing.
		try {
			File f = new File(dirPath);
			File[] files = f.listFiles(new SMEFileFilter());
			Arrays.sort(files, new FileComparator());
			
			mPath = new ArrayList<String>();
			
			// Outside the root, position 0 is the parent, so for /sdcard/Music row 0 is /sdcard
			// and files start at row 1.
			if(!dirPath.equals(mRoot))
			{   
			    mPath.add(f.getParent());                   
			}

			for(int i=0; i < files.length; i++)
			{
				mPath.add(files[i].getPath());
			}
			
			boolean isRoot = dirPath.equals(mRoot);
			
			// Each listing builds a new adapter, and the listeners are set again along with it.
			mAdapter = new BaseListAdapter(this, getItems(isRoot, files), false, false);
			
			mList.setAdapter(mAdapter);			
	        mList.setOnItemClickListener(this);
	        mList.setOnItemLongClickListener(this);
	        mList.setOnItemSelectedListener(this);
	        
			// The selection is cleared because positions now refer to the new listing.
			mSelected = null;
			mCurDir = dirPath;
		} catch(Exception e) {
			showErr( getString(R.string.error_title), e);
		}
		
	}


	/**
	 * Turns a row position into a File through mPath; pos must fall within the current listing.
	 */
	void setSelected(int pos) {
		mSelected = new File(mPath.get(pos));
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
			long id) {
		setSelected(pos);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		mSelected = null;
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
			long id) {
		
		setSelected(pos);
		
		// Folders and files get different menus, chosen by the File of the pressed row.
		if( mSelected.isDirectory() ) {
			showFolderOptionsMenu(view, mSelected);
		} else {
			showFileOptionsMenu(view, mSelected);
		}
		
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		view.setSelected(true);
		
		
		setSelected(pos);
		
		if( mSelected.isDirectory() ) {
			
			// A folder that cannot be read is not opened; a message is shown and the current
			// folder stays.
			if( mSelected.canRead() ) {
				getDir(mPath.get(pos));
				setPageTitleString(getPageTitle());
			} else {
				AlertDialog alert = new AlertDialog.Builder(this).create();
		        alert.setMessage(getString(R.string.ReadErr1));
		        alert.show();
			}
		} else {
			// Files open in whichever app the system picks for their type.
			Utils.showInDefApp(this, mSelected);
		}
		
	}
	
	/**
	 * Uses local_delete_actions when DotSyncDB has a record for the file and local_delete_actions2
	 * otherwise; a failed lookup counts as no record. Choice 0 deletes only on the device, while
	 * choice 1 deletes and also calls SyncManager.markFileForDelete.
	 */
	void showDeleteDlg(final File file) {
		String line = null;
	    try {
	    	line = DotSyncDB.getRecord(file.getParent(), file.getName());	    	
	    } catch(Exception e) {}
	    
	    int array_res;
		if( line!=null ) {  //file has a sync record
			array_res = R.array.local_delete_actions;
		} else {
			array_res = R.array.local_delete_actions2;
		}
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Delete) + " " + file.getName());
         builder.setItems(array_res, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case 0:
                	  deleteDir(file);
                	  refresh();
                  break;
                  case 1:
                	  deleteDir(file);	 
                	  try {
                		  // The file is marked after the local delete; if marking throws, an error
                		  // is shown and the list is not refreshed.
                		  SyncManager.markFileForDelete(file);
                		  refresh();
                	  } catch(Exception e)  {
 	            		 showErr(getString(R.string.error_title), null);
 	            	 }
                	
                  break;
                  }
                  
              }
         }).create().show();   
	}
	
	void confirmClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setTitle(R.string.ClearSyncCache);
        builder.setMessage(R.string.ClearSyncCacheConfirm);
        builder.setPositiveButton(R.string.ui_yes, 
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	
            }
        });
        builder.setNegativeButton(R.string.cancel, 
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                
            }
        });                         
        builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The copy screen's result is handled here. The current folder is listed again only on
		// RESULT_OK; every other request code goes to the base class.
		if( requestCode == REQ_COPY ) {
			// mJustStarted is set on return from the copy screen whatever its result.
			mJustStarted.set(true);
			if( resultCode == Activity.RESULT_OK ) {
				refresh();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Deletes depth-first: the children go before their folder, because a folder can be removed
	 * only once it is empty. It stops at the first child that fails and returns false, leaving the
	 * rest in place; a plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	
	/**
	 * The new name comes from the dialog's new_name field, and the file stays in its parent
	 * folder.
	 */
	void showRenameDlg(final File file) {
		LayoutInflater factory = LayoutInflater.from(this);
        final View dlgView = factory.inflate(R.layout.rename_dlg, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setPositiveButton(R.string.ui_ok, 
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	try {
            		EditText edit = (EditText)dlgView.findViewById(R.id.new_name);
            		String new_name = edit.getText().toString();
            		//TODO check for bad symbols, empty etc
            		// A taken name is refused, as renameTo would replace that file.
            		File dest = new File(file.getParentFile(),new_name);
            		// renameTo is not tried when dest exists: renaming report.txt to notes.txt
            		// while notes.txt exists shows the error and leaves both files as they were.
            		if( dest.exists() || !file.renameTo(dest) ) {
            			showErr( getString(R.string.Pleaseprovidevalidname), null);
            			return;
            		}
            		
					refresh();
            	} catch(Exception err) {
            		showErr( getString(R.string.error_title), err);
				}
            }
        });
        AlertDialog res = 
        builder.setNegativeButton(R.string.cancel, 
        		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                
            }
        }).create();
        res.setTitle(R.string.Rename);
		res.setView(dlgView);
        
		TextView old_name = (TextView) dlgView.findViewById(R.id.old_name);
		old_name.setText( file.getName() );
		
		res.show();
	}
	
	/**
	 * Builds an HTML string of the name, parent folder, size in bytes and locale-formatted
	 * modification time, then shows it as the dialog message through Html.fromHtml.
	 */
	void showDetails(File file) {
		String name = file.getName();
		String folder = file.getParent().toString();
		String size = file.length()+"";
		String modified = new Date(file.lastModified()).toLocaleString();
			
		SpannableStringBuilder msg = new SpannableStringBuilder();
		msg.append("<b>"+getString(R.string.Name)+":&nbsp</b>");
		msg.append(name);
		msg.append("<br/><b>"+getString(R.string.Folder)+":&nbsp</b>");
		msg.append(folder);
		msg.append("<br/><b>"+getString(R.string.SizeBytes)+" :&nbsp</b>");
		msg.append(size);
		msg.append("<br/><b>"+getString(R.string.Modified)+":&nbsp</b>");
		msg.append(modified);
		
		Spanned descr = Html.fromHtml(msg.toString());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog res =  builder.create();
        res.setTitle(R.string.Details);
        res.setMessage(descr);
        res.show();	
		
	}
	
	/**
	 * Page-level menu with copy into the current folder, plus help when the HasHelp feature is on.
	 * The copy screen receives mCurDir and returns to onActivityResult under REQ_COPY.
	 */
	@Override
    protected void showQuickAction(View view) {
		if( view!=null ) {
	    	 QuickAction options = new QuickAction(this);
	    	 
	    	 options.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere,
	    			 R.drawable.ic_menu_copy_here));
	    	 
	    	 if (this.hasFeature(R.string.HasHelp) ) {
	    		 // help item
	    		 options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
	    	 }
	    						
		     options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		         @Override
		         public void onItemClick(QuickAction source, int pos, int actionId) {
		         	switch(actionId) {		         	
		        	case MENU_ITEM_COPY_HERE: {
		        		Intent intent = new Intent(LocalFileBrowser.this, LocalFileBrowserEx.class);
		        		intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
		        		startActivityForResult(intent, REQ_COPY);
		        	}
		        	break;
		        	case MENU_ITEM_HELP: {
		        		showHelp();
		        	}
		        	break;
		         	}
		         }
		     });
		
		     
		     

		     options.show(view);
		}
    }
	
	/**
	 * File menu: each action id maps to one handler, and file is the long-pressed row captured
	 * when the menu was built.
	 */
	protected void showFileOptionsMenu(View view, final File file) {
		if( view!=null ) {
	    	 QuickAction options = new QuickAction(this);
	    	 options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
	    	 options.addActionItem(makeItem(MENU_ITEM_SHARE, R.string.Share, R.drawable.ic_menu_share));
	    	 options.addActionItem(makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
	    	 options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
	    	 options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));						
		     options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		         @Override
		         public void onItemClick(QuickAction source, int pos, int actionId) {
		        	  switch(actionId) {
		        	  case MENU_ITEM_VIEW: {
		        		  Utils.showInDefApp(LocalFileBrowser.this, file);
		        	  }
		        	  break;
		        	  case MENU_ITEM_SHARE: { 
		        		  // Shares the file with a subject that names the user and a body that
		        		  // names the app.
		        		  Utils.sendFile(LocalFileBrowser.this,
		        				  getString(R.string.Filessharedwithyouby)+" "+getSettings().getUserName(),
		        				  getString(R.string.Filessharedwithyouby)+ " " + getString(R.string.app_name)
		        				  + getString(R.string.forAndroid) + "\nhttp://www.cloudfiles.example/?p=static&page=Android",
		        				  file);
		        	  }
		        	  break;
		        	  case MENU_ITEM_DELETE: {
		        		  showDeleteDlg(file);
		        	  } 
		        	  break;
		        	  case MENU_ITEM_RENAME: {
		        		  showRenameDlg(file);
		        	  }
		        	  break;
		        	  case MENU_ITEM_DETAILS: {
		        		  showDetails(file);
		        	  }
		        	  break;
		        	  }
		         }
		     });
		
		     
		     

		     options.show(view);
		}
	}
	
	/**
	 * Folders get only delete and rename; delete goes through deleteDir, which removes the whole
	 * tree.
	 */
	protected void showFolderOptionsMenu(View view, final File file) {
		if( view!=null ) {
	    	 QuickAction options = new QuickAction(this);
	    	 
	    	 options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
	    	 options.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
	    	 
	    						
		     options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		         @Override
		         public void onItemClick(QuickAction source, int pos, int actionId) {
		        	  switch(actionId) {
		        	  
		        	  case MENU_ITEM_DELETE: {
		        		  showDeleteDlg(file);
		        	  } 
		        	  break;
		        	  case MENU_ITEM_RENAME: {
		        		  showRenameDlg(file);
		        	  }
		        	  break;
		        	 
		        	  }
		         }
		     });
		
		     
		     

		     options.show(view);
		}
	}
	
	
}

/*
 * Shows the folders that are paired for sync and lets the user open, sync, remove or add them, set
 * the auto-sync schedule, switch delete-on-sync, and clear sync locks. getDirs reloads mFolders
 * from SyncManager and rebuilds the list, so list positions index mFolders directly, and
 * setSelected turns a position into mSelected for the popup actions. Adding a pair takes two
 * activity results in order: the local folder picked under ADD_DIR_REQ is held in mLocalSelected
 * until the remote folder arrives under 115, and only then does addFolder record the pair. Network
 * and sync work runs on new threads, and any view update is posted back through mHandler.
 */
package ta.smestorageg.syncsex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncTask;
import ta.smestorageg.utils.UiUtils;

public class SyncBrowserForm extends BaseActivity  implements OnItemClickListener, OnItemLongClickListener, OnItemSelectedListener {
	/**
	 * Kept distinct from request codes REQUEST_NONE and 115, which onActivityResult also tells
	 * apart.
	 */
	final static int ADD_DIR_REQ = 128;
	/**
	 * Replaced with a new adapter on every getDirs call, so it always matches the current
	 * mFolders.
	 */
	SyncFolderAdapter mAdapter;
	ListView mList;
	
	/**
	 * The folder chosen by the last click, long click or selection, or null when nothing is
	 * chosen, after a reload, or when the position could not be resolved; single-folder actions
	 * check it first.
	 */
	SyncFolderData mSelected;
	
	/**
	 * Same order as the list rows, so a row position is an index into this array; null until the
	 * first successful getDirs.
	 */
	SyncFolderData[] mFolders;	
	/**
	 * Only wires the list here; the list itself is filled by getDirs, which onResume calls.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		setTitleString(getString(R.string.SyncFolders));
		// Any exception is ignored, so the screen still opens when the action bar call fails.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception ex){}
	}
	public int getLayoutXML(){
		return(R.layout.sync_browser_form);
	}
 
	
	/**
	 * Labels each row with the last segment of its local path, so "/sdcard/Photos" shows as
	 * "Photos". It keeps the folder in mObject so the adapter can read its sync status, and it
	 * needs mFolders to be non-null.
	 */
	ListItem[] getItems(){
		ListItem[] res = new  ListItem[mFolders.length];
		for(int i = 0; i < mFolders.length;i++){			
			
			String name = new File(mFolders[i].mLocalPath).getName(); 
			
			res[i] = new  ListItem(name,null,  R.drawable.ic_list_folder);
			res[i].mObject = mFolders[i];
			
		}  
		return(res);
	} 
		
	/**
	 * Reloads the folders, rebuilds the adapter, re-attaches the listeners and refreshes the
	 * next-sync text, then toasts msg unless it is null. It touches views, so callers on worker
	 * threads post it to mHandler first. Failures are reported through showDetailedError.
	 */
	void getDirs(final String msg){ 
		try{   
			mFolders = SyncManager.getSyncedFolders(getSettings().getBaseFolderPath());  
			
			mAdapter = new SyncFolderAdapter(getItems());
					
			mList.setAdapter(mAdapter); 
			mList.setOnItemClickListener(this);
			mList.setOnItemLongClickListener(this);
			mList.setOnItemSelectedListener(this);
			// The old selection may no longer exist or may sit at another position after the
			// reload.
			mSelected = null;
 
			((TextView)findViewById(R.id.nextSyncInfo)).setText(getSettings().getSyncInfoText());
			if(msg != null)
				Toast.makeText(SyncBrowserForm.this, msg, Toast.LENGTH_LONG).show();
		}
		catch(Exception ex){
			showDetailedError(ex);
		}
	}
	
	/**
	 * A null mFolders or an out-of-range position throws, and the catch leaves mSelected null; for
	 * example, position 3 with three folders gives null.
	 */
	void setSelected(int pos){
		try
		{
			mSelected = mFolders[pos];
		}
		catch(Exception ex){
			mSelected = null;
		}
	}
	/**
	 * Returning true consumes the long press, so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		setSelected(position);
		showDirAction(view);
		return(true);
	}
	/**
	 * Keyboard or trackball selection opens the same per-folder popup as a long press.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
		showDirAction(view);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
	}
	/**
	 * The first click only selects a row. A second click on the folder with the same local path
	 * opens it in the file browser. Because getDirs clears mSelected, the first click after a
	 * reload never opens anything.
	 */
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		SyncFolderData prev_selected = mSelected;
		
		view.setSelected(true);
		setSelected(pos);
		
		if(prev_selected != null && mSelected != null)
			if(prev_selected.mLocalPath.equals(mSelected.mLocalPath)) {
				// same item was clicked twice
				showInFileBrowser(mSelected);
			}
	}   
	
	File mLocalSelected;
	
	/**
	 * Handles both steps of adding a pair. ADD_DIR_REQ stores the picked local folder, refuses one
	 * already in sync, and moves on to the remote step. Request 115 then pairs the stored folder
	 * with the chosen remote id.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == ADD_DIR_REQ){
			mJustStarted.set(true);
			if(resultCode == RESULT_OK){				 
				try{
					mLocalSelected = FileUtils.fileFromUri(data.getData());
					// Matching is by plain string equality, so a folder is only refused when its
					// path text equals a stored mLocalPath exactly.
					String checkFodler = mLocalSelected.getPath();
					if(mFolders != null){
						for(int i = 0; i < mFolders.length;i++){
							if(checkFodler.equals(mFolders[i].mLocalPath)){
								Toast.makeText(this,R.string.Folderisalreadyinsync,Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
					// Step 2 prompt; its OK button opens the remote folder picker.
					showNext(2); 
				}
				catch(Exception ex){
					showErr(getString(R.string.error_title), ex);
				}
			}
			
		}
		else {
			// 115 is the request code used by selectRemoteFolder. Any other code, such as
			// REQUEST_NONE, goes to the base class.
			if(requestCode == 115){
				if(resultCode == RESULT_OK){			
					String remote_id= data.getStringExtra("DIR_ID");
					String remote_name= data.getStringExtra("DIR_NAME");
					// Depends on mLocalSelected still holding the folder from the earlier
					// ADD_DIR_REQ result.
					addFolder(mLocalSelected,remote_id);					
				}
			}
			else super.onActivityResult(requestCode, resultCode, data);
		}
	} 
	
	/**
	 * In foreground mode it shows the wait dialog, syncs on a new thread, then reloads the list
	 * and closes the dialog on the UI thread. In background mode it toasts and hands a SyncTask to
	 * NetworkService, and the list is not reloaded here. Exceptions from either path go to
	 * showErrT.
	 */
	void doSync(final SyncFolderData folder,final boolean update,final boolean inBg){		
		if(!inBg)
			showWait();
		else Toast.makeText(SyncBrowserForm.this, R.string.Syncstarting, Toast.LENGTH_SHORT).show();
		
		new Thread(new Runnable() { 
			public void run() {
		        try{     
		        	if(!inBg){
		        		// Blocks this worker thread until the sync of the folder finishes.
		        		SyncManager.syncFolders(getSettings(),folder, SyncBrowserForm.this);
		        		// The reload touches views, so it must run on the UI thread.
		        		mHandler.post(new Runnable() { 
		    				public void run() {
		    	        		getDirs(null);
		    	        		closeWaitDirect();
		    				}});
		        	}
		        	else{     
		        		// The task travels to the service inside the intent, written there by
		        		// NetworkTask.toIntentData.
		        		Intent intent = new Intent(SyncBrowserForm.this,NetworkService.class);
		        		SyncTask st = new    SyncTask(folder);
		        		NetworkTask.toIntentData(intent, st);
		        		startService(intent);	        		 
		        	}
		        }
		        catch(final Exception ex){
		    		showErrT(getString(R.string.error_title), ex);
		    	}
		   } 
		}).start(); 
		
	}
	
	/**
	 * Runs the server calls on a new thread behind the wait dialog. It stores the id returned by
	 * getSyncFolderID, which receives the local folder name and the chosen remote id, rather than
	 * remote_id itself. On success it reloads the list with the pair-set toast.
	 */
	void addFolder(final File newFolder,final String remote_id){		
		showWait();		
		new Thread(new Runnable() { 
			public void run() {
		        try{     
		        	ServerCalls.isOrgUser(getSettings());
		        	String real_id = ServerCalls.getSyncFolderID(getSettings(),newFolder.getName(),remote_id);
		        	SyncManager.addFolderForSync(getSettings().getBaseFolderPath(),newFolder.getPath(),real_id);
	        		
		        	mHandler.post(new Runnable() { 
	    				public void run() {
	    	        		getDirs(getString(R.string.SyncPairSet));
	    	        		closeWaitDirect();
	    				}});   
		        }
		        catch(final Exception ex){
		    		showErrT(getString(R.string.error_title), ex);
		    	}
		   } 
		}).start();  
		
	}
	/**
	 * Asks for confirmation and shows the full local path in the message. OK removes the folder
	 * from the sync list and reloads, and Cancel changes nothing.
	 */
	void doRemove(final SyncFolderData folder){
		String name = folder.mLocalPath;
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr = bldr.setTitle(R.string.Pleaseconfirm);
		
		bldr = bldr.setMessage(getString(R.string.sync_remove2) + " " +   name + " " + 
				getString(R.string.fromsyncfolders));
		bldr = bldr.setPositiveButton(R.string.ok, 
	    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						try{
							SyncManager.removeFolderForSync(getSettings().getBaseFolderPath(),folder);
	        		        getDirs(null);
					    } 
						catch(Exception ex){
							showErr(getString(R.string.error_title), ex);
						}
				    }
	    		});
	    	bldr.setNegativeButton(R.string.cancel, 
	    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				    }
	    		}).create().show();	
		
		}
	
	
	/**
	 * Maps the list index to the setAlarm argument: 0 gives 0 (off), 1 gives -1 (manual), and 2,
	 * 3, 4 give 2, 12 and 24 hours. For example, picking the fourth entry, index 3, calls setAlarm
	 * with 12. Any choice then reloads, which refreshes the next-sync text.
	 */
	void setSycnShedule(){
	        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr = bldr.setTitle(R.string.Autosyncfolders);
			
			bldr.setItems(R.array.sync_schedule_actions, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	try{
				    	switch(which){
				    	case 0 : // disable 
				    		UiUtils.setAlarm(SyncBrowserForm.this,0);
				    		break;
				    	case 1 : // manual
				    		UiUtils.setAlarm(SyncBrowserForm.this,-1);
				    		break;
				    	case 2 : // 2h
				    		UiUtils.setAlarm(SyncBrowserForm.this,2);
				    		break;
				    	case 3 : // 12h
				    		UiUtils.setAlarm(SyncBrowserForm.this,12);
				    		break;
				    	case 4 : // 24h
				    		UiUtils.setAlarm(SyncBrowserForm.this,24);
				    		break;			    		
				    	}  
				    	getDirs(null);
	        		}
	        		catch(Exception ex){
	        			showErr(getString(R.string.error_title), ex);
	        		}
			    }
			}).create().show();	
	       
	        
	}  
 
	/**
	 * Reloads every time the screen comes back, so changes made by a sync, a viewer or the
	 * background service show up.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		getDirs(null);
		if(mFolders != null && mFolders.length == 0)
			Toast.makeText(this, R.string.Nofoldersundersync, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A plain dialog whose only button closes it.
	 */
	void showExtraHelp(){
        AlertDialog.Builder bldr = new AlertDialog.Builder(SyncBrowserForm.this);
		bldr = bldr.setTitle(R.string.SyncHelp);
		
		bldr = bldr.setMessage(R.string.SyncHelpMsg);
		
		
		bldr.setNegativeButton(R.string.ui_ok, 
	    		new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {          
	                }
	    	}).create().show(); 
		
	}
	
	/**
	 * START_DIR_TAG makes the browser open at the folder's local path; the REQUEST_NONE result
	 * falls through to the base class.
	 */
	void showInFileBrowser(SyncFolderData dir){
	    Intent explorer = new Intent(this, LocalFileBrowser.class);
	    explorer.putExtra("START_DIR_TAG", dir.mLocalPath);
    	startActivityForResult(explorer,REQUEST_NONE);
	}
	/**
	 * Writes one line per stack frame, with class, method, file and line joined with no
	 * separators, such as "SyncManagergetSyncedFoldersSyncManager.java42". The exception message
	 * is not included.
	 */
	void showDetailedError(Exception ex){
		StringBuilder buf = new StringBuilder();
		StackTraceElement[]traces = ex.getStackTrace();
		
		if(traces != null){
			for(int i = 0; i < traces.length;i++){
				buf.append("\n");
				buf.append(traces[i].getClassName());
				buf.append(traces[i].getMethodName());
				buf.append(traces[i].getFileName());
				buf.append(traces[i].getLineNumber());
			}
		}
		showErrT(buf.toString(),null);
	}	
	
	
	
	 
	/**
	 * Action ids that both popup switches compare against; each must stay distinct.
	 */
	final static int MENU_ITEM_VIEW = 1;
	final static int MENU_ITEM_ADD = 2;
	final static int MENU_ITEM_REMOVE = 3;
	final static int MENU_ITEM_SYNC = 4;
	final static int MENU_ITEM_SYNC_ALL = 5;
	final static int MENU_ITEM_SYNC_BG = 6;
	final static int MENU_ITEM_SYNC_SCHED = 7;
	final static int MENU_ITEM_CLEAR_LOCKS = 8;
	final static int MENU_ITEM_DEL_ON_SYNC = 9;
	final static int MENU_ITEM_NO_DEL_ON_SYNC = 10;
	final static int MENU_ITEM_EXTRA_HELP = 11;
	
	/**
	 * Builds the general menu. The folder actions appear only when a folder is selected. They are
	 * followed by add, auto-sync, a delete-on-sync toggle, sync help, clear locks, and help when
	 * the feature is present.
	 */
	@Override
	protected void showQuickAction(View view) {
		if(view == null) return;
		QuickAction options = new QuickAction(this);
		if(mSelected != null){
			options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View,R.drawable.ic_menu_view)); 
			options.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync)); 
			options.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			
		
			 
			options.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove,R.drawable.ic_menu_delete)); 
		}
		 
		
		options.addActionItem(makeItem(MENU_ITEM_ADD, R.string.AddFolder,R.drawable.ic_menu_add_to_sync)); 
		
		options.addActionItem(makeItem(MENU_ITEM_SYNC_SCHED, R.string.AutoSync,R.drawable.ic_menu_auto_sync));
		
         
		// The toggle always offers the opposite of the current setting: safe sync while
		// delete-on-sync is on, full sync while it is off.
		if(getSettings().doDelOnSync())
					options.addActionItem(makeItem(MENU_ITEM_NO_DEL_ON_SYNC,R.string.SetSafeSync ,
							R.drawable.ic_menu_set_safe_sync));
		else options.addActionItem(makeItem(MENU_ITEM_DEL_ON_SYNC,R.string.SetFullSync ,
				R.drawable.ic_menu_set_full_sync));
         
		options.addActionItem(makeItem(MENU_ITEM_EXTRA_HELP, R.string.SyncHelp,R.drawable.ic_menu_sync_help));
		
		options.addActionItem(makeItem(MENU_ITEM_CLEAR_LOCKS, R.string.ClearSyncLocks,R.drawable.ic_menu_clear_sync_locks));  
		
		if(hasFeature(R.string.HasHelp))
		{
			// MENU_ITEM_HELP is kept apart from the MENU_ITEM values 1 to 11.
			options.addActionItem(makeItem(MENU_ITEM_HELP,R.string.Help ,	R.drawable.ic_menu_help));
		}
		
		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {
				 switch(actionId){
				  case MENU_ITEM_EXTRA_HELP :
					  showExtraHelp();
					  break;
				  case MENU_ITEM_NO_DEL_ON_SYNC :
					  getSettings().setDoDelOnSync(false);
					  break;
				  case MENU_ITEM_DEL_ON_SYNC : 
					  getSettings().setDoDelOnSync(true);
					  break;
				  case MENU_ITEM_HELP :
					  showHelp();					  
					  break;
  				  case MENU_ITEM_CLEAR_LOCKS :
  					  try{
  						  // The reload afterwards lets the rows drop their in-progress status.
  						  SyncManager.clearLocks(SyncBrowserForm.this,getSettings().getBaseFolderPath());
  						  getDirs(null);
  					  }
  					  catch(Exception ex){
  						  showErr(getString(R.string.error_title), ex);
  					  }
  				      break; 
				  case MENU_ITEM_VIEW : 
					  if(mSelected != null)
					  {						  
						  Intent viewDirIntent = new Intent(SyncBrowserForm.this,SyncFolderViewer.class); 
						  viewDirIntent.setData(Uri.fromFile(new File(mSelected.mLocalPath)));
						  startActivityForResult(viewDirIntent,REQUEST_NONE);
					  }
					 break;
				  case MENU_ITEM_ADD:
					  // Adding starts at the step 1 prompt, which leads on to the local folder
					  // picker.
					  showNext(1);
					  break;
				  case MENU_ITEM_REMOVE:  
					  {
						  if(mSelected != null)
							  doRemove(mSelected);  
					  }
					  break;
				  case MENU_ITEM_SYNC:  
					  if(mSelected != null){
						  // A folder that holds a sync lock is refused with a toast, so this menu
						  // never starts a second sync of it.
						  if(SyncManager.isLocked(mSelected.mLocalPath)){
							  Toast.makeText(SyncBrowserForm.this,R.string.Folderissyncednow,Toast.LENGTH_SHORT).show();  
						  }
						  else doSync(mSelected,true,false);  
					  }
					  break;
					  
				  case MENU_ITEM_SYNC_ALL: 
			    	    // Starts one foreground doSync per folder, each on its own thread; update
			    	    // is true only for the last one, where i+1 equals the length.
			    	    for(int i = 0; i < mFolders.length;i++){
			    			
			    			doSync(mFolders[i],(i+1) == mFolders.length,false);  
			    		}
					  
					  break;
				  case MENU_ITEM_SYNC_BG:     
					  if(mSelected != null){
						  if(SyncManager.isLocked(mSelected.mLocalPath)){
							  Toast.makeText(SyncBrowserForm.this,R.string.Folderissyncednow,Toast.LENGTH_SHORT).show();  
						  }
						  else doSync(mSelected, true,true);  
					  }
					  break; 
					  
				  case MENU_ITEM_SYNC_SCHED:
					  setSycnShedule();					  
					  break;
			}
		}});
		options.show(view);		
	}  	
	
	 
	
	/**
	 * Popup opened from a list row; it lists only the four folder actions, and it has no items
	 * when no folder is selected.
	 */
	protected void showDirAction(View view) {
		if(view == null) return;
		QuickAction options = new QuickAction(this);
		if(mSelected != null){
			options.addActionItem(makeItem(MENU_ITEM_VIEW,R.string.View,R.drawable.ic_menu_view)); 
			options.addActionItem(makeItem(MENU_ITEM_SYNC,R.string.SyncNow,R.drawable.ic_menu_sync)); 
			options.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			
		
			 
			options.addActionItem(makeItem(MENU_ITEM_REMOVE,R.string.Remove,R.drawable.ic_menu_delete)); 	
		}
		 
		
		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {
				 switch(actionId){

				  case MENU_ITEM_VIEW : 
					  if(mSelected != null)
					  {						  
						  Intent viewDirIntent = new Intent(SyncBrowserForm.this,SyncFolderViewer.class); 
						  viewDirIntent.setData(Uri.fromFile(new File(mSelected.mLocalPath)));
						  startActivityForResult(viewDirIntent,REQUEST_NONE);
					  }
					 break;
				  case MENU_ITEM_ADD: 
					  Intent dirPickerIntent = new Intent(SyncBrowserForm.this,DirPickerForm.class);
			      	  startActivityForResult(dirPickerIntent,ADD_DIR_REQ);
					  break;
				  case MENU_ITEM_REMOVE:  
					  {
						  if(mSelected != null)
						  doRemove(mSelected);
						  
						  
					  }
					  break;
				  case MENU_ITEM_SYNC:  
					  if(mSelected != null){
						  if(SyncManager.isLocked(mSelected.mLocalPath)){
							  Toast.makeText(SyncBrowserForm.this,R.string.Folderissyncednow,Toast.LENGTH_SHORT).show();  
						  }
						  else doSync(mSelected,true,false);  
					  }
					  break;
					  
				  case MENU_ITEM_SYNC_ALL: 
			    	    for(int i = 0; i < mFolders.length;i++){
			    			
			    			doSync(mFolders[i],(i+1) == mFolders.length,false);  
			    		}
					  
					  break;
				  case MENU_ITEM_SYNC_BG:  
					  if(mSelected != null){
						  if(SyncManager.isLocked(mSelected.mLocalPath)){
							  Toast.makeText(SyncBrowserForm.this,R.string.Folderissyncednow,Toast.LENGTH_SHORT).show();  
						  }
						  else doSync(mSelected, true,true);  
					  }
					  break; 
					  
				  case MENU_ITEM_SYNC_SCHED:
					  setSycnShedule();
					  
					  break;
				  case MENU_ITEM_CLEAR_LOCKS :
					  try{
						  SyncManager.clearLocks(SyncBrowserForm.this,getSettings().getBaseFolderPath());
					  }
					  catch(Exception ex){
						  showErr(getString(R.string.error_title), ex);
					  }
				      break; 
				  case MENU_ITEM_NO_DEL_ON_SYNC :
					  getSettings().setDoDelOnSync(false);
					  break;
				  case MENU_ITEM_DEL_ON_SYNC : 
					  getSettings().setDoDelOnSync(true);
					  break;
				  case MENU_ITEM_HELP :
					  showHelp();					  
					  break;
				  case MENU_ITEM_EXTRA_HELP :
					  showExtraHelp();
					  break;
				}
				 
			}
		});
		 
		options.show(view);		
	}
	
	/**
	 * The status line follows a priority. A locked folder shows in progress, a last-sync time of 0
	 * shows never synced, and any other time is shown as a short date with a failed suffix on
	 * error.
	 */
	class SyncFolderAdapter extends BaseListAdapter
	{
		
		public SyncFolderAdapter(ListItem[] items) {
			super(SyncBrowserForm.this,items);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			
			// Reuses convertView when the list offers one, so every field below is set again on
			// each call.
			if (convertView == null)  
				view = mInflater.inflate(R.layout.sync_folder_list_item, parent, false);
			else 
				view = convertView;
			 
			// A resource id wins over a drawable; -1 means no resource id.
			if(mItems[position].mIconID != -1)
				((ImageView)view.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
			else if(mItems[position].mIcon != null)
	  				((ImageView)view.findViewById(R.id.icon)).setImageDrawable(mItems[position].mIcon);
			
			((TextView)view.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);
			
			// getItems stored the folder in mObject, so this cast matches the row.
			SyncFolderData folder = (SyncFolderData)mItems[position].mObject;
			
			if(SyncManager.isLocked(folder.mLocalPath))
				((TextView)view.findViewById(R.id.status_txt)).setText(R.string.syncinprogress); 
			else if(folder.mLastSyncDTS  == 0)
				((TextView)view.findViewById(R.id.status_txt)).setText(R.string.neversynced); 
			else{
				// The stored time is read as milliseconds for Date and formatted in the locale's
				// short date and time style.
				String date =  DateFormat.getDateTimeInstance
	 					(DateFormat.SHORT, DateFormat.SHORT).format(new Date(folder.mLastSyncDTS));
				
				if(folder.mLastSyncRes == SyncFolderData.LAST_SYNC_ERROR)
					((TextView)view.findViewById(R.id.status_txt)).setText( date + " " + getString(R.string.pst_failed));	
				else
					((TextView)view.findViewById(R.id.status_txt)).setText(getString(R.string.lastsyncon) + " " +
							date);
			}
			
			return(view); 
		}
		
	}
	/**
	 * 115 goes both as the request code and as the REQUEST_TAG extra. The result comes back
	 * through onActivityResult, which reads DIR_ID and DIR_NAME from it.
	 */
	void selectRemoteFolder(){
		Intent intent = new Intent(this,CloudsFileExplorer.class);
  		intent.putExtra("REQUEST_TAG",115);
  		startActivityForResult(intent,115);
	}
	/**
	 * Step 1 opens the local folder picker under ADD_DIR_REQ after OK; any other step value opens
	 * the remote picker. Cancel ends the flow, and a stored mLocalSelected is only used when a 115
	 * result arrives.
	 */
	void showNext(final int step) {
		final String step1_msg= getString(R.string.Nextselectthephonefoldertosync);
		final String step2_msg= getString(R.string.Next2);
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr = bldr.setTitle(R.string.NewFolderToSync);
		bldr = bldr.setMessage(step == 1 ? step1_msg : step2_msg );
				
		bldr = bldr.setPositiveButton(R.string.ok, 
	    		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try{
							if(step == 1)
							{
								Intent dirPickerIntent = new Intent(SyncBrowserForm.this,DirPickerForm.class);
						      	startActivityForResult(dirPickerIntent,ADD_DIR_REQ);    								
							}
							else{
								selectRemoteFolder();
							}
						}  
						catch(Exception ex){
							showErr(getString(R.string.error_title),ex);
						}	
						}
			    });
		bldr.setNegativeButton(R.string.cancel, 
	    		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					 }
						});

		bldr.create().show();
	}
	
}

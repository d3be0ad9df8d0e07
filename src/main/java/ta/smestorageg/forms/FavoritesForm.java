/*
 * Shows the user's favourite cloud items and lets them open, download, share or unfavourite them.
 * doDataLoad fills mFiles from a server call, and getItems turns mFiles into list items sorted by
 * name. Click and selection callbacks set mSelected from a list position. Tapping a folder opens
 * CloudsFileExplorer on it. Tapping a file, or any long press, shows a QuickAction popup for the
 * selected item. Removing a favourite runs the server call on a worker thread, then posts to
 * mHandler to restart this screen so the list reloads.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class FavoritesForm extends GenericServerListForm {
	
	/**
	 * Action id for the remove-favourite popup item. The other popup items use their string
	 * resource id as the action id, and the click listener tests this value first.
	 */
	static final int MENU_ITEM_UNMAKE_FAVORITE= 3;
	
	/**
	 * Favourites as returned by the last doDataLoad. List positions are used as indexes into this
	 * array.
	 */
	CloudFileInfo []mFiles;
	/**
	 * Item the popup and the folder navigation act on. It is null after onNothingSelected.
	 */
	CloudFileInfo mSelected;
	
	/**
	 * pos must be a valid index into mFiles, and mFiles must already be loaded, or the array
	 * access throws.
	 */
	void setSelected(int pos){
		mSelected= mFiles[pos];
	}		
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    protected String getPageTitle(){
    	return getString(R.string.favourite);
    }
    
	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		view.setSelected(true);
		setSelected(pos);
        // Folders are browsed in the explorer. Plain files get the action popup instead.
        if(mSelected.isDirectory()){
        	Intent intent= new Intent(this, CloudsFileExplorer.class);
            intent.setAction(getIntent().getAction());
            // Only ACTION_SEND and ACTION_GET_CONTENT launches pass the incoming intent through
            // copyIntent. Other launches forward just the action string.
            if(Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()))
            	copyIntent(intent, getIntent());
            intent.putExtra(CloudsFileExplorer.DIR_ID_TAG, mSelected.getID());
            intent.putExtra(CloudsFileExplorer.DIR_NAME_TAG, mSelected.getFileName());
            intent.putExtra(CloudsFileExplorer.READ_ONLY_TAG, mSelected.isReadOnly());
            // REQUEST_NONE is the default when the caller passed no request type. The same value
            // is also the request code for the result.
            int request_type= getIntent().getIntExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_NONE);
            intent.putExtra(CloudsFileExplorer.REQUEST_TAG, request_type);
        	startActivityForResult(intent, request_type);
        }else{
        	displayCloudFileActionsDlg(view, mSelected);
        }	
	}
    
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// After the superclass handler runs, the popup is shown for mSelected. Returning true
		// consumes the long press, so Android does not also deliver an item click.
		super.onItemLongClick(parent, view, position, id);
		displayCloudFileActionsDlg(view, mSelected);
		return true;
	}

	/**
	 * This screen needs no extras from its launching intent.
	 */
	@Override
	void getIntentData() {
	}
	

	@Override
	void doDataLoad() throws Exception {
		// Replaces mFiles wholesale. Server errors propagate as exceptions to the caller.
		this.mFiles= ServerCalls.getFavorites(getSettings());
	}

	@Override
	ListItem[] getItems() {
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		setSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		// Clearing the selection leaves mSelected null until the next click or selection.
		mSelected= null;
	}
	    
	void displayCloudFileActionsDlg(View view, final CloudFileInfo file){
		// QuickAction needs an anchor view, so a null view shows nothing.
		if(view != null){
	        final QuickAction options = new QuickAction(this);
	        options.addActionItem(makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
	        options.addActionItem(makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));
	        options.addActionItem(makeItem(R.string.Share, R.string.Share, R.drawable.ic_menu_share));
	        options.addActionItem(makeItem(MENU_ITEM_UNMAKE_FAVORITE, R.string.RemoveFavorite, R.drawable.ic_menu_remove_favorite));
	        // Cloud View is offered only for extensions that hasCloudView accepts.
	        if(CloudBrowserMenuHelper.hasCloudView(file.getFileExt()))
		        options.addActionItem(makeItem(R.string.CloudView, R.string.CloudView, R.drawable.ic_menu_cloud_view)); 
	        options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	            	// Any exception from the chosen action is reported through showErr, so the
	            	// popup callback never throws.
	            	try{
	            		if(actionId == MENU_ITEM_UNMAKE_FAVORITE){
	            			doFavouriteFile(file.getID());
	            		}else if(actionId == R.string.Download){
	            			UiUtils.doDownLoad(FavoritesForm.this, file, false);
	            		}else if(actionId == R.string.DownloadandView){
	            			UiUtils.doDownLoad(FavoritesForm.this, file, true);
	            		}else if(actionId == R.string.CloudView){
	            			Utils.showInCloudView(FavoritesForm.this, file.getID());
	            		}else if(actionId == R.string.Share){
	            			Intent intent= new Intent(FavoritesForm.this, GroupsForm.class);
	            			intent.putExtra(GroupsForm.SHARE_FILE_ID, file.getID());
	            			intent.putExtra(GroupsForm.SHARE_IS_DIR, file.isDirectory());
	            			// Sharing opens GroupsForm with the item id and whether it is a
	            			// folder.
	            			startActivityForResult(intent, REQUEST_NONE);
	            		}
	            	}catch(Exception ex){
	        			showErr(getString(R.string.error_title), ex);
	        		}
	            }
	        });
	        options.show(view);
		}
	}

    void doFavouriteFile(final String id){
    	// The server call runs off the calling thread. Passing false clears the favourite flag. If
    	// the call throws, the exception is caught and the list is not refreshed.
    	new Thread( new Runnable(){
    		@Override
    		public void run(){
    			try{
    				ServerCalls.doFavouriteFile(getSettings(), id, false);
		        	refershListFromThread();
    			}catch(Exception ex){
    			}
    		}
    	}).start();
    }

    public void refershListFromThread(){
    	// Called from the worker thread, so the restart is handed to mHandler instead of touching
    	// the activity directly.
    	mHandler.post(new Runnable(){
    		public void run(){
    			// Starting a fresh FavoritesForm and finishing this one reloads the favourites
    			// from the server.
    			Intent intent= new Intent(FavoritesForm.this, FavoritesForm.class);
    			startActivityForResult(intent, REQUEST_NONE);
    			finish();
    		}
    	});
    }
    
    @Override
    protected void showQuickAction(View view) {
    	if(view != null){
	        final QuickAction options = new QuickAction(this);
	        // The Help item is added only when the HasHelp feature is on. Without it, the popup
	        // opens with no items.
	        if(hasFeature(R.string.HasHelp))
	        	options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
	        options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	            	
	            	switch(actionId){
	            	case MENU_ITEM_HELP:
	            		showHelp();
	            		break;
	            	}
	            }
	        });
	        options.show(view);
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass menu is built only with the HasHelp feature. Returning true still lets
		// the menu be displayed.
		if(hasFeature(R.string.HasHelp))
			super.onCreateOptionsMenu(menu);
		return true;
	}    
	
}

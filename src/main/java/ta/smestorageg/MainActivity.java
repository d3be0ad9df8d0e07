/*
 * Serves as the launcher screen. onCreate reads the intent extras and then either jumps straight
 * to a requested form, hands a full sync to NetworkService, opens a text for editing, or shows a
 * menu list. The menu's entries depend on the offline flag, feature flags and the simple-mode
 * setting. Clicks on the list are routed by each ListItem's icon resource, so getItems and
 * onItemClick must use the same icons. A quick-action menu adds login or logout, mode switching,
 * sharing, diagnostics, filebox, settings and help. Network lookups run on plain threads and post
 * back through mHandler before starting an activity. A screen on/off receiver lives from onCreate
 * until doFinish or onDestroy, whichever releases it first.
 */
package ta.smestorageg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.URL;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import org.swiftp.ServerControlActivity;
import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.xml.XmlPullParsing;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * A child form can return this result code to make onActivityResult close this screen as well.
	 */
	public static final int 	RESULT_CODE_EXIT =  120;
	/**
	 * These extra keys are read in onCreate by one else-if chain, so when several are set, the
	 * earliest check in the chain wins.
	 */
	public static final String  FORCE_ADD_PROVIDER = "ADD_PROV";
	public static final String	FORCE_FULL_SYNC = "DO_FULL_SYNC";
	/**
	 * Quick-action ids are passed to makeItem and matched in the switch of
	 * onItemClick(QuickAction, int, int), so each must be a distinct constant.
	 */
	static final int	MENU_ITEM_ABOUT = 8;
  static final int	MENU_ITEM_LOGOUT = 11;
  static final int	MENU_ITEM_SIMPLE_MODE = 12;
  static final int	MENU_ITEM_ADVANCED_MODE = 13;
	static final int	MENU_ITEM_FILEBOX = 26;
	static final int	MENU_ITEM_HTTP = 22;
	static final int	MENU_ITEM_FTP = 23;
	static final int	MENU_ITEM_LOGS = 25;
  static final int	MENU_ITEM_PIN_LOCK = 28;

	BaseListAdapter mAdapter;
	ListView mList;
  	/**
  	 * Comes from the OFF_LINE extra; it selects the reduced list in getItems, hides startup syncs
  	 * and changes the logout item to a login item.
  	 */
  	boolean mOffline;
  	/**
  	 * Holds null whenever no registration is outstanding, which lets doFinish and onDestroy each
  	 * unregister at most once.
  	 */
  	BroadcastReceiver mReceiver = null;
  /**
   * Static, so the value outlives this instance; checkFreeAccount and onTaskFinished set it right
   * before SettingsForm is started.
   */
  public static boolean mIsFreeAccount;

  	@Override
	public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	// Must be read before getItems runs, because the list content depends on it.
    	mOffline = getIntent().getBooleanExtra("OFF_LINE", false);
     
    	mList = (ListView)findViewById(R.id.listView);
    	mAdapter = new BaseListAdapter(this, getItems(), false, false);
    	mList.setAdapter(mAdapter);
    	mList.setOnItemClickListener(this);
 
        // The screen on/off receiver is registered for every launch path, and doFinish() or
        // onDestroy() unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if(mReceiver == null)
        	mReceiver = new BaseActivity.ScreenReceiver();
        registerReceiver(mReceiver, filter);
     

    	// Only the first matching condition runs; the final else is the normal interactive launch.
    	if(getIntent().getBooleanExtra(FORCE_ADD_PROVIDER, false))
    		addProvider();
    	else if(getIntent().getBooleanExtra(FORCE_FULL_SYNC, false))
    	{
    		// A SyncAllTask is packed into the service intent, the sync info is shown, and the
    		// screen finishes without showing its list.
    		Intent src_intent = new Intent( this, NetworkService.class );
        	SyncAllTask sat = new SyncAllTask();
        	NetworkTask.toIntentData(src_intent, sat);
            startService(src_intent);
        	UiUtils.showSyncInfo(this);
    		doFinish();	
    	}
    	else if(getIntent().getBooleanExtra("NetActivtiesForm", false))
    		showForm(NetActivtiesForm.class);
    	else if(getIntent().getBooleanExtra("ServerControlActivity", false))
    		showForm(ServerControlActivity.class);
    	else if(getIntent().getBooleanExtra("HttpSettingsForm", false))
    		showForm(HttpSettingsForm.class);
    	else if(getIntent().getBooleanExtra("SyncBrowserForm", false))
       		showForm(SyncBrowserForm.class);
    	else if(  Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) )
    		showFormEx(CloudsFileExplorer.class, getIntent());
    	else if(isForTextEdit()) {
    		try {
    			getIntent().getData();
    			// The incoming data URI is opened with an ACTION_EDIT intent in NotesEditor; any
    			// exception here is shown in an error dialog instead of crashing onCreate.
    			Intent intent = new Intent(Intent.ACTION_EDIT, getIntent().getData(), 
                        this, NotesEditor.class);
    			startActivityForResult(intent, 0);
    		}
    		catch(Exception ex) {
    			showErr(getString(R.string.error_title), ex);
    		}
    	}
    	else {
    	    	// Startup sync and picture sync are only started when the screen is online.
    	    	if(!mOffline) {
    	    		if( getSettings().hasStartupSync() )
    	    			startFullSync();
    	    		if( getSettings().isPicUploadEnabled() )
    	    			doPicSync();
    	    	}
        		// With the HasUserOnly feature, the cloud explorer opens at once over the menu,
        		// after mHasUserInfoSOLR is reset as it is before every explorer launch here.
        		if( hasFeature(R.string.HasUserOnly) && !mOffline) {
	    			CloudsFileExplorer.mHasUserInfoSOLR = null;
	    			showForm(CloudsFileExplorer.class);
	    		}
    	}
    	
     	// This runs after every branch but the forced full sync, which showed it before finishing.
     	if(!isFinishing())
     		UiUtils.showSyncInfo(this);
	}

  	@Override
  	public int getLayoutXML()
  	{
  		return R.layout.main;
  	}
  	
    /**
     * Builds the entries in display order. Offline with the sync and notes features gives three
     * items: local files, sync and notes. Online in advanced mode with all features gives nine:
     * cloud files, local files, groups, favourites, tasks, providers, sync, notes and clipboard.
     * Simple mode with all features gives five.
     */
    ListItem[] getItems()
    {
      ArrayList<ListItem> res = new ArrayList<ListItem>();

      if(mOffline) {
        res.add(new ListItem(getString(R.string.local_files), R.drawable.ic_list_local_files));
        if(hasFeature(R.string.HasMySyncs)) 		
        	res.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync));
        if(hasFeature(R.string.HasCloudNotes)) 		
        	res.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes)); 
      }
      else {
   		// This also persists simple mode as a side effect, so the mode menu and later list builds
   		// see the forced value.
   		if(!hasFeature(R.string.HasAdvancedMode))
   			getSettings().setSimpleMode(true); //forced
   		
        res.add(new ListItem(getString(R.string.cloud_files), R.drawable.ic_list_cloud_files));
        res.add(new ListItem(getString(R.string.local_files), R.drawable.ic_list_local_files));
  
        if(!getSettings().isSimpleModeOn())
        {
	        res.add(new ListItem(getString(R.string.groups), R.drawable.ic_list_groups));
	        res.add(new ListItem(getString(R.string.favourite), R.drawable.ic_list_favorites));
	        res.add(new ListItem(getString(R.string.bg_tasks), R.drawable.ic_list_tasks));
	        if( hasFeature(R.string.HasCloudProviders) )
	        	res.add(new ListItem(getString(R.string.providers), R.drawable.ic_list_providers));
	        if( hasFeature(R.string.HasMySyncs) ) 	
	        	res.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync)); 
	        if( hasFeature(R.string.HasCloudNotes)) 	
	        	res.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes));
	        res.add(new ListItem(getString(R.string.clipboard), R.drawable.ic_list_clipboard));
        }
        else
        {
        	if( hasFeature(R.string.HasMySyncs) ) 	
        		res.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync)); 
	        if( hasFeature(R.string.HasCloudNotes)) 	
	        	res.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes));
	        if( hasFeature(R.string.HasCloudProviders) )
	        	res.add(new ListItem(getString(R.string.providers), R.drawable.ic_list_providers));
        }
      }

      // The ArrayList is copied into an array because the adapter takes a ListItem array.
      ListItem[] enabled = new ListItem[res.size()];
      for (int i = 0; i < enabled.length; i++) 
    	enabled[i] = res.get(i);
      return enabled;
    }

    public void onItemClick(AdapterView parent, View view, int pos, long id)	{
    	// The folder cache is cleared before every navigation from the list, whichever item was
    	// tapped.
    	FoldersCache.clearCache(this);
      	// The icon id is the only key for dispatch; an icon without a branch below makes the tap
      	// do nothing beyond clearing the cache.
      	int icon_id = ((ListItem) mAdapter.getItem(pos)).mIconID;
      	if( icon_id == R.drawable.ic_list_cloud_files ) {
	        CloudsFileExplorer.mHasUserInfoSOLR = null;
      		showForm(CloudsFileExplorer.class);
      	}
      	else
      	if( icon_id == R.drawable.ic_list_local_files )
      		showForm(LocalFileBrowser.class);
      	else
    	if( icon_id == R.drawable.ic_list_groups )
    		showForm(GroupsForm.class);
    	else
  		if( icon_id == R.drawable.ic_list_favorites  )
  			showForm(FavoritesForm.class);
	  	else
	  	if( icon_id == R.drawable.ic_list_my_share  )
	  		showSharedFiles(false);
	  	else
	  	if( icon_id == R.drawable.ic_list_share )
	  		showSharedFiles(true);
      	else
	  	if( icon_id == R.drawable.ic_list_tasks )
	  		showForm(BgTasksForm.class);
	  	else 
	  	if( icon_id ==  R.drawable.ic_list_providers )
	  		startActivityForResult(new Intent(this, ProvidersForm.class), 5); 
	  	else 
	  	if( icon_id ==  R.drawable.ic_list_sync )
	  		showForm(SyncBrowserForm.class); 
	  	else
		  	if( icon_id ==  R.drawable.ic_list_notes )
		  		showForm(NotesBrowserForm.class);
	  	else
	  		if( icon_id ==  R.drawable.ic_list_clipboard )
	  			showForm(CloudClipBoardForm.class);
    }

    /**
     * byMe is sent as WHO_SHARES_TAG: true for the share icon and false for the my-share icon,
     * with server data requested.
     */
    void showSharedFiles(boolean byMe) {
      Intent intent = new Intent(this, SharedFilesForm.class);
      intent.putExtra("USE_SERVER_DATA", true);
      intent.putExtra("WHO_SHARES_TAG", byMe);
      startActivityForResult(intent, REQUEST_NONE);
    }
    
    /**
     * The stored user and LoginForm's static last user and password are cleared before the login
     * screen opens, so it starts empty. Finishing through doFinish releases the receiver.
     */
    void logout()
    {
    	getSettings().removeUser();
        LoginForm.mLastPass = null;
        LoginForm.mLastUser = null;
        Intent loginIntent = new Intent(this, LoginForm.class);
        startActivity(loginIntent);
        doFinish();
    }
 
    /**
     * Shows the provider warning; OK starts the wizard, while Cancel only dismisses the dialog and
     * leaves this screen open.
     */
    void addProvider()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setTitle(R.string.ProviderNeeded);
    	builder = builder.setMessage(R.string.NoProvidersWarning);
    	builder = builder.setPositiveButton(R.string.ui_ok,
                new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
              			dialog.dismiss();
              			startProvidersWizard();
            		}
        		}
    		);
        
      	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
          				dialog.dismiss();          
           			}
      			}
  		).create().show();

    }
    
    /**
     * The provider list is fetched on a worker thread and stored in the static
     * ProvidersForm.mAllProviders before the wizard starts. The wait dialog is closed and the
     * wizard is started on the UI thread through mHandler. If the fetch fails, the error is
     * reported with showErrT and the wizard does not open.
     */
    void startProvidersWizard()
    {
 	    showWait();
 		(new Thread(new Runnable() {
		public void run() {
			try
			{
				ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());
				mHandler.post(new Runnable() {
				public void run() {
				closeWaitDirect();
 		    	startActivityForResult( new Intent(MainActivity.this, AddProviderWizardOne.class) , 5);
 		    	}});
    		}
    		catch(Exception ex)
    		{
    			showErrT(getString(R.string.error_title), ex);
    		}
    	}})).start();
   }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The exit code sets the inherited mJustStarted flag and finishes. Any other result for a
    	// send or pick launch is passed back as this activity's own result. Everything else goes
    	// to the base class.
    	if(resultCode == RESULT_CODE_EXIT)
    	{
    		mJustStarted.set(true);
    		doFinish();
    	}
    	else
    		if( Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) )
    			doFinish(resultCode, data);
    		else
    			super.onActivityResult(requestCode, resultCode, data);
    }
    
  	/**
  	 * Builds the filebox address off the UI thread. For example, the mail "abc" with a server host
  	 * "srv" gives "filebox.abc@srv". If the server address cannot be parsed as a URL, the raw
  	 * address string becomes the domain.
  	 */
  	void showFileBox()
  	{
  		showWait();
  		(new Thread(new Runnable() {
			public void run() 
			{
				try
				{
					String fileboxmail = ServerCalls.getFileBoxMail(getSettings());
					// A null or empty mail from the server counts as failure and shows only the
					// error title.
					if(fileboxmail != null && fileboxmail.length() != 0 )
					{
						String srv_url = getSettings().getSrvAdr();
					    try {
					    	URL srv = new URL( srv_url );
					    	srv_url = srv.getHost();
					    }
					    catch( Exception ex )
					    {}
					    
						fileboxmail = "filebox." + fileboxmail + "@" + srv_url;
						// Looks up the folder "My filebox" under parent id "0". An id of length 0
						// or 1 counts as not found, and the error then shows the address that was
						// built.
						String syncDirID = ServerCalls.getFileIdByName(getSettings(), "My filebox", "0");
						if(syncDirID != null && syncDirID.length() > 1 )
							showFileBox(fileboxmail, syncDirID);
						else
							showErrT(getString(R.string.Box1) + " " + fileboxmail + " " + getString(R.string.Box3), null);
					}
					else
						showErrT(getString(R.string.error_title), null);
				}
				catch (Exception ex)
				{
					showErrT(getString(R.string.error_title), ex);				
				}
			}
		})).start();
  	}
 	
  	/**
  	 * Called from the worker thread, so the wait dialog is closed and the explorer is started
  	 * inside a Runnable posted to mHandler.
  	 */
  	void showFileBox(final String fileboxmail, final String syncDirID)
  	{
  		mHandler.post(new Runnable() {
			public void run() {closeWaitDirect();
  			Intent intent = new Intent(MainActivity.this, CloudsFileExplorer.class);
  			intent.putExtra("DIR_ID", syncDirID);
  			intent.putExtra("DIR_NAME", "My filebox");
  			intent.putExtra("FILE_BOX_MAIL_TAG", fileboxmail );
 			startActivityForResult(intent, REQUEST_NONE);
  			}
  		});
  	}
    
    
    /**
     * Exceptions from unregistering are ignored. Setting mReceiver to null afterwards stops
     * onDestroy from unregistering a second time.
     */
    void doFinish() {
     if(mReceiver != null) {
    	 try {
    		 unregisterReceiver(mReceiver);
    	 }
    	 catch(Exception ex) {}
         mReceiver = null;
      }
    	
    	finish();
    }
    
    @Override
    protected void onDestroy() {
     // Leaving by the back key, or being destroyed by the system, does not pass through doFinish().
     if(mReceiver != null) {
    	 try {
    		 unregisterReceiver(mReceiver);
    	 }
    	 catch(Exception ex) {}
         mReceiver = null;
      }
    	super.onDestroy();
    }
    
 	@Override
  	protected void showQuickAction(View v)
	{
  		  // Items are only built when a view is given to anchor the menu. The logout id serves
  		  // both the online "log out" and offline "log in" labels; either way logout() clears the
  		  // user and opens the login screen.
  		  QuickAction menu = new QuickAction(this);
  		  
  		  if(v != null) {
  			 	if(mOffline)
  		  		{
  		  			menu.addActionItem( makeItem(MENU_ITEM_LOGOUT, R.string.LogIn, R.drawable.ic_menu_log_in) );
  		  		}
  			 	else
  			 	{
  		  			menu.addActionItem( makeItem(MENU_ITEM_LOGOUT, R.string.LogOut, R.drawable.ic_menu_log_out) );
  		  			
  		  			// Only the mode the list is not in is offered. Without HasAdvancedMode, simple
  		  			// mode is forced again as in getItems.
  		  			if( hasFeature(R.string.HasAdvancedMode) ) {
  			  		    if( getSettings().isSimpleModeOn() )
  			  		  		menu.addActionItem( makeItem(MENU_ITEM_ADVANCED_MODE, R.string.AdvancedMode, R.drawable.ic_menu_advanced_mode) );
  			  		  	else
  			  		  		menu.addActionItem( makeItem(MENU_ITEM_SIMPLE_MODE, R.string.SimpleMode, R.drawable.ic_menu_simple_mode) );
  		  			}
  			  		else
  			  			getSettings().setSimpleMode(true); //forced
  			 	}
  		  			
  		  		if( hasFeature(R.string.HasHTTPSharing) )
  		  			menu.addActionItem( makeItem(MENU_ITEM_HTTP, R.string.HttpSharing, R.drawable.ic_menu_http_sharing) );
   		  		if(hasFeature(R.string.HasFTPSharing))
   		  			menu.addActionItem( makeItem(MENU_ITEM_FTP, R.string.FtpSharing, R.drawable.ic_menu_ftp_sharing) );
   		  		menu.addActionItem( makeItem(MENU_ITEM_LOGS, R.string.Diagnostics, R.drawable.ic_menu_diagnostics) );
   		  		if(hasFeature(R.string.HasFilebox))
   		  			menu.addActionItem( makeItem(MENU_ITEM_FILEBOX, R.string.FileBox, R.drawable.ic_menu_filebox) );
  		  		menu.addActionItem( makeItem(MENU_ITEM_PIN_LOCK, R.string.Settings, R.drawable.ic_menu_settings) );
  		  		if(hasFeature(R.string.HasHelp))
  		  			menu.addActionItem( makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help) );
  		  		menu.addActionItem( makeItem(MENU_ITEM_ABOUT, R.string.About, R.drawable.ic_menu_about) );
  		  		
    			menu.show(v);
 	    		// The listener is attached after show.
 	    		menu.setOnActionItemClickListener(this);
 	    }
	}
 	
 
 	public void onItemClick(QuickAction source, int pos, int actionId) 
 	{
 		// Both mode cases save the new setting, then rebuild the adapter from getItems so the list
 		// changes at once.
 		switch(actionId)
 		{
 		case MENU_ITEM_ABOUT: 
 			showForm(HelpForm.class);
 			break;	
 		case MENU_ITEM_LOGOUT:
 			logout();			
 			break;
 		case MENU_ITEM_SIMPLE_MODE:
   			getSettings().setSimpleMode(true);
  			mAdapter = new BaseListAdapter(this, getItems(), false, false);
         	mList.setAdapter(mAdapter);
 			break;
 		case MENU_ITEM_ADVANCED_MODE:
   			getSettings().setSimpleMode(false);
  			mAdapter = new BaseListAdapter(this, getItems(), false, false);
         	mList.setAdapter(mAdapter);
 			break;
 		case MENU_ITEM_HTTP:
 			showForm(HttpSettingsForm.class);
 			break;
 		case MENU_ITEM_FTP:
 			showForm(ServerControlActivity.class);
 			break;
 		case MENU_ITEM_LOGS:
 			showForm(LogsForm.class);
 			break;
 		case MENU_ITEM_FILEBOX:
 			showFileBox();  
 			break;
 		// The id named for the pin lock is the Settings item; checkFreeAccount opens SettingsForm
 		// in every case.
 		case MENU_ITEM_PIN_LOCK:
 			checkFreeAccount();	
 			break;
 		case MENU_ITEM_HELP: 
  			showHelp();
  			break;	
 		}
    }
 
 	// Accounts on the main service host or its "eu." mirror are treated as free accounts
 	void checkFreeAccount()
	{
		try 
		{ 
		    String url = getSettings().getSrvAdr();
		    URL srv_adr = new URL( url );
		    // The host is lowercased before comparison, so differences in letter case do not
		    // matter.
		    String host = srv_adr.getHost().toLowerCase();
			String base_host = new URL( "https://files.example/" ).getHost();		
			if( host.equals(base_host) || host.equals("eu." + base_host) )
				mIsFreeAccount = true;
			else
				mIsFreeAccount = false;
			showForm(SettingsForm.class);
		} 
		catch(Exception ex)
		{
			// An unparsable server address counts as not free, and settings still open.
			mIsFreeAccount = false;
			showForm(SettingsForm.class);
		}
	}

	/**
	 * Sets the free-account flag from a parsed server reply before opening settings. A task error
	 * or a parse error is shown in a dialog, and SettingsForm is not opened.
	 */
	public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err)
	{
		if(err != null)
			showErr( getString(R.string.error_title), err );
		else
			try 
			{
				mIsFreeAccount = XmlPullParsing.isFreeAccount(result);
				showForm(SettingsForm.class);
			}
			catch(Exception ex)
			{
				showErr( getString(R.string.error_title), ex );
			}
	}
  
}

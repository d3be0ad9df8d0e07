/*
 * Lists the user's storage providers and lets the user make one the default, sync it, remove it or
 * start adding a new one. doDataLoad fills the static mAllProviders from the server, and getItems
 * turns its mUsed array into list rows, with a star on the default provider. List clicks set
 * mSelected through setSelected before the action popup appears. Set-default, sync and remove each
 * run their server call on a new thread behind a wait indicator. After set-default or remove, the
 * screen restarts so the list is rebuilt, while sync only closes the indicator.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;

public class ProvidersForm extends GenericServerListForm  {
	ProviderInfo mSelected;
	/**
	 * Static, so it outlives this activity instance; each doDataLoad call replaces it, and a load
	 * that throws leaves the previous value in place.
	 */
	public static AllProvidersInfo mAllProviders;

	/**
	 * Action IDs shared by both popups' switches; they must differ from the inherited
	 * MENU_ITEM_HELP, or the case labels would clash.
	 */
	static final int MENU_ITEM_SET_DEFAULT = 11;
	static final int MENU_ITEM_ADD_NEW = 12;
	static final int MENU_ITEM_SYNC = 13;
	static final int MENU_ITEM_REMOVE = 14;

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	try {
      		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	catch(Exception e) {}
    }

    @Override
    protected String getPageTitle() {
    	return getString(R.string.providers);
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int pos, long id) {
    	// Short and long clicks both open the same per-provider popup, after the superclass has
    	// handled the click.
    	super.onItemClick(adapter, view, pos, id);
    	showProviderAction(view);
    }

    @Override
    void setSelected(int pos) {
    	// pos indexes mUsed directly because getItems builds one row per element in the same
    	// order; e.g. row 2 selects mUsed[2].
    	mSelected = mAllProviders.mUsed[pos];
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View view, int pos,
    		long id) {
    	super.onItemLongClick(adapter, view, pos, id);
    	showProviderAction(view);
    	return true;
    }

    @Override
    ListItem[] getItems() {
    	ListItem res[];

    	// A null mUsed gives an empty list instead of an exception.
    	if(mAllProviders.mUsed == null)
    		res = new ListItem[0];
    	else {
    		res = new ListItem[mAllProviders.mUsed.length];
    		for(int i = 0; i < mAllProviders.mUsed.length; i++) {
    			res[i] = new ListItem(mAllProviders.mUsed[i].getName(),
    					IconsLoader.getProviderIcon(mAllProviders.mUsed[i].getName()));
    			// Only a provider flagged as default gets the star as the row's extra icon.
    			if(mAllProviders.mUsed[i].isDefault()) {
    				res[i].setMoreIconID(R.drawable.ic_list_star);
    			}
    		}
    	}
    	return res;
    }

    @Override
    void getIntentData() {
    }

    @Override
    void doDataLoad() throws Exception {
    	mAllProviders = ServerCalls.getAllProviders(getSettings());
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos,
    		long id) {
    	// Keyboard or trackball selection also updates mSelected, and onNothingSelected clears it,
    	// which limits showQuickAction to add and help.
    	setSelected(pos);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    	mSelected = null;
    }
    
    @Override
    protected void showQuickAction(View v) {
    	// Unlike showProviderAction, this popup adapts to the selection: the three provider
    	// actions appear only while mSelected is set. Add always appears, and help appears when
    	// hasFeature reports HasHelp.
    	if(v != null) {
    		QuickAction options = new QuickAction(this);

    		if(mSelected != null) {
    			options.addActionItem(makeItem(MENU_ITEM_SET_DEFAULT, R.string.SetDefault,
    					R.drawable.ic_menu_set_default));
    			
    			options.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow,
    					R.drawable.ic_menu_sync_now));
    			options.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove,
    					R.drawable.ic_menu_delete));
    		}

    		options.addActionItem(makeItem(MENU_ITEM_ADD_NEW, R.string.AddProvider,
    				R.drawable.ic_menu_add_provider));

    		if(hasFeature(R.string.HasHelp)) {
    			options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help,
    					R.drawable.ic_menu_help));
    		}

    		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){

    			@Override
    			public void onItemClick(QuickAction source, int pos, int actionId) {
    				switch(actionId) {

    				case MENU_ITEM_SET_DEFAULT:
    					setDefault();
    					break;

    				case MENU_ITEM_SYNC:
    					// Sync and remove ask for confirmation first; set-default runs at once.
    					showConfirm();
    					break;

    				case MENU_ITEM_REMOVE:
    					showConfirmRemove();
    					break;

    				case MENU_ITEM_ADD_NEW:
    					addNew();
    					break;

    				case MENU_ITEM_HELP:
    					showHelp();
    					break;
    				}
    			}
    		});

    		options.show(v);
    	}
    }

    /**
     * Popup for a clicked row; it always offers the three provider actions, which act on the
     * mSelected set by that click.
     */
    protected void showProviderAction(View v)
    {
    	if(v != null) {
    		QuickAction options = new QuickAction(this);
    		options.addActionItem(makeItem(MENU_ITEM_SET_DEFAULT, R.string.SetDefault,
    				R.drawable.ic_menu_set_default));
    		options.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow,
    				R.drawable.ic_menu_sync_now));
    		options.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove,
    				R.drawable.ic_menu_delete));

    		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){

    			@Override
    			public void onItemClick(QuickAction source, int pos, int actionId) {
    				switch(actionId) {

    				case MENU_ITEM_SET_DEFAULT:
    					setDefault();
    					break;

    				case MENU_ITEM_SYNC:
    					showConfirm();
    					break;

    				case MENU_ITEM_REMOVE:
    					showConfirmRemove();
    					break;
    				}
    			}
    		});

    		options.show(v);
    	}
    }

    void setDefault() {
    	// The server call runs off the UI thread. On success the follow-up is posted through
    	// mHandler, because closing the indicator and starting activities belong on the UI thread.
    	showWait();

    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					ServerCalls.doSetDefaultProvider(getSettings(), mSelected.getID());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							closeWaitDirect();
							// Starting a fresh ProvidersForm and finishing this one reloads the
							// list, so the star moves to the new default.
							Intent intent = new Intent(ProvidersForm.this, ProvidersForm.class);
	    			        startActivityForResult(intent, REQUEST_NONE);
	    			        finish();
						}
					});
				}
				catch(Exception e) {
					// On failure nothing is restarted, and the error is reported from the worker
					// thread.
					showErrT(getString(R.string.error_title), e);
				}
			}}).start();
    }

    void addNew() {
        // Request code 12 is the value onActivityResult checks to reload the list after the add
        // wizard succeeds.
        startActivityForResult(new Intent(this, AddProviderWizardOne.class), 12);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// An exit result from any child is passed up to this screen's caller, so the whole chain
		// of screens closes.
		if(resultCode == MainActivity.RESULT_CODE_EXIT) {
			mJustStarted.set(true);
			setResult(MainActivity.RESULT_CODE_EXIT);
			finish();
			return;
		}
		// Only a successful return from the add wizard reloads this screen; every other result
		// goes to the superclass.
		if(resultCode == RESULT_OK && requestCode == 12) {
			mJustStarted.set(true);
			startActivityForResult(new Intent(this, ProvidersForm.class), REQUEST_NONE);
			finish();
			return;
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
    
    void doSync() {
    	showWait();

    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					ServerCalls.doProviderSyncInBackground(getSettings(), mSelected.getID());
					// closeWaitT is called straight from the worker thread, without posting to
					// mHandler, and the list is not reloaded.
					closeWaitT();
				}
				catch(Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}}).start();
    }

    public void showConfirm(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.SyncProvider).setMessage(getString(R.string.ProviderWarning));
    	builder.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Sync starts only after the user confirms; cancel does nothing.
    			doSync();
    		}
    	});
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

    		}
    	});
    	builder.create().show();
    }

    public void showConfirmRemove(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.RemoveProvider).setMessage(R.string.RemoveProviderWarning);
    	builder.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Removal starts only after confirmation; cancel leaves the provider untouched.
    			doRemove();
    		}
    	});
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

    		}
    	});
    	builder.create().show();
    }

    void doRemove() {
    	showWait();

    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// Same flow as setDefault: a successful removal restarts the screen so the
					// removed provider drops out of the list.
					ServerCalls.doRemoveProvider(getSettings(), mSelected.getID());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							closeWaitDirect();
							Intent intent = new Intent(ProvidersForm.this, ProvidersForm.class);
	    			        startActivityForResult(intent, REQUEST_NONE);
	    			        finish();
						}
					});
				}
				catch(Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}}).start();
    }
    
    @Override
	boolean doSkipColorFilter() {
		return true;
	}
}

/*
 * Lets the user pick a file on external storage and copies it into the directory named by the
 * launching intent's COPY_TO_DIR_TAG extra, then finishes with RESULT_OK. Copy is offered in the
 * options menu for the current selection and in the quick-action popup for a tapped file or
 * folder; both paths call doCopy. Selecting an item invalidates the options menu, so
 * onPrepareOptionsMenu rebuilds it with Copy only while mSelected is set. The copy runs on a
 * worker thread and posts its finishing steps back through mHandler.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;

public class LocalFileBrowserEx extends LocalFileBrowser {
	/**
	 * Used both as the options-menu item id and as the quick-action id matched in the popup
	 * listeners.
	 */
	static final int MENU_ITEM_COPY = 7;	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		// Enables the action bar's up arrow; any exception here is swallowed so creation still
		// completes.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}
   
    @Override
    protected String getPageTitle() {
    	return getString(R.string.Selectdestinationfolder);
    }
    
     public String getRoot() {
    	 String path = Environment.getExternalStorageDirectory().toString();
    	 if(path == null)
    		 return null;
         return new File(path).getPath();
     }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Both items go into group 0, so clearing that group first stops items from piling up each
    	// time the menu is prepared again.
    	menu.removeGroup(0);
    	if(mSelected != null) {
    		menu.add(0, MENU_ITEM_COPY,0, getString(R.string.Copy))
    		.setIcon(R.drawable.ic_menu_copy);
    	}
    	if(hasFeature(R.string.HasHelp))
    	  menu.add(0,MENU_ITEM_HELP,0,  getString(R.string.Help)).setIcon(R.drawable.ic_menu_help);

    	return true;
    } 	    	

    @Override
    void setSelected(int pos) {
    	super.setSelected(pos);
    	// Copy is in the options menu only while something is selected.
    	supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every id other than Copy, Help included, falls through to the base class handling.
    	if (item.getItemId() != MENU_ITEM_COPY)
    		return super.onOptionsItemSelected(item);
    	doCopy(mSelected);
    	return true;
    }
    
    @Override
    protected void showFileOptionsMenu(View src,final File file) { 
		// With no anchor view there is nothing to attach the popup to, so no menu is shown.
		if(src == null)
			return; 
		
    	QuickAction options = new QuickAction(this);
    	options.addActionItem(makeItem(MENU_ITEM_COPY,R.string.Copy,R.drawable.ic_menu_copy));
    	options.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch(actionId) {
				case MENU_ITEM_COPY:
					doCopy(file);
					break;
				}				
			}
		});
    	options.show(src);
    }  
    
    @Override
    protected void showFolderOptionsMenu(View src,final File file) {
		if(src == null)
			return;
		
    	QuickAction options = new QuickAction(this);		
    	options.addActionItem(makeItem(MENU_ITEM_COPY,R.string.Copy,R.drawable.ic_menu_copy));
    	options.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch(actionId) {
				case MENU_ITEM_COPY:
					doCopy(file);
					break;
				}				
			}
		});
    	options.show(src);    	
    }    

     /**
      * Copies the file byte for byte, in 4096-byte chunks, to a file with the same name inside the
      * destination directory. On success it closes the wait indicator and posts setResult and
      * finish to mHandler. On any exception it closes whichever streams were opened, ignoring
      * close errors, and shows the error.
      */
     void doCopy(final File file) {
    	 showWait();
    	 new Thread(new Runnable() {			
			@Override
			public void run() {
				FileInputStream sIn = null;
				FileOutputStream sOut = null;
				try {
					int len;
					byte[] chunk = new byte[4096];

					File dest_dir = new File(getIntent().getStringExtra(COPY_TO_DIR_TAG));
					File dest_file = new File(dest_dir, file.getName());
					// If a file with this name already exists, createNewFile returns false, and
					// the FileOutputStream below truncates and overwrites it.
					dest_file.createNewFile();
					
					sIn = new FileInputStream(file);
					sOut = new FileOutputStream(dest_file);
					// read returns -1 at end of stream, so the loop stops at the first result that
					// is not positive.
					while ((len = sIn.read(chunk)) > 0) {
						sOut.write(chunk, 0, len);
					}
					sIn.close();
					sOut.close();
					closeWaitT();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK);
							finish();						
						}
					});							
				} catch (Exception e) {
					if (sIn != null)
						try {
							sIn.close();
						} catch (Exception e3) {
						}
					if (sOut != null)
						try {
							sOut.close();
						} catch (Exception e3) {
						}
					showErrT(getString(R.string.error_title),e);
				}								
			}
		}).start();
    }
    
 }

/*
 * Lets the user choose a local folder by browsing with LocalFileBrowser. Tapping a readable
 * directory opens it, and tapping an unreadable one shows an alert. A long press on a directory,
 * or the inherited quick action hook, opens a menu. It can pick the highlighted folder or the
 * folder now shown. Either choice finishes with RESULT_OK and puts the absolute path under
 * SELECTED_DIR_TAG.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;

public class PickLocalFolderForm extends LocalFileBrowser {
	static final int MENU_ITEM_SELSECT = 7;
	static final int MENU_ITEM_SELSECT_CUR = 8;
	
	/**
	 * Extra key for the chosen directory path in the result intent.
	 */
	public static final String SELECTED_DIR_TAG = "SELECTED_DIR_TAG";

	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception _err) {}

	}

	

	protected String getPageTitle() {
		return getString(R.string.SelectFolder);
	}
	
	

	/**
	 * Only directories open the options menu. The long press is consumed, so the folder is not
	 * also entered.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		setSelected(pos);

		if(mSelected.isDirectory()) {
			showFolderOptionsMenu(view, mSelected);
		}
		
		return true;
	}
	
	

	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		view.setSelected(true);

		setSelected(pos);

		// Taps on plain files do nothing. A readable directory is opened through the path at the
		// same list position, and the title is set again.
		if(mSelected.isDirectory()) {
			if(mSelected.canRead()) {
				getDir(mPath.get(pos));
				setPageTitleString(getPageTitle());
				
			} else {
				AlertDialog alert = new AlertDialog.Builder(this).create();
				
				alert.setMessage(getString(R.string.ReadErr1));
				
				alert.show();
			}
		}

	}
	

	protected void showFolderOptionsMenu(View view, File file) {
		if (view!=null) {
			QuickAction options = new QuickAction(this);
			
			
			// The current folder entry appears only if the process can read mCurDir.
			if(new File(mCurDir).canRead())
				options.addActionItem(makeItem(MENU_ITEM_SELSECT_CUR, R.string.CurFolder, R.drawable.ic_menu_activate));
			
			if(mSelected != null) {
				options.addActionItem(makeItem(MENU_ITEM_SELSECT, R.string.Select, R.drawable.ic_menu_activate));
			}
			
			// Help appears only when the HasHelp feature is enabled.
			if(hasFeature(R.string.HasHelp))
				options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));

			
			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				public void onItemClick(QuickAction source, int pos, int actionId) {
					
					// Both select entries put the path in the same extra and finish with
					// RESULT_OK. Help leaves the form open.
					Intent intent = new Intent();
					
					switch(actionId) {
					case MENU_ITEM_HELP:
						showHelp();
						break;
						
					case MENU_ITEM_SELSECT:

						intent.putExtra(SELECTED_DIR_TAG, mSelected.getAbsolutePath());
						doFinish(RESULT_OK, intent);
						
						break;
					case MENU_ITEM_SELSECT_CUR:
						
						intent.putExtra(SELECTED_DIR_TAG, mCurDir);
						doFinish(RESULT_OK, intent);
						
						break;

					}
				}
			});
			
			options.show(view);
		}
		
	}
	

	/**
	 * Routes the inherited quick action hook to the folder menu, so every menu trigger on this
	 * form offers the same choices.
	 */
	protected void showQuickAction(View view) {
		if (view!=null) {
			showFolderOptionsMenu(view, mSelected);
		}
		
	}
	

	
}

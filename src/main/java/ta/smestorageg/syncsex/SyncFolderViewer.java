/*
 * Shows a browsable list of the files under a synced local folder and offers actions on them. The
 * start folder comes from the launching intent's data URI. getDir lists a folder, records each
 * entry's path in mPath and rebuilds the adapter. The click and selection callbacks map a list
 * position back into mPath to set mSelected. Taps descend into readable folders, while long
 * presses or the quick-action menu act on mSelected: open it, delete it locally or also mark it
 * for server deletion, or start a copy into the current folder whose result reloads the listing.
 */
package ta.smestorageg.syncsex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.Utils;

public class SyncFolderViewer extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
															  AdapterView.OnItemSelectedListener 
{
	/**
	 * Entry last chosen by tap, long press or selection; null when nothing is chosen or the
	 * position had no path.
	 */
	protected File	mSelected; 
	ListView mList;
	BaseListAdapter mAdapter;
	String mRoot;
	String mCurDir;
	/**
	 * Paths in list order: when the current folder is not mRoot, index 0 is its parent, followed
	 * by the sorted children.
	 */
	List<String> mPath = null;
	
	/**
	 * Action ids handed to makeItem and matched in the quick-action listeners; MENU_ITEM_HELP is
	 * inherited.
	 */
	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_DELETE = 2;
	static final int MENU_ITEM_COPY_HERE = 6;
	
	static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";
	
	/**
	 * Request code that lets onActivityResult tell the copy browser's result apart from others.
	 */
	static final int REQ_COPY = 20;
	
	public String getRoot()
	{
		// Any failure to read or convert the intent's data shows an error and yields null, which
		// onCreate then reports as a storage error.
		String local_path = null;
		try
		{
			Intent start_intent = getIntent();
			Uri start_uri = start_intent.getData();
			File local_file = FileUtils.fileFromUri(start_uri);			
			local_path = local_file.getPath();
		}
		catch (Exception ex)
		{
			showErr(getString(R.string.error_title), ex);			
		}
		return local_path;
	}
		// Called when the activity is first created. 	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		mRoot = getRoot();		
		if (mRoot == null)
			showErr(getString(R.string.SDCardError), null);
		else
			getDir(mRoot);		
	}

	@Override
	public int getLayoutXML() 
	{		
		return R.layout.main;
	}
	
	ListItem[] getItems(boolean is_root, File[] files)
	{
		return Utils.getFileItems(this, is_root, files, false);
	}
	
	void refersh()
	{
		getDir(mCurDir);
	}
	
	void getDir(String dirPath)
	{
		// Remembered so refersh and the copy action work on this folder.
		mCurDir = dirPath;
		File f = new File(mCurDir);
		File[] files = f.listFiles(new SMEFileFilter());
		// A folder that is missing or not a directory lists as empty.
		if (files == null)
			files = new File[0];
		// Sorting before both mPath and the items are built from the same array keeps the two in
		// the same order.
		Arrays.sort(files, new FileComparator());
		// For example, mRoot "/sd/s" and dirPath "/sd/s/a" holding x and y give ["/sd/s",
		// "/sd/s/a/x", "/sd/s/a/y"]; at the root the parent is left out, so position 0 is the
		// first child.
		mPath = new ArrayList<String>();
		//add the parent link
		if (!dirPath.equals(mRoot))
			mPath.add(f.getParent());
		
		for (int i=0; i < files.length; i++)
		{
			mPath.add(files[i].getPath());
		}	

		boolean is_root = dirPath.equals(mRoot);
		mAdapter = new BaseListAdapter(this, getItems(is_root, files), false, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);		
	}
	
	/**
	 * Treats a list position as a direct index into mPath.
	 */
	void setSelected(int pos)
	{
		try{
			// A position past the end of mPath throws, which clears the selection instead.
			mSelected = new File(mPath.get(pos));
		}
		catch(Exception ex)
		{
			mSelected = null;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
	{
		setSelected(pos);		
		showDirAction(view);
		return true;			
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		setSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		mSelected = null;
	}
	
	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) 
	{
		try
		{
			// Only folders react to a tap; tapping a file just selects it, and its actions come
			// from a long press.
			view.setSelected(true);
			setSelected(pos);
			if (mSelected == null)
			{
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage(getString(R.string.ReadErr1));        
				alert.show();	
			}
			else
			{
				if (mSelected.isDirectory())
				{
					// An unreadable folder shows the read error rather than being listed.
					if (mSelected.canRead())
						getDir(mPath.get(pos));
					else
					{
						AlertDialog alert = new AlertDialog.Builder(this).create();
						alert.setMessage(getString(R.string.ReadErr1));        
						alert.show();						
					}
				}			
			}
		}
		catch (Exception ex)
		{
			showErr(getString(R.string.error_title), ex);		
		}
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		item.getItemId();
		return false;
	}

	void showDleteDlg(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setTitle(getString(R.string.Delete)+" " + file.getName()); 
		builder.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the index of the chosen entry in R.array.local_delete_actions.
				switch (which)
				{
				case 0:
					{
						file.delete();
						refersh();
					}
					break;
				case 1: //also mark for deletion on the server
					{
						// The local file is deleted before the server mark; if marking throws, the
						// error is shown and the listing is not refreshed.
						file.delete();
						try {
							SyncManager.markFileForDelete(file);
							refersh();
						} catch (Exception e) {
							showErr(getString(R.string.error_title), null);
						}						
					}
					break;
				}
			}
		});		
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_COPY)
		{
			// The inherited mJustStarted flag is set whenever the copy browser returns, whatever
			// its result.
			mJustStarted.set(true);
			// A successful copy reloads the listing from mRoot, not from mCurDir.
			if (resultCode == RESULT_OK)
				getDir(mRoot);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void showQuickAction(View v)
	{
		if (v == null)
			return;
		
		QuickAction options = new QuickAction(this);
		// View and delete are offered only when a file, not a folder, is selected; copy-here is
		// always offered, and help only when that feature is enabled.
		if ((mSelected != null) && (!mSelected.isDirectory()))
		{
			options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		}
		options.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));
		if (hasFeature(R.string.HasHelp))		
			options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));

		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				switch (actionId)
				{
				case MENU_ITEM_VIEW:
					{
						Utils.showInDefApp(SyncFolderViewer.this, mSelected);
					}
					break;
					
				case MENU_ITEM_DELETE:
					{
						showDleteDlg(mSelected);
					}
					break;
					
				case MENU_ITEM_COPY_HERE:
					{
						Intent intent = new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
						// The browser receives the current folder under COPY_TO_DIR_TAG as the
						// copy target; its result comes back to onActivityResult as REQ_COPY.
						intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
						startActivityForResult(intent, REQ_COPY);
					}
					break;

				case MENU_ITEM_HELP:
					{
						showHelp();
					}
					break;
				}
			}		
		});
		options.show(v);
	}
	
	/**
	 * Long-press menu: it adds only view and delete, and only when the selected entry is a file,
	 * so with a folder selected it has no items.
	 */
	protected void showDirAction(View v)
	{
		if (v == null)
			return;
		
		QuickAction options = new QuickAction(this);
		if ((mSelected != null) && (!mSelected.isDirectory()))
		{
			options.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			options.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));			
		}

		options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
		{			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				switch (actionId)
				{
				case MENU_ITEM_VIEW:
					{
						Utils.showInDefApp(SyncFolderViewer.this, mSelected);
					}
					break;			
				case MENU_ITEM_DELETE:
					{
						showDleteDlg(mSelected);
					}
					break;
				case MENU_ITEM_COPY_HERE:
					{
						Intent intent = new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
						intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
						startActivityForResult(intent, REQ_COPY);
					}
					break;
				case MENU_ITEM_HELP:
					{
						showHelp();
					}
					break;
				}
			}
		});
		options.show(v);
	}
}

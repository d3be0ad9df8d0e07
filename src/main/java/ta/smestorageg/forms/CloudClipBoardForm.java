/*
 * Lists the files on the server clipboard and offers per-file and whole-list actions through a
 * quick-action popup. The GenericServerListForm base drives loading: doDataLoad fetches mFiles,
 * getItems turns them into list items sorted by name, and setSelected records the chosen entry in
 * mSelected. Removing a file, moving files and building share links run on background threads.
 * Their results come back to the UI thread through mHandler or the helpers ending in T. A move
 * opens CloudsFileExplorer for a result, and onActivityResult reads the chosen folder from its
 * "DIR_ID" extra and starts doMove or doMoveAll.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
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

public class CloudClipBoardForm 
	extends  GenericServerListForm
{
	static final int ACTION_DLG = 99;
	/**
	 * Request codes that tell onActivityResult which kind of move the explorer answered.
	 */
	static final int REQUEST_MOVE_FILE = 113;
	static final int REQUEST_MOVE_FILES = 114;
	/**
	 * Captured when the move is chosen, so the file to move is still known after the explorer
	 * returns, whatever mSelected is by then.
	 */
	CloudFileInfo mMoveSelection;
	
	// Quick action menu
	static final int MENU_ITEM_SEND_LINK = 1;
	static final int MENU_ITEM_REMOVE = 3;
	static final int MENU_ITEM_MOVE = 4;
	static final int MENU_ITEMS_MOVE = 5;
	static final int MENU_ITEM_BROWSER = 13;
	static final int MENU_ITEM_DOWNLOAD = 14;
	static final int MENU_ITEM_DOWNLOAD_AND_VIEW = 15;

	//
	// Members
	//
	CloudFileInfo []mFiles;
	/**
	 * Null means no file chosen; cleared whenever the list is rebuilt or nothing is selected.
	 */
	CloudFileInfo mSelected;

	//
	//	Activity lifecycle
	//
	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);
		
		// show back sign
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	//
	// Id and Title
	//
	@Override
	void setSelected(final int pos)
	{
		// The position indexes mFiles directly.
		mSelected = mFiles[pos];
	}
	@Override
	protected String getPageTitle()
	{
		return getString(R.string.clipboard);
	}
	//
	//	Clicks
	//
	public void onItemClick(final AdapterView adapter_view, final View view, final int pos, final long id) 
	{
		// must call 1st opt
		super.onItemClick(adapter_view,  view, pos, id);
		
		showQuickAction(view);
	}
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) 
	{
		super.onItemLongClick(parent, view, pos, id);
		showQuickAction(view);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
	//
	//	Data
	//
	@Override
	void getIntentData()
	{
	}
	@Override
	void doDataLoad()
	throws Exception
	{
		mFiles = ServerCalls.getClipboardFiles(this.getSettings(), false);
	}
	@Override
	ListItem [] getItems()
	{
		// Any earlier selection belonged to the previous array, so it is dropped before new items
		// are built.
		mSelected = null;
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME);
	}
	//
	//	Actions
	//
	void remove(final String id)
	{
		// Runs off the UI thread. An exception skips the refresh and nothing is shown.
		new Thread(
				new Runnable()
				{
					public void run()
					{
						try
						{
							ServerCalls.removeFilesFromClipboard(getSettings(), id);
							refershListFromThread();
						}
						catch(final Exception ex) { }
					}
				}
		).start();
	}
	/**
	 * The list is refreshed by starting a new instance of this form and finishing this one.
	 * Posting through mHandler moves that work back onto the UI thread. REQUEST_NONE is not
	 * handled in onActivityResult.
	 */
	public void refershListFromThread()
	{
		mHandler.post(new Runnable() { public void run() {
		
			Intent intent = new Intent(CloudClipBoardForm.this, CloudClipBoardForm.class);
			startActivityForResult(intent, REQUEST_NONE);
			finish();
			
		} });
	}
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id)
	{
		setSelected(pos);
	}
	@Override
	public void onNothingSelected(AdapterView parent)
	{
		mSelected = null;
	}
	void showSendLinkDlg()
	{
		// Builds the mail body in the background because each file URL comes from a server call.
		// With no selection, or a folder selected, every clipboard file gets a "name:\tURL" line;
		// otherwise only the selected file does. A footer with the app name and server address
		// follows, and the mail is opened on the UI thread.
		showWait();
		
		new Thread(
			new Runnable()
			{
				public void run()
				{
					try
					{
						StringBuilder buf = new StringBuilder();
						
						buf.append(getString(R.string.Thefollowingfileshave));
						buf.append(" \n");
						
						if(mSelected == null || mSelected.isDirectory())
						{	
							for(int i = 0; i < mFiles.length; i++)
							{
								String name = mFiles[i].getFileName();
								String url = ServerCalls.getFileURL(getSettings(), mFiles[i].getID(), null, null, true);
								
								buf.append(name);
								buf.append(":\t");
								buf.append(url);
								buf.append("\n");
							}
						}
						else
						{
							String name = mSelected.getFileName();
							String url = ServerCalls.getFileURL(getSettings(), mSelected.getID(), null, null, true);
							
							buf.append(name);
							buf.append(":\t");
							buf.append(url);
							buf.append("\n");
						}

						buf.append(" \n");
			 			buf.append("\n" + getString(R.string.Filessharedwithyouby));
			 			buf.append(getString(R.string.app_name));
			 			buf.append(" " + getString(R.string.forAndroid) + "\n");
			 			buf.append(getSettings().getSrvAdr());
			 			buf.append("?p=static&page=Android");
			 			
			 			String user_name = getSettings().getUserName();
			 			// An absent user name is replaced so the subject never ends in "null".
			 			if(user_name == null) user_name = "";
						final String subject = getString(R.string.Filessharedwithyouby) + " " + user_name;
			 			final String body = buf.toString();
			 					
						mHandler.post(new Runnable() { public void run() { 
							// The wait dialog is closed on the UI thread before the mail app
							// opens.
							closeWaitDirect();
							try
							{
								Utils.sendMail(CloudClipBoardForm.this, subject, body);
							}
							catch(final Exception ex)
							{
								showErr(getString(R.string.UnabletosendeMail), ex);
							}
						}});
					}
					catch(final Exception ex) 
					{ 
						showErrT(getString(R.string.UnabletosendeMail), ex);
					}
				}
			}
		 ).start();
	}
	@Override
	protected void onActivityResult(final int request_code, final int result_code, final Intent data)
	{
		// Any other request code, REQUEST_NONE included, is ignored here.
		super.onActivityResult(request_code, result_code, data);
		if(request_code == REQUEST_MOVE_FILE)
		{
			// The folder id comes from the explorer's "DIR_ID" extra; the move needs a file
			// captured when the menu item was chosen.
			if(result_code == RESULT_OK && mMoveSelection != null)
				doMove(mMoveSelection.getID(), data.getStringExtra("DIR_ID"));
		}
		else if(request_code == REQUEST_MOVE_FILES)
		{
			if(result_code == RESULT_OK)
				doMoveAll(data.getStringExtra("DIR_ID"));
		}
	}
	void doMove(final String file_id, final String remote_dir_id)
	{
		showWait();
		
		new Thread(
		new Runnable()
		{
			public void run()
			{
				try
				{
					ServerCalls.doMoveFiles(getSettings(), new String [] { file_id }, remote_dir_id);
					showInfoT(getString(R.string.YourFileshavebeenscheduled));
				}
				catch(final Exception ex)
				{
					// On failure the wait dialog is closed before the error is shown.
					closeWaitT();
					showErrT(getString(R.string.error_title), ex);
				}
			}
		}).start();
	}
	void doMoveAll(final String remote_dir_id)
	{
		showWait();
		
		new Thread(
		new Runnable()
		{
			public void run()
			{
				try
				{
					// Sends the ids of all listed files in one call, whatever is selected.
					String [] files = new String [ mFiles.length ];
					for(int i = 0; i< files.length; i++)
						files[i] = mFiles[i].getID();
					
					ServerCalls.doMoveFiles(getSettings(), files, remote_dir_id);
					showInfoT(getString(R.string.YourFileshavebeenscheduled));
				}
				catch(final Exception ex)
				{
					closeWaitT();
					showErrT(getString(R.string.error_title), ex);
				}
			}
		}).start();
	}
	//
	//	Context Menu
	//
	@Override
	protected void showQuickAction(final View view)
	{
		// Per-file items appear only with a selection, bulk items only when the list has files,
		// and Help only when the feature is enabled.
		if(view != null)
		{
			QuickAction options = new QuickAction(this);

			if(mSelected != null)
			{
				options.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove,R.drawable.ic_menu_delete));
				options.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
				options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download,R.drawable.ic_menu_download));
				options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView,R.drawable.ic_menu_download_view));
			}
			if(mFiles != null && mFiles.length > 0)
			{
				options.addActionItem(makeItem(MENU_ITEMS_MOVE, R.string.CopyAllTo,R.drawable.ic_menu_copy_all_to));
				options.addActionItem(makeItem(MENU_ITEM_SEND_LINK, R.string.SendLink,R.drawable.ic_menu_send_link));
			}
			if(hasFeature(R.string.HasHelp))
				options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help,R.drawable.ic_menu_help));
		
			//setup the action item click listener
			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				public void onItemClick(QuickAction source, final int pos, final int actionId) 
				{
					Intent intent;
					switch (actionId)
					{
						case MENU_ITEM_REMOVE:
							// Remove is offered only when mSelected was set as the popup was
							// built.
							remove(mSelected.getID());
							break;
						case MENU_ITEM_MOVE:
							mMoveSelection = mSelected;
							intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
							intent.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILE);
							startActivityForResult(intent, REQUEST_MOVE_FILE);
							break;
						case MENU_ITEMS_MOVE:
							mMoveSelection = mSelected;
							intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
							intent.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILES);
							startActivityForResult(intent, REQUEST_MOVE_FILES);
							break;
							
						case MENU_ITEM_DOWNLOAD:
							try
							{
								UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
							}
							catch(final Exception ex)
							{
								showErr(getString(R.string.error_title), ex);
							}
							break;
						case MENU_ITEM_DOWNLOAD_AND_VIEW:
							try
							{
								UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
							}
							catch(final Exception ex)
							{
								showErr(getString(R.string.error_title), ex);
							}
							break;
						case MENU_ITEM_BROWSER:
							Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
							break;
						case MENU_ITEM_SEND_LINK:
							showSendLinkDlg();
							break;
							
						case MENU_ITEM_HELP:
							showHelp();
							break;
					}
				}
			});
			options.show(view);
		}
	}
	/**
	 * Builds a popup with only the per-file items and reuses the same switch, so only the remove,
	 * copy and download branches can be reached from it.
	 */
	protected void showFileAction(final View view)
	{
		if(view != null)
		{
			QuickAction options = new QuickAction(this);

			if(mSelected != null)
			{
				options.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove,R.drawable.ic_menu_delete));
				options.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
				options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download,R.drawable.ic_menu_download));
				options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView,R.drawable.ic_menu_download_view));
			}
				
			//setup the action item click listener
			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
			{
				public void onItemClick(QuickAction source, final int pos, final int actionId) 
				{
					Intent intent;
					switch (actionId)
					{
						case MENU_ITEM_REMOVE:
							remove(mSelected.getID());
							break;
						case MENU_ITEM_MOVE:
							mMoveSelection = mSelected;
							intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
							intent.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILE);
							startActivityForResult(intent, REQUEST_MOVE_FILE);
							break;
						case MENU_ITEMS_MOVE:
							mMoveSelection = mSelected;
							intent = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
							intent.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILES);
							startActivityForResult(intent, REQUEST_MOVE_FILES);
							break;
							
						case MENU_ITEM_DOWNLOAD:
							try
							{
								UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
							}
							catch(final Exception ex)
							{
								showErr(getString(R.string.error_title), ex);
							}
							break;
						case MENU_ITEM_DOWNLOAD_AND_VIEW:
							try
							{
								UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
							}
							catch(final Exception ex)
							{
								showErr(getString(R.string.error_title), ex);
							}
							break;
						case MENU_ITEM_BROWSER:
							Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
							break;
						case MENU_ITEM_SEND_LINK:
							showSendLinkDlg();
							break;
							
						case MENU_ITEM_HELP:
							showHelp();
							break;
					}
				}
			});
			options.show(view);
		}
	}
}

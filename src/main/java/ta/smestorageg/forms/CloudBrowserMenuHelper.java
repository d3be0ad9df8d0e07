/*
 * Builds the pop-up action menus and dialogs of the cloud file browser and carries out what the
 * user picks in them. The display and show methods fill a QuickAction menu with items gated by the
 * host activity's feature flags, tag it with the chosen CloudFileInfo, and attach one of three
 * listeners that dispatch on the action id. Most server operations become a request string from
 * ServerCalls, handed to a ServerCallTask together with a MENU_* code that tells the activity
 * which operation a reply belongs to. A few calls run on plain threads and only log failures. The
 * current folder state (mParentDirID, mParentName, mIsReadOnly, mFileBoxMail) is read from the
 * activity at the moment each action runs.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudBrowserMenuHelper 
{
	/**
	 * Host activity: it is the Context for every dialog and toast, the source of settings and
	 * feature flags, and the receiver of every ServerCallTask and activity result started here.
	 */
	CloudsFileExplorer mCFE;
	
	static final int ACTION_DLG = 9;
	/**
	 * These MENU_* values serve twice: as QuickAction action ids and as the operation code given
	 * to ServerCallTask or DownloadTextFileTask. The listeners compare action ids against these
	 * values and against R.string ids, so each value must stay unique among the ids one listener
	 * tests.
	 */
	static final int MENU_ITEM_SEND_LINK = 1;
	static final int MENU_ITEM_MAKE_FAVORITE = 2;
	static final int MENU_ITEM_UNMAKE_FAVORITE = 3;
	static final int MENU_ITEM_MAKE_PUBLIC = 4;
	static final int MENU_ITEM_UNMAKE_PUBLIC = 5;
	static final int MENU_ITEM_ADD_TO_CLIPBOARD = 6;
	static final int MENU_ITEM_DELETE = 7; 
	static final int MENU_ITEM_GET_TINYURL = 8;
	static final int MENU_ITEM_RENAME = 10;
	static final int MENU_ITEM_NEW_FOLDER = 11;
	static final int MENU_ITEM_TWEETER = 12;
	static final int MENU_ITEM_BROWSER = 13;
	static final int MENU_ITEM_DOWNLOAD= 14;
	/**
	 * Also used as the task code of the user-info request in getUserhsaring, not only as the
	 * share-with-group menu id.
	 */
	static final int MENU_ITEM_SHARE = 16;
	static final int MENU_ITEM_UPLOAD_PIC = 17;
	static final int MENU_ITEM_ADD_TO_SYNC = 18;
	static final int MENU_ITEM_ADD_CUR_TO_SYNC = 19;
	static final int MENU_ITEM_UPLOAD_FILE = 20;
	/**
	 * MENU_ITEM_DETAILS builds a local dialog from fields already held in CloudFileInfo.
	 * MENU_ITEM_DETAILS_EX asks the server for file info instead.
	 */
	static final int MENU_ITEM_DETAILS = 21;
	static final int MENU_ITEM_DETAILS_EX = 26;	
	static final int MENU_CLOUD_VIEW = 23;
	static final int MENU_ITEM_SEARCH = 25;
	static final int MENU_FILE_BOX_ADDRES = 24;	
	static final int MENU_ITEM_COMMENTS = 31;
	static final int MENU_SORT = 30;
	static final int MENU_ITEM_NEW_FILE = 32;
	static final int MENU_ITEM_REFRESH = 35;
	static final int MENU_ITEM_SELECT_CUR = 36;
	static final int MENU_ITEM_SELECT_DIR = 37;
	static final int MENU_ITEM_GET_TINYURL_WITH_LIN = 38;
	static final int MENU_ITEM_PASTE_FROM_CB2 = 40;
	static final int MENU_ITEM_PASTE_FROM_CB = 39;
	static final int MENU_ITEM_CLIPBOARD_LIST = 41;
	static final int MENU_UPLAOD_FROM_URL = 29;
	
	static final int MENU_ITEM_LOCK_FILE = 27;
	static final int MENU_ITEM_EDIT_FILE = 33;
	static final int MENU_ITEM_VIEW_HTML = 34;
	static final int MENU_ITEM_UNLOCK_FILE = 28;
	
	/**
	 * REQ_* values are request codes for startActivityForResult and are matched when the started
	 * activity returns. They are a separate numbering from the MENU_* action ids.
	 */
	static final int REQ_SHARE = 21;	
	static final int REQ_PIC_UPLOAD = 11;
	
	static final int REQ_NEW_FILE = 13;
	
	boolean mHasUserInfoSOLR;
	
	/**
	 * Stores the activity only. Every other member dereferences mCFE, so it must not be null.
	 */
	public CloudBrowserMenuHelper(CloudsFileExplorer cfe)
	{
		this.mCFE = cfe;
	}	
	
	/**
	 * Asks for a mail address and a description, then sends the file's link on a background
	 * thread. The user gets no confirmation, and a failure only goes to SMELogger. Cancel just
	 * closes the dialog.
	 */
	void displaySendLinkDlg(final String curFileID)
	{
	        LayoutInflater factory = LayoutInflater.from(this.mCFE);
	        final View dlgView = factory.inflate(R.layout.send_link_dlg, null);
	        
	        Dialog res = new AlertDialog.Builder(mCFE)
	        .setTitle(R.string.SendLink)
	        .setView(dlgView)
	        .setPositiveButton(R.string.ui_ok,
	             new DialogInterface.OnClickListener() 
	             {
	                  public void onClick(DialogInterface dialog, int whichButton) 
	                  {
	                	EditText mail = (EditText)dlgView.findViewById(R.id.mailToFld);
	                	EditText descr = (EditText)dlgView.findViewById(R.id.descrFld);
	                	// The field texts are read here, on the UI thread, before the thread
	                	// starts, because Android views may only be touched from the UI thread.
	                	// The worker receives them as final copies.
	                	final String mail_ = mail.getText().toString();	                	
	                	final String descr_ = descr.getText().toString();	                	
	                	// A plain Thread rather than ServerCallTask, so no result code reaches the
	                	// activity for this operation.
	                	new Thread(new Runnable() 
	                	{		    
	                       public void run() 
	                       {   
	                    	   try
	                    	   {
	                    		   ServerCalls.sendLink(mCFE.getSettings(), mCFE.getSettings().getUserName(),curFileID, mail_, descr_);
	                    	   }
	                    	   catch(Exception e)
	                    	   {
	                    		   SMELogger.addLog(mCFE, "ServerCalls.sendLink", e);
	                    	   }
	                       }
	                    }).start();
	                  }
	         }).setNegativeButton(R.string.cancel,
	              new DialogInterface.OnClickListener() 
	              {
	                   public void onClick(DialogInterface dialog, int whichButton) 
	                   {
	                   }
	              })
	        .create();
			res.show();	    	
	}

	/**
	 * Both making and removing a favourite post with MENU_ITEM_MAKE_FAVORITE as the code; only the
	 * yes flag inside the request tells them apart.
	 */
	void doFavouriteFile(boolean yes, String id)
	{
		String req = ServerCalls.makeFavouriteFileReq(mCFE.getSettings(), id, yes);
		new ServerCallTask(mCFE, MENU_ITEM_MAKE_FAVORITE, null, req).execute();
	}	
	
	/**
	 * As with favourites, both directions share MENU_ITEM_MAKE_PUBLIC as the task code, and yes
	 * selects the direction in the request.
	 */
	void doPublicFile(boolean yes, String id)
	{
		String req = ServerCalls.makePublicFileReq(mCFE.getSettings(), id, yes);
		new ServerCallTask(mCFE, MENU_ITEM_MAKE_PUBLIC, null, req).execute();
	}	
	
	/**
	 * Fire-and-forget: the clipboard call runs on its own thread, and an exception is logged under
	 * "addToCB" with nothing shown to the user.
	 */
	void addToCB(final String id)
	{
    	new Thread(new Runnable() 
    	{		    
           public void run() 
           {   
        	   try
        	   {
        		   ServerCalls.addFilesToClipboard(mCFE.getSettings(), id, true);
        	   }
        	   catch(Exception e)
        	   {
        		   SMELogger.addLog(mCFE, "addToCB", e);
        	   }
           }
        }).start();		
	}
	
	/**
	 * Chooses the folder or file delete request from isDirectory. Both post with MENU_ITEM_DELETE,
	 * so the result handler treats them alike.
	 */
	void delete(final CloudFileInfo file)
	{
		String req = "";
		if(file.isDirectory())
		{
			req = ServerCalls.makeDeleteFolderReq(mCFE.getSettings(), file.getID());
		}
		else
		{
			req = ServerCalls.makeDeleteFileReq(mCFE.getSettings(), file.getID());
		}
		new ServerCallTask(mCFE, MENU_ITEM_DELETE, null, req).execute();
	}
	
	/**
	 * The confirmation text names a folder by its path and a file by its name. For a file called
	 * a.txt the message is the DeleteConfirm string, a space, then "a.txt". Only OK reaches
	 * delete().
	 */
	void displayConfirmDelDlg(final CloudFileInfo file)
	{
		String s = "";
		
		if(file.isDirectory())
		{
			s = file.getPath();
		}
		else
		{
			s = file.getFileName();
		}
		
		// The dialog is built fully by the builder chain. The negative button's empty listener
		// just lets the dialog close.
		Dialog dlg = new AlertDialog.Builder(mCFE)
        .setTitle(R.string.Delete)
        .setMessage(mCFE.getString(R.string.DeleteConfirm) + " " + s) 
        .setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() 
        	{
                 public void onClick(DialogInterface dialog, int whichButton) 
                 {
               	  delete(file);
                 }
            }).setNegativeButton(R.string.cancel,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {
                  }
             })
       .create();
       dlg.show();		
	}
	
	
	void showCloudView(CloudFileInfo file)
	{
		Utils.showInCloudView(mCFE, file.getID());
	}
	
	/**
	 * Shows the current name and asks for a new one. The new name is trimmed before rename() runs,
	 * so "  b.txt " is sent as "b.txt".
	 */
	void displayRenameDlg(final CloudFileInfo file)
	{
        LayoutInflater factory = LayoutInflater.from(this.mCFE);
        final View dlgView = factory.inflate(R.layout.rename_dlg, null);

        
        AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
         builder = builder.setPositiveButton(R.string.ui_ok,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {
                	EditText newNameFld = (EditText)dlgView.findViewById(R.id.new_name);
              		String new_name = newNameFld.getText().toString().trim(); 
              		
              		rename(file, new_name);
                  }
         });
        
        AlertDialog res = builder.setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        			}
        		})
        		.create();
                // Title and view are set on the AlertDialog after create() but before show(),
                // which the dialog still accepts at that point.
                res.setTitle(R.string.menu_rename);
                res.setView(dlgView);
   
				// The old-name label is filled on the same inflated view already handed to the
				// dialog, so it appears when the dialog shows.
				TextView old_name = (TextView)dlgView.findViewById(R.id.old_name);
				old_name.setText(file.getFileName());
					
			res.show();
			return;
	}
	
	/**
	 * Mirrors delete(): the directory flag selects the folder or file rename request, and both
	 * report with MENU_ITEM_RENAME.
	 */
	void rename(final CloudFileInfo file, String new_name)
	{
		String req = "";
		if(file.isDirectory())
		{
			req = ServerCalls.makeRenameFolderReq(mCFE.getSettings(), file.getID(), new_name, null, null);
		}
		else
		{
			req = ServerCalls.makeRenameFileReq(mCFE.getSettings(), file.getID(), new_name, null, null);
		}
		new ServerCallTask(mCFE, MENU_ITEM_RENAME, null, req).execute();
	}
	
	/**
	 * Posts the folder-creation request under MENU_ITEM_NEW_FOLDER. The parent id is whatever the
	 * caller passes; the menu passes the activity's current folder.
	 */
	void createDir(String parsent_id, String name, String descr)
	{
		String req = ServerCalls.makeNewFolderReq(mCFE.getSettings(), parsent_id, name, descr);
		new ServerCallTask(mCFE, MENU_ITEM_NEW_FOLDER, null, req).execute();
	}	
	
	/**
	 * parent_id is captured when the dialog opens. Unlike rename, the name and description are
	 * passed untrimmed.
	 */
	void displayNewFolderDlg(final String parent_id)
	{
        LayoutInflater factory = LayoutInflater.from(this.mCFE);
        final View dlgView = factory.inflate(R.layout.new_folder_dlg, null);

        
        AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
         builder = builder.setPositiveButton(R.string.ui_ok,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {
                	  	String name_= ((EditText)dlgView.findViewById(R.id.nameFld)).getText().toString();
                	  	String descr_ = ((EditText)dlgView.findViewById(R.id.descrFld)).getText().toString();
                	  	createDir(parent_id, name_, descr_);
                  }
         });
        
        AlertDialog res = builder.setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        			}
        		})
        		.create();
                res.setTitle(R.string.new_folder);
                res.setView(dlgView);

			res.show();
			return;
	}
	
	/**
	 * The description is read on the UI thread. The Twitter call then runs on a Thread subclass,
	 * and failures are only logged.
	 */
	void displayTwiterDlg(final String file_id)
	{
        LayoutInflater factory = LayoutInflater.from(this.mCFE);
        final View dlgView = factory.inflate(R.layout.twiter_link_dlg, null);
       
        AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
         builder = builder.setPositiveButton(R.string.ui_ok,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {
                	  	final String descr_ = ((EditText)dlgView.findViewById(R.id.descrFld)).getText().toString();
                	  	Thread t = new Thread()
                	  	{
                	  		public void run()
                	  		{
                	  			try
                	  			{
                	  				ServerCalls.doSendFileLinkToTwitter(mCFE.getSettings(), file_id,descr_);
                	  			}
                	  			catch (Exception e) 
                	  			{
                	  				SMELogger.addLog(mCFE, "doSendFileLinkToTwitter", e);
                	  			}
                	  		}
                	  	};
                	  	t.start();
                  }
         });
        
        AlertDialog res = builder.setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        			}
        		})
        		.create();
                res.setTitle(R.string.SendlinktoTwitter);
                res.setView(dlgView);

			res.show();
			return;
	}
	
	
	/**
	 * Registers a cloud folder for syncing. A null argument means the folder currently being
	 * browsed, whose id, name and read-only flag come from the activity's fields.
	 */
	void addToSync(CloudFileInfo cloud_dir)
	{
		try
		{
			String cloudID = null;
			String cloudName = null;	
			boolean read_only = false;
			
			if(cloud_dir != null)
			{
				cloudID = cloud_dir.getID();
				cloudName = cloud_dir.getFileName();
				read_only = cloud_dir.isReadOnly();					
			}
			else
			{
				cloudID = mCFE.mParentDirID;
				cloudName = mCFE.mParentName;
				read_only = mCFE.mIsReadOnly;
			}
			
			// The local sync path is derived from the settings' base folder and the cloud folder
			// name, so two cloud folders with the same name map to the same local path.
			String local = FileUtils.getSyncFolderPath(this.mCFE.getSettings().getBaseFolderPath(), true, cloudName);
			
			// A false result is reported as "already in sync". A read-only folder is still added,
			// but gets its own toast instead of the added message.
			boolean added = SyncManager.addFolderForSync(this.mCFE.getSettings().getBaseFolderPath(), local, cloudID);
			if(!added)
			{
				Toast.makeText(this.mCFE,R.string.Folderisalreadyinsync,Toast.LENGTH_LONG).show();	
			}
			else
			{
				if(read_only)
				{
					Toast.makeText(this.mCFE,R.string.Folderisreadonly,Toast.LENGTH_LONG).show();		
				}
				else
				{
					Toast.makeText(this.mCFE,R.string.Folderadded,Toast.LENGTH_LONG).show();							
				}
			}
		}
		catch (Exception e) 
		{
			SMELogger.addLog(mCFE, "doFavouriteFile", e);
		}				
	}	
	
	/**
	 * Assembles an HTML string of labelled fields and renders it with Html.fromHtml. For a public,
	 * unencrypted, non-favourite file the text runs "<b>Name:&nbsp</b>a.txt<br/>..." ending in
	 * yes, no, no.
	 */
	void showDetails(final CloudFileInfo file)
	{
		try
		{
			SpannableStringBuilder msg = new SpannableStringBuilder();
			
			 msg.append("<b>" + this.mCFE.getString(R.string.Name) + ":&nbsp</b>");
			 msg.append(file.getFileName());
			 
			 msg.append("<br/><b>" + this.mCFE.getString(R.string.Folder) + ":&nbsp</b>");
			 // The Folder line uses the activity's current folder name, not a field of the file,
			 // and stays blank when that name is null.
			 if(this.mCFE.mParentName != null)
					 msg.append(this.mCFE.mParentName);
			 
			 msg.append("<br/><b>" + this.mCFE.getString(R.string.SizeBytes) + " :&nbsp</b>");
			 msg.append(file.getFileSizeStr());
			 
			 msg.append("<br/><b>" + this.mCFE.getString(R.string.Modified) + ":&nbsp</b>");
			 msg.append(file.getModifiedStr());

			 msg.append("<br/><b>" + this.mCFE.getString(R.string.Public) + ":&nbsp</b>");
			 if(file.isPublic())
			 {
				 msg.append(this.mCFE.getString(R.string.ui_yes));
			 }
			 else
			 {
				 msg.append(this.mCFE.getString(R.string.ui_no));	 
			 }
			 
			 msg.append("<br/><b>" + this.mCFE.getString(R.string.Encrypted) + ":&nbsp</b>");
			 if(file.isEncrypted())
			 {
				 msg.append(this.mCFE.getString(R.string.ui_yes));
			 }
			 else
			 {
				 msg.append(this.mCFE.getString(R.string.ui_no));	 
			 }
			 
			 msg.append("<br/><b>" + this.mCFE.getString(R.string.Favorite) + ":&nbsp</b>");
			 if(file.isFavorite())
			 {
				 msg.append(this.mCFE.getString(R.string.ui_yes));
			 }
			 else
			 {
				 msg.append(this.mCFE.getString(R.string.ui_no));	 
			 }			 
			 
			 
			 // The builder holds plain text with tags, so toString loses nothing before fromHtml
			 // parses it.
			 Spanned descr = Html.fromHtml(msg.toString());
			 
			 // No buttons are set, so the dialog closes only by back or an outside touch. Any
			 // exception while building is reported through showErr.
			 AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
			 AlertDialog res = builder.create();
			 res.setTitle(R.string.Details);
			 res.setMessage(descr);
			 res.show();
		}
		catch (Exception e) 
		{
			this.mCFE.showErr("Unable to retrieve details", e);
		}		
		
	}
	
	/**
	 * Lazily filled on the first hasCloudView call and then reused for the life of the class. All
	 * entries are upper case.
	 */
	static ArrayList<String> mCloudViewExtensions; 
	
	public static boolean hasCloudView(String extension)
	{
			if(mCloudViewExtensions == null)
			{
				mCloudViewExtensions = new ArrayList<String>();
				mCloudViewExtensions.add("DOC");
				mCloudViewExtensions.add("DOCX");
				mCloudViewExtensions.add("XLS");
				mCloudViewExtensions.add("XLSX");
				mCloudViewExtensions.add("PPT");
				mCloudViewExtensions.add("PPTX");
				mCloudViewExtensions.add("PDF");
				mCloudViewExtensions.add("PAGES");
				mCloudViewExtensions.add("AI");
				mCloudViewExtensions.add("PSD");
				mCloudViewExtensions.add("TIFF");
				mCloudViewExtensions.add("DXF");
				mCloudViewExtensions.add("SVG");
				mCloudViewExtensions.add("EPS");
				mCloudViewExtensions.add("PS");
				mCloudViewExtensions.add("TTF");
				mCloudViewExtensions.add("XPS");
				mCloudViewExtensions.add("ZIP");
				mCloudViewExtensions.add("RAR");
			}
		
			// The argument is upper-cased before lookup, so "pdf" and "Pdf" both match "PDF". It
			// must not be null, because toUpperCase would then throw.
			return mCloudViewExtensions.contains(extension.toUpperCase());
	}	
	
	/**
	 * The file-box address is copied to the system clipboard first. The dialog then shows Box1, a
	 * space, the address, and Box2 with no separator before Box2.
	 */
	void showFileBoxMail()
	{
		   ClipboardManager clipboard = (ClipboardManager)mCFE.getSystemService(Context.CLIPBOARD_SERVICE);
		   clipboard.setText(this.mCFE.mFileBoxMail);
		   
		   AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
		   builder.setMessage(this.mCFE.getString(R.string.Box1) + " " + this.mCFE.mFileBoxMail + this.mCFE.getString(R.string.Box2)).show();		   
	}
	
	/**
	 * The server request carries only the file id. The reply comes back to the activity under
	 * MENU_ITEM_DETAILS_EX.
	 */
	void getFileInfo(CloudFileInfo selected)
	{
		String req = ServerCalls.makeFileInfoReq(mCFE.getSettings(), selected.getID());
		new ServerCallTask(mCFE, MENU_ITEM_DETAILS_EX, null, req).execute();			
	}
	
	/**
	 * The target folder is the activity's mParentDirID read at the moment OK is pressed. The URL
	 * field is found by the id R.id.new_name inside upload_url_dlg, and its text is trimmed.
	 */
	void displayUploadURlDlg()
	{
        LayoutInflater factory = LayoutInflater.from(this.mCFE);
        final View dlgView = factory.inflate(R.layout.upload_url_dlg, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
         builder = builder.setPositiveButton(R.string.ui_ok,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {
                	  EditText urlFld = (EditText)dlgView.findViewById(R.id.new_name);
                  		String url = urlFld.getText().toString().trim(); 

         				String req = ServerCalls.makeUploadFormURL(mCFE.getSettings(), mCFE.mParentDirID, url);
         				new ServerCallTask(mCFE, MENU_UPLAOD_FROM_URL , null, req).execute();
                  }
         });
        
        AlertDialog res = builder.setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        			}
        		})
        		.create();
                res.setTitle(R.string.UploadfromURL);
                res.setView(dlgView);
   
     res.show();
     return;
	}

	/**
	 * Returns true only for "htm" or "html" in any letter case. null and every other extension
	 * give false.
	 */
	public static boolean canView(String extension)
	{
		boolean res = false;
		if(extension == null)
			return res;
		else
		{
			if(extension.equalsIgnoreCase("htm"))
				res = true;
			else if(extension.equalsIgnoreCase("html"))
				res = true;
		}
		
		return res;
	}
	
	/**
	 * Only "txt", in any case, is treated as editable. null gives false.
	 */
	public static boolean canEdit(String extension)
	{
		boolean res = false;
		if(extension == null)
			return res;
		else
		{
			if(extension.equalsIgnoreCase("txt"))
				res = true;
		}

		return res;
	}	
	
	/**
	 * Lock and unlock use separate task codes, so the result handler can tell which state change
	 * the server confirmed.
	 */
	void lockFile(CloudFileInfo file)
	{
		new ServerCallTask(mCFE, MENU_ITEM_LOCK_FILE, null, ServerCalls.makeLockFile(mCFE.getSettings(), file.getID())).execute();
	}
	
	void unLockFile(CloudFileInfo file)
	{
		new ServerCallTask(mCFE, MENU_ITEM_UNLOCK_FILE, null, ServerCalls.makeUnlockFile(mCFE.getSettings(), file.getID())).execute();		
	}
	
	/**
	 * Editing and viewing share DownloadTextFileTask. Only the code (EDIT_FILE or VIEW_HTML)
	 * decides what the activity does with the downloaded text.
	 */
	void doEdit(CloudFileInfo file)
	{
		new DownloadTextFileTask(mCFE, MENU_ITEM_EDIT_FILE, file).execute();
	}
	
	void doView(CloudFileInfo file)
	{
		new DownloadTextFileTask(mCFE, MENU_ITEM_VIEW_HTML, file).execute();
	}	
	
	/**
	 * Fills an expiry field with a value fixed by the organisation and disables editing, focus and
	 * clicks, so the user cannot change it. The value 7 is shown as "7". The OK handler still
	 * reads the text and sends it.
	 */
	void setExpFiled(EditText fld, int value)
	{
		fld.setEnabled(false);
		fld.setClickable(false);
		fld.setFocusable(false);			
		fld.setText(Integer.toString(value));
	}
	
	/**
	 * Share-link dialog. A password is mandatory for folders, or for any item when the
	 * organisation requires it, and optional otherwise. Expiry comes from three fields, which are
	 * locked when the organisation fixes the period. orgShareOptions must not be null.
	 */
	public void displayGetURLDlg(final CloudFileInfo file, final OrgSharingOptions orgShareOptions)
	{
		
        LayoutInflater factory = LayoutInflater.from(this.mCFE);
        final View dlgView = factory.inflate(R.layout.get_url_dlg, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mCFE);
        TextView passOptions = (TextView)dlgView.findViewById(R.id.passRequiredFld);
        
        
        // The message label and field exist in get_url_dlg but are hidden for this use.
        dlgView.findViewById(R.id.msgFld).setVisibility(View.GONE);
        dlgView.findViewById(R.id.msgLbl).setVisibility(View.GONE);
        
        // The hint wording differs for folders and files only on the mandatory path. Any other
        // case shows the optional-password text.
        if(file.isDirectory() || orgShareOptions.isPassRequireToShare())
        {
        	if(file.isDirectory())
        		passOptions.setText(R.string.password_required_folder);
        	else
        		passOptions.setText(R.string.password_required_file);
        }
        else
        {
        	passOptions.setText(R.string.password_optional);
        }
        
        final EditText daysFld = (EditText)dlgView.findViewById(R.id.share_exp_days_fld);
        final EditText hoursFld = (EditText)dlgView.findViewById(R.id.share_exp_hours_fld);
        final EditText minsFld = (EditText)dlgView.findViewById(R.id.share_exp_min_fld);
        final CheckBox sendLinkCB = (CheckBox)dlgView.findViewById(R.id.send_mail);        
        
        // When an expiry is preset, the label switches to the fixed-period text and all three
        // fields show the organisation's days, hours and minutes.
        if(orgShareOptions.isExpValueSet())
        {
        	TextView expirePeriodLbl = (TextView)dlgView.findViewById(R.id.expiresLbl);
        	expirePeriodLbl.setText(R.string.exp_set);
        	
        	setExpFiled(daysFld, orgShareOptions.getExpDays());
        	setExpFiled(hoursFld, orgShareOptions.getExpHours());        	
        	setExpFiled(minsFld, orgShareOptions.getExpMins());
        }
        
         builder = builder.setPositiveButton(R.string.ui_ok,
             new DialogInterface.OnClickListener() 
             {
                  public void onClick(DialogInterface dialog, int whichButton) 
                  {                     
            		  String exp_days   = daysFld.getText().toString();
            		  String exp_hours  = hoursFld.getText().toString();
            		  String exp_mins   = minsFld.getText().toString();
            		  
            		  String password = ((EditText)dlgView.findViewById(R.id.passFld)).getText().toString();
            		  String re_password = ((EditText)dlgView.findViewById(R.id.passReFld)).getText().toString();
            		  
            		  // The same condition as the hint. When a password is mandatory, an empty one
            		  // or one that differs from the repeat closes the dialog, shows an error, and
            		  // sends no request.
            		  if(file.isDirectory() || orgShareOptions.isPassRequireToShare())
            		  {
            			  if(password.length() == 0 || !password.equals(re_password))
            			  {
            				  dialog.dismiss();
            				  mCFE.showErr(mCFE.getString(R.string.password_required_err), null);
            				  return;
            			  }
            		  }
            		  
            		  try
              		  {
            			 // Expiry values go to the request as the raw field strings, so empty
            			 // fields are passed as empty strings.
            			 String url = ServerCalls.getFileURLEx(mCFE.getSettings(), file.getID(), password, exp_days, exp_hours, exp_mins, true);
            			 // The checkbox only picks the task code. WITH_LIN tells the result
            			 // handler that the link should also be sent by mail, while plain
            			 // GET_TINYURL only fetches it.
            			 if(sendLinkCB.isChecked())
              			    new ServerCallTask(mCFE, MENU_ITEM_GET_TINYURL_WITH_LIN, null, url).execute();
            			 else
              			    new ServerCallTask(mCFE, MENU_ITEM_GET_TINYURL, null, url).execute();
              		  }
              		  catch(Exception e)
              		  {
              			  mCFE.showErr(mCFE.getString(R.string.error_title),e);
              		  }                  	
                  }
         });
        
        AlertDialog res = builder.setNegativeButton(R.string.cancel,
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        			}
        		})
        		.create();
                res.setTitle(R.string.Share);
                res.setView(dlgView);
   
  
     res.show();
     return;
	}
	
	/**
	 * Starts the share flow by fetching user info under MENU_ITEM_SHARE. The selected file is
	 * passed as the task's third argument, unlike the other requests here, which pass null.
	 */
	void getUserhsaring(CloudFileInfo selected)
	{
		String req = ServerCalls.getUserInfo(mCFE.getSettings());
		new ServerCallTask(mCFE, MENU_ITEM_SHARE, selected, req).execute();
	}	
	
	// action ids are either string resource ids or the MENU_* constants
	QuickAction.OnActionItemClickListener mFileActionListener = new QuickAction.OnActionItemClickListener() 
	{
		// Resource ids are large generated values, so they cannot clash with the small MENU_*
		// numbers used here. A new constant must also avoid BaseActivity.MENU_ITEM_HELP. The
		// tag is the file set by the menu that opened this listener, and a missing tag makes the
		// click do nothing.
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) 
		{
			// The tag is the CloudFileInfo that the menu builder stored with setTag.
			CloudFileInfo file = (CloudFileInfo) source.getTag();
			if(file != null)
			{
				try
				{
					// This chain mixes R.string ids (items added with makeItem(R.string.X, ...))
					// and MENU_* ids, so each branch must match the id its menu builder used.
					if(actionId == R.string.Download)
					{
						UiUtils.doDownLoad(mCFE, file, false);
					}
					else if(actionId == MENU_ITEM_SHARE)
					{
						if(file != null)
						{
							Intent i = new Intent(mCFE, GroupsForm.class);
							i.putExtra(GroupsForm.SHARE_FILE_ID, file.getID());
							i.putExtra(GroupsForm.SHARE_IS_DIR, file.isDirectory());							
							mCFE.startActivityForResult(i, REQ_SHARE);
						}
					}
					else if(actionId == R.string.DownloadandView)
					{
						UiUtils.doDownLoad(mCFE, file, true);
					}
					else if(actionId == R.string.Share___)
					{
						// Share___ does not share directly. It opens the second-level share menu
						// anchored to the same view and carrying the same file.
						showShareQuickAction(source.getAnchor(), file);
					}
					else if(actionId == R.string.CloudView)
					{
						showCloudView(file);
					}
					else if(actionId == R.string.Edit)
					{
						doEdit(file);
					}
					else if(actionId == R.string.Lock)
					{
						lockFile(file);
					}
					else if(actionId == R.string.Unlock)
					{
						unLockFile(file);

					}
					else if(actionId == R.string.View)
					{
						doView(file);
					}
					else if(actionId == R.string.menu_rename)
					{
						displayRenameDlg(file);
					}					
					else if(actionId == R.string.menu_delete)
					{
						displayConfirmDelDlg(file);
					}					
					else if(actionId == MENU_ITEM_SEND_LINK)
					{
						displaySendLinkDlg(file.getID());
					}
					else if(actionId == MENU_ITEM_MAKE_FAVORITE)
					{
						doFavouriteFile(true, file.getID());
					}
					else if(actionId == MENU_ITEM_UNMAKE_FAVORITE)
					{
						doFavouriteFile(false, file.getID());
					}
					else if(actionId == MENU_ITEM_MAKE_PUBLIC)
					{
						doPublicFile(true, file.getID());
					}
					else if(actionId == MENU_ITEM_UNMAKE_PUBLIC)
					{
						doPublicFile(false, file.getID());
					}
					else if(actionId == MENU_ITEM_ADD_TO_CLIPBOARD)
					{
						addToCB(file.getID());
					}
					else if(actionId == MENU_ITEM_GET_TINYURL)
					{
						// Get URL first goes through the user-info request instead of opening
						// displayGetURLDlg directly.
						getUserhsaring(file);
					}
					else if(actionId == MENU_CLOUD_VIEW)
					{
						showCloudView(file);
					}
					else if(actionId == MENU_FILE_BOX_ADDRES)
					{
						showFileBoxMail();
					}
					else if(actionId == MENU_ITEM_DETAILS)
					{
						if(file != null)
						{
							showDetails(file);
						}
					}
					else if(actionId == MENU_ITEM_DETAILS_EX)
					{
						if(file != null)
						{
							getFileInfo(file);
						}						
					}	
					else if(actionId == MENU_ITEM_COMMENTS)
					{
						if(file != null)
						{
							String req = ServerCalls.makeGetFileComments(mCFE.getSettings(), file.getID());
							new ServerCallTask(mCFE, MENU_ITEM_COMMENTS, file, req).execute();								
						}						
					}						
				}
				catch (Exception e) 
				{
					// Any exception thrown by a branch is shown as an error dialog instead of
					// leaving the click handler.
					mCFE.showErr(mCFE.getString(R.string.error_title),e);
				}
			}
		}
	};
	
    /**
     * Handles the folder menus, both the normal browser and the picker. Like the file listener, it
     * does nothing when the menu has no tag.
     */
    QuickAction.OnActionItemClickListener mFolderActionListener = new QuickAction.OnActionItemClickListener() 
    {
        public void onItemClick(QuickAction source, int pos, int actionId) 
        {

        	CloudFileInfo file = (CloudFileInfo) source.getTag();
			if(file != null)
			{	
				try
				{
					// In picker mode, returns the chosen folder's id and name to the caller under
					// the DIR_ID and DIR_NAME extras with RESULT_OK, then closes the browser.
					if(actionId == MENU_ITEM_SELECT_DIR)
					{
						Intent intent = new Intent();
						intent.putExtra("DIR_ID", file.getID());
						intent.putExtra("DIR_NAME", file.getFileName());	
						mCFE.setResult(Activity.RESULT_OK, intent);
						mCFE.finish();
					}
					else if(actionId == R.string.Share)
					{
						// Matches an R.string.Share id; the folder menus built here add
						// MENU_ITEM_GET_TINYURL for the share-folder item, which reaches the same
						// getUserhsaring call below.
						getUserhsaring(file);
					}					
					else if(actionId == MENU_ITEM_ADD_TO_SYNC)
					{
						if(file != null)
						{
							addToSync(file);
						}						
					}
					else if(actionId == MENU_ITEM_SHARE)
					{
						if(file != null)
						{
							Intent i = new Intent(mCFE, GroupsForm.class);
							i.putExtra(GroupsForm.SHARE_FILE_ID, file.getID());
							i.putExtra(GroupsForm.SHARE_IS_DIR, file.isDirectory());							
							mCFE.startActivityForResult(i, REQ_SHARE);
						}						
					}
					else if(actionId == MENU_ITEM_GET_TINYURL)
					{
						if(file != null)
						{
							getUserhsaring(file);
						}						
					}					
					else if(actionId == MENU_ITEM_RENAME)
					{
						if(file != null)
						{
							displayRenameDlg(file);
						}
					}
					else if(actionId == MENU_ITEM_DELETE)
					{
						if(file != null)
						{
							displayConfirmDelDlg(file);
						}						
					}
				}
				catch (Exception e) 
				{
					mCFE.showErr(mCFE.getString(R.string.error_title),e);
				}
			}
        }  
    };	
	
	    
    /**
     * Menu for the current folder when no item is selected. Items are added only when the activity
     * reports the matching feature, and clicks go to mMenuActionListener. This menu never sets a
     * tag.
     */
    protected void showNoSelMenu(View v)
    {
    	if(v != null)
    	{
    		QuickAction menu = new QuickAction(mCFE);
    		
    		if(mCFE.hasFeature(R.string.HasNewFolder))
    		{
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FOLDER , R.string.new_folder, R.drawable.ic_menu_new_folder));    			
    		}
    		// Refresh is added unconditionally, so the item count below is never zero for this
    		// menu.
    		menu.addActionItem(mCFE.makeItem(MENU_ITEM_REFRESH, R.string.Refresh, R.drawable.ic_action_refresh));   

    		if(mCFE.hasFeature(R.string.HasUpload))
    		{
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_UPLOAD_FILE , R.string.UploadFile, R.drawable.ic_menu_upload_file));
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_UPLOAD_PIC , R.string.UploadPic, R.drawable.ic_menu_upload_picture));    			
    		}
    		
    		if(mCFE.hasFeature(R.string.HasSendToCloudClipboard))
    		{
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_PASTE_FROM_CB , R.string.PasteFromClipboard, R.drawable.ic_menu_copy_here));  
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_CLIPBOARD_LIST , R.string.ViewClipBoard, R.drawable.ic_menu_copy_here));    		
    		}
    		
    		
    		// A null parent id or the root id "0" leaves out new file, upload from URL and
    		// add-to-sync, which are offered only inside a non-root folder.
    		if(mCFE.mParentDirID == null || mCFE.mParentDirID.equals("0"))
    		{
    			// no folder-specific items here
    		}
    		else
    		{
    			if(mCFE.hasFeature(R.string.HasNewFile))
    			{
    				menu.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FILE , R.string.new_file, R.drawable.ic_menu_new_file));    			
    			}
    			
    			// Upload from URL needs both the file-box and the upload features.
    			if(mCFE.hasFeature(R.string.HasFilebox) && mCFE.hasFeature(R.string.HasUpload))
    				menu.addActionItem(mCFE.makeItem(MENU_UPLAOD_FROM_URL, R.string.UploadfromURL, R.drawable.ic_menu_upload_file));   
    			if(mCFE.hasFeature(R.string.HasMySyncs))
    				menu.addActionItem(mCFE.makeItem(MENU_ITEM_ADD_CUR_TO_SYNC, R.string.AddFoldertoSync, R.drawable.ic_menu_add_folder_to_sync));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasFilebox))
    		{
    			// The file-box address item appears only once the activity holds an address to
    			// show.
    			if(mCFE.mFileBoxMail != null)
    				menu.addActionItem(mCFE.makeItem(MENU_FILE_BOX_ADDRES , R.string.FileBoxMail, R.drawable.ic_menu_filebox_email));    	        		    			
    		}
    		
    		if(mCFE.hasFeature(R.string.HasHelp))
    		{
    			menu.addActionItem(mCFE.makeItem(BaseActivity.MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
    		}
    		
    		if(menu.getActionItemsCount() != 0)
    		{
        		menu.setOnActionItemClickListener(mMenuActionListener);          
        		menu.show(v);
    		}
    	}
    }	



    
    /**
     * Handles the no-selection menus. The tag may be null there, so every branch that needs a file
     * checks selected first and otherwise does nothing.
     */
    QuickAction.OnActionItemClickListener mMenuActionListener = new QuickAction.OnActionItemClickListener() 
    {
        public void onItemClick(QuickAction source, int pos, int actionId) 
        {
        	CloudFileInfo selected = null;
        	
        	if(source.getTag() != null)
        	{
            	selected = (CloudFileInfo)source.getTag();
        	}
        	
        	 if(actionId == BaseActivity.MENU_ITEM_HELP)
        	 {
        		 mCFE.showHelp();
        	 }        	
        	 else if(actionId == MENU_ITEM_PASTE_FROM_CB)
        	 {
        		 String req = ServerCalls.makeClipboardFiles(mCFE.getSettings());
        		 new ServerCallTask(mCFE, MENU_ITEM_PASTE_FROM_CB, null, req).execute();
        	 }
        	 else if(actionId == MENU_FILE_BOX_ADDRES)
        	 {
        		 showFileBoxMail();
        	 }
        	 else if(actionId == MENU_ITEM_CLIPBOARD_LIST)
        	 {
        		Intent intent = new Intent(mCFE, CloudClipBoardForm.class);
 				mCFE.startActivity(intent);
        	 }        	 
        	 else if(actionId == MENU_ITEM_DELETE)
        	 {
 				if(selected != null)
 					displayConfirmDelDlg(selected);
        	 }
        	 else if(actionId == MENU_ITEM_RENAME)
        	 {
  				if(selected != null)
  					displayRenameDlg(selected); 
        	 }
        	 else if(actionId == MENU_ITEM_NEW_FOLDER)
        	 {
        		 // A new folder is always created in the folder currently shown.
        		 displayNewFolderDlg(mCFE.mParentDirID);
        	 }
        	 else if(actionId == MENU_ITEM_TWEETER)
        	 {
 				if(selected != null)
 					displayTwiterDlg(selected.getPID()); 
        	 }
        	 else if(actionId ==  MENU_ITEM_BROWSER)
        	 {
  				if(selected != null)
  					Utils.showFileInBrowser(mCFE, selected.getID());
          	 }
  			else if(actionId == MENU_ITEM_DETAILS)
  			{
				if(selected != null) 
				{
					showDetails(selected);
				}						
			}
  			else if(actionId == MENU_ITEM_DETAILS_EX)
  			{
				if(selected != null) 
				{
					getFileInfo(selected);
				}								
			}
  			else if(actionId == MENU_ITEM_COMMENTS)
			{
				if(selected != null)
				{
					String req = ServerCalls.makeGetFileComments(mCFE.getSettings(), selected.getID());
					new ServerCallTask(mCFE, MENU_ITEM_COMMENTS, selected, req).execute();									
				}						
			}				
        	 else if(actionId == MENU_ITEM_DOWNLOAD)
        	 {
 				if(selected != null)
				{
					try
					{
						UiUtils.doDownLoad(mCFE, selected, false);
					}
					catch (Exception e) 
					{
						mCFE.showErr(mCFE.getString(R.string.error_title),e);
					}
				}
        	 }
        	 else if(actionId == R.string.DownloadandView)
        	 {
 				if(selected != null)
				{
					try
					{
						UiUtils.doDownLoad(mCFE, selected, true);
					}
					catch (Exception e) 
					{
						mCFE.showErr(mCFE.getString(R.string.error_title),e);
					}
				}
        	 }
        	 else if(actionId == MENU_ITEM_UPLOAD_PIC)
        	 {
        		// Uploads into a read-only folder are refused with a toast before any picker
        		// opens.
        		if(mCFE.mIsReadOnly)
	    		{
 				   Toast.makeText(mCFE,
 						mCFE.getString(R.string.CloudErr1), Toast.LENGTH_LONG)
 						.show();
 			 	}
 	    		else
 	    		{
 	    			// Opens the system image picker on external media. The chosen picture comes
 	    			// back to the activity under REQ_PIC_UPLOAD.
 	    			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
     			   	mCFE.startActivityForResult(intent, REQ_PIC_UPLOAD);
 	    		}
        	 }
        	 else if(actionId == MENU_ITEM_UPLOAD_FILE)
        	 {
        		if(mCFE.mIsReadOnly)
	    		{
 				   Toast.makeText(mCFE,
 						mCFE.getString(R.string.CloudErr1), Toast.LENGTH_LONG)
 						.show();
 			 	}
 	    		else
 	    		{
 	    			Intent i = new Intent(mCFE, FilePickerForm.class);
 	    			// REQ_FILE_UPLOAD has to stay distinct from REQ_PIC_UPLOAD and REQ_NEW_FILE so
 	    			// that the results can be told apart.
 	    			mCFE.startActivityForResult(i, CloudsFileExplorer.REQ_FILE_UPLOAD);
 	    		}        		 
        	 }
        	 else if(actionId == MENU_UPLAOD_FROM_URL)
        	 {
        		 displayUploadURlDlg();
        	 }
        	 else if(actionId == MENU_ITEM_ADD_CUR_TO_SYNC)
        	 {
        		 // null tells addToSync to use the current folder's id, name and read-only flag.
        		 addToSync(null);
        	 }
        	 else if(actionId == MENU_ITEM_NEW_FILE)
        	 {
        		 // Opens the new-file form for the current folder. Its result returns under
        		 // REQ_NEW_FILE.
        		 mCFE.showForm(NewCloudFileForm.class, mCFE.mParentDirID, null, REQ_NEW_FILE);        		    			
        	 }
        	 else if(actionId == MENU_ITEM_REFRESH)
        	 {
        		 // The force flag is set before the load starts, so the load that follows can see
        		 // it.
        		 mCFE.mForceRefresh = true;
        		 mCFE.doServerDataLoad();
        	 }
        	 else if(actionId == MENU_ITEM_SELECT_CUR)
        	 {
				// The picker equivalent of SELECT_DIR for the folder being shown: it returns the
				// current id and name and finishes.
				Intent intent = new Intent();
				intent.putExtra("DIR_ID", mCFE.mParentDirID);
				intent.putExtra("DIR_NAME", mCFE.mParentName);			
				mCFE.setResult(Activity.RESULT_OK, intent);
				mCFE.finish();				          		    			         		
        	 }
        }
    };
    
    
    /**
     * Second-level share menu for one file. Share-with-group is added only with its feature, while
     * Get URL is always present. The tag carries the file into mFileActionListener.
     */
    protected void showShareQuickAction(View v, CloudFileInfo selected)
    {
    	if(v != null)
    	{
    		QuickAction menu = new QuickAction(mCFE);
     		if(mCFE.hasFeature(R.string.HasShareWithGroup))
    		{
    			menu.addActionItem(mCFE.makeItem(MENU_ITEM_SHARE , R.string.SharewithGroup, R.drawable.ic_menu_share));
    		}
    		menu.addActionItem(mCFE.makeItem(MENU_ITEM_GET_TINYURL , R.string.GetURL, R.drawable.ic_menu_tinyurl));
     		menu.setTag(selected);
    		menu.show(v);
    		menu.setOnActionItemClickListener(mFileActionListener);
    	}
    }
    
    
    
    /**
     * Full action menu for a file. The favourite and public items offer the opposite of the
     * current state: a file already marked favourite gets RemoveFavorite with
     * MENU_ITEM_UNMAKE_FAVORITE.
     */
    void displayCloudFileActionsDlgCA(CloudFileInfo file, View view)
    {
    	if(view != null)
    	{
    		QuickAction options = new QuickAction(mCFE);
    		
    		options.addActionItem(mCFE.makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
    		options.addActionItem(mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));
    		if(mCFE.hasFeature(R.string.HasShare))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.Share___, R.string.Share___, R.drawable.ic_menu_share));
    		}
    		
    		if(file != null && file.isFavorite())
    		{
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_UNMAKE_FAVORITE, R.string.RemoveFavorite, R.drawable.ic_menu_remove_favorite));
    		}
    		else
    		{
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_MAKE_FAVORITE, R.string.MakeFavorite, R.drawable.ic_menu_make_favorite));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasMakePublic))
    		{
        		if(file != null && file.isPublic())
        		{
        			options.addActionItem(mCFE.makeItem(MENU_ITEM_UNMAKE_PUBLIC, R.string.RemovePublic, R.drawable.ic_menu_remove_public));
        		}
        		else
        		{
        			options.addActionItem(mCFE.makeItem(MENU_ITEM_MAKE_PUBLIC, R.string.MakePublic, R.drawable.ic_menu_make_public));
        		}    			
    		}
    		
    		if(mCFE.hasFeature(R.string.HasSendToCloudClipboard))
    		{
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_ADD_TO_CLIPBOARD, R.string.SendtoCloudClipboard, R.drawable.ic_menu_send_to_cloud_clipboard));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasDelete))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.menu_delete, R.string.menu_delete, R.drawable.ic_menu_delete));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasRename))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.menu_rename, R.string.menu_rename, R.drawable.ic_menu_rename));
    		}
    		
    		// Cloud View is offered only for extensions in mCloudViewExtensions, and only with the
    		// feature; a .docx qualifies, a .txt does not.
    		if(hasCloudView(file.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView))
    		{  
    			options.addActionItem(mCFE.makeItem(R.string.CloudView, R.string.CloudView, R.drawable.ic_menu_cloud_view));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasComments))
    		{
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_COMMENTS, R.string.Comments, R.drawable.ic_menu_comments));
    		}
    		
    		// Edit requires a "txt" extension and is gated on the HasDelete feature flag, not on a
    		// separate edit flag.
    		if(canEdit(file.getFileExt()) && mCFE.hasFeature(R.string.HasDelete))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.Edit, R.string.Edit, R.drawable.ic_menu_open));
    		}
    		
    		if(canView(file.getFileExt()))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.View, R.string.View, R.drawable.ic_menu_view));
    		}
    		
    		// Lock and unlock appear only for organisation files, and the item shown is the
    		// opposite of the current locked state.
    		if(file.isOrg())
    		{
        		if(file.isLocked())
        		{
        			options.addActionItem(mCFE.makeItem(R.string.Unlock, R.string.Unlock, R.drawable.ic_menu_clear_sync_locks));
        		}
        		else
        		{
        			options.addActionItem(mCFE.makeItem(R.string.Lock, R.string.Lock, R.drawable.ic_action_screen_locked_to_portrait));
        		}    			
    		}
    		
    		
    		// Details is always added, so this menu always has items and is always shown.
    		options.addActionItem(mCFE.makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
   
    		if(options.getActionItemsCount() != 0)
    		{
	    		options.setOnActionItemClickListener(mFileActionListener); 
	    		// The tag is set before show, so the listener can read the file on the first
	    		// click.
	    		options.setTag(file);
	    		options.show(view);
    		}
    	}
    }
    
    /**
     * Folder menu in the normal browser. Every item depends on a feature flag, so with none
     * enabled the menu stays empty and is not shown.
     */
    void displayCloudFolderActionsDlgCA(CloudFileInfo file, View view)
    {
    	if(view != null)
    	{
    		QuickAction options = new QuickAction(mCFE);
    		
    		if(mCFE.hasFeature(R.string.HasMySyncs))
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_ADD_TO_SYNC, R.string.AddtoSync, R.drawable.ic_menu_add_to_sync));
    		
    		if(mCFE.hasFeature(R.string.HasShare))
    		{
        		// Share-with-group sits inside the share check, so it needs both HasShare and
        		// HasShareWithGroup. Share Folder needs only HasShare.
        		if(mCFE.hasFeature(R.string.HasShareWithGroup))
        			options.addActionItem(mCFE.makeItem(MENU_ITEM_SHARE, R.string.SharewithGroup, R.drawable.ic_menu_share));
        		options.addActionItem(mCFE.makeItem(MENU_ITEM_GET_TINYURL, R.string.ShareFolder, R.drawable.ic_menu_tinyurl));    			
    		}
    		
    		if(mCFE.hasFeature(R.string.HasRename))
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
    		
    		if(mCFE.hasFeature(R.string.HasDelete))
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
    		
    		if(options.getActionItemsCount() != 0)
    		{
	    		options.setOnActionItemClickListener(mFolderActionListener); 
	    		options.setTag(file);
	    		options.show(view);
    		}
    	}
    }
    
    
    /**
     * Shorter file menu: View, download, share, Cloud View and Edit only, with the same extension
     * and feature rules as the full file menu.
     */
    void displayFileQuickMenu(CloudFileInfo file, View view)
    {
    	if(view != null)
    	{
    		QuickAction options = new QuickAction(mCFE);
    		
    		if(canView(file.getFileExt()))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.View, R.string.View, R.drawable.ic_menu_view));
    		}
    		
    		
    		// The two download items are always added, so this menu is always shown.
    		options.addActionItem(mCFE.makeItem(R.string.Download, R.string.Download, R.drawable.ic_menu_download));
    		options.addActionItem(mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView, R.drawable.ic_menu_download_view));

    		if(mCFE.hasFeature(R.string.HasShare))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.Share___, R.string.Share___, R.drawable.ic_menu_share));
    		}
    		
    		if(hasCloudView(file.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView))
    		{  
    			options.addActionItem(mCFE.makeItem(R.string.CloudView, R.string.CloudView, R.drawable.ic_menu_cloud_view));
    		}
    		
    		if(canEdit(file.getFileExt()) && mCFE.hasFeature(R.string.HasDelete))
    		{
    			options.addActionItem(mCFE.makeItem(R.string.Edit, R.string.Edit, R.drawable.ic_menu_open));
    		}    		
    		
    		if(options.getActionItemsCount() != 0)
    		{
	    		options.setOnActionItemClickListener(mFileActionListener); 
	    		options.setTag(file);
	    		options.show(view);
    		}
    	}
    }      
    
    
    /**
     * No-selection menu for picker mode. It offers choosing the current folder only when that
     * folder is not the root "0", and it routes clicks through mMenuActionListener.
     */
    protected void showNoSelMenuForPicker(View v)
    {
    	if(v != null)
    	{
    		QuickAction menu = new QuickAction(mCFE);
    		
    		if(mCFE.hasFeature(R.string.HasNewFolder))
    		{
        		menu.addActionItem(mCFE.makeItem(MENU_ITEM_NEW_FOLDER , R.string.new_folder, R.drawable.ic_menu_new_folder));    			
    		}
    		menu.addActionItem(mCFE.makeItem(MENU_ITEM_REFRESH, R.string.Refresh, R.drawable.ic_action_refresh));
    		    		
    		if(mCFE.mParentDirID == null || mCFE.mParentDirID.equals("0"))
    		{
    			// no folder-specific items here
    		}
    		else
    		{
    			menu.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT_CUR, R.string.CurFolder, R.drawable.ic_menu_copy_here));
    		}
    		
    		if(mCFE.hasFeature(R.string.HasHelp))
    		{
    			menu.addActionItem(mCFE.makeItem(BaseActivity.MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
    		}    		
    		
    		if(menu.getActionItemsCount() != 0)
    		{
        		menu.setOnActionItemClickListener(mMenuActionListener);          
        		menu.show(v);
    		}
    	}
    }    
    
    /**
     * Folder menu in picker mode. Select is always first and returns the folder to the caller
     * through mFolderActionListener.
     */
    void displayCloudFolderActionsForPicker(CloudFileInfo file, View view)
    {
    	if(view != null)
    	{
    		QuickAction options = new QuickAction(mCFE);
    		
    		options.addActionItem(mCFE.makeItem(MENU_ITEM_SELECT_DIR, R.string.Select, R.drawable.ic_menu_copy_here));
    		if(mCFE.hasFeature(R.string.HasRename))
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
    		if(mCFE.hasFeature(R.string.HasDelete))
    			options.addActionItem(mCFE.makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
    		
    		if(options.getActionItemsCount() != 0)
    		{
	    		options.setOnActionItemClickListener(mFolderActionListener); 
	    		options.setTag(file);
	    		options.show(view);
    		}
    	}
    }     
    
}

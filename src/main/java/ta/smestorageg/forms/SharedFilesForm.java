/*
 * Shows shared items as one flat list: shared folders first, then files. With USE_SERVER_DATA the
 * base class's doServerDataLoad runs, and doDataLoad fetches AllSharedInfo for the direction
 * chosen by WHO_SHARES_TAG. Without it, the files come from the static Utils.mSharedFiles, which a
 * parent instance fills with a folder's branches before it opens a child SharedFilesForm. Tapping
 * a file in the mByMe view, or long pressing any file, opens a QuickAction menu of download and
 * view actions for mSelected.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;

public class SharedFilesForm extends GenericServerListForm
{
  /**
   * Indexed together with the list: position i below mFolders.length is mFolders[i], and any
   * higher position is mFiles[i - mFolders.length].
   */
  SharedFolderInfo[] mFolders = null;
  CloudFileInfo[] mFiles = null;

  
  public static final String USE_SERVER_TAG = "USE_SERVER_DATA";
  public static final String WHO_SHARES_TAG = "WHO_SHARES_TAG";
  
  boolean mUseServerData;
  boolean mByMe;
  
  CloudFileInfo mSelected;
  
  AllSharedInfo mSharedInfo;
  
  static final int MENU_ITEM_BROWSER = 13;
  static final int MENU_ITEM_DOWNLOAD = 14;
  static final int MENU_ITEM_DOWNLOAD_AND_VIEW = 15;
  static final int MENU_ITEM_CLOUD_VIEW = 16;  
  
  static final int ACTION_DLG = 9;
  
  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    try
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    catch(Exception e)
    {
      
    }
  }
  
  protected String getPageTitle()
  {
    // mByMe false gives the my_share title, and true gives files_i_share.
    return(!mByMe ? getString(R.string.my_share) : getString(R.string.files_i_share));
  }
  
  void setSelected(int pos)
  {
    
  }
  
  /**
   * Both flags default to false, so an intent with neither extra lists the cached files in the
   * shared-with-me direction and makes no server call.
   */
  void getIntentData()
  {
    mUseServerData = getIntent().getBooleanExtra(USE_SERVER_TAG, false);
    mByMe = getIntent().getBooleanExtra(WHO_SHARES_TAG, false);
  }
  
  void doDataLoad() throws Exception
  {
    mSharedInfo = ServerCalls.getAllShared(getSettings(), mByMe);
  }
  
  @Override
  public void onItemClick(AdapterView adapter, View view, int pos, long id)
  {
    view.setSelected(true);
    
    // In the shared-with-me view, a folder tap hands its branches to a child form through the
    // static Utils.mSharedFiles and turns off server loading for that child. With 2 folders and 3
    // files, pos 1 opens mFolders[1], while pos 3 only records mFiles[1] and shows no menu.
    if (!mByMe)
    {
      if ((pos == 0 && mFolders.length > 0) || pos < mFolders.length)
      {
        Utils.mSharedFiles = mFolders[pos].mBranches;
        
        Intent intent = new Intent(SharedFilesForm.this,
            SharedFilesForm.class);
        
        intent.putExtra(USE_SERVER_TAG, false);
        intent.putExtra(WHO_SHARES_TAG, mByMe);
        startActivityForResult(intent, REQUEST_NONE);
      }
      else
      {
        mSelected = mFiles[pos - mFolders.length];
      }
    }
    else
    {
      // mFolders is empty in this view, so pos indexes mFiles directly; directories open in
      // CloudsFileExplorer by their id.
      mSelected = mFiles[pos - mFolders.length];
      if(mSelected.isDirectory())
      {
        Intent intent = new Intent(SharedFilesForm.this, CloudsFileExplorer.class);
        intent.putExtra(CloudsFileExplorer.DIR_ID_TAG, mSelected.getID());
        startActivityForResult(intent, REQUEST_NONE);
      }
      else
        showFileMenu(view, mSelected);
    }
  }
  
  @Override
  public boolean onItemLongClick(AdapterView adapter, View view, int pos, long id)
  {
    super.onItemLongClick(adapter, view, pos, id);
    // shared folders come before the files and have no file menu
    if(pos < mFolders.length)
      return(false);
    // Directory entries get no menu either, and returning false leaves the long press unconsumed.
    if(mFiles[pos - mFolders.length].isDirectory())
    {
      return(false);
    }
    else
      mSelected = mFiles[pos - mFolders.length];
    showFileMenu(view, mSelected);
    return(true);    
  }
  
  @Override
  public void doServerDataLoad()
  {
    if(mUseServerData)
      super.doServerDataLoad();
    else
    {
      // Clearing mSharedInfo makes getItems take its cached branch and read Utils.mSharedFiles.
      mSharedInfo = null;
      mAdapter = new BaseListAdapter(this, getItems(), false, false);

      mList = (ListView) findViewById(R.id.listView);

      mList.setAdapter(mAdapter);
      mList.setOnItemClickListener(this);  
      mList.setOnItemLongClickListener(this);
    }    
  }
  
  @Override
  ListItem[] getItems()
  {
    // From server data, folders are listed only in the shared-with-me view and files come from
    // getFiles(mByMe). Without server data there are no folders, only the static array the parent
    // set.
    if(mSharedInfo != null)
    {
      if(!mByMe)
        mFolders = mSharedInfo.getSharedFolders();
      else
        mFolders = new SharedFolderInfo[0]; 
      
      mFiles= mSharedInfo.getFiles(mByMe);
    }
    else
    {
      mFolders = new SharedFolderInfo[0];
      mFiles= Utils.mSharedFiles;      
    }
      
    
    // The result holds folders plus files. Directory entries are labelled with their path and
    // other entries with their file name.
    ListItem[] res = new ListItem[mFolders.length + mFiles.length];
    for(int i = 0; i < mFolders.length; ++i)
    {
      int curIcon = UiUtils.getCloudFileIcon(mFolders[i]);
      
      String name;
      if (mFolders[i].isDirectory())
        name = mFolders[i].getPath();
      else
        name = mFolders[i].getFileName();
      
      res[i] = new ListItem(name, curIcon);
    }
    
    for(int i = 0; i < mFiles.length; ++i)
    {
      int curIcon = UiUtils.getCloudFileIcon(mFiles[i]);
      String name;
      if (mFiles[i].isDirectory())
        name = mFiles[i].getPath();
      else
        name = mFiles[i].getFileName();      
      res[mFolders.length + i] = new ListItem(name, curIcon);
    }
    
    return(res);
  }
  
  @Override
  public void onItemSelected(AdapterView<?> adapter, View view, int pos,
      long id)
      {
    // Keyboard or trackball selection follows onItemClick, except that a file selected in the
    // mByMe view is only recorded and no menu opens.
    if(!mByMe)
    {
      if ((pos == 0 && mFolders.length > 0) || pos < mFolders.length)
      {
        Utils.mSharedFiles = mFolders[pos].mBranches;
        
        Intent intent = new Intent(SharedFilesForm.this,
            SharedFilesForm.class);
        
        intent.putExtra(USE_SERVER_TAG, false);
        intent.putExtra(WHO_SHARES_TAG, mByMe);
        startActivityForResult(intent, REQUEST_NONE);
      }
      else
      {
        mSelected = mFiles[pos - mFolders.length];
      }
    }
    else
    {
      mSelected = mFiles[pos - mFolders.length];
      if(mSelected.isDirectory())
      {
        Intent intent = new Intent(SharedFilesForm.this, CloudsFileExplorer.class);
        intent.putExtra(CloudsFileExplorer.DIR_ID_TAG, mSelected.getID());
        startActivityForResult(intent, REQUEST_NONE);
      }
    }
  }
  
  @Override
  public void onNothingSelected(AdapterView adapter)
  {
    // showFileMenu checks mSelected before adding the download items.
    mSelected = null;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return (true);
  }
  
  protected void showFileMenu(View view, final CloudFileInfo file)
  {
    if (view == null)
      return;
    
    QuickAction options = new QuickAction(SharedFilesForm.this);

    // Download items appear only when something is selected. Cloud View appears only when
    // CloudBrowserMenuHelper accepts the file's extension, and Help only when the HasHelp feature
    // is on.
    if (mSelected != null)
    {
      options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
      options.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
      if(CloudBrowserMenuHelper.hasCloudView(file.getFileExt()))
        options.addActionItem(makeItem(MENU_ITEM_CLOUD_VIEW, R.string.CloudView, R.drawable.ic_menu_cloud_view));
    }
    if (hasFeature(R.string.HasHelp))
      options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));

    options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
    {
      @Override
      public void onItemClick(QuickAction source, int pos, int actionId)
      {
        switch (actionId)
        {
        case MENU_ITEM_DOWNLOAD:
          try
          {
            // The download actions use mSelected as it is when the action is tapped, while Cloud
            // View uses the file passed in. The flag is false for Download and true for Download
            // and View.
            UiUtils.doDownLoad(SharedFilesForm.this, mSelected, false);
          }
          catch (Exception e)
          {
            // Each action catches its own exception and shows it with showErr, so a failure goes
            // no further than the menu listener.
            showErr(getString(R.string.error_title), e);
          }
          break;
          
        case MENU_ITEM_DOWNLOAD_AND_VIEW:
          try
          {
            UiUtils.doDownLoad(SharedFilesForm.this, mSelected, true);
          }
          catch (Exception e)
          {
            showErr(getString(R.string.error_title), e);
          } 
          break;
          
        case MENU_ITEM_BROWSER:
        {
          try
          {
            Utils.showFileInBrowser(SharedFilesForm.this, mSelected.getID());
          }
          catch (Exception e)
          {
            showErr(getString(R.string.error_title), e);
          }
        }
        break;  
        
        case MENU_ITEM_CLOUD_VIEW:
        {
          try
          {
            Utils.showInCloudView(SharedFilesForm.this, file.getID());
          }
          catch (Exception e)
          {
            showErr(getString(R.string.error_title), e);
          }
        }
        break;          
        
          
        case MENU_ITEM_HELP:
          try
          {
            showHelp();
          }
          catch (Exception e)
          {
            showErr(getString(R.string.error_title), e);
          }
          break;
        }
      }
    });
    options.show(view);
  }  
}

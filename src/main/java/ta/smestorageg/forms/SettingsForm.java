/*
 * Edits stored settings: PIN, Wi-Fi only, SSL and EU server modes, notifications, caching, the
 * base folder, and automatic picture upload with its server and local folders. Most checkboxes
 * write to getSettings() as soon as they change. The PIN, the auto-upload flag and the server
 * address are written only when Save passes its checks. Folder pickers run as child activities
 * under request codes 113, 115 and 20, and onActivityResult stores and shows what each returns.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.UiUtils;

public class SettingsForm extends BaseActivity
{
  CheckBox mPinCB;
  CheckBox mWiFiOnlyCB;
  EditText mPinEdit;
  CheckBox mPicAutoUploadCB;
  Button mSaveBtn;
  EditText mFolderAdrFld;
  EditText mPicUploadFolderFld;
  EditText mLocalPicFld;
  Button mPickFolderBtn;
  Button mPicUploadFolderBtn;  
  Button mPickLocalFolderBtn;  
  
  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    mPinCB = (CheckBox)findViewById(R.id.pinCB);
    mWiFiOnlyCB = (CheckBox)findViewById(R.id.wifiOnlyCB);
    mPicAutoUploadCB = (CheckBox)findViewById(R.id.enablePhotoUploadCB);    
    mSaveBtn = (Button)findViewById(R.id.saveBtn);
    mPicUploadFolderBtn = (Button)findViewById(R.id.pickServerFolderBtn);    
    mPickLocalFolderBtn = (Button)findViewById(R.id.pickLocalFolderBtn);     
    
    mSaveBtn.setOnClickListener(this);
    mPicUploadFolderBtn.setOnClickListener(this);
    mPickLocalFolderBtn.setOnClickListener(this);
    
    mPickFolderBtn = (Button)findViewById(R.id.pickFolderBtn);
    mPickFolderBtn.setOnClickListener(this);
    mPinEdit = (EditText)findViewById(R.id.pinFld); 
    mFolderAdrFld = (EditText)findViewById(R.id.folderAdrFld);        
    mPicUploadFolderFld = (EditText)findViewById(R.id.srvPhtoFolderFld); 
    mLocalPicFld = (EditText)findViewById(R.id.localPhtoFolderFld); 

    
    // Each folder read has its own try, so one failing lookup puts the error text in its own field
    // and the other fields still load.
    try
    {
      mFolderAdrFld.setText(getSettings().getBaseFolderPath());
    }
    catch(Exception e)
    {
      mFolderAdrFld.setText(R.string.Erroraccessingthefolder);      
    }    
    
    try
    {
      mPicUploadFolderFld.setText(getSettings().getPicUploadFolderPath());
    }
    catch(Exception e)
    {
      mPicUploadFolderFld.setText(R.string.Erroraccessingthefolder);      
    }    
    
    try
    {
      String local_path = getSettings().getLocalPicFolder();  
      // With no local picture folder stored, the camera folder suggestion from SyncManager is
      // saved and shown, so later opens read it back directly.
      if(local_path == null)
      {
        local_path = SyncManager.getCamerFolderSuggestion(this);
        getSettings().setLocalPicFolder(local_path);
      }
      mLocalPicFld.setText(local_path);
    }
    catch(Exception e)
    {
      mLocalPicFld.setText(R.string.Erroraccessingthefolder);      
    }    
    
    // This box is set before its listener is attached further down, so loading the stored value
    // shows no toast.
    mPicAutoUploadCB.setChecked(getSettings().isPicUploadEnabled());
    
    CheckBox sslCB = (CheckBox)findViewById(R.id.sslCB);
    sslCB.setChecked(getSettings().isSSLModeOn());    
    // SSL and EU changes are saved at once, and the address field is then read back from settings,
    // so it shows the address for the new mode.
    sslCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        getSettings().setSSLMode(isChecked);
        ((TextView)findViewById(R.id.srvAdrFld)).setText(getSettings().getSrvAdr());
      }      
    });
    
    CheckBox useEUCB = (CheckBox)findViewById(R.id.euServerCB);
    useEUCB.setChecked(getSettings().isEUModeOn());    
    useEUCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        getSettings().setEUMode(isChecked);
        ((TextView)findViewById(R.id.srvAdrFld)).setText(getSettings().getSrvAdr());
      }      
    });
    
    // In isLib() mode the EU choice is hidden, but its stored value has already been loaded above.
    if(isLib())
      useEUCB.setVisibility(View.GONE);
    
      
    CheckBox notifCB = (CheckBox)findViewById(R.id.notifCB);
    notifCB.setChecked(getSettings().hasNotifications());    
    notifCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        getSettings().enableNotifications(isChecked);
      }      
    });
    
    CheckBox cacheCB = (CheckBox)findViewById(R.id.cacheCB);
    cacheCB.setChecked(getSettings().useCache());    
    cacheCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        getSettings().setUseCache(isChecked);
      }      
    });     
    
    mPicAutoUploadCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Free accounts cannot turn auto upload on. The box is unticked again, which fires this
        // listener once more with false and does nothing, and a featureonly toast is shown. Other
        // accounts get the re_launch toast when they tick it.
        if(isChecked && MainActivity.mIsFreeAccount)
        {
          buttonView.setChecked(false);
          Toast.makeText(SettingsForm.this, R.string.featureonly,Toast.LENGTH_LONG).show();
        }
        else if(isChecked)
          Toast.makeText(SettingsForm.this, R.string.re_launch,Toast.LENGTH_LONG).show();
      }      
    });
    
    mWiFiOnlyCB.setChecked(getSettings().isOnWiFi());
    mWiFiOnlyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
          getSettings().setOnWiFiOnly(isChecked);
      }      
    });
    
    ((TextView)findViewById(R.id.srvAdrFld)).setText(getSettings().getSrvAdr());
    
    // Fills the cache size label; clearCache calls this again afterwards.
    setCacheSize();
    
    findViewById(R.id.cleacrCacheBtn).setOnClickListener(this);
    
    
    setViewBg(mSaveBtn);
    setViewBg(mSaveBtn);
    setViewBg(mPickFolderBtn);
    setViewBg(mPicUploadFolderBtn);
    setViewBg(mPickLocalFolderBtn);
    setViewBg(findViewById(R.id.cleacrCacheBtn));    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return(true);
  }
  
  /**
   * If the box is unticked, the stored PIN is cleared whatever the field holds. If it is ticked
   * with an empty field, an error is shown and false stops Save. Otherwise any non-empty text
   * becomes the PIN.
   */
  boolean handlePinSettings()
  {
    String pin_enetered = mPinEdit.getText().toString();
    if (!mPinCB.isChecked())
      getSettings().setPinCode(null);
    else if (pin_enetered.length() == 0)
    {
      showErr(getString(R.string.Pinenteredisnotvalid), null);
      return (false);
    }
    else
      getSettings().setPinCode(pin_enetered);
    
    return (true);
  }
  
  @Override
  public int getLayoutXML()
  {
    return(R.layout.settings_form);
  }
  
  
  /**
   * Runs on every resume, so a stored PIN ticks the box and refills the field each time; with no
   * PIN stored the widgets are left as they are.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    String cur_pin = getSettings().getPinCode();
    if (cur_pin != null)
    {
      mPinCB.setChecked(true);
      mPinEdit.setText(cur_pin);          
    }    
  }
  
  @Override
  public void onClick(View view)
  {
    // Save checks in order: the PIN first, then, if auto upload is ticked, both the server and
    // local folder fields must be non-empty. Any failure returns before anything further is saved,
    // and the form stays open.
    if(view == mSaveBtn)
    {
      if (!handlePinSettings())
        return;
      
      if( mPicAutoUploadCB.isChecked() && mPicUploadFolderFld.getText().toString().length() == 0)
      {
        showErr(getString(R.string.PicautouploadWar), null);
        return;
      }
      
      if( mPicAutoUploadCB.isChecked() && mLocalPicFld.getText().toString().length() == 0)
      {
        showErr(getString(R.string.PicautouploadWar), null);
        return;
      }      
      
      getSettings().setPicAUtoUpload(mPicAutoUploadCB.isChecked());
      
      // The address comes from the displayed field, which the SSL and EU listeners keep current.
      getSettings().setSrvAdr(((TextView)findViewById(R.id.srvAdrFld)).getText().toString());
      setResult(RESULT_OK);
      finish();
    }
    else if(view == mPickFolderBtn)
    {
      {
        Intent dirPickerIntent = new Intent(this, DirPickerForm.class);
        
        dirPickerIntent.putExtra("TITLE_ONE_TAG", getString(R.string.Setselectedfolder));
        dirPickerIntent.putExtra("TITLE_TWO_TAG", getString(R.string.Setcurrentfolder));        
       
        
        // The reply under code 113 is passed to setFolder by onActivityResult.
        startActivityForResult(dirPickerIntent, 113);
      }
    }
    else if(view == mPickLocalFolderBtn)
    {
      Intent intent = new Intent(this, PickLocalFolderForm.class);
      // The local picker starts at the file system root, and its choice comes back under request
      // code 20.
      intent.putExtra(LocalFileBrowser.START_DIR_TAG, "/");
      startActivityForResult(intent, 20);
    }
    else if( view == mPicUploadFolderBtn)
    {
      // Free accounts get the same featureonly toast here as on the auto-upload box, and no picker
      // opens.
      if(MainActivity.mIsFreeAccount)
        Toast.makeText(this, R.string.featureonly,Toast.LENGTH_LONG).show();
      else
        selectRemoteFolder();
    }
    else if(view.getId() == R.id.cleacrCacheBtn)
    {
      clearCache();
    }    
  }
  
  /**
   * Turns the returned URI into a File and stores it only if it is both readable and writable.
   * Otherwise it returns quietly and the field keeps the old path. An exception from the
   * conversion or the save is shown as an error.
   */
  void setFolder(Intent data)
  {
    try
    {
      File newFolder = FileUtils.fileFromUri(data.getData());
      if (!newFolder.canRead() || !newFolder.canWrite())
         return;
       getSettings().setBaseFolder(newFolder);
    }
    catch(Exception e)
    {
      showErr(getString(R.string.error_title), e);
      return;
    }    
    try
    {
      // The field is refilled from settings rather than from newFolder, so it shows the path as
      // stored.
      mFolderAdrFld.setText(getSettings().getBaseFolderPath());            
    }
    catch(Exception err)
    {
      
    }    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      final Intent data)
      {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 113)
    {
      if (resultCode == RESULT_OK)
      {
        setFolder(data);
      }
    } 
    else if (requestCode == 115)
    {
      if (resultCode == RESULT_OK)
      {
        // The explorer replies with DIR_ID and DIR_NAME; both are stored, and the field shows the
        // stored path.
        String remote_id = data.getStringExtra("DIR_ID");
        String remote_name = data.getStringExtra("DIR_NAME");
        getSettings().setPicUploadFolderID(remote_id);
        getSettings().setPicUploadFolderPath(remote_name);
         mPicUploadFolderFld.setText(getSettings().getPicUploadFolderPath());
      }
    }    
    else if (requestCode == 20)
    {
      if (resultCode == RESULT_OK)
      {
        // A missing reply or path leaves the setting unchanged, and a returned path is saved only
        // if it can be read.
        if (data == null)
          return;        
        String folder = data.getStringExtra(PickLocalFolderForm.SELECTED_DIR_TAG);
        if(folder != null)
        {
          if(new File(folder).canRead())
          {
            getSettings().setLocalPicFolder(folder);
            mLocalPicFld.setText(folder);
          }
        }
      }      
    }    
  }
  
  /**
   * Two separate deletions, each in its own try, so a failure in the first still runs the second.
   * Errors are ignored, and the size label is refreshed either way.
   */
  void clearCache()
  {
      try
      {
        FileUtils.clearCache(this);
      }
      catch(Exception err)
      {
         
      }
      try
      {
        File folder = FoldersCache.getAppCacheDir(this);
        FileUtils.delete(folder);
      }
      catch(Exception err)
      {
         
      }

    
    setCacheSize();
  }
  
  /**
   * Shows the cache byte count formatted by humanReadableByteCount; on any error the label keeps
   * its old text.
   */
  void setCacheSize()
  {
    try
    {
      long cach_size = FileUtils.getCacheSize(this);
      String size_txt = UiUtils.humanReadableByteCount(cach_size);
      ((TextView)findViewById(R.id.cacheSizeFld)).setText(size_txt);
    }
    catch(Exception e)
    {
      
    }
  }
  
  void selectRemoteFolder()
  {
    Intent intent = new Intent(this, CloudsFileExplorer.class);
    // The same code 115 also goes in as REQUEST_TAG; onActivityResult reads the reply under that
    // code.
    intent.putExtra(CloudsFileExplorer.REQUEST_TAG, 115);
    startActivityForResult(intent, 115);        
  }
  
}

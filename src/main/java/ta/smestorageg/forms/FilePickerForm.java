/*
 * Lets the user pick a local file and return it to the calling activity as a file Uri with
 * RESULT_OK. Browsing starts at the external storage root through the inherited getDir, and
 * tapping a directory hands navigation to the parent class. Tapping a file, or choosing Upload
 * from the long-press popup on a file, sets the result and closes the picker.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;

public class FilePickerForm extends LocalFileBrowser {
    /**
     * Action id for the Upload entry in the long-press popup, checked in its click listener.
     */
    static final int MENU_ITEM_UPLOAD = Menu.FIRST + 6;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setPageTitleString(getString(R.string.SelectFile));
        
        // allow "UP" on click on App Icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected String getPageTitle() {
        return getString(R.string.SelectFile);
    }

    public void doInitialNav() {
        String dn = Environment.getExternalStorageDirectory().toString();
        if (dn != null)
            getDir(dn);
    }


    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // mSelected must be updated before it is read, because the directory check below depends
        // on it.
        setSelected(position);
        
        // Directories get no popup, but the long click is still consumed by returning true.
        if (!mSelected.isDirectory())
            showUploadQuickAction(view);

        return true;
    }

    public void onItemClick(AdapterView l, View v, int position, long id) {
        v.setSelected(true);
        setSelected(position);
        
        if (mSelected.isDirectory())
            super.onItemClick(l, v, position, id);
        else {
            // The chosen file goes back as the result intent's data Uri, so the caller reads it
            // with getData.
            Intent data = new Intent();
            data.setData(Uri.fromFile(mSelected));
            setResult(RESULT_OK, data);
            finish();
        }
    }
    
    /**
     * Returns true without adding items, so this form shows an empty options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    protected void showUploadQuickAction(View v) {
        if (v != null) {
            QuickAction menu = new QuickAction(this);
            
            menu.addActionItem(makeItem(MENU_ITEM_UPLOAD, R.string.Upload, R.drawable.ic_menu_upload_file));
            
            menu.show(v);
            menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    if (actionId == MENU_ITEM_UPLOAD)
                    {
                        Intent data = new Intent();
                        data.setData(Uri.fromFile(mSelected));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        }
    }    

}

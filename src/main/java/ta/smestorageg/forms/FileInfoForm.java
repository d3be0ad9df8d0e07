/*
 * Shows a file's details as a list of name/value rows and lets the user lock or unlock that file
 * on the server. The caller passes the file id and a flat string array of properties as intent
 * extras, and FileProp.fromArray turns the array into the rows that ValuesAdapter draws. onCreate
 * sets the lock button's label from the "Locked by" row, and onClick later reads that label back
 * to pick the lock or unlock request. The ServerCallTask result comes back through onTaskFinished,
 * which closes the form on success.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FileProp;

public class FileInfoForm extends BaseActivity {
    /**
     * Intent extra keys the caller must fill: the file id used by the lock requests, and the
     * property array shown in the list.
     */
    public final static String FILE_EX_ID_TAG = "FILE_EX_ID_TAG";
    public final static String FILE_EX_INFO_TAG = "FILE_EX_INFO_TAG";

    protected String getPageTitle() {
        return getString(R.string.FileDetails);
    }
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        try {
            ListView list = (ListView)findViewById(R.id.listView);
            String[] fields = getIntent().getStringArrayExtra(FILE_EX_INFO_TAG);
            ArrayList<FileProp> props = FileProp.fromArray(fields);
            list.setAdapter(new ValuesAdapter(props));
            
            setPageTitleString(getPageTitle());
            Button lock_btn = (Button)findViewById(R.id.lock_btn);
            // There is no break, so if several rows are named "Locked by", the last one sets the
            // label; with none, the button keeps the label from the layout.
            for (int i = 0; i < props.size(); ++i)
            {
                if ("Locked by".equals(props.get(i).mName))
                {
                    // A null or empty lock holder means the file is free, so the button offers
                    // Lock; any non-empty value offers Unlock.
                    if (props.get(i).mValue != null && 
                        props.get(i).mValue.length() > 0)
                    {
                        lock_btn.setText(R.string.Unlock);
                    }else
                    {
                        lock_btn.setText(R.string.Lock);
                    }
                }
            }
            lock_btn.setOnClickListener(this);
            findViewById(R.id.ok_btn).setOnClickListener(this);
    
            setViewBg(lock_btn);
            setViewBg(findViewById(R.id.ok_btn));
        } catch (Exception e) {
            // Any failure while building the screen, such as a missing extra or view, shows the
            // error and closes the form, and the return skips the action bar setup.
            showErr(getString(R.string.error_title), e);
            finish();
            return;
        }

        try {
        	// allow "UP" on click on App Icon
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
    }

    @Override
    public int getLayoutXML() {
        return R.layout.file_details_ex;
    }
    
    public void onClick(View view) {
        String fileId = getIntent().getStringExtra(FILE_EX_ID_TAG);

        if (view.getId() == R.id.lock_btn)
        {
            String req;
            // The label set in onCreate is the only lock state kept, so Lock sends a lock request
            // and any other label sends an unlock request.
            if (((Button)findViewById(R.id.lock_btn)).getText().equals(getString(R.string.Lock)))
            {
                req = ServerCalls.makeLockFile(getSettings(), fileId);                
            }else
            {
                req = ServerCalls.makeUnlockFile(getSettings(), fileId);                
            }
            
            // Request code 0 and null user data are passed through, and the outcome arrives in
            // onTaskFinished.
            new ServerCallTask(this, 0, null, req)
            .execute();
        }
        else if (view.getId() == R.id.ok_btn)
            finish();
    }
    
    //BaseActivity impl
    public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err) {
        // On failure the form stays open with the error shown; on success it closes, so reopening
        // shows the new lock state.
        if (err != null) {
            showErr(getString(R.string.error_title), err);
        } else {
        	finish();
        }
    }
    
    class ValuesAdapter extends ArrayAdapter<FileProp> {
        ValuesAdapter(ArrayList<FileProp> objects) {
            super(FileInfoForm.this, R.layout.file_info_ex_item, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View res;
            
            // A recycled row is reused and only its two text fields are overwritten, so each row
            // shows the current item's name and value.
            if (convertView != null)
                res = convertView;
            else {
                LayoutInflater lif = getLayoutInflater();
                res = lif.inflate(R.layout.file_info_ex_item, null);
            }
            
            ((TextView)res.findViewById(R.id.lbl_text)).setText(getItem(position).mName);
            ((TextView)res.findViewById(R.id.val_text)).setText(getItem(position).mValue);

            return res;
        }
    }
}

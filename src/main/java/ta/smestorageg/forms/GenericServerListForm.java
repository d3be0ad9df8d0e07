/*
 * Base for screens that load a list from the server in the background and then show it. onCreate
 * reads intent data, starts ServerLoadTask and sets the title; the task runs the subclass's
 * doDataLoad off the UI thread, then shows either the error or the items from getItems. Subclasses
 * supply the intent parsing, the load, the items and the selection handling; the click handlers
 * here only mark the row and call setSelected.
 */
package ta.smestorageg.forms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;

public abstract class GenericServerListForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
    
    BaseListAdapter mAdapter;
    ListView        mList;

    protected String getPageTitle() {
        return "";
    }
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Intent data is read before the load starts, because doDataLoad depends on it; the title
        // is set right after execute returns, before the load finishes.
        getIntentData();
        doServerDataLoad();
        setPageTitleString(getPageTitle());
    }
    
    @Override
    public int getLayoutXML() {
        return R.layout.main;
    }
    
    abstract void getIntentData();
    abstract void doDataLoad() throws Exception;
    abstract ListItem[] getItems();

    abstract void setSelected(int pos);

    public void onItemClick(AdapterView adapter, View view, int pos, long id) {
        view.setSelected(true);
        setSelected(pos);
    }
    public boolean onItemLongClick(AdapterView adapter, View view, int pos, long id) {
        view.setSelected(true);
        setSelected(pos);
        // Returning true consumes the long click, so no plain click follows it.
        return true;
    }
    
    public void reloadData(ListItem[] items)
    {
        showList(items);
    }
    
    boolean doSkipColorFilter() {
        return false;
    }
    boolean doSkipMoreColorFilter() {
        return false;
    }
    
    public class ServerLoadTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener
    {
        /**
         * Progress dialog shown for the whole load; cancelling it cancels this task.
         */
        protected ProgressDialog mWaitDlg;
        protected int mRequest;
        protected Object mUserData;
        protected String mURL;
        /**
         * Error caught in the background load, kept so onPostExecute can report it on the UI
         * thread.
         */
        protected Exception mError;
        protected XmlPullParser mResult;
        protected BaseActivity mActivity;

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the dialog must be dismissed here.
            try {
                mWaitDlg.dismiss();
            } catch (Exception e) {}
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mWaitDlg.dismiss();
            } catch (Exception e) {}
            
            // A load error shows the message and leaves the list unchanged.
            if (mError != null) {
                showErr(getString(R.string.error_title), mError);
            }
            else {
                showList(getItems());
            }
        }

        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }
        
        @Override
        protected void onPreExecute() {
            try {
                // The dialog is indeterminate and cancellable, with this task as its cancel
                // listener, so the back key stops the load.
                mWaitDlg = ProgressDialog.show(GenericServerListForm.this, null, getString(R.string.Pleasewait), true, true, this);
                // Only the back key cancels; touching outside the dialog does not.
                mWaitDlg.setCanceledOnTouchOutside(false);
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                doDataLoad();
            } catch(Exception e) {
                // The exception is only stored here, because background threads must not touch the
                // UI.
                mError = e;
            }

            return null;
        }    
    }
    
    //do data load in bg and then display
    public void doServerDataLoad()
    {
        new ServerLoadTask().execute();
    }
    
    public void showList(ListItem[] items)
    {
        // A new adapter and new listeners are set on each call, so reloadData fully replaces the
        // shown rows.
        mAdapter = new BaseListAdapter(this, items, doSkipColorFilter(), doSkipMoreColorFilter());
        mList = (ListView) findViewById(R.id.listView);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        mList.setOnItemSelectedListener(this);
        
        // An empty result still sets an empty adapter, and the toast tells the user there is
        // nothing to show.
        if (items.length == 0)
            Toast.makeText(this, getString(R.string.Noitemstodisplay), Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows a thumbnail of one remote file, sized to the display width. onCreate reads the file id and
 * parent id from the intent and starts GetImageTask. The task shows a cancelable wait dialog,
 * builds the thumbnail request URL and fetches the bitmap through ImageManager off the UI thread.
 * It then either sets the bitmap on the image view or shows an error. Tapping the image closes the
 * screen.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import ta.smestorageg.R;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;

public class ThumbNailPreview extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.thumnail_preview_page);

        //----------------------------------------------
        String file_id = getIntent().getStringExtra(BaseActivity.GENERIC_DATA_TAG);
        String parent_id = getIntent().getStringExtra(BaseActivity.GENERIC_DATA_TAG2);

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        new GetImageTask(file_id, parent_id).execute();
    }//onCreate


    /**
     * Cancelling the wait dialog calls onCancel, which cancels the task. AsyncTask then runs
     * onCancelled instead of onPostExecute, so only the dialog is dismissed and nothing is shown.
     */
    public class GetImageTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
        protected String mParentID;
        protected String mFileID;
        protected Bitmap mBitMap;
        protected Exception mError;
        protected ProgressDialog mWaitDlg;

        public GetImageTask(String file_id, String parent_id) {
            mFileID = file_id;
            mParentID = parent_id;
        }//Constructor

        protected void onCancelled() {
            try {
                mWaitDlg.dismiss();
            } catch (Exception e) {
            }
        }//onCancelled

        @Override
        protected void onPostExecute(Void result) {
            try {
                mWaitDlg.dismiss();
            } catch (Exception e) {
            }

            // A captured exception and a null bitmap with no exception both end in an error
            // dialog; in the null case no exception is passed.
            if (mError != null)
                BaseActivity.showErr2(ThumbNailPreview.this, getString(R.string.error_title), mError);
            else if (mBitMap == null)
                BaseActivity.showErr2(ThumbNailPreview.this, getString(R.string.error_title), null);
            else {
                try {
                    ((ImageView) findViewById(R.id.imageView)).setImageBitmap(mBitMap);
                } catch (Exception e) {
                    BaseActivity.showErr2(ThumbNailPreview.this, getString(R.string.error_title), e);
                }
            }
        }//onPostExecute

        @Override
        protected void onPreExecute() {
            try {
                mWaitDlg = ProgressDialog.show(ThumbNailPreview.this, null, getString(R.string.Pleasewait), true, true, this);
            } catch (Exception e) {
            }
        }//onPreExecute

        @Override
        protected Void doInBackground(Void... args) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // The display's width in pixels is passed to makeFileThumbReq along with the file
                // id, so the requested thumbnail depends on the current screen.
                String url = ServerCalls.makeFileThumbReq(new SettingsStore(ThumbNailPreview.this), mFileID, metrics.widthPixels);

                ImageManager imgmgr = new ImageManager(ThumbNailPreview.this, mParentID);
                mBitMap = imgmgr.getBitmap(url);
            } catch (Exception e) {
                // The exception is stored rather than thrown so that onPostExecute can report it
                // on the UI thread.
                mError = e;
            }//try
            return null;
        }//doInBackground

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }//onCancel
    }//GetImageTask

}//ThumbNailPreview

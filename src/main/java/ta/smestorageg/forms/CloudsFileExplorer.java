/*
 * Shows one cloud folder as a list and opens each subfolder as a new instance of the same
 * activity. The same screen also serves as an upload target (ACTION_SEND), a file picker
 * (ACTION_GET_CONTENT) and a folder picker (request codes 113 to 115). getIntentData reads the
 * folder extras, doDataLoad fetches the listing into mFiles, getItems sorts it and turns it into
 * list rows, and showList binds those rows to the adapter. Server calls report back through
 * onTaskFinished, keyed by task code, and child screens report back through onActivityResult.
 * Paths that reload the folder set mForceRefresh first, and doDataLoad passes the flag to
 * getCloudDir and then clears it.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.forms.lists.RemoteFilesListAdapter;
import ta.smestorageg.utils.CloudFileComparator;
import ta.smestorageg.utils.ContentFileInfo;
import ta.smestorageg.utils.DownloadForSendTask;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.UploadTask;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudsFileExplorer extends GenericServerListForm {

    /**
     * Extra keys read by getIntentData; onItemClick writes the ID, name, read-only flag and
     * request code into each subfolder's intent.
     */
    public static final String DIR_ID_TAG = "DIR_ID";
    public static final String DIR_NAME_TAG = "DIR_NAME";
    public static final String FILE_BOX_MAIL_TAG = "FILE_BOX_MAIL_TAG";
    public static final String READ_ONLY_TAG = "READ_ONLY_TAG";
    public static final String REQUEST_TAG = "REQUEST_TAG";
    /**
     * Request codes for the local file picker (REQ_FILE_UPLOAD) and the sort form
     * (REQ_SORT_OPTION), handled in onActivityResult.
     */
    static final int REQ_FILE_UPLOAD = 12;
    static final int REQ_SORT_OPTION = 22;
    /**
     * Task code passed to DownloadForSendTask by getFileUrl; its result is handled under the same
     * code in onTaskFinished.
     */
    static final int MENU_ITEM_SEL_FILE = 91;
    static final int MENU_ITEM_SEL_FOLDER = 90;
    /**
     * Static and shared by every instance; null means not yet queried, so only the first
     * doDataLoad in the process asks the server.
     */
    public static Boolean mHasTwitter;
    public static Boolean mHasUserInfoSOLR;
    /**
     * Pixel size for the small thumbnail request; removeImageCache uses it to find the small
     * cached image, and the screen width to find the large one.
     */
    public static int SMALL_THUM_SIZE = 72;
    /**
     * Server ID of the listed folder; getIntentData uses "0" when no DIR_ID extra is given.
     */
    public String mParentDirID;
    public String mFileBoxMail;
    public String mParentName;
    public boolean mIsReadOnly;
    /**
     * Request code this level was started with; isForFolderPicker tests it, and onItemClick passes
     * it on to each child level.
     */
    public int mRequestType;
    /**
     * Set just before a reload that must skip cached listings; doDataLoad resets it after a single
     * use.
     */
    public boolean mForceRefresh = false;
    /**
     * Static, so a sort chosen at one folder level still applies when other levels are opened or
     * reloaded.
     */
    static SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;
    /**
     * Thumbnail views carry the file ID as their tag; a click opens the preview for that file
     * within the current folder.
     */
    View.OnClickListener mThumbNailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String file_id = v.getTag().toString();
                showForm(ThumbNailPreview.class, file_id, mParentDirID);
            } catch (Exception e1) {
                showErr(getString(R.string.error_title), e1);
            }
        }
    };
    View.OnClickListener mCommentsListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Comment views carry the whole CloudFileInfo as their tag. It returns as
                // user_data with task code MENU_ITEM_COMMENTS.
                CloudFileInfo file = (CloudFileInfo) v.getTag();
                String req = ServerCalls.makeGetFileComments(getSettings(), file.getID());
                new ServerCallTask(CloudsFileExplorer.this, CloudBrowserMenuHelper.MENU_ITEM_COMMENTS, file, req).execute();
            } catch (Exception e1) {
                showErr(getString(R.string.error_title), e1);
            }
        }
    };
    /**
     * Long-pressing a thumbnail asks whether to delete its cached images; returning true marks the
     * long press as handled.
     */
    View.OnLongClickListener mThumbNailLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            try {
                confirmCacheDel(v.getTag().toString());
            } catch (Exception e1) {
                showErr(getString(R.string.error_title), e1);
            }
            return true;
        }
    };
    /**
     * Listing from the last successful load, sorted in place. setSelected indexes it by list
     * position, so the rows must stay in the array's order.
     */
    CloudFileInfo[] mFiles;
    /**
     * Current file or folder; cleared whenever getItems rebuilds the rows, and checked for null
     * when the options menu is built.
     */
    CloudFileInfo mSelected;
    OrgSharingOptions mOrgShareOptions;
    CloudBrowserMenuHelper mMenuHelper = new CloudBrowserMenuHelper(this);
    private String pageTitle;
    /**
     * Forces a listing reload whenever the broadcast registered in onResume arrives; errors are
     * only logged because no dialog is involved.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                mForceRefresh = true;
                doServerDataLoad();
            } catch (Exception e) {
                SMELogger.addLog(CloudsFileExplorer.this, "broadcastReceiver", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Shows the up arrow in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getPageTitle() {
        // pageTitle is set only by doDataLoad, from the DIR_NAME extra, so before the first load
        // or at the root the generic cloud-files title is used.
        return (pageTitle != null) ? pageTitle : getString(R.string.cloud_files);
    }

    @Override
    void setSelected(int pos) {
        this.mSelected = this.mFiles[pos];
        // The options menu depends on the selection (Select in pick mode), so it is built again.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The code below reads mSelected right after this call, so it depends on the superclass
        // having stored the tapped item.
        super.onItemClick(parent, view, position, id);
        if (mSelected.isDirectory()) {
            // A folder tap starts another instance of this screen with the same action, so send
            // and pick modes carry on into the subfolder.
            Intent intent = new Intent(this, CloudsFileExplorer.class);
            intent.setAction(getIntent().getAction());
            if ((Intent.ACTION_SEND.equals(getIntent().getAction())) || (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()))) {
                copyIntent(intent, getIntent());
            }
            intent.putExtra(DIR_ID_TAG, mSelected.getID());
            intent.putExtra(DIR_NAME_TAG, mSelected.getFileName());
            intent.putExtra(READ_ONLY_TAG, mSelected.isReadOnly());
            // The request code defaults to REQUEST_NONE and is passed down unchanged. A folder
            // picker opened with 113 to 115 keeps that code at every level, so onActivityResult
            // can unwind each level on RESULT_OK.
            int request_type = getIntent().getIntExtra(REQUEST_TAG, REQUEST_NONE);
            intent.putExtra(REQUEST_TAG, request_type);
            // The request code equals the request type. With the default REQUEST_NONE, the child's
            // result falls through to the default branch of onActivityResult.
            startActivityForResult(intent, request_type);
        } else {
            // Tapping a file shows the quick menu for that file instead of opening it.
            mMenuHelper.displayFileQuickMenu(mSelected, view);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        super.onItemLongClick(parent, view, position, id);
        // In send mode a long press does nothing, but it is still reported as handled.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
        } else {
            if (!mSelected.isDirectory()) {
                mMenuHelper.displayCloudFileActionsDlgCA(mSelected, view);
            } else {
                // Folder long presses offer picker-only actions when this screen is a folder
                // picker.
                if (isForFolderPicker()) {
                    mMenuHelper.displayCloudFolderActionsForPicker(mSelected, view);
                } else {
                    mMenuHelper.displayCloudFolderActionsDlgCA(mSelected, view);
                }
            }
        }
        return true;
    }

    @Override
    ListItem[] getItems() {
        // Positions change after the re-sort below, so any earlier selection would point at the
        // wrong row.
        mSelected = null;
        setPageTitleString(getPageTitle());
        Arrays.sort(mFiles, new CloudFileComparator(mSortType));
        return UiUtils.getFilesItems(mFiles, mSortType);
    }

    @Override
    void getIntentData() {
        mParentDirID = this.getIntent().getStringExtra(DIR_ID_TAG);
        mParentName = this.getIntent().getStringExtra(DIR_NAME_TAG);
        mIsReadOnly = this.getIntent().getBooleanExtra(READ_ONLY_TAG, false);
        mFileBoxMail = this.getIntent().getStringExtra(FILE_BOX_MAIL_TAG);
        mRequestType = this.getIntent().getIntExtra(REQUEST_TAG, REQUEST_NONE);
        // No folder ID in the intent means the root listing, which has the ID "0".
        if (mParentDirID == null)
            mParentDirID = "0";
        // Send mode gets an upload title and get-content mode a select title; a plain browse keeps
        // the default.
        if (Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
            setTitleString(getString(R.string.UploadFile));
        } else {
            if (Intent.ACTION_GET_CONTENT.equals(this.getIntent().getAction())) {
                setTitleString(getString(R.string.SelectFile));
            }
        }
    }

    @Override
    void doDataLoad() throws Exception {
        // The provider list is stored statically on ProvidersForm and fetched only the first time
        // it is null.
        if (ProvidersForm.mAllProviders == null)
            ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());
        // If the call returns null, mFiles keeps the previous listing rather than being cleared.
        FileListData dir_data = ServerCalls.getCloudDir(getSettings(), mParentDirID, false, false, mForceRefresh);
        if (dir_data != null)
            mFiles = dir_data.mCloudFiles;
        mForceRefresh = false;
        // Both flags are filled together, so checking one of them is enough.
        if (mHasUserInfoSOLR == null) {
            mHasTwitter = ServerCalls.hasTwitterLinks(getSettings());
            mHasUserInfoSOLR = ServerCalls.hasUserInfoSOLR(getSettings());
        }
        // The folder name from the intent becomes the title after the load; it is null at the
        // root.
        pageTitle = mParentName;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        setSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        mSelected = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data_returned) {
        switch (requestCode) {
            case CloudBrowserMenuHelper.REQ_PIC_UPLOAD:
                mJustStarted.set(true);
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data_returned.getData();
                    // Asks the media provider for the DATA column to get a filesystem path that
                    // doUpload can use as a plain path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    // A picked item that resolves to no row has no file to upload.
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (cursor != null)
                            cursor.close();
                        showErr(getString(R.string.Nofilesfound), null);
                        break;
                    }
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();
                    // Opens the password dialog; isContentURL false makes the upload read this
                    // filesystem path.
                    doUpload(filePath, null, false);
                }
                break;
            case REQ_FILE_UPLOAD:
                mJustStarted.set(true);
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data_returned.getData();
                    try {
                        // new File(URI) accepts only the file scheme, so any other URI from the
                        // picker throws and is shown as an error.
                        File file = new File(new java.net.URI(selectedImage.toString()));
                        doUpload(file.toString(), null, false);
                    } catch (Exception e1) {
                        showErr(getString(R.string.error_title), e1);
                    }
                }
                break;
            case CloudBrowserMenuHelper.REQ_NEW_FILE:
                if (resultCode == RESULT_OK) {
                    // A new file was created in this folder, so the listing is reloaded without
                    // the cache.
                    mForceRefresh = true;
                    doServerDataLoad();
                }
                break;
            case CloudBrowserMenuHelper.REQ_SHARE: {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.Fileshared, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQ_SORT_OPTION:
                if (resultCode == RESULT_OK) {
                    // Re-sorts the array already loaded and rebuilds the rows, with no server
                    // call.
                    mSortType = SortRemoteFilesForm.getSelectedSort(data_returned);
                    Arrays.sort(mFiles, new CloudFileComparator(mSortType));
                    ListItem[] items = UiUtils.getFilesItems(mFiles, mSortType);
                    reloadData(items);
                }
                break;
            // Folder-picker codes: a successful pick at a deeper level is passed up and this level
            // finishes, so the whole chain closes back to the original caller.
            case 113:
            case 114:
            case 115:
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data_returned);
                    finish();
                }
                break;
            default:
                // In send or get-content mode, results from subfolder levels go to doFinish, so a
                // pick made deep in the tree unwinds through each level; other modes let the
                // superclass handle them.
                if ((Intent.ACTION_SEND.equals(this.getIntent().getAction()))
                        || (Intent.ACTION_GET_CONTENT.equals(this.getIntent().getAction()))) {
                    doFinish(resultCode, data_returned);
                } else {
                    super.onActivityResult(requestCode, resultCode, data_returned);
                }
                break;
        }
    }

    /**
     * Asks for an optional encryption password, typed twice, before uploading. An empty first
     * field means no password. A non-empty one that differs from the second reopens the dialog
     * with an error, so "abc" and "abd" give another prompt. On a match, the cached listing of
     * this folder is dropped so later loads fetch it again, and the upload is handed to
     * NetworkService.
     */
    void doUpload(String full_local_path, String error_txt, boolean isContentURL) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.file_pass_dlg, null);
        final EditText passField = (EditText) layout.findViewById(R.id.passFld);
        final EditText passField2 = (EditText) layout.findViewById(R.id.passFld2);
        alert.setTitle(R.string.FileEncryption);
        alert.setView(layout);

        if (error_txt != null)
            passField.setError(error_txt);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String pass = passField.getText().toString();
                    if (pass.length() == 0) {
                        pass = null;
                    }
                    if ((pass != null) && (!passField2.getText().toString().equals(pass))) {
                        doUpload(full_local_path, getString(R.string.RepeatedpasswordErr), isContentURL);
                    } else {
                        try {
                            // A failure to drop the cached listing is ignored, so the upload still
                            // starts.
                            FoldersCache.removeListingByID(CloudsFileExplorer.this, mParentDirID);
                        } catch (Exception e) {
                        }
                        if (!isContentURL) {
                            startUploadTask(full_local_path, pass);
                        } else {
                            // For content URIs the provider supplies the name and size, and the
                            // task is built from the incoming intent as well.
                            ContentFileInfo ctf = getFileNameFromContent(Uri.parse(full_local_path));
                            Intent intent = new Intent(CloudsFileExplorer.this, NetworkService.class);
                            UploadTask ut = new UploadTask(CloudsFileExplorer.this.getIntent(), ctf,
                                    mParentName, mParentDirID, pass);
                            NetworkTask.toIntentData(intent, ut);
                            startService(intent);
                            Toast.makeText(CloudsFileExplorer.this, R.string.Uploadstarting, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    showErr(getString(R.string.error_title), e);
                }
            }
        });
        alert.create().show();
    }

    /**
     * Packs the upload into an intent for NetworkService, so the transfer runs in the service
     * rather than in this activity.
     */
    void startUploadTask(String full_local_path, String password) {
        Intent intent = new Intent(this, NetworkService.class);
        UploadTask ut = new UploadTask(mParentName,
                mParentDirID, full_local_path, password);
        NetworkTask.toIntentData(intent, ut);
        startService(intent);
        Toast.makeText(this, R.string.Uploadstarting, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the shared item from EXTRA_STREAM and falls back to the intent data only if reading
     * that extra throws; an absent extra just leaves the URI null.
     */
    void doIntentUpload() {
        Uri uri = null;
        try {
            uri = (Uri) getIntent()
                    .getParcelableExtra(Intent.EXTRA_STREAM);

        } catch (Exception e) {

            uri = getIntent().getData();
        }
        if (uri != null) {
            // Content URIs are uploaded through the provider; other URIs must map to a local file.
            if ("content".equals(uri.getScheme())) {
                try {
                    doUpload(uri.toString(), null, true);
                } catch (Exception e1) {
                }
            } else {
                File file = FileUtils.fileFromUri(uri);
                // Files inside this app's own data directory are never uploaded.
                if ((file != null) && !isInAppDataDir(file)) {
                    doUpload(file.toString(), null, false);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so links and ".." segments are resolved first. Adding the
     * separator keeps a sibling folder from matching: with a data directory of /data/data/a, the
     * path /data/data/ab/f does not start with "/data/data/a/". If a path cannot be resolved, the
     * file is treated as inside, which blocks the upload.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the display name and size from the provider; indexes 0 and 1 follow the order of the
     * projection. With no cursor or no row the name stays "unknown" and the size keeps its
     * default.
     */
    ContentFileInfo getFileNameFromContent(Uri uri) {
        ContentFileInfo res = new ContentFileInfo();
        res.mFileName = "unknown";
        ContentResolver contentResolver = getContentResolver();
        Cursor metadataCursor = contentResolver
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    res.mFileName = metadataCursor.getString(0);
                    res.mSize = metadataCursor.getLong(1);
                }
            } finally {
                metadataCursor.close();
            }
        }
        return res;
    }

    @Override
    public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err) {

        // A failed task only shows its error; none of the result branches run.
        if (err != null) {
            showErr(getString(R.string.error_title), err);
        } else {
            // These task codes change the folder contents, so the listing is reloaded with the
            // cache bypassed. MENU_ITEM_PASTE_FROM_CB2 is the paste request sent from
            // handleClipboardPaste.
            switch (request) {
                case CloudBrowserMenuHelper.MENU_ITEM_MAKE_FAVORITE:
                case CloudBrowserMenuHelper.MENU_ITEM_MAKE_PUBLIC:
                case CloudBrowserMenuHelper.MENU_ITEM_DELETE:
                case CloudBrowserMenuHelper.MENU_ITEM_RENAME:
                case CloudBrowserMenuHelper.MENU_ITEM_NEW_FOLDER:
                case CloudBrowserMenuHelper.MENU_ITEM_LOCK_FILE:
                case CloudBrowserMenuHelper.MENU_ITEM_UNLOCK_FILE:
                case CloudBrowserMenuHelper.MENU_UPLAOD_FROM_URL:
                case CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB2:
                    try {
                        mForceRefresh = true;
                        doServerDataLoad();
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                // Copies the returned URL to the clipboard and also shows it in a dialog.
                case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL:
                    try {
                        String file_url = XmlPullParsing.getFileURL(result);
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(file_url);
                        String msg = file_url + " " + getString(R.string.copiedtoclipboard);
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setMessage(msg);
                        adb.show();
                    } catch (Exception e) {
                        try {
                            // If showErrT itself fails, the plain error dialog is used instead.
                            showErrT(getString(R.string.error_title), e);
                        } catch (Exception ex) {
                            showErr(getString(R.string.error_title), ex);
                        }
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_SHARE:
                    try {
                        // The sharing options are kept in mOrgShareOptions, and the file comes
                        // back as the task's user_data.
                        mOrgShareOptions = XmlPullParsing.getOrgSharingOptions(result);
                        mMenuHelper.displayGetURLDlg((CloudFileInfo) user_data, mOrgShareOptions);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_DETAILS_EX:
                    try {
                        Intent intent = new Intent(this, FileInfoForm.class);
                        intent.putExtra(FileInfoForm.FILE_EX_INFO_TAG, FileProp
                                .fromList(XmlPullParsing.getFileDetials(result)));
                        // Uses the current selection, not user_data, for the file ID; request code
                        // 26 has no case of its own, so its result goes to the default branch.
                        intent.putExtra(FileInfoForm.FILE_EX_ID_TAG, mSelected.getID());
                        startActivityForResult(intent, 26);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_COMMENTS:
                    try {
                        showCommnets((CloudFileInfo) user_data, result);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_EDIT_FILE:
                    try {
                        // For edit and view-HTML tasks, user_data holds the downloaded file and
                        // its text contents.
                        DownloadTextFileTask.CloudFileData res = (DownloadTextFileTask.CloudFileData) user_data;
                        Intent form = RemoteNotesEditor.getIntent(this, res.mFile, res.mContents);
                        showForm(form, REQUEST_NONE);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_VIEW_HTML:
                    try {
                        DownloadTextFileTask.CloudFileData res = (DownloadTextFileTask.CloudFileData) user_data;
                        getURLFromLink(res.mContents);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;

                case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL_WITH_LIN:
                    try {
                        String file_url = XmlPullParsing.getFileURL(result);
                        // Opens the mail composer with an empty first argument and the file URL.
                        Utils.sendMail(this, "", file_url);
                    } catch (Exception e) {
                        try {
                            showErrT(getString(R.string.error_title), e);
                        } catch (Exception ex) {
                            showErr(getString(R.string.error_title), ex);
                        }
                    }
                    break;
                case CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB:
                    try {
                        // The result lists the files available to paste; handleClipboardPaste lets
                        // the user choose among them.
                        handleClipboardPaste(result);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                case MENU_ITEM_SEL_FILE:
                    try {
                        // The file has been downloaded to a temporary file, which is returned to
                        // the calling app.
                        DownloadForSendTask.SavedCloudFileData res = (DownloadForSendTask.SavedCloudFileData) user_data;
                        getFileForAttach(res.mTempFile);
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses the comments response and opens the comments form with the file and its comments.
     */
    void showCommnets(CloudFileInfo selected, XmlPullParser result) {
        try {
            Intent intent = new Intent(this, FileCommnetsForm.class);
            CommentData[] commnets = XmlPullParsing.getFileCommnets(result);
            FileCommnetsForm.setCommentsData(intent, selected, commnets);
            startActivityForResult(intent, REQUEST_NONE);
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }

    /**
     * Opens the link found after "url=" up to the closing quote in the browser.
     *
     * @param data contents of the link file
     */
    void getURLFromLink(String data) {
        // Example: for the data url=abc/d"x, url_start becomes 0 + 4 = 4 and the quote is at 9, so
        // substring(4, 9) gives abc/d. A missing "url=" or a missing closing quote raises an
        // exception, which is shown as an error.
        try {
            String patern = "url=";
            int url_start = data.indexOf(patern);
            if (url_start == -1)
                throw new Exception("", null);
            url_start += patern.length();
            int url_end = data.indexOf('\"', url_start);
            Utils.showUrlInBrowser(this, data.substring(url_start, url_end));
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }

    /**
     * Starts downloading the file for the select action; the temporary copy arrives in
     * onTaskFinished under MENU_ITEM_SEL_FILE.
     */
    void getFileUrl(CloudFileInfo file) {
        try {
            new DownloadForSendTask(this, MENU_ITEM_SEL_FILE, file).execute();
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }

    /**
     * Returns a file URI for the downloaded copy as this screen's result and closes it, which
     * completes a get-content request.
     */
    void getFileForAttach(File file) {
        Uri resultUri = Uri.fromFile(file);
        Intent result = new Intent();
        result.setData(resultUri);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Codes 113 to 115 mark a folder-picker session, set through REQUEST_TAG and kept at every
     * level.
     */
    boolean isForFolderPicker() {
        return (mRequestType == 113) ||
                (mRequestType == 114) ||
                (mRequestType == 115);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.clouds_file_explorer_menu, menu);
        if (isForFolderPicker()) {
            menu.removeItem(R.id.select_file);
            menu.removeItem(R.id.upload_here);
            menu.removeItem(R.id.search_menu_option);
            menu.removeItem(R.id.upload_file);
            menu.removeItem(R.id.menu_filter);

        } else {
            if (hasFeature(R.string.HasUpload) && Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
                menu.removeItem(R.id.select_file);
                menu.removeItem(R.id.search_menu_option);
                menu.removeItem(R.id.upload_file);
                menu.removeItem(R.id.menu_filter);
                menu.removeItem(R.id.quick_action);
            } else {
                // Select is offered only while a file, not a folder, is selected.
                if (Intent.ACTION_GET_CONTENT.equals(this.getIntent().getAction()) && (mSelected != null) && (!mSelected.isDirectory())) {
                    menu.removeItem(R.id.upload_here);
                    menu.removeItem(R.id.search_menu_option);
                    menu.removeItem(R.id.upload_file);
                    menu.removeItem(R.id.menu_filter);
                    menu.removeItem(R.id.quick_action);
                } else {
                    menu.removeItem(R.id.select_file);
                    menu.removeItem(R.id.upload_here);
                    if (!hasFeature(R.string.HasUpload)) {
                        menu.removeItem(R.id.upload_file);
                    }
                }
            }
        }
        return true;
    }

    void showSearchForm() {
        Intent intent;
        // Both branches open the same search form with this folder as parent; only the
        // advanced-search flag depends on the server capability.
        if (mHasUserInfoSOLR) {
            intent = new Intent(this, SearchFilesExForm.class);
            intent.putExtra(FoundFilesForm.ADDVANCED_SEARCH, true);
            intent.putExtra(FoundFilesForm.PARENT_ID, mParentDirID);
        } else {
            intent = new Intent(this, SearchFilesExForm.class);
            intent.putExtra(FoundFilesForm.ADDVANCED_SEARCH, false);
            intent.putExtra(FoundFilesForm.PARENT_ID, mParentDirID);
        }
        showForm(intent, REQUEST_NONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the superclass handles are not processed again here; the item is reported as
        // handled in every case.
        if (!super.onOptionsItemSelected(item)) {
            int actionId = item.getItemId();
            if (actionId == R.id.upload_here) {
                doIntentUpload();
            } else if (actionId == R.id.select_file) {
                getFileUrl(mSelected);
            } else if (actionId == R.id.search_menu_option) {
                showSearchForm();
            } else if (actionId == R.id.upload_file) {
                // Read-only folders refuse uploads with a message before the picker opens.
                if (mIsReadOnly) {
                    Toast.makeText(this, R.string.CloudErr1, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, FilePickerForm.class);
                    startActivityForResult(i, REQ_FILE_UPLOAD);
                }
            } else if (actionId == R.id.menu_filter) {
                Intent i = new Intent(this, SortRemoteFilesForm.class);
                startActivityForResult(i, REQ_SORT_OPTION);
            }

        }
        return true;
    }

    @Override
    protected void showQuickAction(View v) {
        // The no-selection menu has a picker variant, matching the long-press menus.
        if (isForFolderPicker()) {
            mMenuHelper.showNoSelMenuForPicker(v);
        } else {
            mMenuHelper.showNoSelMenu(v);
        }
    }

    @Override
    public void showList(ListItem[] items) {
        // The adapter receives the folder ID and the thumbnail and comment listeners, so row views
        // can carry the tags those listeners read.
        mAdapter = new RemoteFilesListAdapter(this, items, doSkipColorFilter(),
                mParentDirID, mThumbNailListener, mThumbNailLongListener, mCommentsListner);
        mList = (ListView) findViewById(R.id.listView);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);
        mList.setOnItemSelectedListener(this);
        // An empty listing still installs the adapter and also shows a notice.
        if (items.length == 0) {
            Toast.makeText(this, getString(R.string.Noitemstodisplay),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the same thumbnail request URLs at screen width and at SMALL_THUM_SIZE, maps each to
     * its cache file in this folder's ImageManager, and deletes whichever exists. The results of
     * delete are not checked.
     */
    void removeImageCache(String file_id) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String big_url = ServerCalls.makeFileThumbReq(new SettingsStore(this),
                    file_id, metrics.widthPixels);
            String small_url = ServerCalls.makeFileThumbReq(new SettingsStore(this),
                    file_id, SMALL_THUM_SIZE);
            ImageManager imgMgr = new ImageManager(this, mParentDirID);
            File big = imgMgr.getFileForURL(big_url);
            File small = imgMgr.getFileForURL(small_url);
            if (small.exists()) {
                small.delete();
            }
            if (big.exists()) {
                big.delete();
            }
        } catch (Exception e1) {
            showErr(getString(R.string.error_title), e1);
        }
    }

    /**
     * file_id receives the view tag that the long-click listener passes in.
     */
    void confirmCacheDel(final String file_id) {
        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this);
        dlg_builder.setTitle(R.string.ClearCache);
        dlg_builder.setMessage(R.string.delcacheconfirm);
        dlg_builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs only on confirmation; cancel closes the dialog and keeps the cache.
                        removeImageCache(file_id);
                    }
                });
        dlg_builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        dlg_builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts trigger reloads only while the
        // screen is in the foreground.
        registerReceiver(broadcastReceiver, new IntentFilter("ta.smestorageg.utils.NetworkService"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    void handleClipboardPaste(XmlPullParser result) {
        try {
            final CloudFileInfo[] files = XmlPullParsing.getFilesList(result);
            // A null or empty list shows an error and opens no dialog.
            if ((files == null) || (files.length == 0)) {
                showErr(getString(R.string.Nofilestopaste), null);
            } else {
                CharSequence[] names = new CharSequence[files.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = files[i].getFileName();
                }
                // Holds the checked files in the order they were checked; unchecking removes the
                // matching entry.
                final ArrayList<CloudFileInfo> selectedItems = new ArrayList<CloudFileInfo>();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.SelectFilesToPaste);
                builder.setMultiChoiceItems(names, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    selectedItems.add(files[which]);
                                } else if (selectedItems.contains(files[which])) {
                                    selectedItems.remove(files[which]);
                                }
                            }
                        });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        ArrayList<String> file_ids = new ArrayList<String>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            CloudFileInfo file = selectedItems.get(i);
                            file_ids.add(file.getID());
                        }
                        String req;
                        try {
                            // Copies the chosen files into this folder; the PASTE_FROM_CB2 code
                            // makes onTaskFinished reload the listing without the cache.
                            req = ServerCalls.makeCopyFilesReq(getSettings(), file_ids, mParentDirID);
                            ServerCallTask st = new ServerCallTask(CloudsFileExplorer.this, CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB2, null, req);
                            st.execute();
                        } catch (Exception e) {
                            showErr(getString(R.string.error_title), e);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }
}

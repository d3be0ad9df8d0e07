/*
 * Lists cloud files that match a search, using the loading and display flow of CloudsFileExplorer.
 * getIntentData reads the search text and options from intent extras, and doDataLoad sends them
 * with the parent id extra to the server search and stores the returned files.
 */
package ta.smestorageg.forms;

import android.os.Bundle;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FileListData;

public class FoundFilesForm extends CloudsFileExplorer {

    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
    
    protected String getPageTitle() {
        return getString(R.string.SearchResults);
    }

    String mSearchTxt;
    String mOptions;
    /**
     * Intent extra keys for the caller that opens this form.
     */
    public final static String SEARCH_TXT = "SEARCH_TXT";
    public final static String ADDVANCED_SEARCH = "ADDVANCED_SEARCH";
    public final static String OPTIONS_TXT = "OPTIONS_TXT";
    public final static String PARENT_ID = "PARENT_ID";
    
    void getIntentData() {
        mSearchTxt = getIntent().getStringExtra(SEARCH_TXT);
        mOptions = getIntent().getStringExtra(OPTIONS_TXT);
    }
    
    void doDataLoad() throws Exception {
        FileListData result = ServerCalls.doSearchFilesEx(getSettings(), mSearchTxt, mOptions, getIntent().getStringExtra(PARENT_ID));
        
        // A null result leaves mFiles as it was, so no new files are stored.
        if (result != null)
            mFiles = result.mCloudFiles;
    }
}

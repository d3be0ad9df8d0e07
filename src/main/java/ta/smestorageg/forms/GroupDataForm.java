package ta.smestorageg.forms;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;

public class GroupDataForm extends CloudsFileExplorer {
    GroupFoldersData mGroupData;

    void getIntentData() {
        // Group state travels as a string array under GENERIC_DATA_TAG and is passed on to each
        // child form.
        mGroupData = new GroupFoldersData(getIntent().getStringArrayExtra(GENERIC_DATA_TAG));
        mParentDirID = getIntent().getStringExtra(DIR_ID_TAG);
    }

    void doDataLoad() throws Exception
    {
        mFiles = ServerCalls.getSharedByGroupEx(getSettings(), 
                                                mGroupData.mGroupID,
                                                mGroupData.mRootFolder,
                                                mGroupData.mCurFolder);
    }

    @Override
    protected String getPageTitle() {
        return mGroupData.mGroupTitle + "";
    }
    
    /**
     * Replaces the group 0 items with just Help (MENU_ITEM_HELP) when that feature is enabled.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeGroup(0);
        
        if (hasFeature(R.string.HasHelp))
            menu.add(0, MENU_ITEM_HELP, 0, getString(R.string.Help)).setIcon(R.drawable.ic_menu_help);
        
        return true;
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int pos, long id) {
        // Keep the previous selection before setSelected replaces it. A folder opens only when the
        // same item is tapped a second time.
        CloudFileInfo fi_selected = mSelected;
        
        view.setSelected(true);
        setSelected(pos);
        
        if (fi_selected != null &&
            fi_selected.getID().equals(mSelected.getID()))
        {
            if (mSelected.isDirectory())
            {
                // "0" means no root is set yet. The first folder opened becomes the root, and
                // deeper ones set the current folder. The child form gets a copy, so this form
                // keeps its own folders for the next folder opened from it.
                GroupFoldersData child_data = new GroupFoldersData(mGroupData.toDataArray());
                if (child_data.mRootFolder.equals("0"))
                {
                    child_data.mRootFolder = mSelected.getID();
                }else
                {
                    child_data.mCurFolder = mSelected.getID();
                }
                
                Intent intent = new Intent(this, GroupDataForm.class);
                // Forwards this form's request code to the child form, defaulting to REQUEST_NONE.
                int request_type = getIntent().getIntExtra(REQUEST_TAG, REQUEST_NONE);
                intent.putExtra(GENERIC_DATA_TAG, child_data.toDataArray());
                intent.putExtra(REQUEST_TAG, request_type);
                startActivityForResult(intent, request_type);
            }
        }
    }
}

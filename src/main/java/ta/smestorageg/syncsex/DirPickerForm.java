/*
 * An activity that reuses the local file browser, starting at the filesystem root, to let the user
 * pick a directory and hand it back to the caller. The caller may pass two menu titles as intent
 * extras; empty or missing ones fall back to string resources. Tapping an item opens a
 * quick-action menu. Choosing an action returns the selected folder or the folder being browsed as
 * a file Uri with RESULT_OK, then closes the activity.
 */
package ta.smestorageg.syncsex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.LocalFileBrowser;

public class DirPickerForm extends LocalFileBrowser
{
    public static final String 	TITLE_ONE_TAG 	= "TITLE_ONE_TAG";
    public static final String 	TITLE_TWO_TAG 	= "TITLE_TWO_TAG";
    
    String 				mTitle1;
    String 				mTitle2;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Either extra may be absent, giving null, or empty; both cases get the default titles
        // below.
        mTitle1 	= getIntent().getStringExtra(TITLE_ONE_TAG);
        mTitle2 	= getIntent().getStringExtra(TITLE_TWO_TAG);

        if( mTitle1 == null || mTitle1.length() == 0)
        	mTitle1 = getString(R.string.AddselectedtoSync);
        
        if( mTitle2 == null || mTitle2.length() == 0)
        	mTitle2 = getString(R.string.AddcurrenttoSync);
        
        // Any exception here is swallowed, so failing to enable the up button never stops the form
        // from opening.
        try { getSupportActionBar().setDisplayHomeAsUpEnabled(true); } catch(Exception ex) {}
    }

    @Override
    protected String getPageTitle()
    {
        return getString(R.string.SelectFolder);
    }

    /**
     * Action ids for the quick-action items; the click listener's switch maps each id back to the
     * path it returns.
     */
    static final int 	MENU_ITEM_ADD_FOLDER 	= 7;
    static final int 	MENU_ITEM_ADD_CURRENT 	= 8;

    @Override
    public String getRoot()
    {
        // The path of "/" is "/", so browsing begins at the filesystem root.
        return new File("/").getPath();
    }

    @Override
    protected void showQuickAction(View view)
    {
        if(view != null)
        {
            QuickAction list_menu = new QuickAction(this);
            
            // The add-folder item is offered only when the selection is an existing directory; the
            // add-current item is always offered.
            if(mSelected != null && mSelected.isDirectory())
                list_menu.addActionItem(makeItem(MENU_ITEM_ADD_FOLDER, mTitle1, R.drawable.ic_menu_add_folder_to_sync));
            list_menu.addActionItem(makeItem(MENU_ITEM_ADD_CURRENT, mTitle2, R.drawable.ic_menu_add_to_sync));

            list_menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
            {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId)
                {
                    Intent intent = new Intent();

                    switch(actionId)
                    {
                    case MENU_ITEM_ADD_FOLDER:
                        // mSelected was checked as a directory when the menu was built, so this
                        // returns that directory's path.
                        intent.setData(Uri.fromFile(mSelected));
                        break;
                    case MENU_ITEM_ADD_CURRENT:
                        intent.setData(Uri.fromFile(new File(mCurDir)));
                        break;
                    }
                    // The caller reads the chosen directory from the result intent's data Uri.
                    DirPickerForm.this.setResult(RESULT_OK, intent);
                    DirPickerForm.this.finish();
                }
            });
            list_menu.show(view);
        }
    }
}

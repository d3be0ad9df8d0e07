/*
 * Holds one row's data for the list adapters: label, icon as a resource ID or drawable, trailing
 * icon, optional details text and an attached object.
 */
package ta.smestorageg.forms.lists;

import android.graphics.drawable.Drawable;

public class ListItem {
     		
    public ListItem(String txt, int icon_id) {
    	mIconID = icon_id;
    	mTxt = txt;
    }
    public ListItem(String txt, Drawable icon) {
    	// -1 means no resource icon, so adapters show mIcon.
    	mIconID = -1;
    	mTxt = txt;
    	mIcon = icon;
    }
    public ListItem(String txt, Drawable icon, int icon_id) {
    	mIconID = icon_id;
    	mTxt = txt;
    	mIcon = icon;
    }
    public void setMoreIconID(int id_) {
    	mMoreIconID = id_;
    }
    
	public CharSequence   mTxt;
	public Drawable       mIcon;
	public int            mIconID;
	/**
	 * Starts at -1, which adapters treat as no trailing icon.
	 */
	public int            mMoreIconID = -1;
	public String         mDetails;
	public Object         mObject;
	public boolean        mHaveThumbnials;
	public boolean        mDetailsIsHTML;
}

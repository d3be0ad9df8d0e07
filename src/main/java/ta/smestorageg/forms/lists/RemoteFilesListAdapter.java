/*
 * Binds rows for cloud files, where each item's mObject holds a CloudFileInfo. A row with a
 * resource icon also asks ImageManager for a web thumbnail when the device is on Wi-Fi and the
 * file has an image extension, tagging the icon with the file ID for the tap listeners. The
 * trailing icon carries the row's object as its tag and calls the comments listener. Recycled rows
 * are stripped of listeners and tags first, since only some rows set them.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteFilesListAdapter extends BaseListAdapter {

	public RemoteFilesListAdapter(Context ctx, ListItem[] items, String parent_id, 
             View.OnClickListener thumbNailListener, View.OnLongClickListener thumbNailLongListener,
             View.OnClickListener commentsListener) {
		// The short form passes true for skip_filter, so the main icon is not tinted.
		this(ctx, items, true, parent_id,
             thumbNailListener, thumbNailLongListener,
             commentsListener);
	}
	
	public RemoteFilesListAdapter(Context ctx, ListItem[] items, boolean skip_filter, String parent_id, 
                                  View.OnClickListener thumbNailListener, View.OnLongClickListener thumbNailLongListener,
                                  View.OnClickListener commentsListener) {
		super(ctx, items, skip_filter, false);
		// Without a parent ID no ImageManager is made and getWebThumb does nothing.
		if (parent_id!=null)
			mImageManager = new ImageManager(mCtx, parent_id);
	    mThumbNailListener = thumbNailListener;
	    mThumbNailLongListener = thumbNailLongListener;
        mCommentsListener = commentsListener;
        
	}
	
    public View getView(int position, View convertView, ViewGroup parent) {
    	View         view;
		if (convertView==null) {
			view = mInflater.inflate(R.layout.list_item, parent, false);
		} else {
			view = convertView;
    		((ImageView)view.findViewById(R.id.icon)).setImageDrawable(null);
    		// The row before may have set taps and a tag on these views; this row sets its own.
    		for (int id : new int[] {R.id.icon, R.id.icon_more}) {
    			View v = view.findViewById(id);
    			v.setOnClickListener(null);
    			v.setOnLongClickListener(null);
    			// setOnClickListener(null) still leaves a view clickable, so the clickable flags
    			// are reset on their own here.
    			v.setClickable(false);
    			v.setLongClickable(false);
    			v.setTag(null);
    		}
		}
    	Drawable icon = mItems[position].mIcon;
    	
        // Only rows with a resource icon try a web thumbnail, and the cast requires mObject to be
        // a CloudFileInfo.
        if (mItems[position].mIconID!=-1) {
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
            
            if (!mSkipFilter) {
                LightingColorFilter      filer = BaseActivity.getColorFilter(mCtx);
                if (filer!=null)
                	((ImageView)view.findViewById(R.id.icon)).setColorFilter(filer);
            }
        	// The resource icon is set first and stays until ImageManager puts an image into the
        	// view; the returned flag is not used here.
        	getWebThumb((CloudFileInfo)mItems[position].mObject, (ImageView)view.findViewById(R.id.icon));
        } else
        	((ImageView)view.findViewById(R.id.icon)).setImageDrawable(icon);
        
        ((TextView)view.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);

        if (mItems[position].mMoreIconID!=-1) {
        	((ImageView)view.findViewById(R.id.icon_more)).setImageResource(mItems[position].mMoreIconID);
        	
        	// The tag lets the comments listener find this row's object from the clicked view.
        	view.findViewById(R.id.icon_more).setTag(mItems[position].mObject);
        	view.findViewById(R.id.icon_more).setOnClickListener(mCommentsListener);
        } else
        	((ImageView)view.findViewById(R.id.icon_more)).setImageDrawable(null);

        if (mItems[position].mDetails!=null && mItems[position].mDetails.length()>0) {
        	view.findViewById(R.id.secon_row).setVisibility(View.VISIBLE);
        	if (!mItems[position].mDetailsIsHTML)
        		((TextView)view.findViewById(R.id.secon_row)).setText(mItems[position].mDetails);
        	else
        		((TextView)view.findViewById(R.id.secon_row)).setText(Html.fromHtml(mItems[position].mDetails));
        
        } else 
        	view.findViewById(R.id.secon_row).setVisibility(View.GONE);
    	
        return view;
    }

	/**
	 * Returns true only when a thumbnail load was started. Example: an extension "JPG" is
	 * lowercased to "jpg", matches, and the view gets the file ID as its tag.
	 */
	boolean getWebThumb(CloudFileInfo file, ImageView img_view) {
		boolean        have_thumb = false;
		String         ext = file.getFileExt();
			
		// All four conditions must hold, so off Wi-Fi or with no extension the view keeps its
		// resource icon and no listeners.
		if (mImageManager!=null && Utils.isOnWiFi(mCtx) && ext!=null && ext.length()!=0) { 

            ext = ext.toLowerCase();

            if ("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext) || "jpeg".equals(ext)) {
				// The request is built from the stored settings, the file ID and the small
				// thumbnail size.
				String    url = ServerCalls.makeFileThumbReq(new SettingsStore(mCtx), file.getID(), CloudsFileExplorer.SMALL_THUM_SIZE);

				have_thumb = true;
			
				// The listeners read the file ID from this tag.
				img_view.setTag(file.getID());
				if (mThumbNailListener!=null)
					img_view.setOnClickListener(mThumbNailListener);
				if (mThumbNailLongListener!=null)
					img_view.setOnLongClickListener(mThumbNailLongListener);

				mImageManager.displayImage(url, img_view, file.getID());
	
            } else
                img_view.setTag(null);
		}
		
		return have_thumb;
	}

	/**
	 * Null when the adapter was made without a parent ID.
	 */
	ImageManager     mImageManager;
	View.OnClickListener  mThumbNailListener;
	View.OnLongClickListener  mThumbNailLongListener;
    View.OnClickListener  mCommentsListener;

}

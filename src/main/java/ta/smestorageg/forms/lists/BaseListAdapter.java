/*
 * Backs a list view with a fixed array of ListItem rows, inflating the list_item layout or reusing
 * a recycled row and filling its icon, label, trailing icon and optional second line. Items
 * flagged for thumbnails get a picture read from the file path in mObject: the EXIF thumbnail when
 * the file has one, otherwise the whole image decoded at reduced size. Two flags choose whether
 * the theme color filter from BaseActivity tints the main and the trailing icon.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

public class BaseListAdapter extends BaseAdapter {
	public BaseListAdapter(Context ctx, ListItem[] items) {
		// The short form passes true for both skip flags, so neither icon is tinted.
		this(ctx, items, true, true);
	}
	public BaseListAdapter(Context ctx, ListItem[] items, boolean skip_filter, boolean skip_more_color_filer) {
		mItems = items;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCtx = ctx;
		mSkipFilter = skip_filter;
		mSkipMoreFilter = skip_more_color_filer;
	}
    public int getCount() {
        return mItems.length;
    }

    public Object getItem(int position) {
        return mItems[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View         view;
    	if (convertView==null) {
            view = mInflater.inflate(R.layout.list_item, parent, false);
    	} else {
    		// A recycled row still shows the previous item's icon, so it is cleared before this
    		// row fills it.
    		view = convertView;
    		((ImageView)view.findViewById(R.id.icon)).setImageDrawable(null);
    	}
    	
        // Starts as the item's own drawable and is replaced by a thumbnail when one can be made.
        Drawable cur_icon = mItems[position].mIcon;

        if (mItems[position].mHaveThumbnials && mItems[position].mObject!=null) {
        	// mObject's string form is used as a file path; the file is read synchronously each
        	// time this row is bound.
        	cur_icon = getThumNail(mItems[position].mObject.toString());
        	
        	// Setting mIconID to -1 changes the shared item so the drawable branch below runs;
        	// without it the resource icon would cover the thumbnail.
        	if (cur_icon!=null)
        		mItems[position].mIconID = -1;
        }
        
        // An mIconID of -1 means no resource icon, so the drawable, possibly null, is shown
        // instead.
        if (mItems[position].mIconID!=-1) {
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
            
            // The tint is applied only when the flag allows it and BaseActivity returns a filter.
            if (!mSkipFilter) {
                LightingColorFilter      filer = BaseActivity.getColorFilter(mCtx);
                if (filer!=null)
                	((ImageView)view.findViewById(R.id.icon)).setColorFilter(filer);
            }
        } else {
	        if (cur_icon!=null)
	        	((ImageView)view.findViewById(R.id.icon)).setImageDrawable(cur_icon);
	        else
	        	((ImageView)view.findViewById(R.id.icon)).setImageDrawable(null);
        	
        }
        ((TextView)view.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);

        // An mMoreIconID of -1 clears the trailing icon, so a recycled row does not keep the
        // previous item's icon.
        if (mItems[position].mMoreIconID!=-1) {
        	((ImageView)view.findViewById(R.id.icon_more)).setImageResource(mItems[position].mMoreIconID);

            if (!mSkipMoreFilter) {
                LightingColorFilter      filer = BaseActivity.getColorFilter(mCtx);
                if (filer!=null)
                	((ImageView)view.findViewById(R.id.icon_more)).setColorFilter(filer);
            }
        } else
        	((ImageView)view.findViewById(R.id.icon_more)).setImageDrawable(null);
        
        // Null or empty details hide the second row with GONE so the row collapses to a single
        // line; HTML details go through Html.fromHtml.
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
	 * Returns null when the file has no usable image; any exception while reading or decoding is
	 * swallowed, so a bad file just shows no thumbnail.
	 */
	BitmapDrawable getThumNail(String file) {
		BitmapDrawable drawable = null;
		
		try {
			// extracts ThumbNailImage
			ExifInterface exif = new ExifInterface( file );
			if ( exif.hasThumbnail() ) {
				byte[] thumbImage = exif.getThumbnail();
				
				// decodeByteArray returns null for data it cannot decode, which leaves drawable
				// null.
				Bitmap  bmp = BitmapFactory.decodeByteArray(thumbImage, 0, thumbImage.length);
				if (bmp != null)
					drawable =   new BitmapDrawable(bmp);
			} else {
				final BitmapFactory.Options      bmpFactoryOptions = new BitmapFactory.Options();
				
				// With inJustDecodeBounds set, this first decode only fills outWidth and outHeight
				// and returns no bitmap.
				bmpFactoryOptions.inJustDecodeBounds = true;
				Bitmap bmp  = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	
				// roughly calculate the proper scale
				int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight / (float)48);
				// Example: a 1000x600 image gives heightRatio ceil(12.5)=13 and widthRatio
				// ceil(20.83)=21.
				int widthRatio  = (int)Math.ceil(bmpFactoryOptions.outWidth / (float)48);
	
				// The larger ratio is used so both sides shrink to about 48 pixels; images of
				// 48x48 or smaller keep the default sample size and decode at full size.
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio)
						bmpFactoryOptions.inSampleSize = heightRatio;
					else
						bmpFactoryOptions.inSampleSize = widthRatio;
				}
	
				// decode bitmap with inSampleSize set
				bmpFactoryOptions.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(file, bmpFactoryOptions);
				
				if (bmp != null)
					drawable =   new BitmapDrawable(bmp);
			}
		} catch (Exception e) {
			
		}
		
		return drawable;
	}
	
    protected Context         mCtx;
    /**
     * The caller's array itself, so changes such as the mIconID reset above are seen by whoever
     * else holds it.
     */
    protected ListItem[]      mItems;
	protected LayoutInflater  mInflater;
	protected boolean         mSkipFilter;
	protected boolean         mSkipMoreFilter;
}

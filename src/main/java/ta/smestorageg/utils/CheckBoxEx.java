/*
 * Checkbox whose button image switches between two drawables, both tinted with the color filter
 * from BaseActivity, each time its checked state is set. Each constructor stores the filter and
 * then re-applies the current state, so the tinted image is drawn from the start. The two
 * drawables are loaded and filtered once per instance and reused after that.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

public class CheckBoxEx extends CheckBox {

	Drawable mChecked;
	Drawable mUnchecked;
	LightingColorFilter mFiler = null;

	public CheckBoxEx(Context context) {
		super(context);
		mFiler = BaseActivity.getColorFilter(context);
		// Without this call the box would keep the default button image until the state was next
		// changed.
		setChecked(isChecked());
	}
	
	public CheckBoxEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The super constructor may call setChecked before mFiler is assigned. This check skips
		// tinting then, and the constructor's later setChecked(isChecked()) applies it.
		if (mFiler != null){

			// Drawables are loaded lazily and kept in fields, so the resources are read and the
			// filter is applied only on the first tinted call.
			if (mChecked == null){
				mChecked = getContext().getResources().getDrawable(R.drawable.logincheck_on);
				mChecked.setColorFilter(mFiler);
			}

			if (mUnchecked == null){
				mUnchecked = getContext().getResources().getDrawable(R.drawable.logincheck_off);
				mUnchecked.setColorFilter(mFiler);
			}

			if (isChecked()){
				setButtonDrawable( mChecked);
			}
			else{
				setButtonDrawable( mUnchecked);
			}
		}
	}
}

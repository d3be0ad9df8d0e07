package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

/**
 * Radio button whose check images are tinted with the activity colour filter when one exists.
 */
public class RadioButtonEx extends RadioButton {
	Drawable mChecked;
	Drawable mUnchecked;
	
	LightingColorFilter mFiler = null;
	
	public RadioButtonEx(Context context) {
		super(context);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	public RadioButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	public RadioButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFiler = BaseActivity.getColorFilter(context);
		setChecked(isChecked());
	}

	@Override
	public void setChecked(boolean isChecked) {
		super.setChecked(isChecked);
		
		// With no filter, the default button image is kept. Calls made from the superclass
		// constructor run before mFiler is assigned, so they change nothing; each constructor
		// calls it again once mFiler is set.
		if (mFiler != null) {
			// Both drawables are loaded and tinted once, then reused on every toggle.
			if (mChecked == null) {
				mChecked = getContext().getResources().getDrawable(R.drawable.logincheck_on);
				mChecked.setColorFilter(mFiler);
			}
			
			if (mUnchecked == null) {
				mUnchecked = getContext().getResources().getDrawable(R.drawable.logincheck_off);
				mUnchecked.setColorFilter(mFiler);
			}
			
			if (isChecked()) {
				setButtonDrawable(mChecked);
			}
			else {
				setButtonDrawable(mUnchecked);
			}
		}
	}

}

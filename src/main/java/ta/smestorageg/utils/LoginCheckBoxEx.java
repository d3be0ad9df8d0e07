package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ta.smestorageg.R;
import ta.smestorageg.forms.LoginForm;

public class LoginCheckBoxEx extends CheckBox {

	LightingColorFilter mFiler = null;
	Drawable mChecked;
	Drawable mUnchecked;

	public LoginCheckBoxEx(Context context) {
		super(context);
		mFiler = LoginForm.getLoginColorFilter(context);
		this.setChecked(this.isChecked());
	}
	
	public LoginCheckBoxEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFiler = LoginForm.getLoginColorFilter(context);
		this.setChecked(this.isChecked());
	}
	
	public LoginCheckBoxEx(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mFiler = LoginForm.getLoginColorFilter(context);
		this.setChecked(this.isChecked());
	}
	
	/**
	 * The CheckBox constructor can call setChecked before mFiler is assigned, so the null check
	 * skips drawable setup then. Each constructor calls setChecked again afterwards, with the state
	 * that the attributes gave, to apply the tinted drawables. The drawables are loaded and tinted once, then reused.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		if(mFiler!=null)
		{
			if (mChecked==null)
			{
				mChecked = this.getContext().getResources().getDrawable(R.drawable.logincheck_on);
				mChecked.setColorFilter(mFiler);
			}
			if (mUnchecked==null)
			{
				mUnchecked = this.getContext().getResources().getDrawable(R.drawable.logincheck_off);
				mUnchecked.setColorFilter(mFiler);
			}
			if(this.isChecked())
			{
				this.setButtonDrawable(mChecked);
			}
			else
			{
				this.setButtonDrawable(mUnchecked);
			}
		}
	}
}

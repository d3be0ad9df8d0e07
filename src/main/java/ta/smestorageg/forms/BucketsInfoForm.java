/*
 * Shows one row per bucket from a serialized list passed in the launching intent, each row with a
 * "used" check box and a "default" radio button, and hands the edited list back as the activity
 * result. onCreate deserializes the list with BucketsInfo.fromListOne and inflates the rows
 * through makeRow. onClick routes radio clicks to setRadioButtons, Select All to selectAll and
 * Next to setSelectedBuckets. setSelectedBuckets rebuilds a BucketsInfo from the row views in
 * getBucketsInfo and returns it serialized under the same extra key. After the rows are built, the
 * views alone hold the edited state.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import ta.smestorageg.R;
import ta.smestorageg.xml.dataobjects.BucketInfo;
import ta.smestorageg.xml.dataobjects.BucketsInfo;

public class BucketsInfoForm 
extends BaseActivity
{
	Button mNextBtn;
	Button mAllBtn;
	BucketsInfo mBucketsInfo;

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			this.setTitleString(getString(R.string.Buckets));
			
			// deserialize
			mBucketsInfo = BucketsInfo.fromListOne(getIntent().getStringExtra(AddProviderWizardTwo.BUCKETS_LIST_TAG));
			
			LinearLayout buckets_container = (LinearLayout)findViewById(R.id.bucketsContainer);
			for(int i = 0; i < mBucketsInfo.mBuckets.length; i++)
				buckets_container.addView(makeRow(mBucketsInfo.mBuckets[i]));
			
			mAllBtn = (Button)findViewById(R.id.select_all);
			mAllBtn.setOnClickListener(this);
			mNextBtn = (Button)findViewById(R.id.btn_next);
			mNextBtn.setOnClickListener(this);
			
			// select the first row
			((RadioButton)findViewById(R.id.buckectRadio)).performClick();
			
			this.setViewBg(mNextBtn);
			this.setViewBg(mAllBtn);
		}
		catch(final Exception ex)
		{
			// Any setup failure shows the error and ends the form; the return skips the action bar
			// step.
			showErr(getString(R.string.error_title), ex);
			finish();
			return;
		}
		
		// show back sign
		try
		{
			// Kept in its own try so that a missing action bar does not abort an otherwise built
			// form.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(final Exception ex) { }
	}
	@Override
	public int getLayoutXML()
	{
		return R.layout.buckets_info_form;
	}
	//
	// UI
	//
	LinearLayout makeRow(BucketInfo info)
	{
		// Inflated without a parent; onCreate adds the row to the container.
		LinearLayout cur_row = (LinearLayout)getLayoutInflater().inflate(R.layout.bucket_row, null);

		// set controls
		CheckBox cb = (CheckBox)cur_row.findViewById(R.id.buckectCheck);
		RadioButton rb = (RadioButton)cur_row.findViewById(R.id.buckectRadio);
		TextView tv = (TextView)cur_row.findViewById(R.id.buckectName);

		// bind ctrls to data
		tv.setText(info.mName);
		// Only the exact string "y" checks the box; any other value, null included, leaves it
		// unchecked.
		cb.setChecked("y".equals(info.mUsed));
		cb.setTag(info);
		rb.setTag(info);
		// sign up for events (for radio button)
		rb.setOnClickListener(this);
		
		return cur_row;
	}
	//
	//	on click handler
	//
	public void onClick(final View view)
	{
		// Every row's radio button lands here; the two buttons are matched by identity.
		if(view instanceof RadioButton) setRadioButtons((RadioButton)view);	
		else if(view == mNextBtn) setSelectedBuckets();
		else if(view == mAllBtn) selectAll();
	}
	/**
	 * Each row is inflated on its own, so the radio buttons share no group and exclusivity is kept
	 * here by hand. The clicked button checks itself; every other row's button is cleared, and the
	 * chosen bucket is forced to "used".
	 */
	void setRadioButtons(final RadioButton rb)
	{
		LinearLayout buckets_container = (LinearLayout)findViewById(R.id. bucketsContainer);
		int children_count = buckets_container.getChildCount();
		for(int i=0; i < children_count; i++)
		{
			View cur_view = buckets_container.getChildAt(i);
			if(cur_view instanceof LinearLayout == false) continue;
			
			LinearLayout cur_row = (LinearLayout)cur_view;
			cur_view = cur_row.findViewById(R.id.buckectRadio);
		
			if(cur_view instanceof RadioButton == false) continue;
			
			if(cur_view != rb)
				((RadioButton)cur_view).setChecked(false);
			else
			{
				// turn the corrosponding checkbox on
				((CheckBox)cur_row.findViewById(R.id.buckectCheck)).setChecked(true);
			}
		}
	}
	//
	//	get bucket info
	//
	BucketsInfo getBucketsInfo()
	{
		// Reads the rows in display order. If several radios were checked the last wins; if none,
		// mDefaultBucketName keeps its initial value. Example: rows A (checked, radio on) and B
		// (unchecked) give [A "y", B "n"] with default "A".
		BucketsInfo res = new BucketsInfo();
		Vector< BucketInfo > tmp_buckets = new Vector< BucketInfo >();

		LinearLayout buckets_container = (LinearLayout)findViewById(R.id.bucketsContainer);
		int children_count = buckets_container.getChildCount();
		for(int i=0; i < children_count; i++)
		{
			View cur_view = buckets_container.getChildAt(i);
			if(cur_view instanceof LinearLayout == false) continue;
			
			LinearLayout cur_row = (LinearLayout)cur_view;
			BucketInfo cur_bucket = new BucketInfo();

			// bucket name
			cur_bucket.mName = ((TextView)cur_row.findViewById(R.id.buckectName)).getText().toString();
			// bucket used ?
			if(((CheckBox)cur_row.findViewById(R.id.buckectCheck)).isChecked())
				cur_bucket.mUsed = "y";
			else cur_bucket.mUsed = "n";
			
			// default ?
			if(((RadioButton)cur_row.findViewById(R.id.buckectRadio)).isChecked())
				res.mDefaultBucketName = cur_bucket.mName;
					
			tmp_buckets.add(cur_bucket);
		}
		res.mBuckets = new BucketInfo[tmp_buckets.size()];
		for(int i=0; i < res.mBuckets.length; i++)
			res.mBuckets[i] = tmp_buckets.get(i);

		return res;
	}
	//
	// Actions
	//
	void setSelectedBuckets()
	{
		try
		{
			// A failure here shows an error and keeps the form open for another try.
			BucketsInfo to_send = getBucketsInfo();
		
			// set the response and return
			Intent data = new Intent();
			data.putExtra(AddProviderWizardTwo.BUCKETS_LIST_TAG, to_send.toListOne());
			// The caller reads the list back under BUCKETS_LIST_TAG.
			setResult(RESULT_OK, data);
			finish();
		}
		catch(final Exception ex) { showErr(getString(R.string.error_title), ex);  }
	}
	/**
	 * Only checks boxes; the default choice stays as it was.
	 */
	void selectAll()
	{
		LinearLayout buckets_container = (LinearLayout)findViewById(R.id. bucketsContainer);
		int children_count = buckets_container.getChildCount();
		for(int i=0; i < children_count; i++)
		{
			View cur_view = buckets_container.getChildAt(i);
			if(cur_view instanceof LinearLayout == false) continue;
			
			LinearLayout cur_row = (LinearLayout)cur_view;
			cur_view = cur_row.findViewById(R.id.buckectCheck);
		
			if(cur_view instanceof CheckBox == false) continue;
			((CheckBox)cur_view).setChecked(true);
		}
	}
}

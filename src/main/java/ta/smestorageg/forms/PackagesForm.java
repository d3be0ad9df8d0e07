/*
 * Lets the user pick a registration package and then registers with it. The spinner is filled from
 * mRegFormData.mPackagesData, and the first package whose name contains a fixed phrase is
 * preselected. Choosing a package shows its description as plain text and its price. The register
 * button runs ServerCalls.doRegister on a background thread with mRegData, which carries the
 * chosen package ID. Success ends the form with RESULT_OK through mHandler, and a failure is
 * stored in the static mErr and shown.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.PackagesData;

public class PackagesForm extends BaseActivity {

	Button mRegBtn;
	Spinner mPackgesCB;
	TextView mDescrFld;
	TextView mPriceFld;
	
	ArrayAdapter<PackagesData> mProvidersAdapter;
	
	/**
	 * Static, so it holds the last registration failure past this instance. onCreate resets it to
	 * null.
	 */
	public static Exception mErr;
	
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		mErr = null;
		
		setTitleString( getString(R.string.app_name) + getString(R.string.Registration) );
		
		mRegBtn = (Button) findViewById(R.id.regBtn);
		mPackgesCB = (Spinner) findViewById(R.id.packgesCB);
		mDescrFld = (TextView) findViewById(R.id.packges_descr);
		mPriceFld = (TextView) findViewById(R.id.packges_price);
			
		mRegBtn.setOnClickListener(this);
		
		int i;

		mProvidersAdapter = new ArrayAdapter<PackagesData>(this, android.R.layout.simple_spinner_item);
		
		mProvidersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		
		for(i=0; i<mRegFormData.mPackagesData.length; i++) {
			mProvidersAdapter.add(mRegFormData.mPackagesData[i]);
		}
		
		mPackgesCB.setAdapter(mProvidersAdapter);
		
		// preselect the free package if it is offered
		for(i=0; i<mRegFormData.mPackagesData.length; i++) {
			// Only the first match is selected. If no name matches, the spinner keeps its default
			// position.
			if(mRegFormData.mPackagesData[i].getName().contains("Free cloud. Any 2 cloud")) {
				mPackgesCB.setSelection(i);
				break;
			}
		}
		
		mPackgesCB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Html.fromHtml parses the description's markup, and toString drops the styling,
				// so the field shows plain text.
				Spanned descr = Html.fromHtml( ((PackagesData)mPackgesCB.getSelectedItem()).getDescrition() );
				mDescrFld.setText(descr.toString());
				mPriceFld.setText( ((PackagesData)mPackgesCB.getSelectedItem()).getPrice() );
			}
			
			
			public void onNothingSelected(AdapterView<?> parent) {
				mDescrFld.setText("");
				mPriceFld.setText("");

			}
		});
		
		setViewBg(mRegBtn);
		
		try {
			// Errors from the action bar are ignored, and the form works without the up button.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception _err) {}
		
	}
	

	public int getLayoutXML() {return R.layout.packages_form;}

	public void onClick(View view) {
		if(view == mRegBtn) {
			doRegister();
		}
	}

	public void onResume() {
		super.onResume();
	}

	
	
	public void doRegister() {
		showWait();
		// The network call runs off the UI thread, with the wait indicator shown first.
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// If reading the package ID fails, the error is recorded but registration is
					// still attempted.
					mRegData.mPackageID = ((PackagesData) mPackgesCB.getSelectedItem()).getID();
				} catch (Exception _err){
					mErr = _err;
				}

				
				try {

					ServerCalls.doRegister(getSettings(), mRegData);
					
					// setResult and finish are posted to mHandler rather than called from the
					// worker thread.
					mHandler.post(new Runnable() {
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					} );
					
					
				} catch (Exception err) {
					mErr = err;
					
					// On failure the form stays open, so the user can press the register button
					// again.
					showErrT(getString(R.string.error_title), err);
				}			
				
				
			}
		}).start();
		
		
	}

}

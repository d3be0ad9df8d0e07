/*
 * Logging settings screen: a spinner with six levels whose selected position is stored as the log
 * level in SettingsStore. Save writes the level and closes the screen, and Clear deletes the logs
 * and shows a toast. Send zips and sends the logs on a worker thread behind a wait indicator, then
 * closes the screen on the UI thread.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import ta.smestorageg.R;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.SettingsStore;

public class LogsForm extends BaseActivity {
	 Button mSaveBtn;
	 Button mSendBtn;
	 Button mClearBtn;
	 Spinner mLogLevelFld;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mSaveBtn.setOnClickListener(this);
		mSendBtn = (Button) findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(this);
		mClearBtn = (Button) findViewById(R.id.clearLogs);
		mClearBtn.setOnClickListener(this);
		mLogLevelFld = (Spinner) findViewById(R.id.logLevelSP);
		// The entries run from least to most verbose, and the stored log level is simply the
		// spinner position 0 to 5, so reordering or inserting entries changes what stored values
		// mean.
		ArrayAdapter<String> filterOnAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item);
		filterOnAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterOnAdapter.add(this.getString(R.string.onlylogerrors));
		filterOnAdapter.add(this.getString(R.string.logerrorsandwarnings));
		filterOnAdapter.add(this.getString(R.string.logimportantinfo));
		filterOnAdapter.add(this.getString(R.string.logdetails));
		filterOnAdapter.add(this.getString(R.string.logmoredetails));
		filterOnAdapter.add(this.getString(R.string.logeverything));
		mLogLevelFld.setAdapter(filterOnAdapter);		
		mLogLevelFld.setSelection( new SettingsStore(this).getLogLevel() );			
		setViewBg(mSendBtn);
		setViewBg(mSaveBtn);	
		setViewBg(mClearBtn);		
	}

	@Override
	public int getLayoutXML() {	
		return R.layout.logging_form;
	}
	
	@Override
	public void onClick(View view) {
		if(view == mSaveBtn) {
			new SettingsStore(this).setLogLevel( mLogLevelFld.getSelectedItemPosition() );
			finish();
		} else if(view == mClearBtn) {
           // Failures while clearing are ignored, and the toast is shown either way.
           try {
        	   SMELogger.clearLogs(this);		
           } catch (Exception e) {}
           Toast.makeText(this,R.string.Logscleared, Toast.LENGTH_SHORT).show();
		} else if(view == mSendBtn) {
           showWait();
           new Thread(new Runnable() {
			@Override
			public void run() {
				// Errors from zipAndSend are swallowed, so the wait indicator is always closed and
				// the screen always finished through mHandler.
				try {
					SMELogger.zipAndSend(LogsForm.this);
				} catch (Exception e) {}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					   closeWaitDirect();
					   finish();
					}});
		     }}).start();
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so this screen shows an empty options menu.
		return true;
	}			
}

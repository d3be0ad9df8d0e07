/*
 * Collects a search phrase and a match mode, then opens the results screen with them. The spinner
 * gets six match modes, plus two content modes when the starting intent asks for advanced search.
 * The chosen position picks one letter from a fixed code string, and that letter is sent as the
 * search option. The advanced flag and parent folder ID are passed through unchanged from this
 * screen's own intent.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ta.smestorageg.R;

public class SearchFilesExForm extends BaseActivity {
	Button mSearchBtn;
	EditText mSearchFld;

	Spinner mTypeOptions;

	@Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	mSearchBtn = (Button)findViewById(R.id.searchBtn);
    	mSearchBtn.setOnClickListener(this);
    	mSearchFld = (EditText)findViewById(R.id.searchFld);
    	mTypeOptions = (Spinner)findViewById(R.id.typeOptions);
    	ArrayAdapter<String> filterOnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		filterOnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		filterOnAdapter.add(getString(R.string.Filenameexactphrase));
		filterOnAdapter.add(getString(R.string.Filenamestartswith));
		filterOnAdapter.add(getString(R.string.Filenameendswith));
		filterOnAdapter.add(getString(R.string.Filenameallwords));
		filterOnAdapter.add(getString(R.string.Filenameanyword));
		filterOnAdapter.add(getString(R.string.Byfileextension));

		if(getIntent().getBooleanExtra(FoundFilesForm.ADDVANCED_SEARCH, false)) {
			// Added only in advanced mode, these entries take positions 6 and 7, which match the
			// last two letters of the code string.
			filterOnAdapter.add("In file name and content");
			filterOnAdapter.add("In content");
		}

		mTypeOptions.setAdapter(filterOnAdapter);

		setViewBg(mSearchBtn);

		try {
      		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	catch(Exception e) {}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so this screen's options menu has no entries.
		return true;
	}

	@Override
	public int getLayoutXML() {
		return R.layout.search_form_ex;
	}

	@Override
	public void onClick(View v) {
		if(v == mSearchBtn)
			doSearch();
	}

	void doSearch() {
		// one option code per spinner entry, in the same order
		String options = "esdaoxnc";

		String search_txt = mSearchFld.getText().toString();

		do {
			// Empty text is rejected before any intent is built.
			if(search_txt == null || search_txt.length() == 0) {
				showErr(getString(R.string.Pleaseprovidevalidinput), null);
				break;
			}

			int option_selected = mTypeOptions.getSelectedItemPosition();

			// The position is -1 when nothing is selected, and the upper bound guards charAt. With
			// eight letters, positions 0 to 7 are valid; e.g. position 0 sends "e".
			if(option_selected < 0 || option_selected >= options.length()) {
				showErr(getString(R.string.Pleaseprovidevalidinput), null);
				break;
			}

			Intent intent = new Intent(this, FoundFilesForm.class);
			intent.putExtra(FoundFilesForm.SEARCH_TXT, search_txt);
			intent.putExtra(FoundFilesForm.OPTIONS_TXT, "" + options.charAt(option_selected));
			intent.putExtra(FoundFilesForm.ADDVANCED_SEARCH, 
					getIntent().getBooleanExtra(FoundFilesForm.ADDVANCED_SEARCH, false));
			intent.putExtra(FoundFilesForm.PARENT_ID,
					getIntent().getStringExtra(FoundFilesForm.PARENT_ID));

			// This form is not finished, so it stays below the results screen.
			startActivityForResult(intent, REQUEST_NONE);
		}
		while(false);
	}
}

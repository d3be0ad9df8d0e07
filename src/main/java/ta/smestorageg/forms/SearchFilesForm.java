/*
 * Takes a search phrase and a set of match options from a form and opens FoundFilesForm with them.
 * onCreate binds the views and makes this activity the button's click listener. A click runs
 * doSearch, which checks the input, encodes the ticked boxes as a string of letters and starts the
 * results screen.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ta.smestorageg.R;

public class SearchFilesForm extends BaseActivity
{
  Button mSearchBtn;
  EditText mSearchFld;
  CheckBox mSearchByNameBox;
  CheckBox mSerachInDesrcBox;
  CheckBox mSearchInTagsBox;
  CheckBox mSerachByExtBox;
  CheckBox mSearchByAnyData;
  
  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    mSearchBtn = (Button)findViewById(R.id.searchBtn);
    mSearchBtn.setOnClickListener(this);
    mSearchFld = (EditText)findViewById(R.id.searchFld);
    mSearchByNameBox = (CheckBox)findViewById(R.id.SearchByNameBox);
    mSerachInDesrcBox = (CheckBox)findViewById(R.id.SerachInDesrcBox);
    mSearchInTagsBox = (CheckBox)findViewById(R.id.SearchInTagsBox);
    mSerachByExtBox = (CheckBox)findViewById(R.id.SerachByExtBox);
    mSearchByAnyData = (CheckBox)findViewById(R.id.SearchByAnyData);
    setViewBg(mSearchBtn);
    try
    {
      // Any failure while enabling the up arrow is swallowed, so the form still opens.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    catch(Exception e)
    {
      
    }    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning true without adding items keeps this screen's options menu empty.
    return(true);
  }
  
  
  @Override
  public int getLayoutXML()
  {
    return(R.layout.search_form);
  }
  
  @Override
  public void onClick(View view)
  {
    if(view == mSearchBtn)
      doSearch();    
  }
  
  void doSearch()
  {
    // Each ticked box adds one letter in the fixed order n, d, p, a; for example, name and
    // extension ticked gives "np".
    String options_txt = "";
    
    String search_txt = mSearchFld.getText().toString();
    // An empty field stops the search before any option is read.
    if (search_txt == null || search_txt.length() == 0)
      {
        showErr(getString(R.string.Pleaseprovidevalidinput), null);
        return;
      }
    
    if(mSearchByNameBox.isChecked())
      options_txt += "n";    
    if(mSerachInDesrcBox.isChecked())
      options_txt += "d";
    if(mSerachByExtBox.isChecked())
      options_txt += "p";
    if(mSearchByAnyData.isChecked())
      options_txt += "a";
    
    // At least one letter is required, so a search with no box ticked shows the same error as
    // empty text.
    if (options_txt.length() == 0)
    {
      showErr(getString(R.string.Pleaseprovidevalidinput), null);
      return;
    }
    
    if(options_txt.length() == 0)
      showErr(getString(R.string.Pleaseprovidevalidinput), null);
    else
    {
      Intent intent = new Intent(this, FoundFilesForm.class);
      intent.putExtra(FoundFilesForm.SEARCH_TXT, search_txt);
      intent.putExtra(FoundFilesForm.OPTIONS_TXT, options_txt);
      // Passes on the caller's GENERIC_DATA_TAG flag, or false when the caller set none, so the
      // results screen runs in the same mode.
      intent.putExtra(GENERIC_DATA_TAG, getIntent().getBooleanExtra(GENERIC_DATA_TAG, false));
      startActivityForResult(intent, REQUEST_NONE);
    }
  }
  

}

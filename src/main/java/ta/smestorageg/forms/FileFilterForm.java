/*
 * Edits the server-side file filter. onCreate fills the target, type and letter spinners, wires
 * the buttons, then loads the current filter on a worker thread. setCurrentFilter, posted through
 * mHandler, then shows that filter. The type spinner controls which input is visible: the letters
 * spinner, the string field, or the range pane. Set runs validateNewFilter, which stores a new
 * FilesFilterData in mFilter, then doSetFilter sends it on a worker thread; Remove sends a removal
 * instead. After either succeeds the screen updates its state text and finishes. Codes used:
 * target "f" for files and "b" otherwise; type "a" letter, "s" string, "n" range with data
 * "min,max".
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FilesFilterData;

public class FileFilterForm extends BaseActivity{

	Spinner mFilterOnCB;
	Spinner mTypeFilterCB;
	LinearLayout mRangePane; 
	Spinner mLettersCB;
	EditText mMinRange, mMaxRange;
	EditText mString;
	Button mSetFilterBtn, mIncrBtn, mDecrBtn, mRemFilterBtn;
	TextView mStateFld;
	
	/**
	 * Width of one range page, used by the Range default and by the increment and decrement
	 * buttons.
	 */
	int step= 200;

	/**
	 * Written by the loader thread and by validateNewFilter. doSetFilter sends this object.
	 */
	FilesFilterData mFilter;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitleString("Files Filters");
        mFilterOnCB= (Spinner)findViewById(R.id.filterOnCB);
        mTypeFilterCB= (Spinner)findViewById(R.id.typeOfFilterCB);
        mLettersCB= (Spinner)findViewById(R.id.lettersCB);
        mMinRange= (EditText)findViewById(R.id.startRange);
        mMaxRange= (EditText)findViewById(R.id.endRange);
        mString= (EditText)findViewById(R.id.stringEdit);
        mRangePane= (LinearLayout)findViewById(R.id.rangePane);
        mSetFilterBtn= (Button)findViewById(R.id.setFilterBtn);
        mIncrBtn= (Button)findViewById(R.id.incrBtn);
        mDecrBtn= (Button)findViewById(R.id.decrBtn);
        mRemFilterBtn= (Button)findViewById(R.id.remFilterBtn);
        mStateFld= (TextView)findViewById(R.id.filterState);
        mStateFld.setText("");

        ArrayAdapter<String> filterOnAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        filterOnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterOnAdapter.add("Files");
        filterOnAdapter.add("Folders");
        mFilterOnCB.setAdapter(filterOnAdapter);

        ArrayAdapter<String> filterTypeAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        filterTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterTypeAdapter.add("Alpha Index");
        filterTypeAdapter.add("String in name or tag");
        filterTypeAdapter.add("Range");
        mTypeFilterCB.setAdapter(filterTypeAdapter);
        mTypeFilterCB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	      // Positions follow the order the types were added: 0 Alpha Index, 1 String, 2
        	      // Range.
        	      switch(position){
        	      case 0:
        	    	  mRangePane.setVisibility(View.GONE);
            		  mString.setVisibility(View.GONE);
            		  mLettersCB.setVisibility(View.VISIBLE);
            		  break;
        	      case 1:
        	    	  mRangePane.setVisibility(View.GONE);
            		  mLettersCB.setVisibility(View.GONE);
            		  mString.setVisibility(View.VISIBLE);
            		  break;
        	      case 2:
        	    	  mLettersCB.setVisibility(View.GONE);
            		  mString.setVisibility(View.GONE);
            		  mRangePane.setVisibility(View.VISIBLE);
            		  // Choosing Range resets the fields to 1..step, unless they show the loaded range.
            		  if(mFilter == null || !"n".equals(mFilter.mType)){
            			  mMinRange.setText("1");
            			  mMaxRange.setText("" + step);
            		  }
            		  break;
        	      }
        	 }
        	 public void onNothingSelected(AdapterView<?> parent) {
        	 }
        	});

        ArrayAdapter<String> lettersAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        lettersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The first entry is "_", followed by A to Z, giving 27 entries. setCurrentFilter matches
        // a loaded letter against these strings.
        lettersAdapter.add("_");
        for(int i= 'A'; i <= 'Z'; i++)
    		lettersAdapter.add("" + (char)i);
        mLettersCB.setAdapter(lettersAdapter);

        // Starts on Alpha Index, so the letters spinner is the visible input.
        mTypeFilterCB.setSelection(0);

        mSetFilterBtn.setOnClickListener(this);
        mIncrBtn.setOnClickListener(this);
        mDecrBtn.setOnClickListener(this);
        mRemFilterBtn.setOnClickListener(this);
        setViewBg(mSetFilterBtn);
        setViewBg(mIncrBtn);
        setViewBg(mDecrBtn);
        setViewBg(mRemFilterBtn);

        // Runs after every spinner has its adapter, because setCurrentFilter selects positions in
        // them.
        doServerDataLoad();
        
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception ex){}
        
	}
    
    @Override
    public int getLayoutXML(){
    	return R.layout.files_filter_form;
    }
	
	@Override
	public void onClick(View view){
		if(view == mSetFilterBtn){
			// The filter is sent only when validation produced a new mFilter. Otherwise an error
			// has already been shown.
			if(validateNewFilter()){
				doSetFilter(true);
			}
		}else if(view == mDecrBtn){
			decrRange();
		}else if(view == mIncrBtn){
			incrRange();
		}else if(view == mRemFilterBtn){
			doSetFilter(false);
		}
	}
	    
	void decrRange(){
		try{
			// Moves the range down one step, clamping min at 1, with max always min+step. For
			// example, min 350 becomes 150 with max 350, and min 150 becomes 1 with max 201.
			// Non-numeric text is ignored.
			int cur= Integer.parseInt(mMinRange.getText().toString());
			if(cur <= step)
				cur= 1;
			else
				cur-= step;
			mMinRange.setText("" + cur);
			mMaxRange.setText("" + (step+cur));
		}catch(Exception ex){
		}
	}
	    
	void incrRange(){
		try{
			// Moves the range up one step. For example, min 1 becomes 201 with max 401.
			// Non-numeric min text leaves both fields unchanged.
			int cur= Integer.parseInt(mMinRange.getText().toString());			
			mMinRange.setText("" + (step+cur));
			mMaxRange.setText("" + (step+cur+step));
		}catch(Exception ex){
		}
	}
	    
    void doServerDataLoad(){
    	showWait();
    	new Thread( new Runnable(){
    		@Override
    		public void run(){
    			try{
    				// mFilter is set on the worker thread, but the views are updated only through
    				// mHandler.
    				mFilter= ServerCalls.getCurrentFilesFilter(getSettings());
    				mHandler.post(new Runnable(){
    					public void run(){
    						setCurrentFilter();
    						closeWaitDirect();
    					}
    				});
    			}catch(Exception ex){
    		        showErrT("Error getting filters from server", ex);
    			}
    		}
    	}).start();
    }

    void setCurrentFilter(){
    	// The Remove button is shown only while the server reports the filter in use.
    	if(mFilter.mIsInUse){
    		mStateFld.setText("Filter is enabled");
    		mRemFilterBtn.setVisibility(View.VISIBLE);
    	}else{
    		mStateFld.setText("Filter is not enabled");
            mRemFilterBtn.setVisibility(View.GONE);
    	}
    	// "f" selects Files. Any other target selects Folders.
    	if(mFilter.mTarget.equals("f")) 
    		mFilterOnCB.setSelection(0);
    	else
    		mFilterOnCB.setSelection(1);
    	if(mFilter.mType.equals("a")){
    		mTypeFilterCB.setSelection(0);
    		int len= mLettersCB.getCount();
    		// Selects the letter equal to mData. With no match, the spinner keeps its current
    		// entry.
    		for(int i=0; i < len; i++){
    			if(mFilter.mData.equals(mLettersCB.getItemAtPosition(i))){
    				mLettersCB.setSelection(i);
    				break;
    			}
    		}
    	}else if(mFilter.mType.equals("s")){
    		mTypeFilterCB.setSelection(1);
    		mString.setText(mFilter.mData);
    	}else if(mFilter.mType.equals("n")){
    		mTypeFilterCB.setSelection(2);
    		try{
    			// Range data is split at the first comma. For example, "201,401" gives min 201 and
    			// max 401. Data without a comma leaves the fields as they were.
    			int index= mFilter.mData.indexOf(',');
    			if(index != -1){
    				mMinRange.setText(mFilter.mData.substring(0, index));
    				mMaxRange.setText(mFilter.mData.substring(index+1));
    			}
    		}catch(Exception ex){}
    	}
    }

    /**
     * Builds a fresh FilesFilterData from the inputs. mFilter is replaced only when the inputs are
     * valid, and every invalid case shows the same message.
     */
    boolean validateNewFilter(){
    	boolean res= false;
    	FilesFilterData data= new FilesFilterData();
    	try{
    		if(mFilterOnCB.getSelectedItemPosition() == 0) 
    			data.mTarget= "f";
    		else
    			data.mTarget= "b";
    		if(mTypeFilterCB.getSelectedItemPosition() == 0){
    			data.mType= "a";
    			data.mData= mLettersCB.getSelectedItem().toString();
    		}else if(mTypeFilterCB.getSelectedItemPosition() == 1){
    			data.mType= "s";
    			data.mData= mString.getText().toString();
    			// A string filter must not be empty.
    			if(data.mData == null || data.mData.length() == 0){
    				showErr(getString(R.string.Pleaseprovidevalidinput), null);
    				return res;
    			}
    		}else if(mTypeFilterCB.getSelectedItemPosition() == 2){
    			data.mType= "n";
    			// The range is stored as "min,max", the same form setCurrentFilter splits.
    			data.mData= mMinRange.getText().toString() + "," + mMaxRange.getText().toString();
    			int min= Integer.parseInt(mMinRange.getText().toString());
    			int max= Integer.parseInt(mMaxRange.getText().toString());
    			// Requires 1 <= min <= max. For example, "0,200" and "5,3" are rejected.
    			// Non-numeric text throws in parseInt and lands in the catch.
    			if(!(min <= max && min >= 1)){
    				showErr(getString(R.string.Pleaseprovidevalidinput), null);
    				return res;
    			}
    		}
    		mFilter= data;
    		res= true;
    	}catch(Exception ex){
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
    	}
    	return res;
    }
    
    /**
     * With set true, mFilter is sent to the server; with false, the filter is removed. The state
     * text, Remove button and finish run through mHandler after the call succeeds.
     */
    void doSetFilter(final boolean set){
    	showWait();
    	new Thread( new Runnable(){
    		@Override
    		public void run(){
    			try{
    				if(set)
    					ServerCalls.setFilesFilter(getSettings(), mFilter);
    				else
    					ServerCalls.removeFilter(getSettings());
    				mHandler.post(new Runnable(){
    					public void run(){
    				    	if(set){
    				    		mStateFld.setText("Filter is enabled");
    				    		mRemFilterBtn.setVisibility(View.VISIBLE);
    				    	}else{
    				    		mStateFld.setText("Filter is not enabled");
    				            mRemFilterBtn.setVisibility(View.GONE);
    				    	}
   						closeWaitDirect();
   						// The screen closes after a successful set or remove.
   						finish();
    					}
    				});
    			}catch(Exception ex){
    		        // On failure the activity stays open and the error is reported through
    		        // showErrT.
    		        showErrT("Error getting filters from server", ex);
    			}
    		}
    	}).start();
    }

}

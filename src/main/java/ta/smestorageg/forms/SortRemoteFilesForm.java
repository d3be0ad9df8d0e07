/*
 * Lets the user pick a sort order for remote files and hands it back to the caller. The save
 * button stores the checked radio button's view id in the launching intent under GENERIC_DATA_TAG
 * and finishes with RESULT_OK. The caller then passes the result intent to getSelectedSort, which
 * maps that id back to a SortCriteriaEnum.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import ta.smestorageg.R;
import ta.smestorageg.utils.SortCriteriaEnum;

public class SortRemoteFilesForm extends BaseActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);//must call super method first


        //register all listeners
        findViewById(R.id.saveBtn).setOnClickListener(this);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
    }//onCreate

    public static SortCriteriaEnum getSelectedSort(Intent data) {
        if (data == null)
            return SortCriteriaEnum.SORT_BY_NAME;

        int id = data.getIntExtra(GENERIC_DATA_TAG, 0);

        // A null intent, a missing extra (0), or no checked button (-1 from
        // getCheckedRadioButtonId) all fall through to SORT_BY_NAME.
        return
                (id == R.id.sortByDate) ? SortCriteriaEnum.SORT_BY_DATE
                        : ((id == R.id.sortBySize) ? SortCriteriaEnum.SORT_BY_SIZE
                        : ((id == R.id.sortByName) ? SortCriteriaEnum.SORT_BY_NAME
                        : ((id == R.id.sortByType) ? SortCriteriaEnum.SORT_BY_TYPE
                        : SortCriteriaEnum.SORT_BY_NAME)));
    }

    @Override
    public int getLayoutXML() {
        return R.layout.sort_options_form;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.saveBtn) {
            int selection = ((RadioGroup) findViewById(R.id.sortType)).getCheckedRadioButtonId();
            getIntent().putExtra(GENERIC_DATA_TAG, selection);
            doFinish(RESULT_OK, getIntent());
        }
    }

}//SortRemoteFilesForm

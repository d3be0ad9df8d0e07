/*
 * Asks for the PIN and compares it with the one stored in the settings. A match returns RESULT_OK
 * and closes the form; a mismatch shows an error and leaves it open for another try.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ta.smestorageg.R;

public class GetPinForm extends BaseActivity {
    Button    mPinBtn;
    EditText  mPinEdit;
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mPinBtn = (Button)findViewById(R.id.pinBtn);
        mPinBtn.setOnClickListener(this);
        mPinEdit = (EditText)findViewById(R.id.getPinFld);
        
        setViewBg(mPinBtn);
    }
    
    public void onClick(View view) {
        if (view == mPinBtn)
        {
            String pin_enetered = mPinEdit.getText().toString();
            // The match is exact text equality, with no trimming or case folding.
            if (getSettings().getPinCode().equals(pin_enetered))
            {
                setResult(RESULT_OK);
                finish();
            }else
            {
                showErr(getString(R.string.Pinenteredisnotvalid), null);
            }
        }
    }

    @Override
    public int getLayoutXML() {
        return R.layout.ask_pin_dlg;
    }
}

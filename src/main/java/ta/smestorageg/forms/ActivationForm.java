/*
 * Collects an activation code, sends it to the server on a background thread and closes with a
 * result that tells the caller whether a payment address came back. onClick checks the input and
 * hands it to doSubmit, which calls ServerCalls.doActivation off the UI thread. It then posts back
 * through mHandler to set the result and finish.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;

public class ActivationForm extends BaseActivity {

    EditText mCodeFld;
    Button mSubmitBtn;

    @Override
    public int getLayoutXML() {
        return R.layout.activation_form;
    }

    @Override
    public void onCreate(Bundle icicle)  {
        super.onCreate(icicle);

        mCodeFld = (EditText) findViewById(R.id.actCodeFld);
        mSubmitBtn = (Button) findViewById(R.id.submitActBtn);

        // The activity itself is the listener, and onClick tells the button apart by comparing
        // view identity.
        mSubmitBtn.setOnClickListener(this);
        setViewBg(mSubmitBtn);

        // Any exception here, such as a missing support action bar, is ignored so creation carries
        // on without the up arrow.
        try {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            String code = mCodeFld.getText().toString();

            // Only an empty string is rejected; the text is not trimmed, so a code of spaces is
            // still submitted.
            if (code != null && code.length() != 0) {
                doSubmit(code);
            }
            else {
                showErr(getString(R.string.Pleaseprovidevalidinput), null);
            }
        }
    }

    public void doSubmit(final String code) {
        showWait();

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final String pay_url = ServerCalls.doActivation(getSettings(), code);

                    // The result is set and the activity finished on the UI thread through
                    // mHandler, never on the worker thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (pay_url == null) {
                                setResult(RESULT_OK);
                            } else {
                                Intent i = new Intent();
                                i.setData(Uri.parse(pay_url));
                                // Code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                                // the caller can tell a payment address is attached as the intent
                                // data.
                                setResult(1, i);
                            }

                            finish();
                        }
                    });

                } catch (Exception Ex) {
                    // An SSL error is shown like any other: certificates stay checked.
                    showErrT(getString(R.string.Nonetworkavailable), Ex);
                }
            }
        });
        task.start();
    }
}

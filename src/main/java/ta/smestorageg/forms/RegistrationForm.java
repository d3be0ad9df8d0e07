/*
 * Collects sign-up details for a new account, checks them locally and hands them on to the
 * package-selection screen. On create, a worker thread fetches the registration form data from the
 * server: a package list and a Base64 captcha image. The captcha is then shown on the UI thread.
 * Pressing the button validates the fields in order, fills mRegData with them and the captcha
 * session ID, and starts PackagesForm. Its result either closes this screen or, after a recorded
 * package error, reloads the form so a new captcha is fetched.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.R;
import ta.smestorageg.utils.Base64;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.RegData;

public class RegistrationForm extends BaseActivity {
	EditText mVerificationCodeFld;

	ArrayAdapter<PackagesData> mProvidersAdapter;
	Button mRegBtn;
	ImageView mVerImg;

	EditText mUserNameFld, mUserLoginFld, mUserPassFld, mUserPassFldR, mUserMailFld;

	/**
	 * Request code matched in onActivityResult to recognise the PackagesForm result.
	 */
	static final int REG_REQ = 1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setTitleString(getString(R.string.app_name) + " " + getString(R.string.Registration));

		mUserNameFld = (EditText) findViewById(R.id.userNameFld);
		mUserLoginFld = (EditText) findViewById(R.id.userLoginFld);
		mUserPassFld = (EditText) findViewById(R.id.userPassFld);
		mUserPassFldR = (EditText) findViewById(R.id.userPassFldR);
		mUserMailFld = (EditText) findViewById(R.id.userMailFld);
		mVerificationCodeFld = (EditText)findViewById(R.id.verCodeFld);
		mVerImg = (ImageView)findViewById(R.id.verCodeImg);
		mRegBtn = (Button)findViewById(R.id.regBtn);

		TextView text = (TextView)findViewById(R.id.reg_online);
		// The HTML string resources are rendered, and LinkMovementMethod makes their links respond
		// to taps.
		text.setText(Html.fromHtml(getString(R.string.reg_info)));

		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setLinksClickable(true);

		text = (TextView)findViewById(R.id.reg_tc);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setText(Html.fromHtml(getString(R.string.reg_info2)));
		text.setLinksClickable(true);

		mRegBtn.setOnClickListener(this);

		setViewBg(mRegBtn);

        doServerDataLoad();
    }

    @Override
    public int getLayoutXML() {
    	return R.layout.reg_form;
    }

    public void doServerDataLoad() {
    	showWait();

    	new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The data is stored before the post, so updateUI on the UI thread reads the
					// finished result.
					mRegFormData = ServerCalls.getRegistrationForm(getSettings());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							closeWaitDirect();
							updateUI();
						}
					});
				}
				catch(Exception e) {
					// An SSL error is shown; certificates stay checked.
					if(getSettings().isHackedSSL() || HttpRequest.isSSLError(e))
						showErrT(getString(R.string.Nonetworkavailable), e);
					else
						showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
    }

    void updateUI() {
		try {
			mProvidersAdapter = new ArrayAdapter<PackagesData>(this, android.R.layout.simple_spinner_dropdown_item);

			for(int i = 0; i < mRegFormData.mPackagesData.length; i++)
				mProvidersAdapter.add(mRegFormData.mPackagesData[i]);

			// The captcha arrives Base64-encoded. It is decoded to bytes, turned into a bitmap and
			// stretched to 480 by 120 pixels without filtering, whatever its original size.
			byte img_data[] = Base64.decode(mRegFormData.captcha);

			Bitmap bmp = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
			bmp = Bitmap.createScaledBitmap(bmp, 480, 120, false);
			mVerImg.setImageBitmap(bmp);
		}
		catch(Exception e) {
			// Any failure here, e.g. image bytes that do not decode to a bitmap, is shown as an
			// error instead of crashing the screen.
			showErr(getString(R.string.error_title), e);
		}
	}

    @Override
    public void onClick(View view) {
		if(view == mRegBtn && validateInput())
			doRegister();
	}

    boolean validateInput() {
    	// The do-while(false) lets each check break out at the first failure, so only one message
    	// shows and res stays false.
    	boolean res = false;

    	String val = mUserNameFld.getText().toString();
    	do {
    		if(val == null || val.length() == 0) {
    			showErr(getString(R.string.Pleaseprovidevalidname), null);
    			break;
    		}
    		val = mUserLoginFld.getText().toString();
    		if(val == null || val.length() == 0) {
    			showErr(getString(R.string.Pleaseprovidevaliduserlogin), null);
    			break;
    		}

    		val = mUserPassFld.getText().toString();
    		if(val == null || val.length() == 0) {
    			showErr(getString(R.string.Pleaseprovidevaliduserpass), null);
    			break;
    		}

    		// val still holds the password, so the repeat field must match it exactly.
    		if(!mUserPassFldR.getText().toString().equals(val)) {
    			showErr(getString(R.string.RepeatedpasswordErr), null);
    			break;
    		}

    		val = mUserMailFld.getText().toString();
    		// An empty address and a malformed one fail with the same message.
    		if(val == null || val.length() == 0 || !Utils.isValidMail(val)) {
    			showErr(getString(R.string.Pleaseprovidevalidemail), null);
    			break;
    		}

    		val = mVerificationCodeFld.getText().toString();
    		if(val == null || val.length() == 0) {
    			showErr(getString(R.string.Pleaseprovideverificationcode), null);
    			break;
    		}

    		res = true;
    	}
    	while(false);

    	return res;
    }

    public void doRegister() {
		// Built fresh on each attempt; the captcha session ID pairs the typed code with the
		// captcha image that was loaded.
		mRegData = new RegData();
		mRegData.mImageCode = mVerificationCodeFld.getText().toString();
		mRegData.mMail = mUserMailFld.getText().toString();
		mRegData.mPass = mUserPassFld.getText().toString();
		mRegData.mSessionID = mRegFormData.captcha_sessionid;
		mRegData.mUserLogin = mUserLoginFld.getText().toString();
		mRegData.mUserName = mUserNameFld.getText().toString();

		startActivityForResult(new Intent(this, PackagesForm.class), REG_REQ);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(requestCode == REG_REQ) {
			mJustStarted.set(true);
			switch(resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK);
				finish();
				break;

			case RESULT_CANCELED:
				// A cancel with an error recorded in PackagesForm.mErr reloads the form data and
				// captcha. A plain cancel keeps the filled fields as they are.
				if(PackagesForm.mErr != null)
					doServerDataLoad();
				break;
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}

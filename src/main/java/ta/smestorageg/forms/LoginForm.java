/*
 * Login screen that fills the user and password fields from stored settings and then either skips
 * straight to MainActivity, logs in automatically, or waits for the button. doLoginEx sends the
 * login request through ServerCallTask, and onTaskFinished parses the token. It then stores or
 * clears the credentials according to the Save checkbox, saves the token and opens MainActivity,
 * adding ADD_PROV when the notice value is "2". doLogin runs the same steps on its own thread
 * through ServerCalls.getToken. The quick-action popup opens registration, activation, the
 * server-address dialog or offline mode, and onActivityResult turns their results into
 * confirmation dialogs.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.LoginTokenData;

public class LoginForm extends BaseActivity {
	static final int LOGIN_OK = 0;
	static final int LOGIN_ERR = 1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int REG_REQ = 1;
	static final int ACT_REQ = 2;
	static final int PAY_REQ = 3;
	static final int MENU_ITEM_ACTIVATE = 12;
	static final int MENU_ITEM_NEW_REG = 11;
	static final int MENU_ITEM_MANUAL	= 14;
	static final int MENU_ITEM_ENTRY	= 15;
	static final int MENU_ITEM_OFFLINE	= 16;
    /**
     * Intent extra that opens MainActivity in offline mode; set to true by the Offline popup item.
     */
    public static final String TAG_IS_OFFLINE = "OFF_LINE";
        
    Button 	mLoginBtn;
    CheckBox mSave;
	CheckBox mUseEUCB;
    EditText mUserEdit;
    EditText mPassEdit;
    
    /**
     * Static, so they outlive this activity instance within the process; they are set only after a
     * successful login, and together with a stored token they let onCreate skip the form.
     */
    public static String mLastUser;
    public static String mLastPass;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mLoginBtn = (Button) findViewById(R.id.loginBtn);
		mSave = (CheckBox) findViewById(R.id.saveCB);
		mUseEUCB = (CheckBox) findViewById(R.id.euServerCB);
		if(isLib())
			mUseEUCB.setVisibility(View.GONE);
		mLoginBtn.setOnClickListener(this);
		
		mUserEdit = (EditText) findViewById(R.id.userName);
		mPassEdit = (EditText) findViewById(R.id.userPass);
		String userName = getSettings().getUserName();
		String pass = getSettings().getUserPass();
		mUserEdit.setText(userName);
		mPassEdit.setText(pass);
		// Save always starts ticked, so unless the user unticks it, a login stores the credentials
		// and turns on auto-login.
		mSave.setChecked(true);
		mUseEUCB.setChecked(getSettings().isEUModeOn());
		// Toggling saves EU mode to settings at once, before any login is attempted.
		mUseEUCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().setEUMode(isChecked);
			}
		});

		// if we have token and last user/pass skip login screen
		if(getSettings().getAuthToken() != null && mLastPass != null && mLastUser != null)
			showFormEx(MainActivity.class,getIntent());		
		else {
			// Auto-login needs the flag and both stored values to be non-null; doLoginEx still
			// rejects an empty password.
			if (getSettings().doAutoLogin() && userName != null && pass != null)
				doLoginEx();
			applyLoginFilters();				
		}				
	}

	@Override
	public void onClick(View view) {
		if (view == mLoginBtn) {
			// doLoginEx repeats the validation and the provider reset, so on this path both run
			// twice.
			if(ValidateInputs()) {
				ProvidersForm.mAllProviders = null;
				doLoginEx();
			}
		}
	}
	
	/**
	 * Only the password is checked; an empty user name passes. On failure the error is shown and
	 * false is returned.
	 */
	boolean ValidateInputs() {
		boolean res = true;
		String pass = mPassEdit.getText().toString();
		if (pass == null || pass.length() == 0) {
			showErr(getString(R.string.Pleaseprovidevaliduserpass), null);
			res = false;
		}		
		return res;
	}		

	@Override
	public int getLayoutXML() {
		return R.layout.login_form;
	}

	public void doLogin(final String user, final String pass,boolean show_wait) {

		if(show_wait)
			showWait();

		// The checkbox is read on the calling thread and captured, so the worker never touches the
		// view.
		final boolean do_save = mSave.isChecked();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LoginTokenData token_data = ServerCalls.getToken(
							getSettings(), user, pass);
					if(do_save)
						getSettings().setUser(user,pass);
					else
						getSettings().removeUser();
					// auto login
					getSettings().setDoAutoLogin(do_save);
					getSettings().setAuthToken(token_data.getToken(),
							token_data.getAutoLoginCode());
					String notice = token_data.getValueSafe("notice") ;
					mLastUser = user;
					mLastPass = pass;
					// find out if the user needs to add provider
					if(notice != null && notice.equals("2")) 
						forceProviderAdd();
					else
						switchToFormExT(MainActivity.class,getIntent());
				} catch (SMEServerError smee) {
					// A server error is reported as a login error, while both IO and XML parse
					// failures are reported as no network.
					showErrT(getString(R.string.LoginError), smee);
				} catch (IOException ioe) {
					// an SSL error is shown; certificates stay checked
					showErrT(getString(R.string.Nonetworkavailable), ioe);
				} catch (XmlPullParserException se) {
					showErrT(getString(R.string.Nonetworkavailable), se);
				}
			}
		});
		thread.start();
}
	
	@Override
	protected void showQuickAction(View src) {
		if(src == null)
			return;
    	QuickAction options = new QuickAction(this);
      	// Activate is hidden when isLib() is true, and Registration and Help depend on feature
      	// flags; Server and Offline are always added.
      	if(!isLib())
      		options.addActionItem(makeItem(MENU_ITEM_ACTIVATE,R.string.Activate,R.drawable.ic_menu_activate));
      	if(hasFeature(R.string.HasRegistration))
      		options.addActionItem(makeItem(MENU_ITEM_NEW_REG,R.string.NewRegistration,R.drawable.ic_menu_new_registration));
      	options.addActionItem(makeItem(MENU_ITEM_ENTRY,R.string.Server,R.drawable.ic_menu_server));
      	options.addActionItem(makeItem(MENU_ITEM_OFFLINE,R.string.Offline,R.drawable.ic_menu_offline));
      	if(hasFeature(R.string.HasHelp)){
      		options.addActionItem(makeItem(MENU_ITEM_HELP,R.string.Help,R.drawable.ic_menu_help));
      	}
    	
    	options.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch(actionId) {
				case MENU_ITEM_NEW_REG:
					startActivityForResult(new Intent(LoginForm.this,RegistrationForm.class),REG_REQ);
					break;
				case MENU_ITEM_ACTIVATE:				
					startActivityForResult(new Intent(LoginForm.this,ActivationForm.class),ACT_REQ);
					break;
				case MENU_ITEM_MANUAL:
					Utils.showUrlInBrowser(LoginForm.this,getString(R.string.help_url));
					break;
				case MENU_ITEM_ENTRY:
					showSrvAdrDlg();
					break;
				case MENU_ITEM_OFFLINE:
					// Offline mode opens MainActivity with TAG_IS_OFFLINE set and no login at all.
					Intent intent = new Intent(LoginForm.this,MainActivity.class);
					intent.putExtra(TAG_IS_OFFLINE, true);
					startActivityForResult(intent, REQUEST_NONE);
					break;
				case MENU_ITEM_HELP:
					Toast.makeText(LoginForm.this,R.string.Youmustregister,Toast.LENGTH_LONG).show();
					break;
				}
				
			}
		});
    	options.show(src);    
    }	

	
    /**
     * The address field is prefilled from settings; OK saves the field text and Cancel discards
     * it.
     */
    void showSrvAdrDlg() {
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View dlgView = factory.inflate(R.layout.srv_adr_dlg, null);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder= builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	getSettings().setSrvAdr( ((TextView) dlgView.findViewById(R.id.srvAdrFld)).getText().toString()  );
		    }}
		);
		builder = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	; // nothing (cancel)
		    }}
		);
		
		AlertDialog res = builder.create();
		res.setTitle(R.string.Serveraddress);
		res.setView(dlgView);
		// The SSL toggle is saved immediately, even if the dialog is later cancelled, and the
		// field is then refilled from getSrvAdr, which replaces any text the user typed but has
		// not saved.
		CheckBox sslCB = (CheckBox) dlgView.findViewById(R.id.sslCB);
		sslCB.setChecked(getSettings().isSSLModeOn());
		sslCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().setSSLMode(isChecked);
				((TextView) dlgView.findViewById(R.id.srvAdrFld)).setText(getSettings().getSrvAdr());	
			}
		});
		((TextView) dlgView.findViewById(R.id.srvAdrFld)).setText(getSettings().getSrvAdr());	
		res.show();
    }    

	
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REG_REQ:
			// mJustStarted is set on every return from registration or activation, whatever the
			// result code.
			mJustStarted.set(true);
			if(resultCode == RESULT_OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder = builder.setTitle(getString(R.string.Thankyou));
					builder = builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
						}});
				String srv_url = getSettings().getSrvAdr();
				// Reduces the stored address to its host name for the message; if it can't be
				// parsed as a URL, for example because it has no protocol, the full stored text is
				// shown instead.
				try {
					URL srv = new URL(srv_url);
					srv_url = srv.getHost();
				} catch (Exception e) {}
				String msg_start = getString(R.string.Thankyou2) + " ";
				String msg_end  = "."+ " " + getString(R.string.Thankyou3);
				builder.setMessage(msg_start + srv_url + msg_end).create().show();				
			}
			break;
	case ACT_REQ:
			mJustStarted.set(true);
			// RESULT_FIRST_USER means activation handed back an intent, which is reopened as
			// ACTION_VIEW under PAY_REQ; this relies on data being non-null.
			if(resultCode == RESULT_FIRST_USER)
				startActivityForResult(data.setAction(Intent.ACTION_VIEW), PAY_REQ);
			else if(resultCode == RESULT_OK) { 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.Thankyou));
				builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}});
				builder.setMessage(getString(R.string.Welcome)+" "+getString(R.string.app_name)+" "+getString(R.string.username) );				
				builder.create().show();		
			}
		break;
		case PIN_CODE_REQUEST:
		case PAY_REQ:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		// Any unlisted request code, REQUEST_NONE included, passes the result and data on to
		// doFinish.
		default:
			doFinish(resultCode,data);
			break;
		}

	}
	
	/**
	 * Called from the worker thread in doLogin, so the wait close, the start of MainActivity with
	 * ADD_PROV and the finish are all posted to mHandler.
	 */
	void forceProviderAdd() {
		final Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra("ADD_PROV", true);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				closeWaitDirect();
				startActivityForResult(intent, REQUEST_NONE);
				finish();
			}
		});		
	}
	
	/**
	 * Uses the current text in the fields rather than the stored settings. The request is built
	 * with request id -1 and no user data, and its result arrives in onTaskFinished.
	 */
	public void doLoginEx() {
		if(ValidateInputs()) {
			ProvidersForm.mAllProviders = null;
			new ServerCallTask(this, 
							   -1,
							   null,
							   ServerCalls.makeLoginRequest(getSettings(),mUserEdit.getText().toString(),mPassEdit.getText().toString())
							   ).execute();
		}		
	}	
	
	@Override
	public void onTaskFinished(int request, Object user_data,
			XmlPullParser result, Exception err) {
		// The fields and checkbox are read again when the task completes, so edits made during the
		// request decide what gets saved.
		boolean do_save = mSave.isChecked();
		String user = mUserEdit.getText().toString();
		String pass = mPassEdit.getText().toString();
		if(err != null) {
			handleLoginError(err);
		} else
			try {					
				LoginTokenData token_data = XmlPullParsing.getLoginToken(result,null);
				if(do_save)
					getSettings().setUser(user,pass);
				else
					getSettings().removeUser();
				// auto login
				getSettings().setDoAutoLogin(do_save);
				getSettings().setAuthToken(token_data.getToken(),token_data.getAutoLoginCode());
				String notice = token_data.getValueSafe("notice") ;
				mLastUser = user;
				mLastPass = pass;
				// find out if the user needs to add provider
				if(notice != null && notice.equals("2")) {
					final Intent intent = new Intent(this,MainActivity.class);
					intent.putExtra("ADD_PROV", true);
					startActivityForResult(intent, REQUEST_NONE);
					finish();	
				} else
					showFormEx(MainActivity.class,getIntent());										
			} catch (Exception e) {
				// Any failure while parsing the token or storing settings is shown as a login
				// error.
				showErrT(getString(R.string.LoginError), e);
			}
	}
	
	/**
	 * Server errors are shown with an empty title. IO errors go under the login-error title when
	 * isHackedSSL() is on or HttpRequest.isSSLError matches, and under the no-network title
	 * otherwise, as does any other exception.
	 */
	void handleLoginError(Exception err) {
		if(err instanceof SMEServerError ) 
			showErr("", err);	
		else if(err instanceof IOException ) {
			// an SSL error is shown; certificates stay checked
			if(getSettings().isHackedSSL() || HttpRequest.isSSLError(err)) 
				showErr(getString(R.string.LoginError), err);
			else
				showErr(getString(R.string.Nonetworkavailable), err);
		} else
			showErr(getString(R.string.Nonetworkavailable), err);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}		
	
    /**
     * Returns null when both color strings are empty or a color fails to parse. A missing value
     * stays 0, and LightingColorFilter multiplies each channel by mul and then adds add. For
     * example, an empty multiply value with an add value of "#FF0000" gives mul 0, which blacks
     * out the original colors, and the result is solid red.
     */
    public static LightingColorFilter getLoginColorFilter(Context ctx) {
    	LightingColorFilter  res = null;
    	try {
	    	String muti_color = ctx.getString(R.string.login_filter_multi);
	    	String add_color = ctx.getString(R.string.login_filter_add);
	    	int mul = 0;
	    	int add = 0;
	    	if(muti_color.length() != 0 || add_color.length() != 0) {
	    		if(muti_color.length() != 0)
	    			mul = Color.parseColor(muti_color);
	    		if(add_color.length() != 0)
	    			add = Color.parseColor(add_color);
	        	res = new LightingColorFilter(mul,add);  
	    	}
    	} catch (Exception e) {}

    	return res;		
    }	                      
	
    /**
     * Tints the login button's background; with no filter, no view or no background, the button is
     * left unchanged.
     */
    void applyLoginFilters() {
    	LightingColorFilter f = getLoginColorFilter(this);
    	if(f != null) {
        	View v = findViewById(R.id.loginBtn);
        	if(v != null) {
        		Drawable bg = v.getBackground();
        		if(bg != null)
        			bg.setColorFilter(f);
        	}    		
    	}
    }    
}

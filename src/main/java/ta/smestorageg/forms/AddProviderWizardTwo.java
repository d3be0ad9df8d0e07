/*
 * Second step of adding a provider: builds a form at runtime from the meta fields fetched by step
 * one, collects the values and runs the server add-provider sequence. Providers without OAuth go
 * straight to doAddProviderCalls. OAuth providers first get a request token, open oAuthForm,
 * exchange the returned request id for a token and then call doAddProviderCalls. If server step
 * one returns buckets, the user picks them in BucketsInfoForm before server steps two and three;
 * otherwise step three runs at once. Each path ends by starting a background sync and opening
 * SyncProgressScreen, with network calls on worker threads and UI work posted through mHandler.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;

public class AddProviderWizardTwo extends BaseActivity {

    /**
     * Extra keys sent to oAuthForm and read back from its result intent in onActivityResult.
     */
    static final String SELECTED_TAG = "SELECTED_TAG";
    static final String REQUEST_TAG = "REQUEST_TAG";
    /**
     * Request codes that onActivityResult uses to route each returning screen.
     */
    static final int OAUTH_REQUEST = 2;
    static final int WAIT_SCREEN_REQUEST = 3;
    static final int BUCKETS_INFO_REQUEST = 4;
    public static final String OAUTH_FULL_URL = "OAUTH_FULL_URL";
    public static final String OAUTH_PAGES_COUNT = "OAUTH_PAGES_COUNT";
    public static final String NEED_OATH_TAG = "NEED_OATH_TAG";
    AlertDialog mDlg;
    Button mNextBtn;
    /**
     * Rebuilt on each Next press and read by the worker in doAddProviderCalls, so it must be
     * filled before that thread starts.
     */
    StringBuffer mParams;

    public static final String BUCKETS_LIST_TAG = "BUCKETS_LIST_TAG";

    /**
     * 2 when the form shows no fields and 3 when it does; passed to oAuthForm as
     * OAUTH_PAGES_COUNT.
     */
    int mPagesCount;
    boolean mStop;

    @Override
    public void onCreate(Bundle icicle)  {
        super.onCreate(icicle);

        LinearLayout container = (LinearLayout) findViewById(R.id.fieldsContainer);
        ArrayList<ProviderMetaData> fields;
        // This choice must match the one in doAddProvider, which reads the values back by the same
        // field names.
        if (AddProviderWizardOne.mFields.mHasOAuth) {
            fields = AddProviderWizardOne.mFields.mOAuthParams;
        }
        else {
            fields = AddProviderWizardOne.mFields.mParams;
        }

        if (fields != null && fields.size() > 0) {
            TextView spacer = new TextView(this);
            spacer.setPadding(0, 10, 0, 0);
            // A zero text size leaves only the top padding, so the spacer adds just vertical
            // space.
            spacer.setTextSize(0);

            container.addView(spacer);

            for (int i = 0; i < fields.size(); ++i) {
                container.addView(getTextView(fields.get(i).mLabel + ":"));
                // Each EditText is tagged with its field name so doAddProvider can find it with
                // findViewWithTag; names must be unique, because that lookup returns the first
                // match.
                container.addView(getEditView(fields.get(i).mName, isPassword(fields.get(i))));
            }
        }

        // The container stays empty only when no fields were added, since the spacer is added only
        // with fields; for example, an OAuth provider with no OAuth params gets the hint text and
        // a page count of 2.
        if (container.getChildCount() == 0) {
            TextView t = getTextView(getString(R.string.Clickthebuttonbelow));
            t.setPadding(0, 20, 20, 0);
            container.addView(t);

            mPagesCount = 2;
        }
        else {
            mPagesCount = 3;
        }

        TextView t = new TextView(this);
        t.setPadding(0, 30, 0, 0);
        t.setTextSize(16);

        container.addView(t);

        mNextBtn = new Button(this);
        mNextBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mNextBtn.setText(getString(R.string.Next));
        mNextBtn.setTextColor(Color.WHITE);
        mNextBtn.setTextSize(16);
        mNextBtn.setPadding(0, 4, 0, 4);

        mNextBtn.setBackgroundResource(R.drawable.button_selector_blue);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAddProvider();
            }
        });

        setViewBg(mNextBtn);
        container.addView(mNextBtn);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public int getLayoutXML() {
        return R.layout.provider_data_form;
    }

    TextView getTextView(String txt) {
        TextView tv = new TextView(this);

        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(txt);
        tv.setTextColor(Color.parseColor("#25a0e2"));
        tv.setGravity(Gravity.LEFT);
        tv.setPadding(4, 20, 0, 4);
        tv.setTextSize(16);

        return tv;
    }

    EditText getEditView(String tag, boolean ispass) {
        EditText ev = new EditText(this);

        ev.setBackgroundResource(R.drawable.form_text);
        ev.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ev.setTag(tag);

        ev.setGravity(Gravity.LEFT);
        ev.setSingleLine(true);
        ev.setTextSize(18);

        ev.setTextColor(Color.BLACK);

        if (ispass) {
            ev.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        return ev;
    }

    boolean isPassword(ProviderMetaData field) {
        // A type of "p" in either case marks a password field; a null type is plain text.
        return field.mType != null && field.mType.equalsIgnoreCase("p");
    }

    void doAddProvider() {
        LinearLayout container = (LinearLayout) findViewById(R.id.fieldsContainer);

        mParams = new StringBuffer();
        ArrayList<ProviderMetaData> fields;
        if (AddProviderWizardOne.mFields.mHasOAuth) {
            fields = AddProviderWizardOne.mFields.mOAuthParams;
        }
        else {
            fields = AddProviderWizardOne.mFields.mParams;
        }

        for (int i = 0; i < fields.size(); ++i) {
            fields.get(i).mValue = ((EditText) container.findViewWithTag(fields.get(i).mName)).getText().toString();

            // Fields user and pass with values a and b give "user=a\npass=b\n"; values are
            // appended as typed.
            mParams.append(fields.get(i).mName).append("=").append(fields.get(i).mValue).append("\n");
        }

        // For OAuth providers the collected mParams are still sent, later, by doAddProviderCalls
        // once the token arrives.
        if (AddProviderWizardOne.mFields.mHasOAuth) {
            doOAuth(AddProviderWizardOne.mSelected.getPRID());
        }
        else {
            doAddProviderCalls(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        mJustStarted.set(true);

        if (requestCode == OAUTH_REQUEST) {
            if (resultCode != RESULT_CANCELED) {
                // When the result is not canceled, a result intent carrying REQUEST_TAG and
                // SELECTED_TAG is expected.
                String request_id = data.getStringExtra(REQUEST_TAG);
                String provider_id = data.getStringExtra(SELECTED_TAG);

                doAddProviderWithAuth(request_id, provider_id);
            }
        }
        else if (requestCode == PIN_CODE_REQUEST) {
            // GetPinForm is opened again until it returns RESULT_OK.
            if (resultCode != RESULT_OK) {
                Intent intent = new Intent(this, GetPinForm.class);
                startActivityForResult(intent, PIN_CODE_REQUEST);
            }
        }
        else  if (requestCode == BUCKETS_INFO_REQUEST) {   // from buckets info
            if (resultCode == RESULT_OK) {
                try {
                    // The bucket choice comes back as a string made by toListOne and is parsed
                    // with fromListOne.
                    BucketsInfo bucketsInfo = BucketsInfo.fromListOne(data.getStringExtra(BUCKETS_LIST_TAG));
                    doAddProviderWithBuckets(bucketsInfo);
                }
                catch (Exception ex) {
                    showErr(getString(R.string.error_title), ex);
                }
            }
        }
        else {
            // Other requests, including WAIT_SCREEN_REQUEST, pass the result code to step one and
            // finish; unless canceled, step one then finishes too.
            setResult(resultCode);
            finish();
        }
    }

    void doAddProviderCalls(final String oauth_token) {
        // With a token, doAddProviderWithAuth has already shown the wait indicator, so it is not
        // shown again.
        if (oauth_token == null) {
            showWait();
        }

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BucketsInfo buckets_info = ServerCalls.doAddProvderStepOne(getSettings(), AddProviderWizardOne.mSelected.getPRID(), mParams.toString(), oauth_token);
                    // A null result, null buckets or an empty array skips bucket selection and
                    // server step two, and goes straight to step three.
                    if (buckets_info == null || buckets_info.mBuckets == null || buckets_info.mBuckets.length <= 0) {
                        ProviderInfo new_provider = ServerCalls.doAddProvderStepThree(getSettings(), AddProviderWizardOne.mSelected.getPRID(), true);
                        updateWait(getString(R.string.Wearenowcreating));

                        // The sync task is stored in the static SyncProgressScreen.mTask before
                        // that screen is started, so the screen can find it on launch.
                        SyncProgressScreen.mTask = ServerCalls.doProviderSyncInBackgroundEx(getSettings(), new_provider.getID());


                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(new Intent(AddProviderWizardTwo.this, SyncProgressScreen.class), WAIT_SCREEN_REQUEST);
                            }
                        });
                    }
                    else {
                        // The flow continues in onActivityResult under BUCKETS_INFO_REQUEST once
                        // the user has chosen buckets.
                        doSelectBuckets(buckets_info);
                    }
                }
                catch (Exception ex) {
                    showErrT("", ex);
                }
            }
        });

        task.start();
    }

    void doOAuth(final String provider_id) {
        showWait();
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String request_id = ServerCalls.getRequestTokenInit(getSettings(), provider_id);
                    if (request_id != null) {
                        showoAuthPage(request_id, provider_id);
                    }
                }
                catch (Exception ex) {
                    showErrT(getString(R.string.error_title), ex);
                }
            }
        });

        task.start();
    }

    void showoAuthPage(final String req_id, final String provider_id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread already, so the wait indicator is closed directly
                // rather than through the thread-hopping variant.
                closeWaitDirect();

                StringBuilder buff = new StringBuilder();

                String url = getSettings().getSrvAdr();

                buff.append(url);

                // A base address without a trailing slash gets one, so index.php is always joined
                // with exactly one slash.
                if (!url.endsWith("/")) {
                    buff.append("/");
                }

                buff.append("index.php?p=oauthlogin&type=").append("empty2");
                buff.append("&processtoken=").append(req_id);
                buff.append("&webprocess=n&action=start&pr_id=").append(provider_id);

                Intent i = new Intent(AddProviderWizardTwo.this, oAuthForm.class);
                i.putExtra(OAUTH_FULL_URL, buff.toString());
                i.putExtra(OAUTH_PAGES_COUNT, mPagesCount);
                i.putExtra(REQUEST_TAG, req_id);
                i.putExtra(SELECTED_TAG, provider_id);

                startActivityForResult(i, OAUTH_REQUEST);
            }
        });
    }

    void doAddProviderWithAuth(final String request_id, final String provider_id) {
        showWait();
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String oath_data = ServerCalls.getOAuthToken(getSettings(), request_id);
                    // A null or empty token is treated as a denied authorization, and the add
                    // sequence is not started.
                    if (oath_data != null && oath_data.length() != 0) {
                        doAddProviderCalls(oath_data);
                    }
                    else {
                        showErrT(getString(R.string.Authorizationdenied), null);
                    }
                }
                catch (Exception ex) {
                    showErrT(getString(R.string.error_title), ex);
                }
            }
        });

        task.start();
    }

    void doSelectBuckets(final BucketsInfo buckets_info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent buckest_intent = new Intent(AddProviderWizardTwo.this, BucketsInfoForm.class);
                // The buckets travel as a string extra made by toListOne, which onActivityResult
                // turns back into BucketsInfo.
                buckest_intent.putExtra(BUCKETS_LIST_TAG, buckets_info.toListOne());

                startActivityForResult(buckest_intent, BUCKETS_INFO_REQUEST);
            }
        });
    }

    void doAddProviderWithBuckets(final BucketsInfo buckets) {
        showWait();
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chosen buckets and the default bucket name go to server step two, which
                    // must finish before step three creates the provider.
                    String buckets_list = buckets.getUsedList();

                    ServerCalls.doAddProvderStepTwo(getSettings(), AddProviderWizardOne.mSelected.getPRID(), buckets.mDefaultBucketName, buckets_list);
                    ProviderInfo new_provider = ServerCalls.doAddProvderStepThree(getSettings(), AddProviderWizardOne.mSelected.getPRID(), true);
                    updateWait(getString(R.string.Wearenowcreating));
                    SyncProgressScreen.mTask = ServerCalls.doProviderSyncInBackgroundEx(getSettings(), new_provider.getID());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(new Intent(AddProviderWizardTwo.this, SyncProgressScreen.class), WAIT_SCREEN_REQUEST);
                        }
                    });
                }
                catch (Exception ex) {
                    showErrT("", ex);
                }
            }
        });

        task.start();
    }
}

package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ta.smestorageg.R;

public class SplashForm extends BaseActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);//must call super method first

        getSupportActionBar().hide();

        // After 3.5 seconds the handler opens the login form and passes on this activity's intent.
        mDelayHandler.sendEmptyMessageDelayed(0, 3500);
    }//onCreate

    @Override
    public int getLayoutXML() {
        return R.layout.splash_form;
    }


    Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showFormEx(LoginForm.class, getIntent());
        }//handleMessage
    };//mDelayHandler

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends opens no login form.
        mDelayHandler.removeMessages(0);
        super.onDestroy();
    }//onDestroy

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the login form returns is handed straight to this activity's caller.
        doFinish(resultCode, data);
    }//onActivityResult

}//SplashForm

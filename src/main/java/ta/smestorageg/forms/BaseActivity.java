/*
 * Serves as the base for the app's form activities. A subclass gives its layout through
 * getLayoutXML and gets shared helpers: one progress dialog, error and info dialogs, form
 * navigation with extras under the GENERIC_DATA_TAG keys, color filters read from string
 * resources, and the start of NetworkService tasks. Methods ending in T post their work through
 * mHandler, so worker threads can call them and the work runs on the main thread. A PIN lock spans
 * all forms through static state: onStart and onStop count visible forms in mCounter, mJustStarted
 * skips the prompt, and wasScreenOn makes onResume ask again after the screen was off.
 */
package ta.smestorageg.forms;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.PicUploadTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;

public class BaseActivity extends ActionBarActivity implements View.OnClickListener, QuickAction.OnActionItemClickListener {
    public static RegData mRegData;
    public static RegFormData mRegFormData;
    public static final String GENERIC_DATA_TAG = "GENERIC_DATA_TAG";
    public static final String GENERIC_DATA_TAG2 = "GENERIC_DATA_TAG2";
    public static final String GENERIC_DATA_TAG3 = "GENERIC_DATA_TAG3";
    public static final String GENERIC_DATA_TAG4 = "GENERIC_DATA_TAG4";
    /**
     * The progress dialog of this form. showWait replaces it and closeWaitDirect cancels it, but
     * the reference stays set after cancelling, so isWaitShown also checks isShowing.
     */
    private ProgressDialog mPD;
    /**
     * Shared by every form in the process: onStart increments it and onStop decrements it. A value
     * of 1 right after incrementing means no other form of the app was visible. Example: A opens
     * B, so B's onStart makes it 2 before A stops and it drops back to 1; after Home both stop and
     * it is 0, and returning makes it 1.
     */
    static AtomicInteger mCounter = new AtomicInteger(0);
    /**
     * While this is true, the next onStart skips the PIN prompt. Launch sets it, and so does every
     * activity result, for the onStart of the form below when the result finishes this one. A result
     * arrives after this form's own onStart, so onResume clears the flag.
     */
    public static AtomicBoolean mJustStarted = new AtomicBoolean(true);
    /**
     * Matched in onOptionsItemSelected, and used by subclasses as the action id of their help
     * popup item.
     */
    public static final int MENU_ITEM_HELP = 110;
    private SettingsStore mSettings;
    public static final int PIN_CODE_REQUEST = 111;
    /**
     * Request code for forms whose result is not handled; onActivityResult tests only
     * PIN_CODE_REQUEST. Any returning form still sets mJustStarted there.
     */
    public static final int REQUEST_NONE = 112;
    /**
     * Set to false by ScreenReceiver when the screen turns off. onResume sets it back to true only
     * when it starts the PIN form.
     */
    public static boolean wasScreenOn = true;

    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted to it run there.
     */
    protected Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A value of -1 means the subclass sets its own content, so setContentView is skipped.
        int content_laout_id = getLayoutXML();
        if (content_laout_id != -1) {
            setContentView(content_laout_id);
        }

        BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");


        // Tints the action bar with the title_bg color. With multiply 0 and add c,
        // LightingColorFilter replaces every RGB value with c and keeps the drawable's alpha. If
        // the color does not parse, filter stays null and the default bar stays; any other
        // exception here is ignored.
        try {
            LightingColorFilter filter = null;
            String title_bg = getString(R.string.title_bg);
            try {
                filter = new LightingColorFilter(0, Color.parseColor(title_bg));
            } catch (Exception e) {
            }

            if (filter != null) {
                Drawable drawable = getResources().getDrawable(R.drawable.gradient_bg);
                drawable.setColorFilter(filter);

                // The same tinted drawable also serves as the split action bar's background.
                getSupportActionBar().setBackgroundDrawable(drawable);
                getSupportActionBar().setSplitBackgroundDrawable(drawable);
            }

        } catch (Exception e) {
        }

    }


    @Override
    public void onClick(View v) {


    }



    /**
     * Subclasses override this to return a layout resource id.
     */
    public int getLayoutXML() {
        return -1;
    }

    /**
     * Runs on the main thread through mHandler: it closes any progress dialog, then shows txt as a
     * long toast.
     */
    public void showInfoT(final String txt) {
        mHandler.post( new Runnable() {
            public void run() {
                closeWaitDirect();
                Toast.makeText(BaseActivity.this, txt, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Version of showErr for worker threads; the dialog is built on the main thread.
     */
    public void showErrT(final String txt, final Exception err) {
        mHandler.post( new Runnable() {
            public void run() {
                showErr(txt, err);
            }
        });
    }

    public void showErr(String txt, Exception err) {

        // A failed operation ends the wait, so the progress dialog is closed before the error
        // dialog opens.
        closeWaitDirect();

        showErr2(this, txt, err);
    }

    /**
     * Static, so any Context can show it. The message is txt, a newline, then the error details. A
     * null err gives empty details, leaving txt with a trailing newline. Given an error, the
     * details and the exception are also logged through SMELogger. The OK button only cancels the
     * dialog.
     */
    public static void showErr2(Context ctx, String txt, Exception err) {


        String err_txt = "";
        if (err != null) {
            err_txt = getErrDetails(ctx, err);
            SMELogger.addLog(ctx, err_txt, err);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name));
        builder.setMessage(txt + "\n" + err_txt);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }

    BaseActivity getThis() {
        return this;
    }

    public void showWait() {
        showWait(getString(R.string.Retrievingdatafromserver));
    }

    /**
     * Any dialog still showing is closed first, so the form shows at most one progress dialog.
     * Back and outside touches cannot dismiss it, so a caller must close it with closeWaitDirect,
     * closeWaitT or a helper that calls them. It must be called on the main thread.
     */
    public void showWait(String txt) {
        closeWaitDirect();

        mPD = new ProgressDialog(this);
        mPD.setCancelable(false);
        mPD.setCanceledOnTouchOutside(false);
        mPD.setMessage(txt);
        mPD.setTitle(getString(R.string.app_name));
        mPD.show();
    }

    public boolean isWaitShown() {
        return mPD != null && mPD.isShowing();
    }

    /**
     * Call on the main thread. Exceptions thrown while cancelling are ignored.
     */
    public void closeWaitDirect() {
        try {
            if (mPD != null) {
                if (mPD.isShowing()) {
                    mPD.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the shared closeWait runnable, so worker threads can close the dialog.
     */
    public void closeWaitT() {
        try {
            mHandler.post( closeWait );
        } catch (Exception e) {

        }
    }

    final Runnable closeWait = new Runnable() {
        public void run() {
            try {
                closeWaitDirect();
            } catch (Exception e) {
            }
        }
    };

    /**
     * The new form replaces this one: this one is finished right after the start, so Back does not
     * come back here.
     */
    public void switchToForm( final Class newActivity ) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        startActivity(inten);
        finish();
    }

    /**
     * Like switchToForm, but the new intent also carries the action, extras, type and data of
     * original_data.
     */
    public void switchToFormEx( final Class newActivity, Intent original_data) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        copyIntent(inten, original_data);
        startActivity(inten);
        finish();
    }

    public void switchToFormT( final Class newActivity ) {
        mHandler.post( new Runnable() {
            public void run() {
                switchToForm( newActivity );
            }
        });
    }

    public void switchToFormExT( final Class newActivity, final Intent orginal_data) {
        mHandler.post( new Runnable() {
            public void run() {
                switchToFormEx(newActivity, orginal_data);
            }
        });
    }

    /**
     * Uses startActivityForResult with REQUEST_NONE, so this form stays below the new one. When
     * the new form closes, onActivityResult runs and sets mJustStarted.
     */
    public void showForm( final Class newActivity  ) {
        showForm( newActivity, REQUEST_NONE );
    }

    public void showForm( final Intent intent, int req_code) {
        startActivityForResult(intent, req_code);
    }

    public void showForm( final Class newActivity, int action, boolean data ) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        inten.putExtra(GENERIC_DATA_TAG, data);
        showForm(inten, REQUEST_NONE);
    }

    /**
     * A null data adds no extra, so the target finds no GENERIC_DATA_TAG.
     */
    public void showForm( final Class newActivity, int action, String data) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);

        if (data != null) {
            inten.putExtra(GENERIC_DATA_TAG, data);
        }

        showForm(inten, REQUEST_NONE);
    }

    public void showForm( final Class newActivity, int action ) {
        // A null literal cannot be a boolean, so this call picks the String overload and opens the
        // form with no extra.
        showForm( newActivity, action, null );
    }

    public void showFormT( final Class newActivity ) {
        mHandler.post( new Runnable() {
            public void run() {
                showForm( newActivity );
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A missing page_title view (NullPointerException) or one that is not a TextView
     * (ClassCastException) is ignored by the catch.
     */
    public void setTitleString( String txt) {
        try {
            ((TextView) findViewById(R.id.page_title)).setText(txt);
        } catch (Exception e) {
        }
    }

    public void setPageTitleString( String txt) {
        try {
            ((TextView) findViewById(R.id.page_title)).setText(txt);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the text after the last '/'. For example, "/a/b/photos" gives "photos", a name
     * without '/' comes back unchanged, and "/a/b/" gives "".
     */
    protected String getShortDirNaue(String  directory) {
        String short_name = directory;
        if (directory.lastIndexOf('/') != -1) {
            short_name = directory.substring(directory.lastIndexOf('/') + 1);
        }
        return short_name;
    }

    /**
     * IO and XML parse failures get the communication-error string in front of their message. Any
     * other exception, SMEServerError included, gives only its message; the concatenation turns a
     * null server message into "null", while other exceptions can return null.
     */
    static String getErrDetails( Context ctx, Exception err) {
        if (err instanceof IOException) {
            return ctx.getString(R.string.CommError) + err.getMessage();
        }
        else if (err instanceof XmlPullParserException) {
            return ctx.getString(R.string.CommError) + err.getMessage();
        }
        else if (err instanceof SMEServerError) {
            return "" + err.getMessage();
        }

        return err.getMessage();

    }

    /**
     * Posted, so worker threads can report progress. The text changes only while a dialog is
     * showing; otherwise the call does nothing.
     */
    public void updateWait( final String txt ) {
        mHandler.post( new Runnable() {
            public void run() {
                try {
                    if (mPD != null) {
                        if (mPD.isShowing()) {
                            mPD.setMessage(txt);
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
    }



    public void showHelp() {
        Utils.showUrlInBrowser(this, getString(R.string.help_url));
    }

    /**
     * Keeps newIntent's target component and copies the action, extras and type from orgInten.
     * Data is set only when orgInten has some.
     */
    public static void copyIntent(Intent newIntent, Intent orgInten) {
        newIntent.setAction(orgInten.getAction());
        newIntent.putExtras( orgInten );
        newIntent.setType(orgInten.getType());
        if (orgInten.getData() != null) {
            newIntent.setData(orgInten.getData());
        }
    }

    public void showFormEx( final Class newActivity, Intent orginal_data) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        copyIntent(inten, orginal_data);
        startActivityForResult(inten, REQUEST_NONE);
    }

    /**
     * True only when this form was opened with ACTION_VIEW; a null action gives false.
     */
    public boolean isForTextEdit() {
        String intent_action = getIntent().getAction();
        return (intent_action != null) &&  intent_action.equals(Intent.ACTION_VIEW);
    }

    /**
     * NetworkTask.toIntentData packs a SyncAllTask into the intent, and startService hands the
     * intent to NetworkService.
     */
    public void startFullSync() {
        Intent intent = new Intent(this, NetworkService.class);
        SyncAllTask sat = new SyncAllTask();
        NetworkTask.toIntentData(intent, sat);
        startService(intent);
    }

    public void doPicSync() {
        // Picture upload starts only when Utils.isOnWiFi reports WiFi; otherwise nothing is
        // started.
        if (!Utils.isOnWiFi(this)) {
            return;
        }

        Intent intent = new Intent(this, NetworkService.class);
        PicUploadTask task = new PicUploadTask();
        NetworkTask.toIntentData(intent, task);
        startService(intent);
    }

    /**
     * Created on first use and then reused for this form's lifetime.
     */
    public SettingsStore getSettings() {
        if (mSettings == null) {
            mSettings = new SettingsStore(this);
        }
        return mSettings;
    }

    /**
     * Reads the multiply and add colors from string resources. If both are empty it returns null,
     * so callers skip tinting. An empty one counts as 0: an empty multiply with an add of #FF0000
     * paints solid red and keeps alpha. A color that does not parse is logged and also gives null.
     */
    public static LightingColorFilter getColorFilter(Context ctx) {
        LightingColorFilter filter = null;
        try {
            String muti_color = ctx.getString(R.string.filter_multi);
            String add_color = ctx.getString(R.string.filter_add);

            int mul = 0;
            int add = 0;

            if ((muti_color.length() != 0) || (add_color.length() != 0)) {
                if (muti_color.length() != 0) {
                    mul = Color.parseColor(muti_color);
                }
                if (add_color.length() != 0) {
                    add = Color.parseColor(add_color);
                }

                filter = new LightingColorFilter(mul, add);
            }
        } catch (Exception e) {
            SMELogger.addLog(ctx, "error loading the filter colors", e);
        }

        return filter;
    }

    /**
     * Tints the view's background with the resource filter. CheckBox backgrounds are left as they
     * are, and a null view, null filter or missing background does nothing.
     */
    public void setViewBg(View view) {
        if (view != null) {
            LightingColorFilter filter = getColorFilter(this);
            if (filter != null) {
                if (!(view instanceof CheckBox)) {
                    Drawable bg = view.getBackground();
                    if (bg != null) {
                        bg.setColorFilter(filter);
                    }
                }
            }
        }
    }

    protected String getShortDirName(String directory) {
        String short_name = directory;
        if (directory.lastIndexOf('/') != -1) {
            short_name = directory.substring(directory.lastIndexOf('/') + 1);
        }
        return short_name;
    }

    /**
     * getRunningTasks(1) returns the front task. The result is true only when that task's top
     * activity belongs to another package; an empty list gives false.
     */
    public boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Every returning child form sets the flag, so an onStart that follows before onResume
        // clears it does not ask for the PIN.
        mJustStarted.set(true);

        // keep asking for the PIN until it is entered correctly
        if ((requestCode == PIN_CODE_REQUEST) && (resultCode != RESULT_OK)) {
            // Back gives RESULT_CANCELED, so the PIN form opens again.
            startActivityForResult(new Intent(this, GetPinForm.class), PIN_CODE_REQUEST);
            return;
        }

    }

    /**
     * Undoes the increment from onStart, so the counter reaches 0 only when the last visible form
     * stops.
     */
    protected void onStop(){
        super.onStop();

        SMELogger.addLog(this, 5, "OnPause");
        mCounter.decrementAndGet();
    }

    /**
     * Asks for the PIN after the screen was off, but only when both a PIN and an auth token are
     * stored; otherwise wasScreenOn stays false and the next onResume checks again.
     */
    protected void onResume(){
        super.onResume();

        if (!wasScreenOn) {
            if ((getSettings().getPinCode() != null) && (getSettings().getAuthToken() != null)) {
                wasScreenOn = true;
                startActivityForResult(new Intent(this, GetPinForm.class), PIN_CODE_REQUEST);
            }

        }

        // The onStart that mJustStarted was set for has run, so a later return from the background
        // asks for the PIN.
        mJustStarted.set(false);

    }

    protected void onStart() {
        super.onStart();

        int my_acticties = mCounter.addAndGet(1);

        // ask for the PIN when the app comes back to the foreground
        if (mJustStarted.get()) {
            mJustStarted.set(false);
        }
        else if (my_acticties == 1) {
            if ((getSettings().getAuthToken() != null) && (getSettings().getPinCode() != null)) {
                startActivityForResult(new Intent(this, GetPinForm.class), PIN_CODE_REQUEST);
            }
        }

    }

    /**
     * Maps ACTION_SCREEN_OFF to false and ACTION_SCREEN_ON to true in the static wasScreenOn;
     * other actions change nothing.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wasScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wasScreenOn = true;
            }
        }

    }

    /**
     * Called when a server task completes; does nothing here. Subclasses override it to act on the
     * result or on err.
     */
    public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err) {
    }

    /**
     * Sets the result for the calling form before finishing, so its onActivityResult receives
     * result and data.
     */
    public void doFinish(int result, Intent data) {
        setResult(result, data);
        finish();
    }

    public void showForm( final Class newActivity, String data1, String data2 ) {
        showForm( newActivity, data1, data2, REQUEST_NONE );
    }

    /**
     * The array goes under GENERIC_DATA_TAG, the same key the single-string overloads use, so the
     * target must read the type it expects.
     */
    public void showForm( final Class newActivity, String[] data) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        inten.putExtra(GENERIC_DATA_TAG, data);
        startActivityForResult(inten, REQUEST_NONE);
    }

    /**
     * data1 goes under GENERIC_DATA_TAG and data2 under GENERIC_DATA_TAG2. Starting with
     * request_id lets the caller tell results apart.
     */
    public void showForm( final Class newActivity, String data1, String data2, int request_id ) {
        closeWaitDirect();
        Intent inten = new Intent(this, newActivity);
        inten.putExtra(GENERIC_DATA_TAG, data1);
        inten.putExtra(GENERIC_DATA_TAG2, data2);
        startActivityForResult(inten, request_id);
    }

    /**
     * Returns the field text, or null when it has fewer than min_value characters; in that case
     * the field shows the invalid-input message with error added. For example, min_value 3 and the
     * text "ab" give null. A missing or non-text view shows an error dialog and returns null.
     */
    String getValue(int field_id, String error, int min_value) {
        String s;
        try {
            s = ((TextView) findViewById(field_id)).getText().toString();
            if (s.length() < min_value) {
                ((TextView) findViewById(field_id)).setError(getString(R.string.Pleaseprovidevalidinput) + " " + error);

                return null;
            }
        }
        catch (Exception e) {
            showErr(getString(R.string.Pleaseprovidevalidinput), e);
            return null;
        }

        return s;
    }

    public void finish() {
        super.finish();


    }

    /**
     * hasFeature applies the same "yes" test to any string resource id, so features are switched
     * on and off in resources.
     */
    public boolean isLib() {
        return "yes".equals(getString(R.string.islib));
    }

    public boolean hasFeature(int feature_id) {
        return "yes".equals(getString(feature_id));
    }

    //For actionbar

    protected void showQuickAction(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * Add-only filter like the action bar tint. An empty menu_bg_color gives null, and a color
     * that does not parse is logged and gives null.
     */
    public static LightingColorFilter getActionMenuBgColor(Context ctx) {
        LightingColorFilter filter = null;
        try {
            String menu_color = ctx.getString(R.string.menu_bg_color);

            if (menu_color.length() != 0) {
                filter = new LightingColorFilter(0, Color.parseColor(menu_color));
            }

        } catch (Exception e) {
            SMELogger.addLog(ctx, "error loading the filter colors", e);
        }

        return filter;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        boolean exec = true;

        if (item_id == android.R.id.home) {
            // Up navigation closes the form with RESULT_CANCELED.
            doFinish(RESULT_CANCELED, null);
        }
        else if (item_id == R.id.quick_action) {
            // Looks up a view with the item's id to anchor the popup. The lookup can return null,
            // and the subclass popups check for it.
            showQuickAction(findViewById(item.getItemId()));
        }
        else if (item_id == MENU_ITEM_HELP) {
            showHelp();
        }
        else {
            exec = false;
        }

        return exec;
    }

    protected ActionItem makeItem(int id, int title_res, int img_id) {
        String title = getString( title_res );
        return makeItem(id, title, img_id);
    }

    /**
     * The icon is loaded from img_id; the int overload above resolves the title from a string
     * resource first.
     */
    protected ActionItem makeItem(int id, String title, int img_id) {
        Drawable img = getResources().getDrawable(img_id);
        return new ActionItem( id, title, img );
    }


}

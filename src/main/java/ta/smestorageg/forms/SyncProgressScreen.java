package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

public class SyncProgressScreen extends BaseActivity {
    /**
     * This must be set before the screen starts. onCreate reads it at once, and the poller only
     * refreshes it by its id.
     */
    public static BackgroundTask mTask;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);//must call super method first


        Button btn = (Button) findViewById(R.id.exitBtn);
        setViewBg(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_CODE_EXIT tells the caller the user left early, unlike RESULT_OK, which is
                // sent when the task completes.
                setResult(MainActivity.RESULT_CODE_EXIT);
                finish();
            }//onClick
        });

        mStatLines = new TextView[3];
        mStatLines[0] = (TextView) findViewById(R.id.stat_line1);
        mStatLines[1] = (TextView) findViewById(R.id.stat_line2);
        mStatLines[2] = (TextView) findViewById(R.id.stat_line3);

        updateStatus();
    }//onCreate

    @Override
    public int getLayoutXML() {
        return R.layout.sync_prg_form;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStop = false;

        (mPoller = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This polls about every 500 ms until the screen pauses, or a later resume
                    // starts another poller. Any exception ends polling with an error shown, until
                    // the next resume.
                    while (!mStop && mPoller == Thread.currentThread()) {
                        mTask = ServerCalls.getBgTaskInfo(getSettings(), mTask.getID());

                        Thread.sleep(500);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateStatus();
                            }
                        });
                    }//while
                } catch (Exception e) {
                    showErrT(getString(R.string.error_title), e);
                }//try
            }//run
        })).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStop = true;
    }

    TextView[] mStatLines;

    volatile boolean mStop;
    volatile Thread mPoller;

    void updateStatus() {
        mStatLines[0].setText(mTask.getValueSafe("bt_message"));
        mStatLines[1].setText(mTask.getValueSafe("bt_statustext"));
        mStatLines[2].setText(getString(R.string.Progress) + " " + mTask.getValueSafe("bt_procent") + "%");

        // A status of "c", in any case, means the task is complete.
        if (mTask.getValueSafe("bt_status").equalsIgnoreCase("c")) {
            setResult(RESULT_OK);
            finish();
        }//if
    }//updateStatus

}//SyncProgressScreen

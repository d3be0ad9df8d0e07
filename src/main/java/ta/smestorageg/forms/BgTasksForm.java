/*
 * Lists the user's server-side background tasks and lets the user restart or clear one.
 * doServerDataLoad gets the tasks on a worker thread with ServerCalls.getBackgroundTasks. Then, on
 * the main thread, it wraps them as ListItems for TasksAdapter, which shows each title, icon and
 * bt_message status. Selection sets mSelected from mTasks. A long click opens a popup that sends a
 * restart or clear request through ServerCallTask. When the call ends, onTaskFinished shows the
 * error, or starts a new BgTasksForm and finishes this one.
 */
package ta.smestorageg.forms;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

public class BgTasksForm extends GenericServerListForm {
    /**
     * Filled by doDataLoad. It is null before the first load, and getItems treats null as an empty
     * list.
     */
    BackgroundTask[]mTasks;
    /**
     * The task the long-click popup acts on. setSelected sets it and onNothingSelected clears it.
     */
    BackgroundTask mSelected;

    /**
     * Action ids of the popup items; ServerCallTask receives them as its request code.
     */
    static final int MENU_ITEM_CLEAR = 12;
    static final int MENU_ITEM_RESTART = 11;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getPageTitle() {
        return getString(R.string.bg_tasks);
    }

    /**
     * pos indexes mTasks directly. This works because getItems makes one item per task, in the
     * same order.
     */
    public void setSelected(int pos) {
        mSelected = mTasks[pos];
    }

    /**
     * The base handler runs first, then the popup opens at the pressed row. Returning true
     * consumes the long click.
     */
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        super.onItemLongClick(parent, view, position, id);

        showTaskOptions( view );
        return true;
    }

    /**
     * The task itself goes in mObject, so TasksAdapter can read its status from the item.
     */
    ListItem []getItems() {
        ListItem []res;
        if (mTasks == null) {
            res = new ListItem[0];
        }
        else {
            res = new ListItem[mTasks.length];
            for (int i = 0; i < mTasks.length; ++i) {
                res[i] = new ListItem(mTasks[i].getTitle(), R.drawable.ic_list_task);
                res[i].mObject = mTasks[i];
            }
        }

        return res;
    }

    void getIntentData() {
        //Nothing to do
    }

    /**
     * Runs on the worker thread of doServerDataLoad; any exception reaches that thread's catch.
     */
    void doDataLoad() throws Exception {
        mTasks = ServerCalls.getBackgroundTasks(getSettings());
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        setSelected(pos);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        mSelected = null;
    }

    /**
     * The wait dialog is shown on the main thread and the server call runs on a new thread. List
     * views are changed only inside the posted runnable, since views must be changed on the main
     * thread. On failure showErrT closes the wait and shows the error.
     */
    public void doServerDataLoad() {
        showWait();
        new Thread(new Runnable() {
            public void run() {
                try {
                    doDataLoad();
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Each load builds a new adapter and replaces the previous contents of
                            // the list.
                            mAdapter = new TasksAdapter( getItems() );
                            mList = (ListView)findViewById(R.id.listView);
                            mList.setAdapter(mAdapter);
                            mList.setOnItemClickListener(BgTasksForm.this);
                            mList.setOnItemLongClickListener(BgTasksForm.this);
                            mList.setOnItemSelectedListener(BgTasksForm.this);
                            closeWaitDirect();
                        }
                    });
                }
                catch (Exception e) {
                    showErrT(getString(R.string.Errorgettingloadingdatafromserver), e);
                }
            }
        }).start();
    }

    class TasksAdapter extends BaseListAdapter {
        /**
         * Read once per adapter; when it is null, icons are not tinted.
         */
        LightingColorFilter mFilter = BaseActivity.getColorFilter(BgTasksForm.this);

        public TasksAdapter( ListItem []items) {
            super(BgTasksForm.this, items);
        }

        /**
         * Reuses convertView when one is given. An mIconID of -1 means the item carries a Drawable
         * instead. With neither, a reused row keeps its previous icon.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.bg_task_list_item, parent, false);
            }
            else {
                view = convertView;
            }

            if (mItems[position].mIconID != -1) {
                ((ImageView)view.findViewById( R.id.icon ) ).setImageResource(mItems[position].mIconID);
            }
            else if (mItems[position].mIcon != null) {
                ((ImageView)view.findViewById( R.id.icon ) ).setImageDrawable( mItems[position].mIcon );
            }

            // Tints whatever drawable the icon view holds after the steps above.
            if (mFilter != null) {
                Drawable dr = ((ImageView)view.findViewById( R.id.icon ) ).getDrawable();
                if (dr != null) {
                    dr.setColorFilter(mFilter);
                }
            }


            ((TextView)view.findViewById( R.id.lbl_text ) ).setText(mItems[position].mTxt);


            // The status line comes from the task's bt_message value, read through getValueSafe.
            String status = ((BackgroundTask)mItems[position].mObject).getValueSafe("bt_message");
            ((TextView)view.findViewById( R.id.status_txt ) ).setText(status);

            return view;
        }
    }

    /**
     * Clear is offered only when the selected task is completed; Restart is always added. The
     * listener reads mSelected when an item is tapped, so it acts on the selection at that moment.
     */
    protected void showTaskOptions(View view) {
        if (view != null) {
            QuickAction options = new QuickAction(this);
            if (mSelected != null) {
                if (mSelected.isCompleted()) {
                    options.addActionItem(makeItem(MENU_ITEM_CLEAR, R.string.ClearEntry, R.drawable.ic_menu_discard));
                }
            }

            options.addActionItem(makeItem(MENU_ITEM_RESTART, R.string.Restart, R.drawable.ic_menu_restart));

            options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    String req = null;
                    switch (actionId) {
                        case MENU_ITEM_RESTART:
                            req = ServerCalls.makeRestartBGTask(getSettings(), mSelected.getID());
                            break;
                        case MENU_ITEM_CLEAR:
                            req = ServerCalls.makeDeleteBGTask(getSettings(), mSelected.getID());
                            break;
                    }

                    // req stays null for an unknown action id, and then no request is sent.
                    if (req != null) {
                        new ServerCallTask(BgTasksForm.this, actionId, null, req).execute();
                    }
                }
            });
            options.show(view);
        }
    }

    /**
     * Action bar popup holding only Help, and Help is added only when the HasHelp resource is
     * "yes".
     */
    @Override
    protected void showQuickAction(View view) {
        if (view != null) {
            QuickAction options = new QuickAction(this);

            if (hasFeature(R.string.HasHelp)) {
                options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
            }

            options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    switch (actionId) {
                        case MENU_ITEM_HELP:
                            showHelp();
                            break;
                    }
                }
            });

            options.show(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated only when HasHelp is "yes"; returning true lets the menu show in
        // either case.
        if (hasFeature(R.string.HasHelp)) {
            super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    @Override
    public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err) {
        if (err != null) {
            showErr(getString(R.string.error_title), err);
        }
        else {
            showForm(BgTasksForm.class);
            this.finish();
        }

    }

}

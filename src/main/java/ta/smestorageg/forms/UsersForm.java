/*
 * Lists the users of the group held in Utils.mSelectGroup, with that group's title as the page
 * title, and offers a quick-action menu to invite someone to the group. When the form is launched
 * with a SHARE_FILE_ID extra, it works as a picker: tapping a user returns that user's id and the
 * group id with RESULT_OK. Without that extra, taps do nothing. Utils.mSelectGroup must be set
 * before this form starts, because list positions index straight into its mUsers array.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;

public class UsersForm extends BaseActivity implements AdapterView.OnItemClickListener
{

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // getItems also sets the page title, so the title is taken from the selected group while
        // the list is built.
        mAdapter = new BaseListAdapter(this, getItems(), false, false);
        mList = (ListView) findViewById(R.id.listView);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // Only the presence of the extra matters here; its value is not read.
        mIsForShare = (getIntent().getStringExtra(GroupsForm.SHARE_FILE_ID) != null);

        //------------------------------

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
    }//onCreate

    protected String getPageTitle() {
        return Utils.mSelectGroup.gr_title;
    }

    @Override
    public int getLayoutXML() {
        return R.layout.main;
    }//getLayoutXML

    public void onItemClick(AdapterView a, View v, int pos, long id)
    {
      // pos is used directly as an index into mUsers. This holds because getItems built item i
      // from mUsers[i], in order.
      if (mIsForShare) {
              Intent data = new Intent();
              data.putExtra(GroupsForm.SHARE_USR_ID, Utils.mSelectGroup.mUsers[pos].getUserID());
              data.putExtra(GroupsForm.SHARE_GRP_ID, Utils.mSelectGroup.gr_id);
              setResult(RESULT_OK, data);
              finish();
          }//if
    }//onItemClick

    //-------------------------------------------------
    //-------------------------------------------------
    BaseListAdapter mAdapter;
    ListView mList;
    boolean mIsForShare;

    ListItem[] getItems()
    {
        // One list item per group member, in mUsers order, each with the individual-user icon; an
        // empty mUsers gives an empty list.
        ListItem[] res = new ListItem[Utils.mSelectGroup.mUsers.length];

        for(int i=0;i<res.length;i++)
        {
            String name = Utils.mSelectGroup.mUsers[i].getUserName();

            res[i] = new ListItem(name, R.drawable.ic_list_individual);
        }//for

        setPageTitleString(getPageTitle());

        return res;
    }//getItems

    //-------------------------------------------------
    //-------------------------------------------------
    final static int MENU_ITEM_INVITE = 11;
    /**
     * MENU_ITEM_INVITE and MENU_ITEM_HELP must stay distinct, because the click listener switches
     * on them. Help is offered only when the HasHelp feature is set.
     */
    @Override
    protected void showQuickAction(View v)
    {
      // A null anchor view shows nothing, since the popup is shown against that view.
      if (v != null)
      {
        QuickAction q_action = new QuickAction(this);

        q_action.addActionItem(makeItem(MENU_ITEM_INVITE, R.string.InviteUser, R.drawable.ic_menu_invite_user));



        if (hasFeature(R.string.HasHelp))
        {
          q_action.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
        }//if


        //setup the action item click listener
        q_action.setOnActionItemClickListener(
                new QuickAction.OnActionItemClickListener() {
                  @Override
                  public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                    // Action ids other than invite and help match no case and are ignored.
                    switch (actionId) {
                      case MENU_ITEM_INVITE:
                            showIniviteDlg();
                        break;
                      case MENU_ITEM_HELP:
                        showHelp();
                        break;

                    }//switch
                  }//onItemClick
                }//OnActionItemClickListener
        );

        //show on button clicked
        q_action.show(v);
      }//if
    }//showQuickAction

    //Helper
    void showIniviteDlg()
    {
        LayoutInflater factory = LayoutInflater.from(UsersForm.this);
        final View dlgView = factory.inflate(R.layout.inivite_usr_dlg, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(UsersForm.this);
        builder = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The field texts are read on the UI thread while the OK click runs, then captured
                // as final copies for the new thread that makes the server call.
                final String mail_ = ((EditText)dlgView.findViewById(R.id.mailToFld)).getText().toString();
                final String name_ = ((EditText)dlgView.findViewById(R.id.nameFld)).getText().toString();
                final String msg_ = ((EditText)dlgView.findViewById(R.id.msgFld)).getText().toString();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Only a failure produces feedback here, through showErrT called from
                            // this worker thread.
                            ServerCalls.doInviteToGroup(getSettings(), Utils.mSelectGroup.gr_id, mail_, name_, msg_);
                        } catch (Exception e) {
                            showErrT(getString(R.string.error_title), e);
                        }//try
                    }//run
                }).start();
            }
        });
        // Cancel's listener is empty, so the dialog just closes and no invite is sent.
        AlertDialog res = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create();
        res.setTitle(R.string.InviteUser);
        res.setView(dlgView);
        res.show();
    }//showIniviteDlg


}//UsersForm

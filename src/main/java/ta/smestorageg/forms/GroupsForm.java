/*
 * Lists collaboration groups fetched from the server and runs group actions or a share-with-group
 * flow, depending on whether the launching intent carries a file id. getIntentData picks the mode,
 * doDataLoad fills mGroups (plus sharing options in share mode), and getItems turns mGroups into
 * list rows. onItemClick runs the base handler and then opens the action menu or the share menu
 * for mSelected. Rename, delete and create call the server on a worker thread and, on success,
 * refershListFromThread replaces this activity with a fresh GroupsForm. In share mode, choosing a
 * user goes through UsersForm and comes back through onActivityResult with CHOOSE_USER into
 * showSharingDlg.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * Groups form
 */
public class GroupsForm extends GenericServerListForm {

	/**
	 * Intent extra key for the id of the file or folder being shared; getIntentData treats its
	 * presence as the switch into share mode.
	 */
	public static final String SHARE_FILE_ID = "SHARE_FILE_ID";

	/**
	 * Read only when a share id is present; it picks the folder call over the file call when the
	 * share is sent.
	 */
	public static final String SHARE_IS_DIR = "SHARE_IS_DIR";
	/**
	 * The next two keys are read from the UsersForm result in onActivityResult.
	 */
	public static final String SHARE_GRP_ID = "SHARE_GRP_ID";
	public static final String SHARE_USR_ID = "SHARE_USR_ID";

	/**
	 * Request code for the user picker; onActivityResult handles only this code itself and passes
	 * all others to the base class.
	 */
	public static final int CHOOSE_USER = 10;

	/**
	 * Action id for the quick-action menu; its switch tells this item apart from MENU_ITEM_HELP by
	 * value.
	 */
	static final int MENU_ITEM_NEW_GROUP = 11;

	/**
	 * Stays false unless a share id is present and the extra says true.
	 */
	boolean mIsDir;

	boolean mIsForShareFile;

	/**
	 * Filled by doDataLoad; getItems and setSelected both index it, so a list position equals an
	 * array index.
	 */
	BusinessGroup[] mGroups;

	BusinessGroup mSelected;

	/**
	 * Loaded only in share mode, and replaced by options built from an empty XmlData when the
	 * server call fails.
	 */
	OrgSharingOptions mOrgShareOptions;

	String mShareID;

	@Override
	protected String getPageTitle() {
		return mIsForShareFile ? getString(R.string.Selectagroup)
				: getString(R.string.CollaborationGroups);
	}

	@Override
	void setSelected(int pos) {
		// pos must lie within mGroups; getItems builds one row per group in array order, so list
		// positions map directly.
		mSelected = mGroups[pos];
	}

	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		// The dialogs capture mSelected at this moment as grp, so later changes to mSelected do
		// not affect an open dialog.
		super.onItemClick(adapter, view, pos, id);
		if (!mIsForShareFile) {
			showGroupActions(mSelected);
		} else {
			showShareDlg(mSelected);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView adapter, View view, int pos,
			long id) {
		super.onItemLongClick(adapter, view, pos, id);
		if (!mIsForShareFile) {
			showGroupActions(mSelected);
		}
		// Returning true consumes the long click; in share mode a long press does nothing beyond
		// the base handler.
		return true;
	}

	@Override
	ListItem[] getItems() {
		// Every row gets the same group icon and the group title as its label; an empty mGroups
		// yields an empty list.
		ListItem[] res = new ListItem[mGroups.length];
		for (int i = 0; i < mGroups.length; i++) {
			int curIcon = R.drawable.ic_list_group;
			String name = mGroups[i].gr_title;
			res[i] = new ListItem(name, curIcon);
		}
		return res;
	}

	void showGroupActions(final BusinessGroup grp) {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.Selectaction)
				.setItems(R.array.group_actions,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index into R.array.group_actions, so that array's
								// order must match cases 0 to 3; any other index is ignored.
								switch (which) {
								case 0:
									showUsers(grp);
									break;
								case 1:
									showRename(grp);
									break;
								case 2:
									showDelete(grp);
									break;
								case 3:
									showGroupData(grp);
									break;
								}
							}
						}).create();
		dlg.show();
	}

	void showShareDlg(final BusinessGroup grp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setTitle(R.string.Selectaction);
		builder.setItems(R.array.share_actions,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 picks a single user from the group; index 1 shares with the
						// whole group, passing a null user id and is_group true.
						switch (which) {
						case 0:
							showUsers(grp);
							break;
						case 1:
							showSharingDlg(grp.gr_id, null, true);
							break;
						}
					}
				}).create().show();
	}

	void showGroupData(final BusinessGroup group) {
		// Hands GroupDataForm the group id and title, packed by GroupFoldersData.toDataArray.
		showForm(
				GroupDataForm.class,
				new GroupFoldersData(group.gr_id, group.gr_title).toDataArray());
	}

	void showUsers(final BusinessGroup grp) {
		// UsersForm gets the group through the static Utils.mSelectGroup, so it is set before the
		// activity starts.
		Utils.mSelectGroup = grp;
		Intent inten = new Intent(GroupsForm.this, UsersForm.class);
		// Only share mode passes the share id and waits for a CHOOSE_USER result that carries the
		// chosen user back.
		if (mIsForShareFile) {
			inten.putExtra(SHARE_FILE_ID, mShareID);
			startActivityForResult(inten, CHOOSE_USER);
		} else {
			// Outside share mode the result comes back with REQUEST_NONE, which falls through to
			// super.onActivityResult.
			startActivityForResult(inten, REQUEST_NONE);
		}
	}

	void showRename(final BusinessGroup grp) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.rename_dlg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The text is read on the UI thread before the worker starts; the name is
						// not checked, so an empty string is sent as it is.
						final String new_name = ((EditText) dlgView
								.findViewById(R.id.new_name)).getText()
								.toString();
						showWait();
						new Thread(new Runnable() {
							public void run() {
								try {
									ServerCalls.renameGroup(getSettings(),
											new_name, grp.gr_id);
									// Success restarts the form so the new title shows; any
									// failure goes to showErrT instead.
									refershListFromThread();
								} catch (Exception e) {
									// unable to rename
									showErrT(getString(R.string.error_title),
											e);
								}
							}
						}).start();
					}
				});
		AlertDialog res = builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		res.setTitle(R.string.Rename);
		res.setView(dlgView);
		// Shows the current title next to the input so the user sees what is being renamed.
		TextView old_name = (TextView) dlgView.findViewById(R.id.old_name);
		old_name.setText(grp.gr_title);
		res.show();
	}

	void showDelete(final BusinessGroup grp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showWait();
						new Thread(new Runnable() {
							public void run() {
								try {
									// Runs only after OK; Cancel closes the dialog without a
									// server call.
									ServerCalls.deleteGroup(getSettings(),
											grp.gr_id);
									refershListFromThread();
								} catch (Exception e) {
									// unable to delete
									showErrT(getString(R.string.error_title),
											e);
								}
							}
						}).start();
					}
				});
		AlertDialog dlg = builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dlg.setTitle(R.string.Delete);
		dlg.setMessage(getString(R.string.DeleteConfirm) + " " + grp.gr_title);
		dlg.show();
	}

	@Override
	void getIntentData() {
		// The mode depends only on whether SHARE_FILE_ID is present; without it mIsDir keeps its
		// default of false.
		mShareID = getIntent().getStringExtra(SHARE_FILE_ID);
		if (mShareID != null) {
			mIsDir = getIntent().getBooleanExtra(SHARE_IS_DIR, false);
		}
		mIsForShareFile = mShareID != null;
		if (mIsForShareFile) {
			setTitleString(getString(R.string.Selectagroup));
		} else {
			setTitleString(getString(R.string.CollaborationGroups));
		}
	}

	@Override
	void doDataLoad() throws Exception {
		// A failure loading groups propagates to the caller, but a failure loading sharing options
		// is absorbed so share mode can still list groups.
		mGroups = ServerCalls.getGroupsList(getSettings());
		if (mIsForShareFile) {
			try {
				mOrgShareOptions = ServerCalls
						.getUserSharingOptions(getSettings());
			} catch (Exception er) {
				mOrgShareOptions = new OrgSharingOptions(new XmlData());
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView adapter, View view, int pos, long id) {
		setSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView adapter) {
		mSelected = null;
	}

	public void showSharingDlg(final String grp_id, final String id,
			final boolean is_group) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.share_file_dlg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final String msg = ((EditText) dlgView
								.findViewById(R.id.msgFld)).getText()
								.toString();
						String exp = ((EditText) dlgView
								.findViewById(R.id.ExpFld)).getText()
								.toString();
						// Empty input or "0" keeps 0; "7" becomes 7; "abc" shows an error and
						// returns without sharing; "-3" parses to -3 and is sent as it is.
						int exp_days = 0;
						if ((exp != null) && !(exp.length() <= 0)
								&& !exp.equals("0")) {
							try {
								exp_days = Integer.parseInt(exp);
							} catch (NumberFormatException e) {
								showErr(getString(R.string.Pleaseprovidevalidinput), null);
								return;
							}
						}
						final int exp_days_f = exp_days;
						// A group-wide share sends "0" as the user id; a single-user share sends
						// the id picked in UsersForm.
						final String user_id = is_group ? "0" : id;
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// The folder call takes an extra false argument that the file
									// call lacks.
									if (mIsDir) {
										ServerCalls.doShareFolderWithGroup(
												getSettings(), grp_id,
												exp_days_f, msg, mShareID,
												user_id, false);
									} else {
										ServerCalls.doShareFileWithGroup(
												getSettings(), grp_id,
												exp_days_f, msg, mShareID,
												user_id);
									}
									// doFinish is posted to mHandler so it runs on the UI thread,
									// returning RESULT_OK to whoever started the share.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											doFinish(RESULT_OK, null);
										}
									});
								} catch (Exception err) {
									showErrT(getString(R.string.error_title),
											err);
								}
							}
						}).start();
					}
				});
		AlertDialog res = builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		res.setTitle(R.string.ShareFile);
		res.setView(dlgView);
		res.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_USER) {
			// Set on every CHOOSE_USER return, whether or not a user was picked.
			mJustStarted.set(true);
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK, data must be non-null; is_group is false, so the chosen user id is
				// sent instead of "0".
				String usrid = data.getStringExtra(SHARE_USR_ID);
				String grpid = data.getStringExtra(SHARE_GRP_ID);
				showSharingDlg(grpid, usrid, false);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void showQuickAction(View view) {
		if (view != null) {
			QuickAction options = new QuickAction(this);
			// Creating groups is offered only outside share mode; help appears only when the
			// HasHelp feature is on.
			if (!mIsForShareFile) {
				options.addActionItem(makeItem(MENU_ITEM_NEW_GROUP, R.string.NewGroup,
						R.drawable.ic_menu_new_group));

			}
			if (hasFeature(R.string.HasHelp)) {
				options.addActionItem(makeItem(MENU_ITEM_HELP,
						R.string.Help, R.drawable.ic_menu_help));
			}
			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction source, int pos,
						int actionId) {
					switch (actionId) {
					case MENU_ITEM_NEW_GROUP:
						showNewGroupDlg();
						break;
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
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			// Failure to enable up navigation is ignored, so the form still opens if no action bar
			// is available.
			getSupportActionBar().setDisplayHomeAsUpEnabled(
					true);
		} catch (Exception er) {

		}
	}

	void showNewGroupDlg() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.new_group_dlg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {
						final String name_ = ((EditText) dlgView
								.findViewById(R.id.nameFld)).getText().toString();
						final String descr_ = ((EditText) dlgView
								.findViewById(R.id.descrFld)).getText()
								.toString();
						showWait();
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									ServerCalls.createNewGroup(getSettings(),
											name_, descr_);
									refershListFromThread();
								} catch (Exception err) {
									showErrT(getString(R.string.error_title),
											err);

								}
							}
						}).start();
					}
				});
		AlertDialog res = builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		res.setTitle(R.string.NewGroup);
		res.setView(dlgView);
		res.show();
	}

	/**
	 * Refreshes by restarting rather than reloading: it starts a new GroupsForm without share
	 * extras, so the new one opens in normal mode, then finishes this one with RESULT_OK. It posts
	 * to mHandler so worker threads can call it.
	 */
	public void refershListFromThread() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(GroupsForm.this, GroupsForm.class);
				startActivityForResult(intent,
						REQUEST_NONE);
				doFinish(Activity.RESULT_OK, null);
			}
		});
	}	
}

/*
 * Drives the group screens against the test server and checks each result both on screen and
 * through ServerCalls. The helper group reads the server's group list again on every call, and
 * members reads from it. groupWith builds a two-member group by creating it and inviting a second
 * server user by mail address. The helper as swaps the token held in the shared mSettings, so
 * server calls inside a step run under another user's name. Each test first logs in as its own
 * user, because every later server call and screen reads the token from mSettings.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.GroupDataForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.UsersForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.GroupUser;
import ta.smestorageg.xml.dataobjects.LoginTokenData;

/** Collaboration groups, their members, their shared data, and the lists of shared files. */
public class GroupJobsTest extends AppTestBase {

	/** The group of this title as the server lists it, or null. */
	BusinessGroup group(String title) throws Exception {
		// Fetches the full list again on every call, so two calls may see different server states.
		// When several groups share a title, the first one listed is returned.
		for (BusinessGroup g : ServerCalls.getGroupsList(mSettings))
			if (g.gr_title.equals(title))
				return g;
		return null;
	}

	List<String> members(String title) throws Exception {
		List<String> res = new ArrayList<>();
		// Throws NullPointerException when no group has this title, since group then returns null.
		// The names keep the order of the group's mUsers array.
		for (GroupUser u : group(title).mUsers)
			res.add(u.getUserName());
		return res;
	}

	/**
	 * Lets a lambda throw checked exceptions, which Runnable does not allow, so server calls can
	 * run directly inside as.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Runs the server calls of the step as another user, then takes the first token back. */
	void as(String user, Step step) throws Exception {
		// Saves both the token and the auto-login code, so the finally block puts back exactly the
		// pair that was in force.
		String token = mSettings.getAuthToken(), code = mSettings.getAutoLoginCode();
		// The login that addServerUser returns is signed in with the same password it was created
		// with.
		LoginTokenData t = ServerCalls.getToken(mSettings, addServerUser(user, "pw"), "pw");
		mSettings.setAuthToken(t.getToken(), t.getAutoLoginCode());
		try {
			step.run();
		} finally {
			// Restores the token in finally, so a failing assertion inside the step does not leave
			// the rest of the test running as the other user.
			mSettings.setAuthToken(token, code);
		}
	}

	/** Makes a group with the other user in it. */
	BusinessGroup groupWith(String title, String member) throws Exception {
		// The group is looked up by title afterwards, because the result of createNewGroup is not
		// used for its id.
		ServerCalls.createNewGroup(mSettings, title, "");
		// The invite is addressed by mail, built from the new user's login plus the example
		// domain. The last two arguments are left null.
		ServerCalls.doInviteToGroup(mSettings, group(title).gr_id, addServerUser(member, "pw") + "@files.example", null,
				null);
		// Fetches the group again, so the returned object reflects the server after the invite.
		return group(title);
	}

	@Test
	public void listsGroupsWithTheirActions() throws Exception { // C01
		MainActivity main = loginAdvanced("u11c1");
		ServerCalls.createNewGroup(mSettings, "Alpha", "first");
		groupWith("Beta", "u11c1m");
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		// Tapping a row opens the actions dialog. Its items are then read, in their exact order,
		// from the latest alert dialog.
		tapRow(form, "Beta");
		assertTrue(texts(listView(form)).containsAll(List.of("Alpha", "Beta")));
		assertEquals(List.of("Users", "Rename", "Delete", "Group files"),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	@Test
	public void createsGroup() throws Exception { // C02
		GroupsForm form = openFromMainMenu(loginAdvanced("u11c2"), R.string.groups);
		loaded(form);
		tapQuickAction(form, R.string.NewGroup);
		// The description typed into descrFld is checked on the server below, not on screen.
		fillDialogAndConfirm(R.id.nameFld, "Team", R.id.descrFld, "our work");
		tapRow(reopened(form), "Team");
		assertEquals("our work", group("Team").gr_description);
	}

	@Test
	public void renamesGroup() throws Exception { // C03
		MainActivity main = loginAdvanced("u11c3");
		ServerCalls.createNewGroup(mSettings, "Old", "");
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		tapRow(form, "Old");
		chooseDialogItem("Rename");
		fillDialogAndConfirm(R.id.new_name, "New");
		tapRow(reopened(form), "New");
		// Checks that the old title is gone from the server, not only replaced in the list.
		assertNull(group("Old"));
	}

	@Test
	public void deletesGroup() throws Exception { // C04
		MainActivity main = loginAdvanced("u11c4");
		ServerCalls.createNewGroup(mSettings, "Gone", "");
		ServerCalls.createNewGroup(mSettings, "Kept", "");
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		tapRow(form, "Gone");
		chooseDialogItem("Delete");
		confirmDialog();
		GroupsForm again = reopened(form);
		tapRow(again, "Kept");
		// Checks the removal twice, in the reopened list and in the server's own list.
		assertTrue(!texts(listView(again)).contains("Gone"));
		assertNull(group("Gone"));
	}

	@Test
	public void showsMembers() throws Exception { // C05
		MainActivity main = loginAdvanced("u11c5");
		groupWith("Crew", "u11c5m");
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		tapRow(form, "Crew");
		chooseDialogItem("Users");
		UsersForm users = startNext(form);
		// The creator must be listed first and the invited member second, in exactly that order.
		assertEquals(List.of("u11c5", "u11c5m"), texts(listView(users)));
	}

	@Test
	public void invitesUser() throws Exception { // C06
		loginAdvanced("u11c6");
		ServerCalls.createNewGroup(mSettings, "Club", "");
		// The form is built from an empty Intent, so the group it works on is set beforehand in
		// the static Utils.mSelectGroup.
		Utils.mSelectGroup = group("Club");
		UsersForm users = Robolectric.buildActivity(UsersForm.class, new Intent()).setup().get();
		tapQuickAction(users, R.string.InviteUser);
		fillDialogAndConfirm(R.id.mailToFld, addServerUser("u11c6m", "pw") + "@files.example", R.id.nameFld, "Fay",
				R.id.msgFld, "join");
		// Polls the server, because the new member appears only after the form's own server call
		// has completed.
		waitForServer(() -> members("Club").contains("u11c6m"));
	}

	@Test
	public void browsesGroupData() throws Exception { // C07
		MainActivity main = loginAdvanced("u11c7");
		ServerCalls.createNewGroup(mSettings, "Docs", "");
		// Creates two folders under the root id "0", each holding one file, and shares both with
		// the same group.
		String dir = cloudFolder("0", "Plans").getID(), dir2 = cloudFolder("0", "Notes").getID();
		upload(dir, "p.txt", "plan");
		upload(dir2, "n.txt", "note");
		ServerCalls.doShareFolderWithGroup(mSettings, group("Docs").gr_id, 0, null, dir, "0", false);
		ServerCalls.doShareFolderWithGroup(mSettings, group("Docs").gr_id, 0, null, dir2, "0", false);
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		tapRow(form, "Docs");
		chooseDialogItem("Group files");
		GroupDataForm data = startNext(form);
		// The first tap on a row starts nothing, as the null check proves. Only a second tap on
		// the same row opens that folder's files.
		tapRow(data, "Plans");
		assertNull(shadowOf(data).peekNextStartedActivity());
		tapRow(data, "Plans");
		waitForRow(startNext(data), "p.txt");
		// back in the group's list, the other shared folder opens with its own files
		tapRow(data, "Notes");
		tapRow(data, "Notes");
		waitForRow(startNext(data), "n.txt");
	}

	/** GroupsForm as the explorer's "Share with group" starts it. */
	static GroupsForm sharing(String id, boolean dir) {
		// With these two extras, the actions dialog offers the share items that the test then
		// chooses.
		return Robolectric.buildActivity(GroupsForm.class, new Intent()
				.putExtra(GroupsForm.SHARE_FILE_ID, id).putExtra(GroupsForm.SHARE_IS_DIR, dir)).setup().get();
	}

	@Test
	public void sharesWithMemberAndWithWholeGroup() throws Exception { // C08
		loginAdvanced("u11c8");
		groupWith("Pals", "u11c8m");
		String file = upload("0", "s.txt", "share me").getID(), dir = cloudFolder("0", "Box").getID();
		GroupsForm form = sharing(file, false);
		tapRow(form, "Pals");
		chooseDialogItem("Share with a user");
		// The intent is peeked before startNext, so the same request can be passed to
		// receiveResult below.
		Intent toUsers = shadowOf(form).peekNextStartedActivity();
		UsersForm users = startNext(form);
		tapRow(users, "u11c8m");
		// Hands the member's pick back by hand, because Robolectric does not deliver results
		// between activities on its own.
		shadowOf(form).receiveResult(toUsers, Activity.RESULT_OK, shadowOf(users).getResultIntent());
		// An expiry of 3 is accepted. The form finishing is the sign that the share went through.
		fillDialogAndConfirm(R.id.msgFld, "look", R.id.ExpFld, "3");
		waitFor(form::isFinishing);
		GroupsForm form2 = sharing(dir, true);
		tapRow(form2, "Pals");
		chooseDialogItem("Share with the whole group");
		fillDialogAndConfirm(R.id.msgFld, "all", R.id.ExpFld, "99999999999"); // too many days
		// The out-of-range expiry is refused with the invalid-input message, and the form stays
		// open for another try.
		assertTrue(awaitMessage().startsWith(form2.getString(R.string.Pleaseprovidevalidinput)));
		assertFalse(form2.isFinishing());
		tapRow(form2, "Pals");
		chooseDialogItem("Share with the whole group");
		// This time only the message is filled in, and the share with the whole group goes
		// through.
		fillDialogAndConfirm(R.id.msgFld, "all");
		waitFor(form2::isFinishing);
		// Checked as the member: exactly the one file and the one folder must be listed as shared
		// with them.
		as("u11c8m", () -> {
			assertEquals(List.of("s.txt"), fileNames(ServerCalls.getAllShared(mSettings, false).mFilesSharedForMe));
			assertEquals(List.of("Box"), fileNames(ServerCalls.getAllShared(mSettings, false).mDirsSharedForMe));
		});
	}

	/** SharedFilesForm as MainActivity.showSharedFiles opens it. */
	static SharedFilesForm shared(boolean byMe) {
		return Robolectric.buildActivity(SharedFilesForm.class, new Intent()
				.putExtra("USE_SERVER_DATA", true).putExtra("WHO_SHARES_TAG", byMe)).setup().get();
	}

	@Test
	public void listsFilesSharedWithMeAndByMe() throws Exception { // SharedFilesForm
		loginAdvanced("u11c9");
		as("u11c9m", () -> {
			// Inside the step, mSettings holds u11c9m's token. So groupWith makes u11c9m the
			// creator and invites u11c9.
			String gid = groupWith("Share", "u11c9").gr_id;
			for (String name : List.of("One", "Two")) {
				String dir = cloudFolder("0", name).getID();
				upload(dir, name + ".txt", name);
				ServerCalls.doShareFolderWithGroup(mSettings, gid, 0, null, dir, "0", false);
			}
			// Adds a loose file at the root, shared on its own beside the two folders.
			ServerCalls.doShareFileWithGroup(mSettings, gid, 0, null, upload("0", "loose.txt", "x").getID(), "0");
		});
		SharedFilesForm forMe = shared(false);
		// The tap opens the branch for Two, while the list still shows the other folder and the
		// loose file.
		tapRow(forMe, "Two");
		assertTrue(texts(listView(forMe)).containsAll(List.of("One", "loose.txt")));
		SharedFilesForm branch = startNext(forMe);
		longPressRow(branch, "Two.txt");
		tapPopupRow(R.string.Download);
		assertDownloaded(branch, "Two.txt", "Two");

		// Back as u11c9 after the step, so this folder belongs to u11c9 and is listed under shared
		// by me.
		String mine = cloudFolder("0", "Mine").getID();
		ServerCalls.doShareFolderWithGroup(mSettings, group("Share").gr_id, 0, null, mine, "0", false);
		SharedFilesForm byMe = shared(true);
		tapRow(byMe, "Mine");
		// A folder shared by oneself opens by passing its id as DIR_ID to the next screen.
		assertEquals(mine, shadowOf(byMe).getNextStartedActivity().getStringExtra("DIR_ID"));
	}

	@Test
	public void groupListKeepsEachGroupsFields() throws Exception {
		loginAdvanced("u11c10");
		groupWith("First", "u11c10m");
		ServerCalls.createNewGroup(mSettings, "Second", "two");
		BusinessGroup second = group("Second");
		// Members come back in the same order, creator first.
		assertEquals(List.of("u11c10", "u11c10m"), members("First"));
		// The second group keeps its own description, the permissions "0" and private "n" the
		// server reports, and its creator as its first user. Values from the first group must not
		// leak into it.
		assertEquals(List.of("two", "0", "n", "u11c10"), Arrays.asList(second.gr_description, second.gr_permissions,
				second.gr_private, second.mUsers[0].getUserName()));
	}

	@Test
	public void memberCannotRenameOthersGroup() throws Exception {
		MainActivity main = loginAdvanced("u11c11");
		// The other user creates the group, so u11c11 is only an invited member.
		as("u11c11m", () -> groupWith("Theirs", "u11c11"));
		GroupsForm form = openFromMainMenu(main, R.string.groups);
		tapRow(form, "Theirs");
		chooseDialogItem("Rename");
		fillDialogAndConfirm(R.id.new_name, "Mine");
		// Waits for the refusal alert. String.valueOf keeps a null message from failing the poll
		// before the alert arrives.
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.contains("Only the group's creator can change it"));
		// The form stays open and the group still has its old title.
		assertTrue(!form.isFinishing() && group("Theirs") != null);
	}
}

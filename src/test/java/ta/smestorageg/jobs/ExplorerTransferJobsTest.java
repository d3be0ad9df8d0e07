/*
 * Covers the explorer's jobs that move or share files: share links, group sharing, the cloud
 * clipboard, uploads from the picker, the gallery and a URL, read-only folders, sync, the filebox
 * and the folder picker. Each test logs in its own user and seeds the server with ServerCalls,
 * then drives the screens and checks the toast, dialog, clipboard, started intent or server state
 * that the job leaves. uploads carries out the encryption dialog and the upload service run shared
 * by both upload tests. clipboard reads the device clipboard, which the share-link and filebox
 * tests compare against the dialogs they show.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FilePickerForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The explorer's jobs that move or share files (spec B): links, groups, clipboard, uploads, sync, filebox, picker. */
public class ExplorerTransferJobsTest extends ExplorerTestSupport {

	static String clipboard() {
		// Reads the system clipboard as text, as the app's copy-to-clipboard steps leave it.
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
				.getText().toString();
	}

	@Test
	public void shareLinkIsCopiedAndOpensTheFile() throws Exception {
		MainActivity main = login("u10sharelink", "pw");
		upload("0", "card.txt", "hello");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "card.txt");
		tapPopupRow(R.string.Share___);
		tapPopupRow(R.string.GetURL);
		// Waits for the link dialog to show its password field before filling it, because it is
		// shown after the share choice.
		waitFor(() -> shownDialog().findViewById(R.id.passFld) != null);
		// Sets the link to expire after 2 days and leaves the password empty.
		fillDialogAndConfirm(R.id.share_exp_days_fld, "2");
		waitFor(() -> shadowOf(shownDialog()).getMessage().toString().contains(root.getString(R.string.copiedtoclipboard)));
		// The dialog's message begins with the copied link, and fetching that link returns the
		// file's content "hello".
		assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith(clipboard()));
		assertEquals("hello", new String(new URL(clipboard()).openStream().readAllBytes()));
	}

	@Test
	public void shareWithGroupSharesAndSaysSo() throws Exception {
		MainActivity main = login("u10group", "pw");
		CloudFileInfo f = upload("0", "plan.txt", "x");
		ServerCalls.createNewGroup(mSettings, "Team", "");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "plan.txt");
		tapPopupRow(R.string.Share___);
		tapPopupRow(R.string.SharewithGroup);
		ShadowActivity.IntentForResult req = shadowOf(root).peekNextStartedActivityForResult();
		// Group sharing starts the groups screen for a result with request code 21, carrying the
		// file's ID.
		assertEquals(21, req.requestCode);
		assertEquals(f.getID(), req.intent.getStringExtra(GroupsForm.SHARE_FILE_ID));
		GroupsForm groups = loaded(startNext(root));
		tapRow(groups, "Team");
		// Picking the group's row opens a list dialog; its second item leads to the message dialog
		// filled next.
		chooseDialogItem(1);
		fillDialogAndConfirm(R.id.msgFld, "for you");
		waitFor(groups::isFinishing);
		handResultBack(root, groups);
		// The groups screen's result makes the explorer show the Fileshared toast, and the server
		// lists plan.txt as shared.
		assertEquals(root.getString(R.string.Fileshared), ShadowToast.getTextOfLatestToast());
		assertEquals("plan.txt", ServerCalls.getAllShared(mSettings, true).getFiles(true)[0].getFileName());
	}

	@Test
	public void clipboardTakesAFileAndPastesItIntoAFolder() throws Exception {
		MainActivity main = login("u10clip", "pw");
		upload("0", "note.txt", "x");
		CloudFileInfo dir = cloudFolder("0", "Box");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "note.txt");
		tapPopupRow(R.string.SendtoCloudClipboard);
		// Sending to the clipboard is carried out on the server later, so the test waits until the
		// clipboard holds the one file.
		waitForServer(() -> ServerCalls.getClipboardFiles(mSettings, false).length == 1);
		CloudsFileExplorer box = openFolder(root, "Box");
		tapQuickAction(box, R.string.PasteFromClipboard);
		waitFor(() -> shownDialog().getListView() != null);
		// The paste dialog lists the clipboard's files; the first entry is taken, then the paste
		// is confirmed and the folder reloads.
		chooseDialogItem(0);
		reloads(box, () -> confirmDialog());
		assertTrue(shown(box).contains("note.txt"));
		assertNotNull(cloudFile(dir.getID(), "note.txt"));
		tapQuickAction(box, R.string.ViewClipBoard);
		// The ViewClipBoard action just opens the clipboard screen.
		assertEquals(CloudClipBoardForm.class.getName(),
				shadowOf(box).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uploadFileFromThePicker() throws Exception {
		MainActivity main = login("u10upfile", "pw");
		writeFile(new File(Environment.getExternalStorageDirectory(), "report.txt"), "numbers");
		CloudsFileExplorer root = explorer(main);
		tapQuickAction(root, R.string.UploadFile);
		// The upload action starts the file picker for a result with request code 12.
		assertEquals(12, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		FilePickerForm picker = startNext(root);
		tapRow(picker, "report.txt");
		handResultBack(root, picker);
		uploads(root, "report.txt", "numbers");
	}

	@Test
	public void uploadPictureFromTheGallery() throws Exception {
		MainActivity main = login("u10uppic", "pw");
		writeFile(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), "jpeg");
		// Registers FilesProvider under the authority "media", which is the authority of the
		// gallery's EXTERNAL_CONTENT_URI, so the picked URIs below reach it.
		Robolectric.setupContentProvider(FilesProvider.class, "media");
		CloudsFileExplorer root = explorer(main);
		tapQuickAction(root, R.string.UploadPic);
		ShadowActivity.IntentForResult req = shadowOf(root).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, req.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, req.intent.getData());
		// a picked item that the gallery no longer knows: said so, nothing to upload
		shadowOf(root).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));
		assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith(root.getString(R.string.Nofilesfound)));
		shownDialog().dismiss();
		shadowOf(root).receiveResult(req.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(req.intent.getData(), "photo.jpg")));
		uploads(root, "photo.jpg", "jpeg");
	}

	/** The server calls that mail a file's link and upload a text as a file; no screen offers them today. */
	@Test
	public void linkIsMailedUnderANameWithSpacesAndTextIsUploaded() throws Exception {
		login("u10contents", "pw");
		CloudFileInfo f = upload("0", "plan.txt", "x");
		ServerCalls.sendLink(mSettings, "Ann & Bo", f.getID(), "fay@example.org", "see this");
		ServerCalls.doUploadFileContents(mSettings, "0", "memo.txt", "plain words", null, null);
		assertEquals("plain words", cloudText("0", "memo.txt"));
	}

	/** Leaves the password empty, runs the upload and sees the file listed and on the server. */
	void uploads(CloudsFileExplorer root, String name, String text) throws Exception {
		// Both upload paths first ask about encryption; confirming with the password field left
		// empty uploads the file as it is.
		assertEquals(root.getString(R.string.FileEncryption), shadowOf(shownDialog()).getTitle());
		reloads(root, () -> {
			confirmDialog();
			assertEquals(root.getString(R.string.Uploadstarting), ShadowToast.getTextOfLatestToast());
			// The upload runs in the network service, which this test starts itself after the
			// Uploadstarting toast, inside the reload wait.
			startNextNetworkService();
		});
		assertTrue(shown(root).contains(name));
		// The file lands in the root folder ("0") with the text written locally.
		assertEquals(text, cloudText("0", name));
	}

	@Test
	public void readOnlyFolderRefusesUploadsAndWarnsOnSync() throws Exception {
		login("u10readonly", "pw");
		CloudFileInfo dir = cloudFolder("0", "Shared");
		// as a parent explorer opens a folder whose fi_access marks it read-only
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class)
				.putExtra(CloudsFileExplorer.DIR_ID_TAG, dir.getID()).putExtra(CloudsFileExplorer.DIR_NAME_TAG, "Shared")
				.putExtra(CloudsFileExplorer.READ_ONLY_TAG, true);
		CloudsFileExplorer ex = loaded(Robolectric.buildActivity(CloudsFileExplorer.class, intent).setup().get());
		String refused = ex.getString(R.string.CloudErr1);
		tapQuickAction(ex, R.string.UploadFile);
		// Each upload path is refused with the same CloudErr1 toast; the toasts are reset between
		// steps so that each assertion sees only its own.
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tapQuickAction(ex, R.string.UploadPic);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tapOptionsMenuItem(ex, R.id.upload_file);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// None of the refused uploads starts another screen.
		assertNull(shadowOf(ex).getNextStartedActivity());
		tapQuickAction(ex, R.string.AddFoldertoSync);
		// Adding a read-only folder to sync gives its own warning rather than the upload refusal.
		assertEquals(ex.getString(R.string.Folderisreadonly), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadFromUrlFetchesAndRefreshes() throws Exception {
		MainActivity main = login("u10fromurl", "pw");
		CloudFileInfo src = upload("0", "source.txt", "from the web");
		CloudFileInfo dir = cloudFolder("0", "Web");
		// Asks the server for a download link of source.txt, with empty values for the other link
		// options.
		String link = XmlPullParsing.getFileURL(XmlPullParsing.getResponseData(mSettings,
				ServerCalls.getFileURLEx(mSettings, src.getID(), "", "", "", "", false)));
		CloudsFileExplorer web = openFolder(explorer(main), "Web");
		// other.txt is added after the folder was listed, so it can show only once the URL upload
		// has reloaded the list.
		upload(dir.getID(), "other.txt", "x");
		tapQuickAction(web, R.string.UploadfromURL);
		reloads(web, () -> fillDialogAndConfirm(R.id.new_name, link));
		assertTrue(shown(web).contains("other.txt"));
		// The server fetches the URL later, so the copy of source.txt is awaited on the server
		// rather than in the list.
		waitForServer(() -> cloudFile(dir.getID(), "source.txt") != null);
	}

	@Test
	public void folderIsAddedToSync() throws Exception {
		MainActivity main = login("u10sync", "pw");
		CloudFileInfo dir = cloudFolder("0", "Music");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "Music");
		tapPopupRow(R.string.AddtoSync);
		assertEquals(root.getString(R.string.Folderadded), ShadowToast.getTextOfLatestToast());
		String base = mSettings.getBaseFolderPath();
		// Adding to sync makes a local folder with the same name under the base folder path.
		assertTrue(new File(base, "Music").isDirectory());
		SyncFolderData[] synced = SyncManager.getSyncedFolders(base);
		// The newest synced entry is the last one and holds the cloud folder's ID.
		assertEquals(dir.getID(), synced[synced.length - 1].mRemoteID);
		longPressRow(root, "Music");
		tapPopupRow(R.string.AddtoSync);
		// A second add of the same folder is refused with the already-in-sync toast.
		assertEquals(root.getString(R.string.Folderisalreadyinsync), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileboxOpensAndGivesItsMailAddress() throws Exception {
		MainActivity main = login("u10filebox", "pw");
		// The filebox is found by the folder name "My filebox" in the root.
		CloudFileInfo box = cloudFolder("0", "My filebox");
		upload(box.getID(), "mailed.txt", "x");
		tapQuickAction(main, R.string.FileBox);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		CloudsFileExplorer ex = loaded(startNext(main));
		assertTrue(shown(ex).contains("mailed.txt"));
		tapQuickAction(ex, R.string.AddFoldertoSync);
		SyncFolderData[] synced = SyncManager.getSyncedFolders(mSettings.getBaseFolderPath());
		// Syncing the filebox maps it to a local folder of the same name under the base folder
		// path.
		assertEquals(new File(mSettings.getBaseFolderPath(), "My filebox"), new File(synced[synced.length - 1].mLocalPath));
		tapQuickAction(ex, R.string.FileBoxMail);
		// The filebox mail action copies the box's mail address to the clipboard and shows it in a
		// dialog; the message shows the clipboard text if the pattern does not match.
		assertTrue(clipboard(), clipboard().matches("filebox\\.\\w+@files\\.example"));
		assertTrue(shadowOf(shownDialog()).getMessage().toString().contains(clipboard()));
	}

	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		login("u10picker", "pw");
		CloudFileInfo dir = cloudFolder("0", "Target");
		// as the screens that ask for a cloud folder open it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class)
				.putExtra(CloudsFileExplorer.REQUEST_TAG, 115);
		CloudsFileExplorer root = loaded(Robolectric.buildActivity(CloudsFileExplorer.class, intent).setup().get());
		tapRow(root, "Target");
		// The picker's request code 115 is passed on to each child explorer, so the chosen folder
		// can travel back up the chain.
		assertEquals(115, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		CloudsFileExplorer sub = loaded(startNext(root));
		tapQuickAction(sub, R.string.CurFolder);
		// Choosing the current folder ends the child at once; its result then makes the root
		// finish with the folder's ID and name.
		assertTrue(sub.isFinishing());
		handResultBack(root, sub);
		assertTrue(root.isFinishing());
		assertEquals(dir.getID(), shadowOf(root).getResultIntent().getStringExtra("DIR_ID"));
		assertEquals("Target", shadowOf(root).getResultIntent().getStringExtra("DIR_NAME"));
	}
}

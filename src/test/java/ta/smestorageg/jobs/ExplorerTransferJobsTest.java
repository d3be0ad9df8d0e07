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
import java.nio.file.Files;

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
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
				.getText().toString();
	}

	@Test
	public void shareLinkIsCopiedAndOpensTheFile() throws Exception {
		MainActivity main = login("u10sharelink", "pw");
		put("0", "card.txt", "hello");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "card.txt");
		pick(root, R.string.Share___);
		pick(root, R.string.GetURL);
		waitFor(() -> dialog().findViewById(R.id.passFld) != null);
		ok(R.id.share_exp_days_fld, "2");
		waitFor(() -> shadowOf(dialog()).getMessage().toString().contains(root.getString(R.string.copiedtoclipboard)));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(clipboard()));
		assertEquals("hello", new String(new URL(clipboard()).openStream().readAllBytes()));
	}

	@Test
	public void shareWithGroupSharesAndSaysSo() throws Exception {
		MainActivity main = login("u10group", "pw");
		CloudFileInfo f = put("0", "plan.txt", "x");
		ServerCalls.createNewGroup(mSettings, "Team", "");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "plan.txt");
		pick(root, R.string.Share___);
		pick(root, R.string.SharewithGroup);
		ShadowActivity.IntentForResult req = shadowOf(root).peekNextStartedActivityForResult();
		assertEquals(21, req.requestCode);
		assertEquals(f.getID(), req.intent.getStringExtra(GroupsForm.SHARE_FILE_ID));
		GroupsForm groups = loaded(startNext(root));
		tapRow(list(groups), "Team");
		shadowOf(dialog()).clickOnItem(1);
		ok(R.id.msgFld, "for you");
		waitFor(groups::isFinishing);
		back(root, groups);
		assertEquals(root.getString(R.string.Fileshared), ShadowToast.getTextOfLatestToast());
		assertEquals("plan.txt", ServerCalls.getAllShared(mSettings, true).getFiles(true)[0].getFileName());
	}

	@Test
	public void clipboardTakesAFileAndPastesItIntoAFolder() throws Exception {
		MainActivity main = login("u10clip", "pw");
		put("0", "note.txt", "x");
		CloudFileInfo dir = folder("0", "Box");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "note.txt");
		pick(root, R.string.SendtoCloudClipboard);
		waitForServer(() -> ServerCalls.getClipboardFiles(mSettings, false).length == 1);
		CloudsFileExplorer box = open(root, "Box");
		qa(box, R.string.PasteFromClipboard);
		waitFor(() -> dialog().getListView() != null);
		shadowOf(dialog()).clickOnItem(0);
		reloads(box, () -> ok());
		assertTrue(shown(box).contains("note.txt"));
		assertNotNull(onServer(dir.getID(), "note.txt"));
		qa(box, R.string.ViewClipBoard);
		assertEquals(CloudClipBoardForm.class.getName(),
				shadowOf(box).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uploadFileFromThePicker() throws Exception {
		MainActivity main = login("u10upfile", "pw");
		Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "numbers".getBytes());
		CloudsFileExplorer root = explorer(main);
		qa(root, R.string.UploadFile);
		assertEquals(12, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		FilePickerForm picker = startNext(root);
		tapRow(list(picker), "report.txt");
		back(root, picker);
		uploads(root, "report.txt", "numbers");
	}

	@Test
	public void uploadPictureFromTheGallery() throws Exception {
		MainActivity main = login("u10uppic", "pw");
		Files.write(new File(Environment.getExternalStorageDirectory(), "photo.jpg").toPath(), "jpeg".getBytes());
		Robolectric.setupContentProvider(FilesProvider.class, "media");
		CloudsFileExplorer root = explorer(main);
		qa(root, R.string.UploadPic);
		ShadowActivity.IntentForResult req = shadowOf(root).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, req.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, req.intent.getData());
		shadowOf(root).receiveResult(req.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(req.intent.getData(), "photo.jpg")));
		uploads(root, "photo.jpg", "jpeg");
	}

	/** Leaves the password empty, runs the upload and sees the file listed and on the server. */
	void uploads(CloudsFileExplorer root, String name, String text) throws Exception {
		assertEquals(root.getString(R.string.FileEncryption), shadowOf(dialog()).getTitle());
		reloads(root, () -> {
			ok();
			assertEquals(root.getString(R.string.Uploadstarting), ShadowToast.getTextOfLatestToast());
			runService();
		});
		assertTrue(shown(root).contains(name));
		assertEquals(text, content(onServer("0", name)));
	}

	@Test
	public void readOnlyFolderRefusesUploadsAndWarnsOnSync() throws Exception {
		login("u10readonly", "pw");
		CloudFileInfo dir = folder("0", "Shared");
		// as a parent explorer opens a folder whose fi_access marks it read-only
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class)
				.putExtra(CloudsFileExplorer.DIR_ID_TAG, dir.getID()).putExtra(CloudsFileExplorer.DIR_NAME_TAG, "Shared")
				.putExtra(CloudsFileExplorer.READ_ONLY_TAG, true);
		CloudsFileExplorer ex = loaded(Robolectric.buildActivity(CloudsFileExplorer.class, intent).setup().get());
		String refused = ex.getString(R.string.CloudErr1);
		qa(ex, R.string.UploadFile);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		qa(ex, R.string.UploadPic);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(ex).clickMenuItem(R.id.upload_file);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ex).getNextStartedActivity());
		qa(ex, R.string.AddFoldertoSync);
		assertEquals(ex.getString(R.string.Folderisreadonly), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadFromUrlFetchesAndRefreshes() throws Exception {
		MainActivity main = login("u10fromurl", "pw");
		CloudFileInfo src = put("0", "source.txt", "from the web");
		CloudFileInfo dir = folder("0", "Web");
		String link = XmlPullParsing.getFileURL(XmlPullParsing.getResponseData(mSettings,
				ServerCalls.getFileURLEx(mSettings, src.getID(), "", "", "", "", false)));
		CloudsFileExplorer web = open(explorer(main), "Web");
		put(dir.getID(), "other.txt", "x");
		qa(web, R.string.UploadfromURL);
		reloads(web, () -> ok(R.id.new_name, link));
		assertTrue(shown(web).contains("other.txt"));
		waitForServer(() -> onServer(dir.getID(), "source.txt") != null);
	}

	@Test
	public void folderIsAddedToSync() throws Exception {
		MainActivity main = login("u10sync", "pw");
		CloudFileInfo dir = folder("0", "Music");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "Music");
		pick(root, R.string.AddtoSync);
		assertEquals(root.getString(R.string.Folderadded), ShadowToast.getTextOfLatestToast());
		String base = mSettings.getBaseFolderPath();
		assertTrue(new File(base, "Music").isDirectory());
		SyncFolderData[] synced = SyncManager.getSyncedFolders(base);
		assertEquals(dir.getID(), synced[synced.length - 1].mRemoteID);
	}

	@Test
	public void fileboxOpensAndGivesItsMailAddress() throws Exception {
		MainActivity main = login("u10filebox", "pw");
		CloudFileInfo box = folder("0", "My filebox");
		put(box.getID(), "mailed.txt", "x");
		qa(main, R.string.FileBox);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		CloudsFileExplorer ex = loaded(startNext(main));
		assertTrue(shown(ex).contains("mailed.txt"));
		qa(ex, R.string.FileBoxMail);
		assertTrue(clipboard(), clipboard().matches("filebox\\.\\w+@files\\.example"));
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(clipboard()));
	}

	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		login("u10picker", "pw");
		CloudFileInfo dir = folder("0", "Target");
		// as the screens that ask for a cloud folder open it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class)
				.putExtra(CloudsFileExplorer.REQUEST_TAG, 115);
		CloudsFileExplorer root = loaded(Robolectric.buildActivity(CloudsFileExplorer.class, intent).setup().get());
		tapRow(list(root), "Target");
		assertEquals(115, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		CloudsFileExplorer sub = loaded(startNext(root));
		qa(sub, R.string.CurFolder);
		assertTrue(sub.isFinishing());
		back(root, sub);
		assertTrue(root.isFinishing());
		assertEquals(dir.getID(), shadowOf(root).getResultIntent().getStringExtra("DIR_ID"));
		assertEquals("Target", shadowOf(root).getResultIntent().getStringExtra("DIR_NAME"));
	}
}

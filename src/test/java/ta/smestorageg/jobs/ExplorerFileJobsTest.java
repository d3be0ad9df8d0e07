package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FileCommnetsForm;
import ta.smestorageg.forms.FileInfoForm;
import ta.smestorageg.forms.ThumbNailPreview;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileProp;

/** The explorer's jobs on one file (spec B): thumbnails, download, views, marks, lock, comments. */
public class ExplorerFileJobsTest extends ExplorerTestSupport {
	/**
	 * Both fields are set only by thumbnail(); cached() needs both, so it is usable only after
	 * that setup.
	 */
	CloudsFileExplorer mExplorer;
	CloudFileInfo mPic;

	/** Opens the explorer on a picture and returns its row's icon once the thumbnail is cached. */
	ImageView thumbnail(String user) throws Exception {
		// as on a device, a picture file that is not there decodes to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MainActivity main = login(user, "pw");
		// A real 200x100 PNG is encoded with ImageIO, because with invalid image data disallowed,
		// arbitrary bytes would decode to no bitmap and no thumbnail would be cached.
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		mPic = upload("0", "pic.png", png.toByteArray(), null);
		mExplorer = explorer(main);
		// The picture is the user's only file, so row 0 is its row.
		ImageView icon = (ImageView) rowView(listView(mExplorer), 0).findViewById(R.id.icon);
		waitFor(() -> cached(72).exists());
		return icon;
	}

	File cached(int px) {
		// The cache path is built from folder "0", the file id and the pixel size; for example,
		// file id 42 at 72 px gives SME_CACHE/0/&fi_id=42&thumbnail=72.
		return new File(mExplorer.getCacheDir(), "SME_CACHE/0/&fi_id=" + mPic.getID() + "&thumbnail=" + px);
	}

	@Test
	public void thumbnailOpensItsPreview() throws Exception {
		thumbnail("u10thumb").performClick();
		ThumbNailPreview preview = startNext(mExplorer);
		ImageView image = (ImageView) preview.findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() != null);
		// The preview caches its own copy sized to the screen width, a separate entry from the
		// 72-pixel row thumbnail.
		assertTrue(cached(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels).exists());
		image.performClick();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void thumbnailCacheIsClearedAfterConfirming() throws Exception {
		// A long press on the thumbnail asks to clear the cache, and confirming deletes the cached
		// 72-pixel file.
		thumbnail("u10thumbdel").performLongClick();
		assertEquals(mExplorer.getString(R.string.ClearCache), shadowOf(shownDialog()).getTitle());
		confirmDialog();
		assertFalse(cached(72).exists());
	}

	@Test
	public void downloadAndViewSavesAndOpensTheFile() throws Exception {
		MainActivity main = login("u10download", "pw");
		upload("0", "song.txt", "la la");
		CloudsFileExplorer root = explorer(main);
		tapRow(root, "song.txt");
		tapPopupRow(R.string.DownloadandView);
		assertEquals(root.getString(R.string.Downloadstarting), ShadowToast.getTextOfLatestToast());
		// The download runs in a network service that starts only when the test starts it, so the
		// toast is checked first.
		startNextNetworkService();
		// The file is saved under the base folder with its own name, and a viewer is then started
		// on that file's Uri.
		File local = new File(mSettings.getBaseFolder(), "song.txt");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(local), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		assertEquals("la la", new String(Files.readAllBytes(local.toPath())));
	}

	@Test
	public void encryptedDownloadNeedsItsPasswordAndKeepsTheLocalCopyUntilThen() throws Exception {
		MainActivity main = login("u10secret", "pw");
		upload("0", "s.txt", "secret".getBytes(), "open sesame");
		File local = new File(mSettings.getBaseFolder(), "s.txt");
		// The local copy starts with different content, so any overwrite is visible.
		writeFile(local, "mine");
		CloudsFileExplorer root = explorer(main);
		// The wrong password must leave the local file as it was; the right one replaces it with
		// the decrypted "secret".
		download(root, "s.txt", "wrong");
		assertEquals("mine", new String(Files.readAllBytes(local.toPath())));
		download(root, "s.txt", "open sesame");
		assertEquals("secret", new String(Files.readAllBytes(local.toPath())));
	}

	/** Downloads with the password, confirming the overwrite; waits until the service is done. */
	void download(CloudsFileExplorer root, String name, String password) {
		longPressRow(root, name);
		tapPopupRow(R.string.Download);
		assertEquals(root.getString(R.string.FilePassword), shadowOf(shownDialog()).getTitle());
		fillDialogAndConfirm(R.id.passFld, password);
		// After the password, a second dialog asks before overwriting, and its message ends with
		// the file's name.
		assertTrue(shadowOf(shownDialog()).getMessage().toString().endsWith("override " + name));
		confirmDialog();
		// The content is read only once the started service is done, so the check cannot race the
		// write.
		waitDone(startNextNetworkService());
	}

	@Test
	public void cloudViewOpensTheServersViewer() throws Exception {
		MainActivity main = login("u10cloudview", "pw");
		CloudFileInfo pdf = upload("0", "plan.pdf", "%PDF-1.4");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "plan.pdf");
		tapPopupRow(R.string.CloudView);
		waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		String url = shadowOf(root).getNextStartedActivity().getDataString();
		assertTrue(url.contains("viewer=google&id=" + pdf.getID()));
		assertEquals("%PDF-1.4", new String(new URL(url).openStream().readAllBytes()));
	}

	@Test
	public void favouriteIsMarkedThenOfferedForRemoval() throws Exception {
		MainActivity main = login("u10fav", "pw");
		upload("0", "best.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "best.txt");
		reloads(root, () -> tapPopupRow(R.string.MakeFavorite));
		// The mark is read from the server's listing, and the next popup must offer the opposite
		// action.
		assertTrue(cloudFile("0", "best.txt").isFavorite());
		longPressRow(root, "best.txt");
		assertTrue(popupRowTitles().contains(root.getString(R.string.RemoveFavorite)));
	}

	@Test
	public void makePublicMarksTheFile() throws Exception {
		MainActivity main = login("u10public", "pw");
		upload("0", "open.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "open.txt");
		reloads(root, () -> tapPopupRow(R.string.MakePublic));
		assertTrue(cloudFile("0", "open.txt").isPublic());
		longPressRow(root, "open.txt");
		assertTrue(popupRowTitles().contains(root.getString(R.string.RemovePublic)));
	}

	@Test
	public void detailsShowTheListedData() throws Exception {
		MainActivity main = login("u10details", "pw");
		upload("0", "memo.txt", "12345");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "memo.txt");
		tapPopupRow(R.string.Details);
		// Non-breaking spaces in the message are turned into plain spaces so the substring checks
		// match.
		String msg = shadowOf(shownDialog()).getMessage().toString().replace('\u00a0', ' ');
		// The size shown is 5 because "12345" is five bytes.
		assertTrue(msg, msg.contains("Name: memo.txt\n") && msg.contains("(bytes) : 5\n") && msg.contains("Public: No"));
	}

	@Test
	public void fileInfoLocksTheFile() throws Exception {
		login("u10info", "pw");
		CloudFileInfo f = upload("0", "deed.txt", "x");
		// as the notes screen opens it, from the server's full info
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileInfoForm.class)
				.putExtra(FileInfoForm.FILE_EX_INFO_TAG, FileProp.fromList(XmlPullParsing.getFileDetials(
						XmlPullParsing.getResponseData(mSettings, ServerCalls.makeFileInfoReq(mSettings, f.getID())))))
				.putExtra(FileInfoForm.FILE_EX_ID_TAG, f.getID());
		FileInfoForm form = Robolectric.buildActivity(FileInfoForm.class, intent).setup().get();
		assertTrue(texts(listView(form)).contains("deed.txt"));
		form.findViewById(R.id.lock_btn).performClick();
		// The form finishes after the lock request, and only then is the server's flag checked.
		waitFor(form::isFinishing);
		assertTrue(cloudFile("0", "deed.txt").isLocked());
	}

	@Test
	public void lockAndUnlockAnOrganisationFile() throws Exception {
		MainActivity main = login("u10lock", "pw");
		// The user is put in an organisation before the upload; Lock and Unlock then toggle the
		// server's flag, and the popup goes back to offering Lock.
		sServer.setOrganisation("u10lock", "7");
		upload("0", "policy.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "policy.txt");
		reloads(root, () -> tapPopupRow(R.string.Lock));
		assertTrue(cloudFile("0", "policy.txt").isLocked());
		longPressRow(root, "policy.txt");
		reloads(root, () -> tapPopupRow(R.string.Unlock));
		assertFalse(cloudFile("0", "policy.txt").isLocked());
		longPressRow(root, "policy.txt");
		assertTrue(popupRowTitles().contains(root.getString(R.string.Lock)));
	}

	@Test
	public void commentsAreShownAndAdded() throws Exception {
		MainActivity main = login("u10comments", "pw");
		CloudFileInfo f = upload("0", "draft.txt", "x");
		// The first comment is added straight on the server, so the form must load it from there.
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, f.getID(), "first"));
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "draft.txt");
		tapPopupRow(R.string.Comments);
		waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		FileCommnetsForm form = startNext(root);
		assertTrue(texts(form.findViewById(R.id.listView1)).contains("first"));
		((EditText) form.findViewById(R.id.newMsgFld)).setText("second");
		form.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> texts(form.findViewById(R.id.listView1)).contains("second"));
		// Two comments on the server show that the sent text was stored, not only added to the
		// list on screen.
		assertEquals(2, XmlPullParsing.getFileCommnets(XmlPullParsing.getResponseData(mSettings,
				ServerCalls.makeGetFileComments(mSettings, f.getID()))).length);
	}

	@Test
	public void recycledRowKeepsNoTapsOfTheRowBefore() throws Exception {
		// The picture row gets a thumbnail and a comment, which give its icons click handlers,
		// while plain.txt has neither.
		thumbnail("u10recycle");
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, mPic.getID(), "nice"));
		upload("0", "plain.txt", "x");
		reloads(mExplorer, () -> tapQuickAction(mExplorer, R.string.Refresh));
		// Passing null builds a fresh row for the picture; performClick returns true only when a
		// click listener is set.
		View picRow = listView(mExplorer).getAdapter().getView(rowPosition(listView(mExplorer), "pic.png"), null,
				listView(mExplorer));
		assertTrue(picRow.findViewById(R.id.icon_more).performClick() && picRow.findViewById(R.id.icon).performClick());
		// Passing the picture's row as the view to reuse for plain.txt must clear both click
		// listeners, or taps on plain.txt would act on the picture.
		View reused = listView(mExplorer).getAdapter().getView(rowPosition(listView(mExplorer), "plain.txt"), picRow,
				listView(mExplorer));
		assertFalse(reused.findViewById(R.id.icon_more).performClick() || reused.findViewById(R.id.icon).performClick());
	}
}

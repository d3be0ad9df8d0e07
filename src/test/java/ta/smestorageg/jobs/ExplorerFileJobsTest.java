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
	CloudsFileExplorer mExplorer;
	CloudFileInfo mPic;

	/** Opens the explorer on a picture and returns its row's icon once the thumbnail is cached. */
	ImageView thumbnail(String user) throws Exception {
		// as on a device, a picture file that is not there decodes to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MainActivity main = login(user, "pw");
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		mPic = put("0", "pic.png", png.toByteArray(), null);
		mExplorer = explorer(main);
		ImageView icon = (ImageView) rowView(list(mExplorer), 0).findViewById(R.id.icon);
		waitFor(() -> cached(72).exists());
		return icon;
	}

	File cached(int px) {
		return new File(mExplorer.getCacheDir(), "SME_CACHE/0/&fi_id=" + mPic.getID() + "&thumbnail=" + px);
	}

	@Test
	public void thumbnailOpensItsPreview() throws Exception {
		thumbnail("u10thumb").performClick();
		ThumbNailPreview preview = startNext(mExplorer);
		ImageView image = (ImageView) preview.findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() != null);
		assertTrue(cached(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels).exists());
		image.performClick();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void thumbnailCacheIsClearedAfterConfirming() throws Exception {
		thumbnail("u10thumbdel").performLongClick();
		assertEquals(mExplorer.getString(R.string.ClearCache), shadowOf(dialog()).getTitle());
		ok();
		assertFalse(cached(72).exists());
	}

	@Test
	public void downloadAndViewSavesAndOpensTheFile() throws Exception {
		MainActivity main = login("u10download", "pw");
		put("0", "song.txt", "la la");
		CloudsFileExplorer root = explorer(main);
		tapRow(list(root), "song.txt");
		pick(root, R.string.DownloadandView);
		assertEquals(root.getString(R.string.Downloadstarting), ShadowToast.getTextOfLatestToast());
		runService();
		File local = new File(mSettings.getBaseFolder(), "song.txt");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(local), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		assertEquals("la la", new String(Files.readAllBytes(local.toPath())));
	}

	@Test
	public void encryptedDownloadNeedsItsPasswordAndKeepsTheLocalCopyUntilThen() throws Exception {
		MainActivity main = login("u10secret", "pw");
		put("0", "s.txt", "secret".getBytes(), "open sesame");
		File local = new File(mSettings.getBaseFolder(), "s.txt");
		Files.write(local.toPath(), "mine".getBytes());
		CloudsFileExplorer root = explorer(main);
		download(root, "s.txt", "wrong");
		assertEquals("mine", new String(Files.readAllBytes(local.toPath())));
		download(root, "s.txt", "open sesame");
		assertEquals("secret", new String(Files.readAllBytes(local.toPath())));
	}

	/** Downloads with the password, confirming the overwrite; waits until the service is done. */
	void download(CloudsFileExplorer root, String name, String password) {
		longPress(root, name);
		pick(root, R.string.Download);
		assertEquals(root.getString(R.string.FilePassword), shadowOf(dialog()).getTitle());
		ok(R.id.passFld, password);
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("override " + name));
		ok();
		waitDone(runService());
	}

	@Test
	public void cloudViewOpensTheServersViewer() throws Exception {
		MainActivity main = login("u10cloudview", "pw");
		CloudFileInfo pdf = put("0", "plan.pdf", "%PDF-1.4");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "plan.pdf");
		pick(root, R.string.CloudView);
		waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		String url = shadowOf(root).getNextStartedActivity().getDataString();
		assertTrue(url.contains("viewer=google&id=" + pdf.getID()));
		assertEquals("%PDF-1.4", new String(new URL(url).openStream().readAllBytes()));
	}

	@Test
	public void favouriteIsMarkedThenOfferedForRemoval() throws Exception {
		MainActivity main = login("u10fav", "pw");
		put("0", "best.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "best.txt");
		reloads(root, () -> pick(root, R.string.MakeFavorite));
		assertTrue(onServer("0", "best.txt").isFavorite());
		longPress(root, "best.txt");
		assertTrue(popup().contains(root.getString(R.string.RemoveFavorite)));
	}

	@Test
	public void makePublicMarksTheFile() throws Exception {
		MainActivity main = login("u10public", "pw");
		put("0", "open.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "open.txt");
		reloads(root, () -> pick(root, R.string.MakePublic));
		assertTrue(onServer("0", "open.txt").isPublic());
		longPress(root, "open.txt");
		assertTrue(popup().contains(root.getString(R.string.RemovePublic)));
	}

	@Test
	public void detailsShowTheListedData() throws Exception {
		MainActivity main = login("u10details", "pw");
		put("0", "memo.txt", "12345");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "memo.txt");
		pick(root, R.string.Details);
		String msg = shadowOf(dialog()).getMessage().toString().replace('\u00a0', ' ');
		assertTrue(msg, msg.contains("Name: memo.txt\n") && msg.contains("(bytes) : 5\n") && msg.contains("Public: No"));
	}

	@Test
	public void fileInfoLocksTheFile() throws Exception {
		login("u10info", "pw");
		CloudFileInfo f = put("0", "deed.txt", "x");
		// as the notes screen opens it, from the server's full info
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileInfoForm.class)
				.putExtra(FileInfoForm.FILE_EX_INFO_TAG, FileProp.fromList(XmlPullParsing.getFileDetials(
						XmlPullParsing.getResponseData(mSettings, ServerCalls.makeFileInfoReq(mSettings, f.getID())))))
				.putExtra(FileInfoForm.FILE_EX_ID_TAG, f.getID());
		FileInfoForm form = Robolectric.buildActivity(FileInfoForm.class, intent).setup().get();
		assertTrue(texts(form.findViewById(R.id.listView)).contains("deed.txt"));
		form.findViewById(R.id.lock_btn).performClick();
		waitFor(form::isFinishing);
		assertTrue(onServer("0", "deed.txt").isLocked());
	}

	@Test
	public void lockAndUnlockAnOrganisationFile() throws Exception {
		MainActivity main = login("u10lock", "pw");
		sServer.setOrganisation("u10lock", "7");
		put("0", "policy.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "policy.txt");
		reloads(root, () -> pick(root, R.string.Lock));
		assertTrue(onServer("0", "policy.txt").isLocked());
		longPress(root, "policy.txt");
		reloads(root, () -> pick(root, R.string.Unlock));
		assertFalse(onServer("0", "policy.txt").isLocked());
		longPress(root, "policy.txt");
		assertTrue(popup().contains(root.getString(R.string.Lock)));
	}

	@Test
	public void commentsAreShownAndAdded() throws Exception {
		MainActivity main = login("u10comments", "pw");
		CloudFileInfo f = put("0", "draft.txt", "x");
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, f.getID(), "first"));
		CloudsFileExplorer root = explorer(main);
		longPress(root, "draft.txt");
		pick(root, R.string.Comments);
		waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		FileCommnetsForm form = startNext(root);
		assertTrue(texts(form.findViewById(R.id.listView1)).contains("first"));
		((EditText) form.findViewById(R.id.newMsgFld)).setText("second");
		form.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> texts(form.findViewById(R.id.listView1)).contains("second"));
		assertEquals(2, XmlPullParsing.getFileCommnets(XmlPullParsing.getResponseData(mSettings,
				ServerCalls.makeGetFileComments(mSettings, f.getID()))).length);
	}

	@Test
	public void recycledRowKeepsNoTapsOfTheRowBefore() throws Exception {
		thumbnail("u10recycle");
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, mPic.getID(), "nice"));
		put("0", "plain.txt", "x");
		reloads(mExplorer, () -> qa(mExplorer, R.string.Refresh));
		View picRow = list(mExplorer).getAdapter().getView(row(list(mExplorer), "pic.png"), null, list(mExplorer));
		assertTrue(picRow.findViewById(R.id.icon_more).performClick() && picRow.findViewById(R.id.icon).performClick());
		View reused = list(mExplorer).getAdapter().getView(row(list(mExplorer), "plain.txt"), picRow, list(mExplorer));
		assertFalse(reused.findViewById(R.id.icon_more).performClick() || reused.findViewById(R.id.icon).performClick());
	}
}

package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.SortRemoteFilesForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The cloud explorer's jobs (spec B): browse, refresh, sort, make, rename and delete. */
public class ExplorerJobsTest extends ExplorerTestSupport {

	@Test
	public void browseOpensSubfolderWithItsFiles() throws Exception {
		MainActivity main = login("u10browse", "pw");
		CloudFileInfo dir = folder("0", "Reports");
		CloudFileInfo q1 = put(dir.getID(), "q1.txt", "four");
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, q1.getID(), "seen"));
		CloudsFileExplorer root = explorer(main);
		tapRow(list(root), "Reports");
		ShadowActivity.IntentForResult next = shadowOf(root).peekNextStartedActivityForResult();
		assertEquals(112, next.requestCode);
		assertEquals(dir.getID(), next.intent.getStringExtra(CloudsFileExplorer.DIR_ID_TAG));
		assertFalse(next.intent.getBooleanExtra(CloudsFileExplorer.READ_ONLY_TAG, true));
		CloudsFileExplorer sub = loaded(startNext(root));
		assertEquals("Reports", title(sub));
		assertEquals(Arrays.asList("q1.txt", "4 B"), shown(sub));
		// the comments marker shows on the row, and the listing is kept in the cache
		assertNotNull(((ImageView) list(sub).getChildAt(0).findViewById(R.id.icon_more)).getDrawable());
		assertTrue(new File(sub.getCacheDir(), "SME_CACHE/" + dir.getID() + "_.sme").exists());
	}

	@Test
	public void refreshShowsWhatTheCacheHides() throws Exception {
		MainActivity main = login("u10refresh", "pw");
		CloudsFileExplorer root = explorer(main);
		put("0", "late.txt", "x");
		reloads(root, root::doServerDataLoad);
		assertFalse(shown(root).contains("late.txt"));
		reloads(root, () -> qa(root, R.string.Refresh));
		assertTrue(shown(root).contains("late.txt"));
	}

	@Test
	public void sortBySizeReordersTheList() throws Exception {
		MainActivity main = login("u10sort", "pw");
		put("0", "a.txt", "longest text");
		put("0", "b.txt", "short");
		CloudsFileExplorer root = explorer(main);
		shadowOf(root).clickMenuItem(R.id.menu_filter);
		Intent req = shadowOf(root).peekNextStartedActivityForResult().intent;
		assertEquals(22, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		SortRemoteFilesForm sort = startNext(root);
		((RadioButton) sort.findViewById(R.id.sortBySize)).setChecked(true);
		sort.findViewById(R.id.saveBtn).performClick();
		try {
			shadowOf(root).receiveResult(req, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
			assertEquals(Arrays.asList("b.txt", "5 B", "a.txt", "12 B"), shown(root));
		} finally {
			shadowOf(root).receiveResult(req, Activity.RESULT_OK,
					new Intent().putExtra("GENERIC_DATA_TAG", R.id.sortByName));
		}
	}

	@Test
	public void newFolderIsMadeAndListed() throws Exception {
		MainActivity main = login("u10mkdir", "pw");
		CloudsFileExplorer root = explorer(main);
		qa(root, R.string.new_folder);
		reloads(root, () -> ok(R.id.nameFld, "Plans", R.id.descrFld, "for May"));
		assertTrue(shown(root).contains("Plans"));
		assertTrue(onServer("0", "Plans").isDirectory());
	}

	@Test
	public void renameChangesTheName() throws Exception {
		MainActivity main = login("u10rename", "pw");
		put("0", "old.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "old.txt");
		pick(root, R.string.menu_rename);
		reloads(root, () -> ok(R.id.new_name, " new.txt "));
		assertEquals("new.txt", shown(root).get(0));
		assertNull(onServer("0", "old.txt"));
		assertNotNull(onServer("0", "new.txt"));
	}

	@Test
	public void deleteRemovesAfterConfirming() throws Exception {
		MainActivity main = login("u10delete", "pw");
		folder("0", "Junk");
		CloudsFileExplorer root = explorer(main);
		longPress(root, "Junk");
		pick(root, R.string.menu_delete);
		reloads(root, () -> ok());
		assertFalse(shown(root).contains("Junk"));
		assertNull(onServer("0", "Junk"));
	}
}

/*
 * Gives a logged-in user a folder "Reports" holding plan.txt, creates SMEDocumentsProvider, and
 * then reaches it only through the application's ContentResolver with DocumentsContract Uris built
 * on AUTH. The tests cover the roots, listing children, single-document rows, search, reading a
 * file through a pipe, refusing write access, and deleting. rows() turns any answered cursor into
 * a map from display name to document id in row order, so tests can look rows up by name.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.content.provider.SMEDocumentsProvider;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * The documents provider (CP01-CP05) as Android calls it: through the ContentResolver on
 * DocumentsContract Uris of the manifest's authority, for a user with a folder "Reports" holding
 * plan.txt on the server stand-in.
 */
public class DocumentsProviderJobsTest extends AppTestBase {

	/**
	 * Every Uri in these tests is built on this authority, so it must match the one the provider
	 * is registered under.
	 */
	static final String AUTH = "ta.smestorageg.documents";
	ContentResolver mResolver;
	String mFolderId;
	CloudFileInfo mPlan;

	@Before
	public void userWithAFolderAndAFile() throws Exception {
		login("u14a", "pw");
		// Parent "0" is the root document; the returned id is what the root's listing must show
		// for Reports.
		mFolderId = ServerCalls.getSyncFolderID(mSettings, "Reports", "0");
		mPlan = upload(mFolderId, "plan.txt", "the plan");
		// Creating the provider through Robolectric registers it, so the resolver's queries below
		// reach it.
		Robolectric.buildContentProvider(SMEDocumentsProvider.class).create();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Display name to document id of each row that the provider answers. */
	Map<String, String> rows(Uri uri) {
		return rows(uri, new Bundle());
	}

	/**
	 * The LinkedHashMap keeps the cursor's row order; if two rows share a display name, the later
	 * row's id replaces the earlier one.
	 */
	Map<String, String> rows(Uri uri, Bundle args) {
		Map<String, String> out = new LinkedHashMap<>();
		try (Cursor c = mResolver.query(uri, null, args, null)) {
			while (c.moveToNext())
				out.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
						c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
		}
		return out;
	}

	Uri doc(String id) {
		return DocumentsContract.buildDocumentUri(AUTH, id);
	}

	@Test
	public void accountIsAStorageRootOnlyWhileLoggedIn() {
		try (Cursor c = mResolver.query(DocumentsContract.buildRootsUri(AUTH), null, null, null)) {
			assertTrue(c.moveToFirst());
			// The root's title joins the user name with the service label, and its document id is
			// the root folder "0".
			assertEquals("u14a@ SME Cloud", c.getString(c.getColumnIndex(Root.COLUMN_TITLE)));
			assertEquals("0", c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
			assertTrue((c.getInt(c.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_SEARCH) != 0);
			assertEquals(1, c.getCount());
		}
		// Clearing the auth token logs the user out, after which the roots query must return no
		// row at all.
		mSettings.setAuthToken(null, null);
		try (Cursor c = mResolver.query(DocumentsContract.buildRootsUri(AUTH), null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void browsesIntoAFolderAndToItsFile() {
		assertEquals(mFolderId, rows(DocumentsContract.buildChildDocumentsUri(AUTH, "0")).get("Reports"));
		// A folder reports the directory MIME type, which tells the file picker to list its
		// children.
		assertEquals(Document.MIME_TYPE_DIR, mResolver.getType(doc(mFolderId)));
		// a folder's and a file's document are each answered with their own row alone
		assertEquals(Map.of("Reports", mFolderId), rows(doc(mFolderId)));
		assertEquals(mPlan.getID(), rows(DocumentsContract.buildChildDocumentsUri(AUTH, mFolderId)).get("plan.txt"));
		assertEquals(Map.of("plan.txt", mPlan.getID()), rows(doc(mPlan.getID())));
	}

	@Test
	public void searchFindsTheFileByName() {
		// the system's file picker puts what was typed into the query's arguments
		Bundle args = new Bundle();
		args.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "PLAN");
		// The text is given both in the Uri and in the arguments, in capitals while the file is
		// named plan.txt, so the provider must match names regardless of case.
		Map<String, String> found = rows(DocumentsContract.buildSearchDocumentsUri(AUTH, "0", "PLAN"), args);
		assertEquals(mPlan.getID(), found.get("plan.txt"));
	}

	@Test
	public void opensAFileForReadingOnly() throws Exception {
		try (Cursor c = mResolver.query(DocumentsContract.buildChildDocumentsUri(AUTH, mFolderId), null, null, null)) {
			// plan.txt is the folder's only child, so the first row is its row.
			assertTrue(c.moveToFirst());
			// the file's row does not offer the writing that opening refuses
			assertEquals(0, c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS)) & Document.FLAG_SUPPORTS_WRITE);
		}
		InputStream in = mResolver.openInputStream(doc(mPlan.getID()));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// the pipe is filled by a worker thread
		waitFor(() -> {
			try {
				got.write(in.readAllBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return got.toString().equals("the plan");
		});
		// Opening for writing yields null rather than a writable descriptor.
		assertNull(mResolver.openFileDescriptor(doc(mPlan.getID()), "w"));
	}

	@Test
	public void deletesAFileOnTheServer() throws Exception {
		// A second file is uploaded so the checks can show that deleting it leaves plan.txt in
		// place.
		CloudFileInfo old = upload(mFolderId, "old.txt", "old");
		Uri children = DocumentsContract.buildChildDocumentsUri(AUTH, mFolderId);
		assertTrue(rows(children).containsKey("old.txt"));
		DocumentsContract.deleteDocument(mResolver, doc(old.getID()));
		assertFalse(rows(children).containsKey("old.txt"));
		assertTrue(rows(children).containsKey("plan.txt"));
		// deleting it again fails on the server, and the caller is told so
		boolean deleted;
		// A failed delete may either throw FileNotFoundException or return false; both count as
		// not deleted.
		try {
			deleted = DocumentsContract.deleteDocument(mResolver, doc(old.getID()));
		} catch (FileNotFoundException e) {
			deleted = false;
		}
		assertFalse(deleted);
	}
}

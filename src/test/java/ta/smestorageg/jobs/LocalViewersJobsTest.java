/*
 * Writes a web archive or an XML file into the base folder, opens the local file browser without
 * extras, taps the file and checks the viewer it starts. resource builds one ArchiveResource
 * element with its text Base64-encoded, so a test can build an archive with both the main page and
 * its picture inline. The web archive test reads back what the viewer loaded into its WebView. The
 * XML test checks the request that started the viewer, then the text the viewer shows.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import fr.zenritix.xmleditor.AxelActivity;
import ta.smestorageg.AppTestBase;
import ta.smestorageg.R;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.webarchives.WebArchiveViewer;

/**
 * The viewers that a tap on a local file opens (W01 web archives, X01 XML files), reached as a user
 * reaches them: the local file browser as the main screen opens it, on the base folder.
 */
public class LocalViewersJobsTest extends AppTestBase {

	/** Puts the file into the base folder, opens the local file browser and taps the file. */
	LocalFileBrowser tapLocalFile(String name, String text) throws Exception {
		writeFile(new File(mSettings.getBaseFolder(), name), text);
		// Built without extras, so it lists the base folder where the file was just written.
		LocalFileBrowser browser = Robolectric.buildActivity(LocalFileBrowser.class).setup().get();
		tapRow(browser, name);
		return browser;
	}

	static String resource(String url, String mimeType, String text) {
		return "<ArchiveResource><url>" + url + "</url><mimeType>" + mimeType
				+ "</mimeType><textEncoding>UTF-8</textEncoding><frameName></frameName><data>"
				+ Base64.getMimeEncoder().encodeToString(text.getBytes()) + "</data></ArchiveResource>";
	}

	@Test
	public void viewsAWebArchiveWithItsPictures() throws Exception {
		// the page names its picture in each of the three ways a page may
		String page = "<html><body><p>Saved page</p><img src=\"pic.png\"><img src=\"/a/pic.png\">"
				+ "<img src=\"http://site.example/a/pic.png\"></body></html>";
		LocalFileBrowser browser = tapLocalFile("page.webarchive", "<?xml version=\"1.0\"?><Archive>"
				+ "<mainResource>" + resource("http://site.example/a/page.html", "text/html", page)
				+ "</mainResource><subresources>" + resource("http://site.example/a/pic.png", "image/png", "PNG")
				+ "</subresources><subframes/></Archive>");
		WebArchiveViewer viewer = startNext(browser);
		WebView web = (WebView) viewer.findViewById(R.id.web_archive_view);
		LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
		// The base URL is the main resource's url, against which relative picture names resolve.
		assertEquals("http://site.example/a/page.html", load.baseUrl);
		assertTrue(load.data.contains("<p>Saved page</p>"));
		// Splitting on the expected data URI gives one more piece than there are matches: 3
		// matches give 4 pieces, and 4 - 1 = 3. So the relative, rooted and absolute img sources
		// were all replaced.
		assertEquals(3, load.data.split("src=\"data:image/png;charset=UTF-8;base64,UE5H\"").length - 1);
		// No reference to the picture file is left anywhere in the loaded page.
		assertFalse(load.data.contains("pic.png"));
	}

	@Test
	public void viewsAnXmlFile() throws Exception {
		LocalFileBrowser browser = tapLocalFile("config.xml", "<config><a>1</a></config>");
		IntentForResult started = shadowOf(browser).peekNextStartedActivityForResult();
		// Started for a result with a view action, and the data is a file Uri.
		assertEquals(121, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("file", started.intent.getData().getScheme());
		AxelActivity viewer = startNext(browser);
		assertTrue(texts(viewer.getWindow().getDecorView()).contains("<config><a>1</a></config>"));
	}
}

package ta.smestorageg.webarchives;

import android.util.Base64;
import android.util.Xml;
import android.webkit.WebView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the XML web archive that WebView saves as .webarchive: an Archive element holding a
 * mainResource and subresources, each an ArchiveResource with url, mimeType, textEncoding and
 * Base64 data.
 */
public abstract class WebArchiveReader {

	private static class ArchiveResource {
		String url = "";
		String mimeType = "";
		String textEncoding = "";
		String data = "";
	}

	private ArchiveResource mMainResource;
	private List<ArchiveResource> mSubResources = new ArrayList<ArchiveResource>();

	/**
	 * Reads the archive. Returns false when it cannot be parsed or has no main resource.
	 */
	public boolean readWebArchive(InputStream is) {
		mMainResource = null;
		mSubResources.clear();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
			boolean inMain = false;
			ArchiveResource cur = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("mainResource")) {
						inMain = true;
					} else if (tag.equals("ArchiveResource")) {
						cur = new ArchiveResource();
					} else if (cur != null && tag.equals("url")) {
						cur.url = parser.nextText().trim();
					} else if (cur != null && tag.equals("mimeType")) {
						cur.mimeType = parser.nextText().trim();
					} else if (cur != null && tag.equals("textEncoding")) {
						cur.textEncoding = parser.nextText().trim();
					} else if (cur != null && tag.equals("data")) {
						// Base64 may be split over lines; a data: URI needs it in one piece.
						cur.data = parser.nextText().replaceAll("\\s", "");
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (tag.equals("mainResource")) {
						inMain = false;
					} else if (tag.equals("ArchiveResource") && cur != null) {
						// Resources of sub-frames are kept as sub-resources too.
						if (inMain && mMainResource == null) {
							mMainResource = cur;
						} else {
							mSubResources.add(cur);
						}
						cur = null;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			return false;
		}
		return mMainResource != null;
	}

	/**
	 * Loads the main page with its base URL. The sub-resources are put into the page as data: URIs
	 * where it refers to them, so the page needs no WebViewClient of its own and the caller may set
	 * one in onFinished.
	 */
	public void loadToWebView(WebView webView) {
		String encoding = mMainResource.textEncoding.length() > 0 ? mMainResource.textEncoding
				: "UTF-8";
		String html;
		try {
			html = new String(Base64.decode(mMainResource.data, Base64.DEFAULT), encoding);
		} catch (Exception e) {
			html = new String(Base64.decode(mMainResource.data, Base64.DEFAULT));
		}
		for (ArchiveResource res : mSubResources) {
			String dataUri = "data:" + res.mimeType
					+ (res.textEncoding.length() > 0 ? ";charset=" + res.textEncoding : "")
					+ ";base64," + res.data;
			for (String ref : getReferences(mMainResource.url, res.url)) {
				html = html.replace("\"" + ref + "\"", "\"" + dataUri + "\"")
						.replace("'" + ref + "'", "'" + dataUri + "'")
						.replace("(" + ref + ")", "(" + dataUri + ")");
			}
		}
		String mimeType = mMainResource.mimeType.length() > 0 ? mMainResource.mimeType
				: "text/html";
		webView.loadDataWithBaseURL(mMainResource.url, html, mimeType, "UTF-8", null);
		onFinished(webView);
	}

	/**
	 * The ways the main page may write the URL of a sub-resource: as it is, relative to the main
	 * page's folder, and from the root of its host.
	 */
	private static List<String> getReferences(String baseUrl, String url) {
		List<String> refs = new ArrayList<String>();
		if (url.length() == 0) {
			return refs;
		}
		refs.add(url);
		int slash = baseUrl.lastIndexOf('/');
		if (slash >= 0 && url.startsWith(baseUrl.substring(0, slash + 1))
				&& url.length() > slash + 1) {
			refs.add(url.substring(slash + 1));
		}
		int scheme = baseUrl.indexOf("://");
		if (scheme >= 0) {
			int hostEnd = baseUrl.indexOf('/', scheme + 3);
			String host = hostEnd >= 0 ? baseUrl.substring(0, hostEnd) : baseUrl;
			if (url.startsWith(host + "/")) {
				refs.add(url.substring(host.length()));
			}
		}
		return refs;
	}

	/**
	 * Called when the archive has been handed to the WebView.
	 */
	abstract void onFinished(WebView webView);
}

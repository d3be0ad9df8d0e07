/*
 * Shows a saved web archive file in a WebView inside its own activity. showWebArchive starts the
 * activity with the file path as an extra, and onCreate sets up the WebView and passes that path
 * to loadData. loadData reads the archive through a WebArchiveReader and loads it into the view;
 * once the reader reports it is finished, MyWebClient is attached to update the title and report
 * page errors. Each error goes through showErr, whose dialog closes the viewer.
 */
package ta.smestorageg.webarchives;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

/**
 * The Class WebArchiveViewer.
 */
public class WebArchiveViewer extends BaseActivity {

	/** The Constant EXT_URL_TAG. */
	public static final String EXT_URL_TAG = "EXT_URL_TAG";

	/*
	 * (non-Javadoc)
	 * 
	 * @see ta.smestorageg.forms.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		WebView webView = (WebView) findViewById(R.id.web_archive_view);
		WebSettings settings = webView.getSettings();
		// Scripts and automatic image loading are turned on so archived pages render with their
		// scripts and pictures, and the WebView cache is not used.
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		setTitle(getString(R.string.WebArchiveViewer));

		// The path comes from the extra set by showWebArchive. If the intent lacks it, the null
		// path makes FileInputStream throw inside loadData, which then shows the error dialog.
		loadData(getIntent().getStringExtra(EXT_URL_TAG));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ta.smestorageg.forms.BaseActivity#getLayoutXML()
	 */
	@Override
	public int getLayoutXML() {
		return R.layout.web_archive_form;
	}

	/**
	 * Load data.
	 * 
	 * @param file_path
	 *            the file_path
	 */
	void loadData(String file_path) {
		try {
			FileInputStream fIn = new FileInputStream(file_path);

			WebView webView = (WebView) findViewById(R.id.web_archive_view);

			WebArchiveReader wr;

			// The anonymous reader's onFinished hook hands back the WebView, so MyWebClient is
			// attached only after loading ends. Titles and errors before that point are not
			// handled by it.
			wr = new WebArchiveReader() {

				@Override
				void onFinished(WebView v) {
					continueWhenLoaded(v);
				}
			};
			// When readWebArchive returns false, nothing is loaded and no error is shown, so the
			// view stays blank.
			if (wr.readWebArchive(fIn)) {
				wr.loadToWebView(webView);
			}

		} catch (Exception e) {
			showErr(getString(R.string.error_title));
		}
	}

	/**
	 * Continue when loaded.
	 * 
	 * @param webView
	 *            the web view
	 */
	void continueWhenLoaded(WebView webView) {

		webView.setWebViewClient(new MyWebClient());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webView = (WebView) findViewById(R.id.web_archive_view);
		// Back first steps through the WebView's own history, and the activity gets the key only
		// when there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * My web client.
	 */
	private class MyWebClient extends WebViewClient {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView
		 * , java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// After each page load, the fixed viewer title set in onCreate is replaced by the
			// page's own title.
			setTitle(view.getTitle());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView
		 * , int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showErr(description);
		}

	}

	/**
	 * Show web archive.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param file_path
	 *            the file_path
	 */
	public static void showWebArchive(Activity ctx, String file_path) {
		Intent intent = new Intent(ctx, WebArchiveViewer.class);
		intent.putExtra(EXT_URL_TAG, file_path);
		ctx.startActivityForResult(intent, REQUEST_NONE);

	}

	/**
	 * Shows error message.
	 * 
	 * @param txt
	 *            the txt
	 */
	void showErr(String txt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(txt);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Dismissing the dialog also finishes the activity, so every error,
						// whether from reading the file or from the WebView, closes the viewer.
						finish();
					}
				});
		builder.create().show();
	}
}

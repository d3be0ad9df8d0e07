/*
 * Shows a bundled HTML about page in a WebView and keeps link navigation inside that view, except
 * mailto links, which go to an email app. Saved instance state restores the page and its history,
 * and the back key walks that history before leaving the screen.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ta.smestorageg.R;
import ta.smestorageg.utils.SMELogger;

/**
 * About form
 */

public final class HelpForm extends BaseActivity {

	@Override
	public int getLayoutXML() {
		return R.layout.about;
	}

	/**
	 * Bundled asset page, loaded only on a fresh start; after recreation the saved WebView state
	 * is restored instead.
	 */
	private static final String DEFAULT_URL = "file:///android_asset/html/about.html";

	private WebView webView;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Find the web view inside the layout.
		webView = (WebView) findViewById(R.id.help_contents);
		webView.setWebViewClient(new HelpClient());
        setTitle(getString(R.string.app_name));

		if (icicle != null) {
			webView.restoreState(icicle);
		} else {
			// If we don't have a saved state, start on the default page.
			webView.loadUrl(DEFAULT_URL);
		}
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(
					true);
		} catch (Exception er) {
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Save the current HTML page we're displaying.
		webView.saveState(state);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed only while the WebView has history; otherwise the activity handles it
		// as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;

	}

	/** Webview client for the Help contents page. */
	private final class HelpClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
            setTitle(getString(R.string.app_name));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("mailto:")) {
				try {
					sendMail(url.substring("mailto:".length()));
				} catch (Exception err) {
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	void sendMail(String mail) {
		try {
			// The address goes in as a one-element recipient array; if the send fails to start,
			// the error is logged instead of thrown.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { mail });
			startActivityForResult(intent, REQUEST_NONE);
		} catch (Exception err) {
			SMELogger.addLog(this,
					getString(R.string.UnabletosendeMail), err);
		}
	}

}

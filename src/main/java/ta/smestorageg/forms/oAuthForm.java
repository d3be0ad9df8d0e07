/*
 * Hosts a web-based OAuth sign-in in a WebView. It loads the start URL from the OAUTH_FULL_URL
 * extra and shows load progress in the window's progress bar. It finishes with RESULT_OK and the
 * launching intent once a finished page's URL contains the configured server address. Back presses
 * step back through web history first, and the web view's state is saved and restored across
 * recreation.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ta.smestorageg.R;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.SettingsStore;

public final class oAuthForm extends Activity {
        private WebView webView;
        int mPagesCount;

        /** {@inheritDoc} */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                try {
                        // requestFeature must come before setContentView, or Android throws; any
                        // setup error here is only logged, so the screen still opens.
                        getWindow().requestFeature(Window.FEATURE_PROGRESS);
                        setContentView(R.layout.oauthform);

                        webView = (WebView) findViewById(R.id.oauth_contents);
                        webView.setWebViewClient(new oAuthPageClient());

                        // To get sane defaults.
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView
                                        .setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

                        // Allow zooming.
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);

                        // Disable the cache.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

						// Report page load progress to the window's progress indicator.
						webView.setWebChromeClient(new WebChromeClient() {
							public void onProgressChanged(WebView view, int progress) {
								// WebChromeClient reports 0 to 100, while Activity.setProgress
								// expects 0 to 10000, hence the factor 100; 45 becomes 4500.
								oAuthForm.this.setProgress(progress * 100);
							}
						});


                        mPagesCount = getIntent().getIntExtra(AddProviderWizardTwo.OAUTH_PAGES_COUNT, 3);
                        // Restored state brings back the web view's history and page, so onResume
                        // finds a URL and does not reload the start page.
                        if (savedInstanceState != null)
                                webView.restoreState(savedInstanceState);
                } catch (Exception e)
                {
                        SMELogger.addLog(this, "Error loading oAuth pages", e);
                }//try
        }

        @Override
        public void onResume()
        {
                super.onResume();

                try
                {
                        // The start URL is loaded only while no page is shown, so a return keeps
                        // the flow where it was.
                        if (webView.getUrl() == null)
                                webView.loadUrl(getIntent().getStringExtra(AddProviderWizardTwo.OAUTH_FULL_URL));
                } catch (Exception e)
                {
                        SMELogger.addLog(this, "Error resuming oAuth pages", e);
                }//try
        }//onResume

        /** {@inheritDoc} */
        @Override
        protected void onSaveInstanceState(final Bundle outState) {
                super.onSaveInstanceState(outState);
                webView.saveState(outState);
        }

        /** {@inheritDoc} */
        @Override
        public boolean onKeyDown(final int keyCode, final KeyEvent event) {
                // Back returns to the previous web page while there is one; only on the first page
                // does it leave the activity, which then ends with the default RESULT_CANCELED.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                }
                return super.onKeyDown(keyCode, event);
        }


        //----------------------------------------------
        //----------------------------------------------
        private final class oAuthPageClient extends WebViewClient {

                /** {@inheritDoc} */
                @Override
                public void onPageFinished(WebView view, String url) {
                        String srv_url = new SettingsStore(oAuthForm.this).getSrvAdr();

                        // Strip the scheme so the server address can be matched inside the page url
                        srv_url = srv_url.substring(srv_url.indexOf("//")+1);

                        if (url.indexOf(srv_url) != -1) {
								// The first finished page whose URL contains the server address
								// ends the flow and hands the launching intent back unchanged.
								oAuthForm.this.setResult(RESULT_OK, getIntent());
								finish();
                        }

                }//onPageFinished



                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // A load error only shows a short toast; the form stays open.
                        Toast.makeText(oAuthForm.this, oAuthForm.this.getString(R.string.error_title) + " " + description, Toast.LENGTH_SHORT).show();
                }//onReceivedError
        }//class oAuthPageClient


}//oAuthForm

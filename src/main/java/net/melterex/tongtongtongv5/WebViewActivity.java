/*
 * Shows a web page in a titled screen with JavaScript on, taking the title and start URL from the
 * launching intent's "title" and "url" extras. The WebViewClient routes every navigation itself:
 * app links become JSON passed to startLink, and phone or mail links go to the system. The back
 * key walks the page history first, while the navigation bar's right button leaves at once.
 */
package net.melterex.tongtongtongv5;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.ProgressWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    ProgressWebView vWebView;
    Navigation vNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        vWebView = (ProgressWebView) findViewById(R.id.webView);
        vNavigation = (Navigation) findViewById(R.id.navigation);

        vNavigation.right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        vNavigation.title.setText(title);
        vWebView.getSettings().setJavaScriptEnabled(true);
        vWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Only http and https downloads are handed to an outside viewer; any other scheme,
                // or a null URL, is ignored.
                if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    WebViewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        vWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("applink:")) {
                    // 8 is the length of "applink:", so the rest is the URL-encoded JSON payload.
                    String parms = url.substring(8);
                    // If decoding fails, the raw text is still tried as JSON.
                    try {parms = URLDecoder.decode(parms, "utf-8");} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
                    try {
                        JSONObject obj = new JSONObject(parms);
                        // A payload that is not valid JSON is logged and the link is dropped.
                        startLink(WebViewActivity.this, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }
                else if(url.startsWith("mailto:")){
                    Intent callIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }
                else{
                    // Any other URL is loaded in this same view rather than opening a browser.
                    view.loadUrl(url);
                }
                // Returning true tells WebView not to load the URL itself, because every branch
                // above has already dealt with it.
                return true;
            }
        });
        vWebView.loadUrl(url);

    }

    /**
     * Calls the base back handler directly, so it skips the page history that onBackPressed would
     * walk first.
     */
    private void close() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history while there is any, and leaves the screen only when
        // the first page is reached.
        if (vWebView.canGoBack())
            vWebView.goBack();
        else
            super.onBackPressed();
    }
}

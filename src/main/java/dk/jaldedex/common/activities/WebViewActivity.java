package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.resources.R;

/**
 * In-app browser. Shows the page of the extra dk.jaldedex.url_string, or the HTML of
 * dk.jaldedex.html_string, under the title dk.jaldedex.title. Started by rows of type webview and
 * by the links of the info, news, program, post and calendar screens.
 */
public class WebViewActivity extends DrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.activity_webview);

        Intent intent = getIntent();
        setActionBarTitle(intent.getStringExtra("dk.jaldedex.title"));

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links on the page open in this view, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());

        String html = intent.getStringExtra("dk.jaldedex.html_string");
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(intent.getStringExtra("dk.jaldedex.url_string"));
        }
    }

    /**
     * Logs the page by its id (the resolved URL), the section it was opened from and its title.
     */
    @Override
    public void logScreenView() {
        Intent intent = getIntent();
        AnalyticsLogger.logScreenView(getScreenName(), getSimpleClassName(), intent.getStringExtra("dk.jaldedex.config"),
                intent.getStringExtra("dk.jaldedex.page_id"), intent.getStringExtra("dk.jaldedex.page_title"));
    }
}

package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import dk.jaldedex.resources.R;

/**
 * In-app browser for video pages, with the extras of WebViewActivity. The web view gets a chrome
 * client, without which it plays no HTML5 video.
 */
public class VideoWebViewActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(R.id.webview)).setWebChromeClient(new WebChromeClient());
    }
}

/*
 * Activity that shows the URL and title from its intent extras in a full-screen WebView with
 * JavaScript on.
 */
package eco.app.suwonlibrary.common.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 앱 안의 웹 화면. extra "webViewUrl" 을 열고, extra "title" 을 제목으로 한다.
 */
public class HomePageWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading in this view rather than passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("webViewUrl"));
    }
}

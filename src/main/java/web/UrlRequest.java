/*
 * Fragment that shows one URL in a JavaScript-enabled WebView that keeps followed links inside
 * itself. newInstance stores the URL in the arguments bundle, which survives re-creation.
 * Subclasses with a fixed page override getUrl and need no arguments.
 */
package web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 주소 하나를 웹뷰로 보여주는 화면.
 */
public class UrlRequest extends Fragment {

    public static UrlRequest newInstance(String url) {
        UrlRequest fragment = new UrlRequest();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    // 보여줄 주소. 고정 페이지 화면은 이것을 바꾼다
    protected String getUrl() {
        // Needs the arguments set by newInstance. Without them getArguments returns null.
        return getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
        return webView;
    }
}

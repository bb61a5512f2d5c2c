package com.jalvora.h304.ui.core.base;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvora.h304.R;

/**
 * Base for screens that show a page in the WebView with id webview: reports the page's start,
 * finish and error to the subclass, and the top-bar left button goes back in the page or closes.
 */
public abstract class WebViewBaseActivity extends BaseActivity {

    /**
     * Null until initWebView runs. onTopBarClickLeft needs it set.
     */
    protected WebView mWebView;

    /**
     * Call after setContentView, once the layout holding the WebView is set.
     */
    protected void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        // Pages get JavaScript and DOM storage (localStorage and sessionStorage).
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadFinish();
            }

            // Called for errors of the main page only, not for its sub-resources.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadNetError();
            }
        });
    }

    protected void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * The three load callbacks come from WebViewClient, so they run on the UI thread.
     */
    protected abstract void loadStart();

    protected abstract void loadFinish();

    protected abstract void loadNetError();

    @Override
    public void onTopBarClickLeft() {
        // Back walks the page history first. The screen closes only when there is no page to go
        // back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onTopBarClickCenter() {
    }

    @Override
    public void onTopBarClickRightSecond() {
    }
}

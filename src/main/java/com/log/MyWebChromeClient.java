package com.log;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens pages that ask for a new window (window.open, target=_blank) in the app's web view.
 */
public class MyWebChromeClient extends WebChromeClient {

    private final MainActivity activity;

    public MyWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window is never shown: its first URL is loaded in the view that asked for it.
        WebView newWindow = new WebView(activity);
        newWindow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView window, String url) {
                // Loads in the opener's view. Returning true keeps newWindow from loading the URL
                // itself.
                view.loadUrl(url);
                return true;
            }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWindow);
        // Sent only after setWebView, so the new window is bound to the request before WebView
        // acts on it.
        resultMsg.sendToTarget();
        return true;
    }
}

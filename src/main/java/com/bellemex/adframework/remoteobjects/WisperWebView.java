/*
 * Turns the native view into a WebView that a remote caller can point at a URL, fill with HTML or
 * run script in, exposed as wisp.ui.WebView. The base controller setup creates a placeholder
 * FrameLayout, and a posted runnable then swaps in the WebView; because every later call also
 * posts to the main looper, those calls run after the swap. Page lifecycle events, and messages
 * sent from page script through the native bridge, are forwarded to an optional
 * WisperWebViewCallback, which may be null at any time.
 */
package com.bellemex.adframework.remoteobjects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

public class WisperWebView extends WisperView {

    public static RPCClass registerRpcClass() {

        // Repeats the base view properties next to url and the two methods, since this class is
        // registered on its own; the remote name evaluate maps to evaluateJavaScriptString.
        RPCClass rpcc = new RPCClass(WisperWebView.class, "wisp.ui.WebView");

        rpcc.addProperty(new RPCClassProperty("url", RPCClassPropertyMode.READ_WRITE, "setUrl", RPCMethodParameterType.STRING));

        rpcc.addInstanceMethod(new RPCClassMethod("evaluate", "evaluateJavaScriptString", RPCMethodParameterType.STRING));
        rpcc.addInstanceMethod(new RPCClassMethod("setContent", "setContent", RPCMethodParameterType.STRING, RPCMethodParameterType.STRING));

        rpcc.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));

        rpcc.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcc.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));

        rpcc.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
        rpcc.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
        rpcc.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));

        return rpcc;
    }

    /**
     * Read on each event, so setting or clearing it takes effect for the next page event without
     * rebuilding the WebView.
     */
    WisperWebViewCallback callback;

    public void evaluateJavaScriptString(final String javascriptString) {

        // Uses a javascript: URL, which runs the script in the current page; any result is
        // discarded rather than returned.
        runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                ((WebView) view).loadUrl("javascript:" + javascriptString);
            }
        });
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        super.setRemoteObjectController(remoteObjectController);
        // Posted after super has made the placeholder, so until this runs getView returns a
        // FrameLayout, not a WebView.
        runOnMainLooper(new WebViewCreationRunnable());
    }

    public void setUrl(final String urlString) {

        runOnMainLooper(new Runnable() {

            @Override
            public void run() {

                // Null or empty input loads about:blank, clearing the current page.
                if (urlString != null && urlString.equals("") == false) {
                    ((WebView) view).loadUrl(urlString);
                } else {
                    ((WebView) view).loadUrl("about:blank");
                }
            }
        });
    }

    public void setContent(final String content, final String baseUrl) {

        // content is loaded as UTF-8 HTML, with baseUrl resolving its relative links; about:blank
        // is recorded as the history URL.
        runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                ((WebView) view).loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", "about:blank");
            }
        });
    }

    public WisperWebViewCallback getCallback() {
        return callback;
    }

    public void setCallback(WisperWebViewCallback callback) {
        this.callback = callback;
    }

    class WebViewCreationRunnable implements Runnable {

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void run() {

            view = new WebView(context);

            // exposes message() to page scripts as "native"
            ((WebView) view).addJavascriptInterface(this, "native");

            WebSettings settings = ((WebView) view).getSettings();

            // Page script runs with DOM storage on and media autoplay allowed, while file URLs are
            // barred from reaching other file or remote origins.
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            ((WebView) view).getSettings().setMediaPlaybackRequiresUserGesture(false);
            ((WebView) view).getSettings().setDomStorageEnabled(true);

            ((WebView) view).setBackgroundColor(Color.TRANSPARENT);

            ((WebView) view).setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (callback != null)
                        callback.webViewStartedLoading(WisperWebView.this, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (callback != null)
                        callback.webViewFinishedLoading(WisperWebView.this, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the URL itself; with no
                    // callback, every navigation proceeds inside the view.
                    return callback != null ? callback.webViewShouldLoadUrlRequest(WisperWebView.this, url) : false;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The default handler cancels the load, so pages with certificate errors do
                    // not load and no callback is told.
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (callback != null)
                        callback.webViewFailedLoading(WisperWebView.this, errorCode, description, failingUrl);
                }

            });
        }

        // called from page scripts, forwards the message to the callback
        @JavascriptInterface
        public void message(String message) {
            System.out.println(" NATIVE ");
            // Page script reaches this as native.message(...); it runs on a WebView background
            // thread, so the callback is invoked off the main thread.
            if (callback != null)
                callback.webViewGeneratedScriptMessage(WisperWebView.this, message);
        }
    }
}

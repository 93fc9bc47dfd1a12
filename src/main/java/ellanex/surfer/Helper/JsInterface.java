/*
 * The WebView calls onReceiveData on a background thread, and the call is reposted to the
 * WebView's UI thread before the receiver sees it.
 */
package ellanex.surfer.Helper;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The page script's "Android" object: onReceiveData(json) reaches the receiver on the UI thread. */
public class JsInterface {
    private final OnJsDataReceive receiver;
    private final WebView webView;

    public JsInterface(OnJsDataReceive receiver, WebView webView) {
        this.receiver = receiver;
        this.webView = webView;
    }

    @JavascriptInterface
    public void onReceiveData(String json) {
        // Posting is needed because the receiver gets the WebView, which may only be used from the
        // UI thread.
        webView.post(() -> receiver.onReceiveData(json, webView));
    }
}

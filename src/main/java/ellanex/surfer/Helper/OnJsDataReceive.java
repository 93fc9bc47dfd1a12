/*
 * JsInterface invokes this on the UI thread and passes the JSON text unparsed.
 */
package ellanex.surfer.Helper;

import android.webkit.WebView;

/** Receives what a page's script posts through Android.onReceiveData, with the WebView it came from. */
public interface OnJsDataReceive {
    void onReceiveData(String json, WebView webView);
}

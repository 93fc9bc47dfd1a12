/*
 * A WebView subclass with only the context constructor, so it can be built in code but not
 * inflated from an XML layout.
 */
package ellanex.surfer.Helper.VideoEnabledWebview;

import android.content.Context;
import android.webkit.WebView;

/** A browser tab's WebView; its HTML5 video goes full screen through VideoEnabledWebChromeClient. */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }
}

/*
 * WebView calls onShowCustomView when a page's video asks for full screen and onHideCustomView
 * when it leaves. Both go through showFullscreen, which swaps the visibility of the browser's bars
 * and content against the full-screen container and then tells the listener. The callback from the
 * show call is held until the hide, so the WebView can be told the custom view is gone. The
 * listener is optional and may be set or replaced at any time.
 */
package ellanex.surfer.Helper.VideoEnabledWebview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's HTML5 video full screen: the video's view moves into fullscreenContainer while
 * the bars and the content are hidden, and the listener hears each change.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View topBar;
    private final View bottomBar;
    private final View contentLayout;
    private final ViewGroup fullscreenContainer;
    private final View loadingView;
    /**
     * Non-null only between a show and its hide, and cleared after use so a repeated hide does not
     * call it twice.
     */
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    public VideoEnabledWebChromeClient(View topBar, View bottomBar, View contentLayout, ViewGroup fullscreenContainer, View loadingView, VideoEnabledWebView webView) {
        this.topBar = topBar;
        this.bottomBar = bottomBar;
        this.contentLayout = contentLayout;
        this.fullscreenContainer = fullscreenContainer;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customViewCallback = callback;
        showFullscreen(true);
        // The video's view is added after the container is made visible, and it fills the
        // container.
        fullscreenContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // The view is removed first and the bars restored second, and only then is WebView told;
        // the container is left empty for the next video.
        fullscreenContainer.removeAllViews();
        showFullscreen(false);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // WebView shows this view while the video loads; it is the one passed to the constructor.
        return loadingView;
    }

    private void showFullscreen(boolean fullscreen) {
        topBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the content's layout size, so the page is not laid out
        // again while the video plays.
        contentLayout.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
        fullscreenContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        if (fullscreenListener != null) fullscreenListener.onFullscreenChanged(fullscreen);
    }
}

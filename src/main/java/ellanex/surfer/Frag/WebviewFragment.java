/*
 * Hosts the browser's web tabs as WebView children of one container. It creates each tab's view,
 * wires its page and chrome callbacks, and keeps the activity's shared tab list, the top bar, the
 * progress bar and the bookmark star in step with whichever tab is current. Tabs are found by view
 * id, because each view gets the same id as its TabList entry, and
 * BrowMainAct.instance.currentTabId selects the one the controls act on. When a page starts
 * loading, an injected script reports its links, images and videos back through the "Android"
 * JavaScript interface, and the results are stored per tab for the media counters and list
 * screens. Long presses, downloads and file choosers become menus, dialogs and intents that hand
 * media to download and player activities; onCreateView must run first, since it sets the static
 * instance and the views that createTab and every callback use.
 */
package ellanex.surfer.Frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.palette.graphics.Palette;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ellanex.surfer.Acts.BrowMainAct;
import ellanex.surfer.Acts.DownsAct;
import ellanex.surfer.Acts.ListDetectedPicsAct;
import ellanex.surfer.Helper.BrowserDbHelper;
import ellanex.surfer.Helper.Constants;
import ellanex.surfer.Helper.JsInterface;
import ellanex.surfer.Helper.OnJsDataReceive;
import ellanex.surfer.Helper.VideoEnabledWebview.VideoEnabledWebChromeClient;
import ellanex.surfer.Helper.VideoEnabledWebview.VideoEnabledWebView;
import ellanex.surfer.Helper.progress.HorizontalProgressBar;
import ellanex.surfer.Itemss.Bookmarklist;
import ellanex.surfer.Itemss.DownloadItem;
import ellanex.surfer.Itemss.TabList;

import filetypes.FileType;
import ws.teltaza.AppLauncher;
import ws.teltaza.MoviePlayerAct;
import ws.teltaza.MyApplication;
import ws.teltaza.R;
import ws.teltaza.Utils;

public class WebviewFragment extends Fragment implements View.OnClickListener, OnJsDataReceive {

    /**
     * Set in onCreateView before createTab runs, because createTab reaches updateMediaCounts
     * through it.
     */
    public static WebviewFragment instance;
    public FloatingActionButton fab;
    public HorizontalProgressBar progressBar;
    public LinearLayout progressContainer;
    public RelativeLayout webContainer;
    /**
     * Last URL seen by onPageStarted for any tab; the open or close animation plays only when a
     * newly started URL differs from it.
     */
    String currentUrl;
    public ImageView reloadButton;
    public ImageView bookmarkButton;
    public ImageView photoListButton;
    public ImageView videoListButton;
    public ImageView faviconView;
    public TextView titleView;
    BrowserDbHelper dbHelper;
    public FrameLayout stopContainer;
    /**
     * Icon of the current page, reset to the globe drawable for each new tab and replaced when the
     * current tab reports a favicon; addBookmark saves it as the bookmark's PNG.
     */
    Bitmap pageIcon;
    public String pageTitle = null;
    public View topBar;
    LinearLayout bottomBar;
    public View videoLayout;
    /**
     * One-shot request read by onPageStarted: when true, the next new URL plays the close
     * animation and hides the view, then the flag goes back to false.
     */
    public Boolean shouldAnimateOut = false;
    /**
     * Progress flags for the current tab: initialProgressDone is set after the bar first jumps to
     * 79, finalProgressDone after one value above 80 is shown, and both reset at 100, when
     * loadFinished also becomes true.
     */
    public boolean initialProgressDone = false;
    public boolean finalProgressDone = false;
    public boolean loadFinished = false;
    /**
     * Last value given to setPageProgress; the final sweep at 100 starts here so the bar fills on
     * from where it stopped.
     */
    public int lastProgress = 0;
    private TextView videoCountView;
    private TextView imageCountView;
    /**
     * "file:" URI of the camera output file made by the latest file chooser; onActivityResult
     * returns it when the result carries no data intent.
     */
    private String photoPath;
    /**
     * Pending WebView file chooser callback; each one is answered once, because a new chooser
     * first answers the old one with null and onActivityResult clears it after answering.
     */
    private ValueCallback filePathCallback;
    private Uri photoUri = null;
    private final ArrayList mediaList = new ArrayList<>();
    public View rootView;
    Animation slideAnimation;
    /**
     * Media found on each tab, keyed by tab id with a HashSet of DownloadItem as value;
     * onReceiveData replaces a tab's set on every report and clearMediaForTab removes it when a
     * page starts.
     */
    public HashMap imageItemsByTab = new HashMap<>();
    public HashMap videoItemsByTab = new HashMap<>();

    /**
     * The name starts with "JPEG_" and the local date and time, and createTempFile adds random
     * digits before the ".jpg" suffix, so two calls in the same second still get distinct files in
     * the public Pictures folder.
     */
    private File createImageFile() throws IOException {

        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * The three type checks decide only by what Utils.getMediaType returns for the given name or
     * URL.
     */
    public static boolean isAudioFile(Context context, String url) {
        return Utils.getMediaType(url) == FileType.AUDIO;
    }

    public static boolean isPhotoFile(Context context, String url) {
        return Utils.getMediaType(url) == FileType.PHOTO;
    }

    public static boolean isVideoFile(Context context, String url) {
        return Utils.getMediaType(url) == FileType.VIDEO;
    }

    /**
     * Called with the palette generated from the bookmark icon; the bookmark id is passed as the
     * value getDominantColor returns when the palette has no dominant swatch. Any exception is
     * ignored, so a failed color update leaves the bookmark in place.
     */
    private void saveBookmarkColor(int bookmarkId, String url, Palette palette) {
        try {
            dbHelper.updateBookmarkColor(url, palette.getDominantColor(bookmarkId));
        } catch (Exception unused) {
        }
    }


    /**
     * Runs when a tab's page starts a download. The file name is guessed from the URL alone, so
     * its extension decides the path: video, image and audio names open the media dialog with the
     * codes 541, 342 and 64, which that dialog reads as video, image and audio. Any other file
     * goes straight to DownsAct with the same true flag that the dialog's plain "Save" choice
     * uses. No download starts if the fragment has no context.
     */
    private void onDownloadRequested(final FragmentActivity context, final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        final String guess = URLUtil.guessFileName(url, null, null);
        if (isVideoFile(context, guess)) {
            showMediaOptionsDialog(url, 541, guess);
            return;
        }
        if (isPhotoFile(context, guess)) {
            showMediaOptionsDialog(url, 342, guess);
            return;
        }
        if (isAudioFile(context, guess)) {
            showMediaOptionsDialog(url, 64, guess);
            return;
        }
        Context context2 = getContext();
        if (context2 != null) {
            DownsAct.startDownload(context2, url, guess, true);
        }
    }


    /**
     * Entering full screen adds FLAG_FULLSCREEN to the window flags with OR and dims the system
     * bars with the low-profile flag. Leaving clears just that flag with AND NOT, keeping every
     * other flag, and restores normal system UI. The bottom bar is hidden and shown to match;
     * createTab installs this as the chrome client's full-screen listener.
     */
    private void setFullscreen(FragmentActivity fragmentActivity, boolean fullscreen) {
        if (fullscreen) {
            WindowManager.LayoutParams attributes = fragmentActivity.getWindow().getAttributes();
            attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | attributes.flags;
            fragmentActivity.getWindow().setAttributes(attributes);
            fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            bottomBar.setVisibility(View.GONE);
            return;
        }
        WindowManager.LayoutParams attributes = fragmentActivity.getWindow().getAttributes();
        attributes.flags = (~WindowManager.LayoutParams.FLAG_FULLSCREEN) & attributes.flags;
        fragmentActivity.getWindow().setAttributes(attributes);
        fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }


    /**
     * Acts on an item built in onCreateContextMenu, using the hit-test result captured when the
     * menu opened. The "Save" items (342, 64, 541) and the "Save to" items (456, 987, 789) both
     * start DownsAct and differ only in the final flag, true and false, the same split the media
     * dialog uses. Returns true for every item so the menu treats the click as handled.
     */
    private boolean handleContextItem(final WebView.HitTestResult hitTestResult, final VideoEnabledWebView videoEnabledWebView, MenuItem menuItem) {
        if (menuItem.getItemId() == 342 || menuItem.getItemId() == 64 || menuItem.getItemId() == 541) {
            String extra = hitTestResult.getExtra();
            DownsAct.startDownload(requireContext(), extra, URLUtil.guessFileName(extra, null, "image/png"), true);

        } else if (menuItem.getItemId() == 123) {
            videoEnabledWebView.loadUrl(hitTestResult.getExtra());

        } else if (menuItem.getItemId() == 456 || menuItem.getItemId() == 987 || menuItem.getItemId() == 789) {
            String extra = hitTestResult.getExtra();
            String guessFileName = URLUtil.guessFileName(extra, null, null);
            DownsAct.startDownload(requireContext(), extra, guessFileName, false);

        } else if (menuItem.getItemId() == 111) {
            // "Open in new tab": the current view is hidden, the link is read again from that
            // view, and a new tab is created and made current, so the lookup by currentTabId below
            // returns the new view. The tab entry is marked as not home with that URL, and the URL
            // is loaded 200 ms later, after the view is shown and its slide animation has started.
            videoEnabledWebView.setVisibility(View.GONE);
            final String extra = videoEnabledWebView.getHitTestResult().getExtra();
            createTab();
            final VideoEnabledWebView newTabView = rootView.findViewById(BrowMainAct.instance.currentTabId);
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_new_tab));
            newTabView.setVisibility(View.VISIBLE);
            newTabView.startAnimation(slideAnimation);
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i);
                if (BrowMainAct.instance.currentTabId == tabList.getId()) {
                    tabList.setHome(false);
                    tabList.setUrl(extra);
                }
            }
            new Handler().postDelayed(() -> newTabView.loadUrl(extra), 200);
        }
        return true;
    }


    /**
     * dbHelper.removeBookmark returns the stored icon path, and null is taken to mean nothing was
     * removed, in which case the star, the tab flag and the home list are left as they are. On
     * success the icon file is deleted, the star switches to its empty form for the current theme,
     * the tab entry is unmarked and the home screen reloads its bookmarks.
     */
    private void removeCurrentBookmark(Dialog dialog, View view) {
        dialog.dismiss();
        VideoEnabledWebView webView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (webView != null) {
            String url = webView.getUrl();
            String iconPath = dbHelper.removeBookmark(url);
            if (iconPath != null) {
                File file = new File(iconPath);
                if (file.exists()) {
                    file.delete();
                }
                bookmarkButton.setBackground(null);
                if (Constants.isDarkMode(getActivity())) {
                    bookmarkButton.setImageResource(R.drawable.star_off_dark);
                } else {
                    bookmarkButton.setImageResource(R.drawable.star_off);
                }
                for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                    TabList tab = (TabList) BrowMainAct.instance.tabs.get(i);
                    if (tab.getId() == BrowMainAct.instance.currentTabId) {
                        tab.setBookmarked(false);
                    }
                }

                HomeFragment.instance.refreshBookmarks();
            }
        }
    }

    /**
     * Offers three choices in a fixed order: index 0 views or plays, 1 saves and 2 saves to a
     * chosen place, matched by position in onMediaOptionSelected. The type code picks the wording:
     * 342 gives image, 64 audio, and any other value, such as 541, video. Nothing is shown once
     * the fragment has no context.
     */
    private void showMediaOptionsDialog(final String url, final int type, final String name) {
        ArrayList options = new ArrayList();
        options.add(type == 342 ? "View image" : type == 64 ? "Play audio" : "Play video");
        options.add("Save " + (type == 342 ? "image" : type == 64 ? "audio" : "video"));

        options.add("Save " + (type == 342 ? "image to.." : type == 64 ? "audio to.." : "video to.."));
        final Context context = getContext();

        if (context == null) {
            return;
        }
        new MaterialAlertDialogBuilder(context).setTitle(R.string.media_options).setItems((CharSequence[]) options.toArray(new String[0]),

                (dialogInterface, which) -> onMediaOptionSelected(url, context, name, dialogInterface, which)

        ).show();
    }


    /**
     * Maps the dialog index: 0 opens MoviePlayerAct with the URL as currentPath, index 0, fromWeb
     * true and the fragment's mediaList; 1 starts a download with flag true; 2 with flag false;
     * any other index does nothing.
     */
    private void onMediaOptionSelected(String url, Context context, String name, DialogInterface dialog, int which) {
        if (which != 0) {
            if (which != 1) {
                if (which != 2) {
                    return;
                } else {
                    DownsAct.startDownload(context, url, name, false);

                    return;
                }
            }

            DownsAct.startDownload(context, url, name, true);
            return;
        }


        Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
        intent.putExtra("index", 0);
        intent.putExtra("currentPath", url);
        intent.putExtra("fromWeb", true);
        intent.putParcelableArrayListExtra("list", mediaList);
        startActivity(intent);
    }


    /**
     * Builds the confirm dialog from d_remove_bookmark with the BrowserDialog style. In dark mode
     * the background and all three texts are recolored, which overrides the remove color set on
     * the confirm text just before. Confirm hands the dialog to removeCurrentBookmark, which
     * dismisses it.
     */
    private void showRemoveBookmarkDialog() {

        final Dialog dialog = new Dialog(getActivity(), R.style.BrowserDialog);
        View viewInflate = getActivity().getLayoutInflater().inflate(R.layout.d_remove_bookmark, null);
        dialog.setContentView(viewInflate);
        TextView messageView = viewInflate.findViewById(R.id.dialog_message);
        TextView confirmView = viewInflate.findViewById(R.id.dialog_confirm);
        TextView cancelView = viewInflate.findViewById(R.id.dialog_cancel);
        confirmView.setText(R.string.bookmark_remove);
        confirmView.setTextColor(getResources().getColor(R.color.bookmark_remove_text));
        messageView.setText(R.string.bookmark_remove_message);
        if (Constants.isDarkMode(getActivity())) {
            viewInflate.findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.dialog_dark);
            confirmView.setTextColor(getResources().getColor(R.color.browser_dark_text));
            messageView.setTextColor(getResources().getColor(R.color.browser_dark_text));
            cancelView.setTextColor(getResources().getColor(R.color.browser_dark_text));
        }
        cancelView.setOnClickListener(view -> dialog.dismiss());

        confirmView.setOnClickListener(view -> {

            removeCurrentBookmark(dialog, view);
        });
        dialog.show();
    }

    /**
     * Works as a toggle for the star: if the current tab's entry is already bookmarked, it only
     * asks whether to remove it. Otherwise it saves the page icon, falling back to the globe
     * drawable, as a PNG under the app's files/bookmarks folder, inserts the title, URL and icon
     * path, and treats a returned id of 0 as failure. Nothing happens while pageTitle is null,
     * that is before onReceivedTitle has set it for the current tab.
     */
    public void addBookmark() {
        WebView videoEnabledWebView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (pageTitle != null) {
            Boolean bookmarked = null;

            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i2);
                if (tabList.getId() == BrowMainAct.instance.currentTabId) {
                    bookmarked = tabList.getBookmarked();
                }
            }
            if (bookmarked) {

                showRemoveBookmarkDialog();
                return;
            }

            String title = pageTitle;
            String url = videoEnabledWebView.getUrl();
            if (pageIcon == null) {
                pageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe);
            }
            File folder = new File(BrowMainAct.instance.getFilesDir() + "/bookmarks");
            if (!folder.exists()) {
                folder.mkdir();
            }
            // The icon file is named after the first word of the title, without any folder part;
            // a name another bookmark's icon has taken gets the time in front
            String fileName = title.contains(" ") ? title.substring(0, title.indexOf(" ")) : title;
            fileName = new File(fileName).getName();
            File iconFile = new File(folder, fileName + ".png");
            if (iconFile.exists()) iconFile = new File(folder, System.currentTimeMillis() + "_" + fileName + ".png");
            // PNG is lossless, so the quality of 100 has no effect; a write failure is ignored and
            // the path is still stored with the bookmark.
            try (FileOutputStream out = new FileOutputStream(iconFile)) {
                pageIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException unused) {
            }
            int bookmarkId = dbHelper.addBookmark(title, url, iconFile.getAbsolutePath(), 0);
            boolean added = bookmarkId != 0;

            Bookmarklist bookmark = new Bookmarklist();

            bookmark.setId(bookmarkId);
            bookmark.setIconPath(iconFile.getAbsolutePath());
            bookmark.setTitle(title);
            bookmark.setUrl(url);
            bookmark.setSelected(false);

            // The home screen's list gets the entry here; refreshBookmarks, the star and the tab
            // flag below change only when the id is nonzero.
            HomeFragment.instance.bookmarks.add(bookmark);
            if (added) {
                HomeFragment.instance.refreshBookmarks();
                bookmarkButton.setBackground(null);
                if (Constants.isDarkMode(getActivity())) {
                    bookmarkButton.setImageResource(R.drawable.star_on_dark);
                } else {
                    bookmarkButton.setImageResource(R.drawable.star_on);
                }
                for (int i3 = 0; i3 < BrowMainAct.instance.tabs.size(); i3++) {
                    TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i3);
                    if (tabList.getId() == BrowMainAct.instance.currentTabId) {

                        tabList.setBookmarked(true);
                    }
                }
                // Palette's generate with a listener computes the colors in the background and
                // calls back once they are ready, so the color is written by URL after the
                // bookmark row already exists.
                Palette.from(pageIcon).generate(palette -> saveBookmarkColor(bookmarkId, url, palette));

            }
        }
    }


    /**
     * Adds a new tab and makes it current. lastTabId is bumped and used as both the view id and
     * the TabList id, which is how every other method finds a tab's view with
     * findViewById(currentTabId). Network images start blocked and are allowed again in
     * onPageFinished, and the JsInterface is bound as "Android", the name the injected media
     * script calls. The entry goes to index 0 of the tab list, then the counters, tab count and
     * thumbnails are refreshed and the activity's dark mode reapplied. It needs rootView,
     * webContainer and the bars set by onCreateView.
     */
    public void createTab() {


        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        BrowMainAct.instance.lastTabId++;
        pageIcon = BitmapFactory.decodeResource(BrowMainAct.instance.getResources(), R.drawable.browser_globe);
        if (pageIcon != null) {
            ((ImageView) rootView.findViewById(R.id.favicon)).setImageBitmap(pageIcon);
        }

        final VideoEnabledWebView videoEnabledWebView = new VideoEnabledWebView(activity);
        videoEnabledWebView.getSettings().setBlockNetworkImage(true);
        videoEnabledWebView.getSettings().setLoadsImagesAutomatically(false);
        videoEnabledWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoEnabledWebView.getSettings().setDisplayZoomControls(false);
        videoEnabledWebView.getSettings().setBuiltInZoomControls(true);
        videoEnabledWebView.getSettings().setJavaScriptEnabled(true);
        videoEnabledWebView.getSettings().setDomStorageEnabled(true);
        // Multiple windows and script-opened windows are enabled so that a page's new-window
        // requests reach onCreateWindow below.
        videoEnabledWebView.getSettings().setSupportMultipleWindows(true);
        videoEnabledWebView.setId(BrowMainAct.instance.lastTabId);
        videoEnabledWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        videoEnabledWebView.addJavascriptInterface(new JsInterface(this, videoEnabledWebView), "Android");
        videoEnabledWebView.getSettings().setUseWideViewPort(true);
        videoEnabledWebView.getSettings().setAllowFileAccess(true);
        videoEnabledWebView.getSettings().setDomStorageEnabled(true);
        WebSettings settings = videoEnabledWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setLightTouchEnabled(true);
        if (Constants.isDarkMode(activity)) {
            videoEnabledWebView.setBackgroundColor(Color.parseColor("#000000"));
        }

        videoEnabledWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        videoEnabledWebView.setWebViewClient(new InsideWebViewClient());

        videoEnabledWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> onDownloadRequested(activity, url, userAgent, contentDisposition, mimeType, contentLength));
        // Back and forward controls stay hidden until the new tab loads its first resource, when
        // onLoadResource shows them again.
        BrowMainAct.instance.webControls.setVisibility(View.GONE);
        VideoEnabledWebChromeClient videoEnabledWebChromeClient = new VideoEnabledWebChromeClient(topBar, bottomBar, BrowMainAct.instance.contentLayout, BrowMainAct.instance.fullscreenContainer, videoLayout, videoEnabledWebView) {
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Opens a page's new-window request as a new tab: the opener is hidden, and the
                // new view loads the opener's hit-test URL 200 ms later instead of being handed
                // over through resultMsg. The URL must be read before createTab, which changes
                // currentTabId.
                webView.setVisibility(View.GONE);
                final String extra = webView.getHitTestResult().getExtra();
                createTab();
                final VideoEnabledWebView newTabView = rootView.findViewById(BrowMainAct.instance.currentTabId);
                webContainer.setBackgroundColor(getResources().getColor(R.color.browser_new_tab));
                newTabView.setVisibility(View.VISIBLE);
                newTabView.startAnimation(slideAnimation);
                for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                    TabList tab = (TabList) BrowMainAct.instance.tabs.get(i);
                    if (BrowMainAct.instance.currentTabId == tab.getId()) {
                        tab.setHome(false);
                        tab.setUrl(extra);
                    }
                }
                new Handler().postDelayed(() -> newTabView.loadUrl(extra), 200);
                return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                // Alerts are confirmed at once and true is returned, so no dialog appears and the
                // page's script carries on.
                jsResult.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // A reading of exactly 90 from any tab refreshes every tab's thumbnail, whether or
                // not that tab is current.
                if (newProgress == 90) {
                    updateTabThumbnails();
                }
                // Only the current tab drives the bar. Its first reading below 100 steps the bar
                // from 0 to 79, leaving lastProgress at 79; a later reading above 80 (and not 100)
                // is shown once if the bar is already past 80. At 100 the bar sweeps from
                // lastProgress to 100, for example from 79, the load is marked finished, both
                // flags reset and the view is shown. A first reading of 100 only shows the view
                // and leaves the flags unset.
                if (webView.getId() == BrowMainAct.instance.currentTabId) {
                    if (!initialProgressDone) {
                        if (newProgress != 100) {
                            for (int i2 = 0; i2 < 80; i2++) {
                                setPageProgress(i2);
                            }

                            initialProgressDone = true;
                            return;

                        }

                        webView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (progressBar.getProgress() > 80 && newProgress != 100 && newProgress > 80 && !finalProgressDone) {

                        setPageProgress(newProgress);
                        finalProgressDone = true;
                    } else if (newProgress == 100) {

                        loadFinished = true;
                        for (int i3 = lastProgress; i3 < 101; i3++) {
                            setPageProgress(i3);
                        }
                        initialProgressDone = false;
                        finalProgressDone = false;
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }


            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {

                // A null icon, or one that is the same object as pageIcon, shows the globe. A new
                // icon is kept and shown only for the current tab, but it is stored on the
                // matching tab entry for any tab. The superclass receives pageIcon rather than the
                // bitmap passed in.
                if (bitmap != null) {
                    if (bitmap == pageIcon) {

                        faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                    } else {

                        if (webView.getId() == BrowMainAct.instance.currentTabId) {
                            pageIcon = bitmap;

                            faviconView.setImageBitmap(bitmap);
                        }

                        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                            if (((TabList) BrowMainAct.instance.tabs.get(i)).getId() == webView.getId()) {
                                ((TabList) BrowMainAct.instance.tabs.get(i)).setIcon(bitmap);
                            }
                        }
                    }
                } else {

                    faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                }

                super.onReceivedIcon(webView, pageIcon);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Null titles are dropped. The error-page title makes the view visible because
                // onPageStarted may have hidden it. The title bar changes only for the current
                // tab, while history is recorded for every tab unless incognito mode is on or the
                // fragment is detached.
                if (title == null) {
                    return;
                }
                if (title.equals("Webpage not available")) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (BrowMainAct.instance.currentTabId == webView.getId()) {
                    pageTitle = title;
                    titleView.setText(title);
                }


                if (getActivity() != null && !Constants.isIncognito(getActivity())) {
                    dbHelper.addHistory(title, webView.getUrl());
                }
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (WebviewFragment.getFilePathCallback(WebviewFragment.this) != null) {
                    WebviewFragment.getFilePathCallback(WebviewFragment.this).onReceiveValue(null);
                }
                WebviewFragment.setFilePathCallback(WebviewFragment.this, valueCallback);
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (intent.resolveActivity(WebviewFragment.this.getActivity().getPackageManager()) != null) {
                    File file = null;
                    try {
                        file = WebviewFragment.createPhotoFile(WebviewFragment.this);
                        intent.putExtra("PhotoPath", WebviewFragment.getPhotoPath(WebviewFragment.this));
                    } catch (IOException unused) {
                    }
                    if (file != null) {
                        WebviewFragment.setPhotoPath(WebviewFragment.this, "file:" + file.getAbsolutePath());
                        intent.putExtra("output", Uri.fromFile(file));
                    } else {
                        intent = null;
                    }
                }
                Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
                contentIntent.addCategory("android.intent.category.OPENABLE");
                contentIntent.setType("image/*");
                Intent[] intentArr = intent != null ? new Intent[]{intent} : new Intent[0];
                MyApplication.skipLock = true;
                Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
                chooserIntent.putExtra("android.intent.extra.INTENT", contentIntent);
                chooserIntent.putExtra("android.intent.extra.TITLE", "Image Chooser");
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArr);
                MyApplication.skipLock = true;
                WebviewFragment.this.startActivityForResult(chooserIntent, 1);
                return true;
            }


        };
        videoEnabledWebChromeClient.setFullscreenListener(z -> setFullscreen(activity, z));

        videoEnabledWebView.setWebChromeClient(videoEnabledWebChromeClient);
        // The view joins the container and is registered for the context menu, so a long press on
        // it calls onCreateContextMenu.
        webContainer.addView(videoEnabledWebView);

        registerForContextMenu(videoEnabledWebView);
        TabList tabList = new TabList();
        tabList.setId(BrowMainAct.instance.lastTabId);
        tabList.setUrl("");
        tabList.setBookmarked(false);
        tabList.setHome(true);
        tabList.setThumbnail(BrowMainAct.instance.homeThumbnail);
        // New tabs go to the front of the list; currentTabId then points at them, so the next
        // findViewById(currentTabId) returns this view.
        BrowMainAct.instance.tabs.add(0, tabList);
        BrowMainAct.instance.currentTabId = BrowMainAct.instance.lastTabId;
        instance.updateMediaCounts();
        BrowMainAct.instance.tabCountView.setText(String.valueOf(BrowMainAct.instance.tabs.size()));
        updateTabThumbnails();
        BrowMainAct.instance.applyDarkMode(BrowMainAct.instance.darkMode);
    }


    /**
     * Recolors the bars, icons and container for the theme. When the platform supports it, WebView
     * force dark is turned on or off for every tab's view, and each view's cache is cleared after
     * the change. The old progress bar is replaced by a new 4 dp bar aligned to the bottom; since
     * the field changes, setPageProgress drives the new bar, which starts empty. Does nothing
     * while the fragment is not attached.
     */
    public void applyTheme(Boolean dark) {
        if (!isAdded()) {
            return;
        }

        int tint = Color.parseColor(dark ? "#7793AE" : "#404040");
        videoListButton.setImageTintList(ColorStateList.valueOf(tint));
        photoListButton.setImageTintList(ColorStateList.valueOf(tint));
        bookmarkButton.setImageTintList(ColorStateList.valueOf(tint));
        if (dark) {
            rootView.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.browser_dark));
            reloadButton.setImageResource(R.drawable.reload_dark);
            rootView.findViewById(R.id.address_box).setBackgroundResource(R.drawable.address_box_dark);
            rootView.findViewById(R.id.page_title).setBackgroundColor(getResources().getColor(R.color.browser_dark));
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_dark));
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                    VideoEnabledWebView videoEnabledWebView = webContainer.findViewById(((TabList) BrowMainAct.instance.tabs.get(i)).getId());
                    if (videoEnabledWebView != null) {
                        WebSettingsCompat.setForceDark(videoEnabledWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                        videoEnabledWebView.clearCache(true);
                    }
                }
            }
        } else {
            rootView.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.browser_light));
            reloadButton.setImageResource(R.drawable.reload_light);
            rootView.findViewById(R.id.address_box).setBackgroundResource(R.drawable.address_box_light);
            rootView.findViewById(R.id.page_title).setBackgroundResource(R.drawable.title_light);
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_light));
            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                    VideoEnabledWebView videoEnabledWebView2 = webContainer.findViewById(((TabList) BrowMainAct.instance.tabs.get(i2)).getId());
                    if (videoEnabledWebView2 != null) {
                        WebSettingsCompat.setForceDark(videoEnabledWebView2.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                        videoEnabledWebView2.clearCache(true);
                    }
                }
            }
        }
        progressContainer.removeAllViews();
        progressBar = new HorizontalProgressBar(getActivity());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppLauncher.dpToPx(getActivity(), 4));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressContainer.addView(progressBar, layoutParams);
    }


    /**
     * Installs a media watcher in the page once per window, guarded by window.mediaObserver. A
     * MutationObserver on the body's subtree schedules collectMedia, at most one pending run per
     * second. collectMedia gathers every link href and every img or video src starting with "http"
     * and sends them as JSON with keys image, video and href to Android.onReceiveData, only when a
     * list is non-empty. It starts at once if the document is ready, else on DOMContentLoaded.
     */
    public void injectMediaScript(WebView webView) {
        try {

            webView.loadUrl("javascript:if (window.mediaObserver == undefined) {\n" + "                    var debounceId = undefined;\n" + "                    window.mediaObserver = new MutationObserver(function () {\n" + "                        if (debounceId != undefined) return;\n" + "                        debounceId = setTimeout(collectMedia, 1000);\n" + "                    });\n" + "                    const collectMedia = function () {\n" + "                        const elements = document.querySelectorAll('a, img, video');\n" + "                        var json = { image: [], video: [], href: [] };\n" + "                        for (const element of elements) {\n" + "                            if (element.tagName == 'A' && element.href != undefined) {\n" + "                                json['href'].push(element.href);\n" + "                            } else if (element.tagName == 'IMG' && element.src != undefined) {\n" + "                                if (element.src.startsWith('http')) json['image'].push(element.src);\n" + "                            } else if (element.tagName == 'VIDEO' && element.src != undefined) {\n" + "                                if (element.src.startsWith('http')) json['video'].push(element.src);\n" + "                            }\n" + "                        }\n" + "                        if (json.image.length > 0 || json.video.length > 0 || json.href.length > 0) Android.onReceiveData(JSON.stringify(json));\n" + "                        debounceId = undefined;\n" + "                    };\n" + "                    const startHandler = function () {\n" + "                        window.mediaObserver.observe(document.body, { attributes: false, childList: true, subtree: true });\n" + "                        collectMedia();\n" + "                    };\n" + "                    if (document.readyState === \"complete\" || document.readyState === \"loaded\") startHandler();\n" + "                    else document.addEventListener('DOMContentLoaded', startHandler, false);\n" + "                }\n");
        } catch (Exception e) {
        }
    }

    /**
     * Drops both media sets for the tab and sets both counters to 0, even when the tab is not the
     * current one; exceptions are ignored.
     */
    public void clearMediaForTab(int tabId) {
        try {
            videoItemsByTab.remove(tabId);
            imageItemsByTab.remove(tabId);
            imageCountView.setText("0");
            videoCountView.setText("0");
        } catch (Exception e) {
        }
    }

    /**
     * Steps back in the current tab's history; with no view or no history, the activity handles
     * back itself.
     */
    public void goBack() {
        VideoEnabledWebView videoEnabledWebView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (videoEnabledWebView != null && videoEnabledWebView.canGoBack()) {
            videoEnabledWebView.goBack();

        } else {

            BrowMainAct.instance.onBackWithoutHistory();
        }
    }

    /**
     * Renders a captured page as a thumbnail the width of the screen and width / 1.3 tall, cut to
     * an int: a 1080-pixel screen gives 1080 x 830. RGB_565 uses 2 bytes per pixel and has no
     * alpha. The picture is drawn unscaled from the top-left, so only that part of the page shows.
     */
    public Bitmap pictureToBitmap(PictureDrawable pictureDrawable) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (((double) width) / 1.3d);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * All bar updates go through here, so lastProgress always holds the last value drawn.
     */
    public void setPageProgress(int progress) {

        progressBar.setProgress(progress);
        lastProgress = progress;
    }

    /**
     * Home tabs share the activity's home thumbnail; other tabs with a live view get a fresh page
     * capture, and a null capture keeps the old thumbnail. Runs at progress 90, on page finish and
     * on tab creation; any exception is ignored.
     */
    public void updateTabThumbnails() {
        try {


            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList tab = (TabList) BrowMainAct.instance.tabs.get(i);
                if (tab.isHome()) {
                    tab.setThumbnail(BrowMainAct.instance.homeThumbnail);
                } else {
                    WebView videoEnabledWebView = webContainer.findViewById(tab.getId());
                    if (videoEnabledWebView != null) {
                        Picture capturePicture = videoEnabledWebView.capturePicture();
                        if (capturePicture != null) {
                            tab.setThumbnail(pictureToBitmap(new PictureDrawable(capturePicture)));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public void stopPageLoading() {
        try {
            // If the current tab has no view, the resulting exception is ignored.
            VideoEnabledWebView videoEnabledWebView = webContainer.findViewById(BrowMainAct.instance.currentTabId);

            videoEnabledWebView.stopLoading();

        } catch (Exception e) {
        }
    }

    public void updateMediaCounts() {
        try {
            // Counts come from the current tab's sets, with a missing set counted as 0.
            int tabId = BrowMainAct.instance.currentTabId;
            HashSet images = (HashSet) imageItemsByTab.get(tabId);
            HashSet videos = (HashSet) videoItemsByTab.get(tabId);
            int imageCount = 0;
            videoCountView.setText(String.valueOf(videos == null ? 0 : videos.size()));
            if (images != null) {
                imageCount = images.size();
            }
            imageCountView.setText(String.valueOf(imageCount));
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceiveData(String json, WebView webView) {
        try {
            if (webView.getId() != BrowMainAct.instance.currentTabId) {
                return;
            }
            HashSet<DownloadItem> images = new HashSet<>();
            HashSet<DownloadItem> videos = new HashSet<>();
            imageItemsByTab.put(webView.getId(), images);
            videoItemsByTab.put(webView.getId(), videos);
            JSONObject data = new JSONObject(json);
            JSONArray imageUrls = data.getJSONArray("image");
            JSONArray videoUrls = data.getJSONArray("video");
            JSONArray links = data.getJSONArray("href");
            for (int i = 0; i < imageUrls.length(); i++) {
                String imageUrl = imageUrls.getString(i);
                String fileName = URLUtil.guessFileName(imageUrl, null, null);
                if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                    images.add(new DownloadItem(imageUrl, fileName));
                }
            }
            for (int i2 = 0; i2 < links.length(); i2++) {
                String link = links.getString(i2);
                String fileName = URLUtil.guessFileName(link, null, null);
                if (isPhotoFile(BrowMainAct.instance, fileName)) {
                    images.add(new DownloadItem(link, fileName));
                } else if (isVideoFile(BrowMainAct.instance, fileName)) {
                    videos.add(new DownloadItem(link, fileName));
                }
            }
            for (int i3 = 0; i3 < videoUrls.length(); i3++) {
                String videoUrl = videoUrls.getString(i3);
                String fileName = URLUtil.guessFileName(videoUrl, null, null);
                if (fileName.endsWith(".mp4")) {
                    videos.add(new DownloadItem(videoUrl, fileName));
                }
            }
            ((HashSet) imageItemsByTab.get(webView.getId())).addAll(images);
            ((HashSet) videoItemsByTab.get(webView.getId())).addAll(videos);
            updateMediaCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 1 with a pending callback is handled here. On RESULT_OK, a missing data
        // intent means the camera wrote to photoPath; otherwise the intent's data URI is used. A
        // cancel or empty result passes null. The callback is answered and cleared so the next
        // chooser starts fresh.
        if (requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                if (photoPath != null) {
                    results = new Uri[]{Uri.parse(photoPath)};
                }

            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
    }


    @Override
    public void onClick(View view) {
        // Every button acts only when the current tab has a view. Reload stops the load first,
        // then swaps the reload icon for the stop control, and stop swaps them back. Both media
        // buttons open ListDetectedPicsAct after beforeOpenMediaList, the video one with
        // isFromVideo true.
        WebView webView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (webView != null) {
            int id = view.getId();
            if (id == R.id.page_title) {
                BrowMainAct.instance.onTitleClicked();
            } else if (id == R.id.stop_container) {
                stopPageLoading();
                reloadButton.setVisibility(View.VISIBLE);
                stopContainer.setVisibility(View.GONE);
            } else if (id == R.id.reload_button) {
                stopPageLoading();
                webView.reload();
                reloadButton.setVisibility(View.GONE);
                stopContainer.setVisibility(View.VISIBLE);
            } else if (id == R.id.bookmark_button) {
                addBookmark();
            } else if (id == R.id.video_list_button) {
                BrowMainAct.instance.beforeOpenMediaList();
                Intent intent = new Intent(BrowMainAct.instance, ListDetectedPicsAct.class);
                intent.putExtra("isFromVideo", true);
                BrowMainAct.instance.startActivity(intent);
            } else if (id == R.id.photo_list_button) {
                BrowMainAct.instance.beforeOpenMediaList();


                BrowMainAct.instance.startActivity(new Intent(BrowMainAct.instance, ListDetectedPicsAct.class));
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Builds the long-press menu for the current tab's hit test. Item ids match
        // handleContextItem: "Save" uses an id from the 342, 541, 64 group and "Save to" one from
        // 456, 789, 987. A menu is built only when the text after the last dot has at least two
        // characters, so "pic.jpg" gives "jpg"; a name with no dot yields the whole name as that
        // text.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        final VideoEnabledWebView videoEnabledWebView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
        final WebView.HitTestResult hitTestResult = videoEnabledWebView.getHitTestResult();
        MenuItem.OnMenuItemClickListener onMenuItemClickListener = item -> handleContextItem(hitTestResult, videoEnabledWebView, item);

        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            String extra = hitTestResult.getExtra();
            String name = new File(extra).getName();
            String extension = name.substring(name.lastIndexOf(".") + 1);
            // For images, a name that Utils does not classify as a photo is replaced in the header
            // by the current time in milliseconds plus ".jpg".
            if (!isPhotoFile(BrowMainAct.instance, name)) {
                name = System.currentTimeMillis() + ".jpg";
            }
            if (extension.length() > 1) {
                contextMenu.setHeaderTitle(name);
                contextMenu.add(0, 123, 0, getString(R.string.open)).setOnMenuItemClickListener(onMenuItemClickListener);
                contextMenu.add(0, 111, 0, getString(R.string.open_new_tab)).setOnMenuItemClickListener(onMenuItemClickListener);
                contextMenu.add(0, 342, 1, getString(R.string.save_picture)).setOnMenuItemClickListener(onMenuItemClickListener);
                contextMenu.add(0, 456, 2, getString(R.string.save_picture_to)).setOnMenuItemClickListener(onMenuItemClickListener);
            }
        } else if (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            // Links get a menu only when their name is a photo, video or audio file. "%20" is
            // shown as a space, and titles over 30 characters become the first 30 characters,
            // "..", and the extension, so a 40-character name ending in ".mp4" shows 30 characters
            // followed by "..mp4".
            String extra = hitTestResult.getExtra();
            String name = new File(extra).getName();
            String extension = name.substring(name.lastIndexOf(".") + 1);

            if (extension.length() > 1) {

                if (isPhotoFile(BrowMainAct.instance, name)) {
                    String title = name.replace("%20", " ");
                    if (title.length() > 30) {
                        title = title.substring(0, 30) + ".." + extension;
                    }
                    contextMenu.setHeaderTitle(title);
                    contextMenu.add(0, 111, 0, getString(R.string.open_new_tab)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 123, 0, getString(R.string.open)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 342, 1, getString(R.string.save_picture)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 456, 2, getString(R.string.save_picture_to)).setOnMenuItemClickListener(onMenuItemClickListener);
                } else if (isVideoFile(BrowMainAct.instance, name)) {
                    String title = name.replace("%20", " ");
                    if (title.length() > 30) {
                        title = title.substring(0, 30) + ".." + extension;
                    }
                    contextMenu.setHeaderTitle(title);
                    contextMenu.add(0, 123, 0, getString(R.string.open)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 111, 0, getString(R.string.open_new_tab)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 541, 1, getString(R.string.save_video)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 789, 2, getString(R.string.save_video_to)).setOnMenuItemClickListener(onMenuItemClickListener);
                } else if (isAudioFile(BrowMainAct.instance, name)) {
                    String title = name.replace("%20", " ");
                    if (title.length() > 30) {
                        contextMenu.setHeaderTitle(title.substring(0, 30) + ".." + extension);
                    } else {
                        contextMenu.setHeaderTitle(title);
                    }
                    contextMenu.add(0, 123, 0, getString(R.string.open)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 111, 0, getString(R.string.open_new_tab)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 64, 1, getString(R.string.save_audio)).setOnMenuItemClickListener(onMenuItemClickListener);
                    contextMenu.add(0, 987, 2, getString(R.string.save_audio_to)).setOnMenuItemClickListener(onMenuItemClickListener);
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, sets the static instance before createTab uses it, binds the views
        // and click listeners, and adds a 4 dp progress bar at the bottom of its container. The
        // root view starts hidden. createTab and applyTheme run inside a try block, so any failure
        // there is ignored and the view is still returned.
        rootView = inflater.inflate(R.layout.frag_webview, container, false);
        instance = this;
        slideAnimation = AnimationUtils.loadAnimation(BrowMainAct.instance, R.anim.anim_slide_in_left);
        bookmarkButton = rootView.findViewById(R.id.bookmark_button);
        photoListButton = rootView.findViewById(R.id.photo_list_button);
        videoListButton = rootView.findViewById(R.id.video_list_button);
        reloadButton = rootView.findViewById(R.id.reload_button);
        stopContainer = rootView.findViewById(R.id.stop_container);
        faviconView = rootView.findViewById(R.id.favicon);
        titleView = rootView.findViewById(R.id.page_title);
        progressContainer = rootView.findViewById(R.id.progress_container);
        videoCountView = rootView.findViewById(R.id.video_count);
        imageCountView = rootView.findViewById(R.id.image_count);
        stopContainer.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        photoListButton.setOnClickListener(this);
        videoListButton.setOnClickListener(this);
        progressBar = new HorizontalProgressBar(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppLauncher.dpToPx(getActivity(), 4));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        progressContainer.addView(progressBar, layoutParams);
        dbHelper = BrowserDbHelper.getInstance(getActivity());
        webContainer = rootView.findViewById(R.id.web_container);
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        topBar = rootView.findViewById(R.id.top_bar);
        videoLayout = getActivity().getLayoutInflater().inflate(R.layout.video_loading, null);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        if (Constants.isDarkMode(getActivity())) {
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_dark));
        }
        rootView.setVisibility(View.GONE);
        rootView.findViewById(R.id.page_title).setOnClickListener(this);
        try {

            createTab();
            applyTheme(BrowMainAct.instance.darkMode);
        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * These static accessors let the anonymous chrome client in createTab read and set the chooser
     * state and make the camera file.
     */
    static String getPhotoPath(WebviewFragment fragment) {
        return fragment.photoPath;
    }

    static ValueCallback getFilePathCallback(WebviewFragment fragment) {
        return fragment.filePathCallback;
    }

    static void setPhotoPath(WebviewFragment fragment, String path) {
        fragment.photoPath = path;
    }

    static void setFilePathCallback(WebviewFragment fragment, ValueCallback valueCallback) {
        fragment.filePathCallback = valueCallback;
    }

    static File createPhotoFile(WebviewFragment fragment) throws IOException {
        return fragment.createImageFile();
    }

    /**
     * Page callbacks for every tab's view, sharing the fragment's fields. When
     * clearHistoryOnFinish is true, the current tab's history is cleared after the next finished
     * page and the flag resets.
     */
    private class InsideWebViewClient extends WebViewClient {
        private boolean clearHistoryOnFinish = false;

        @Override
        public void onLoadResource(WebView webView, String url) {
            // Runs for each loaded resource, so the forward button tracks the history and the web
            // controls hidden by createTab become visible.
            BrowMainAct.instance.setForwardEnabled(webView.canGoForward());
            BrowMainAct.instance.webControls.setVisibility(View.VISIBLE);
            super.onLoadResource(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The URL bar shows whichever tab finished last. shouldClearHistory is one-shot: the
            // finishing tab's history is cleared and the flag reset. Images blocked in createTab
            // are allowed from here on for this view, and a fully loaded view is made visible.
            BrowMainAct.instance.urlView.setText(url);
            if (BrowMainAct.instance.shouldClearHistory) {

                webView.clearHistory();
                BrowMainAct.instance.shouldClearHistory = false;
            }
            WebviewFragment.this.updateTabThumbnails();
            if (webView.getProgress() == 100) {
                webView.setVisibility(View.VISIBLE);
            }
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setLoadsImagesAutomatically(true);
            if (this.clearHistoryOnFinish) {
                VideoEnabledWebView videoEnabledWebView = webContainer.findViewById(BrowMainAct.instance.currentTabId);
                this.clearHistoryOnFinish = false;
                videoEnabledWebView.clearHistory();
            }
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
            clearMediaForTab(webView.getId());
            injectMediaScript(webView);

            instance.loadFinished = false;
            faviconView.setImageBitmap(BitmapFactory.decodeResource(BrowMainAct.instance.getResources(), R.drawable.browser_globe));
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i);
                if (tabList.getId() == webView.getId()) {
                    tabList.setUrl(url);
                    break;
                }
            }
            if (!url.equals(currentUrl)) {
                if (shouldAnimateOut) {
                    shouldAnimateOut = false;
                    webContainer.startAnimation(BrowMainAct.instance.closeAnimation);
                    new Handler().postDelayed(() -> webView.setVisibility(View.GONE), 300);
                } else {
                    webContainer.startAnimation(BrowMainAct.instance.openAnimation);
                    new Handler().postDelayed(() -> {
                        if (url.contains("www.")) {
                            webView.setVisibility(View.GONE);
                        }
                    }, 300);
                }
                currentUrl = url;
            }
            reloadButton.setVisibility(View.GONE);
            stopContainer.setVisibility(View.VISIBLE);
            boolean bookmarked = dbHelper.isBookmarked(url);
            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i2);
                if (tabList.getId() == webView.getId()) {

                    tabList.setBookmarked(bookmarked);
                }
            }
            if (Constants.isDarkMode(BrowMainAct.instance)) {
                if (bookmarked) {

                    bookmarkButton.setImageResource(R.drawable.star_on_dark);
                } else {

                    bookmarkButton.setImageResource(R.drawable.star_off_dark);
                }
            } else if (bookmarked) {

                bookmarkButton.setImageResource(R.drawable.star_on);
            } else {

                bookmarkButton.setImageResource(R.drawable.star_off);
            }
            progressContainer.setVisibility(View.VISIBLE);
            super.onPageStarted(webView, url, favicon);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // tel: links open the dialer. Other URLs not starting with "http", a prefix that also
            // covers https, go to a VIEW intent; if no app handles it, the exception is caught and
            // the WebView loads the URL itself. MyApplication.skipLock is set before each launch.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse(url));
                MyApplication.skipLock = true;
                WebviewFragment.this.startActivity(intent);
                return true;
            } else if (!url.startsWith("http")) {
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse(url));
                    MyApplication.skipLock = true;
                    WebviewFragment.this.startActivity(intent2);
                    return true;
                } catch (Exception unused) {
                }
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }
}

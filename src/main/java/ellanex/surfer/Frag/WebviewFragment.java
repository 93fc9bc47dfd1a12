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

    public static WebviewFragment instance;
    public FloatingActionButton fab;
    public HorizontalProgressBar progressBar;
    public LinearLayout progressContainer;
    public RelativeLayout webContainer;
    String currentUrl;
    public ImageView reloadButton;
    public ImageView bookmarkButton;
    public ImageView photoListButton;
    public ImageView videoListButton;
    public ImageView faviconView;
    public TextView titleView;
    BrowserDbHelper dbHelper;
    public FrameLayout stopContainer;
    Bitmap pageIcon;
    public String pageTitle = null;
    public View topBar;
    LinearLayout bottomBar;
    public View videoLayout;
    public Boolean shouldAnimateOut = false;
    public boolean initialProgressDone = false;
    public boolean finalProgressDone = false;
    public boolean loadFinished = false;
    public int lastProgress = 0;
    private TextView videoCountView;
    private TextView imageCountView;
    private String photoPath;
    private ValueCallback filePathCallback;
    private Uri photoUri = null;
    private final ArrayList mediaList = new ArrayList<>();
    public View rootView;
    Animation slideAnimation;
    public HashMap imageItemsByTab = new HashMap<>();
    public HashMap videoItemsByTab = new HashMap<>();

    private File createImageFile() throws IOException {

        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    public static boolean isAudioFile(Context context, String url) {
        return Utils.getMediaType(url) == FileType.AUDIO;
    }

    public static boolean isPhotoFile(Context context, String url) {
        return Utils.getMediaType(url) == FileType.PHOTO;
    }

    public static boolean isVideoFile(Context str, String str2) {
        return Utils.getMediaType(str2) == FileType.VIDEO;
    }

    private void saveBookmarkColor(int i, String str, Palette palette) {
        try {
            dbHelper.updateBookmarkColor(str, palette.getDominantColor(i));
        } catch (Exception unused) {
        }
    }


    private void onDownloadRequested(final FragmentActivity context, final String url, String str2, String str3, String str4, long j) {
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


    private void setFullscreen(FragmentActivity fragmentActivity, boolean z) {
        if (z) {
            WindowManager.LayoutParams attributes = fragmentActivity.getWindow().getAttributes();
            attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | attributes.flags;
            fragmentActivity.getWindow().setAttributes(attributes);
            fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            bottomBar.setVisibility(View.GONE);
            return;
        }
        WindowManager.LayoutParams attributes2 = fragmentActivity.getWindow().getAttributes();
        attributes2.flags = (~WindowManager.LayoutParams.FLAG_FULLSCREEN) & attributes2.flags;
        fragmentActivity.getWindow().setAttributes(attributes2);
        fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }


    private boolean handleContextItem(final WebView.HitTestResult hitTestResult, final VideoEnabledWebView videoEnabledWebView, MenuItem menuItem) {
        if (menuItem.getItemId() == 342 || menuItem.getItemId() == 64 || menuItem.getItemId() == 541) {
            String extra = hitTestResult.getExtra();
            DownsAct.startDownload(requireContext(), extra, URLUtil.guessFileName(extra, null, "image/png"), true);

        } else if (menuItem.getItemId() == 123) {
            videoEnabledWebView.loadUrl(hitTestResult.getExtra());

        } else if (menuItem.getItemId() == 456 || menuItem.getItemId() == 987 || menuItem.getItemId() == 789) {
            String extra2 = hitTestResult.getExtra();
            String guessFileName = URLUtil.guessFileName(extra2, null, null);
            DownsAct.startDownload(requireContext(), extra2, guessFileName, false);

        } else if (menuItem.getItemId() == 111) {
            videoEnabledWebView.setVisibility(View.GONE);
            final String extra3 = videoEnabledWebView.getHitTestResult().getExtra();
            createTab();
            final VideoEnabledWebView videoEnabledWebView2 = (VideoEnabledWebView) rootView.findViewById(BrowMainAct.instance.currentTabId);
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_new_tab));
            videoEnabledWebView2.setVisibility(View.VISIBLE);
            videoEnabledWebView2.startAnimation(slideAnimation);
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i);
                if (BrowMainAct.instance.currentTabId == tabList.getId()) {
                    tabList.setHome(false);
                    tabList.setUrl(extra3);
                }
            }
            new Handler().postDelayed(() -> videoEnabledWebView2.loadUrl(extra3), 200);
        }
        return true;
    }


    private void deleteCurrentMediaFile(Dialog dialog, View view) {
        dialog.dismiss();
        VideoEnabledWebView webView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (webView != null) {
            String url = webView.getUrl();
            String s = dbHelper.removeBookmark(url);
            if (s != null) {
                File file = new File(s);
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
                    TabList mPowerTabItem = (TabList) BrowMainAct.instance.tabs.get(i);
                    if (mPowerTabItem.getId() == BrowMainAct.instance.currentTabId) {
                        mPowerTabItem.setBookmarked(false);
                    }
                }

                HomeFragment.instance.refreshBookmarks();
            }
        }
    }

    private void showMediaOptionsDialog(final String url, final int type, final String name) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(type == 342 ? "View image" : type == 64 ? "Play audio" : "Play video");
        StringBuilder sb2 = new StringBuilder();
        sb2.append("Save ");
        sb2.append(type == 342 ? "image" : type == 64 ? "audio" : "video");
        arrayList.add(sb2.toString());

        StringBuilder sb3 = new StringBuilder();
        sb3.append("Save ");
        sb3.append(type == 342 ? "image to.." : type == 64 ? "audio to.." : "video to..");
        arrayList.add(sb3.toString());
        final Context context = getContext();

        if (context == null) {
            return;
        }
        new MaterialAlertDialogBuilder(context).setTitle(R.string.media_options).setItems((CharSequence[]) arrayList.toArray(new String[0]),

                (dialogInterface, i) -> onMediaOptionSelected(url, context, name, dialogInterface, i)

        ).show();
    }


    private void onMediaOptionSelected(String url, Context context, String name, DialogInterface dialog, int i) {
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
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


    private void showDeleteConfirmDialog() {

        final Dialog dialog = new Dialog(getActivity(), R.style.BrowserDialog);
        View viewInflate = getActivity().getLayoutInflater().inflate(R.layout.d_remove_bookmark, null);
        dialog.setContentView(viewInflate);
        TextView textView = viewInflate.findViewById(R.id.dialog_message);
        TextView textView2 = viewInflate.findViewById(R.id.dialog_confirm);
        TextView textView3 = viewInflate.findViewById(R.id.dialog_cancel);
        textView2.setText(R.string.bookmark_remove);
        textView2.setTextColor(getResources().getColor(R.color.bookmark_remove_text));
        textView.setText(R.string.bookmark_remove_message);
        if (Constants.isDarkMode(getActivity())) {
            viewInflate.findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.dialog_dark);
            textView2.setTextColor(getResources().getColor(R.color.browser_dark_text));
            textView.setTextColor(getResources().getColor(R.color.browser_dark_text));
            textView3.setTextColor(getResources().getColor(R.color.browser_dark_text));
        }
        textView3.setOnClickListener(view -> dialog.dismiss());

        textView2.setOnClickListener(view -> {

            deleteCurrentMediaFile(dialog, view);
        });
        dialog.show();
    }

    public void addBookmark() {
        WebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (pageTitle != null) {
            Boolean bookmarked = null;

            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i2);
                if (tabList.getId() == BrowMainAct.instance.currentTabId) {
                    bookmarked = tabList.getBookmarked();
                }
            }
            if (bookmarked) {

                showDeleteConfirmDialog();
                return;
            }

            String str = pageTitle;
            String url = videoEnabledWebView.getUrl();
            if (pageIcon == null) {
                pageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe);
            }
            File file = new File(BrowMainAct.instance.getFilesDir() + "/bookmarks");
            if (!file.exists()) {
                file.mkdir();
            }
            // The icon file is named after the first word of the title, without any folder part;
            // a name another bookmark's icon has taken gets the time in front
            String fileName = str.contains(" ") ? str.substring(0, str.indexOf(" ")) : str;
            fileName = new File(fileName).getName();
            File file2 = new File(file, fileName + ".png");
            if (file2.exists()) file2 = new File(file, System.currentTimeMillis() + "_" + fileName + ".png");
            try (FileOutputStream out = new FileOutputStream(file2)) {
                pageIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException unused) {
            }
            int k = dbHelper.addBookmark(str, url, file2.getAbsolutePath(), 0);
            boolean z = k != 0;

            Bookmarklist bookmarkItem2 = new Bookmarklist();

            bookmarkItem2.setId(k);
            bookmarkItem2.setIconPath(file2.getAbsolutePath());
            bookmarkItem2.setTitle(str);
            bookmarkItem2.setUrl(url);
            bookmarkItem2.setSelected(false);

            HomeFragment.instance.bookmarks.add(bookmarkItem2);
            if (z) {
                HomeFragment.instance.refreshBookmarks();
                bookmarkButton.setBackground(null);
                if (Constants.isDarkMode(getActivity())) {
                    bookmarkButton.setImageResource(R.drawable.star_on_dark);
                } else {
                    bookmarkButton.setImageResource(R.drawable.star_on);
                }
                for (int i3 = 0; i3 < BrowMainAct.instance.tabs.size(); i3++) {
                    TabList tabList2 = (TabList) BrowMainAct.instance.tabs.get(i3);
                    if (tabList2.getId() == BrowMainAct.instance.currentTabId) {

                        tabList2.setBookmarked(true);
                    }
                }
                Palette.from(pageIcon).generate(palette -> saveBookmarkColor(k, url, palette));

            }
        }
    }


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

        videoEnabledWebView.setDownloadListener((str, str2, str3, str4, j) -> onDownloadRequested(activity, str, str2, str3, str4, j));
        BrowMainAct.instance.webControls.setVisibility(View.GONE);
        VideoEnabledWebChromeClient videoEnabledWebChromeClient = new VideoEnabledWebChromeClient(topBar, bottomBar, BrowMainAct.instance.contentLayout, BrowMainAct.instance.fullscreenContainer, videoLayout, videoEnabledWebView) {
            @Override
            public boolean onCreateWindow(WebView webView, boolean z, boolean z2, Message message) {
                webView.setVisibility(View.GONE);
                final String extra = webView.getHitTestResult().getExtra();
                createTab();
                final VideoEnabledWebView videoEnabledWebView2 = (VideoEnabledWebView) rootView.findViewById(BrowMainAct.instance.currentTabId);
                webContainer.setBackgroundColor(getResources().getColor(R.color.browser_new_tab));
                videoEnabledWebView2.setVisibility(View.VISIBLE);
                videoEnabledWebView2.startAnimation(slideAnimation);
                for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                    TabList mPowerTabItem = (TabList) BrowMainAct.instance.tabs.get(i);
                    if (BrowMainAct.instance.currentTabId == mPowerTabItem.getId()) {
                        mPowerTabItem.setHome(false);
                        mPowerTabItem.setUrl(extra);
                    }
                }
                new Handler().postDelayed(() -> videoEnabledWebView2.loadUrl(extra), 200);
                return super.onCreateWindow(webView, z, z2, message);
            }

            @Override
            public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult) {
                jsResult.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                if (i == 90) {
                    updateTabThumbnails();
                }
                if (webView.getId() == BrowMainAct.instance.currentTabId) {
                    if (!initialProgressDone) {
                        if (i != 100) {
                            for (int i2 = 0; i2 < 80; i2++) {
                                setPageProgress(i2);
                            }

                            initialProgressDone = true;
                            return;

                        }

                        webView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (progressBar.getProgress() > 80 && i != 100 && i > 80 && !finalProgressDone) {

                        setPageProgress(i);
                        finalProgressDone = true;
                    } else if (i == 100) {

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
            public void onReceivedTitle(WebView webView, String str) {
                if (str == null) {
                    return;
                }
                if (str.equals("Webpage not available")) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (BrowMainAct.instance.currentTabId == webView.getId()) {
                    pageTitle = str;
                    titleView.setText(str);
                }


                if (getActivity() != null && !Constants.isIncognito(getActivity())) {
                    dbHelper.addHistory(str, webView.getUrl());
                }
                super.onReceivedTitle(webView, str);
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
                Intent intent2 = new Intent("android.intent.action.GET_CONTENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType("image/*");
                Intent[] intentArr = intent != null ? new Intent[]{intent} : new Intent[0];
                MyApplication.skipLock = true;
                Intent intent3 = new Intent("android.intent.action.CHOOSER");
                intent3.putExtra("android.intent.extra.INTENT", intent2);
                intent3.putExtra("android.intent.extra.TITLE", "Image Chooser");
                intent3.putExtra("android.intent.extra.INITIAL_INTENTS", intentArr);
                MyApplication.skipLock = true;
                WebviewFragment.this.startActivityForResult(intent3, 1);
                return true;
            }


        };
        videoEnabledWebChromeClient.setFullscreenListener(z -> setFullscreen(activity, z));

        videoEnabledWebView.setWebChromeClient(videoEnabledWebChromeClient);
        webContainer.addView(videoEnabledWebView);

        registerForContextMenu(videoEnabledWebView);
        TabList tabList = new TabList();
        tabList.setId(BrowMainAct.instance.lastTabId);
        tabList.setUrl("");
        tabList.setBookmarked(false);
        tabList.setHome(true);
        tabList.setThumbnail(BrowMainAct.instance.homeThumbnail);
        BrowMainAct.instance.tabs.add(0, tabList);
        BrowMainAct.instance.currentTabId = BrowMainAct.instance.lastTabId;
        instance.updateMediaCounts();
        BrowMainAct.instance.tabCountView.setText(String.valueOf(BrowMainAct.instance.tabs.size()));
        updateTabThumbnails();
        BrowMainAct.instance.applyDarkMode(BrowMainAct.instance.darkMode);
    }


    public void applyTheme(Boolean bool) {
        if (!isAdded()) {
            return;
        }

        int parseColor = Color.parseColor(bool ? "#7793AE" : "#404040");
        videoListButton.setImageTintList(ColorStateList.valueOf(parseColor));
        photoListButton.setImageTintList(ColorStateList.valueOf(parseColor));
        bookmarkButton.setImageTintList(ColorStateList.valueOf(parseColor));
        if (bool) {
            rootView.findViewById(R.id.top_bar).setBackgroundColor(getResources().getColor(R.color.browser_dark));
            reloadButton.setImageResource(R.drawable.reload_dark);
            rootView.findViewById(R.id.address_box).setBackgroundResource(R.drawable.address_box_dark);
            rootView.findViewById(R.id.page_title).setBackgroundColor(getResources().getColor(R.color.browser_dark));
            webContainer.setBackgroundColor(getResources().getColor(R.color.browser_dark));
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                    VideoEnabledWebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(((TabList) BrowMainAct.instance.tabs.get(i)).getId());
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
                    VideoEnabledWebView videoEnabledWebView2 = (VideoEnabledWebView) webContainer.findViewById(((TabList) BrowMainAct.instance.tabs.get(i2)).getId());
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


    public void injectMediaScript(WebView webView) {
        try {

            webView.loadUrl("javascript:if (window.mediaObserver == undefined) {\n" + "                    var debounceId = undefined;\n" + "                    window.mediaObserver = new MutationObserver(function () {\n" + "                        if (debounceId != undefined) return;\n" + "                        debounceId = setTimeout(collectMedia, 1000);\n" + "                    });\n" + "                    const collectMedia = function () {\n" + "                        const elements = document.querySelectorAll('a, img, video');\n" + "                        var json = { image: [], video: [], href: [] };\n" + "                        for (const element of elements) {\n" + "                            if (element.tagName == 'A' && element.href != undefined) {\n" + "                                json['href'].push(element.href);\n" + "                            } else if (element.tagName == 'IMG' && element.src != undefined) {\n" + "                                if (element.src.startsWith('http')) json['image'].push(element.src);\n" + "                            } else if (element.tagName == 'VIDEO' && element.src != undefined) {\n" + "                                if (element.src.startsWith('http')) json['video'].push(element.src);\n" + "                            }\n" + "                        }\n" + "                        if (json.image.length > 0 || json.video.length > 0 || json.href.length > 0) Android.onReceiveData(JSON.stringify(json));\n" + "                        debounceId = undefined;\n" + "                    };\n" + "                    const startHandler = function () {\n" + "                        window.mediaObserver.observe(document.body, { attributes: false, childList: true, subtree: true });\n" + "                        collectMedia();\n" + "                    };\n" + "                    if (document.readyState === \"complete\" || document.readyState === \"loaded\") startHandler();\n" + "                    else document.addEventListener('DOMContentLoaded', startHandler, false);\n" + "                }\n");
        } catch (Exception e) {
        }
    }

    public void clearMediaForTab(int i) {
        try {
            videoItemsByTab.remove(i);
            imageItemsByTab.remove(i);
            imageCountView.setText("0");
            videoCountView.setText("0");
        } catch (Exception e) {
        }
    }

    public void goBack() {
        VideoEnabledWebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (videoEnabledWebView != null && videoEnabledWebView.canGoBack()) {
            videoEnabledWebView.goBack();

        } else {

            BrowMainAct.instance.onBackWithoutHistory();
        }
    }

    public Bitmap pictureToBitmap(PictureDrawable pictureDrawable) {
        int i = getResources().getDisplayMetrics().widthPixels;
        int i2 = (int) (((double) i) / 1.3d);
        Bitmap createBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return createBitmap;
    }

    public void setPageProgress(int i) {

        progressBar.setProgress(i);
        lastProgress = i;
    }

    public void updateTabThumbnails() {
        try {


            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList mPowerTabItem = (TabList) BrowMainAct.instance.tabs.get(i);
                if (mPowerTabItem.isHome()) {
                    mPowerTabItem.setThumbnail(BrowMainAct.instance.homeThumbnail);
                } else {
                    WebView videoEnabledWebView = (WebView) webContainer.findViewById(mPowerTabItem.getId());
                    if (videoEnabledWebView != null) {
                        Picture capturePicture = videoEnabledWebView.capturePicture();
                        if (capturePicture != null) {
                            mPowerTabItem.setThumbnail(pictureToBitmap(new PictureDrawable(capturePicture)));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public void stopPageLoading() {
        try {
            VideoEnabledWebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);

            videoEnabledWebView.stopLoading();

        } catch (Exception e) {
        }
    }

    public void updateMediaCounts() {
        try {
            int i = BrowMainAct.instance.currentTabId;
            HashSet hashSet = (HashSet) imageItemsByTab.get(i);
            HashSet hashSet2 = (HashSet) videoItemsByTab.get(i);
            int i2 = 0;
            videoCountView.setText(String.valueOf(hashSet2 == null ? 0 : hashSet2.size()));
            TextView textView = imageCountView;
            if (hashSet != null) {
                i2 = hashSet.size();
            }
            textView.setText(String.valueOf(i2));
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceiveData(String str, WebView webView) {
        try {
            if (webView.getId() != BrowMainAct.instance.currentTabId) {
                return;
            }
            HashSet<DownloadItem> hashSet = new HashSet<>();
            HashSet<DownloadItem> hashSet2 = new HashSet<>();
            imageItemsByTab.put(webView.getId(), hashSet);
            videoItemsByTab.put(webView.getId(), hashSet2);
            JSONObject jSONObject = new JSONObject(str);
            JSONArray jSONArray = jSONObject.getJSONArray("image");
            JSONArray jSONArray2 = jSONObject.getJSONArray("video");
            JSONArray jSONArray3 = jSONObject.getJSONArray("href");
            for (int i = 0; i < jSONArray.length(); i++) {
                String string = jSONArray.getString(i);
                String guessFileName = URLUtil.guessFileName(string, null, null);
                if (guessFileName.endsWith(".jpg") || guessFileName.endsWith(".jpeg")) {
                    hashSet.add(new DownloadItem(string, guessFileName));
                }
            }
            for (int i2 = 0; i2 < jSONArray3.length(); i2++) {
                String string2 = jSONArray3.getString(i2);
                String guessFileName2 = URLUtil.guessFileName(string2, null, null);
                if (isPhotoFile(BrowMainAct.instance, guessFileName2)) {
                    hashSet.add(new DownloadItem(string2, guessFileName2));
                } else if (isVideoFile(BrowMainAct.instance, guessFileName2)) {
                    hashSet2.add(new DownloadItem(string2, guessFileName2));
                }
            }
            for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                String string3 = jSONArray2.getString(i3);
                String guessFileName3 = URLUtil.guessFileName(string3, null, null);
                if (guessFileName3.endsWith(".mp4")) {
                    hashSet2.add(new DownloadItem(string3, guessFileName3));
                }
            }
            ((HashSet) imageItemsByTab.get(webView.getId())).addAll(hashSet);
            ((HashSet) videoItemsByTab.get(webView.getId())).addAll(hashSet2);
            updateMediaCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i != 1 || filePathCallback == null) {
            super.onActivityResult(i, i2, intent);
            return;
        }
        Uri[] uriArr = null;
        if (i2 == Activity.RESULT_OK) {
            if (intent == null) {
                if (photoPath != null) {
                    uriArr = new Uri[]{Uri.parse(photoPath)};
                }

            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    uriArr = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        filePathCallback.onReceiveValue(uriArr);
        this.filePathCallback = null;
    }


    @Override
    public void onClick(View view) {
        WebView webView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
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
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        final VideoEnabledWebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        final WebView.HitTestResult hitTestResult = videoEnabledWebView.getHitTestResult();
        MenuItem.OnMenuItemClickListener onMenuItemClickListener = item -> handleContextItem(hitTestResult, videoEnabledWebView, item);

        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            String extra = hitTestResult.getExtra();
            String name = new File(extra).getName();
            String substring = name.substring(name.lastIndexOf(".") + 1);
            StringBuilder str = new StringBuilder();
            if (!isPhotoFile(BrowMainAct.instance, name)) {
                name = str.append(System.currentTimeMillis()).append(".jpg").toString();
            }
            if (substring.length() > 1) {
                contextMenu.setHeaderTitle(name);
                MenuItem mi7 = contextMenu.add(0, 123, 0, getString(R.string.open));
                mi7.setOnMenuItemClickListener(onMenuItemClickListener);
                MenuItem mi8 = contextMenu.add(0, 111, 0, getString(R.string.open_new_tab));
                mi8.setOnMenuItemClickListener(onMenuItemClickListener);
                MenuItem mi9 = contextMenu.add(0, 342, 1, getString(R.string.save_picture));
                mi9.setOnMenuItemClickListener(onMenuItemClickListener);
                MenuItem mi10 = contextMenu.add(0, 456, 2, getString(R.string.save_picture_to));
                mi10.setOnMenuItemClickListener(onMenuItemClickListener);
            }
        } else if (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            String extra2 = hitTestResult.getExtra();
            String name2 = new File(extra2).getName();
            String substring2 = name2.substring(name2.lastIndexOf(".") + 1);

            if (substring2.length() > 1) {

                if (isPhotoFile(BrowMainAct.instance, name2)) {
                    String replace = name2.replace("%20", " ");
                    if (replace.length() > 30) {
                        replace = replace.substring(0, 30) + ".." + substring2;
                    }
                    contextMenu.setHeaderTitle(replace);
                    MenuItem mi = contextMenu.add(0, 111, 0, getString(R.string.open_new_tab));
                    mi.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi2 = contextMenu.add(0, 123, 0, getString(R.string.open));
                    mi2.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi3 = contextMenu.add(0, 342, 1, getString(R.string.save_picture));
                    mi3.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi4 = contextMenu.add(0, 456, 2, getString(R.string.save_picture_to));
                    mi4.setOnMenuItemClickListener(onMenuItemClickListener);
                } else if (isVideoFile(BrowMainAct.instance, name2)) {
                    String replace2 = name2.replace("%20", " ");
                    if (replace2.length() > 30) {
                        replace2 = replace2.substring(0, 30) + ".." + substring2;
                    }
                    contextMenu.setHeaderTitle(replace2);
                    MenuItem mi5 = contextMenu.add(0, 123, 0, getString(R.string.open));
                    mi5.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi6 = contextMenu.add(0, 111, 0, getString(R.string.open_new_tab));
                    mi6.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi11 = contextMenu.add(0, 541, 1, getString(R.string.save_video));
                    mi11.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi12 = contextMenu.add(0, 789, 2, getString(R.string.save_video_to));
                    mi12.setOnMenuItemClickListener(onMenuItemClickListener);
                } else if (isAudioFile(BrowMainAct.instance, name2)) {
                    String replace3 = name2.replace("%20", " ");
                    if (replace3.length() > 30) {
                        contextMenu.setHeaderTitle(replace3.substring(0, 30) + ".." + substring2);
                    } else {
                        contextMenu.setHeaderTitle(replace3);
                    }
                    MenuItem mi13 = contextMenu.add(0, 123, 0, getString(R.string.open));
                    mi13.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi14 = contextMenu.add(0, 111, 0, getString(R.string.open_new_tab));
                    mi14.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi15 = contextMenu.add(0, 64, 1, getString(R.string.save_audio));
                    mi15.setOnMenuItemClickListener(onMenuItemClickListener);
                    MenuItem mi16 = contextMenu.add(0, 987, 2, getString(R.string.save_audio_to));
                    mi16.setOnMenuItemClickListener(onMenuItemClickListener);
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.frag_webview, viewGroup, false);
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

    static String getPhotoPath(WebviewFragment WebviewFragment) {
        return WebviewFragment.photoPath;
    }

    static ValueCallback getFilePathCallback(WebviewFragment WebviewFragment) {
        return WebviewFragment.filePathCallback;
    }

    static void setPhotoPath(WebviewFragment WebviewFragment, String str) {
        WebviewFragment.photoPath = str;
    }

    static void setFilePathCallback(WebviewFragment WebviewFragment, ValueCallback valueCallback) {
        WebviewFragment.filePathCallback = valueCallback;
    }

    static File createPhotoFile(WebviewFragment WebviewFragment) throws IOException {
        return WebviewFragment.createImageFile();
    }

    private class InsideWebViewClient extends WebViewClient {
        private boolean clearHistoryOnFinish = false;

        @Override
        public void onLoadResource(WebView webView, String str) {
            BrowMainAct.instance.setForwardEnabled(webView.canGoForward());
            BrowMainAct.instance.webControls.setVisibility(View.VISIBLE);
            super.onLoadResource(webView, str);
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            BrowMainAct.instance.urlView.setText(str);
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
                VideoEnabledWebView videoEnabledWebView = (VideoEnabledWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
                this.clearHistoryOnFinish = false;
                videoEnabledWebView.clearHistory();
            }
            super.onPageFinished(webView, str);
        }

        @Override
        public void onPageStarted(final WebView webView, String str, Bitmap bitmap) {
            clearMediaForTab(webView.getId());
            injectMediaScript(webView);

            instance.loadFinished = false;
            faviconView.setImageBitmap(BitmapFactory.decodeResource(BrowMainAct.instance.getResources(), R.drawable.browser_globe));
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabList tabList = (TabList) BrowMainAct.instance.tabs.get(i);
                if (tabList.getId() == webView.getId()) {
                    tabList.setUrl(str);
                    break;
                }
            }
            if (!str.equals(currentUrl)) {
                if (shouldAnimateOut) {
                    shouldAnimateOut = false;
                    webContainer.startAnimation(BrowMainAct.instance.closeAnimation);
                    new Handler().postDelayed(() -> webView.setVisibility(View.GONE), 300);
                } else {
                    webContainer.startAnimation(BrowMainAct.instance.openAnimation);
                    new Handler().postDelayed(() -> {
                        if (str.contains("www.")) {
                            webView.setVisibility(View.GONE);
                        }
                    }, 300);
                }
                currentUrl = str;
            }
            reloadButton.setVisibility(View.GONE);
            stopContainer.setVisibility(View.VISIBLE);
            boolean bookmarked = dbHelper.isBookmarked(str);
            Boolean valueOf = bookmarked;
            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                TabList tabList2 = (TabList) BrowMainAct.instance.tabs.get(i2);
                if (tabList2.getId() == webView.getId()) {

                    tabList2.setBookmarked(valueOf);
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
            super.onPageStarted(webView, str, bitmap);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            if (str.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse(str));
                MyApplication.skipLock = true;
                WebviewFragment.this.startActivity(intent);
                return true;
            } else if (!str.startsWith("http")) {
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.setData(Uri.parse(str));
                    MyApplication.skipLock = true;
                    WebviewFragment.this.startActivity(intent2);
                    return true;
                } catch (Exception unused) {
                }
            }
            return super.shouldOverrideUrlLoading(webView, str);
        }
    }
}

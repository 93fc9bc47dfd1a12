/*
 * Wires up the browser screen and publishes itself in the static instance field, so the fragments
 * can call back into it. Tab state lives here, as the tabs list of TabList objects and
 * currentTabId. Each tab's WebView sits in WebviewFragment's webContainer, with the tab's id as
 * its view id. Opening, switching and closing tabs all go through currentTab and currentWebView,
 * which look things up by currentTabId. showPage then toggles between the web fragment's view and
 * the home frame. Back presses, from both the button and the system, go to WebviewFragment.goBack.
 */
package ellanex.surfer.Acts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvefen.proAdQueue.AdLoadManager;

import java.util.ArrayList;
import java.util.HashSet;

import ellanex.surfer.Frag.HomeFragment;
import ellanex.surfer.Frag.WebviewFragment;
import ellanex.surfer.Helper.Constants;
import ellanex.surfer.Itemss.TabList;
import ws.teltaza.DataStore;
import ws.teltaza.R;

/**
 * The in-app browser: an address bar that loads what is typed (an address, else a search), the
 * start page of bookmarks (HomeFragment), the tabs' pages (WebviewFragment), back/forward, and a
 * tab counter that lists the open tabs. Its menu opens the downloads and switches dark mode.
 */
public class BrowMainAct extends AppCompatActivity {
    /**
     * Set in onCreate and read by the fragments through this static field; it always holds the
     * most recently created activity.
     */
    public static BrowMainAct instance;
    /**
     * The id of the shown tab, which is also the view id of that tab's WebView in the web
     * container.
     */
    public int currentTabId;
    public int lastTabId;
    /**
     * A raw list; every read casts its elements to TabList, so only TabList objects may be added.
     */
    public ArrayList tabs = new ArrayList<>();
    public Bitmap homeThumbnail;
    public View webControls;
    public View contentLayout;
    public ViewGroup fullscreenContainer;
    public TextView tabCountView;
    public Boolean darkMode;
    public EditText urlView;
    public boolean shouldClearHistory;
    public Animation openAnimation;
    public Animation closeAnimation;
    private Button forwardButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.act_brow_main);
        darkMode = Constants.isDarkMode(this);
        webControls = findViewById(R.id.web_controls);
        contentLayout = findViewById(R.id.content_layout);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        tabCountView = findViewById(R.id.tab_count);
        urlView = findViewById(R.id.url_view);
        forwardButton = findViewById(R.id.forward_button);
        openAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        closeAnimation = AnimationUtils.loadAnimation(this, R.anim.alock_fade_out);
        urlView.setOnEditorActionListener((v, actionId, event) -> {
            String text = urlView.getText().toString().trim();
            openPage(Patterns.WEB_URL.matcher(text).matches() ? URLUtil.guessUrl(text) : "https://www.google.com/search?q=" + Uri.encode(text));
            // Returning true consumes every editor action, not just Go.
            return true;
        });
        findViewById(R.id.back_button).setOnClickListener(v -> WebviewFragment.instance.goBack());
        forwardButton.setOnClickListener(v -> currentWebView().goForward());
        tabCountView.setOnClickListener(v -> showTabs());
        getSupportFragmentManager().beginTransaction().add(R.id.home_frame, new HomeFragment())
                .add(R.id.web_frame, new WebviewFragment()).commitNow();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebviewFragment.instance.goBack();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // darkMode was read in onCreate, so the check mark matches the saved setting.
        menu.findItem(R.id.menu_dark_mode).setChecked(darkMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_downloads) {
            startActivity(new Intent(this, DownsAct.class));
        } else if (item.getItemId() == R.id.menu_dark_mode) {
            // The flipped value is saved under isDarkMode, then applied both to this screen and to
            // the bars owned by WebviewFragment.
            darkMode = !darkMode;
            DataStore.setBoolean("isDarkMode", darkMode);
            item.setChecked(darkMode);
            applyDarkMode(darkMode);
            WebviewFragment.instance.applyTheme(darkMode);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Loads url in the current tab, which leaves the start page. */
    public void openPage(String url) {
        currentTab().setHome(false);
        currentTab().setUrl(url);
        // A current tab is required here: currentTab returns null when no tab has the id
        // currentTabId.
        showPage(true);
        currentWebView().loadUrl(url);
    }

    /** Colours the screen and its texts (the page's bars are WebviewFragment.applyTheme's). */
    public void applyDarkMode(Boolean dark) {
        // Dark mode uses the browser_dark_text colour and light mode uses plain black;
        // HomeFragment colours its bookmark rows by the same rule.
        int text = dark ? getResources().getColor(R.color.browser_dark_text) : Color.BLACK;
        contentLayout.setBackgroundColor(getResources().getColor(dark ? R.color.browser_dark : R.color.browser_light));
        urlView.setHintTextColor(0xFF808080);
        for (int id : new int[]{R.id.url_view, R.id.tab_count})
            ((TextView) findViewById(id)).setTextColor(text);
        // the page's texts are in the fragment's view, which createTab colours before it is in the screen
        for (int id : new int[]{R.id.page_title, R.id.image_count, R.id.video_count})
            ((TextView) WebviewFragment.instance.rootView.findViewById(id)).setTextColor(text);
        // Back/Forward: the theme's button text (disabled #61000000), or on the dark screen a light one
        for (int id : new int[]{R.id.back_button, R.id.forward_button})
            ((TextView) findViewById(id)).setTextColor(AppCompatResources.getColorStateList(this, dark ? R.color.browser_dark_button_text : R.color.mtrl_btn_text_color_selector));
        // HomeFragment's rows pick their colour in getView, so redrawing them is enough; the check
        // covers the case where that fragment has no view yet.
        if (HomeFragment.instance != null) HomeFragment.instance.adapter.notifyDataSetChanged();
    }

    /** The current tab has nowhere to go back to: the browser closes, through its exit ad. */
    public void onBackWithoutHistory() {
        // finish runs when the ad manager calls back, whatever value proceed holds.
        AdLoadManager.showAd(this, "BrowMainActExit", proceed -> finish());
    }

    public void setForwardEnabled(boolean enabled) {
        forwardButton.setEnabled(enabled);
    }

    /** A tap on the page's title: the address bar takes a new address. */
    public void onTitleClicked() {
        urlView.requestFocus();
        urlView.selectAll();
    }

    /** Hands the current tab's detected pictures and videos to ListDetectedPicsAct. */
    public void beforeOpenMediaList() {
        // Both maps are keyed by tab id; a tab with no detections has no entry and gets an empty
        // list. The sets are copied, so the static lists do not follow later detections.
        HashSet images = (HashSet) WebviewFragment.instance.imageItemsByTab.get(currentTabId);
        HashSet videos = (HashSet) WebviewFragment.instance.videoItemsByTab.get(currentTabId);
        ListDetectedPicsAct.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
        ListDetectedPicsAct.videos = videos == null ? new ArrayList<>() : new ArrayList<>(videos);
    }

    /** The open tabs: one is chosen to open or close, or a new one starts on the start page. */
    private void showTabs() {
        String[] names = new String[tabs.size()];
        // A one-element array, so the dialog's lambdas can change the chosen row. It starts on the
        // current tab's row, or on row 0 if no tab matches.
        int[] chosen = {0};
        for (int i = 0; i < tabs.size(); i++) {
            TabList tab = (TabList) tabs.get(i);
            // Tabs on the start page are named by the home_page string, and other tabs by their
            // address.
            names[i] = tab.isHome() ? getString(R.string.home_page) : tab.getUrl();
            if (tab.getId() == currentTabId) chosen[0] = i;
        }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.tabs)
                .setSingleChoiceItems(names, chosen[0], (dialog, which) -> chosen[0] = which)
                .setPositiveButton(R.string.open, (dialog, which) -> switchTab((TabList) tabs.get(chosen[0])))
                .setNegativeButton(R.string.close_tab, (dialog, which) -> closeTab((TabList) tabs.get(chosen[0])))
                .setNeutralButton(R.string.new_tab, (dialog, which) -> {
                    WebviewFragment.instance.createTab();
                    // switchTab is given currentTab(), so the tab shown is whichever tab
                    // currentTabId names after createTab.
                    switchTab(currentTab());
                }).show();
    }

    private void switchTab(TabList tab) {
        currentTabId = tab.getId();
        // Only the chosen tab's WebView stays visible; the others are set to GONE rather than
        // removed, so their pages stay loaded.
        for (Object other : tabs) {
            int id = ((TabList) other).getId();
            WebviewFragment.instance.webContainer.findViewById(id).setVisibility(id == currentTabId ? View.VISIBLE : View.GONE);
        }
        WebviewFragment.instance.pageTitle = currentWebView().getTitle();
        WebviewFragment.instance.titleView.setText(currentWebView().getTitle());
        WebviewFragment.instance.updateMediaCounts();
        urlView.setText(tab.getUrl());
        showPage(!tab.isHome());
        // The star shows the tab's bookmark flag, using the drawable that matches the current
        // theme.
        WebviewFragment.instance.bookmarkButton.setImageResource(tab.getBookmarked()
                ? (darkMode ? R.drawable.star_on_dark : R.drawable.star_on) : (darkMode ? R.drawable.star_off_dark : R.drawable.star_off));
        // The forward button's state and the web controls matter only on a page; the start page
        // hides the controls.
        if (!tab.isHome()) {
            setForwardEnabled(currentWebView().canGoForward());
            webControls.setVisibility(View.VISIBLE);
        } else {
            webControls.setVisibility(View.GONE);
        }
    }

    private void closeTab(TabList tab) {
        WebView webView = WebviewFragment.instance.webContainer.findViewById(tab.getId());
        WebviewFragment.instance.webContainer.removeView(webView);
        // The WebView is taken out of the container before it is destroyed, and then its TabList
        // is dropped.
        webView.destroy();
        tabs.remove(tab);
        // At least one tab always remains, because closing the last one creates a new tab.
        if (tabs.isEmpty()) WebviewFragment.instance.createTab();
        tabCountView.setText(String.valueOf(tabs.size()));
        // If the closed tab was the current one, currentTab() finds nothing and the first
        // remaining tab is shown. For example, closing tab 2 of [1, 2, 3] while on tab 2 shows tab
        // 1.
        switchTab(currentTab() != null ? currentTab() : (TabList) tabs.get(0));
    }

    /** Shows the current tab's page, or the start page. */
    private void showPage(boolean page) {
        // The web fragment's view and the home frame are always opposite, so exactly one of them
        // is visible.
        WebviewFragment.instance.rootView.setVisibility(page ? View.VISIBLE : View.GONE);
        findViewById(R.id.home_frame).setVisibility(page ? View.GONE : View.VISIBLE);
    }

    private TabList currentTab() {
        for (Object tab : tabs) if (((TabList) tab).getId() == currentTabId) return (TabList) tab;
        return null;
    }

    private WebView currentWebView() {
        // Each tab's WebView uses the tab's id as its view id, which is how it is found here.
        return WebviewFragment.instance.webContainer.findViewById(currentTabId);
    }
}

/*
 * Tests the in-app browser, opened from MainAct's menu, against a local HttpServer that serves
 * PAGE at /page.html and answers any other path with its own path text as an octet stream.
 * Robolectric's WebView loads nothing, so render fetches each address itself. It then replays on
 * the current tab's WebView the callbacks a real page would produce, together with the JSON the
 * page's script sends to the "Android" interface, or it hands non-HTML files to the download
 * listener. The tests then check the title, tab count, history and bookmarks in BrowserDbHelper's
 * database, the dark-mode colours, the detected pictures, a download start and video playback. A
 * server is started before each test, and after each test it is stopped and the BrowserDbHelper
 * singleton is closed and cleared.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import ellanex.surfer.Acts.BrowMainAct;
import ellanex.surfer.Acts.ListDetectedPicsAct;
import ellanex.surfer.Frag.HomeFragment;
import ellanex.surfer.Frag.WebviewFragment;
import ellanex.surfer.Helper.BrowserDbHelper;
import ellanex.surfer.Helper.JsInterface;
import ellanex.surfer.service.DownloadServ;
import model.DownloadInfo;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Two images and one link, so render reports two image addresses and one href.
     */
    private static final String PAGE = "<html><head><title>Local page</title></head><body>"
            + "<img src=\"/a.jpg\"><img src=\"/b.jpg\"><a href=\"/doc.pdf\">doc</a></body></html>";
    private HttpServer server;
    private String page;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path; getPath() drops the query, so "page.html?other"
        // also gets PAGE and its title.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For other paths the body is the path itself, for example "/doc.pdf", 8 bytes.
            byte[] body = (path.equals("/page.html") ? PAGE : path).getBytes(StandardCharsets.UTF_8);
            // render decides from this content type whether an address is a page or a download.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.html") ? "text/html" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    /** Each test has its own app, so the browser database opened in it closes with it. */
    @After
    public void stopServer() throws Exception {
        server.stop(0);
        // The helper singleton is reached through its private static field; nulling it leaves no
        // closed instance for the next test.
        Field field = BrowserDbHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((BrowserDbHelper) field.get(null)).close();
        field.set(null, null);
    }

    /** From the vault menu the browser loads a typed address in a tab, then in a new tab; the title shows and history keeps both. */
    @Test
    public void pageLoadsInTabsAndIsKeptInHistory() throws Exception {
        BrowMainAct browser = openAndLoad();
        assertEquals("Local page", WebviewFragment.instance.titleView.getText().toString());
        // The tab count opens the tabs dialog; its neutral button opens the new tab the second
        // load goes into.
        browser.tabCountView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        load(browser, page);
        assertEquals("2", browser.tabCountView.getText().toString());
        List<String> history = new ArrayList<>();
        // One history row per load; both rows are identical, so the comparison does not depend on
        // the row order of a query with no ORDER BY.
        try (Cursor c = BrowserDbHelper.getInstance(browser).getReadableDatabase().rawQuery("SELECT title, url FROM history", null)) {
            while (c.moveToNext()) history.add(c.getString(0) + " " + c.getString(1));
        }
        assertEquals(List.of("Local page " + page, "Local page " + page), history);
    }

    /** The star bookmarks the page onto the start page; tapped again, its dialog removes it. */
    @Test
    public void bookmarkIsAddedAndRemoved() throws Exception {
        BrowMainAct browser = openAndLoad();
        WebviewFragment.instance.bookmarkButton.performClick();
        // Idling runs the posted update that fills HomeFragment's adapter with the bookmark's
        // title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local page", HomeFragment.instance.adapter.getItem(0));
        assertTrue(BrowserDbHelper.getInstance(browser).isBookmarked(page));

        // On a starred page the star opens a confirm dialog instead of adding; its confirm button
        // removes the bookmark and closes the dialog.
        WebviewFragment.instance.bookmarkButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, HomeFragment.instance.adapter.getCount());
        assertFalse(BrowserDbHelper.getInstance(browser).isBookmarked(page));
    }

    /** Two pages titled alike: once both are removed, the star adds the page again. */
    @Test
    public void bookmarksOfPagesTitledAlikeAreBothRemoved() throws Exception {
        BrowMainAct browser = openAndLoad();
        WebviewFragment.instance.bookmarkButton.performClick();
        // The query string gives a second URL with the same title, "Local page", so the two
        // bookmarks differ only by address.
        load(browser, page + "?other");
        WebviewFragment.instance.bookmarkButton.performClick();
        for (String address : new String[]{page + "?other", page}) {
            // Each page is loaded again so the star acts on that address, and its dialog removes
            // that one bookmark.
            load(browser, address);
            WebviewFragment.instance.bookmarkButton.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        }
        assertFalse(BrowserDbHelper.getInstance(browser).isBookmarked(page));
        // The last loaded page is page itself, so this click adds its bookmark anew.
        WebviewFragment.instance.bookmarkButton.performClick();
        assertTrue(BrowserDbHelper.getInstance(browser).isBookmarked(page));
    }

    /** Back on a bookmarked page's tab from a new tab's page, its star and Back/Forward show again. */
    @Test
    public void switchingBackToATabShowsItsStarAndControls() throws Exception {
        BrowMainAct browser = openAndLoad();
        WebviewFragment.instance.bookmarkButton.performClick();
        browser.tabCountView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new tab shows no page yet, so Back and Forward are hidden.
        assertEquals(View.GONE, browser.webControls.getVisibility());
        load(browser, page + "?other");
        browser.tabCountView.performClick();
        AlertDialog tabs = (AlertDialog) ShadowDialog.getLatestDialog();
        tabs.getListView().performItemClick(null, 1, 1);
        tabs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, browser.webControls.getVisibility());
        // The star's drawable must come from star_on, which shows the switched-back tab's page is
        // still bookmarked.
        assertEquals(R.drawable.star_on, shadowOf(WebviewFragment.instance.bookmarkButton.getDrawable()).getCreatedFromResId());
    }

    /** Opened with dark mode already on, Back/Forward and the page's title take the dark mode's light colours. */
    @Test
    public void browserOpenedInDarkModeShowsItsTextsLight() throws Exception {
        // Set before the activity is built, so the browser starts already in dark mode.
        DataStore.setBoolean("isDarkMode", true);
        BrowMainAct browser = openAndLoad();
        int light = browser.getColor(R.color.browser_dark_text);
        TextView forward = browser.findViewById(R.id.forward_button);
        assertEquals(View.VISIBLE, browser.webControls.getVisibility());
        // Only one page is in the history, so Forward is disabled.
        assertFalse(forward.isEnabled());
        // Keeps the light colour's RGB with alpha 0x61, which is 97 of 255, about 38%.
        assertEquals(light & 0xFFFFFF | 0x61000000, forward.getCurrentTextColor()); // at 38%
        assertEquals(light, ((TextView) browser.findViewById(R.id.back_button)).getCurrentTextColor());
        assertEquals(light, WebviewFragment.instance.titleView.getCurrentTextColor());
    }

    /** The page's two pictures are counted, and the photo-list button hands both to ListDetectedPicsAct. */
    @Test
    public void detectedPicturesOpenTheirList() throws Exception {
        BrowMainAct browser = openAndLoad();
        // The count comes from the two image addresses that render passes to the "Android"
        // interface.
        assertEquals("2", ((TextView) browser.findViewById(R.id.image_count)).getText().toString());
        browser.findViewById(R.id.photo_list_button).performClick();
        Intent list = shadowOf(browser).getNextStartedActivity();
        ListDetectedPicsAct screen = Robolectric.buildActivity(ListDetectedPicsAct.class, list).setup().get();
        assertEquals(2, screen.detectedList.getItemCount());
    }

    /** A link to a file starts its download into the vault through DownsAct. */
    @Test
    public void fileLinkStartsADownload() throws Exception {
        BrowMainAct browser = openAndLoad();
        // doc.pdf is served as application/octet-stream, so render goes down its download branch.
        String file = page.replace("page.html", "doc.pdf");
        render(browser, file);
        // The service intent is not recorded at once, so the test waits until it is.
        VaultTest.waitFor(() -> shadowOf(browser).peekNextStartedService() != null);
        Intent started = shadowOf(browser).getNextStartedService();
        assertEquals(DownloadServ.class.getName(), started.getComponent().getClassName());
        DownloadInfo info = (DownloadInfo) started.getSerializableExtra("DownloadInfo");
        assertEquals(file, info.getUrl());
        assertEquals("doc.pdf", info.getFileName());
    }

    /** A video link's "Play video" plays the video from its address (the player had only an empty list). */
    @Test
    public void webVideoPlaysFromItsAddress() throws Exception {
        BrowMainAct browser = openAndLoad();
        String video = page.replace("page.html", "clip.mp4");
        // Registers the video address with ShadowMediaPlayer, with a 1000 ms duration and no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // clip.mp4 is not HTML, so it reaches the download listener, which shows the dialog whose
        // row 0 plays the video.
        render(browser, video);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The player is built from the intent the browser started, so it receives the video's
        // address.
        MoviePlayerAct player = Robolectric.buildActivity(MoviePlayerAct.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        // The player is still running, so it accepted the address.
        assertFalse(player.isFinishing());
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Opens the browser from the vault home's menu and loads the local page typed into its address bar. */
    private BrowMainAct openAndLoad() throws Exception {
        // The vault home's browser menu item starts BrowMainAct; that recorded intent builds the
        // browser.
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_browser);
        BrowMainAct browser = Robolectric.buildActivity(BrowMainAct.class, shadowOf(home).getNextStartedActivity()).setup().get();
        load(browser, page);
        return browser;
    }

    private static void load(BrowMainAct browser, String address) throws Exception {
        browser.urlView.setText(address);
        // The GO action runs the address bar's editor listener as the keyboard would; render then
        // supplies the page that the WebView never fetches.
        browser.urlView.onEditorAction(EditorInfo.IME_ACTION_GO);
        render(browser, address);
    }

    /**
     * Does the page engine's part, which Robolectric's WebView lacks, for the current tab: it
     * fetches address, and hands a page's title and the elements its script collects to the tab's
     * clients and "Android" interface, any other file to its download listener.
     */
    private static void render(BrowMainAct browser, String address) throws Exception {
        // The current tab's WebView is found in the container by the id in currentTabId.
        WebView web = WebviewFragment.instance.webContainer.findViewById(browser.currentTabId);
        ShadowWebView shadow = shadowOf(web);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        String type = connection.getContentType();
        // Non-HTML answers go to the download listener with an empty user agent, no content
        // disposition and the server's Content-Length, for example 8 for "/doc.pdf", and the body
        // is never read.
        if (!type.startsWith("text/html")) {
            shadow.getDownloadListener().onDownloadStart(address, "", null, type, connection.getContentLengthLong());
            return;
        }
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Callbacks follow a real load's order: started, history entry, resource, title, script
        // data, 100% progress, finished.
        shadow.getWebViewClient().onPageStarted(web, address, null);
        // The history entry makes the WebView's back list reflect the load, so Back and Forward
        // states follow it.
        shadow.pushEntryToHistory(address);
        shadow.getWebViewClient().onLoadResource(web, address);
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
        title.find();
        shadow.getWebChromeClient().onReceivedTitle(web, title.group(1));
        // All three arrays are always present; video stays empty here.
        JSONObject json = new JSONObject().put("image", new JSONArray()).put("video", new JSONArray()).put("href", new JSONArray());
        Matcher link = Pattern.compile("<(img src|a href)=\"([^\"]+)\"").matcher(html);
        while (link.find())
            json.getJSONArray(link.group(1).equals("img src") ? "image" : "href").put(new URL(new URL(address), link.group(2)).toString());
        ((JsInterface) shadow.getJavascriptInterface("Android")).onReceiveData(json.toString());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        shadow.getWebViewClient().onPageFinished(web, address);
        // Runs the UI work the callbacks posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests that a browser-started download runs through DownloadServ against a local HttpServer,
 * which listens on a free loopback port and serves one route per test. Each test starts a download
 * with DownsAct.startDownload, or by starting the service directly. It waits for the entry in the
 * static DownsAct.downloads list, then drives the recorded service intent by hand with runService,
 * because Robolectric never runs a started service on its own. Outcomes are read from files under
 * lockerVault/Downloads in the app's files directory, from the static VaultTab.instance, from the
 * entry's status and from the posted notifications. The DownloadDatabase singleton outlives the
 * test, so closeDatabase closes it and clears it after each test.
 */
package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DownloadDatabase;
import ellanex.surfer.Acts.DownsAct;
import ellanex.surfer.service.DownloadServ;
import model.DownloadInfo;
import tabs.VaultTab;

@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {

    /** Each test has its own app, so the downloads database opened in it closes with it. */
    @After
    public void closeDatabase() throws Exception {
        // The singleton sits in a private static field, so reflection reaches it; nulling it
        // leaves no closed instance behind for the next test's application.
        Field field = DownloadDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        ((DownloadDatabase) field.get(null)).close();
        field.set(null, null);
    }

    /** A browser download runs through DownloadServ into the vault's Downloads folder and moves to DownsAct's Vault tab. */
    @Test
    public void downloadCompletesAndIsListed() throws Exception {
        byte[] body = "some file bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // A fixed length of 15 bytes, the size of "some file bytes", so the response carries a
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The finally block stops the server with no delay even when an assertion fails, so no
        // listener outlives the test.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // setup() runs the activity through create, start and resume, so its tabs and the
            // static VaultTab.instance exist before the download starts.
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            download(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", 1);
            File file = new File(app.getFilesDir(), "lockerVault/Downloads/doc.pdf");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = VaultTab.instance.recyclerView.getChildAt(0).findViewById(R.id.download_name);
            assertEquals("doc.pdf", name.getText().toString());
            // A finished download leaves DownsAct.downloads, so the list is empty again.
            assertEquals(0, DownsAct.downloads.size());
        } finally {
            server.stop(0);
        }
    }

    /** A file sent without a length completes too, and a second download of a taken name keeps the first file. */
    @Test
    public void unknownLengthAndTakenNameComplete() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // With the JDK server, a length of 0 means chunked transfer, so the client sees no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("chunked body".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf";
            download(screen, url, 1);
            // The second call also waits for exactly one entry, because the first finished
            // download has already left DownsAct.downloads; done is cumulative, so it waits for 2
            // Vault items.
            download(screen, url, 2);
            // The order of listFiles is unspecified, so every file is checked for the same body
            // instead of being matched by name.
            File[] files = new File(screen.getFilesDir(), "lockerVault/Downloads").listFiles();
            assertEquals(2, files.length);
            for (File file : files) assertEquals("chunked body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    /** A URL answering 404 fails: no file, the failed state in the Downloads tab and a failed notification. */
    @Test
    public void errorAnswerFailsTheDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // Length -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            DownsAct.startDownload(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", "doc.pdf", true);
            VaultTest.waitFor(() -> DownsAct.downloads.size() == 1);
            runService(screen);
            VaultTest.waitFor(() -> DownsAct.downloads.get(0).getStatus() == 6);
            assertFalse(new File(screen.getFilesDir(), "lockerVault/Downloads/doc.pdf").exists());
            NotificationManager manager = screen.getSystemService(NotificationManager.class);
            // The notification is looked up under the download's id, so the service posts it with
            // that id.
            Notification failed = shadowOf(manager).getNotification(DownsAct.downloads.get(0).getId());
            assertEquals(DownloadInfo.STATUS_FAILED, failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(0, VaultTab.instance.items.size());
        } finally {
            server.stop(0);
        }
    }

    /** A body that ends short of its announced length fails the download, and the service stops. */
    @Test
    public void shortBodyFailsTheDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // Announces 4096 bytes but writes 1024 and closes, so the client's read ends 3072
            // bytes short.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        server.start();
        try {
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            DownsAct.startDownload(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", "doc.pdf", true);
            VaultTest.waitFor(() -> DownsAct.downloads.size() == 1);
            runService(screen);
            // runService has already returned, so the service stopped itself; the test passes once
            // the entry reaches the same status 6 that the 404 test waits for.
            VaultTest.waitFor(() -> DownsAct.downloads.get(0).getStatus() == 6);
        } finally {
            server.stop(0);
        }
    }

    /** A download resumed into its part from a server that sends the whole file again holds the file once. */
    @Test
    public void resumeAnsweredWithTheWholeFileReplacesThePart() throws Exception {
        byte[] body = "some file bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            File file = new File(screen.getFilesDir(), "lockerVault/Downloads/doc.pdf");
            file.getParentFile().mkdirs();
            // Leaves the first 5 bytes, "some ", at the target path as the part a resume starts
            // from.
            Files.write(file.toPath(), Arrays.copyOf(body, 5));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf";
            DownloadInfo info = new DownloadInfo(1, url, file.getParent(), "doc.pdf", body.length);
            // Starts the service directly, bypassing DownsAct, so the recorded intent is the one
            // runService picks up.
            screen.startService(new Intent(screen, DownloadServ.class).putExtra("DownloadInfo", info));
            runService(screen);
            // The file holds the 15 bytes once, not the 5-byte part followed by the whole body (20
            // bytes).
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** Starts a download as the browser does, runs the service it starts, and waits for the Vault tab to hold done items. */
    private static void download(DownsAct screen, String url, int done) throws Exception {
        DownsAct.startDownload(screen, url, "doc.pdf", true);
        VaultTest.waitFor(() -> DownsAct.downloads.size() == 1);
        runService(screen);
        // done counts every item the Vault tab has gathered so far in this test, not only the ones
        // from this call.
        VaultTest.waitFor(() -> VaultTab.instance.items.size() == done);
    }

    /**
     * Runs the service the screen started until its download thread has ended and its timer, with
     * no download running, has stopped it: neither writes to the database after that.
     */
    private static void runService(DownsAct screen) throws Exception {
        // Pops the intent that the screen's startService recorded; the service is not created
        // until buildService below.
        Intent started = shadowOf(screen).getNextStartedService();
        // The service's download thread is found by a name equal to the download's id.
        String thread = String.valueOf(((DownloadInfo) started.getSerializableExtra("DownloadInfo")).getId());
        // create() then startCommand with flags 0 and start id 1 runs the same lifecycle steps a
        // real service start does.
        DownloadServ service = Robolectric.buildService(DownloadServ.class, started).create().startCommand(0, 1).get();
        // Joins each thread of that name for up to 60 seconds; if none is running, the loop does
        // nothing.
        for (Thread running : Thread.getAllStackTraces().keySet())
            if (running.getName().equals(thread)) running.join(60_000);
        // isStoppedBySelf turns true once the service has called stopSelf.
        VaultTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}

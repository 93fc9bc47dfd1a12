/*
 * Checks how pictures found on a page are saved. The save button on `ListDetectedPicsAct` starts
 * `DownloadPicturesServ`, and the test builds that service from the started intent and runs its
 * start command. The pictures are served by a local JDK `HttpServer` on a free port. Each test
 * sets the static `ListDetectedPicsAct.images` before building the screen, then checks the files
 * under lockerVault/Downloads, the progress dialog and the latest toast. The cases are a normal
 * save, a Cancel during a download, a 404 answer and a restart with no intent.
 */
package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ellanex.surfer.Acts.ListDetectedPicsAct;
import ellanex.surfer.Itemss.DownloadItem;
import ellanex.surfer.service.DownloadPicturesServ;

@RunWith(RobolectricTestRunner.class)
public class DetectedPicturesTest {

    /** The pictures a page showed are saved through DownloadPicturesServ into the vault's Downloads folder. */
    @Test
    public void detectedPicturesAreSavedIntoTheVault() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the picture URLs are
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each response body is the request path, so a saved file shows which URL it came
            // from; "/b.jpg" is 6 bytes, the length the wait below checks.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // The screen reads its pictures from this static list, so the list must be set before
            // the activity is built.
            ListDetectedPicsAct.images = List.of(new DownloadItem(site + "/a.jpg", "a.jpg"), new DownloadItem(site + "/b.jpg", "b.jpg"));
            ListDetectedPicsAct screen = Robolectric.buildActivity(ListDetectedPicsAct.class).setup().get();
            screen.findViewById(R.id.save_pictures).performClick();
            // A started service is only recorded, not run, so the test builds it from the recorded
            // intent and calls `onStartCommand` itself.
            Robolectric.buildService(DownloadPicturesServ.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

            File folder = new File(screen.getFilesDir(), "lockerVault/Downloads");
            // Waits until the last file is fully written and the progress dialog has closed, which
            // marks the end of the whole batch.
            VaultTest.waitFor(() -> new File(folder, "b.jpg").length() == 6 && !screen.progressDialog.isShowing());
            assertArrayEquals("/a.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "a.jpg").toPath()));
            assertArrayEquals("/b.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "b.jpg").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** The progress dialog's Cancel while the only picture downloads leaves no file and says nothing was saved. */
    @Test
    public void cancelBeforeAPictureIsSavedAnnouncesNothing() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets this handler block without stalling the server's other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Declares 4096 bytes but sends only 1024 and flushes them, so the download is still
            // in progress when Cancel is clicked.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The rest of the body is sent only after the cancel, so the transfer can end and the
            // service can finish.
            exchange.getResponseBody().write(new byte[3072]);
            exchange.close();
        });
        server.start();
        try {
            ListDetectedPicsAct.images = List.of(new DownloadItem("http://127.0.0.1:" + server.getAddress().getPort() + "/a.jpg", "a.jpg"));
            ListDetectedPicsAct screen = Robolectric.buildActivity(ListDetectedPicsAct.class).setup().get();
            screen.findViewById(R.id.save_pictures).performClick();
            DownloadPicturesServ service = Robolectric.buildService(DownloadPicturesServ.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1).get();
            // The dialog's negative button is its Cancel.
            screen.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the cancel's main-thread work before the server is released.
            shadowOf(Looper.getMainLooper()).idle();
            cancelled.countDown();
            VaultTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
            // Idles again so any toast the stopping service posts is delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(new File(screen.getFilesDir(), "lockerVault/Downloads/a.jpg").exists());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /** A picture whose address answers 404 is not announced as saved. */
    @Test
    public void failedPictureIsNotAnnouncedAsSaved() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            ListDetectedPicsAct.images = List.of(new DownloadItem("http://127.0.0.1:" + server.getAddress().getPort() + "/a.jpg", "a.jpg"));
            ListDetectedPicsAct screen = Robolectric.buildActivity(ListDetectedPicsAct.class).setup().get();
            screen.findViewById(R.id.save_pictures).performClick();
            Robolectric.buildService(DownloadPicturesServ.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
            // The dialog still closes after a failed picture, and no toast follows it.
            VaultTest.waitFor(() -> !screen.progressDialog.isShowing());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /** Restarted by the system with no intent, the service has nothing to save and stops. */
    @Test
    public void restartWithoutPicturesStops() {
        // With a null intent, the service stops itself within `onStartCommand`.
        DownloadPicturesServ service = Robolectric.buildService(DownloadPicturesServ.class, null).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

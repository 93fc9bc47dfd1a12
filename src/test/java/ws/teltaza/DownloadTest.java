/*
 * Checks the download path end to end. A local HTTP server serves a fixed body, and a download of
 * it is queued into a "Downloads" album. The album screen is polled until the file's name appears,
 * then the stored file is read from the path the database holds and compared byte for byte with
 * what was served. Databases are closed through VaultTest after each test, so the next test starts
 * with fresh ones.
 */
package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import com.solvefen.KtHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ellanex.surfer.Itemss.DownloadItem;
import ws.teltaza.db.ClockDatabase;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void closeDatabases() throws Exception {
        VaultTest.closeAll();
    }

    /** A queued download is fetched from the server into the vault's files and listed in its album. */
    @Test
    public void downloadLandsInTheVault() throws Exception {
        byte[] body = "picture bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built, so no fixed port has to be free.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.jpg", exchange -> {
            // The declared length equals the body's length, so the client receives a complete
            // response of exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            long album = ClockDatabase.getDao(false).getOrCreateFolder("Downloads", 1L).id;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.jpg";
            KtHelper.enqueueDownloads(List.of(new DownloadItem(url, "cat.jpg")), album);

            ExploreAlbAct shown = Robolectric.buildActivity(ExploreAlbAct.class,
                    new Intent(RuntimeEnvironment.getApplication(), ExploreAlbAct.class).putExtra("folderId", album)).setup().get();
            VaultTest.waitFor(() -> VaultTest.shown(shown, R.id.files_list).contains("cat.jpg"));
            // Reads file id 1, which relies on the download being the first file row inserted in
            // this test's database.
            File stored = new File(ClockDatabase.getDao(false).getFile(1L).getPath());
            assertArrayEquals(body, Files.readAllBytes(stored.toPath()));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}

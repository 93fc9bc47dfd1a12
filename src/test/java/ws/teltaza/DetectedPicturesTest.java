package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ellanex.surfer.Acts.ListDetectedPicsAct;
import ellanex.surfer.Itemss.DownloadItem;
import ellanex.surfer.service.DownloadPicturesServ;

@RunWith(RobolectricTestRunner.class)
public class DetectedPicturesTest {

    /** B3: the pictures a page showed are saved through DownloadPicturesServ into the vault's Downloads folder. */
    @Test
    public void detectedPicturesAreSavedIntoTheVault() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            ListDetectedPicsAct.images = List.of(new DownloadItem(site + "/a.jpg", "a.jpg"), new DownloadItem(site + "/b.jpg", "b.jpg"));
            ListDetectedPicsAct screen = Robolectric.buildActivity(ListDetectedPicsAct.class).setup().get();
            screen.findViewById(R.id.save_pictures).performClick();
            Robolectric.buildService(DownloadPicturesServ.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

            File folder = new File(screen.getFilesDir(), "lockerVault/Downloads");
            VaultTest.waitFor(() -> new File(folder, "b.jpg").length() == 6 && !screen.progressDialog.isShowing());
            assertArrayEquals("/a.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "a.jpg").toPath()));
            assertArrayEquals("/b.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "b.jpg").toPath()));
        } finally {
            server.stop(0);
        }
    }
}

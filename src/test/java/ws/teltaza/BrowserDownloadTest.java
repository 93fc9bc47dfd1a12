package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ellanex.surfer.Acts.DownsAct;
import ellanex.surfer.service.DownloadServ;
import tabs.VaultTab;

@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {

    /** B2: a browser download runs through DownloadServ into the vault's Downloads folder and moves to DownsAct's Vault tab. */
    @Test
    public void downloadCompletesAndIsListed() throws Exception {
        byte[] body = "some file bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DownsAct screen = Robolectric.buildActivity(DownsAct.class).setup().get();
            DownsAct.startDownload(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", "doc.pdf", true);
            VaultTest.waitFor(() -> DownsAct.downloads.size() == 1);
            Intent started = shadowOf(screen).getNextStartedService();
            Robolectric.buildService(DownloadServ.class, started).create().startCommand(0, 1);

            VaultTest.waitFor(() -> VaultTab.instance.items.size() == 1);
            File file = new File(app.getFilesDir(), "lockerVault/Downloads/doc.pdf");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = VaultTab.instance.recyclerView.getChildAt(0).findViewById(R.id.download_name);
            assertEquals("doc.pdf", name.getText().toString());
            assertEquals(0, DownsAct.downloads.size());
        } finally {
            server.stop(0);
        }
    }
}

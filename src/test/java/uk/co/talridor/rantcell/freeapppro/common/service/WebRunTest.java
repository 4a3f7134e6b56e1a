package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * WEB_TEST run by the engine: HttpWebViewTestService loads the configured page into the ongoing results screen's
 * WebView, served by a web server on 127.0.0.1. Robolectric's WebView loads nothing, so the phone's browser engine is
 * played here: it fetches the page over HTTP and calls the page's client as a WebView does (the main resource, page
 * started, visible, finished at 100 %, or the server's HTTP error).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRunTest.Engine.class)
public class WebRunTest {

    private static final String PAGE = "<html><head><title>Stand-in</title></head><body><p>Loaded.</p></body></html>";
    private HttpServer server;

    /** The WebView's loading progress, which the browser engine below sets. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    @Before
    public void boot() throws Exception {
        Device.boot();
        CampaignRun.onLte();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/") ? 200 : 404, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void pageFromTheServerLoads() throws Exception {
        CampaignConfig config = CampaignRun.config("web");
        config.webtestURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Database.HttpWebResults.HttpWebTestIteration page = run(config);

        assertEquals("OK", page.getStatus());
        assertTrue(page.getResponseTime() >= 0);
        assertTrue(page.getVisibleTime() >= page.getResponseTime());
        assertTrue(page.getTotalPageLoading() >= page.getVisibleTime());
        assertTrue(page.getPageLoadingTime() >= 0);
    }

    @Test
    public void pageTheServerRefusesIsRecordedAsItsError() throws Exception {
        CampaignConfig config = CampaignRun.config("web404");
        config.webtestURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.html";

        assertEquals("Not Found", run(config).getStatus());
    }

    /** Runs the campaign, the engine loading each URL the app hands the WebView, and returns the page's result row. */
    private static Database.HttpWebResults.HttpWebTestIteration run(CampaignConfig config) throws Exception {
        CampaignRun run = CampaignRun.start(config);
        String[] loaded = {null};
        Database db = run.finish(() -> {
            WebView web = run.screen.findViewById(R.id.webView);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(loaded[0])) {
                loaded[0] = url;
                load(web, url);
            }
        }, 30);
        Database.HttpWebResults results = (Database.HttpWebResults) db.getResults(CampaignConfig.TestType.WEB_TEST);
        db.closeDatabase();
        assertEquals(1, results.getTotalIterations().size());
        return results.getTotalIterations().get(0);
    }

    private static void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        Engine engine = Shadow.extract(web);
        engine.progress = 0;
        client.onLoadResource(web, url);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            int status = http.getResponseCode();
            client.onPageStarted(web, url, null);
            if (status != 200) {
                client.onReceivedHttpError(web, request(url), new WebResourceResponse("text/html", "UTF-8", status,
                        http.getResponseMessage(), Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
            } else {
                http.getInputStream().readAllBytes();
                client.onPageCommitVisible(web, url);
            }
            http.disconnect();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        engine.progress = 100;
        client.onPageFinished(web, url);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

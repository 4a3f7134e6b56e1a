package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPUtilsTest {

    private HttpServer backend;
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(4);

    @Before
    public void startBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/service/testresults", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + backend.getAddress().getPort() + "/service/testresults";
    }

    @Test
    public void postReachesTheBackend() throws Exception {
        HTTPUtils.postUploadToServerAsync10secs(RuntimeEnvironment.getApplication(), url(),
                "{\"CampaignId\":7}", codes::add);

        assertEquals(Integer.valueOf(200), codes.poll(10, TimeUnit.SECONDS));
        assertEquals("application/json {\"CampaignId\":7}", received.poll());
    }

    @Test
    public void failedPostStillCallsBack() throws Exception {
        String url = url();
        backend.stop(0);

        HTTPUtils.postUploadToServerAsync(RuntimeEnvironment.getApplication(), url, "{}", codes::add);

        assertEquals(Integer.valueOf(-1), codes.poll(20, TimeUnit.SECONDS));
        assertEquals("Error", HTTPUtils.newservercallwithresponsemessage(null, url, null));
    }
}

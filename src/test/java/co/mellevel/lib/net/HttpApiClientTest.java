/*
 * Tests the shared HttpApiClient against a local com.sun HttpServer whose handler counts requests
 * in hits and answers with that count as JSON. The server can hold back the first answer and can
 * reply with a status the test chooses. The hit count is what tells a retry apart from a single
 * attempt. One test shortens the client's timeout, and stopServer puts it back to 10000 ms because
 * every test uses the same instance.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A server on 127.0.0.1 that answers {"n": request number}, gzipped when asked. */
public class HttpApiClientTest {
    private final AtomicInteger hits = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String url;
    private volatile int status = 200;
    private volatile boolean slowFirst;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            int n = hits.incrementAndGet();
            // Sleeping 1500 ms outlasts the 500 ms client timeout. If the sleep is interrupted
            // when the pool shuts down, the handler returns without answering.
            if (slowFirst && n == 1) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] body = ("{\"n\":" + n + "}").getBytes(StandardCharsets.UTF_8);
            // The body is zipped only when the header is exactly "gzip", and Content-Encoding
            // tells the client to unzip it.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The status comes from the field, so each test picks the reply code while the body
            // stays the same.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // The client is a singleton, so a timeout left at 500 ms would carry over into later
        // tests.
        HttpApiClient.getInstance().setTimeout(10000);
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void ioErrorIsRetriedOnce() throws Exception {
        slowFirst = true;
        HttpApiClient.getInstance().setTimeout(500);
        // The first request times out and the retry gets answer number 2. A hit count of 2 means
        // there was exactly one retry.
        assertEquals("{\"n\":2}", HttpApiClient.getInstance().postJson(url, null));
        assertEquals(2, hits.get());
    }

    @Test
    public void non200IsNotRetried() throws Exception {
        // A 503 reply is raised as an IOException after a single hit, with no second attempt.
        status = 503;
        try {
            HttpApiClient.getInstance().get(url, null);
            fail();
        } catch (IOException expected) {
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void gzipAnswerIsUnzipped() throws Exception {
        // The request header is passed through to the server, and the zipped reply comes back as
        // the plain text of request 1.
        assertEquals("{\"n\":1}", HttpApiClient.getInstance().get(url, Collections.singletonMap("Accept-Encoding", "gzip")));
    }
}

/*
 * Drives HttpRequester against a local HttpServer that echoes the method, raw query and body, and
 * against a bare socket that never answers. Each test builds a requester with a URL and a Result
 * listener, then calls execute. It then reads what reached onResult and the last exchange the
 * server saw. With 0 as the first constructor argument the answer arrives on the main looper, so
 * the test waits with Result.await. With 1 the answer is already there when execute returns.
 */
package com.evrovan.upd.alex.httprequest.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    private HttpServer server;
    private String base;
    /**
     * Written on the server's threads and read on the test thread, hence volatile.
     */
    private volatile HttpExchange last;

    /** Code, body and thread of the one onResult call. */
    private static class Result implements ResponseListener {
        volatile Integer code;
        volatile String body;
        volatile Thread thread;

        public void onResult(int statusCode, String body) {
            // code is written last: await polls code, and volatile ordering makes body and thread
            // visible once code is non-null.
            this.body = body;
            this.thread = Thread.currentThread();
            this.code = statusCode;
        }

        Result await() throws InterruptedException {
            // Up to 3000 rounds of 10 ms, about 30 s, idling the main looper so a callback posted
            // there gets to run.
            for (int i = 0; i < 3000 && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so the 12 s /slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Answers "<method> <query> <body>"; /badloc redirects to an invalid URI, /slow outlasts the 10 s timeout.
        server.createContext("/", ex -> {
            last = ex;
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(12000);
                } catch (InterruptedException ignored) {
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET with no query answers "GET null ", since getRawQuery is null and the body is
            // empty.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            if (path.equals("/badloc")) {
                // The space in the host makes the Location an invalid URI for the client to
                // follow.
                ex.getResponseHeaders().set("Location", "http://bad host" + path);
            }
            ex.sendResponseHeaders(path.equals("/badloc") ? 302 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void asyncGetSendsDefaultHeadersAndQueryAndAnswersOnMainThread() throws Exception {
        Result r = new Result();
        HttpRequester requester = new HttpRequester(0, 10, base + "/list", r);
        // The empty value must be dropped and "a b" sent as a+b. Query order is not fixed, so the
        // pairs are compared as a set.
        requester.setFormParams(map("from", "1", "empty", "", "name", "a b"));
        requester.execute();

        r.await();
        assertEquals(Integer.valueOf(200), r.code);
        assertEquals(Looper.getMainLooper().getThread(), r.thread);
        String query = r.body.split(" ")[1];
        assertEquals(new HashSet<String>(Arrays.asList("from=1", "name=a+b")),
                new HashSet<String>(Arrays.asList(query.split("&"))));
        // Headers the requester adds when none are set.
        assertEquals("com.evrovan.upd.sdk", last.getRequestHeaders().getFirst("User-Agent"));
        assertEquals("utf-8", last.getRequestHeaders().getFirst("Accept-Charset"));
    }

    @Test
    public void syncGetSendsGivenHeadersWithoutEmptyOnes() {
        Result r = new Result();
        HttpRequester requester = new HttpRequester(1, 12, base + "/plain", r);
        requester.setHeaders(map("X-Token", "Abc", "X-Empty", ""));
        requester.execute();

        assertEquals(Integer.valueOf(200), r.code);
        assertEquals(Thread.currentThread(), r.thread);
        assertEquals("GET null ", r.body);
        assertEquals("Abc", last.getRequestHeaders().getFirst("X-Token"));
        // A header with an empty value must not be sent at all.
        assertNull(last.getRequestHeaders().getFirst("X-Empty"));
    }

    @Test
    public void syncPostSendsFormBody() {
        Result r = new Result();
        HttpRequester requester = new HttpRequester(1, 11, base + "/form", r);
        requester.setFormParams(map("user", "u 1"));
        requester.execute();

        assertEquals(Integer.valueOf(200), r.code);
        // The form goes in a POST body with no query, under the form content type checked below.
        assertEquals("POST null user=u+1", r.body);
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8",
                last.getRequestHeaders().getFirst("Content-Type"));
    }

    @Test
    public void protocolErrorAndTimeoutGiveLocalCodes() {
        Result r = new Result();
        // Following the 302 to the invalid Location fails inside the client, giving -14 and its
        // fixed message instead of any server status.
        new HttpRequester(1, 12, base + "/badloc", r).execute();
        assertEquals(Integer.valueOf(-14), r.code);
        assertEquals("客户端协议异常", r.body);

        r = new Result();
        // The /slow handler answers only after 12 s, past the timeout, giving -15 and its fixed
        // message.
        new HttpRequester(1, 12, base + "/slow", r).execute();
        assertEquals(Integer.valueOf(-15), r.code);
        assertEquals("服务器请求超时", r.body);
    }

    @Test
    public void getIsRetriedUpToMaxRetriesAndPostNever() throws Exception {
        // Reads each request and closes without an answer (NoHttpResponseException).
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger accepted = new AtomicInteger();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        accepted.incrementAndGet();
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        // Reads byte by byte until the blank line that ends the headers.
                        for (int b; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                            head.write(b);
                        }
                        String h = head.toString("ISO-8859-1").toLowerCase();
                        int at = h.indexOf("content-length:");
                        // 15 is the length of "content-length:", and the number runs to the next
                        // CR; with no such header the body length is 0.
                        int length = at < 0 ? 0 : Integer.parseInt(h.substring(at + 15, h.indexOf('\r', at)).trim());
                        // The body is read before closing, so the client has sent everything and
                        // only then finds no answer.
                        in.readNBytes(length);
                    }
                }
            } catch (Exception ignored) {
                // socket closed at the end of the test
            }
        });
        acceptor.start();
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        try {
            Result r = new Result();
            // GET with setMaxRetries(2) makes one try plus two retries: three connections, ending
            // in -13 with the message checked below.
            new HttpRequester(0, 12, url, r).setMaxRetries(2).execute();
            r.await();
            assertEquals(Integer.valueOf(-13), r.code);
            assertTrue(r.body, r.body.contains("请求错误--safe Https"));
            assertEquals(3, accepted.get());

            r = new Result();
            // POST with the same setting is sent once: one more connection, four in all, and the
            // plain message.
            new HttpRequester(1, 11, url, r).setMaxRetries(2).execute();
            assertEquals(Integer.valueOf(-13), r.code);
            assertEquals("请求错误", r.body);
            assertEquals(4, accepted.get());
        } finally {
            // Closing the socket makes accept throw, which ends the acceptor thread.
            socket.close();
        }
    }
}

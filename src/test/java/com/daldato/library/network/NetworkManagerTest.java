package com.daldato.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private HttpServer server;
    private String base;
    private Context ctx;
    private NetworkManager nm;
    /**
     * Shared with the server's handler thread; since the count is in each body, "body2" means the
     * second request reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the handler writes them on the server's thread and the test reads them on
     * its own.
     */
    private volatile String lastRange, lastBody, lastMethod;

    /**
     * A latch of one: whichever callback fires first counts down, so a test waits for exactly one
     * outcome.
     */
    static class Result implements INetworkCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String body;
        volatile int reason;
        volatile Thread thread;

        public void onSuccess(byte[] b) {
            body = new String(b);
            reason = NetworkManager.REASON_SUCCESS;
            thread = Thread.currentThread();
            done.countDown();
        }

        public void onFailed(int r) {
            reason = r;
            thread = Thread.currentThread();
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if no callback arrives within ten seconds, instead of hanging.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        ThreadPool.startup();
        nm = new NetworkManagerImpl(ctx);
        // Port 0 lets the system choose a free port; backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int n = hits.incrementAndGet();
                String path = ex.getRequestURI().getPath();
                lastRange = ex.getRequestHeaders().getFirst("Range");
                lastMethod = ex.getRequestMethod();
                // Drains the request body so POST data can be compared; it is empty for a GET.
                lastBody = new String(DiskLruCache.readFully(ex.getRequestBody()));
                int code = 200;
                if (path.startsWith("/hop")) { // /hopN redirects N more times
                    // The number after "/hop": "/hop2" gives 2 and redirects to /hop1, then /hop0,
                    // which answers 200.
                    int left = Integer.parseInt(path.substring(4));
                    if (left > 0) {
                        ex.getResponseHeaders().set("Location", "/hop" + (left - 1));
                        code = 302;
                    }
                } else if (path.equals("/down") || (path.equals("/flaky") && n == 1)) {
                    code = 503;
                } else if (path.equals("/missing")) {
                    code = 404;
                } else if (path.equals("/slow")) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { }
                }
                byte[] out = ("body" + n).getBytes();
                // The length is known up front, so the response goes out with a fixed content
                // length.
                ex.sendResponseHeaders(code, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once so the next test can start its own.
        server.stop(0);
    }

    @Test
    public void getDeliversBodyOnPoolThread() throws Exception {
        Result r = new Result();
        // Uses the static lookup rather than the nm field; delivery on a "generic-pool-" thread
        // shows the asynchronous path runs on the pool.
        NetworkManager.getNetworkManager(ctx).performGet(base + "/a", r, 0, -1, NetworkManager.FLAG_NO_CACHE);
        r.await();
        assertEquals("body1", r.body);
        assertTrue(r.thread.getName().startsWith("generic-pool-"));
        // No Range header is sent when start is 0 and end is -1.
        assertEquals(null, lastRange);
    }

    @Test
    public void rangeAndSyncOperation() throws Exception {
        Result r = new Result();
        // The synchronous flag runs the request and its callback on the calling thread, so no
        // await is needed.
        nm.performGet(base + "/a", r, 2, 5, NetworkManager.FLAG_SYNC_OPERATION | NetworkManager.FLAG_NO_CACHE);
        assertEquals(0, r.done.getCount());
        assertSame(Thread.currentThread(), r.thread);
        // Start 2 and end 5 become the header "bytes=2-5".
        assertEquals("bytes=2-5", lastRange);
        nm.performGet(base + "/a", new Result(), 7, -1, NetworkManager.FLAG_SYNC_OPERATION | NetworkManager.FLAG_NO_CACHE);
        // End -1 leaves the range open: "bytes=7-".
        assertEquals("bytes=7-", lastRange);
    }

    @Test
    public void postSendsJoinedPairs() throws Exception {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("a", "1");
        data.put("b", "2");
        data.put("c", "x & y");
        Result r = new Result();
        nm.performPost(base + "/p", data, r);
        r.await();
        assertEquals("body1", r.body);
        assertEquals("POST", lastMethod);
        // Pairs are joined in insertion order with '&' and values are form-encoded: a space
        // becomes '+' and '&' becomes "%26".
        assertEquals("a=1&b=2&c=x+%26+y", lastBody);
        // An empty form sends no body, and with default flags it is still answered.
        Result empty = new Result();
        nm.performPost(base + "/e", new LinkedHashMap<String, String>(), empty);
        assertEquals("body2", empty.await().body);
        assertEquals("", lastBody);
    }

    /**
     * Synchronous, uncached GET with explicit limits; the reason is set before returning because
     * the callback runs on this thread.
     */
    private int syncGet(String path, int maxRedirect, int maxRetry) {
        Result r = new Result();
        nm.performGet(base + path, r, 0, -1,
                NetworkManager.FLAG_SYNC_OPERATION | NetworkManager.FLAG_NO_CACHE, maxRedirect, maxRetry);
        return r.reason;
    }

    @Test
    public void redirectsUpToMax() {
        // /hop2 → /hop1 → /hop0 is two redirects, within the limit of 2, and three hits.
        assertEquals(NetworkManager.REASON_SUCCESS, syncGet("/hop2", 2, 0));
        assertEquals(3, hits.get());
        // /hop3 needs three redirects, one over the limit.
        assertEquals(NetworkManager.REASON_TOO_MANY_REDIRECT, syncGet("/hop3", 2, 0));
    }

    @Test
    public void retriesServerErrorsUpToMax() {
        // One retry is enough: the first hit gets 503, the second 200.
        assertEquals(NetworkManager.REASON_SUCCESS, syncGet("/flaky", 5, 1));
        // One try plus two retries on /down, then failure; with /flaky's two hits that is 2 + 3 =
        // 5.
        assertEquals(NetworkManager.REASON_TOO_MANY_RETRY, syncGet("/down", 5, 2));
        assertEquals(5, hits.get());
    }

    @Test
    public void clientErrorIsNotRetried() {
        // A 404 is reported as a network problem after one request, even though three retries are
        // allowed.
        assertEquals(NetworkManager.REASON_NETWORK_PROBLEM, syncGet("/missing", 5, 3));
        assertEquals(1, hits.get());
    }

    @Test
    public void policyTimeoutCountsAsRetry() {
        // The 200 ms read timeout is below /slow's 1000 ms sleep.
        INetworkPolicy quick = new INetworkPolicy() {
            public int getConnectTimeout() { return 1000; }
            public int getReadTimeout() { return 200; }
        };
        // setPolicy returns the previous policy so it can be restored below.
        INetworkPolicy old = nm.setPolicy(quick);
        assertSame(quick, nm.getPolicy());
        // A read timeout is handled like a failed attempt; with zero retries allowed it ends as
        // too many retries.
        assertEquals(NetworkManager.REASON_TOO_MANY_RETRY, syncGet("/slow", 5, 0));
        nm.setPolicy(old);
        // The default policy waits long enough for the one-second response.
        assertEquals(NetworkManager.REASON_SUCCESS, syncGet("/slow", 5, 0));
    }

    @Test
    public void withoutNetworkFailsBeforeConnecting() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the manager must fail without touching the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkManager.REASON_WITHOUT_ACTIVE_NETWORK, syncGet("/a", 5, 0));
        assertEquals(0, hits.get());
    }

    @Test
    public void diskCacheUnlessNoCache() throws Exception {
        Result first = new Result(), second = new Result(), fresh = new Result();
        // Without FLAG_NO_CACHE the first response is stored, and the second request is served
        // from disk.
        nm.performGet(base + "/c", first, 0, -1, NetworkManager.FLAG_SYNC_OPERATION);
        nm.performGet(base + "/c", second, 0, -1, NetworkManager.FLAG_SYNC_OPERATION);
        nm.performGet(base + "/c", fresh, 0, -1, NetworkManager.FLAG_SYNC_OPERATION | NetworkManager.FLAG_NO_CACHE);
        assertEquals("body1", second.body);
        assertEquals("body2", fresh.body);
        // Only the first request and the no-cache request reached the server.
        assertEquals(2, hits.get());
        // The cache service is created once; every lookup returns that same instance.
        assertSame(nm.waitForService(RequestBase.CACHE_SERVICE), nm.waitForService(RequestBase.CACHE_SERVICE));
    }
}

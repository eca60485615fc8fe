/*
 * Checks the rules of BaseReporter's request path, EventReporter's disk cache, EventFileCache's
 * size limit and SessionTracker.nextHourEnd. The reporter tests stub doRequest. Sign-up and
 * sign-in then either reach a local StatsServer or go through a replaced httpClient whose replies
 * come from a function. Tests write the static token and udId on BaseReporter, which every
 * reporter shares. So each test starts from PlusTestSupport.reset and ends with restore in a
 * finally block.
 */
package com.evrovan.plus.report;

import static com.evrovan.plus.report.PlusTestSupport.app;
import static com.evrovan.plus.report.PlusTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.EventRecord;
import com.evrovan.plus.model.InvalidAppException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.network.HttpClient;
import com.evrovan.plus.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import stubs.stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ReporterRulesTest {

    @Test
    public void requestSignsInOrUpAgainAtMostOncePerCallAndForbiddenAppThrows() throws Exception {
        StatsServer server = StatsServer.start();
        try {
            PlusTestSupport.reset(server.url());
            SogouPlus.setAppId("8001");
            SogouPlus.setChannel("test_channel");
            // One-element arrays let the anonymous reporter read the chosen answer and count its
            // calls, since it can capture only effectively final locals.
            final int[] answer = {0};
            final int[] calls = {0};
            BaseReporter reporter = new BaseReporter(app()) {
                @Override
                protected Response doRequest(String uri, Map<String, String> params, byte[] postData, String type) {
                    calls[0]++;
                    Response resp = new Response();
                    resp.setStatus(answer[0]);
                    return resp;
                }
            };

            answer[0] = 401; // token refused twice: one sign-in, then give up
            // With 401 on every try, request calls doRequest twice and returns status 0 rather
            // than throwing. Across this call the server sees one sign-up and one sign-in, so a
            // refused token leads to a single fresh sign-in before giving up.
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(2, calls[0]);
            assertEquals(1, server.received("/api/v1/signup").size());
            assertEquals(1, server.received("/api/v1/signin").size());

            answer[0] = 404; // device refused twice: one sign-up, then give up
            calls[0] = 0;
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(2, calls[0]);
            // Server counts are cumulative: the second sign-up comes from this 404 round, which
            // also stops after two doRequest calls.
            assertEquals(2, server.received("/api/v1/signup").size());

            answer[0] = 200;
            calls[0] = 0;
            // A 200 from doRequest needs no retry: one call, and request reports 4.
            assertEquals(4, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(1, calls[0]);

            server.forbidApp("8001"); // 403 at sign-up or sign-in
            calls[0] = 0;
            // With the token cleared, request must sign in before calling doRequest, and the 403
            // there becomes InvalidAppException.
            BaseReporter.token = "";
            assertThrows(InvalidAppException.class, () -> reporter.request("/x", new HashMap<>(), null, "POST"));
            // With udId cleared too, it must sign up first, and that 403 also throws; calls
            // staying 0 shows doRequest never ran in either case.
            BaseReporter.udId = "";
            assertThrows(InvalidAppException.class, () -> reporter.request("/x", new HashMap<>(), null, "POST"));
            assertEquals(0, calls[0]);
        } finally {
            server.close();
            // Runs even when an assertion fails, so the statics changed here do not carry into
            // later tests.
            PlusTestSupport.restore();
        }
    }

    /** A reporter whose own requests succeed and whose sign-up and sign-in get the answer auth gives for the URL. */
    private static BaseReporter reporter(Function<String, String> auth) {
        // doRequest always answers 200, so the outcome of each request below depends only on the
        // sign-in or sign-up reply.
        BaseReporter reporter = new BaseReporter(app()) {
            @Override
            protected Response doRequest(String uri, Map<String, String> params, byte[] postData, String type) {
                Response resp = new Response();
                resp.setStatus(200);
                return resp;
            }
        };
        // Replacing httpClient turns postObject into parsing auth's string for the URL into the
        // requested type, with no network use.
        reporter.httpClient = new HttpClient(app()) {
            @Override
            public <T> T postObject(String url, Map<String, String> params, byte[] data, Type type, boolean dns) {
                return JsonUtils.fromJsonType(auth.apply(url), type);
            }
        };
        return reporter;
    }

    @Test
    public void signInReplyWithoutTokenFailsOnlyThatRequest() throws Exception {
        // Points the SDK at a local port the test never serves, so only the replaced client gives
        // answers.
        PlusTestSupport.reset("http://127.0.0.1:1");
        try {
            String[] reply = {"{\"status\":200,\"data\":{}}"};
            BaseReporter reporter = reporter(url -> reply[0]);
            // With a udId already present, request only has to sign in, not sign up.
            BaseReporter.udId = "u1";
            // A 200 reply whose data holds no token gives status 0 for that request without
            // throwing. The next request tries again and gets the same result rather than staying
            // failed.
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            reply[0] = "{\"status\":200}";
            // A reply with no data object at all is handled the same way.
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            reply[0] = "{\"status\":200,\"data\":{\"token\":\"t1\"}}";
            // Once a token arrives, the request goes through and reports 4.
            assertEquals(4, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
        } finally {
            PlusTestSupport.restore();
        }
    }

    @Test
    public void obtainUdIdAndRequestAtOnceSignUpOnce() throws Exception {
        PlusTestSupport.reset("http://127.0.0.1:1");
        try {
            AtomicInteger signups = new AtomicInteger();
            // Each sign-up counts down and then waits up to 1 s for a second one. Two overlapping
            // sign-ups release each other at once and the count reaches 2; a single one waits out
            // the second and goes on.
            CountDownLatch both = new CountDownLatch(2);
            BaseReporter reporter = reporter(url -> {
                signups.incrementAndGet();
                both.countDown();
                try {
                    both.await(1, TimeUnit.SECONDS); // a second sign-up at the same time ends this wait
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "{\"status\":200,\"data\":{\"udId\":\"u1\",\"token\":\"t1\"}}";
            });
            // obtainUdId on another thread runs alongside request; the assertion below requires
            // the reporter to share one sign-up between them.
            Thread other = new Thread(reporter::obtainUdId);
            other.start();
            assertEquals(4, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            // Joined before the count is read, so any sign-up on the other thread has finished.
            other.join();
            assertEquals(1, signups.get());
        } finally {
            PlusTestSupport.restore();
        }
    }

    @Test
    public void unreadableCacheFileIsDroppedAndLaterEventsSent() throws Exception {
        StatsServer server = StatsServer.start();
        try {
            PlusTestSupport.reset(server.url());
            // a cache entry that cannot be read (a file of mode 000 can, by root)
            new File(app().getFilesDir(), "event_cache/sce_0.dat").mkdirs();
            // mkdirs makes sce_0.dat a directory, which cannot be read as a file even by root.
            EventReporter reporter = new EventReporter(app());
            reporter.addEvent(new EventRecord<>(10, 1L, "1", "later"));
            // The first flush and settle meet the bad entry, and the second gives the reporter
            // another round. The server must then hold exactly one event, the one added here, so
            // the bad entry was dropped rather than sent or left blocking later ones.
            reporter.flush();
            PlusTestSupport.settle();
            reporter.flush();
            PlusTestSupport.settle();
            assertEquals(1, records(server, "/api/v1/event").size());
            assertEquals("later", records(server, "/api/v1/event").get(0).get("data").getAsString());
        } finally {
            server.close();
            PlusTestSupport.restore();
        }
    }

    @Test
    public void eventFileCacheKeepsAtMostTenFiles() throws Exception {
        File dir = new File(app().getFilesDir(), "rule_cache");
        dir.mkdirs();
        // Thirteen sce_ files and one other name; opening the cache must trim the sce_ files to
        // ten and leave other names alone.
        for (int i = 0; i < 13; i++) {
            new FileOutputStream(new File(dir, "sce_" + i + ".dat")).close();
        }
        new FileOutputStream(new File(dir, "other.dat")).close();
        EventFileCache cache = new EventFileCache(app(), "rule_cache");
        assertEquals(10, dir.list((d, name) -> name.startsWith("sce_")).length);
        assertTrue(new File(dir, "other.dat").exists());
        // Releasing the first entry deletes its file, leaving nine.
        cache.release(cache.peekFirst());
        assertEquals(9, dir.list((d, name) -> name.startsWith("sce_")).length);
    }

    @Test
    public void nextHourEndIsTheStartOfTheNextLocalHour() {
        // Uses the default Calendar, so times are local. An input of exactly 14:00:00.000 must
        // give 15:00, not itself.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 1, 15, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long expected = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 14);
        assertEquals(expected, SessionTracker.nextHourEnd(c.getTimeInMillis()));
        // 14:37:12.500 gives the same 15:00.
        c.set(Calendar.MINUTE, 37);
        c.set(Calendar.SECOND, 12);
        c.set(Calendar.MILLISECOND, 500);
        assertEquals(expected, SessionTracker.nextHourEnd(c.getTimeInMillis()));
        c.set(2024, Calendar.JUNE, 1, 23, 59, 59);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.SECOND, 1); // midnight: the next day's first hour
        // One millisecond after midnight of June 2 gives 01:00 that day, one hour past midnight.
        assertEquals(c.getTimeInMillis() + 3_600_000, SessionTracker.nextHourEnd(c.getTimeInMillis() + 1));
    }
}

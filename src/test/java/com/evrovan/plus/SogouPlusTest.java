/*
 * End-to-end Robolectric tests of the SogouPlus statistics SDK against a local StatsServer. Each
 * test starts a server, points the SDK's base URL at it and writes manifest meta-data, then drives
 * the SDK through activities, events, crashes, network changes and HTTP calls. The SDK sends from
 * its own threads, so tests call settle to drain them and await to poll the server before
 * asserting. Statics outlive a test, so tearDown restores them after settling and closing the
 * server.
 */
package com.evrovan.plus;

import static com.evrovan.plus.report.PlusTestSupport.app;
import static com.evrovan.plus.report.PlusTestSupport.network;
import static com.evrovan.plus.report.PlusTestSupport.records;
import static com.evrovan.plus.report.PlusTestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evrovan.plus.model.InvalidFormatException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.report.PlusTestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class SogouPlusTest {
    private StatsServer server;

    @Before
    public void setUp() throws Exception {
        server = StatsServer.start();
        PlusTestSupport.reset(server.url());
        PlusTestSupport.meta(8001, "test_channel");
    }

    @After
    public void tearDown() throws Exception {
        settle();
        server.close();
        PlusTestSupport.restore();
    }

    /** Event records of one type sent to /api/v1/event, waiting up to 10 s until there are at least count of them. */
    private List<JsonObject> await(int type, int count) throws Exception {
        return await(type, count, 200);
    }

    /**
     * Each round sleeps 50 ms and rebuilds the list from everything received so far, hence the
     * clear; 200 rounds give the 10 s, and 10 rounds give about 0.5 s. It returns whatever it has
     * after the last round, even if that is fewer than count, so callers assert the size.
     */
    private List<JsonObject> await(int type, int count, int polls) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < polls && found.size() < count; i++) {
            Thread.sleep(50);
            found.clear();
            for (JsonObject record : records(server, "/api/v1/event")) {
                if (record.get("type").getAsInt() == type) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static JsonObject data(JsonObject record) {
        return record.getAsJsonObject("data");
    }

    private static RuntimeException failure(String msg) {
        return new IllegalStateException(msg); // one throw site for repeats
    }

    @Test
    public void startReadsManifestMetaDataAndRefusesBadValues() {
        // A string appId that is not all digits is refused at onCreate and leaves the SDK
        // uninitialised. setAppId rejects the same value while parsing it as a number.
        PlusTestSupport.meta("12ab", "test_channel");
        assertThrows(InvalidFormatException.class, () -> SogouPlus.onCreate(app()));
        assertFalse(SogouPlus.hasInitialized());
        assertThrows(NumberFormatException.class, () -> SogouPlus.setAppId("12ab"));
        assertThrows(InvalidFormatException.class, () -> SogouPlus.setChannel("bad channel"));

        // An integer appId alone is not enough: the channel with a space and "!" still fails the
        // format check.
        PlusTestSupport.meta(1234, "bad channel!");
        assertThrows(InvalidFormatException.class, () -> SogouPlus.onCreate(app()));
        assertFalse(SogouPlus.hasInitialized());

        SogouPlus.setChannel("mine"); // a value set in code wins over the manifest
        SogouPlus.onCreate(app());
        assertTrue(SogouPlus.hasInitialized());
        assertEquals("1234", SogouPlus.getAppId());
        assertEquals("mine", SogouPlus.getChannel());
    }

    @Test
    public void sessionsAndPagesReachServerWithIssuedIds() throws Exception {
        SogouPlus.onCreate(app());
        // setup takes the activity through create, start and resume, so the SDK records a session
        // and page start.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        settle();
        page.pause();
        settle();
        // the app comes back after the session timeout: the stored session paused a minute ago
        long now = System.currentTimeMillis();
        // commit writes synchronously, so resume reads this backdated session: started 120 s ago
        // and paused 60 s ago.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("session_start_time", now - 120_000).putLong("last_pause_time", now - 60_000).commit();
        page.resume();

        // Coming back past the timeout closes the old session and opens a new one. The end record
        // (type 1) carries 60 000 ms from start to last pause. The second start (type 0) carries
        // an interval of about 60 s since that pause, within 5 s for the time the test takes.
        List<JsonObject> starts = await(0, 2);
        assertEquals(2, starts.size());
        List<JsonObject> ends = await(1, 1);
        assertEquals(60_000, data(ends.get(0)).get("duration").getAsLong());
        assertEquals(60_000, data(starts.get(1)).get("interval").getAsLong(), 5_000);
        // The second of the two type 2 records and the single type 3 record both name the activity
        // class.
        assertEquals(Activity.class.getName(), data(await(2, 2).get(1)).get("page").getAsString());
        assertEquals(Activity.class.getName(), data(await(3, 1).get(0)).get("page").getAsString());

        // Only one signup happens, and every event request carries the udId, the token stored in
        // preferences and the manifest appId as text.
        assertEquals(1, server.received("/api/v1/signup").size());
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("sogouplus_token", null);
        for (StatsServer.Req req : server.received("/api/v1/event")) {
            assertEquals(SogouPlus.getUdId(), req.query.get("udId"));
            assertEquals(token, req.query.get("token"));
            assertEquals("8001", req.query.get("appId"));
        }
    }

    @Test
    public void eventsAreCountedOrSentAtOnceAndLogsForwarded() throws Exception {
        SogouPlus.onCreate(app());
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        SogouPlus.onEvent(app(), "click");
        SogouPlus.onEvent(app(), "click");
        SogouPlus.onEvent(app(), "share");
        // An id with a space and "!" is refused. It is logged with an InvalidFormatException,
        // which is checked at the end, and it never appears in any request body.
        SogouPlus.onEvent(app(), "bad id!");
        SogouPlus.onEvent(app(), "buy", Collections.singletonMap("item", "book"));
        // The log calls map to Android's priorities, VERBOSE 2 through ERROR 6, which come back as
        // the level attribute. Tag "t", level 2 and message "m2" join to "t2m2".
        SogouPlus.v(app(), "t", "m2");
        SogouPlus.d(app(), "t", "m3");
        SogouPlus.i(app(), "t", "m4");
        SogouPlus.w(app(), "t", "m5");
        SogouPlus.e(app(), "t", "m6");
        assertTrue(SogouPlus.onWebView(app(), "sogouplus://w?" + URLEncoder.encode("{\"tag\":\"web\",\"msg\":\"m5\"}", "UTF-8")));
        assertTrue(SogouPlus.onWebView(app(), "sogouplus://onevent?" + URLEncoder.encode("{\"eventId\":\"share\"}", "UTF-8")));
        assertFalse(SogouPlus.onWebView(app(), "https://example.com/?a=b"));
        settle();
        // counts are sent when the app has been paused a while
        page.pause();
        settle();
        // The counts record (type 5) is expected after the pause once the clock moves on 3 s.
        // Click and share each total 2, and the second share comes from the web view.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));

        JsonObject counts = data(await(5, 1).get(0));
        assertEquals(2, counts.getAsJsonObject("counts").get("click").getAsInt());
        assertEquals(2, counts.getAsJsonObject("counts").get("share").getAsInt());
        long start = counts.get("start").getAsLong();
        assertTrue(start <= System.currentTimeMillis() && System.currentTimeMillis() - start < 3_600_000);

        // Type 10 holds the seven one-off events: "buy" with its attribute, five pluslog records
        // from the log calls and one from the web view.
        List<JsonObject> events = await(10, 7);
        assertEquals(7, events.size());
        List<String> logs = new ArrayList<>();
        for (JsonObject event : events) {
            JsonObject attribs = data(event).getAsJsonObject("attribs");
            if (data(event).get("id").getAsString().equals("buy")) {
                assertEquals("book", attribs.get("item").getAsString());
            } else {
                assertEquals("pluslog", data(event).get("id").getAsString());
                logs.add(attribs.get("tag").getAsString() + attribs.get("level").getAsString() + attribs.get("msg").getAsString());
            }
        }
        assertTrue(logs.containsAll(List.of("t2m2", "t3m3", "t4m4", "t5m5", "t6m6", "web5m5")));
        for (StatsServer.Req req : server.received("/api/v1/event")) {
            assertFalse(req.body.contains("bad id!"));
        }
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.throwable instanceof InvalidFormatException;
        }
        assertTrue(refused);
    }

    @Test
    public void crashesAreStoredCountedAndSentHourlyOnWifi() throws Exception {
        // On mobile data, crash reports are stored but not sent.
        network(ConnectivityManager.TYPE_MOBILE);
        SogouPlus.onCreate(app());
        settle();
        SogouPlus.onException(failure("repeated"));
        SogouPlus.onException(failure("repeated"));
        // Drives the SDK's default uncaught handler directly from the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalArgumentException("uncaught"));
        settle();
        // Three exceptions make two stored entries, because the two "repeated" ones share one
        // entry.
        assertEquals(2, app().getSharedPreferences("SOGOUPLUS_EXS", 0).getAll().size());
        assertTrue(server.received("/api/v1/exception").isEmpty()); // not on Wi-Fi

        network(ConnectivityManager.TYPE_WIFI);
        SogouPlus.getDeviceBrand(app()); // any call checks whether stored reports are due
        // Blocks for up to 10 s for the first exception request, since the send runs on SDK
        // threads.
        server.await("/api/v1/exception", 1, 10_000);
        settle();
        List<JsonObject> reports = records(server, "/api/v1/exception");
        assertEquals(2, reports.size());
        for (JsonObject report : reports) {
            assertEquals(6, report.get("type").getAsInt());
            String name = data(report).get("name").getAsString();
            int count = data(report).getAsJsonObject("counts").entrySet().iterator().next().getValue().getAsInt();
            // Each report is type 6 and its counts map holds one number: 2 for the repeated
            // failure and 1 for the uncaught one. Its traces name the failure method or the
            // uncaught message.
            assertEquals(name.contains("repeated") ? 2 : 1, count);
            assertTrue(data(report).getAsJsonObject("traces").toString().contains(name.contains("repeated") ? "failure" : "uncaught"));
        }
        assertTrue(app().getSharedPreferences("SOGOUPLUS_EXS", 0).getAll().isEmpty());

        SogouPlus.onException(failure("later")); // within the hour after a report: kept for later
        SogouPlus.getDeviceBrand(app());
        settle();
        // The server still has only the earlier request, and the new exception waits in the store.
        assertEquals(1, server.received("/api/v1/exception").size());
        assertEquals(1, app().getSharedPreferences("SOGOUPLUS_EXS", 0).getAll().size());
    }

    @Test
    public void udIdAndApiCallsGoThroughTheServer() throws Exception {
        SogouPlus.onCreate(app());
        settle();
        String udId = SogouPlus.requestUdId(app());
        assertNotNull(udId);
        assertEquals(udId, SogouPlus.getUdId());

        // The echoed query holds the given q and also the udId, which the SDK adds to the call.
        Response get = SogouPlus.httpGet(app(), "/api/v1/echo", new java.util.HashMap<>(Map.of("q", "1")));
        assertEquals(4, get.getStatus());
        Map<?, ?> data = (Map<?, ?>) get.getData();
        assertEquals("GET", data.get("method"));
        assertEquals("1", ((Map<?, ?>) data.get("query")).get("q"));
        assertEquals(udId, ((Map<?, ?>) data.get("query")).get("udId"));

        // A null parameter map is accepted, and the raw bytes arrive as the echoed body.
        Response post = SogouPlus.httpPost(app(), "/api/v1/echo", null, "hello".getBytes());
        assertEquals(4, post.getStatus());
        assertEquals("POST", ((Map<?, ?>) post.getData()).get("method"));
        assertEquals("hello", ((Map<?, ?>) post.getData()).get("body"));

        assertEquals(Build.BRAND, SogouPlus.getDeviceBrand(app()));
    }

    @Test
    public void httpDnsAnswersHostWhileDisabledAndRecommendedIpWhileEnabled() throws Exception {
        server.startDns();
        // While disabled, both lookups leave the host alone: getAddrByName answers the host twice
        // and translateURL returns the URL unchanged, each with the host second.
        SogouPlus.enableHttpDNS(app(), false);
        settle();
        assertArrayEquals(new String[]{"api.test.example", "api.test.example"}, SogouPlus.getAddrByName("api.test.example"));
        assertArrayEquals(new String[]{"http://api.test.example/list?x=1", "api.test.example"},
                SogouPlus.translateURL("http://api.test.example/list?x=1"));

        // Once enabled, the host is swapped for the recommended IP in both answers, while the host
        // name is still returned second.
        SogouPlus.enableHttpDNS(app(), true);
        settle();
        // the stand-in recommends what api.test.example resolves to on this machine (the test hosts file)
        assertArrayEquals(new String[]{"127.0.0.1", "api.test.example"}, SogouPlus.getAddrByName("api.test.example"));
        assertArrayEquals(new String[]{"http://127.0.0.1/list?x=1", "api.test.example"},
                SogouPlus.translateURL("http://api.test.example/list?x=1"));
        assertEquals(1, server.received("/domain/api.test.example").size()); // then from its cache
    }

    @Test
    public void eventsUnsentWhileOfflineAreKeptInFilesAndSentOldestFirst() throws Exception {
        SogouPlus.onCreate(app());
        settle();
        // With no network, events go to files in rt_event_cache, one file per event.
        network(-1);
        SogouPlus.onEvent(app(), "first", Collections.singletonMap("n", "1"));
        settle();
        Thread.sleep(5); // cache files are named by the millisecond
        SogouPlus.onEvent(app(), "second", Collections.singletonMap("n", "2"));
        settle();
        File dir = new File(app().getFilesDir(), "rt_event_cache");
        assertEquals(2, dir.list().length);

        network(ConnectivityManager.TYPE_WIFI);
        SogouPlus.onEvent(app(), "third", Collections.singletonMap("n", "3"));
        // Each round polls for about 0.5 s. If the three events are not in yet, it moves the clock
        // on a second so the next cached file is sent, for five rounds at most.
        for (int i = 0; i < 5 && await(10, 3, 10).size() < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the next cache file goes a second later
        }
        List<String> sent = new ArrayList<>();
        for (JsonObject event : await(10, 3)) {
            sent.add(data(event).get("id").getAsString());
        }
        // Cached events go first, oldest file first, and the live event follows them.
        assertEquals(List.of("first", "second", "third"), sent);
        settle();
        assertEquals(0, dir.list().length);
    }
}

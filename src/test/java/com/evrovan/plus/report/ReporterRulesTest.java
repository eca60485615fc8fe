package com.evrovan.plus.report;

import static com.evrovan.plus.report.PlusTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.InvalidAppException;
import com.evrovan.plus.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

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
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(2, calls[0]);
            assertEquals(1, server.received("/api/v1/signup").size());
            assertEquals(1, server.received("/api/v1/signin").size());

            answer[0] = 404; // device refused twice: one sign-up, then give up
            calls[0] = 0;
            assertEquals(0, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(2, calls[0]);
            assertEquals(2, server.received("/api/v1/signup").size());

            answer[0] = 200;
            calls[0] = 0;
            assertEquals(4, reporter.request("/x", new HashMap<>(), null, "POST").getStatus());
            assertEquals(1, calls[0]);

            server.forbidApp("8001"); // 403 at sign-up or sign-in
            calls[0] = 0;
            BaseReporter.token = "";
            assertThrows(InvalidAppException.class, () -> reporter.request("/x", new HashMap<>(), null, "POST"));
            BaseReporter.udId = "";
            assertThrows(InvalidAppException.class, () -> reporter.request("/x", new HashMap<>(), null, "POST"));
            assertEquals(0, calls[0]);
        } finally {
            server.close();
            PlusTestSupport.restore();
        }
    }

    @Test
    public void eventFileCacheKeepsAtMostTenFiles() throws Exception {
        File dir = new File(app().getFilesDir(), "rule_cache");
        dir.mkdirs();
        for (int i = 0; i < 13; i++) {
            new FileOutputStream(new File(dir, "sce_" + i + ".dat")).close();
        }
        new FileOutputStream(new File(dir, "other.dat")).close();
        EventFileCache cache = new EventFileCache(app(), "rule_cache");
        assertEquals(10, dir.list((d, name) -> name.startsWith("sce_")).length);
        assertTrue(new File(dir, "other.dat").exists());
        cache.release(cache.peekFirst());
        assertEquals(9, dir.list((d, name) -> name.startsWith("sce_")).length);
    }

    @Test
    public void nextHourEndIsTheStartOfTheNextLocalHour() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 1, 15, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long expected = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 14);
        assertEquals(expected, SessionTracker.nextHourEnd(c.getTimeInMillis()));
        c.set(Calendar.MINUTE, 37);
        c.set(Calendar.SECOND, 12);
        c.set(Calendar.MILLISECOND, 500);
        assertEquals(expected, SessionTracker.nextHourEnd(c.getTimeInMillis()));
        c.set(2024, Calendar.JUNE, 1, 23, 59, 59);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.SECOND, 1); // midnight: the next day's first hour
        assertEquals(c.getTimeInMillis() + 3_600_000, SessionTracker.nextHourEnd(c.getTimeInMillis() + 1));
    }
}

/*
 * Runs the HttpRequestDemo activity against a local server on port 80 and checks the line it logs
 * under the tag TAG. The server echoes the Host header and the request URI back as the body. The
 * logged text therefore shows both the host and the exact path and query the demo asked for.
 */
package com.evrovan.upd.alex.httprequest.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestDemoTest {

    @Test
    public void demoRequestsItsUrlAndLogsTheAnswer() throws Exception {
        // api.test.example maps to 127.0.0.1 through the test hosts file; the demo names no port, so 80.
        HttpServer server = null;
        // Tries to bind every 100 ms and gives up after 600 failed tries, about a minute.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100); // another test of this machine holds port 80 for a moment
            }
        }
        server.createContext("/", ex -> {
            byte[] out = (ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI())
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            ShadowLog.clear();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).checkActivities(true); // a screen the manifest lacks cannot be started
            app.startActivity(new Intent(app, HttpRequestDemo.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Builds the activity from the intent the app recorded, so it is the one the manifest
            // check let through.
            Robolectric.buildActivity(HttpRequestDemo.class, shadowOf(app).getNextStartedActivity()).setup();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
            // Polls up to 2000 times, 10 ms apart, idling the main looper each round so anything
            // posted to it runs before the log is read again.
            for (int i = 0; i < 2000 && logs.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                logs = ShadowLog.getLogsForTag("TAG");
            }
            assertEquals("code-200-entity-api.test.example/list/essential?from=1&end=30", logs.get(0).msg);
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Shared setup for the SogouPlus tests. reset uses reflection to write each listed SDK static back
 * to a fresh value and points the reporters at a given base URL. meta and network shape what the
 * SDK reads from the manifest and the connectivity service. settle drains the SDK's executor and
 * all loopers, and records flattens the JSON events a server path received. reset must run before
 * each test and restore after it, since the statics persist between tests.
 */
package com.evrovan.plus.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.network.HttpDnsResolver;
import com.evrovan.plus.util.TaskExecutor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.stats.StatsServer;

/** Test support for the statistics tests: fresh SDK state per test, the stand-in as baseUrl, waiting for the SDK's threads. */
public class PlusTestSupport {
    /**
     * Captured when the class first loads, which in the tests is their setUp's call to reset,
     * before any SDK code replaces the handler or base URL.
     */
    private static final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static final String originalBaseUrl = BaseReporter.baseUrl;

    /** The SDK keeps its state in statics, which live across Robolectric tests: start each test from none. */
    public static void reset(String baseUrl) throws Exception {
        // Each row is a class, a private static field name and a fresh value; booleans and longs
        // are given boxed and unboxed by Field.set. If a listed field does not exist,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Object[][] fields = {
                {SogouPlus.class, "appId", null}, {SogouPlus.class, "channel", null}, {SogouPlus.class, "userId", null},
                {SogouPlus.class, "sgId", null}, {SogouPlus.class, "collectException", true},
                {SogouPlus.class, "sessionTimeout", null}, {SogouPlus.class, "sessionTracker", null},
                {SogouPlus.class, "crashReporter", null}, {SogouPlus.class, "networkClient", null},
                {SogouPlus.class, "initialized", false}, {SogouPlus.class, "lifecycleCallbacksRegistered", false},
                {SessionTracker.class, "instance", null}, {SessionTracker.class, "countsDeadline", 0L},
                {SessionTracker.class, "activeDeadline", 0L}, {SessionTracker.class, "lastActiveTime", 0L},
                {EventReporter.class, "instance", null}, {RealtimeEventReporter.class, "instance", null},
                {ExEventReporter.class, "instance", null}, {ApiService.class, "instance", null},
                {CrashReporter.class, "instance", null}, {ExceptionStore.class, "countsDeadline", 0L},
                {HttpDnsResolver.class, "instance", null}, {HttpDnsResolver.class, "useIpOverride", false},
                {HttpDnsResolver.class, "resumeTime", 0L},
                {BaseReporter.class, "udId", ""}, {BaseReporter.class, "token", ""},
        };
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // A null receiver is how Field.set writes a static field.
            field.set(null, f[2]);
        }
        BaseReporter.baseUrl = baseUrl;
        // Removes any uncaught handler an earlier onCreate installed, so crash handling starts
        // from the original one.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        // Each test starts on Wi-Fi.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** Leaves the SDK as a fresh process has it, for the tests that run after. */
    public static void restore() throws Exception {
        reset(originalBaseUrl);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's manifest meta-data: an Integer is written as android:value="123" gives it, anything else as text. */
    public static void meta(Object appId, Object channel) {
        // Replaces the metaData bundle as a whole, so keys from an earlier call do not linger. A
        // value that is not an Integer must be a String or null, or the cast fails.
        ApplicationInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        for (Object[] kv : new Object[][]{{"SOGOUPLUS_APPID", appId}, {"SOGOUPLUS_CHANNEL", channel}}) {
            if (kv[1] instanceof Integer) {
                info.metaData.putInt((String) kv[0], (Integer) kv[1]);
            } else {
                info.metaData.putString((String) kv[0], (String) kv[1]);
            }
        }
    }

    /** type: ConnectivityManager.TYPE_WIFI / TYPE_MOBILE, or -1 for no network. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other type is reported as connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets the SDK's worker thread and handler threads run what they have been given, a few rounds. */
    public static void settle() throws Exception {
        // Three rounds are needed because running one queue can add work to the other, for example
        // a worker task posting to a looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The latch task queues behind everything already given to the executor, so if the
            // executor runs tasks in order, its countdown means earlier tasks have run. The result
            // of the 20 s wait is ignored.
            TaskExecutor.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            // The looper list is copied so that idling, which runs posted code, does not iterate
            // over a live collection.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException quit) {
                    // a looper of an earlier test that has ended
                }
            }
        }
    }

    /** Every event record the server received on path, in the order it received them. */
    public static List<JsonObject> records(StatsServer server, String path) {
        List<JsonObject> records = new ArrayList<>();
        for (StatsServer.Req req : server.received(path)) {
            JsonElement body = JsonParser.parseString(req.body);
            // A body is either an array of events or an object with an "events" array; both are
            // flattened in request order.
            for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray()
                    : body.getAsJsonObject().getAsJsonArray("events")) {
                records.add(e.getAsJsonObject());
            }
        }
        return records;
    }
}

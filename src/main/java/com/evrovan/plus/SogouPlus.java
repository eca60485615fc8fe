/*
 * Provides a static entry point for session, event, log and crash reporting. It builds its shared
 * state once from manifest meta-data and preferences, then passes lifecycle, event, log and
 * exception calls to a session tracker and a crash reporter on background tasks. Almost every
 * public call reads the clock on the caller's thread and then queues a task that initializes,
 * checks the session at that time, records its item and asks the crash reporter to send if due.
 * init is synchronized and returns early once it has succeeded, so many callers can reach it and
 * the setup still happens once. A handler for URLs with a custom scheme turns web-view links into
 * the same log and event calls.
 */
package com.evrovan.plus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.plus.model.InvalidFormatException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.network.HttpDnsResolver;
import com.evrovan.plus.report.ApiService;
import com.evrovan.plus.report.CrashReporter;
import com.evrovan.plus.report.EventReporter;
import com.evrovan.plus.report.SessionTracker;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.ManifestUtils;
import com.evrovan.plus.util.PrefsUtils;
import com.evrovan.plus.util.TaskExecutor;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

public class SogouPlus {

    public final static String versionName = "0.2.4.10";
    private static final String logTag = SogouPlus.class.getCanonicalName();

    private static String appId;
    private static String channel;
    private static String userId;
    private static String sgId;
    private static boolean collectException = true;
    /**
     * Stays null until it is first read or set; getSessionTimeout fills in the default lazily.
     */
    private static Long sessionTimeout;
    /**
     * Starts as NOT_SET so getReportStrategy(Context) knows it still has to consult the manifest.
     */
    private static ReportStrategy reportStrategy = ReportStrategy.NOT_SET;

    /**
     * These three are assigned only inside init, so background tasks use them only after init has
     * returned true.
     */
    private static SessionTracker sessionTracker;
    private static CrashReporter crashReporter;
    private static ApiService networkClient;

    private static boolean initialized = false;
    /**
     * Set once application-wide callbacks are registered; onResume and onPause then do nothing, so
     * each resume or pause is counted once.
     */
    private static boolean lifecycleCallbacksRegistered = false;

    /**
     * A null context returns false without throwing. onException passes null, so it only goes
     * ahead when an earlier call has already initialized. A missing appId or channel throws
     * InvalidFormatException and leaves initialized false, so every later call retries the whole
     * setup.
     */
    private static synchronized boolean init(final Context context) {
        if (initialized)
            return true;
        if (context == null)
            return false;

        // The application context is used so the singletons and callbacks below are tied to the
        // application, not to whichever component was passed in.
        Context appContext = context.getApplicationContext();

        // loadAppId reads the manifest only when setAppId has not already supplied a value, so a
        // value set in code takes precedence.
        if (TextUtils.isEmpty(loadAppId(appContext))) {
            Logger.error(logTag, "AppId not set, check SOGOUPLUS_APPID in AndroidManifest.xml");
            throw new InvalidFormatException("invalid appId");
        }

        // A missing or malformed manifest channel makes setChannel throw the same exception type
        // from inside loadChannel.
        if (TextUtils.isEmpty(loadChannel(appContext))) {
            Logger.error(logTag, "Channel not set, check SOGOUPLUS_CHANNEL in AndroidManifest.xml");
            throw new InvalidFormatException("invalid channel");
        }

        // The user and sgId lookups only fill caches and preferences; their results are not
        // checked, so a missing id does not stop initialization.
        loadUserId(appContext);

        loadSgId(appContext);

        sessionTracker = SessionTracker.getInstance(appContext);
        crashReporter = CrashReporter.getInstance(appContext);
        networkClient = ApiService.getInstance(appContext);

        Logger.debug(logTag, JsonUtils.toJson(DeviceHelper.getInfo(appContext)));

        // registerActivityLifecycleCallbacks needs API 14 or later; on older systems the app must
        // call onResume and onPause itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // The cast assumes getApplicationContext returns an Application; if anything here
                // throws, lifecycleCallbacksRegistered stays false and the manual onResume and
                // onPause path stays active.
                Application application = (Application)appContext;
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

                    @Override
                    public void onActivityStarted(Activity activity) {}

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Only resume and pause feed the session tracker; the other callbacks are
                        // left empty.
                        doOnResume(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        doOnPause(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {}

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                    @Override
                    public void onActivityDestroyed(Activity activity) {}
                });
                lifecycleCallbacksRegistered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set last, so a throw from any earlier step leaves the state uninitialized and the next
        // call repeats every step.
        initialized = true;

        return true;
    }

    public synchronized static boolean hasInitialized() {
        return initialized;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * The parse only validates; its result is discarded and the string is stored unchanged. For
     * example, "1234" is stored, while "12a" or null throws before the assignment, so the previous
     * value survives.
     */
    public static void setAppId(String appId) {
        // throws NumberFormatException for a non-numeric appId
        Integer.parseInt(appId);
        SogouPlus.appId = appId;
    }

    /**
     * A meta-data value of 0 counts as absent and leaves appId unset, which makes init throw. A
     * value of 1234 is stored as the string "1234".
     */
    private static String loadAppId(Context context) {
        if (TextUtils.isEmpty(appId)) {
            int appId = ManifestUtils.getMetaInt(context, "SOGOUPLUS_APPID");
            if (appId != 0) {
                SogouPlus.appId = String.valueOf(appId);
            }
        }
        return appId;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * A channel must be 1 to 32 characters drawn from word characters, parentheses, underscore and
     * hyphen. For example, "store_a(1)" passes, while "a b", an empty string, null or a
     * 33-character string throws.
     */
    public static void setChannel(String channel) {
        if (channel != null &&
                channel.matches("[\\w\\(\\)_-]{1,32}")) {
            SogouPlus.channel = channel;
        } else {
            throw new InvalidFormatException("invalid channel");
        }
    }

    private static String loadChannel(Context context) {
        if (TextUtils.isEmpty(channel)) {
            setChannel(ManifestUtils.getMetaString(context, "SOGOUPLUS_CHANNEL"));
        }
        return channel;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Lookup order is the in-memory value, then default preferences under "userId", then a
     * reflective call. A value found by reflection is saved through setUserId, so later starts
     * read it from preferences. Any reflective failure is printed and leaves userId empty.
     */
    private static String loadUserId(Context context) {
        if (TextUtils.isEmpty(userId)) {
            userId = PrefsUtils.getDefaultPrefs(context).getString("userId", null);
            if (TextUtils.isEmpty(userId)) {
                // fall back to the passport SDK, if it is present
                try {
                    Class<?> clazz = Class.forName("com.evrovan.passportsdk.LoginManagerFactory");
                    Method method = clazz.getMethod("getUserId", Context.class);
                    // Invoking with a null receiver requires getUserId to be static.
                    String id = (String)method.invoke(null, context);
                    if (id != null) {
                        setUserId(context, id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return userId;
    }

    /**
     * An empty or null id clears both the field and the stored preference, so the next start does
     * not reload it.
     */
    public static void setUserId(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            SogouPlus.userId = null;
            PrefsUtils.remove(context, "userId");
        } else {
            SogouPlus.userId = userId;
            PrefsUtils.putString(context, "userId", userId);
        }
    }

    /**
     * Uses the same lookup chain as loadUserId with the "sgId" key; it returns nothing, and
     * callers read the field afterwards.
     */
    private static void loadSgId(Context context) {
        if (TextUtils.isEmpty(sgId)) {
            sgId = PrefsUtils.getDefaultPrefs(context).getString("sgId", null);
            if (TextUtils.isEmpty(sgId)) {
                // fall back to the passport SDK, if it is present
                try {
                    Class<?> clazz = Class.forName("com.evrovan.passportsdk.util.PreferenceUtil");
                    Method method = clazz.getMethod("getSgid", Context.class);
                    String id = (String)method.invoke(null, context);
                    if (id != null) {
                        setSgId(context, id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getSgId() {
        return sgId;
    }

    public static void setSgId(Context context, String sgId) {
        if (TextUtils.isEmpty(sgId)) {
            SogouPlus.sgId = null;
            PrefsUtils.remove(context, "sgId");
        } else {
            SogouPlus.sgId = sgId;
            PrefsUtils.putString(context, "sgId", sgId);
        }
    }

    /**
     * Reads the event reporter directly and, unlike requestUdId, triggers no initialization.
     */
    public static String getUdId() {
        return EventReporter.getUdId();
    }

    /**
     * Queues the usual session and crash task, then also initializes on the caller's thread and
     * calls obtainUdId there. It returns null when init returns false, as it does for a null
     * context.
     */
    public static String requestUdId(final Context context) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
        // This init can run at the same time as the queued task's init; synchronization turns
        // whichever comes second into an early return.
        return init(context) ? networkClient.obtainUdId() : null;
    }

    /**
     * Returns NOT_SET until the Context overload has run at least once.
     */
    public static ReportStrategy getReportStrategy() {
        return reportStrategy;
    }

    /**
     * The manifest name must match a constant exactly, including case. For example, "REALTIME"
     * gives REALTIME, while "realtime" or a missing entry falls back to APP_START. Once resolved,
     * the value is no longer NOT_SET, so the manifest is never read again.
     */
    public static ReportStrategy getReportStrategy(Context context) {
        if (reportStrategy == ReportStrategy.NOT_SET) {
            String strategy = ManifestUtils.getMetaString(context, "SOGOUPLUS_REPORT_STRATEGY");
            if (!TextUtils.isEmpty(strategy)) {
                reportStrategy = ReportStrategy.fromName(strategy);
            }
            if (reportStrategy == ReportStrategy.NOT_SET) {
                reportStrategy = ReportStrategy.APP_START;
            }
        }
        return reportStrategy;
    }

    /**
     * The 30000 ms default is stored on the first read, so later reads return the cached value.
     */
    public static long getSessionTimeout() {
        if (sessionTimeout == null) {
            sessionTimeout = 30 * 1000L;
        }
        return sessionTimeout;
    }

    /**
     * The value is capped at 600 seconds: 900 becomes 600000 ms and 45 becomes 45000 ms. There is
     * no lower bound, so zero or negative values pass through unchanged.
     */
    public static void setSessionTimeout(int seconds) {
        if (seconds > 10 * 60) {
            seconds = 10 * 60;
        }
        sessionTimeout = seconds * 1000L;
    }

    /**
     * The timestamp is taken before queuing so the session check sees the time of the call, not
     * the time the task ran. The trailing synchronous init lets a configuration error reach the
     * caller as InvalidFormatException.
     */
    public static void onCreate(final Context context) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
        init(context);
    }

    /**
     * This manual hook matters only when lifecycle callbacks could not be registered.
     */
    public static void onResume(Context context) {
        if (lifecycleCallbacksRegistered == false) {
            doOnResume(context);
        }
    }

    public static void onPause(Context context) {
        if (lifecycleCallbacksRegistered == false) {
            doOnPause(context);
        }
    }

    /**
     * Shared by the registered callbacks and the manual hook. The session check runs before the
     * resume is recorded, and both use the same timestamp.
     */
    public static void doOnResume(final Context context) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    sessionTracker.onResume(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    public static void doOnPause(final Context context) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    sessionTracker.onPause(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    /**
     * The eventId is validated inside the task, so a bad id fails there rather than at the caller.
     * The rule is 1 to 128 characters of word characters, parentheses, underscore or hyphen:
     * "buy_click" passes and "buy click" is rejected. A null id throws NullPointerException from
     * matches.
     */
    public static void onEvent(final Context context, final String eventId) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    if (!eventId.matches("[\\w\\(\\)_-]{1,128}")) {
                        throw new InvalidFormatException("invalid eventId");
                    }
                    sessionTracker.checkSession(context, timestamp);
                    sessionTracker.onEvent(context, eventId, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    /**
     * Applies the same eventId rule and ordering as the two-argument overload, adding the
     * attribute map.
     */
    public static void onEvent(final Context context, final String eventId, final Map<String, String> attribs) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    if (!eventId.matches("[\\w\\(\\)_-]{1,128}")) {
                        throw new InvalidFormatException("invalid eventId");
                    }
                    sessionTracker.checkSession(context, timestamp);
                    sessionTracker.onEventWithAttribs(context, eventId, attribs, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    /**
     * The thread and every stack trace are captured on the calling thread, before the task is
     * queued, so they reflect the moment of the call. Because init(null) succeeds only after an
     * earlier initialization, exceptions reported before then are dropped.
     */
    public static void onException(final Throwable throwable) {
        final long timestamp = System.currentTimeMillis();
        final Thread thread = Thread.currentThread();
        final Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(null)) {
                    crashReporter.reportException(thread, throwable, traces, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    /**
     * Each level prints locally through Logger and also queues a record tagged with the matching
     * android.util.Log constant.
     */
    public static void v(Context context, String tag, String msg) {
        Logger.verbose(tag, msg);
        recordLog(context, Log.VERBOSE, tag, msg);
    }

    public static void d(Context context, String tag, String msg) {
        Logger.debug(tag, msg);
        recordLog(context, Log.DEBUG, tag, msg);
    }

    public static void i(Context context, String tag, String msg) {
        Logger.info(tag, msg);
        recordLog(context, Log.INFO, tag, msg);
    }

    public static void w(Context context, String tag, String msg) {
        Logger.warn(tag, msg);
        recordLog(context, Log.WARN, tag, msg);
    }

    public static void e(Context context, String tag, String msg) {
        Logger.error(tag, msg);
        recordLog(context, Log.ERROR, tag, msg);
    }

    /**
     * Captures the timestamp up front so the recorded time is the moment of logging.
     */
    private static void recordLog(final Context context, final int level, final String tag, final String msg) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    sessionTracker.logMessage(context, level, tag, msg, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
    }

    /**
     * The request itself runs synchronously on the caller's thread after init; the result is null
     * when init returns false.
     */
    public static Response httpGet(final Context context, String pathSegments, Map<String, String> queries) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
        return init(context) ? networkClient.get(pathSegments, queries) : null;
    }

    public static Response httpPost(final Context context, String pathSegments, Map<String, String> queries, byte[] data) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
        return init(context) ? networkClient.post(pathSegments, queries, data) : null;
    }

    /**
     * The brand is read synchronously after init, while the session and crash check is queued
     * separately.
     */
    public static String getDeviceBrand(final Context context) {
        final long timestamp = System.currentTimeMillis();
        TaskExecutor.execute(new TaskExecutor.SafeTask() {
            @Override
            public void doWork() {
                if (init(context)) {
                    sessionTracker.checkSession(context, timestamp);
                    crashReporter.sendIfDue(timestamp);
                }
            }
        });
        return init(context) ? DeviceHelper.getInfo(context).getBrand() : null;
    }

    /**
     * Only stores the flag; other code reads it through willCollectException.
     */
    public static void enableCollectException(boolean flag) {
        collectException = flag;
    }

    public static boolean willCollectException() {
        return collectException;
    }

    /**
     * Queued as a plain Runnable rather than a SafeTask, and it does not call init. The resolver
     * is initialized before enabled is set.
     */
    public static void enableHttpDNS(final Context context, final boolean flag) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpDnsResolver.init(context);
                HttpDnsResolver.setEnabled(flag);
            }
        });
    }

    /**
     * Calls the resolver directly without waiting for the task queued by enableHttpDNS, so a
     * lookup made right after enabling can run before that setup.
     */
    public static String[] getAddrByName(String domain) {
        return HttpDnsResolver.resolveDomain(domain);
    }

    public static String[] translateURL(String url) {
        return HttpDnsResolver.resolveUrl(url);
    }

    /**
     * Returns false only for URLs without the scheme prefix, which is compared case-insensitively.
     * Any matching URL counts as handled, even when parsing fails.
     */
    public static boolean onWebView(final Context context, String url) {
        if (url == null || !url.toUpperCase().startsWith("SOGOUPLUS://"))
            return false;
        try {
            String[] s = url.split("\\?", 2);
            String route = s[0];
            String params = s.length > 1? s[1] : null;
            String action = route.split("/", 4)[2];
            // The query must be a URL-encoded JSON object. A URL with no "?" leaves params null,
            // decoding then throws, and the catch reports it.
            Map attribs = JsonUtils.fromJson(URLDecoder.decode(params, "UTF-8"), Map.class);
            // Actions are matched case-insensitively; unknown actions fall through with no effect
            // and still return true.
            switch (action.toUpperCase()) {
                case "V":
                    v(context, (String) attribs.get("tag"), (String) attribs.get("msg"));
                    break;
                case "D":
                    d(context, (String) attribs.get("tag"), (String) attribs.get("msg"));
                    break;
                case "I":
                    i(context, (String) attribs.get("tag"), (String) attribs.get("msg"));
                    break;
                case "W":
                    w(context, (String) attribs.get("tag"), (String) attribs.get("msg"));
                    break;
                case "E":
                    e(context, (String) attribs.get("tag"), (String) attribs.get("msg"));
                    break;
                case "ONEVENT":
                    String eventId = (String) attribs.get("eventId");
                    // The optional "attribs" entry is cast to a string map and used with the
                    // three-argument overload.
                    if (attribs.containsKey("attribs")) {
                        onEvent(context, eventId, (Map<String,String>)attribs.get("attribs"));
                    } else {
                        onEvent(context, eventId);
                    }

            }
        } catch (Exception e) {
            // Parse failures are reported only if the SDK is already initialized, because
            // onException initializes with a null context.
            onException(e);
        }
        return true;
    }


    /**
     * NOT_SET marks a strategy that has not been resolved yet.
     */
    public enum ReportStrategy {

        NOT_SET,
        APP_START,
        REALTIME,
        SET_TIME_INTERVAL;

        /**
         * Matching is exact and case-sensitive; an unknown or null name returns NOT_SET.
         */
        public static ReportStrategy fromName(String name) {
            for (ReportStrategy strategy : values()) {
                if (strategy.name().equals(name)) {
                    return strategy;
                }
            }
            return NOT_SET;
        }
    }
}

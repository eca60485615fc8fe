/*
 * Captures uncaught exceptions, stores them locally and later forwards them in batches to the
 * exception reporter. Construction installs the instance as the default uncaught handler,
 * remembering the previous one, and starts a worker thread. On a crash, reportException builds an
 * ErrorReport from the root cause and saves it to ExceptionStore, then the previous handler runs.
 * sendIfDue posts a task that moves up to five stored reports into ExEventReporter and flushes it.
 * Each time that reporter finishes a run, cacheReadyListener posts the task again, so the store
 * drains batch by batch.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.EventRecord;
import com.evrovan.plus.model.report.ErrorReport;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.TaskExecutor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从uncaughtException截获异常，将收集到的信息存入本地。
 *
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashReporter.class.getCanonicalName();
    private static int MAX_BATCH_SIZE = 5;
    private static int MAX_LOGCAT_LINES = 512;
    private ExceptionStore store;
    private Context context;
    private ExEventReporter reporter;
    private Handler handler = null;
    private static CrashReporter instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Runs on the ExWorker thread. Each loaded report loses appVer and ts: the version moves into
     * the EventRecord, whose time is this send time, not the crash time. When the store returns
     * nothing, no flush happens, the listener is not called again, and the batch loop ends.
     */
    private TaskExecutor.SafeTask sendCachedTask = new TaskExecutor.SafeTask() {
        @Override
        public void doWork() {
            long currentTimeMillis = System.currentTimeMillis();
            List<ErrorReport> exs = store.loadPending(MAX_BATCH_SIZE);

            if (exs.size() > 0) {
                for (int i = 0; i < exs.size(); i++) {
                    ErrorReport errorReport = exs.get(i);
                    String version = errorReport.appVer;
                    errorReport.appVer = null;
                    errorReport.ts = null;
                    reporter.addEvent(new EventRecord(6, currentTimeMillis, version, errorReport));
                }
                reporter.flush();
            }

        }
    };
    /**
     * Called through ExEventReporter.onSendDone when a send run ends with status 0 or 2. It posts the
     * next batch of stored exceptions.
     */
    private ExEventReporter.ReportListener cacheReadyListener = new ExEventReporter.ReportListener() {
        @Override
        public void onReady() {
            handler.post(sendCachedTask);
        }
    };

    private CrashReporter(Context context) {
        this.context = context;
        reporter = ExEventReporter.getInstance(context, cacheReadyListener);
        store = new ExceptionStore(context);
        HandlerThread handlerThread = new HandlerThread("ExWorker");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    
    /**
     * 保证CrashReporter只有一个实例
     */
    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    /**
     * 将异常或者错误标准输出
     * @return 返回异常堆栈Log
     */
    private static String getStackTraceString(Throwable ex, Throwable cause) {
        // A null exception gives no trace. Otherwise the exception's full trace is printed,
        // followed by the given cause's trace when that is a different object.
        if (ex == null) {
            return null;
        }
        String stackTrace = null;
        try {
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter(w);
            ex.printStackTrace(pw);
            if (cause != ex) {
                cause.printStackTrace(pw);
            }
            stackTrace = w.toString();
            pw.close();
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stackTrace;
    }

    /**
     * 获取错误异常的根源
     */
    private static Throwable getRootCause(Throwable ex) {
        // Follows getCause links to the last one; an exception with no cause is its own root.
        Throwable cause = ex;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * 将错误异常信息封装成ErrorReport对象
     */
    public void reportException(Thread thread, Throwable except, Map<Thread, StackTraceElement[]> stackTraces, long timestamp) {
        try {
            Throwable cause = getRootCause(except);
            String stackTrace = getStackTraceString(except, cause);
            // The crash is logged before the collection switch is checked, so it reaches the log
            // even when collection is off.
            Logger.error(TAG, "in uncaughtException, thread name is " + thread.getName() + ", ex is " + stackTrace);

            if (!SogouPlus.willCollectException()) {
                return;
            }
            
            // The id joins the root cause class with its top frame, e.g.
            // "java.lang.NullPointerException: a.B.c(B.java:10)". Repeats of the same crash site
            // therefore share one stored record and only raise its count.
            String describe = String.format("%s: %s", cause.getClass().getName(), getTopFrame(cause));
            ErrorReport ex = new ErrorReport();
            ex.id = describe;
            ex.name = cause.toString();
            ex.thread = String.format("%s#%s", DeviceHelper.getProcessName(android.os.Process.myPid()), thread.getName());
            ex.traces = buildTraces(thread, stackTrace, stackTraces);

            ex.device = collectDeviceInfo();
            ex.logcat = readLogcat();
            ex.ts = timestamp;

            ex.appVer = DeviceHelper.getInfo(context).getAppVer();
            // 将异常存入本地
            store.save(ex);
        } catch (Exception e) {
            // A failure while building or saving the report is only logged, so uncaughtException
            // still goes on to the previous handler.
            Logger.error(TAG, "in uncaughtException, thread name is " + Thread.currentThread().getName() + ", ex is " + getStackTraceString(e, getRootCause(e)));
        }

    }

    /**
     * 将缓存的错误信息进行应用出错的上报, 在子线程中执行
     */
    public void sendIfDue(long currentTime) {
        // Reports move on only while collection is enabled and the exception reporter finds its
        // interval passed on Wi-Fi.
        if (SogouPlus.willCollectException() && reporter.shouldReport(currentTime)) {
            handler.post(sendCachedTask);
        }
    }

    /**
     * 获取网络类型、系统版本、SDK版本、内存和存储等信息
     */
    private Map<String, ?> collectDeviceInfo() {
        // Each DeviceHelper value goes under its own key. From the RAM and storage arrays, only
        // the entries at indices 1 and 3 are used, and each is added only when non-null.
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("network", DeviceHelper.getNetworkType(context));
        device.put("osVer", DeviceHelper.getInfo(context).getOsVer());
        device.put("api", DeviceHelper.getInfo(context).getApi());
        device.put("kernel", DeviceHelper.getInfo(context).getKernel());
        device.put("lang", DeviceHelper.getInfo(context).getLang());
        device.put("country", DeviceHelper.getInfo(context).getCountry());
        device.put("sdk", DeviceHelper.getInfo(context).getSdk());

        Long[] ram = DeviceHelper.getRAMSizes();
        if (ram[1] != null) {
            device.put("ram", ram[1]);
        }

        Long[] rom = DeviceHelper.getStorageSizes();
        if (rom[1] != null) {
            device.put("rom", rom[1]);
        }
        if (rom[3] != null) {
            device.put("sdcard", rom[3]);
        }

        return device;
    }

    /**
     * 构建一个Map，以线程名对应异常堆栈
     */
    private Map<String, ?> buildTraces(Thread currentThread, String exceptionStr, Map<Thread, StackTraceElement[]> threadMap) {
        Map<String, String> traces = new HashMap<String, String>();
        // The map holds one entry, keyed by the crashing thread's name, with the already formatted
        // trace string.
        traces.put(currentThread.getName(), exceptionStr);
        return traces;
    }

    /**
     * 返回异常栈轨迹最顶层的一帧
     */
    private String getTopFrame(Throwable cause) {
        StackTraceElement[] frames = cause.getStackTrace();
        // A cause with an empty stack trace gives an empty string, so the id still carries the
        // class name.
        return frames.length > 0 ? frames[0].toString() : "";
    }

    private String readLogcat() {
        // 暂不收集logcat信息
        return null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable except) {
        // The timestamp is taken at crash time and becomes the report's ts, which ExceptionStore
        // uses for the hourly count and the file name.
        reportException(thread, except, Thread.getAllStackTraces(), System.currentTimeMillis());

        // The previous handler runs only after the report is stored. The second check skips it
        // when it has since become the current default handler.
        if (defaultHandler != null && defaultHandler != Thread.getDefaultUncaughtExceptionHandler()) {
            defaultHandler.uncaughtException(thread, except);
        }
    }

}

/*
 * Runs all submitted tasks in order on one static single-thread executor. Its only thread is a
 * daemon named SogouPlusWorker. execute queues a task and returns without waiting for it.
 */
package com.evrovan.plus.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * SogouPlus的后台任务都在同一个线程中按提交顺序执行
 */
public class TaskExecutor {
    private static final String TAG = TaskExecutor.class.getCanonicalName();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SogouPlusWorker");
            // As a daemon, the worker does not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskExecutor() {
    }

    public static void execute(Runnable task) {
        // The queue is unbounded, so this returns immediately however many tasks are waiting.
        executor.execute(task);
    }

    /**
     * run() calls doWork() and logs anything it throws, so one failing task never stops the
     * thread that runs it.
     */
    public static abstract class SafeTask implements Runnable {
        @Override
        public final void run() {
            try {
                doWork();
            } catch (Throwable t) {
                Logger.logError(TAG, "task failed", t);
            }
        }

        public abstract void doWork();
    }
}

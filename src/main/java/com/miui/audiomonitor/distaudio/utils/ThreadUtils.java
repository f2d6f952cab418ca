/*
 * Runs tasks on one shared cached thread pool, logging and swallowing any Exception they throw.
 */
package com.miui.audiomonitor.distaudio.utils;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    private static Executor mExecutor = Executors.newCachedThreadPool();

    public interface ThrowableRunnable {

        void run() throws Exception;
    }

    /**
     * Returns at once; tasks may run concurrently, in no set order, and Errors are not caught.
     */
    public static void post(ThrowableRunnable task) {
        mExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        });
    }

}

/*
 * Gives static access to two shared threads: the main thread, through one Handler for posting
 * Runnables now or after a delay, and one background-priority HandlerThread whose Looper callers
 * can build their own Handlers on. Each lives in a nested holder class, so it is created when that
 * holder is first used.
 */
package com.miui.audiomonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * Provides two pre-defined threads:
 * 1. UI Handler
 *      postOnUiThread and postDelayedOnUiThread
 * 2. WORK thread looper
 *      getWorkThreadLooper
 */
public class ThreadUtil {
    private ThreadUtil() {
    }

    public static void postOnUiThread(Runnable r) {
        getUiThreadHandler().post(r);
    }

    public static void postDelayedOnUiThread(Runnable r, long delayMillis) {
        getUiThreadHandler().postDelayed(r, delayMillis);
    }

    public static Handler getUiThreadHandler() {
        return HandlerHolder.INSTANCE;
    }

    private static class HandlerHolder {
        public static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }

    public static Looper getWorkThreadLooper() {
        return WorkThread.getInstance().getLooper();
    }

    private static class WorkThread extends HandlerThread {
        private static WorkThread INSTANCE = new WorkThread();

        private WorkThread() {
            super("WorkThread", Process.THREAD_PRIORITY_BACKGROUND);
            // Starting the thread here means it is running before any caller gets the instance,
            // and HandlerThread.getLooper waits until the thread has prepared its Looper.
            start();
        }

        public static WorkThread getInstance() {
            return INSTANCE;
        }
    }

}

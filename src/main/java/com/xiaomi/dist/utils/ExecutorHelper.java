/*
 * Provides the task interfaces of the dist library and a shared executor backed by Schedulers.io.
 */
package com.xiaomi.dist.utils;

import java.util.concurrent.Executor;

/**
 * Task shapes and the shared background executor of the dist library.
 */
public final class ExecutorHelper {
    private ExecutorHelper() {
    }

    public interface TaskHolder<T> {
        void onRun(T t) throws Exception;
    }

    public interface TaskHolderEx<T> {
        void onRun(T t) throws Exception;
    }

    public interface ExceptionHandler {
        void handleException(Throwable e);
    }

    /**
     * Fire-and-forget: nothing is returned, so a task's failure reaches no caller.
     */
    public static void post(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    public static Executor getExecutor() {
        return Schedulers.io();
    }
}

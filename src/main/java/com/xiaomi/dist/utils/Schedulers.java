/*
 * Supplies two shared thread pools (io and computation), a builder for fixed-size pools, an
 * adapter that turns a Handler into an Executor, and Looper-backed worker threads. Each shared
 * pool is built on the first call to io() or computation() through a SingleInstanceProvider, and
 * that same pool is returned afterwards. Pool threads come from createThreadFactory as InnerThread
 * instances, which are named "dist-<tag>-<n>" and set their Android priority when they start. When
 * the computation pool cannot take a task, ExtraDiscardOldestPolicy drops the oldest queued task
 * and resubmits the new one.
 */
package com.xiaomi.dist.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * 主要为项目提供一个通用的线程池 & 提供基础的线程 & 创建通用线程池的工具
 */
public final class Schedulers {
    // io type
    private static final long KEEP_ALIVE_TIME = 3L;
    /**
     * Floor for the computation pool's core size, so devices with few cores still get at least 5
     * core threads.
     */
    private static final int MIN_COMP_POOL_SIZE = 5;
    /**
     * A SynchronousQueue holds no tasks, so each submission is handed to an idle thread or starts
     * a new one, up to Integer.MAX_VALUE threads; 3 core threads are kept only while tasks keep
     * arriving.
     */
    private static final ISchedulerProvider<Executor> sIOProvider = new SingleInstanceProvider<>(() -> {
        ThreadPoolExecutor io = new ThreadPoolExecutor(
                3,
                Integer.MAX_VALUE,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                createThreadFactory("io", Process.THREAD_PRIORITY_BACKGROUND));
        // With core time-out allowed and a 3 second keep-alive, even the 3 core threads exit after
        // 3 idle seconds; any exception from the call is swallowed and the pool is still returned.
        try {
            io.allowCoreThreadTimeOut(true);
        } catch (Throwable ignore) {
        }
        return io;
    });
    private static final String TAG = "Schedulers";
    private static final ISchedulerProvider<Executor> sComputationExecutor;

    static {
        // compute type
        final int poolSize = Math.max(Runtime.getRuntime().availableProcessors() + 1, MIN_COMP_POOL_SIZE);
        // Sizing example: with 4 processors, max(4 + 1, 5) gives 5 core and 10 maximum threads;
        // with 8 processors, 9 core and 18 maximum. Threads beyond the core count start only once
        // the 128-slot fair queue is full, and when both the queue and the maximum are full,
        // ExtraDiscardOldestPolicy runs.
        sComputationExecutor = new SingleInstanceProvider<>(() -> {
            final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                    poolSize,
                    poolSize << 1,
                    KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(128, true),
                    createThreadFactory("compute", -1),
                    new ExtraDiscardOldestPolicy());
            try {
                poolExecutor.allowCoreThreadTimeOut(true);
            } catch (Throwable ignore) {
            }
            return poolExecutor;
        });
    }

    private Schedulers() {
    }

    /**
     * Each factory keeps its own counter, so numbering starts at 1 per pool: the first io thread
     * is "dist-io-1", and newExecutor("db", ...) names its first thread "dist-pool-db-1".
     */
    private static ThreadFactory createThreadFactory(final String tag, final int priority) {
        return new ThreadFactory() {
            private final AtomicInteger mThreadId = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // The priority is not applied here; InnerThread.run applies it on the new thread
                // itself.
                final InnerThread t = new InnerThread(r, priority);
                t.setName(String.format("dist-%s-%s", tag, mThreadId.incrementAndGet()));
                return t;
            }
        };
    }

    /**
     * Returns the same pool on every call, creating it on the first one.
     */
    public static Executor io() {
        return sIOProvider.provide();
    }

    /**
     * Returns the same pool on every call, creating it on the first one.
     */
    public static Executor computation() {
        return sComputationExecutor.provide();
    }

    /**
     * 新建一个线程池执行器
     *
     * @param tag      TAG
     * @param poolSize corePoolSize
     * @param policy   超出时的拒绝行为
     * @param queue    阻塞队列, 可null
     * @return 新建的线程池执行器
     */
    public static ExecutorService newExecutor(String tag,
                                              int poolSize,
                                              RejectedExecutionHandler policy,
                                              BlockingQueue<Runnable> queue) {
        Objects.requireNonNull(tag);
        // Core and maximum sizes are equal and core time-out is not enabled, so the pool stays at
        // poolSize threads once they have started; a poolSize below 1 makes the ThreadPoolExecutor
        // constructor throw IllegalArgumentException.
        final BlockingQueue<Runnable> q = queue != null ? queue : new ArrayBlockingQueue<>(128, true);
        final RejectedExecutionHandler p = Objects.requireNonNull(policy);
        return new ThreadPoolExecutor(poolSize, poolSize,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                q,
                createThreadFactory("pool-" + tag, Process.THREAD_PRIORITY_DEFAULT),
                p);
    }

    /**
     * Handler -> Executor
     *
     * @param handler Handler
     * @return Executor
     */
    public static Executor asExecutor(final Handler handler) {
        Objects.requireNonNull(handler);
        // Null commands are dropped without error; the result of post is ignored, so a task sent
        // to a handler whose Looper has quit is lost.
        return command -> {
            if (command != null) {
                handler.post(command);
            }
        };
    }

    public static MasterThread newMasterThread(String name) {
        return newMasterThread(name, null);
    }

    /**
     * 创建一个Looper线程
     *
     * @param name     线程名称
     * @param callback 消息处理回调
     * @return 线程对象
     */
    public static MasterThread newMasterThread(String name, Handler.Callback callback) {
        // The name must be non-null; the callback may be null, and posted Runnables still run.
        return new InnerMasterThread(Objects.requireNonNull(name), callback);
    }

    interface ISchedulerProvider<T> {
        /**
         * T 实例
         *
         * @return 实例
         */
        T provide();
    }

    /**
     * Worker Thread
     */
    public interface MasterThread extends Closeable {
        /**
         * Handler of this Thread
         *
         * @return Handler
         */
        Handler asHandler();

        /**
         * Executor of this Thread
         *
         * @return Executor
         */
        Executor asExecutor();

        /**
         * 关闭线程
         */
        @Override
        void close();
    }

    /**
     * 懒加载的单实例提供者
     *
     * @param <T> 实例类型
     */
    private static class SingleInstanceProvider<T> implements ISchedulerProvider<T> {
        /**
         * Volatile so that the unlocked fast-path read in provide sees a fully built instance.
         */
        private volatile T inst;
        private final Supplier<T> mSupplier;

        SingleInstanceProvider(Supplier<T> supplier) {
            mSupplier = supplier;
        }

        @Override
        public T provide() {
            // Double-checked locking: the supplier runs at most once while it returns non-null; a
            // null result leaves inst empty, so the next call runs the supplier again.
            if (inst != null) {
                return inst;
            } else {
                synchronized (this) {
                    if (inst == null) {
                        inst = mSupplier.get();
                    }
                }
                return inst;
            }
        }
    }

    private static class InnerThread extends Thread {
        private final int mPriority;

        InnerThread(Runnable target, int priority) {
            super(target);
            mPriority = priority;
        }

        @Override
        public final void run() {
            // Process.setThreadPriority with one argument affects the calling thread, so it must
            // run here, on the new thread, before the target runs; run is final so subclasses
            // cannot skip it.
            Process.setThreadPriority(mPriority);
            super.run();
        }
    }

    static class InnerMasterThread implements MasterThread {
        private final String mName;
        private final HandlerThread mHandlerThread;
        private final Handler mHandler;
        private final Executor mExecutor;

        InnerMasterThread(String name, Handler.Callback callback) {
            // The hash code in the name keeps two master threads created with the same name
            // distinguishable.
            mName = "t-" + hashCode() + "-" + name;
            mHandlerThread = new HandlerThread(mName, Process.THREAD_PRIORITY_DEFAULT);
            // The thread must be started before getLooper, which waits until the thread has
            // prepared its Looper.
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper(), callback);
            mExecutor = r -> {
                // Tasks sent after the HandlerThread has ended are logged and dropped; posts made
                // directly through asHandler() skip this check.
                if (!mHandlerThread.isAlive()) {
                    Log.e(TAG, new Throwable(), "already closed! thread : %s", mName);
                    return;
                }
                Log.v(TAG, "post task in %s", mName);
                mHandler.post(r);
            };
        }

        @Override
        public Handler asHandler() {
            return mHandler;
        }

        @Override
        public Executor asExecutor() {
            return mExecutor;
        }

        @Override
        public void close() {
            // Pending runnables and messages of this handler are cleared, then the Looper is told
            // to quit; a task already running is allowed to finish.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
    }

    /**
     * copy of {@link java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy} 加了个日志
     */
    private static class ExtraDiscardOldestPolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Once the executor is shut down, the rejected task is dropped silently.
            if (!executor.isShutdown()) {
                try {
                    // Taking the head of the queue throws away the oldest waiting task to free a
                    // slot for the rejected one.
                    Runnable oldestTask = executor.getQueue().poll();
                    if (oldestTask instanceof RejectedExecutionHandler) {
                        ((RejectedExecutionHandler) oldestTask).rejectedExecution(r, executor);
                    } else {
                        Log.w(TAG, String.format("task %s reject from %s", r, executor));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "rejectedExecution oldest task fail", e);
                } finally {
                    // Runs whether or not the poll succeeded, resubmitting the rejected task into
                    // the slot that was just freed.
                    executor.execute(r);
                }
            }
        }
    }
}

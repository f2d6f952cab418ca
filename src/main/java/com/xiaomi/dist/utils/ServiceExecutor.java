/*
 * Runs tasks against a bound Android service, binding on demand: each task checks for a live
 * binder, binds if needed, waits up to 4 seconds for the connection, then gets the interface from
 * mAsInterface. mService and the binding flag are guarded by BindState's lock, and setService
 * signals threads waiting in binderService. A death or disconnect clears the service and tells the
 * caller's DeathRecipient, and the next task binds again. After release, pending and later tasks
 * do nothing.
 */
package com.xiaomi.dist.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * service 封装
 */
public final class ServiceExecutor<T extends IInterface> {

    // 绑定服务的等待超时时间（秒）
    private static final long SERVICE_BIND_TIME_OUT = 4L;
    /**
     * bindService is given this connection together with ExecutorHelper.getExecutor(), so these
     * callbacks run on that executor. A connect stores the binder and wakes waiters, and a
     * disconnect is treated like a binder death.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // succeeded
            Log.d(mTag, "onServiceConnected()");
            setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(mTag, "onServiceDisconnected()");
            binderDied();
        }
    };
    /**
     * Linked to each connected binder; mRecipient is the caller's recipient and is told only when
     * a stored service is lost.
     */
    private final IBinder.DeathRecipient mDeath = this::binderDied;
    private final Context mContext;
    private final Intent mIntent;
    private final IBinder.DeathRecipient mRecipient;
    private final String mTag;
    private final AsInterface<T> mAsInterface;
    private final BindState mBindState;
    private boolean isReleased;
    /**
     * Set after the first bindService and never cleared, so release unbinds even if the service
     * disconnected or never connected.
     */
    private boolean isBound;
    private T mService;

    public ServiceExecutor(Context context,
                           Intent intent,
                           String tag,
                           AsInterface<T> asInterface,
                           IBinder.DeathRecipient recipient) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(asInterface);
        Objects.requireNonNull(recipient);
        // The application context is kept, so bind and unbind go through the same long-lived
        // context whatever context was passed in.
        mContext = context.getApplicationContext();
        mIntent = intent;
        mTag = tag;
        mAsInterface = asInterface;
        mRecipient = recipient;
        mBindState = new BindState();
    }

    /**
     * Do task
     *
     * @param runnable 要执行的任务
     */
    public void execute(ExecutorHelper.TaskHolder<T> runnable) {
        // The default handler logs the error and treats it as a binder death, dropping the service
        // so that the next task binds again.
        execute(runnable, this::handleException, null);
    }

    /**
     * Do task
     *
     * @param runnable 要执行的任务
     * @param handler  任务抛出异常时的处理
     */
    public void execute(ExecutorHelper.TaskHolder<T> runnable, ExecutorHelper.ExceptionHandler handler) {
        execute(runnable, handler, null);
    }

    /**
     * Do task
     *
     * @param runnable 要执行的任务
     * @param executor 执行的Executor,若为null，则通过{@link ExecutorHelper#post} 执行
     */
    public void execute(ExecutorHelper.TaskHolder<T> runnable, Executor executor) {
        execute(runnable, this::handleException, executor);
    }

    public void execute(ExecutorHelper.TaskHolder<T> runnable,
                        ExecutorHelper.ExceptionHandler handler,
                        Executor executor) {
        Objects.requireNonNull(runnable);
        Objects.requireNonNull(handler);

        // Checked both here and when the task runs, because release may happen after the task is
        // submitted.
        if (isReleased) {
            return;
        }

        Runnable r = () -> {
            if (isReleased) {
                return;
            }
            T t = getService();
            try {
                // pingBinder returns false once the remote process is gone; binding then blocks
                // this worker thread for up to 4 seconds.
                if (t == null || !t.asBinder().pingBinder()) {
                    binderService();
                    t = getService();
                }
                // Still null after binding means the bind timed out or failed; this is reported to
                // the handler, not thrown.
                if (t == null) {
                    handler.handleException(new IllegalStateException("service is null,bind failed"));
                } else {
                    runnable.onRun(t);
                }
            } catch (Exception e) {
                handler.handleException(e);
            }
        };

        if (executor != null) {
            executor.execute(r);
        } else {
            ExecutorHelper.post(r);
        }
    }

    /**
     * Only the thread that finds mIsBinding false calls bindService; other threads see the flag
     * and just wait on the same condition.
     */
    private void binderService() throws InterruptedException {
        if (isReleased) {
            return;
        }

        Log.d(mTag, "binderService()");
        mBindState.mLock.lock();
        try {
            final T t = mService;
            if (t != null && t.asBinder().pingBinder()) {
                Log.d(mTag, "already bind");
                return;
            } else if (!mBindState.mIsBinding) {
                mBindState.mIsBinding = true;
                mContext.bindService(mIntent, Context.BIND_AUTO_CREATE, ExecutorHelper.getExecutor(), mServiceConnection);
                isBound = true;
            }
            // await releases the lock while waiting and returns false after 4 seconds without a
            // signal; the result is only logged, and the caller reads mService again.
            final boolean timeOut = !mBindState.mCondition.await(SERVICE_BIND_TIME_OUT, TimeUnit.SECONDS);
            Log.d(mTag, "bind service timeout:%s", timeOut);
        } finally {
            // Cleared in finally, so a later call after a timeout or interruption will call
            // bindService again.
            mBindState.mIsBinding = false;
            mBindState.mLock.unlock();
        }
    }

    /**
     * {@link IBinder.DeathRecipient#binderDied()}
     */
    private void binderDied() {
        Log.i(mTag, "binderDied()");
        T t = null;
        mBindState.mLock.lock();
        try {
            // Both the binder death and onServiceDisconnected can reach this method; only the
            // first finds a service, so the caller's recipient is told once per lost service.
            t = mService;
            if (t != null) {
                try {
                    t.asBinder().unlinkToDeath(mDeath, 0);
                    // The lock is reentrant, so setService can take it again here; it also wakes
                    // any threads waiting in binderService.
                    setService(null);
                } catch (Exception e) {
                    Log.e(mTag, "binderDied-exception", e);
                }
            }
        } finally {
            mBindState.mLock.unlock();
        }

        if (t != null) {
            // Called outside the lock, so the caller's code cannot hold up threads that are
            // binding.
            mRecipient.binderDied();
        }
    }

    private void handleException(Throwable e) {
        Log.e(mTag, e.getMessage(), e);
        binderDied();
    }

    private void setService(IBinder binder) {
        mBindState.mLock.lock();
        try {
            if (binder != null) {
                // linkToDeath throws if the binder is already dead; the exception goes to
                // handleException, which leaves mService null.
                binder.linkToDeath(mDeath, 0);
                mService = mAsInterface.asInterface(binder);
            } else {
                mService = null;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            // Signalled in finally, so waiters wake up on failure as well as success.
            mBindState.mCondition.signalAll();
            mBindState.mLock.unlock();
        }
    }

    /**
     * Repeated calls do nothing. Unbinding happens whenever bindService was called, connected or
     * not: the connection stays registered after a disconnect, a death or a bind timeout.
     */
    public void release() {
        mBindState.mLock.lock();
        try {
            if (isReleased) {
                return;
            }
            isReleased = true;

            final T t = mService;

            if (t != null) {
                t.asBinder().unlinkToDeath(mDeath, 0);
            }
            if (isBound) {
                mContext.unbindService(mServiceConnection);
            }
            mService = null;
        } finally {
            mBindState.mLock.unlock();
        }
    }

    /**
     * Reads under the lock so it sees the value written by the binder callbacks.
     */
    private T getService() {
        mBindState.mLock.lock();
        try {
            return mService;
        } finally {
            mBindState.mLock.unlock();
        }
    }

    @FunctionalInterface
    public interface AsInterface<T> {
        T asInterface(IBinder binder);
    }

    /**
     * The lock guards mService and mIsBinding; the condition lets binderService wait for
     * setService.
     */
    private static class BindState {
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCondition;
        private boolean mIsBinding;

        BindState() {
            this.mCondition = mLock.newCondition();
            this.mIsBinding = false;
        }
    }
}

package com.miui.audiomonitor;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Runs work off the main thread while allowing only one task per tag at a time. A task started
 * while another with the same tag is running waits in a FIFO queue and starts when that one
 * finishes. The static maps have no locks, so run(), destroyTask() and dump() are expected on the
 * main thread, where finish() and the timeout handler also run.
 */
public abstract class SimpleTask<Result> {
    private static final String TAG = "SimpleTask";

    public static final String TASK_GET_VIDEO_CRBT_OPERATOR = "task_get_video_crbt_operator";
    public static final String TASK_HANDLE_DISCONNECT_CALL = "task_handle_disconnected_call";
    public static final String TASK_LOAD_IMAGE = "task_load_image";
    public static final String TASK_QUERY_IS_SERVICE_NUMBER = "task_query_is_service_number";
    public static final String TASK_QUERY_PACKAGE_IS_AVAILABLE = "task_query_package_is_available";
    public static final String TASK_QUERY_RECORDABLE = "task_query_recordable";
    public static final String TASK_QUERY_YELLOW_PAGE = "task_query_yellow_page";
    public static final String TASK_QUERY_YELLOW_PAGE_AVATAR = "task_query_yellow_page_avatar";
    public static final String TASK_UPDATE_INCALL_WALLPAPER = "task_update_incall_wallpaper";
    public static final String TASK_UPDATE_RECORD_NOTIFICATION = "task_update_record_notification";
    public static final String TASK_INIT_FROM_TELECOM_CALL = "task_init_from_telecom_call";
    public static final String TASK_NOTIFY_RECORD = "task_notify_record";

    private static final int MESSAGE_TIME_OUT = 0x1;

    /**
     * At most one entry per tag. The entry is removed when its task finishes or is cancelled.
     */
    private static HashMap<String, SimpleTask> mRunningTasks = new HashMap<String, SimpleTask>();
    /**
     * Tasks waiting for their tag, in arrival order. An empty queue is removed from the map by
     * scheduleNext().
     */
    private static HashMap<String, ArrayDeque<SimpleTask>> mPendingTasks =
            new HashMap<String, ArrayDeque<SimpleTask>>();

    private static InternalHandler sHandler;

    private volatile Status mStatus = Status.NEW;

    private boolean isNeedPost = false;

    private String mTag  = null;
    private long mStartTime = 0;

    /**
     * Created lazily under the class lock. It is bound to the main looper, so timeOut() always
     * runs on the main thread.
     */
    private static Handler getHandler() {
        synchronized (SimpleTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler();
            }
            return sHandler;
        }
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final String getTag() {
        return mTag;
    }

    public final long getStartTime() {
        return mStartTime;
    }

    /**
     * A tag is required: run() rejects a null or empty one.
     */
    public SimpleTask<Result> withTag(String tag) {
        mTag = tag;
        return this;
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    protected abstract Result doInBackground();

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     *
     * <p>When the task times out and posting was requested, this method is
     * invoked with the default result instead.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * onPostExecute() is called before finish(), so the next queued task with this tag starts only
     * after the callback returns. A cancelled task gets onCancelled() instead, which still frees
     * the tag.
     */
    private AsyncTask<Void, Void, Result> mAsyncTask =
            new AsyncTask<Void, Void, Result> () {
        @Override
        protected void onPreExecute() {
            SimpleTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Void... params) {
            return SimpleTask.this.doInBackground();
        }

        @Override
        protected void onPostExecute(Result result) {
            SimpleTask.this.onPostExecute(result);
            finish();
        }

        @Override
        protected void onCancelled(Result result) {
            finish();
        }
    };

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally. If you are calling {@link #cancel(boolean)} on the task,
     * the value returned by this method should be checked periodically from
     * {@link #doInBackground} to end the task as soon as possible.
     *
     * @return <tt>true</tt> if task was cancelled before it completed
     *
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mAsyncTask.isCancelled();
    }


    /**
     * Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are
     *                              allowed to complete.
     *
     * @return <tt>false</tt> if the task could not be cancelled,
     *         typically because it has already completed normally;
     *         <tt>true</tt> otherwise
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mAsyncTask.cancel(mayInterruptIfRunning);
    }

    /**
     * A free tag makes this task the running one. Otherwise it is queued and re-entered here from
     * scheduleNext() once the tag is released.
     */
    private void execute() {
        if (mRunningTasks.get(mTag) == null) {
            insertTask(mTag, this);
            mStatus = Status.RUNNING;
            mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            insertPendingTask(mTag, this);
            mStatus = Status.PENDING;
        }
    }

    /**
     * A task runs at most once. Any status other than NEW throws, including a task still queued.
     */
    public void run() {
        if (TextUtils.isEmpty(mTag)) {
            throw new IllegalArgumentException("A tag must be provided for not conflicting with other tasks!");
        }
        if (mStatus != Status.NEW) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case PENDING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already in pending.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        mStartTime = System.currentTimeMillis();
        Log.i(TAG, "Start: " + mTag + " " + mStartTime);
        execute();
    }

    /**
     * The timeout is armed before run(), so time spent queued behind the same tag counts toward
     * it. For example, timeOut 3000 with a 2000 ms wait in the queue leaves 1000 ms for the work.
     */
    public void run(long timeOut, boolean isNeedPost, Result defaultResult) {
        this.isNeedPost = isNeedPost;

        Message message = getHandler().obtainMessage(MESSAGE_TIME_OUT,
                    new SimpleTaskResult(this, defaultResult));
        getHandler().sendMessageDelayed(message, timeOut);
        run();
    }

    /**
     * Releasing the tag starts the next queued task before this one is marked FINISHED.
     */
    private void finish() {
        removeTask(mTag);
        Log.i(TAG, "Finish: " + mTag + " " + mStartTime
                + " used time:" + (System.currentTimeMillis() - mStartTime));
        mStatus = Status.FINISHED;
    }

    /**
     * Does nothing if the task already finished or was cancelled, so a late timeout message is
     * harmless.
     */
    private void timeOut(Result defaultValue) {
        if (isCancelled() || mStatus == Status.FINISHED) return;

        // Once cancelled, the real result is never delivered: AsyncTask routes it to
        // onCancelled(), which only frees the tag. The default result below is therefore the only
        // one posted.
        cancel(true);
        if (isNeedPost) {
            onPostExecute(defaultValue);
        }

        Log.i(TAG, "TimeOut: " + mTag + " " + mStartTime
                            + " used time:" + (System.currentTimeMillis() - mStartTime));
        // A task timing out while still queued is marked FINISHED here, so scheduleNext() skips
        // it.
        mStatus = Status.FINISHED;
    }

    /**
     * Cancels the running task, which frees the tag when onCancelled() runs. Queued tasks for the
     * tag are dropped, keep status PENDING and never run.
     */
    public static void destroyTask(String tag) {
        if (mRunningTasks.containsKey(tag)) {
            mRunningTasks.get(tag).cancel(true);
        }

        if (mPendingTasks.containsKey(tag)) {
            mPendingTasks.remove(tag);
        }
    }

    private static void insertTask(String tag, SimpleTask task) {
        mRunningTasks.put(tag, task);
    }

    /**
     * Always tries the queue, even if the tag was not registered as running.
     */
    private static void removeTask(String tag) {
        if (mRunningTasks.containsKey(tag)) {
            mRunningTasks.remove(tag);
        }

        scheduleNext(tag);
    }

    private static void insertPendingTask(String tag, SimpleTask task) {
        ArrayDeque<SimpleTask> tasks = mPendingTasks.get(tag);
        if (tasks != null) {
            tasks.offer(task);
        } else {
            tasks = new ArrayDeque<SimpleTask>();
            tasks.offer(task);
            mPendingTasks.put(tag, tasks);
        }
    }

    /**
     * Starts the oldest queued task that is still PENDING. Entries that timed out are skipped by
     * recursing, one level per skipped entry.
     */
    private static void scheduleNext(String tag) {
        ArrayDeque<SimpleTask> tasks = mPendingTasks.get(tag);
        if (tasks != null) {
            if (tasks.size() > 0) {
                SimpleTask task = tasks.poll();
                if (task != null && task.getStatus() == SimpleTask.Status.PENDING) {
                    task.execute();
                } else {
                    scheduleNext(tag);
                }
            } else {
                mPendingTasks.remove(tag);
            }
        }
    }

    private static class SimpleTaskResult<Data> {
        final SimpleTask mTask;
        final Data mData;

        SimpleTaskResult(SimpleTask task, Data data) {
            mTask = task;
            mData = data;
        }
    }

    private static class InternalHandler extends Handler {
        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            SimpleTaskResult<?> result = (SimpleTaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_TIME_OUT:
                    result.mTask.timeOut(result.mData);
                    break;
            }
        }
    }

    /**
     * Indicates the current status of the task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        NEW,
        /**
         * Indicates that the task is pending.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished, was cancelled or timed out.
         */
        FINISHED,
    }

    /**
     * Running tasks are listed first, then queued ones grouped by tag.
     */
    public static void dump(PrintWriter pw) {
        pw.println("------- Dump SimpleTask -------");

        for (SimpleTask task :mRunningTasks.values()) {
            pw.println("SimpleTask:" + task.getStatus() + " Tag: " + task.getTag()
                    + " " + task.getStartTime());
        }

        for (ArrayDeque<SimpleTask> tasks : mPendingTasks.values()) {
            for (SimpleTask task : tasks) {
                pw.println("SimpleTask:" + task.getStatus() + " Tag: " + task.getTag()
                        + " " + task.getStartTime());
            }
        }

        pw.println("------- Dump SimpleTask -------");
    }
}

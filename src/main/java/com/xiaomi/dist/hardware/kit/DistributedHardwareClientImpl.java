/*
 * Turns a remote hardware service, reached through a ServiceExecutor, into a client for one
 * hardware type, running every request on its own master thread after lazily initializing the
 * remote side. Each request goes through execute, then runWhenReady, which waits briefly while
 * another init is running and then calls init2; the task runs only when init reports success, and
 * any failure goes to the caller's exception handler. The shared ClientState moves between NEW,
 * INITIALIZING, INIT_COMPLETED and RELEASE, and setState's notifyAll wakes threads waiting on that
 * object. Remote callbacks come in through the listener stubs, which forward them to the caller's
 * listeners, and a dead binder schedules a delayed re-init.
 */
package com.xiaomi.dist.hardware.kit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xiaomi.dist.hardware.IDistributeHardwareService;
import com.xiaomi.dist.hardware.IHardwareAddRemoveListener;
import com.xiaomi.dist.hardware.IHardwareAssociationListener;
import com.xiaomi.dist.hardware.IHardwareStateChangeListener;
import com.xiaomi.dist.hardware.data.AssociationInfo;
import com.xiaomi.dist.hardware.data.DHType;
import com.xiaomi.dist.hardware.data.HardwareInfo;
import com.xiaomi.dist.hardware.data.MediumFilterPolicy;
import com.xiaomi.dist.utils.ExecutorHelper;
import com.xiaomi.dist.utils.Log;
import com.xiaomi.dist.utils.Schedulers;
import com.xiaomi.dist.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

final class DistributedHardwareClientImpl implements DistributedHardwareClient, IBinder.DeathRecipient {
    /**
     * 保持跟AIDL一致的版本
     */
    private static final int V2_VERSION_CODE = 3000011;
    private static final String TAG = "DistributedHardwareClient";
    /**
     * 业务类型
     */
    public final DHType dhType;

    /**
     * The one stub handed to the service in doInit; its listener list also gates release, which
     * returns false while the list is not empty.
     */
    public final HardwareStateChangeListenerImpl stateListener;

    /**
     * 各种状态
     */
    public final ClientState state = new ClientState();

    /**
     * 外部需要执行的还有一些与AIDL的交互，均放到Master线程中
     */
    public final Schedulers.MasterThread clientThread;

    /**
     * 初始化线程
     */
    public final Schedulers.MasterThread initThread;

    public final Context context;

    /**
     * Used only by the V2 calls, initV2 and getRemoteHardwaresV2; the V1 protocol ignores it.
     */
    public final MediumFilterPolicy mediumFilterPolicy;

    /**
     * Supplies the bound service to each task; every remote call here goes through it, with
     * clientThread or initThread as the executor.
     */
    public final ServiceExecutor<IDistributeHardwareService> serviceExecutor;

    /**
     * Holds an index into stateNames: 0 NEW, 1 INITIALIZING, 2 INIT_COMPLETED, 3 RELEASE;
     * runWhenReady and releaseService wait on this same object for changes.
     */
    public static final class ClientState {
        public final String[] stateNames = new String[]{"NEW", "INITIALIZING", "INIT_COMPLETED", "RELEASE"};
        public final AtomicInteger state = new AtomicInteger(0);

        public final boolean isState(int testState) {
            return state.get() == testState;
        }

        @Override
        public final String toString() {
            return "state:" + stateNames[state.get()];
        }

        public ClientState() {
            //初始状态
        }

        /**
         * Makes a snapshot, as release does before it overwrites the live state with RELEASE; this
         * constructor neither logs nor notifies.
         */
        public ClientState(int currentState) {
            state.getAndSet(currentState);
        }

        /**
         * Synchronized because notifyAll needs this object's monitor; for example setState(4)
         * throws, and setState(2) logs "INITIALIZING -> INIT_COMPLETED" when the old value was 1
         * and wakes every waiter.
         */
        public final synchronized void setState(int state) {
            if (state < 0 || state > 3) {
                throw new IllegalStateException("illegal state," + state);
            }
            int before = this.state.get();
            this.state.getAndSet(state);
            Log.d(TAG, "state changed," + stateNames[before] + " -> " + stateNames[state]);
            notifyAll();
        }
    }

    /**
     * For example 3000011 or higher selects the V2 calls and 3000010 selects V1; the 0 that
     * getHardwareServiceVersion returns on failure also means V1.
     */
    public static boolean isV2Version(int hardwareServiceVersionCode) {
        return hardwareServiceVersionCode >= V2_VERSION_CODE;
    }

    /**
     * 从milinkService的manifest里获取服务版本号
     * @return 版本号
     */
    public final int getHardwareServiceVersion(Context context) {
        Objects.requireNonNull(context);

        // Every failure path returns 0, so a missing package or missing meta-data falls back to
        // V1; init2 and getRemoteHardwares read this again on each call.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // GET_META_DATA is needed, otherwise metaData is left unfilled; the
            // ApplicationInfoFlags overload exists only from API 33.
            applicationInfo = pm.getApplicationInfo("com.milink.service",
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
        } catch (Exception e) {
            Log.w(TAG, "getHardwareServiceVersion: failed to obtain ApplicationInfo for package "
                    + "com.milink.service", e);
            return 0;
        }

        Bundle applicationMetaData = applicationInfo.metaData;
        if (applicationMetaData == null) {
            Log.w(TAG, "getHardwareServiceVersion: meta-data is null for com.milink.service");
            return 0;
        }

        try {
            // Version code published in the service's meta-data.
            int version = applicationMetaData.getInt("com.xiaomi.dist.hardware.service.VERSION_CODE", 0);
            Log.i(TAG, "HardwareService VERSION_CODE = " + version);
            return version;
        } catch (Exception e) {
            Log.w(TAG, "getHardwareServiceVersion: error reading meta-data key "
                    + "\"com.xiaomi.dist.hardware.service.VERSION_CODE\" for package com.milink.service", e);
            return 0;
        }
    }


    @Override
    public final void addHardware(HardwareInfo hardwareInfo, HardwareAddRemoveListener listener) {
        // Unlike associate, the listener may be null here, because both
        // HardwareAddRemoveListenerImpl and the error path check for it.
        Log.i(TAG, "addHardware(), " + "info=" + hardwareInfo);
        // Failures reach the listener, if there is one, as onError(-1, "error"); the exception
        // itself is only logged.
        execute(service -> service.addHardware(hardwareInfo, new HardwareAddRemoveListenerImpl(listener)),
                e -> {
                    Log.e(TAG, "addHardware error", e);
                    if (listener != null) {
                        listener.onError(-1, "error");
                    }
                });
    }


    @Override
    public final void associate(HardwareInfo hardwareInfo, AssociationListener listener, int flag) {
        Log.i(TAG, "associate() hardwareInfo =" + hardwareInfo);
        // The null check runs on the caller's thread before anything is queued; the listener must
        // be non-null, since the wrapper requires it and errors reach it directly with code 7 and
        // the exception message.
        Objects.requireNonNull(hardwareInfo);
        execute(service -> service.associate(hardwareInfo, new HardwareAssociationListenerImpl(listener), flag)
                , e -> {
                    listener.onError(7, e.getMessage());
                    Log.e(TAG, "associate error", e);
                });
    }

    @Override
    public final void reassociate(AssociationInfo associationInfo, AssociationListener associationListener, int flag) {
        Log.i(TAG, "reassociate() associationInfo =" + associationInfo);
        Objects.requireNonNull(associationInfo);
        // Same flow as associate; flag is passed to the service unchanged.
        execute(service -> service.reassociate(associationInfo, new HardwareAssociationListenerImpl(associationListener)
                        , flag)
                , e -> {
                    associationListener.onError(7, e.getMessage());
                    Log.e(TAG, "reassociate error", e);
                });
    }

    @Override
    public final void disassociate(AssociationInfo associationInfo, AssociationListener associationListener) {
        Log.i(TAG, "disassociate() association =" + associationInfo);
        Objects.requireNonNull(associationInfo);
        // This overload and the next differ only in the service call, which disassociates by
        // association here and by hardware there.
        execute(service -> service.disassociateByAssociation(associationInfo,
                new HardwareAssociationListenerImpl(associationListener)), e -> {
            associationListener.onError(7, e.getMessage());
            Log.e(TAG, "disassociate error", e);
        });
    }

    @Override
    public final void disassociate(HardwareInfo hardwareInfo, AssociationListener associationListener) {
        Log.i(TAG, "disassociate() hardwareInfo =" + hardwareInfo);
        Objects.requireNonNull(hardwareInfo);
        execute(service -> service.disassociateByHardware(hardwareInfo,
                new HardwareAssociationListenerImpl(associationListener)), e -> {
            associationListener.onError(7, e.getMessage());
            Log.e(TAG, "disassociate error", e);
        });
    }

    @Override
    public final void removeHardware(HardwareInfo hardwareInfo, HardwareAddRemoveListener listener) {
        Log.i(TAG, "removeHardware(), " + "info=" + hardwareInfo);
        // Mirrors addHardware, with the same null-tolerant listener and onError(-1, "error") on
        // failure.
        execute(service -> service.removeHardware(hardwareInfo, new HardwareAddRemoveListenerImpl(listener)),
                e -> {
                    Log.e(TAG, "removeHardware error", e);
                    if (listener != null) {
                        listener.onError(-1, "error");
                    }
                });
    }

    @Override
    public final Future<List<AssociationInfo>> getAssociations() {
        Log.i(TAG, "getAssociations()");
        // The future is never completed exceptionally: a failure and a null result both give an
        // empty list.
        CompletableFuture<List<AssociationInfo>> future = new CompletableFuture<>();
        execute(service -> {
            List<AssociationInfo> result = service.getAssociations(dhType.getType());
            Log.i(TAG, "getAssociations result =" + result);
            future.complete(result == null ? new ArrayList<>() : result);
        }, e -> {
            future.complete(new ArrayList<>());
            Log.e(TAG, "getAssociations error", e);
        });
        return future;
    }

    @Override
    public final Future<List<HardwareInfo>> getLocalHardwares() {
        Log.i(TAG, "getLocalHardwares()");
        CompletableFuture<List<HardwareInfo>> future = new CompletableFuture<>();
        execute(service -> {
            List<HardwareInfo> result = service.getLocalHardwares(dhType.getType());
            Log.i(TAG, "getLocalHardwareList result = " + result);
            future.complete(result == null ? new ArrayList<>() : result);
        }, e -> {
            future.complete(new ArrayList<>());
            Log.e(TAG, "getLocalHardwareList error", e);
        });
        return future;
    }

    @Override
    public final Future<List<HardwareInfo>> getRemoteHardwares() {
        Log.i(TAG, "getRemoteHardwares()");
        // The version is read on the caller's thread before the task is queued, so the branch
        // follows the version at call time; for example 3000011 takes the V2 call, which also
        // passes the medium filter policy.
        int hardwareServiceVersionCode = getHardwareServiceVersion(context);
        CompletableFuture<List<HardwareInfo>> future = new CompletableFuture<>();
        execute(service -> {
            List<HardwareInfo> result;
            if (isV2Version(hardwareServiceVersionCode)) {
                result = service.getRemoteHardwaresV2(dhType.getType(), mediumFilterPolicy.getType());
                Log.i(TAG, "getRemoteHardwaresV2 result=" + result);
            } else {
                result = service.getRemoteHardwares(dhType.getType());
                Log.i(TAG, "getRemoteHardwares(V1) result=" + result);
            }
            future.complete(result == null ? new ArrayList<>() : result);
        }, e -> {
            future.complete(new ArrayList<>());
            Log.e(TAG, "getRemoteHardwareList error", e);
        });
        return future;
    }

    /**
     * Duplicates are found with an equals check; each registered listener gets every callback from
     * stateListener and keeps release from proceeding.
     */
    public final void registerStateListener(HardwareStateChangeListener listener) {
        Objects.requireNonNull(listener);
        if (stateListener.listeners.contains(listener)) {
            Log.w(TAG, "listener has exists");
        } else {
            stateListener.listeners.add(listener);
        }
    }

    @Override
    public final Future<Boolean> checkPermission(AssociationInfo associationInfo) {
        Log.i(TAG, "checkPermission()");
        Objects.requireNonNull(associationInfo);
        // A failure completes with false, the same value as a denied permission.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        execute(service -> {
            boolean result = service.checkPermission(associationInfo);
            Log.i(TAG, "checkPermission result =" + result);
            future.complete(result);
        }, e -> {
            Log.e(TAG, "checkPermission error", e);
            future.complete(false);
        });
        return future;
    }

    @Override
    public final void binderDied() {
        Log.w(TAG, "binderDied, try to rebind!");
        // rebind runs 500 ms later on the main looper and re-inits only from INIT_COMPLETED, so a
        // released client or one still initializing is left unchanged.
        new Handler(Looper.getMainLooper()).postDelayed(this::rebind, 500);
    }

    public final synchronized CompletableFuture<Boolean> release() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Returns false without touching the state or the threads while any state listener is
        // registered.
        if (!stateListener.listeners.isEmpty()) {
            future.complete(false);
            return future;
        }

        // From NEW or RELEASE nothing was set up on the service side, so the threads close at once
        // and the future completes true.
        if (state.isState(3) || state.isState(0)) {
            state.setState(3);
            future.complete(true);
            clientThread.close();
            initThread.close();
        } else {
            // The snapshot is taken before RELEASE is set so releaseService knows whether an init
            // was running or finished; setting RELEASE first makes execute reject new requests at
            // once.
            ClientState currentState = new ClientState(state.state.get());
            state.setState(3);
            // Runs on clientThread; if the service cannot be obtained, the handler still marks
            // RELEASE and completes true.
            serviceExecutor.execute(service -> releaseService(currentState, future, service), e -> {
                Log.e(TAG, "release error", e);
                state.setState(3);
                future.complete(true);
            }, clientThread.asExecutor());
            // The threads close only after the release task finishes, since releaseService itself
            // runs on clientThread.
            future.whenComplete((result, throwable) -> {
                clientThread.close();
                initThread.close();
            });
        }

        return future;
    }

    /**
     * Each client creates two master threads, which only release closes.
     */
    public DistributedHardwareClientImpl(Context context, DHType dhType,
                                  MediumFilterPolicy mediumFilterPolicy,
                                  ServiceExecutor<IDistributeHardwareService> serviceExecutor) {
        this.context = Objects.requireNonNull(context);
        this.dhType = Objects.requireNonNull(dhType);
        this.mediumFilterPolicy = Objects.requireNonNull(mediumFilterPolicy);
        this.serviceExecutor = Objects.requireNonNull(serviceExecutor);

        this.stateListener = new HardwareStateChangeListenerImpl();
        this.clientThread = Schedulers.newMasterThread(TAG);
        this.initThread = Schedulers.newMasterThread("DISTRIBUTE_HARDWARE_SERVICE_INIT_THREAD");
    }

    private void rebind() {
        Log.i(TAG, "binderDied, delay rebind, now state:" + state);
        // Synchronized so the state check and init2 cannot interleave with release or another
        // init2.
        synchronized (this) {
            if (state.isState(2)) {
                // The reset to NEW is needed because init2 returns true at once from
                // INIT_COMPLETED without contacting the service.
                state.setState(0);
                init2();
            }
        }
    }

    public final synchronized CompletableFuture<Boolean> init2() {
        // The version is read before the state checks, so it is looked up even when the call
        // returns at once.
        int hardwareServiceVersionCode = getHardwareServiceVersion(context);
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        // A caller that finds INITIALIZING gets false instead of waiting for it, which is why
        // runWhenReady waits first.
        if (state.isState(3) || state.isState(1)) {
            future.complete(false);
            return future;
        }
        if (state.isState(2)) {//已经初始化过了
            future.complete(true);
            return future;
        }

        state.setState(1);//要执行初始化了
        // If the service cannot be obtained, the state goes back to NEW so the next request tries
        // init again.
        serviceExecutor.execute(service -> doInit(hardwareServiceVersionCode, future, service), e -> {

            Log.e(TAG, "init error", e);
            state.setState(0);
            future.complete(false);
        }, initThread.asExecutor());

        return future;
    }

    private void runWhenReady(ExecutorHelper.TaskHolderEx<IDistributeHardwareService> runner,
                              ExecutorHelper.ExceptionHandler handler, IDistributeHardwareService service) {

        // Runs on clientThread; the task itself runs inside thenAccept, on this thread if init2's
        // future is already complete, otherwise on initThread when doInit completes it.
        try {
            synchronized (state) {
                // The wait is a single if, not a loop: a timeout after 10 s or any setState ends
                // it, and init2 then decides; if init is still running, init2 returns false and
                // the task fails with "init client failed".
                if (state.isState(1))//初始化中，自己等着，免得一下子弄很多线程过来，导致init不进去
                {
                    state.wait(10000);//最多等10s
                }
            }

            init2().thenAccept(inited -> {
                if (inited) {
                    try {
                        runner.onRun(service);
                    } catch (Exception e) {
                        handler.handleException(e);
                    }
                } else {
                    handler.handleException(new RuntimeException("init client failed"));
                }
            });


        } catch (Exception e) {
            handler.handleException(e);
        }
    }

    public final void execute(ExecutorHelper.TaskHolderEx<IDistributeHardwareService> taskRunner,
                         ExecutorHelper.ExceptionHandler handler) {

        Log.d(TAG, state.toString());
        // A release after this check is not seen here, but init2 then finds RELEASE and returns
        // false, so the task still fails through the handler.
        if (state.isState(3)) {
            Log.w(TAG, "client is release");
            handler.handleException(new IllegalStateException("client is release"));
            return;
        }

        // The same handler is the executor's error handler, so failing to get the service is
        // reported like a failed task.
        serviceExecutor.execute(service -> runWhenReady(taskRunner, handler, service)
                , handler, clientThread.asExecutor());
    }

    private void doInit(int hardwareServiceVersionCode, CompletableFuture<Boolean> future,
                        IDistributeHardwareService hardwareService) {

        // Passing stateListener here starts the service's callbacks to the registered listeners.
        try {
            int result;
            if (isV2Version(hardwareServiceVersionCode)) {
                result = hardwareService.initV2(dhType.getType(), mediumFilterPolicy.getType(),
                        BuildConfig.LIBRARY_PACKAGE_NAME, stateListener);
                Log.i(TAG, "initV2 result = " + result);
            } else {
                result = hardwareService.init(dhType.getType(), BuildConfig.LIBRARY_PACKAGE_NAME, stateListener);
                Log.i(TAG, "init(V1) result = " + result);
            }
            //成功初始化过一次了，就不会再去搞初始化了
            state.setState(result > 0 ? 2 : 0);
            // For example a result of 0 or -1 sets NEW and completes false, so the next request
            // retries init; any exception does the same.
            future.complete(state.isState(2));
        } catch (Exception ignored) {
            //初始化失败，重置
            state.setState(0);
            future.complete(false);
        }
    }

    /**
     * 释放服务端的资源。
     *
     * @param executorState     执行时刻的状态
     * @param promise           完成所需要的
     * @param hardwareService aidl
     */
    private void releaseService(ClientState executorState, CompletableFuture<Boolean> promise,
                                IDistributeHardwareService hardwareService) {

        // doInit overwrites RELEASE with INIT_COMPLETED or NEW when it finishes, which is why both
        // the live state and the snapshot are checked below.
        try {
            synchronized (state) {
                // The wait happens only if init was running at release time and has not finished
                // yet; doInit's setState wakes it early, otherwise it gives up after 10 s.
                if (executorState.isState(1)//发现release的时候，还在init的状态中
                        && state.isState(3)) {
                    state.wait(10000);
                }
            }
            //一定是初始化好的，那就需要release
            if (state.isState(2) || executorState.isState(2)) {
                // Skipped when init never succeeded, so the service is told to release only a type
                // it initialized.
                hardwareService.release(dhType.getType());
            }
        } catch (Exception e) {
            Log.e(TAG, "release error", e);
        }
        // Restores RELEASE whatever doInit wrote meanwhile, and completes true even if the remote
        // release threw.
        state.setState(3);
        promise.complete(true);
    }

    /**
     * Callbacks arrive on binder threads; forEach on the synchronized list holds its lock for the
     * whole dispatch, so registerStateListener blocks until a dispatch ends.
     */
    public static final class HardwareStateChangeListenerImpl extends IHardwareStateChangeListener.Stub {
        public final List<HardwareStateChangeListener> listeners =
                Collections.synchronizedList(new ArrayList<>());

        @Override
        public final void onAssociationInfoChange(AssociationInfo associationInfo) {
            Log.i(TAG, "onAssociationInfoChange()," + associationInfo);
            listeners.forEach(s -> s.onAssociationInfoChange(associationInfo));
        }

        @Override
        public final void onHardwareInfoChange(HardwareInfo hardwareInfo, int changeType) {
            Log.i(TAG, "onHardwareInfoChange()," + hardwareInfo + ", changeType=" + changeType);
            listeners.forEach(s -> s.onHardwareInfoChange(hardwareInfo, changeType));
        }

        @Override
        public final void onHardwareOffline(HardwareInfo hardwareInfo) {
            Log.i(TAG, "onHardwareOffline()," + hardwareInfo);
            listeners.forEach(s -> s.onHardwareOffline(hardwareInfo));
        }

        @Override
        public final void onHardwareOnline(HardwareInfo hardwareInfo) {
            Log.i(TAG, "onHardwareOnline()," + hardwareInfo);
            listeners.forEach(s -> s.onHardwareOnline(hardwareInfo));
        }
    }

    /**
     * Allows a null listener, in which case the service's callbacks are only logged.
     */
    public static class HardwareAddRemoveListenerImpl extends IHardwareAddRemoveListener.Stub {

        public final DistributedHardwareClient.HardwareAddRemoveListener listener;

        public HardwareAddRemoveListenerImpl(DistributedHardwareClient.HardwareAddRemoveListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(int reason, String description) {
            Log.d(TAG, "onError(), code:" + reason + ", reason:" + description);
            if (listener != null) {
                listener.onError(reason, description);
            }
        }

        @Override
        public final void onSuccess(HardwareInfo hardwareInfo) {
            Log.d(TAG, "onSuccess()");
            if (listener != null) {
                listener.onSuccess(hardwareInfo);
            }
        }
    }

    /**
     * Requires a non-null listener; the constructor throws NullPointerException otherwise, and
     * inside an execute task that exception goes to the task's handler.
     */
    public static class HardwareAssociationListenerImpl extends IHardwareAssociationListener.Stub {

        public final DistributedHardwareClient.AssociationListener listener;

        public HardwareAssociationListenerImpl(DistributedHardwareClient.AssociationListener listener) {
            this.listener = Objects.requireNonNull(listener);
        }

        @Override
        public final void onError(int reason, String description) {
            Log.d(TAG, "onError(), code:" + reason + ", reason:" + description);
            listener.onError(reason, description);
        }

        @Override
        public final void onSuccess(AssociationInfo associationInfo) {
            Log.d(TAG, "onSuccess()");
            listener.onSuccess(associationInfo);
        }
    }
}

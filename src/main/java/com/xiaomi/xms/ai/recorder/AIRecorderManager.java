/*
 * A singleton facade over a remote recording service whose binder AIRecorderServiceConnection
 * holds. Most methods fetch that binder through getService, forward the call, log any exception
 * and return a fallback value (false, 0, -1, "" or null) instead of throwing. Capability and
 * permission checks do not need the binder; they query content providers through
 * ContentResolver.call. The expected order is checkOrReconnectService, then setRecordConfig, then
 * startRecording, with detach when the caller's page goes to the background. The instance keeps
 * the pending status callback, the recognition callback wrapper, the queued reconnect callbacks
 * and the last RecordConfig between those calls.
 */
package com.xiaomi.xms.ai.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.soundrecorder.ai.base.IAIRecordService;
import com.android.soundrecorder.ai.base.IAIRecorderServiceCallback;
import com.android.soundrecorder.ai.base.aop.InterceptorAspect;
import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.android.soundrecorder.ai.base.constants.Code;
import com.android.soundrecorder.ai.base.constants.State;
import com.android.soundrecorder.ai.base.utils.Utils;
import com.xiaomi.xms.ai.recorder.callback.AIRecognizeCallback;
import com.xiaomi.xms.ai.recorder.callback.AIRecognizeCallbackStubImpl;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback;
import com.xiaomi.xms.ai.recorder.callback.ReconnectCallback;
import com.xiaomi.xms.ai.recorder.interceptor.NotificationInterceptor;
import com.xiaomi.xms.ai.recorder.interceptor.PermissionInterceptor;
import com.xiaomi.xms.ai.recorder.util.DatabaseHelper;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * sdk单例类
 *
 */
public enum AIRecorderManager {

    /**
     * 单例
     */
    instance;
    /**
     * Provider authorities and method keys passed to ContentResolver.call; the capability and
     * pre-state keys also name the Bundle entries read from the reply.
     */
    private static final String AI_RECORDER_PROVIDER = "com.android.soundrecorder.airecordprovider";
    private static final String SOUND_RECORDER_PROVIDER = "com.android.soundrecorder.cloudservices";
    private static final String CTA_PERMISSION_KEY = "cta_permission_state";
    private static final String KOREA_PERMISSION_KEY = "korea_permission_state";
    private static final String CTA_PERMISSION_SETTING_ACTION = "com.android.soundrecorder.action.REQUEST_CTA";
    private static final String AI_CAPABILITY_KEY = "is_support_ai_capability";
    private static final String AI_CAPABILITY_RECODER_PRE_STATE = "ai_recoder_prestate";
    /**
     * Status callback waiting to be registered: it is kept while the service is unbound, sent by
     * realStartRecording, and set to null once a registration on a bound service succeeds.
     */
    private IAIRecorderServiceCallback serviceCallback;
    /**
     * Wrapper around the caller's AIRecognizeCallback; startRecognize and stopRecognize refuse to
     * run while it is null.
     */
    private AIRecognizeCallbackStubImpl mRecognizeCallback;
    private String currentServiceCallbackPackageName = "";
    /**
     * Callbacks waiting for a bind started by checkOrReconnectService; the list is empty exactly
     * when no such bind is waiting, and that is how a second bind is avoided.
     */
    private final List<ReconnectCallback<IAIRecordService>> mReconnectCallbacks = new ArrayList<>();
    private Context mContext;
    private RecordConfig callerConfig;
    /**
     * Stays -1 until setRecordConfig copies the config's caller source; every log line is prefixed
     * with it.
     */
    private int callSource = -1;

    /**
     * 判断机器是否支持ai录音能力
     *
     * @param context 可以是全局的context
     */
    public boolean isSupportAICapability(Context context) {
        try {
            // A null reply or any exception, for example when no provider answers to the
            // authority, gives false.
            Bundle outBundle = context.getContentResolver()
                    .call(AI_RECORDER_PROVIDER, AI_CAPABILITY_KEY, null, null);
            boolean supportAICapability = outBundle != null &&
                    outBundle.getBoolean(AI_CAPABILITY_KEY);
            logd("isSupportAICapability:" + supportAICapability);
            return supportAICapability;
        } catch (Exception e) {
            loge("isSupportAICapability: ", e);
            return false;
        }
    }

    /**
     * 获取当前录音进行的条件
     *
     * @param context 可以是全局的context
     */
    public int getAIRecorderPreState(Context context) {
        logd("getAIRecorderPreState");
        // When Utils.isGlobal() is false the first check is the CTA_PERMISSION_KEY reply;
        // otherwise only the Korea region gets an equivalent check. Either check returns
        // STATE_ERROR_NO_CTA only on an explicit "is_accept" of false.
        if (!Utils.isGlobal()) {
            try {
                Bundle outBundle = context.getContentResolver()
                        .call(SOUND_RECORDER_PROVIDER, CTA_PERMISSION_KEY, null, null);
                // A null Bundle makes this line throw; the catch below only logs it, so a failed
                // permission query falls through to the pre-state query and does not block.
                boolean isAgree = outBundle.getBoolean("is_accept");
                Log.i("AIRecorderServiceSdk", "cta accept: " + isAgree);
                if (!isAgree) {
                    return Code.STATE_ERROR_NO_CTA;
                }
            } catch (Exception e) {
                loge("isSupportAICapability: ", e);
            }
        } else {
            if (Utils.isKoreaRegion()) {
                try {
                    Bundle outBundle = context.getContentResolver()
                            .call(SOUND_RECORDER_PROVIDER, KOREA_PERMISSION_KEY, null, null);
                    boolean isAgree = outBundle.getBoolean("is_accept");
                    Log.i("AIRecorderServiceSdk", "korea permission accept: " + isAgree);
                    if (!isAgree) {
                        return Code.STATE_ERROR_NO_CTA;
                    }
                } catch (Exception e) {
                    loge("isSupportAICapability: ", e);
                }
            }
        }
        try {
            Bundle outBundle = context.getContentResolver()
                    .call(AI_RECORDER_PROVIDER, AI_CAPABILITY_RECODER_PRE_STATE, null, null);
            if (outBundle != null) {
                // The provider's own pre-state value is returned as is; STATE_ERROR_UNKNOW is used
                // when the key is absent, the reply is null or the call throws.
                return outBundle.getInt(AI_CAPABILITY_RECODER_PRE_STATE, Code.STATE_ERROR_UNKNOW);
            }
        } catch (Exception e) {
            loge("isSupportAICapability: ", e);
        }
        return Code.STATE_ERROR_UNKNOW;
    }


    /**
     * 拉起录音cta授权页面
     *
     * @param context 可以是一个被cta管控的Activity
     */
    public void requestPermission(Activity context) {
        logd("requestPermission");
        // Starts the activity from the given Activity, so no new-task flag is needed.
        context.startActivity(AIRecorderManager.getRequestCTAIntent());
    }

    /**
     * 获取拉起录音cta授权页面的Intent
     */
    public static Intent getRequestCTAIntent() {
        Intent intent = new Intent(CTA_PERMISSION_SETTING_ACTION);
        // Setting the package makes the intent explicit to that package, so other apps declaring
        // the same action cannot receive it.
        intent.setPackage("com.android.soundrecorder");
        return intent;
    }

    /**
     * 检查是否绑定上录音服务
     *
     * @return true如果绑定上录音服务
     */
    public boolean isBindService() {
        logd("isBindService");
        // Also logs an error through getService whenever the service is not bound.
        return this.getService() != null;
    }

    /**
     * 设置全局context
     *
     * @param context 可以是全局的context
     */
    public void init(Context context) {
        logd("init," + "sdk version:0.1.7");
        // The context is stored as given, not converted to the application context as
        // checkOrReconnectService does.
        mContext = context;
    }

    /**
     * 设置录音配置，当通过{@link AIRecorderManager#checkOrReconnectService(Context, ReconnectCallback)}
     * 的回调把返回录音服务启动了事件后，这时调用次方法去设置录音内容，然后调用{@link AIRecorderManager#startRecording()} 真正录音
     *
     * @param config 配置属性，见<{@link com.android.soundrecorder.ai.base.config.RecordConfig}>
     */
    public void setRecordConfig(RecordConfig config) {
        logd("setRecordConfig");
        // The config is only stored here; it reaches the service when realStartRecording runs. A
        // null config throws on the next line before anything is stored in callSource.
        this.callerConfig = config;
        this.callSource = config.getCallerSource();
    }

    /**
     * 开始录音
     * 0. 当你的页面退到后台后，务必调用{@link AIRecorderManager#detach()}
     * 1. 首先你需要调用{@link AIRecorderManager#checkOrReconnectService(Context, ReconnectCallback)}，check Or Reconnect AIRecorderService
     * 2. 调用成功后，你需要调用{@link AIRecorderManager#setRecordConfig(RecordConfig)} 刷新配置文件或设置录音参数
     * 3.调用完成以上步骤步骤后，可以通过{@link AIRecorderManager#startRecording()} 开始录音
     */
    @InterceptorAspect(interceptors = {PermissionInterceptor.class, NotificationInterceptor.class})
    public void startRecording() {
        logd("startRecording");
        // If unbound, recording starts only once the bind completes; otherwise it starts at once
        // on this thread.
        if (this.getService() == null) {
            AIRecorderServiceConnection.bindService(this::realStartRecording);
        } else {
            realStartRecording();
        }

    }

    /**
     * Pushes the stored config first and then any pending status callback, so both are in place
     * before the service begins recording.
     */
    private void realStartRecording() {
        logd("realStartRecording");
        try {
            if (callerConfig != null)
                this.getService().setRecordConfig(callerConfig);
            if (serviceCallback != null) {
                registerRecorderCallback(currentServiceCallbackPackageName, serviceCallback);
            }
            int code = this.getService().startRecording();
            // Any code other than CODE_SUCCESS, or any exception below, stops the service so a
            // failed start does not leave it running.
            if (code != Code.CODE_SUCCESS) {
                loge("realStartRecording", new IllegalArgumentException("startRecording fail,code is:" + code));
                AIRecorderServiceConnection.stopService();
            }
        } catch (Exception e) {
            AIRecorderServiceConnection.stopService();
            loge("realStartRecording", e);
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        logd("stopRecording");
        try {
            // Calls getService twice; without a bound service this only logs an error and does
            // nothing.
            if (this.getService() != null)
                this.getService().stopRecording();
        } catch (Exception e) {
            loge("stopRecording", e);
        }
    }

    /**
     * 暂停录音
     */
    public void pauseRecording() {
        logd("pauseRecording");
        try {
            if (this.getService() != null)
                this.getService().pauseRecording();
        } catch (Exception e) {
            loge("pauseRecording", e);
        }
    }

    /**
     * 恢复录音
     */
    public void resumeRecording() {
        logd("resumeRecording");
        try {
            if (this.getService() != null)
                this.getService().resumeRecording();
        } catch (Exception e) {
            loge("resumeRecording", e);
        }
    }

    /**
     * 注册录音回调，默认使用调用方包名
     *
     * @param cb 状态{@link IAIRecorderServiceCallback}回调
     */
    public void registerRecorderCallback(IAIRecorderServiceCallback cb) {
        // Needs init or checkOrReconnectService to have set mContext; otherwise getPackageName
        // throws a NullPointerException.
        registerRecorderCallback(mContext.getPackageName(), cb);
    }

    /**
     * 注册录音回调，服务未连接时先保存，待开始录音时再注册
     *
     * @param cb 状态{@link IAIRecorderServiceCallback}回调
     */
    public void registerRecorderCallback(String packageName, IAIRecorderServiceCallback cb) {
        logd("registerRecorderCallback");
        // The callback and package name are stored before the null check, so even a rejected call
        // replaces any earlier pending callback.
        serviceCallback = cb;
        currentServiceCallbackPackageName = packageName;
        if (currentServiceCallbackPackageName == null) {
            loge("registerRecorderCallback", new IllegalArgumentException("" + "registerRecorderCallback for null PackageName"));
            return;
        }
        // Unbound: the callback stays stored and realStartRecording registers it later. Bound: it
        // is registered now, and the field is cleared only if the remote call succeeds, so a
        // RemoteException leaves it pending for the next start.
        if (this.getService() != null) {
            try {
                this.getService().registerRecorderCallback(currentServiceCallbackPackageName, serviceCallback);
                serviceCallback = null;
            } catch (RemoteException e) {
                loge("registerRecorderCallback", e);
            }
        }
    }

    /**
     * 解绑注册的录音回调
     *
     * @param cb 状态{@link IAIRecorderServiceCallback}回调
     */
    public void unregisterRecorderCallback(IAIRecorderServiceCallback cb) {
        unregisterRecorderCallback(mContext.getPackageName(), cb);
    }

    /**
     * 解绑注册的录音回调
     *
     * @param cb 状态{@link IAIRecorderServiceCallback}回调
     */
    public void unregisterRecorderCallback(String packageName, IAIRecorderServiceCallback cb) {
        logd("unregisterRecorderCallbackByPackageName");
        // Unlike registration, nothing is kept for later; without a bound service the unregister
        // request is dropped.
        if (packageName == null) {
            loge("unregisterRecorderCallback", new IllegalArgumentException("unregisterRecorderCallback for null PackageName"));
            return;
        }
        try {
            if (this.getService() != null)
                this.getService().unregisterRecorderCallback(packageName, cb);
        } catch (Exception e) {
            loge("unregisterRecorderCallback", e);
        }

    }

    /**
     * 注册服务联结和断开的事件回调
     */
    public void registerAIRecorderServiceStateCallback(AIRecorderServiceStateCallback stateCallback) {
        logd("registerAIRecorderServiceStateCallback");
        // The listener list belongs to AIRecorderServiceConnection and is shared by all callers;
        // adding the same listener twice keeps both entries.
        AIRecorderServiceConnection.stateCallbacks.add(stateCallback);
    }

    /**
     * 解绑服务联结和断开的事件回调
     */
    public void unregisterAIRecorderServiceStateCallback(AIRecorderServiceStateCallback stateCallback) {
        logd("unregisterAIRecorderServiceStateCallback");
        AIRecorderServiceConnection.stateCallbacks.remove(stateCallback);
    }

    /**
     * 检查ai转写能力是否开启
     *
     * @return true开启，false关闭
     */
    public boolean isAIAbilityEnable() {
        logd("isAIAbilityEnable");
        // An unbound service reads as disabled, the same as a remote failure.
        if (this.getService() == null)
            return false;
        try {
            return this.getService().isAIAbilityEnable();
        } catch (Exception e) {
            loge("isAIAbilityEnable", e);
            return false;
        }
    }

    /**
     * 检查ai转写能力的用户协议是否同意
     *
     * @return true是，false否
     */
    public boolean isAIRecognizeAgreeCTA() {
        logd("isAIRecognizeAgreeCTA");
        if (this.getService() == null)
            return false;
        try {
            return this.getService().isAIRecognizeAgreeCTA();
        } catch (Exception e) {
            loge("isAIRecognizeAgreeCTA", e);
            return false;
        }
    }


    /**
     * 初始化AI转写引擎
     *
     * @param callback 引擎回调，见<{@link AIRecognizeCallback}>
     */
    public void initAIRecognizeEngine(AIRecognizeCallback callback) {
        logd("initAIRecognizeEngine");
        try {
            // The previous wrapper is reset with true before it is replaced, so a second init does
            // not leave two live wrappers.
            if (mRecognizeCallback != null) {
                mRecognizeCallback.resetCallback(true);
                mRecognizeCallback = null;
            }
            mRecognizeCallback = new AIRecognizeCallbackStubImpl(callback);
            // Without a bound service the new wrapper is only stored; startRecognize will then
            // pass its null check even though the service never received it.
            if (this.getService() != null)
                this.getService().initAIRecognizeEngine(mRecognizeCallback);
        } catch (Exception e) {
            loge("initAIRecognizeEngine", e);
        }
    }

    /**
     * 开始转写
     *
     * @param language 语言类型
     */
    public void startRecognize(String language) {
        logd("startRecognize");
        try {
            // Both an initialised wrapper and a bound service are required; if either is missing
            // this logs a warning and returns quietly.
            if (mRecognizeCallback == null || this.getService() == null) {
                logW("startRecognize "
                        + ",please init engine or bindService");
                return;
            }
            this.getService().startAIRecognize(language);
        } catch (Exception e) {
            loge("startRecognize", e);
        }
    }

    /**
     * 获取ai转写识别语种
     *
     * @return 语种
     */
    public String getRecognizeLanguage() {
        logd("getRecognizeLanguage");
        try {
            if (this.getService() != null)
                return this.getService().getRecognizeLanguage();
        } catch (Exception e) {
            loge("getRecognizeLanguage", e);
        }
        // An empty string means unbound or failed, not a detected language.
        return "";
    }

    /**
     * 关闭AI转写功能
     */
    public void stopRecognize() {
        logd("stopRecognize");
        try {
            if (mRecognizeCallback == null || this.getService() == null) {
                logW("stopRecognize "
                        + ",please init engine or bindService");
                return;
            }
            this.getService().stopAIRecognize();
        } catch (Exception e) {
            loge("stopRecognize", e);
        }
    }

    /**
     * 查询生成转写数据和摘要
     *
     * @param sha1 录音文件sha1码
     * @param mContext 全局应用context
     * @return 数据库数据
     */
    public String querySummaryOrRecognizeData(String sha1, Context mContext) {
        logd("querySummaryOrRecognizeData");

        // Reads the local database helper directly and does not touch the service, so it works
        // while unbound; the parameter shadows the mContext field.
        return DatabaseHelper.querySummaryOrRecognizeData(sha1, mContext);
    }

    /**
     * 查询摘要
     *
     * @param sha1 录音文件sha1码
     * @param mContext 全局应用context
     * @return 摘要
     */
    public String querySummary(String sha1, Context mContext) {
        logd("querySummary sha1: " + sha1);

        return DatabaseHelper.querySummary(sha1, mContext);
    }

    /**
     * 查询转写数据
     *
     * @param sha1 录音文件sha1码
     * @param mContext 全局应用context
     * @return 转写数据
     */
    public String queryRecognizeData(String sha1, Context mContext) {
        logd("queryRecognizeData sha1: " + sha1);

        return DatabaseHelper.queryRecognizeData(sha1, mContext);
    }

    /**
     * 计算文件的sha1码
     *
     * @param fd 文件fd
     */
    public String generateFileSha1(FileDescriptor fd) {
        // Delegates to Utils, so it can be compared with getCurrentFileSha1 and used as the key of
        // the query methods above.
        return Utils.generateFileSha1(fd);
    }

    /**
     * 停止AI转写引擎
     */
    public void releaseAIRecognizeEngine() {
        logd("releaseAIRecognizeEngine");
        // Nothing happens if no engine was initialised. The wrapper is reset with false here,
        // unlike the true used in initAIRecognizeEngine, and is cleared only when no exception
        // occurs.
        if (mRecognizeCallback != null) {
            try {
                mRecognizeCallback.resetCallback(false);
                if (this.getService() != null)
                    this.getService().releaseAIRecognizeEngine();
                mRecognizeCallback = null;
            } catch (Exception e) {
                loge("releaseAIRecognizeEngine", e);
            }
        }
    }

    /**
     * 判断服务当前状态，服务未连接时返回0
     */
    public int getState() {
        // 0 means unbound and -1 means the remote call failed; any other value comes from the
        // service and is compared with the State constants below.
        if (this.getService() == null)
            return 0;
        else {
            try {
                return this.getService().getState();
            } catch (Exception e) {
                loge("getState", e);
                return -1;
            }
        }
    }

    /**
     * 获取最大音数
     */
    public int getMaxAmplitude() {
        logd("getMaxAmplitude");
        // -1 covers both unbound and failure, so callers cannot tell those cases apart.
        if (this.getService() == null)
            return -1;
        try {
            return this.getService().getMaxAmplitude();
        } catch (Exception e) {
            loge("getMaxAmplitude", e);
            return -1;
        }
    }

    /**
     * 获取当前音数
     */
    public int getCurrentAmplitude() {
        logd("getCurrentAmplitude");
        if (this.getService() == null)
            return -1;
        try {
            return this.getService().getCurrentAmplitude();
        } catch (Exception e) {
            loge("getCurrentAmplitude", e);
            return -1;
        }
    }

    /**
     * 获取当前时长
     */
    public long getCurrentRecordDuration() {
        // Duration 0 covers unbound, failure and a recording that has just started, so it is not
        // proof that nothing is recording.
        if (this.getService() == null) {
            logW("getCurrentRecordDuration "
                    + "service is null, so duration is 0");
            return 0;
        }
        try {
            return this.getService().getCurrentRecordDuration();
        } catch (Exception e) {
            loge("getCurrentRecordDuration", e);
            return 0;
        }
    }

    /**
     * 获取当前文件地址
     */
    public String getCurrentRecordFilePath() {
        logd("getCurrentRecordFilePath");
        if (this.getService() == null)
            return null;
        try {
            return this.getService().getCurrentRecordFilePath();
        } catch (Exception e) {
            loge("getCurrentRecordFilePath", e);
            return null;
        }
    }

    /**
     * 获取当前服务调用的包名
     */
    public String getCurrentServiceCallerPackageName() {
        logd("getCurrentServiceCallerPackageName");
        if (this.getService() == null)
            return null;
        try {
            // The name comes from the service, not from currentServiceCallbackPackageName, so it
            // may differ from the package this caller registered with.
            String name = this.getService().getCurrentCallerPackageName();
            logd("getCurrentServiceCallerPackageName is: " + name);
            return name;
        } catch (Exception e) {
            loge("getCurrentRecordFilePath", e);
            return null;
        }
    }

    /**
     * 获取当前文件的sha1码
     */
    public String getCurrentFileSha1() {
        logd("getCurrentFileSha1");
        if (this.getService() == null)
            return null;
        else {
            try {
                return this.getService().getCurrentFileSha1();
            } catch (Exception e) {
                loge("getCurrentFileSha1", e);
                return null;
            }
        }
    }

    /**
     * 判断录音是否正在录音中
     */
    public boolean isRecording() {
        try {
            // getState handles its own errors, so an unbound service gives 0 and a failed call
            // gives -1; each is false here unless a State constant shares that value.
            return getState() == State.RECORDING;
        } catch (Exception e) {
            loge("isRecording", e);
            return false;
        }
    }

    /**
     * 判断录音是否正在暂停中
     */
    public boolean isPausing() {
        try {
            return getState() == State.PAUSED;
        } catch (Exception e) {
            loge("isPausing", e);
            return false;
        }
    }

    /**
     * 判断录音是否已结束
     */
    public boolean isComplete() {
        try {
            return getState() == State.FINISHED;
        } catch (Exception e) {
            loge("isComplete", e);
            return false;
        }
    }

    /**
     * 运行前先检查服务是否启动，没有启动则重新绑定设置
     *
     * @param context example:getApplication()
     * @param reconnectCallback 绑定或重连服务回调
     * @see #detach()
     */
    public void checkOrReconnectService(Context context,
                                               ReconnectCallback<IAIRecordService> reconnectCallback) {
        logd("checkOrReconnectService");
        // Example: with no bind pending, caller A finds the list empty, starts a bind and is
        // queued; caller B arrives before the connection and is only queued. When the bind
        // completes, both receive the service in that order and the list is cleared.
        if (isBindService()) {
            reconnectCallback.onReconnect(this.getService());
        } else {
            // mContext is set only if still null, so an earlier init keeps its context; the
            // application context is used so the singleton does not hold an Activity.
            if (mContext == null)
                mContext = context.getApplicationContext();
            if (mReconnectCallbacks.isEmpty()) {
                logd("checkOrReconnectService callback: " + reconnectCallback
                                + ", list: " + Arrays.toString(mReconnectCallbacks.toArray()));
                // The lambda reads the list when it runs, so callbacks queued after this line,
                // including the one added just below, are included.
                AIRecorderServiceConnection.bindService(() -> {
                    for (ReconnectCallback<IAIRecordService> callback : mReconnectCallbacks) {
                        callback.onReconnect(this.getService());
                    }
                    mReconnectCallbacks.clear();
                });
            }
            // Queued after bindService is requested; because the list is no longer empty, later
            // calls do not start another bind.
            mReconnectCallbacks.add(reconnectCallback);
        }
    }

    /**
     * 重置AIRecorderService
     * <p>
     * 始终在正常录制过程中使用 Start & Stop
     */
    public void reset() {
        logd("reset");
        try {
            if (this.getService() != null) {
                this.getService().reset();
            }
        } catch (Exception e) {
            loge("reset", e);
        }
    }

    /**
     * 解绑服务
     */
    public void detach() {
        logd("detach");
        // Clearing the queue means callbacks waiting for a bind that has not completed are never
        // called; the recognition wrapper and the pending status callback are kept.
        AIRecorderServiceConnection.unbindService();
        mReconnectCallbacks.clear();
    }


    /**
     * 获取全局应用context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获取当前录音调用源
     */
    public int getCallSource() {
        // -1 until setRecordConfig has been called.
        return callSource;
    }

    private IAIRecordService getService() {
        // The binder is looked up on every call and never cached here, so each public method sees
        // the connection's current state; a null result is logged as an error each time.
        IAIRecordService mService = AIRecorderServiceConnection.getService();
        if (mService == null)
            Log.e("AIRecorderServiceSdk", "caller: " + callSource +
                    " ,IAIRecordService is null,pls connect service first");
        return mService;
    }

    /**
     * Every log helper adds the same tag and callSource prefix, so entries from different callers
     * can be told apart.
     */
    private void loge(String secondTag, Exception e) {
        e.fillInStackTrace();
        Log.e("AIRecorderServiceSdk", "caller: " + callSource +
                " , " + secondTag + ": ", e);
    }

    private void logd(String secondTag) {
        Log.d("AIRecorderServiceSdk", "caller: " + callSource +
                " , " + secondTag + ": ");
    }

    private void logW(String secondTag) {
        Log.w("AIRecorderServiceSdk", "caller: " + callSource +
                " , " + secondTag);
    }
}

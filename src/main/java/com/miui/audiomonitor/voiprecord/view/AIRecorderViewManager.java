/*
 * Runs a floating recorder window that lets the user start and stop an AI recording service from
 * on top of other apps. The constructor adds a hidden overlay, registers callbacks with
 * AIRecorderManager, binds a listener service, and may start recording at once if a saved
 * preference asks for it. Clicks, service callbacks and setViewStart all go through changeView,
 * which moves mRecordUIState between states, resizes and re-docks the window, and calls
 * startRecoring or stopRecoring. Service callbacks reach changeView only through
 * AIRecorderViewHandler messages. destroy removes the window and releases the callbacks and the
 * binding; showLayout or hiddenLayout rebuild them.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.android.soundrecorder.ai.base.constants.RecordSource;
import com.android.soundrecorder.ai.base.constants.State;
import com.miui.audiomonitor.R;
import com.miui.audiomonitor.analytics.MQSUtils;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.AIRecordConfig;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.VoipContentProvider;
import com.miui.audiomonitor.voiprecord.notification.ProviderUtil;
import com.miui.audiomonitor.voiprecord.utils.FileNameUtil;
import com.xiaomi.xms.ai.recorder.AIRecorderManager;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceCallback;
import com.xiaomi.xms.ai.recorder.callback.AIRecorderServiceStateCallback;

import java.io.File;
import java.io.IOException;

public class AIRecorderViewManager implements FloatingViewManager {
    public final static String TAG = "AIRecorderViewManager";

    /**
     * Codes that the recorder service callbacks send to AIRecorderViewHandler, one asking for the
     * stop view and one for the destroy view.
     */
    private static final int MSG_UPDATE_UISTATE_STOP = 1000;
    private static final int MSG_UPDATE_UISTATE_DESTROY = 1001;

    // 点击防抖间隔（毫秒）
    private static final int CLICK_DELAY = 300;

    /**
     * Debounce flag shared by the status and close buttons. It is set after a handled click and
     * cleared by mHandler after CLICK_DELAY, so a second click on either button within that delay
     * is ignored.
     */
    public boolean mClick = false;
    // 悬浮窗view
    private AIRecorderLayout mAIRecorderLayout;

    /**
     * Static, so every instance shares and overwrites one set of window parameters. changeView and
     * updateLayoutParams both edit it before passing it to the window manager.
     */
    public static WindowManager.LayoutParams mLayoutParams;

    /**
     * Static as well, so a second manager replaces the context that every instance uses.
     */
    public static Context mContext;

    private WindowManager mWindowManager;
    /**
     * Elapsed-realtime mark taken at the end of startRecoring; stopRecoring subtracts it to get
     * the recording length.
     */
    private long mStartRecordTime;
    /**
     * Both callbacks are kept in fields so that destroy can pass the same objects to the
     * unregister calls.
     */
    AIRecorderServiceStateCallback mAIRecorderServiceStateCallback;
    AIRecorderServiceCallback mAiRecorderServiceCallback;
    //用于计时
    Chronometer mChronometer;
    /**
     * Kept so that unbindService in destroy gets the same connection that bindService used.
     */
    ServiceConnection mServiceConnection;

    /**
     * Created with no looper argument, so it binds to the constructing thread's looper and runs
     * the service-triggered changeView calls there.
     */
    private AIRecorderViewHandler mAIRecorderViewHandler;

    /**
     * Used only to clear mClick after the debounce delay.
     */
    private Handler mHandler;

    //UI 录音状态控制
    volatile int mRecordUIState;

    //开始录音状态
    private static final int UI_STATE_START = 1;
    //结束录音状态
    private static final int UI_STATE_STOP = 2;
    //暂停录音状态
    private static final int UI_STATE_PAUSE = 3;
    //销毁UI
    private static final int UI_STATE_DESTROY = 4;

    /**
     * Turns the two message codes into changeView calls and ignores any other code.
     */
    private class AIRecorderViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_UISTATE_STOP) {
                Log.i(TAG, "MSG_UPDATE_UISTATE_STOP received");
                changeView(UI_STATE_STOP);
            } else if (msg.what == MSG_UPDATE_UISTATE_DESTROY) {
                Log.i(TAG, "MSG_UPDATE_UISTATE_DESTROY received");
                changeView(UI_STATE_DESTROY);
            }
        }
    }

    /**
     * The order of steps matters: the handlers must exist before createSmallView wires the click
     * listeners, and the window must exist before updateAutoRecordState can call changeView. A
     * null context returns early and leaves the window, handlers and callbacks unset.
     */
    public AIRecorderViewManager(Context context) {
        Log.i(TAG, "AIRecorderViewManager() enter");

        if (null == context) {
            Log.e(TAG, "AIRecorderViewManager context null");
            return;
        }

        mContext = context;

        // Starting in STOP makes the first START request take the fresh-recording branch of
        // changeView.
        mRecordUIState = UI_STATE_STOP;

        mLayoutParams = new WindowManager.LayoutParams();

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mAIRecorderViewHandler = new AIRecorderViewHandler();

        mHandler = new Handler();

        //初始化录音布局对象
        if (mAIRecorderLayout == null) {
            createSmallView();
        }

        initAIRecorder();

        updateAutoRecordState();

        Log.i(TAG, "AIRecorderViewManager() exit");
    }

    private void updateAutoRecordState() {
        Log.i(TAG, "updateAutoRecordState enter ");
        // Only the exact string "true" in the app's private "data" preferences turns auto-start
        // on; a missing key or any other value leaves the window stopped.
        SharedPreferences pref = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        String mAlwaysOnValue = pref.getString("persist.sys.voip_record.always_on", "");
        boolean mAlwaysOn = mAlwaysOnValue.equals("true");

        if (mAlwaysOn) {
            // Starts the chronometer and the recorder right away, before showLayout has made the
            // window visible.
            setViewStart(true);
        }

        Log.i(TAG, "updateAutoRecordState exit ");

    }

    /**
     * Registers two AIRecorderManager callbacks and binds the listener service. It runs from the
     * constructor and again after destroy has released both, so each call must be paired with one
     * destroy.
     */
    private void initAIRecorder(){
        Log.i(TAG, "initAIRecorder() enter");
        //初始化录音框架
        AIRecorderManager.instance.init(mContext);

        mAIRecorderServiceStateCallback = new AIRecorderServiceStateCallback() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "AIRecorderServiceStateCallback onServiceConnected componentName=" + componentName);;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "AIRecorderServiceStateCallback onServiceDisconnected componentName=" + componentName);
                // In START, PAUSE or STOP, a lost recorder service leads to the destroy view,
                // which ends any active recording and stops MiuiVoipRecorderService.
                if(mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE || mRecordUIState == UI_STATE_STOP){
                  Message msg = mAIRecorderViewHandler.obtainMessage(MSG_UPDATE_UISTATE_DESTROY);
                    mAIRecorderViewHandler.sendMessage(msg);
                }
            }
        };

        AIRecorderManager.instance.registerAIRecorderServiceStateCallback(mAIRecorderServiceStateCallback);

        mAiRecorderServiceCallback = new AIRecorderServiceCallback() {

            @Override
            public void onStateChanged(int state, long duration) throws RemoteException {
                super.onStateChanged(state, duration);
                Log.i(TAG, "AIRecorderServiceCallback onStateChanged()  state=" + state + " duration=" + duration);
                switch (state) {
                    case State.FINISHED:
                        // A FINISHED state switches the UI to the stop view only while it still
                        // shows a recording. If the user already stopped, the state is STOP and
                        // nothing is sent, so stopRecoring does not run a second time.
                        if(mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE){
                            Message msg = mAIRecorderViewHandler.obtainMessage(MSG_UPDATE_UISTATE_STOP);
                            mAIRecorderViewHandler.sendMessage(msg);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onErrorOccurred(int errCode, String errMsg) throws RemoteException {
                super.onErrorOccurred(errCode, errMsg);
                Log.i(TAG, "AIRecorderServiceCallback onErrorOccurred() errCode=" + errCode + " errMsg=" + errMsg);
            }
        };

        AIRecorderManager.instance.registerRecorderCallback(mAiRecorderServiceCallback);

        //绑定NotificationBarListener服务
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                Log.i(TAG, "onServiceConnected" + name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                Log.i(TAG, "onServiceDisconnected" + name);
            }
        };

        Intent intent = new Intent();
        intent.setClassName("com.miui.audiomonitor",
                "com.miui.audiomonitor.NotificationBarListener");

        // The bind result is only logged; a failed bind does not stop the setup.
        boolean bindresult = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "initAIRecorder() exit. bindresult=" + bindresult);
    }

    /**
     * Builds the overlay, wires its three buttons and adds it to the window manager hidden.
     * updateLayoutParams must run before addView, because addView places the window with
     * mLayoutParams.
     */
    private void createSmallView() {
        Log.i(TAG, "createSmallView enter");
        if (mAIRecorderLayout == null) {
            mAIRecorderLayout = new AIRecorderLayout(mContext);
        }
        updateLayoutParams();

        mAIRecorderLayout.findViewById(R.id.airecord_image_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In PAUSE or STOP a click asks for START, and in START it asks for STOP. In any
                // other state nothing changes, but the debounce is still armed.
                if (!mClick) {

                    Log.i(TAG, "click airecord_image_status enter");

                    //此处处理控制逻辑
                    if (mRecordUIState == UI_STATE_PAUSE || mRecordUIState == UI_STATE_STOP) {

                        // From PAUSE this only resumes the chronometer; from STOP it starts a new
                        // recording.
                        changeView(UI_STATE_START);

                    } else if (mRecordUIState == UI_STATE_START) {

                        changeView(UI_STATE_STOP);
                    }

                    Log.i(TAG, "click airecord_image_status exit");

                    mClick = true;

                    // Clears the flag on mHandler's thread after CLICK_DELAY, which opens both
                    // buttons again.
                    mHandler.postDelayed(() -> mClick = false, CLICK_DELAY);
                }
            }
        });

        mAIRecorderLayout.findViewById(R.id.airecord_image_voicewav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i(TAG, "click airecord_image_voicewav enter");
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an
                // activity. The bundle tells the sound recorder which package launched it.
                Intent intent = new Intent("miui.intent.action.recorder.record");
                intent.setPackage("com.android.soundrecorder");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putBoolean("extra_from_component", true);
                bundle.putString("extra_from_package_name", mContext.getPackageName());
                intent.putExtra("extra_data_bundle", bundle);
                mContext.startActivity(intent);

                Log.i(TAG, "click airecord_image_voicewav exit");
            }
        });

        mAIRecorderLayout.findViewById(R.id.airecord_image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop view shows this button and the start view hides it. It leads to the
                // destroy view, which stops MiuiVoipRecorderService but leaves the window attached
                // until destroy() runs.
                if (!mClick) {

                    Log.i(TAG, "click airecord_image_close enter");

                    //此处处理控制逻辑
                    changeView(UI_STATE_DESTROY);

                    Log.i(TAG, "click airecord_image_close exit");

                    mClick = true;

                    mHandler.postDelayed(() -> mClick = false, CLICK_DELAY);
                }
            }
        });

        //初始状态下先隐藏桌面显示。
        mAIRecorderLayout.findViewById(R.id.airecord_image_voicewav).setVisibility(View.GONE);
        mAIRecorderLayout.findViewById(R.id.airecord_chronometer_layout).setVisibility(View.GONE);
        mChronometer = mAIRecorderLayout.findViewById(R.id.airecord_chronometer);
        mAIRecorderLayout.setBackgroundColor(Color.TRANSPARENT);
        mAIRecorderLayout.setBackgroundResource(R.drawable.back_ground_round);

        // The window is added hidden; showLayout makes it visible.
        mAIRecorderLayout.setVisibility(View.GONE);
        mWindowManager.addView(mAIRecorderLayout, mLayoutParams);
        Log.i(TAG, "createSmallView exit");
    }

    /**
     * Applies a requested state against the current mRecordUIState, then docks the window to the
     * nearer screen edge and stores the request as the new state. The request is stored whether or
     * not its case did anything. For example, PAUSE asked while in STOP becomes PAUSE.
     */
    private void changeView(int requestRecordState) {

        Log.i(TAG, "changeView enter , requestRecordState = " + requestRecordState);

        // After destroy() has removed the window, requests are dropped and the state is left as it
        // was.
        if(null == mAIRecorderLayout){
            Log.i(TAG, "changeView mAIRecorderLayout has been destroyed.");
            return;
        }
        ImageView imageView = mAIRecorderLayout.findViewById(R.id.airecord_image_status);

        switch (requestRecordState) {
            //开始录音
            case UI_STATE_START:

                //开始录音状态当前可能是新开始的，也可能是暂停状态请求开始，此处做一下区分
                if (mRecordUIState == UI_STATE_PAUSE) {
                    //Chronometer控件开始计时
                    mChronometer.start();
                } else if (mRecordUIState == UI_STATE_STOP) {
                    //修改状态为开始录音的状态，悬浮窗调整至制定大小，开始计时等操作
                    if (Utils.isFlipDevice() && Utils.isPostureClose(mContext.getContentResolver())) {
                        // On a flip device whose posture is closed, the narrow stop width is kept
                        // and the voice-wave button stays hidden.
                        mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_stop_width);
                        mAIRecorderLayout.findViewById(R.id.airecord_image_voicewav).setVisibility(View.GONE);
                    } else {
                        mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_start_width);
                        mAIRecorderLayout.findViewById(R.id.airecord_image_voicewav).setVisibility(View.VISIBLE);
                    }
                    imageView.setBackgroundResource(R.drawable.voip_record_start_3x);
                    mAIRecorderLayout.findViewById(R.id.airecord_chronometer_layout).setVisibility(View.VISIBLE);
                    mAIRecorderLayout.findViewById(R.id.airecord_image_close).setVisibility(View.GONE);
                    //Chronometer控件开始计时
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.start();
                    // The recorder starts only on this branch; a resume from PAUSE touches only
                    // the chronometer.
                    startRecoring();

                }
                break;
            case UI_STATE_STOP:

                // STOP from START or PAUSE shrinks the window and shows the close button. From any
                // other state it only logs, so a repeated stop does not call stopRecoring again.
                if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {

                    mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_stop_width);
                    imageView.setBackgroundResource(R.drawable.voip_record_stop_3x);

                    mAIRecorderLayout.findViewById(R.id.airecord_image_voicewav).setVisibility(View.GONE);
                    mAIRecorderLayout.findViewById(R.id.airecord_chronometer_layout).setVisibility(View.GONE);
                    mAIRecorderLayout.findViewById(R.id.airecord_image_close).setVisibility(View.VISIBLE);
                    //停止计时
                    mChronometer.stop();
                    stopRecoring();
                }else{
                    Log.i(TAG, "changeView request state is UI_STATE_STOP,but the current state is already stopped.");
                }
                break;
            case UI_STATE_PAUSE:
                // Only the chronometer pauses; this method makes no recorder call here.
                if (mRecordUIState == UI_STATE_START) {
                    //计时暂停
                    mChronometer.stop();
                }
                break;
            case UI_STATE_DESTROY:
                // The state stored below is no longer START or PAUSE when destroy() runs, so an
                // active recording ends here.
                if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {
                    stopRecoring();
                }

                // Stops MiuiVoipRecorderService whether or not a recording was active.
                Intent intent = new Intent(mContext, MiuiVoipRecorderService.class);
                mContext.stopService(intent);
                break;
            default:
                break;
        }

        // Docks to the nearer edge using the width just set. For example, on a 1080-pixel-wide
        // screen x = 400 is at most 540, so x becomes mSpacing, while x = 700 becomes 1080 - width
        // - mSpacing.
        if (mLayoutParams.x <= mContext.getResources().getDisplayMetrics().widthPixels / 2) {
            mLayoutParams.x = mAIRecorderLayout.mSpacing;
        } else {
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels
                    - mLayoutParams.width - mAIRecorderLayout.mSpacing;
        }

        mWindowManager.updateViewLayout(mAIRecorderLayout, mLayoutParams);
        // The state is set last, so every case above compares against the previous state.
        mRecordUIState = requestRecordState;
        Log.i(TAG," changeView  exit (x,y)=("+mLayoutParams.x+","+mLayoutParams.y+")   (width,height)=("+mLayoutParams.width+","+mLayoutParams.height+")");
    }

    /**
     * Creates the output file if needed, hands an AIRecordConfig to AIRecorderManager and starts
     * recording, then reports the start to analytics and the content provider. An IOException is
     * rethrown unchecked, and then startRecording is not reached.
     */
    private void startRecoring() {
        //准备录音
        try {
            File destFile = new File(FileNameUtil.getFileName(true));
            if(!destFile.exists()){
               destFile.createNewFile();
            }
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(destFile, ParcelFileDescriptor.MODE_READ_WRITE);

            AIRecordConfig aIRecordConfig = new AIRecordConfig();
            //设置录音文件最终产出文件地址
            aIRecordConfig.setOutputFilePath(destFile.getPath());
            //设置录音文件最终产出文件对应的文件描述符
            aIRecordConfig.setOutputPfd(parcelFileDescriptor);
            //设置来源标签，便于其他app调用进行区分
            aIRecordConfig.setCallerSource(RecordSource.AUDIO_MONITOR);
            //设置输出音频格式内容
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setSampleRate(16000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();
            // The recorder is given 16 kHz mono 16-bit PCM as input and is asked to encode it as
            // AAC in an ADTS stream at 256000 bit/s.
            aIRecordConfig.setAudioFormat(audioFormat);
            //设置aac输出mime
            aIRecordConfig.setOutputMimeType(MediaFormat.MIMETYPE_AUDIO_AAC);
            //设置ADTS格式封装aac输出录音文件
            aIRecordConfig.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            //设置输出音频编码码率
            aIRecordConfig.setAudioEncodingBitRate(256000);
            AIRecorderManager.instance.setRecordConfig(aIRecordConfig);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Log.i(TAG, "audiomonitor startRecording pre");
        AIRecorderManager.instance.startRecording();
        Log.i(TAG, "audiomonitor startRecording after");


        MQSUtils.track(MQSUtils.VOIP_RECORD, MiuiVoipRecorderService.activePlayerPkgName);
        // Publishes "true" through VoipContentProvider; stopRecoring writes "false".
        VoipContentProvider.updateVoipstatusExternal("true", mContext);

        // Taken after startRecording returns, so the reported length leaves out setup time.
        mStartRecordTime = SystemClock.elapsedRealtime();
    }

    /**
     * Stops the recorder and reports the file path and the elapsed time through ProviderUtil. For
     * example, a start mark of 10000 and a stop at 70000 gives 60000 ms. It then clears the
     * provider status.
     */
    private void stopRecoring() {
        Log.i(TAG, "stopRecoring Enter");
        AIRecorderManager.instance.stopRecording();
        String path = FileNameUtil.getFileName(false);
        ProviderUtil.notifyRecording(mContext, path,
                SystemClock.elapsedRealtime() - mStartRecordTime);
        VoipContentProvider.updateVoipstatusExternal("false", mContext);
    }


    /**
     * Sets the overlay window type, format and flags, and its first position at the right edge,
     * three fifths of the way down. FLAG_NOT_FOCUSABLE lets key input go to the app below, and
     * FLAG_SHOW_WHEN_LOCKED keeps the window over the lock screen.
     */
    private void updateLayoutParams() {

        Log.i(TAG, " updateLayoutParams enter ");

        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //更新悬浮窗宽高度
        if (mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE) {
            // No mSpacing is taken off here, so the window touches the right edge until changeView
            // re-docks it.
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_start_width);
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources()
                    .getDimensionPixelSize(R.dimen.airecord_layout_start_width);
        } else {
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_stop_width);
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources()
                    .getDimensionPixelSize(R.dimen.airecord_layout_stop_width) - mAIRecorderLayout.mSpacing;
        }

        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The division runs before the multiplication: a 2400-pixel-high screen gives 480 * 3 =
        // 1440.
        mLayoutParams.y = (mContext.getResources().getDisplayMetrics().heightPixels) / 5 * 3;

        Log.i(TAG, " updateLayoutParams exit (x,y)=(" + mLayoutParams.x + "," + mLayoutParams.y + ")   (width,height)=(" + mLayoutParams.width + "," + mLayoutParams.height + ")");
    }

    /**
     * Releases the callbacks and the binding, removes the window and stops an active recording. It
     * leaves the state at STOP, so a rebuilt window starts fresh.
     */
    @Override
    public void destroy() {

        Log.i(TAG, "UI destroy() enter");
        AIRecorderManager.instance.unregisterAIRecorderServiceStateCallback(mAIRecorderServiceStateCallback);
        AIRecorderManager.instance.unregisterRecorderCallback(mAiRecorderServiceCallback);
        // unbindService throws IllegalArgumentException on a connection that is not bound.
        // destroy() must therefore run once per bind; a window rebuilt after it binds again.
        mContext.unbindService(mServiceConnection);

        if (mAIRecorderLayout != null) {
            mAIRecorderLayout.setVisibility(View.GONE);
            // Detaches the window at once. The null set next is what showLayout, hiddenLayout and
            // changeView test for.
            mWindowManager.removeViewImmediate(mAIRecorderLayout);
            mAIRecorderLayout = null;
            Log.i(TAG, "VoipRecorderViewManagerAI set mAIRecorderLayout to null");
        }

        // Still START or PAUSE here only when destroy() runs without the destroy view having run
        // first.
        if(mRecordUIState == UI_STATE_START || mRecordUIState == UI_STATE_PAUSE){
            stopRecoring();
        }

        mRecordUIState = UI_STATE_STOP;
        Log.i(TAG, "UI destroy() exit");

    }

    /**
     * A window rebuilt here starts in the stop view, because destroy left the state at STOP.
     */
    @Override
    public void showLayout() {

        Log.i(TAG, "showLayout()  enter");
        // Rebuilds the window if destroy() has removed it, and binds and registers again what
        // destroy() released.
        if (mAIRecorderLayout == null) {

            createSmallView();
            initAIRecorder();
        }

        mAIRecorderLayout.setVisibility(View.VISIBLE);
        Log.i(TAG, "showLayout()  exit");
    }

    @Override
    public void hiddenLayout() {

        Log.i(TAG, "hiddenLayout()  enter");

        // Rebuilds as well, so hiding after destroy() adds the window, binds the service and
        // registers the callbacks again before hiding the window.
        if (mAIRecorderLayout == null) {

            createSmallView();
            initAIRecorder();
        }

        mAIRecorderLayout.setVisibility(View.GONE);
        Log.i(TAG, "hiddenLayout()  exit");
    }

    /**
     * Maps true to START and false to STOP. Each goes through the checks in changeView, so
     * starting while already recording does nothing.
     */
    @Override
    public void setViewStart(boolean changeToStart) {
        if (changeToStart) {
            changeView(UI_STATE_START);
        } else {
            changeView(UI_STATE_STOP);
        }
    }
}

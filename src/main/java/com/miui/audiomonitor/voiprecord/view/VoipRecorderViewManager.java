/*
 * Manages a floating overlay window that switches VoIP loopback recording on and off and shows the
 * elapsed recording time. The constructor gets the window manager and the shared audio manager,
 * then builds and attaches the overlay while it is still hidden. After that it checks a stored
 * preference and starts recording on its own if the preference is set. Tapping the icon flips the
 * manager's state, and changeView swaps the icon, the width and the timer, then moves the window
 * to the nearest side edge. The close button turns loopback off, removes the window and stops the
 * recorder service. createSmallView must run before changeView, because changeView reads the
 * layout and mRecordTimer that it sets up.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.datacapture.AudioMonitorManagerVoip;

public class VoipRecorderViewManager implements FloatingViewManager {

    public static final String TAG = "VoipRecorderViewManager";

    private WindowManager mWindowManager;
    /**
     * Static and assigned in createSmallView; changeView restarts it from zero on start and stops
     * it on stop.
     */
    public static Chronometer mRecordTimer;
    /**
     * Static parameters shared by updateLayoutParams and changeView; the x kept from the last call
     * decides which edge changeView snaps to.
     */
    public static WindowManager.LayoutParams mLayoutParams;
    private VoipRecorderLayout mVoipRecorderLayout;
    private AudioMonitorManagerVoip mManager;
    public static Context mContext;
    /**
     * Stays true for CLICK_DELAY ms after a handled tap, so repeated taps in that window are
     * ignored.
     */
    public boolean isClick = false;
    private Handler mHandler;
    private static final int CLICK_DELAY = 300;

    public VoipRecorderViewManager(Context context) {
        // With a null context the constructor returns early and leaves every field unset.
        if (context == null) {
            Log.e(TAG, "VoipRecorderViewManager() context null");
            return;
        }
        mHandler = new Handler();
        mContext = context;
        mManager = AudioMonitorManagerVoip.getInstance(mContext);
        mLayoutParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mVoipRecorderLayout == null) {
            createSmallView();
        }
        // Runs after the layout exists, because setViewStart calls changeView, which needs the
        // layout views and mRecordTimer.
        updateAutoRecordState();
    }

    private void updateAutoRecordState() {
        Log.i(TAG, "updateAutoRecordState enter ");
        SharedPreferences share = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        // A missing key gives the empty default, and only the exact string "true" starts
        // recording.
        String autoRecord = share.getString("persist.sys.voip_record.always_on", "");
        if (autoRecord.equals("true")) {
            setViewStart(true);
        }
        Log.i(TAG, "updateAutoRecordState exit ");
    }

    @Override
    public void hiddenLayout() {
        // Hiding also creates and attaches the window if it has not been built yet.
        if (mVoipRecorderLayout == null) {
            createSmallView();
        }
        if (mVoipRecorderLayout != null) {
            mVoipRecorderLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLayout() {
        Log.i(TAG, "showLayout enter");
        // After destroy, showing again builds and adds a new window.
        if (mVoipRecorderLayout == null) {
            createSmallView();
        }
        mVoipRecorderLayout.setVisibility(View.VISIBLE);
        Log.i(TAG, "showLayout exit");
    }

    @Override
    public void destroy() {
        Log.i(TAG, " destroy enter");
        if (mVoipRecorderLayout != null) {
            mVoipRecorderLayout.setVisibility(View.GONE);
            // The view is removed from the window manager before the reference is cleared.
            // mManager.exit() below runs even when no layout exists.
            mWindowManager.removeView(mVoipRecorderLayout);
            mVoipRecorderLayout = null;
            Log.i(TAG, "VoipRecorderViewManager set mVoipRecorderLayout to null");
        }
        mManager.exit();
        Log.i(TAG, " destroy exit");
    }

    public void createSmallView() {
        Log.i(TAG, "createSmallView enter");
        if (mVoipRecorderLayout == null) {
            mVoipRecorderLayout = new VoipRecorderLayout(mContext);
        }

        // Sets type, gravity, size and position from the manager's current state before the view
        // is added.
        updateLayoutParams();

        mVoipRecorderLayout.setBackgroundColor(Color.TRANSPARENT);
        mVoipRecorderLayout.setBackgroundResource(R.drawable.back_ground_round);
        // The window is added in the GONE state; it only appears after showLayout.
        mVoipRecorderLayout.setVisibility(View.GONE);
        // Inflates the child views into the layout; every findViewById call below depends on this.
        View.inflate(mContext, R.layout.floating_view_minimized_voip, mVoipRecorderLayout);

        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mVoipRecorderLayout.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClick) {
                    Log.i(TAG, "click floating_view_minimized_voip");
                    // The new state comes from the manager, not from the icon, so the view follows
                    // the real recording state.
                    boolean open = !mManager.isEnabled();
                    changeView(open);
                    mManager.enableLoopBack(open);
                    showLayout();
                    isClick = true;
                    // Clears the debounce flag 300 ms later on the main handler.
                    mHandler.postDelayed(() -> isClick = false, CLICK_DELAY);
                }
            }
        });

        mVoipRecorderLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click floating_view_minimized_voip close");
                // Loopback is turned off first, then the window is torn down, and only then is the
                // service stopped.
                mManager.enableLoopBack(false);
                destroy();
                Intent serviceIntent = new Intent(mContext, MiuiVoipRecorderService.class);
                mContext.stopService(serviceIntent);
            }
        });
        // The timer row stays hidden until changeView(true) shows it.
        mVoipRecorderLayout.findViewById(R.id.voip_chronometer_layout).setVisibility(View.GONE);
        mRecordTimer = mVoipRecorderLayout.findViewById(R.id.voip_chronometer);

        mWindowManager.addView(mVoipRecorderLayout, mLayoutParams);
        Log.i(TAG, "createSmallView exit");
    }

    private void changeView(boolean isOpen) {
        ImageView im = mVoipRecorderLayout.findViewById(R.id.imageView);
        if (isOpen) {
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_start_width);
            im.setBackgroundResource(R.drawable.voip_record_start_3x);

            // Setting the base to now makes the timer count from 00:00 at each start.
            mRecordTimer.setBase(SystemClock.elapsedRealtime());
            mRecordTimer.start();
            mVoipRecorderLayout.findViewById(R.id.voip_chronometer_layout).setVisibility(View.VISIBLE);
        } else {
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_stop_width);
            im.setBackgroundResource(R.drawable.voip_record_stop_3x);

            mRecordTimer.stop();
            mVoipRecorderLayout.findViewById(R.id.voip_chronometer_layout).setVisibility(View.GONE);
        }
        // 如果在左侧，layout.x = mSpacing 否则为：layout.x = 屏幕宽度 - 显示宽度 - mSpacing
        if (mLayoutParams.x <= mContext.getResources().getDisplayMetrics().widthPixels/2) {
            mLayoutParams.x = mVoipRecorderLayout.mSpacing;
        } else {
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels - mLayoutParams.width - mVoipRecorderLayout.mSpacing;
        }
        // Applies the new width and x to the window that is already attached.
        mWindowManager.updateViewLayout(mVoipRecorderLayout, mLayoutParams);
        Log.i(TAG," changeView (x,y)=("+mLayoutParams.x +"," +mLayoutParams.y+")" +
                "   (width,height)=("+mLayoutParams.width+","+mLayoutParams.height+")");
    }

    private void updateLayoutParams() {
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Width and the right-edge x depend on whether recording is already enabled, so a rebuilt
        // view matches the current state.
        if (mManager.isEnabled()) {
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_start_width);
            //当开始录音时 放置在屏幕右侧
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_start_width);
        } else {
            mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_stop_width);
            //当停止录音时 放置在屏幕右侧
            mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_stop_width);
        }
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The integer division happens first. Example: height 2342 gives 2342/5 = 468, and 468*3 =
        // 1404, so the window sits about 60% of the way down.
        mLayoutParams.y = mContext.getResources().getDisplayMetrics().heightPixels/5*3;
        Log.i(TAG," updateLayoutParams (x,y)=("+mLayoutParams.x +"," +mLayoutParams.y+")" +
                "   (width,height)=("+mLayoutParams.width+","+mLayoutParams.height+")");
    }

    @Override
    public void setViewStart(boolean openState) {
        // Updates the manager first and then the view. Unlike a tap, this skips the debounce and
        // does not call showLayout.
        mManager.enableLoopBack(openState);
        changeView(openState);
    }
}

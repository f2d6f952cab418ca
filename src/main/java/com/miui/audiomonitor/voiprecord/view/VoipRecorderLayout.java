/*
 * Implements a floating recorder bubble: a LinearLayout placed by WindowManager with the static
 * VoipRecorderViewManager.mLayoutParams, which it changes directly before each updateViewLayout
 * call. Touches go to the children until the finger moves past the touch slop; after that the
 * layout takes over and drags itself. Dragging keeps x within the screen width and y within the
 * band from 1/5 to 4/5 of the screen height. On release the bubble snaps to the nearer side,
 * mSpacing pixels from the edge. A configuration change re-reads the display size and moves the
 * bubble to the right edge at 3/5 of the height. The view must already be attached with those
 * params, or updateViewLayout fails.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.utils.Utils;

public class VoipRecorderLayout extends LinearLayout {
    public static final String TAG = "VoipRecorderLayout";
    private int mTouchSlop;
    /**
     * The finger's offset inside the view, read on ACTION_DOWN, is subtracted from raw positions
     * while dragging so the same spot of the bubble stays under the finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Screen coordinates of the press, used only for the touch-slop tests.
     */
    private float mRawStartX;
    private float mRawStartY;
    private int mCurrentDisplayWidth;
    private int mCurrentDisplayHeight;
    /**
     * The gap to the screen edge after snapping. Tablets use the pad dimension and other devices
     * the phone dimension.
     */
    public int mSpacing;
    private WindowManager mWindowManager;
    public VoipRecorderLayout(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCurrentDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mCurrentDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        if (Utils.isMipadDevice()) {
            mSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_pad_spacing);
        }else {
            mSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.voip_record_layout_phone_spacing);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        mCurrentDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mCurrentDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: 1080x2400 display, params.width 200, mSpacing 40 gives x = 1080-200-40 = 840
        // and y = 2400/5*3 = 480*3 = 1440, because the integer division happens first.
        VoipRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - VoipRecorderViewManager.mLayoutParams.width - mSpacing;
        VoipRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5 * 3;
        mWindowManager.updateViewLayout(this, VoipRecorderViewManager.mLayoutParams);
        Log.i(TAG," onConfigurationChanged changeView (x,y)=("+VoipRecorderViewManager.mLayoutParams.x + ","
        +VoipRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                +VoipRecorderViewManager.mLayoutParams.width + ","
                +VoipRecorderViewManager.mLayoutParams.height + ")");
        super.onConfigurationChanged(configuration);

    }

    // Takes over the touch stream once the finger has moved past the touch slop
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Returning false on DOWN lets the child views receive the press, so taps still reach
            // them.
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = motionEvent.getX();
                mTouchStartY = motionEvent.getY();
                mRawStartX = motionEvent.getRawX();
                mRawStartY = motionEvent.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:
                // Once this returns true, the rest of the gesture goes to this layout's
                // onTouchEvent instead of the children.
                if (Math.abs(motionEvent.getRawX() - mRawStartX) >= mTouchSlop || Math.abs(motionEvent.getRawY() - mRawStartY) >= mTouchSlop) {
                    return true;
                }
                break;
            default: break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The raw X minus the in-view offset is the new left edge. Example: width 1080,
                // params.width 200, a new left edge of 950 is above 880, so x is clamped to 880.
                if (motionEvent.getRawX() - mTouchStartX < 0.0f) {
                    VoipRecorderViewManager.mLayoutParams.x = 0;
                }else if (motionEvent.getRawX() - mTouchStartX > mCurrentDisplayWidth - VoipRecorderViewManager.mLayoutParams.width) {
                    VoipRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - VoipRecorderViewManager.mLayoutParams.width;
                }else {
                    VoipRecorderViewManager.mLayoutParams.x = ((int) motionEvent.getRawX()) - ((int) this.mTouchStartX);
                    VoipRecorderViewManager.mLayoutParams.horizontalWeight = 1.0f;
                }
                // y is clamped to [height/5, height/5*4]; for a height of 2400 that is [480,
                // 1920]. The upper bound does not subtract the view height.
                if (motionEvent.getRawY() - mTouchStartY < mCurrentDisplayHeight / 5) {
                    VoipRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5;
                }else if (motionEvent.getRawY() - mTouchStartY > mCurrentDisplayHeight / 5 * 4) {
                    VoipRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5 * 4;
                }else {
                    VoipRecorderViewManager.mLayoutParams.y = (int) motionEvent.getRawY() - (int) mTouchStartY;
                }
                this.mWindowManager.updateViewLayout(this, VoipRecorderViewManager.mLayoutParams);
                Log.i(TAG, " onTouchEvent ACTION_MOVE (x,y)=(" + VoipRecorderViewManager.mLayoutParams.x + "," + VoipRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                        + VoipRecorderViewManager.mLayoutParams.width + ","
                        + VoipRecorderViewManager.mLayoutParams.height + ")");
                break;
            case MotionEvent.ACTION_UP:
                // Snap to the nearer side of the screen
                if (motionEvent.getRawX() < mCurrentDisplayWidth / 2) {
                    VoipRecorderViewManager.mLayoutParams.x = mSpacing;
                    this.mWindowManager.updateViewLayout(this, VoipRecorderViewManager.mLayoutParams);
                }else {
                    VoipRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - VoipRecorderViewManager.mLayoutParams.width - mSpacing;
                    this.mWindowManager.updateViewLayout(this, VoipRecorderViewManager.mLayoutParams);
                }
                Log.i(TAG," onTouchEvent ACTION_UP (x,y)=("+VoipRecorderViewManager.mLayoutParams.x + ","
                        +VoipRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                        +VoipRecorderViewManager.mLayoutParams.width + ","
                        +VoipRecorderViewManager.mLayoutParams.height + ")");
                // A release after a drag is consumed here. A release within the slop falls through
                // to the default LinearLayout handling.
                if (Math.abs(motionEvent.getRawX() - mRawStartX) >= mTouchSlop || Math.abs(motionEvent.getRawY() - mRawStartY) >= mTouchSlop) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(motionEvent);
    }
}

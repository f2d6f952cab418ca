/*
 * Provides a floating view, shown through WindowManager, that follows the finger when dragged and
 * snaps to the nearer side edge on release. It keeps no layout params of its own. Every position
 * and width change goes into the static AIRecorderViewManager.mLayoutParams and is pushed with
 * updateViewLayout, so that object must be set up and this view added to the window first. A press
 * records its start in onInterceptTouchEvent, which takes the gesture from child views once it
 * passes the touch slop. onTouchEvent then uses those start values to drag and snap.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.utils.Utils;

public class AIRecorderLayout extends LinearLayout {
    public static final String TAG = "AIRecorderLayout";
    /**
     * Pointer position inside the view at the press. Subtracting it from raw screen coordinates
     * keeps the view at the same offset under the finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Screen position at the press, used only to test whether the gesture has moved past
     * mTouchSlop.
     */
    private float mRawStartX;
    private float mRawStartY;
    private WindowManager mWindowManager;
    private int mCurrentDisplayWidth;
    private int mCurrentDisplayHeight;
    /**
     * Gap kept between the view and the left or right screen edge when the view is snapped there.
     */
    public int mSpacing;
    private int mTouchSlop;

    public AIRecorderLayout(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context)
                .getScaledTouchSlop();
        mCurrentDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mCurrentDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        if (Utils.isMipadDevice()) {
            mSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_pad_spacing);
        } else {
            mSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_spacing);
        }
        inflate(mContext, R.layout.airecord_floating_view, this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The display size is re-read because a configuration change can alter it, and all the
        // clamping below depends on it.
        mCurrentDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mCurrentDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        // On flip devices the width switches between the stop and start dimensions. The wave image
        // is hidden when Utils.isPostureClose returns true or the chronometer row is not visible.
        if (Utils.isFlipDevice()) {
            if (Utils.isPostureClose(getContext().getContentResolver()) || ((findViewById(R.id.airecord_chronometer_layout)).getVisibility() != View.VISIBLE)) {
                Log.i(TAG, "onConfigurationChanged hidden voiceView iamge");
                AIRecorderViewManager.mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_stop_width);
                (findViewById(R.id.airecord_image_voicewav)).setVisibility(View.GONE);
            } else {
                Log.i(TAG, "onConfigurationChanged show voiceView iamge");
                AIRecorderViewManager.mLayoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.airecord_layout_start_width);
                (findViewById(R.id.airecord_image_voicewav)).setVisibility(View.VISIBLE);
            }
        }
        // Re-anchors the view to the right edge at three fifths of the height. For example, a
        // width of 1080, a view width of 200 and spacing of 30 give x = 850; a height of 2400
        // gives y = 2400 / 5 * 3 = 1440, with the integer division done first.
        AIRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - AIRecorderViewManager.mLayoutParams.width - mSpacing;
        AIRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5 * 3;
        mWindowManager.updateViewLayout(this, AIRecorderViewManager.mLayoutParams);
        Log.i(TAG, " onConfigurationChanged changeView (x,y)=("
                + AIRecorderViewManager.mLayoutParams.x + "," + AIRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                + AIRecorderViewManager.mLayoutParams.width + "," + AIRecorderViewManager.mLayoutParams.height + ")");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = ev.getX();
                mTouchStartY = ev.getY();
                mRawStartX = ev.getRawX();
                mRawStartY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture away from the child views. A small
                // jitter still reaches them as a tap, while a real drag goes to onTouchEvent.
                if (Math.abs(ev.getRawX() - mRawStartX) >= mTouchSlop
                        || Math.abs(ev.getRawY() - mRawStartY) >= mTouchSlop) {
                    return true;
                }
                break;
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // x = rawX - mTouchStartX puts the view's left edge where it was relative to the
                // finger. Below zero it jumps to the left spacing, and past the display width
                // minus the view width it jumps to the right snap position.
                if (event.getRawX() - mTouchStartX < 0) {
                    AIRecorderViewManager.mLayoutParams.x = mSpacing;
                } else if (event.getRawX() - mTouchStartX > (mCurrentDisplayWidth - AIRecorderViewManager.mLayoutParams.width)) {
                    AIRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - AIRecorderViewManager.mLayoutParams.width - mSpacing;
                } else {
                    AIRecorderViewManager.mLayoutParams.x = (int) event.getRawX() - (int) mTouchStartX;
                    AIRecorderViewManager.mLayoutParams.horizontalWeight = 1.0f;
                }

                // y is kept between one fifth and four fifths of the display height; a height of
                // 2400 gives a range of 480 to 1920.
                if (event.getRawY() - mTouchStartY < mCurrentDisplayHeight / 5) {
                    AIRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5;
                } else if (event.getRawY() - mTouchStartY > mCurrentDisplayHeight / 5 * 4) {
                    AIRecorderViewManager.mLayoutParams.y = mCurrentDisplayHeight / 5 * 4;
                } else {
                    AIRecorderViewManager.mLayoutParams.y = (int) event.getRawY() - (int) mTouchStartY;
                }

                mWindowManager.updateViewLayout(this, AIRecorderViewManager.mLayoutParams);

                Log.i(TAG, " onTouchEvent ACTION_MOVE (x,y)=("
                        + AIRecorderViewManager.mLayoutParams.x + "," + AIRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                        + AIRecorderViewManager.mLayoutParams.width + "," + AIRecorderViewManager.mLayoutParams.height + ")");
                break;
            case MotionEvent.ACTION_UP:
                // On release the view snaps to whichever half holds the finger; for example, raw x
                // 400 on a 1080-wide display gives x = mSpacing.
                if (event.getRawX() < (mCurrentDisplayWidth / 2)) {
                    AIRecorderViewManager.mLayoutParams.x = mSpacing;
                    mWindowManager.updateViewLayout(this, AIRecorderViewManager.mLayoutParams);
                } else {
                    AIRecorderViewManager.mLayoutParams.x = mCurrentDisplayWidth - AIRecorderViewManager.mLayoutParams.width - mSpacing;
                    mWindowManager.updateViewLayout(this, AIRecorderViewManager.mLayoutParams);
                }
                Log.i(TAG, " onTouchEvent ACTION_UP (x,y)=("
                        + AIRecorderViewManager.mLayoutParams.x + "," + AIRecorderViewManager.mLayoutParams.y + ")   (width,height)=("
                        + AIRecorderViewManager.mLayoutParams.width + "," + AIRecorderViewManager.mLayoutParams.height + ")");
                // A moved gesture is consumed here so it never reaches the default View handling,
                // where a clickable view would take it as a click. A still press falls through to
                // super.
                if (Math.abs(event.getRawX() - mRawStartX) >= mTouchSlop
                        || Math.abs(event.getRawY() - mRawStartY) >= mTouchSlop) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

}

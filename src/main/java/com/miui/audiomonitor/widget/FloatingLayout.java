/*
 * Lets a view placed directly in the WindowManager be dragged by changing its layout params. A
 * down records the touch point both inside the view and on screen. Once a move passes the touch
 * slop, this layout takes the gesture, and each move sets mParams.x and mParams.y so the window's
 * corner follows the finger. In voip mode a down shrinks the window to a fixed width, and an up
 * restores the saved width and snaps the window to the nearer side edge. setParams must be called
 * with the params the view was added with before any touch or configuration change, because every
 * one of these paths writes to them.
 */
package com.miui.audiomonitor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.miui.audiomonitor.R;

public class FloatingLayout extends LinearLayout{
    private static final String TAG = "karaoke.FloatingLayout";
    private static final int INVALID_HEIGHT = -1;
    /**
     * Gates updateViewLayout in updateViewPosition and onConfigurationChanged; while it is false
     * the params still change but the window does not move.
     */
    boolean mIsActive = false;
    Context mContext;
    WindowManager.LayoutParams mParams = null;
    float mRawStartX = 0;
    float mRawStartY = 0;
    int mStatusBarHeight = INVALID_HEIGHT;
    int mTouchSlop = INVALID_HEIGHT;
    float mTouchStartX = 0;
    float mTouchStartY = 0;
    WindowManager mWindowManager = null;
    /**
     * Width saved by changeToMoveView and put back by changeToStaticView, so a down must come
     * before the up that restores it.
     */
    int mWidth;
    protected boolean misVoip = false;
    int mDisplayWidth;
    int mDisplayHeight;

    public FloatingLayout(Context context){
        super(context);
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
    }

    public void setActive(boolean isActive){
        mIsActive = isActive;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.i(TAG, "onInterceptTouchEvent:" + event);
        if(event == null){
            Log.e(TAG, "onInterceptTouchEvent event null");
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mRawStartX = event.getRawX();
                mRawStartY = event.getRawY();
                if(misVoip){
                    changeToMoveView();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float xOffset = event.getRawX() - mRawStartX;
                float yOffset = event.getRawY() - mRawStartY;
                // Returning true sends the remaining moves and the up to onTouchEvent and cancels
                // the child's gesture; below the slop the child still receives the tap.
                boolean isNeedIntercept = Math.abs(xOffset) >= mTouchSlop || Math.abs(yOffset) >= mTouchSlop;
                return isNeedIntercept;
            }
            case MotionEvent.ACTION_UP:
                // A tap that a child keeps never reaches onTouchEvent, so the width is restored
                // here.
                if(misVoip){
                    changeToStaticView();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent:" + event);
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Taking the down where no child does is what brings the moves and the up here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Subtracting the grab point inside the view keeps the same spot under the finger;
                // for example, a raw x of 500 with a grab at 40 puts the left edge at 460.
                updateViewPosition((int)(event.getRawX() - mTouchStartX), (int)(event.getRawY() - mTouchStartY));
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "mTouchSlop:" + mTouchSlop);
                float xOffset = event.getRawX() - mRawStartX;
                float yOffset = event.getRawY() - mRawStartY;
                if(misVoip){
                    changeToStaticView();
                }
                // True only for a drag; an up within the slop of the down point is reported as not
                // handled.
                return Math.abs(xOffset) >= mTouchSlop || Math.abs(yOffset) >= mTouchSlop;
            default:
                break;
        }
        return false;
    }

    protected void changeToMoveView(){
        mWidth = mParams.width;
        mParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.float_view_min_move_x);
        this.setBackgroundResource(R.drawable.back_ground_round);
        mWindowManager.updateViewLayout(this, mParams);
    }
    protected void changeToStaticView(){
        mParams.width = mWidth;
        // The display size is read again because it may have changed since the down, for example
        // after a rotation.
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        // Snaps to whichever half holds the left edge: with a 1080 px display and a 200 px width,
        // x = 600 lies in the right half and becomes 880, while x = 400 becomes 0.
        if(mParams.x >= mDisplayWidth/2){
            mParams.x = mDisplayWidth - mParams.width;
            this.setBackgroundResource(R.drawable.back_ground_right);
        }else{
            mParams.x = 0;
            this.setBackgroundResource(R.drawable.back_ground_left);
        }
        mWindowManager.updateViewLayout(this, mParams);
        // Gives subclasses a chance to adjust the params again after the snap.
        checkConfiguration();
    }

    protected void updateViewPosition(int x, int y){
        // The status bar height is measured on the first move and then kept.
        if(mStatusBarHeight == INVALID_HEIGHT){
            mStatusBarHeight = getStatusBarHeight();
        }
        mParams.x = x;
        // Raw touch coordinates start at the top of the screen, so the status bar height is taken
        // off y.
        mParams.y = y - mStatusBarHeight;
        if(mIsActive){
            mWindowManager.updateViewLayout(this, mParams);
        }else{
            Log.v(TAG, "floating layout is inactive");
        }
    }

    protected int getStatusBarHeight(){
        Rect frame = new Rect();
        // The top of the visible display frame is the space taken above the content, which is used
        // here as the status bar height.
        getRootView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public void setParams(WindowManager.LayoutParams params){
        mParams = params;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkConfiguration();
        if(mIsActive){
            mWindowManager.updateViewLayout(this, mParams);
        }else{
            Log.v(TAG, "floating layout is inactive");
        }
    }
    /**
     * Hook called after a configuration change and after each snap; it does nothing here.
     */
    public void checkConfiguration(){}
}

/*
 * Keeps the floating window inside bounds while it is dragged and after the screen changes. Each
 * move clamps x to the screen width and y to the band between one twelfth and eleven twelfths of
 * the screen height, less the view's height, and stores the result for getLastPositionX and
 * getLastPositionY. checkConfiguration, which the base class calls after a configuration change or
 * a snap, reads the real display size again, moves the window to one side edge, scales y to the
 * new height and clamps both coordinates again.
 */
package com.miui.audiomonitor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

public class FloatingLayoutSmall extends FloatingLayout{
    private static final String TAG = "karaoke.FloatingLayoutSmall";
    int lastPositionX;
    int lastPositionY;
    int mPreDisplayHeight;
    int mPreDisplayWidth;
    // Screen size tracked separately from the fields of FloatingLayout
    int mDisplayWidth = -1;
    int mDisplayHeight;
    int maxHeight;
    int minHeight;
    private static final int SCREEN_AREA_TOTAL_DIVISION = 12;
    private static final int SLIDING_LOWER_BORDER = 11;
    public FloatingLayoutSmall(Context context){
        super(context);
        misVoip = false;
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        // maxHeight and minHeight hold the longer and the shorter side of the screen, whatever the
        // orientation.
        if(mDisplayWidth > mDisplayHeight){
            maxHeight = mDisplayWidth;
            minHeight = mDisplayHeight;
        }else{
            maxHeight = mDisplayHeight;
            minHeight = mDisplayWidth;
        }
    }

    public FloatingLayoutSmall(Context context, boolean isVoip){
        super(context);
        misVoip = isVoip;
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        if(mDisplayWidth > mDisplayHeight){
            maxHeight = mDisplayWidth;
            minHeight = mDisplayHeight;
        }else{
            maxHeight = mDisplayHeight;
            minHeight = mDisplayWidth;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void updateViewPosition(int x, int y) {
        // The height is cached as in the base class, but y is used as given here and the height is
        // not taken off it.
        if(mStatusBarHeight == -1){
            mStatusBarHeight = getStatusBarHeight();
        }
        updatePositionX(x);
        updatePositionY(y);
        Log.i(TAG, "updateViewPosition x-y:" + mParams.x + "-" + mParams.y);
        Log.i(TAG, "updateViewPosition w-h:" + mParams.width + "-" + mParams.height);
        // Unlike the base class, this applies the layout whether or not the layout is active.
        mWindowManager.updateViewLayout(this, mParams);
    }

    private void updatePositionX(int x){
        if(x < 0){
            mParams.x = 0;
        }else if(x > mDisplayWidth - getWidth()){
            Log.i(TAG, "updatePositionX mDisplayWidth-this.mParams.width:" + mDisplayWidth + "-" + getWidth());
            mParams.x = mDisplayWidth - getWidth();
        }else{
            mParams.x = x;
        }
        lastPositionX = mParams.x;
    }

    private void updatePositionY(int y){
        // With a 2400 px height the band starts at y = 200, and a view 300 px tall stops at
        // 2400*11/12 - 300 = 1900; multiplying before dividing keeps the integer result exact.
        if(y < mDisplayHeight / SCREEN_AREA_TOTAL_DIVISION){
            mParams.y = mDisplayHeight / SCREEN_AREA_TOTAL_DIVISION;
        }else if(y > mDisplayHeight*SLIDING_LOWER_BORDER/SCREEN_AREA_TOTAL_DIVISION - getMeasuredHeight()){
            mParams.y = mDisplayHeight*SLIDING_LOWER_BORDER/SCREEN_AREA_TOTAL_DIVISION - getMeasuredHeight();
        }else{
            mParams.y = y;
        }
        lastPositionY = mParams.y;
    }

    @Override
    public void checkConfiguration(){
        mPreDisplayWidth = mDisplayWidth;
        mPreDisplayHeight = mDisplayHeight;
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full screen size, including system bars.
        getContext().getDisplay().getRealMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        // An x beyond the window's width goes to the right edge; anything else goes to the left
        // edge.
        if(mParams.x > mParams.width){
            mParams.x = mDisplayWidth - mParams.width;
        }else{
            mParams.x = 0;
        }
        // y keeps its share of the height: y = 1000 on a 2400 px screen becomes 450 on a 1080 px
        // one.
        mParams.y = (int)(mParams.y * ((double)mDisplayHeight / (double)mPreDisplayHeight));
        // The clamps then pull the edge-snapped x and the scaled y back inside the bounds for the
        // new size.
        updatePositionX(mParams.x);
        updatePositionY(mParams.y);
        mWindowManager.updateViewLayout(this, mParams);
    }
    public int getLastPositionX(){
        return lastPositionX;
    }
    public int getLastPositionY(){
        return lastPositionY;
    }
}

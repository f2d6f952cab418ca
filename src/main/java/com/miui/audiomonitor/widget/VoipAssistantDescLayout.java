/*
 * Builds a two-page, swipeable introduction once its XML children have been inflated. Each page
 * pairs an image with a text resource, and a VoiceAssistantAdapter feeds the pages to the
 * ViewPager child.
 */
package com.miui.audiomonitor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.miui.audiomonitor.NoteView;
import com.miui.audiomonitor.R;
import com.miui.audiomonitor.adapter.VoiceAssistantAdapter;

import java.util.ArrayList;
import java.util.List;

public class VoipAssistantDescLayout extends LinearLayout {

    private static final String TAG = "VoipAssistantDescLayout";
    private Context mContext;

    private ViewPager mScreenView;

    public VoipAssistantDescLayout(Context context) {
        // The shorter constructors chain down to the three-argument one, which already stores the
        // context.
        this(context, null);
        mContext = context;
    }

    public VoipAssistantDescLayout(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
        mContext = context;
    }

    public VoipAssistantDescLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation finishes, so this is the earliest point where the
        // ViewPager can be found.
        startAddScreen();
    }

    /**
     * 开启滑动显示图片
     * 1. 获取ViewPager，并new List<View>给adapter
     * 2. List<View>中的viewItem,通过 new NoteView(context, imageId, contentId)获得
     * 3. 获取viewpager并setAdapter
     */
    private void startAddScreen(){
        Log.d(TAG, "startAddScreen: begin");
        // Requires a child with id screen_view; if it is missing, findViewById returns null and
        // setAdapter throws a NullPointerException.
        mScreenView = findViewById(R.id.screen_view);
        Log.d(TAG, "startAddScreen: mScreenView" + mScreenView);
        NoteView view1 = new NoteView(mContext, R.drawable.assistant_note1, R.string.assistant_note_one);
        NoteView view2 = new NoteView(mContext, R.drawable.assistant_note2, R.string.assistant_note_two);

        List<NoteView> mViewList = new ArrayList<>(2);
        mViewList.add(view1);
        mViewList.add(view2);

        VoiceAssistantAdapter voiceAssistantAdapter = new VoiceAssistantAdapter(mContext, mViewList);
        mScreenView.setAdapter(voiceAssistantAdapter);
        Log.d(TAG, "startAddScreen: end");
    }
}

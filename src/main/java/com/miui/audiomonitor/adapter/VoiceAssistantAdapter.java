/*
 * Shows a list of NoteView entries as ViewPager pages: for each position the pager asks for, it
 * builds a new NoteView with the entry's image and text ids and adds it to the container.
 * destroyItem removes that view again, and the page key returned for each page is the view itself.
 */
package com.miui.audiomonitor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.miui.audiomonitor.NoteView;

import java.util.List;

public class VoiceAssistantAdapter extends PagerAdapter {
    private static final String TAG = VoiceAssistantAdapter.class.getSimpleName();

    private Context context;
    private List<NoteView> list;

    public VoiceAssistantAdapter(Context context, List<NoteView> noteViews) {
        this.context = context;
        this.list = noteViews;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity test works only because instantiateItem returns the added view as the page
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The list entries only supply ids; a fresh view is built for each page, so no list entry
        // is ever attached to the container.
        NoteView view = new NoteView(context);
        Log.d(TAG, "instantiateItem: position " + position);
        view.setImage(list.get(position).getImageId());
        view.setText(list.get(position).getStrId());
        container.addView(view);
        Log.d(TAG, "instantiateItem: addedView");

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

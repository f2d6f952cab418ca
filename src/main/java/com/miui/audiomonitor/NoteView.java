/*
 * Vertical layout with the image above a centred text line. The setters remember the resource ids
 * they were given, so callers can ask which picture and note a page shows.
 */
package com.miui.audiomonitor;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the assistant's description: a picture over its note.
 */
public class NoteView extends LinearLayout {
    private final ImageView mImage;
    private final TextView mText;
    /**
     * Zero until setImage or the three-argument constructor supplies an id; the same holds for
     * mStrId.
     */
    private int mImageId;
    private int mStrId;

    public NoteView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mImage = new ImageView(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        // The order of addView puts the picture above the text in the vertical layout.
        addView(mImage);
        addView(mText);
    }

    public NoteView(Context context, int imageResId, int strResId) {
        this(context);
        setImage(imageResId);
        setText(strResId);
    }

    public void setImage(int imageResId) {
        mImageId = imageResId;
        mImage.setImageResource(imageResId);
    }

    public void setText(int strResId) {
        mStrId = strResId;
        mText.setText(strResId);
    }

    public int getImageId() {
        return mImageId;
    }

    public int getStrId() {
        return mStrId;
    }
}

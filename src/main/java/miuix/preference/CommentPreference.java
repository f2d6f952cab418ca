/*
 * Shows a non-interactive text row. It reads its text from android:text, turns off clickability,
 * card style and touch animation by default, and on bind writes the text into the content view
 * with vertical margins chosen for card or traditional layouts. The shorter constructors chain
 * down to the four-argument one, supplying commentPreferenceStyle and the CommentPreference style
 * as defaults. setText stores new text and calls notifyChanged so the row is rebound.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import miuix.core.util.RomUtils;

public class CommentPreference extends BasePreference {
    private CharSequence mText = "";

    public CommentPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommentPreference, defStyleAttr, defStyleRes);
        final int resId = a.getResourceId(R.styleable.CommentPreference_android_text, 0);
        // A resource id is resolved to a String; otherwise the raw text is used, which is null
        // when the attribute is absent and so replaces the empty-string initial value.
        if (resId != 0) {
            mText = context.getString(resId);
        } else {
            mText = a.getText(R.styleable.CommentPreference_android_text);
        }
        // These defaults are false, replacing the base defaults of true. A comment row is
        // therefore not clickable, not a card and not animated unless an attribute sets this.
        // The three flags are BasePreference attributes, so they are read with its styleable.
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.BasePreference, defStyleAttr, defStyleRes);
        setClickable(a.getBoolean(R.styleable.BasePreference_clickable, false));
        setCardStyleEnable(a.getBoolean(R.styleable.BasePreference_cardEnable, false));
        setTouchAnimationEnable(a.getBoolean(R.styleable.BasePreference_touchAnimationEnable, false));
        a.recycle();
    }

    public CommentPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Miuix_Preference_CommentPreference);
    }

    public CommentPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.commentPreferenceStyle);
    }

    public CommentPreference(Context context) {
        this(context,null);
    }

    public void setText(int textResId) {
        setText(getContext().getString(textResId));
    }

    public void setText(String text) {
        // TextUtils.equals treats two nulls as equal, so identical or repeated text skips
        // notifyChanged and the rebind it triggers.
        if (!TextUtils.equals(text, mText)) {
            mText = text;
            notifyChanged();
        }
    }

    public CharSequence getText() {
        return mText;
    }



    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        TextView contentTV = itemView.findViewById(R.id.content);
        if (contentTV != null) {
            // The cast requires the content view's parent to supply LinearLayout params; any other
            // kind makes it throw ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentTV.getLayoutParams();
            // The card choice is recomputed here from the theme attribute with the same rule as
            // BasePreference.init rather than taken from enabledCardStyle(), so setCardStyleEnable
            // or the cardEnable attribute do not change these margins.
            TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.preferenceCardStyleEnable});
            int cardStyle = a.getInt(0, 1);
            a.recycle();
            boolean isCardStyleEnable = cardStyle == 2 || (RomUtils.getHyperOsVersion() > 1 && cardStyle == 1);
            int marginId = isCardStyleEnable ? R.dimen.miuix_preference_comment_margin_vertical_card : R.dimen.miuix_preference_comment_margin_vertical_traditional;
            int margin = getContext().getResources().getDimensionPixelSize(marginId);
            params.setMargins(0, margin, 0, margin);
            contentTV.setText(mText);
        }
    }
}

/*
 * Holds per-row display flags for a preference (clickability, card style, touch animation and
 * accessibility) and exposes them through the PreferenceBehavior getters and setters. Every
 * constructor ends in init, which reads the flags from XML attributes or falls back to defaults.
 * The card-style default comes from a theme attribute and the ROM version. Only the clickable flag
 * is applied here, to the row view on each bind; the other flags are only stored and returned.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import miuix.core.util.RomUtils;
import miuix.internal.util.AttributeResolver;

public class BasePreference extends Preference implements PreferenceBehavior {
    //Whether the widget clickable
    private boolean mClickable;
    //Whether accessibility is enabled for the widget
    private boolean mAccessibilityEnable;
    //Could the card style draw when the preference is clicked
    private boolean mTouchAnimationEnable;
    //Have a card style
    private boolean mCardEnable;
    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BasePreference(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // The theme value defaults to 1 when unset. Card style is on for 2, on for 1 only when
        // getHyperOsVersion() returns more than 1, and off for any other value; for example, 1
        // with version 1 gives false.
        int cardStyle = AttributeResolver.resolveInt(getContext(), R.attr.preferenceCardStyleEnable, 1);
        boolean defCardEnable = cardStyle == 2 || (RomUtils.getHyperOsVersion() > 1 && cardStyle == 1);

        if (attrs != null) {
            // Without attrs, as from the one-argument constructor, the else branch sets the same
            // defaults that the attribute reads fall back to, so both paths agree.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
            mClickable = a.getBoolean(R.styleable.BasePreference_clickable, true);
            mTouchAnimationEnable = a.getBoolean(R.styleable.BasePreference_touchAnimationEnable, true);
            // use auto style if cardEnable is not explicit set
            mCardEnable = a.getBoolean(R.styleable.BasePreference_cardEnable, defCardEnable);
            mAccessibilityEnable = a.getBoolean(R.styleable.BasePreference_accessibilityEnable, true);
            // Recycled after the last read; the TypedArray must not be touched after this point.
            a.recycle();
        } else {
            mClickable = true;
            mTouchAnimationEnable = true;
            mCardEnable = defCardEnable;
            mAccessibilityEnable = true;
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        // Applied on every bind, so a setClickable call takes effect only when the row is next
        // bound, since none of the setters here call notifyChanged.
        itemView.setClickable(mClickable);
    }

    @Override
    public boolean isTouchAnimationEnable() {
        return mTouchAnimationEnable;
    }

    @Override
    public boolean enabledCardStyle() {
        return mCardEnable;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }

    @Override
    public void setCardStyleEnable(boolean cardStyleEnable) {
        mCardEnable = cardStyleEnable;
    }

    @Override
    public void setTouchAnimationEnable(boolean touchAnimationEnable) {
        mTouchAnimationEnable = touchAnimationEnable;
    }

    @Override
    public void setAccessibilityEnabled(boolean accessibility) {
        mAccessibilityEnable = accessibility;
    }

    @Override
    public boolean isAccessibilityEnabled() {
        return mAccessibilityEnable;
    }
}

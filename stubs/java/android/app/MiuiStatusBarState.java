/*
 * Stand-in for the MIUI framework's MiuiStatusBarState: a status-bar chip (a flag naming it, the
 * views for the standard and the mini status bar, a priority). The status bar here shows the
 * standard view of each chip, so the mini view and the priority are not kept. The builders make
 * the chip's RemoteViews: a coloured title, an optional icon and the PendingIntent run on a tap.
 */
package android.app;

import android.content.Context;
import android.widget.RemoteViews;

public class MiuiStatusBarState {
    private final String mFlag;
    private final RemoteViews mStandardView;

    public MiuiStatusBarState(String flag, RemoteViews standardView, RemoteViews miniStateView, int priority) {
        mFlag = flag;
        mStandardView = standardView;
    }

    public String getFlag() {
        return mFlag;
    }

    public RemoteViews getStandardView() {
        return mStandardView;
    }

    public abstract static class ViewBuilder {
        private final Context mContext;
        private PendingIntent mPendingIntent;
        private int mBackgroundColor;
        private String mTitle;
        private int mAppIcon;

        ViewBuilder(Context context) {
            mContext = context;
        }

        public ViewBuilder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        public ViewBuilder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public ViewBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public ViewBuilder setAppIcon(int resId) {
            mAppIcon = resId;
            return this;
        }

        public RemoteViews build() {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), android.R.layout.simple_list_item_1);
            views.setTextViewText(android.R.id.text1, mTitle);
            views.setInt(android.R.id.text1, "setBackgroundColor", mBackgroundColor);
            views.setTextViewCompoundDrawablesRelative(android.R.id.text1, mAppIcon, 0, 0, 0);
            if (mPendingIntent != null) {
                views.setOnClickPendingIntent(android.R.id.text1, mPendingIntent);
            }
            return views;
        }
    }

    public static class StandardViewBuilder extends ViewBuilder {
        public StandardViewBuilder(Context context) {
            super(context);
        }
    }

    public static class MiniStateViewBuilder extends ViewBuilder {
        public MiniStateViewBuilder(Context context) {
            super(context);
        }
    }
}

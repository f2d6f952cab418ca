/*
 * Turns any context into the application-wide one.
 */
package com.miui.audiomonitor.distaudio.utils;

import android.app.Application;
import android.content.Context;

import java.util.Objects;

public final class AndroidUtils {

    private AndroidUtils() {}

    /**
     * An Application is returned as is; otherwise the application context, or the input when that
     * is null; null input throws.
     */
    public static Context getSafeContext(Context context) {
        // check context
        Objects.requireNonNull(context, "context is null");
        if (context instanceof Application) {
            return context;
        }
        Context ac = context.getApplicationContext();
        return ac != null ? ac : context;
    }
}

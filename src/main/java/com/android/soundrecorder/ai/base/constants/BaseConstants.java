/*
 * Two string keys, one for a request result and one for a caller package name.
 */
package com.android.soundrecorder.ai.base.constants;

public class BaseConstants {
    public static final String REQUEST_RESULT = "request_result";
    public static final String CALLER_PACKAGE_NAME = "callerPackageName";
}

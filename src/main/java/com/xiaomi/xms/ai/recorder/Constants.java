/*
 * Builds the summary and recognition content uris once, from one shared provider authority, so
 * every query or observer on them targets the same provider.
 */
package com.xiaomi.xms.ai.recorder;

import android.net.Uri;

/**
 * Content uris of the recorder app's summary and recognition tables.
 */
public class Constants {
    private static final String AUTHORITY = "com.android.soundrecorder.airecordprovider";
    public static final Uri SUMMARY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/summary");
    public static final Uri RECOG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recognize");
}

/*
 * Looks up stored text for a recording by its sha1 through the content resolver, reading a summary
 * table and a recognition table. Each query binds the sha1 as a selection argument and closes its
 * cursors in finally. Any exception is logged and swallowed, and the method returns whatever value
 * it had read before the failure. querySummaryOrRecognizeData combines both tables and prefers a
 * non-empty summary, while the other two methods each read one table.
 */
package com.xiaomi.xms.ai.recorder.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.xms.ai.recorder.Constants;

public class DatabaseHelper {
    public static final String TAG = "DatabaseHelper";
    private static final String JSON_KEY_RESULT_CONTENT = "resultContent";
    private static final String JSON_KEY_THEME = "theme";
    private static final String TABLE_INDEX_SUMMARY_RESULT = "summary_result";
    private static final String TABLE_INDEX_RECOGNIZE_SENTENCE = "content";

    /**
     * Returns the summary text for sha1. When that is null or empty, it returns the content column
     * of the lowest-_id recognition row, and null if neither yields anything.
     */
    public static String querySummaryOrRecognizeData(String sha1, Context context) {
        String selection = "sha1 = ?";
        String[] selectionArgs = new String[]{sha1};
        Cursor summaryCursor = null;
        Cursor recognizeCursor = null;
        String summary = null;
        String sentence = null;
        try {
            summaryCursor = context.getContentResolver().query(Constants.SUMMARY_CONTENT_URI, null, selection, selectionArgs, null);
            if (summaryCursor != null) {
                Log.d(TAG, "querySummaryTable count: " + summaryCursor.getCount());
                if (summaryCursor.getCount() > 0) {
                    // Every matching row is read and each one overwrites summary, so the last row
                    // decides. A last row with a null column leaves summary null even if an
                    // earlier row had text.
                    while (summaryCursor.moveToNext()) {
                        // Falls back to the raw summary JSON when it has no result content
                        summary = summaryCursor.getString(summaryCursor.getColumnIndex(TABLE_INDEX_SUMMARY_RESULT));
                        // A null summary has no JSON to read, so it counts as no summary.
                        if (summary == null) {
                            continue;
                        }
                        // Throws on non-object JSON. The catch below then keeps the raw string and
                        // skips the recognition query.
                        JsonObject jsonObject = JsonParser.parseString(summary).getAsJsonObject();
                        Log.v(TAG, "querySummaryTable summary: " + summary);
                        // If resultContent holds a JSON object, getAsString throws, so summary
                        // keeps the raw JSON and the recognition query is skipped.
                        if (jsonObject.has(JSON_KEY_RESULT_CONTENT)) {
                            summary = jsonObject.get(JSON_KEY_RESULT_CONTENT).getAsString();
                        }
                    }
                }
            }
            // Only an empty summary triggers this second query, so sentence stays null whenever a
            // summary was found. Example: a row holding {"resultContent":""} sets summary to ""
            // and falls through to here.
            if (TextUtils.isEmpty(summary)) {
                recognizeCursor = context.getContentResolver().query(Constants.RECOG_CONTENT_URI, null, selection, selectionArgs, "_id ASC");
                if (recognizeCursor != null && recognizeCursor.getCount() > 0 && recognizeCursor.moveToFirst()) {
                    sentence = recognizeCursor.getString(recognizeCursor.getColumnIndex(TABLE_INDEX_RECOGNIZE_SENTENCE));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "querySummaryOrRecognizeData error :" + e);
        } finally {
            // Both cursors are closed even when a query or parse throws. recognizeCursor stays
            // null unless the fallback query ran.
            if (summaryCursor != null) {
                summaryCursor.close();
            }
            if (recognizeCursor != null) {
                recognizeCursor.close();
            }
        }
        return TextUtils.isEmpty(summary) ? sentence : summary;
    }

    /**
     * Reads only the first matching summary row. It returns that row's theme member, or the raw
     * summary string when there is no theme or parsing throws, or null when no row matches.
     */
    public static String querySummary(String sha1, Context context) {
        String selection = "sha1 = ?";
        String[] selectionArgs = new String[]{sha1};
        Cursor cursor = null;
        String summary = null;
        try {
            cursor = context.getContentResolver().query(Constants.SUMMARY_CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "querySummaryTable count: " + cursor.getCount());
                // On a fresh cursor moveToNext lands on the first row, so later rows are ignored,
                // unlike the loop in querySummaryOrRecognizeData.
                if (cursor.moveToNext()) {
                    // Falls back to the raw summary JSON when it has no theme
                    summary = cursor.getString(cursor.getColumnIndex(TABLE_INDEX_SUMMARY_RESULT));
                    JsonObject jsonObject = JsonParser.parseString(summary).getAsJsonObject();
                    Log.v(TAG, "querySummaryTable summary: " + summary);
                    if (jsonObject.has(JSON_KEY_THEME)) {
                        summary = jsonObject.get(JSON_KEY_THEME).getAsString();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "querySummary error :" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return summary;
    }

    /**
     * Returns the content column of the first recognition row in ascending _id order, the same row
     * querySummaryOrRecognizeData falls back to. Later rows are not joined, and with no matching
     * row the result is null.
     */
    public static String queryRecognizeData(String sha1, Context context) {
        String selection = "sha1 = ?";
        String[] selectionArgs = new String[]{sha1};
        Cursor cursor = null;
        String sentence = null;
        try {
            cursor = context.getContentResolver().query(Constants.RECOG_CONTENT_URI, null, selection, selectionArgs, "_id ASC");
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "queryRecognizeData count: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    sentence = cursor.getString(cursor.getColumnIndex(TABLE_INDEX_RECOGNIZE_SENTENCE));
                    Log.v(TAG, "queryRecognizeData sentence: " + sentence);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryRecognizeData error :" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sentence;
    }
}

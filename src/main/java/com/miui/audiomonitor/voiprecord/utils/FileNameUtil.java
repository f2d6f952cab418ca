/*
 * Builds the path of the .aac file for an app recording in Recordings.APP_RECORD_DIR, creating the
 * directory if needed. The name joins a title for the active app, the user name when it passes
 * isValidUserName, and a timestamp fixed by the start call. Static fields carry state between
 * calls. A start request clears the previous name and takes a new timestamp, and any later call
 * that produces a different name renames the previous file to it.
 */
package com.miui.audiomonitor.voiprecord.utils;

import android.util.Log;

import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.os.Build;
import miui.provider.Recordings;

public class FileNameUtil {
    private static String TAG = "FileNameUtil";
    private static String mPreviousFileName = "";
    private static String appName = "";
    private static String dateName = "";

    public static String getFileName(boolean isStartRecordRequest) {
        Log.i(TAG, "getFileName enter");
        String path = Recordings.APP_RECORD_DIR;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String dateFormat = "yyyyMMddHHmmss";
        // Precondition: CloudControlUtil must be initialised so sPakages is non-null. appName is
        // static; it is looked up again for each active package, and a package that is not in
        // the list gets the generic fallback.
        if (!(MiuiVoipRecorderService.activePlayerPkgName == null) && !MiuiVoipRecorderService.activePlayerPkgName.equals("")) {
            // Reset only when a package is active; with none, the earlier appName is reused, or ""
            // before any call has set it.
            appName = "";
            String language = Locale.getDefault().getLanguage();
            if (language.equals("zh")) {
                // There is no break, so if a package appears twice the last matching title wins.
                for (int i = 0; i < CloudControlUtil.sPakages.length; i++) {
                    if (MiuiVoipRecorderService.activePlayerPkgName.equals(CloudControlUtil.sPakages[i])) {
                        appName = CloudControlUtil.sTitleName[i] + "录音";
                    }
                }
                if (appName.isEmpty()) {
                    appName = "应用录音";
                }

            } else {
                for (int i = 0; i < CloudControlUtil.sPakages.length; i++) {
                    if (MiuiVoipRecorderService.activePlayerPkgName.equals(CloudControlUtil.sPakages[i])) {
                        appName = CloudControlUtil.sTitleName_en[i] + "Recording";
                    }
                }
                if (appName.isEmpty()) {
                    appName = "AppRecording";
                }
            }
        }
        // For com.tencent.mm with the built-in CN table, a Chinese locale gives "微信录音_" plus a
        // 14-digit time, and any other locale gives "WeChatRecording_" plus that time; a valid
        // user name adds a space and the name before the underscore.
        Date curDate = new Date();
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        // dateName is set only here, so a first call with false yields a name ending in "_.aac".
        if (isStartRecordRequest) {
            mPreviousFileName = "";
            dateName = sdf.format(curDate);
        }
        String filename = "";
        if (!isValidUserName()) {
            filename = path + "/" + appName + "_" + dateName + ".aac";
        } else {
            filename = path + "/" + appName + " " + getUserName() + "_" + dateName + ".aac";
        }
        // The first call after a start has nothing to rename. A later call moves the file made
        // under the old name when the app title or user name has changed.
        if (!mPreviousFileName.isEmpty() && !mPreviousFileName.equals(filename)) {
            File destFile = new File(filename);
            File srcFile = new File(mPreviousFileName);
            srcFile.renameTo(destFile);
            Log.i(TAG, "getFileName rename success");

        }
        mPreviousFileName = filename;
        Log.i(TAG, "getFileName  exit, filename is " + filename);

        return filename;
    }

    /**
     * Rejects a null, empty or over-255-character name, and any containing \ / : * ? " < > | or
     * parentheses; each check fetches the name again through getUserName.
     */
    private static boolean isValidUserName() {
        if (getUserName() == null || getUserName().length() > 255 || getUserName().equals("")) {
            return false;
        }
        // 校验用户名称是否符合规范
        Pattern p = Pattern.compile("[\\\\/:*?\"<>|()]");
        Matcher m = p.matcher(getUserName());
        if (m.find()) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Always "" outside region CN. Otherwise the name comes from NotificationBarListener's static
     * userName field by reflection, with "" when that field is null or the lookup fails.
     */
    private static String getUserName() {
             if(Build.getRegion().equals("CN")) {
                try {
                    String userName = (String) Class.forName("com.miui.audiomonitor.NotificationBarListener").getField("userName").get(null);
                    if(userName != null) {
                        return userName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return "";
    }
}

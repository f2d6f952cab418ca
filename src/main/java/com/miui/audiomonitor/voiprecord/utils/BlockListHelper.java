/*
 * Keeps a package block list, taken from cloud settings, in the private SharedPreferences file
 * "data" and refreshes it at most once per calendar day. The constructor sets isAlreadyUpdate by
 * comparing today's yyyy-MM-dd string with the stored UpdatedTime. Running the thread fetches the
 * list through reflection, stores it as one ";"-joined string and then records today as the update
 * day. checkBlockList reads only the stored string, so it works without a fetch and returns false
 * until something has been stored.
 */
package com.miui.audiomonitor.voiprecord.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.miui.audiomonitor.ReflectUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BlockListHelper extends Thread {
    private static final String TAG = "BlockListHelper";
    public boolean isAlreadyUpdate = false;

    public static final String KEY_BLOCKLIST = "app_record_blocklist";
    public static final String BLOCK_LIST = "BlockList";
    public static final String UPDATE_TIME = "UpdatedTime";
    public String blockPakages;
    private Context mContext;
    private SharedPreferences settings;
    SharedPreferences.Editor editor;

    public BlockListHelper(Context context) {
        mContext = context;
        settings = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        editor =  settings.edit();
        isAlreadyUpdate = getUpdate();
    }

    /**
     * setUpdate runs even when the cloud list is null or empty, leaving the stored list as it was
     * with no refetch due until the date changes; it is skipped only if getBlockList throws.
     */
    public void run() {
        try {
            getBlockList();
            setUpdate();
        } catch (Exception e) {
            Log.e(TAG,"run exception!");
        }
    }

    private String getNowTime() {
        Date date = new Date();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        String date_str = dateformat.format(date);
        return date_str;
    }
    private synchronized boolean getUpdate() {
        String nowTime = getNowTime();

        String updateTime = settings.getString(UPDATE_TIME,"");
        if (nowTime.equals(updateTime)) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized void setUpdate() {
        String nowTime = getNowTime();
        editor.putString(UPDATE_TIME,nowTime);
        editor.commit();
    }
    /**
     * Each non-empty entry is converted to text and followed by ";": entries "a.b", "" and "c.d"
     * store "a.b;c.d;". A null or empty result returns before blockPakages is touched.
     */
    private synchronized void getBlockList() {
        Log.i(TAG, "getBlockList");
        List<Object> dataList = getCloudDataList(mContext.getContentResolver(), KEY_BLOCKLIST);
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        String data = null;

        try {
            blockPakages = "";

            for (Object message : dataList) {
                data = message.toString();
                if (TextUtils.isEmpty(data)) {
                    continue;
                }
                blockPakages+=data+";";
            }
            Log.i(TAG,"getBlockList blockPakages is : "+blockPakages);
            editor.putString(BLOCK_LIST, blockPakages);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "getBlockList exception!", e);
        }
    }

    /**
     * With "a.b;c.d;" stored, "c.d" matches but "c" does not.
     */
    public synchronized boolean checkBlockList(String pakageName) {
        blockPakages = settings.getString(BLOCK_LIST,"");
        Log.i(TAG,"checkBlockList blockPakages is : "+blockPakages);
        // Every stored entry ends with ";", so this matches whole entries only, never part of one
        // or an empty name.
        if((";" + blockPakages).contains(";" + pakageName + ";")){
            return true;
        } else {
            return false;
        }
    }
    /**
     * Calls MiuiSettings.SettingsCloudData.getCloudDataList by reflection; any failure, including
     * a missing class or method, is printed and gives null.
     */
    public static List<Object> getCloudDataList(ContentResolver resolver, String moduleName) {
        List<Object> list = null;

        try {
            Class<?> c = Class.forName("android.provider.MiuiSettings$SettingsCloudData");

            Class<?>[] parameterTypes = {ContentResolver.class, String.class};
            Object[] os = {resolver, moduleName};
            list = ReflectUtil.callStaticObjectMethod(c, List.class, "getCloudDataList", parameterTypes, os);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}

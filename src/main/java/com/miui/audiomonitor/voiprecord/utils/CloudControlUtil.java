/*
 * Holds the table of VoIP apps the recorder works with. Package names, Chinese and English titles
 * and KAY_VOIP_APPS keys sit in index-aligned arrays, next to a package list and a list of in-call
 * activity class names. initCloudData fills them from the JSON array in the global setting
 * "voiprecord". A null context, a missing or empty setting, an empty array, a parse error or no
 * complete entry falls back to useLocalConfig, which loads built-in lists chosen by
 * ro.miui.region. mflag links the two: it turns true once any source has filled the data, and
 * useLocalConfig does nothing while it is true.
 */
package com.miui.audiomonitor.voiprecord.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.miui.audiomonitor.voiprecord.voipAssistant.VoipDialogActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import miuix.core.util.SystemProperties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudControlUtil {

    private static final String TAG = "CloudControlUtil";


    /**
     * Weak so this static holder does not keep the activity alive; getWeakActivty returns null
     * when none was set or the activity has been collected.
     */
    private static WeakReference<VoipDialogActivity> voipDialogActivityWeakReference;

    private CloudControlUtil() {}

    public static VoipDialogActivity getWeakActivty(){
        if(voipDialogActivityWeakReference != null){
            return voipDialogActivityWeakReference.get();
        }
        return null;
    }
    public  static  void  setVoipDialogActivityWeakReference(VoipDialogActivity voipDialogActivity){
        voipDialogActivityWeakReference = new WeakReference<>(voipDialogActivity);
    }
    /**
     * initCloudData resets this only after the JSON parsed into a non-empty array, so an earlier
     * call's data survives later early exits.
     */
    private static boolean mflag = false;

    /**
     * Gets only complete entries, so positions here can differ from positions in sPakages.
     */
    public static List<String> sVoipPkgList = new ArrayList<>();
    /**
     * Not aligned with the package arrays; the built-in CN list, for example, has twelve activity
     * names for eight packages.
     */
    public static List<String> sAvtivityList = new ArrayList<>();
    /*
        Cloud data keys:
        1.PkgName  :  packagename
        2.TitleName: app name
        3.TitleName_en: app name in English
        4.KAY_VOIP_APPS :  kay voip apps
        5. AvtivityList  : Activitylist, separated by spaces
    */
    public static String sPakages[];
    public static String sTitleName[];
    public static String sTitleName_en[];
    public static String KAY_VOIP_APPS[];


    public static void initCloudData(Context mContext) {
        try {
            if(mContext == null){
                useLocalConfig();
                return;
            }


            String sCloundDataStr = Settings.Global.getString(mContext.getContentResolver(), "voiprecord");
            if(sCloundDataStr == null || sCloundDataStr.isEmpty()){
                useLocalConfig();
                return;
            }

            // Text that is not a JSON array throws here, and the catch turns that into the local
            // fallback.
            JSONArray jsonArray = new JSONArray(sCloundDataStr);
            if (jsonArray.length() < 1){
                useLocalConfig();
                return;
            }
            // Sized to the whole array, so an entry missing any of the five keys leaves null at
            // its index in all four arrays; FileNameUtil's lookup passes over those because equals
            // with null is false.
            sPakages = new String[jsonArray.length()];
            sTitleName = new String[jsonArray.length()];
            sTitleName_en = new String[jsonArray.length()];
            KAY_VOIP_APPS = new String[jsonArray.length()];
            // Cleared so a repeat call replaces the lists instead of appending to them, and the
            // local defaults fill them again if no new entry loads.
            sVoipPkgList.clear();
            sAvtivityList.clear();
            mflag = false;
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if(jsonObject.has("PkgName") && jsonObject.has("TitleName") &&
                        jsonObject.has("TitleName_en") &&
                        jsonObject.has("KAY_VOIP_APPS") &&
                        jsonObject.has("AvtivityList")
                )
                {
                    mflag = true;
                    sPakages[i] = jsonObject.getString("PkgName");
                    sVoipPkgList.add(jsonObject.getString("PkgName"));
                    sTitleName[i] = jsonObject.getString("TitleName");
                    sTitleName_en[i] = jsonObject.getString("TitleName_en");
                    KAY_VOIP_APPS[i] = jsonObject.getString("KAY_VOIP_APPS");
                    String str = jsonObject.getString("AvtivityList");
                    // Splits on single spaces: "A B" gives A and B, while two spaces in a row add
                    // an empty name.
                    String arr[] =str.split(" ");
                    for(String s:arr){
                        sAvtivityList.add(s);
                    }

                }
            }

            if(!mflag){
                // Reached when no entry had all five keys.
                useLocalConfig();
            }
        } catch (Exception e) {
            // If the exception comes after a complete entry has set mflag, the fallback does
            // nothing and the entries read so far remain.
            useLocalConfig();
            e.printStackTrace();
        }
    }

    /**
     * Appends without clearing; it acts only while mflag is false, when the lists are still empty.
     */
    private static void useLocalConfig() {

        if (!mflag) {
            Log.i(TAG, "use local config");
            // "CN" selects eight Chinese apps with KAY_VOIP_APPS keys; any other value, including
            // an unset property, selects five international apps.
            if (SystemProperties.get("ro.miui.region", "").equals("CN")) {
                KAY_VOIP_APPS = new String[]{
                        "voip_open_wechat",//微信
                        "voip_open_feishu",
                        "voip_open_QQ",
                        "voip_open_wework",
                        "voip_open_tim",
                        "voip_open_miwork",
                        "voip_open_rimet",
                        "voip_open_wemeet"
                };
                sPakages = new String[]{
                        "com.tencent.mm", // wechat
                        "com.ss.android.lark", // feishu
                        "com.tencent.mobileqq", //QQ
                        "com.tencent.wework", //企业微信
                        "com.tencent.tim", //TIM
                        "com.ss.android.lark.kami",//小米办公
                        "com.alibaba.android.rimet",//钉钉
                        "com.tencent.wemeet.app"//腾讯会议
                };
                sTitleName = new String[]{
                        "微信",
                        "飞书",
                        "QQ",
                        "企业微信",
                        "TIM",
                        "小米办公",
                        "钉钉",
                        "腾讯会议"
                };
                sTitleName_en = new String[]{
                        "WeChat",
                        "Feishu",
                        "QQ",
                        "WeCom",
                        "TIM",
                        "Miwork",
                        "DingDing",
                        "Tencent Meeting"
                };
                for (String pkg : sPakages){
                    sVoipPkgList.add(pkg);
                }
                sAvtivityList.add("com.tencent.mm.plugin.multitalk.ui.MultiTalkMainUI"); //微信-视频
                sAvtivityList.add("com.tencent.karaoke.module.recording.ui.main.RecordingActivity");
                sAvtivityList.add("com.tencent.mm.plugin.voip.ui.VideoActivity"); //微信
                sAvtivityList.add("com.tencent.av.ui.AVActivity"); //qq视频 语音
                sAvtivityList.add("com.ss.android.vc.meeting.module.multi.ByteRTCMeetingActivity");//Feishu
                sAvtivityList.add("com.ss.android.vc.meeting.module.multi.ByteRTCMeetingActivityInstance");//Feishu
                sAvtivityList.add("com.ss.android.vc.meeting.module.multi.ByteRTCMeetingActivityAffinity");//Feishu
                sAvtivityList.add("com.tencent.wework.multitalk.controller.VoipCallActivity"); //com.tencent.wework
                sAvtivityList.add("com.tencent.wework.meeting.ilink.flutter.ILinkMeetingActivity"); //com.tencent.wework
                sAvtivityList.add("com.tencent.wemeet.sdk.meeting.inmeeting.InMeetingActivity"); // Wemeet
                sAvtivityList.add("com.alibaba.android.teleconf.mozi.activity.TeleVideoConfActivity"); // 钉钉
                sAvtivityList.add("com.alibaba.android.teleconf.mozi.activity.TeleVideoConfEasygoActivity"); // 钉钉
            } else {
                // KAY_VOIP_APPS is not assigned in this branch. It keeps its prior value: null if
                // nothing set it, or an all-null array sized by the cloud JSON when no entry there
                // was complete.
                sPakages = new String[]{
                        "us.zoom.videomeetings", // Zoom
                        "com.microsoft.teams", // Microsoft Teams
                        "com.google.android.apps.tachyon", // Google Meet
                        "com.whatsapp", // WhatsApp
                        "com.facebook.orca" // Messenger
                };
                sTitleName = new String[]{
                        "Zoom",
                        "Microsoft Teams",
                        "Google Meet",
                        "WhatsApp",
                        "Messenger"
                };
                sTitleName_en = new String[]{
                        "Zoom",
                        "Microsoft Teams",
                        "Google Meet",
                        "WhatsApp",
                        "Messenger"
                };
                for(String pkg:sPakages){
                    sVoipPkgList.add(pkg);
                }
                sAvtivityList.add("com.zipow.videobox.conference.ui.ZmFoldableConfActivity"); // Zoom
                sAvtivityList.add("com.zipow.videobox.conference.ui.ZmConfActivity"); // Zoom
                sAvtivityList.add("com.microsoft.skype.teams.views.activities.InCallActivity");//Microsoft Teams
                sAvtivityList.add("com.google.android.libraries.communications.conference.ui.callui.SingleCallActivity");//Google Meet
                sAvtivityList.add("com.whatsapp.voipcalling.VoipActivityV2");//WhatsApp
                sAvtivityList.add("com.facebook.messaging.rtc.incall.activity.InCallActivity");
            }
            // From here on, later calls and failing cloud loads leave this data alone.
            mflag = true;
        }
    }

}

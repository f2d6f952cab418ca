/*
 * Shows a settings screen for a call-recording and voice-optimisation assistant. Choices are
 * stored both as strings in the private shared-preferences file "data" and as integers in
 * Settings.Global. The activity only hosts the nested fragment and receives the result of the
 * permission dialog that the fragment launches; agree() and exit() then reach into the fragment to
 * update its switches. The fragment builds its tree from XML, hides per-app checkboxes for
 * packages that are not installed or are block-listed, and mirrors the master switch, both
 * sub-switches and each app checkbox into storage. Until the dialog is agreed to once, toggling
 * the master switch stores nothing.
 */
package com.miui.audiomonitor.voiprecord.voipAssistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.utils.BlockListHelper;

import java.util.ArrayList;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.preference.PreferenceFragment;

public class VoipAssistantActivity extends AppCompatActivity {

    private static final String TAG = "VoipRecordSettingsActivity";
    //录音规则中各APP选项的key，与mPakages一一对应
    private static final String[] KEY_VOIP_RECORD_APPS = {
            "voip_open_wechat",
            "voip_open_QQ",
            "voip_open_miliao",
            "voip_open_feishu"};
    /**
     * Per-app keys for voice optimisation. Index i here matches KEY_VOIP_RECORD_APPS[i] and
     * mPakages[i], so all three arrays must keep the same length and order.
     */
    private static final String[] KEY_VOICE_OPTI_APPS = {
            "voice_opti_open_wechat",
            "voice_opti_open_QQ",
            "voice_opti_open_miliao",
            "voice_opti_open_feishu"};
    /**
     * Packages the per-app checkboxes stand for. Their stored values are keyed as the package name
     * plus ".record" or ".voiceopti".
     */
    public static final String[] mPakages={
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.xiaomi.channel",
            "com.ss.android.lark"};

    private static final String KEY_VOIP_PRIVACY_CATEGORY = "voiprecord_privacy";
    // 判断是否支持声音优化
    private static boolean mVoiceOptiEnable;

    /**
     * Passed by creatWarning to startActivityForResult and matched in onActivityResult, where
     * result 1 leads to agree() and result 0 leads to exit().
     */
    private static final int REQUEST_CODE = 200;
    private static final int RESULT_CODE_AGREE = 1;
    private static final int RESULT_CODE_EXIT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and a second replace would build a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, onCreateFragment())
                    .commit();
        }
    }

    private SettingsFragment onCreateFragment() {
        return new SettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE == requestCode) {
            // Any other result code leaves the switches as the fragment already set them, with
            // nothing stored.
            switch (resultCode) {
                case RESULT_CODE_EXIT:
                    exit();
                    break;
                case RESULT_CODE_AGREE:
                    agree();
                    break;
                default:
            }
        }
    }

    /**
     * Runs on the exit result. It unchecks the master switch in the hosted fragment and closes the
     * screen without writing anything to storage.
     */
    void exit() {
        Log.i(TAG, "exit");
        SettingsFragment mfragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mfragment != null) {
            mfragment.mVoipOPen.setChecked(false);
        }
        finish();
    }

    /**
     * Runs on the agree result. It stores "true" under the open key, so later calls to setVoipOpen
     * skip the dialog, then turns the switch and both sections on and mirrors 1 into
     * Settings.Global.
     */
    void agree() {
        Log.i(TAG, "agree");
        SettingsFragment mfragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mfragment != null) {
            mfragment.editor.putString("persist.sys.voip_record.open", "true");
            mfragment.editor.commit();
            mfragment.voipAssistantOn(true);
            Settings.Global.putInt(getContentResolver(), "persist.sys.voip_record.open", 1);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        public static final String TAG = "SettingsFragment";

        private CheckBoxPreference mVOIPRecordAlwyasOn;
        private CheckBoxPreference mVoipOPen;
        private CheckBoxPreference mVoiceOptiAlwaysOn;
        private Preference mPrivacy;
        PreferenceCategory mVOIPRecordSetting;
        PreferenceCategory mVOIPSetting;
        PreferenceCategory mVoiceOptiSetting;
        PreferenceCategory mPrivacyCategory;
        PreferenceScreen mVoiceOptiReenroll;
        /**
         * Created in onCreatePreferences after initView. Every writer calls commit(), which writes
         * synchronously.
         */
        SharedPreferences.Editor editor;
        private SharedPreferences settings;
        private Context mContext;
        PackageManager mPackageManager;
        // 已安装且不在黑名单中的APP包名列表
        ArrayList<String> mVoipRecordApps = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            Log.i(TAG, "onCreatePreferences");
            setPreferencesFromResource(R.xml.voip_assistant_settings, rootKey);
            // initView runs before settings and editor are assigned, so it and setIcon must not
            // use them.
            mContext = getActivity();
            initView();
            settings = mContext.getSharedPreferences("data", Context.MODE_APPEND);
            editor = settings.edit();

            // An empty string means the permission dialog was never agreed to; after agreement the
            // value is "true" or "false".
            String open = settings.getString("persist.sys.voip_record.open", "");
            String voipRecordAlwaysOn = settings.getString("persist.sys.voip_record.always_on", "");
            int voice_opti_always_on = Settings.Global.getInt(mContext.getContentResolver(),
                    "settings_system_voice_opti_enable", 0);
            // For example, with open "true", always_on "false" and a global enable of 1: the
            // record switch is unchecked with its app boxes hidden, while the voice-opti switch is
            // checked with the re-enroll entry and its app boxes shown.
            if (open.equals("true")) {
                boolean voice_opti_enroll = voipRecordAlwaysOn.equals("true");
                mVOIPRecordAlwyasOn.setChecked(voice_opti_enroll);
                setAPPsVisible(KEY_VOIP_RECORD_APPS, voice_opti_enroll);
                boolean voice_opti_enable = 1 == voice_opti_always_on;
                mVoiceOptiAlwaysOn.setChecked(voice_opti_enable);
                mVoiceOptiReenroll.setVisible(voice_opti_enable);
                setAPPsVisible(KEY_VOICE_OPTI_APPS, voice_opti_enable);
                voipAssistantOn(true);
            } else {
                mVOIPRecordAlwyasOn.setChecked(false);
                mVoiceOptiAlwaysOn.setChecked(false);
                mVoiceOptiReenroll.setVisible(false);
                voipAssistantOn(false);
                setAPPsVisible(KEY_VOIP_RECORD_APPS, false);
                setAPPsVisible(KEY_VOICE_OPTI_APPS, false);
            }

            // check support voice opti module
            mVoiceOptiEnable = SystemProperties.getBoolean("ro.vendor.audio.voiceopti", false);
            // Removes the voice-opti section when the read-only property is absent or false. The
            // static flag also decides whether setVoipOpen resets voice optimisation.
            if (!mVoiceOptiEnable) {
                getPreferenceScreen().removePreference(mVoiceOptiSetting);
            }
        }

        private void initView() {
            mPackageManager = mContext.getPackageManager();
            mVOIPSetting = findPreference("voip_setting_key");

            mVoipOPen = findPreference("voip_assistant_open_key");
            mVoipOPen.setOnPreferenceChangeListener(this);

            mVOIPRecordSetting = getPreferenceScreen().findPreference("voip_record_setting");
            mVoiceOptiSetting = getPreferenceScreen().findPreference("voice_opti_setting");
            mVOIPRecordAlwyasOn = findPreference("voip_record_always_on_key");
            mVOIPRecordAlwyasOn.setOnPreferenceChangeListener(this);
            mVoiceOptiAlwaysOn = findPreference("voice_opti_always_on_key");
            mVoiceOptiAlwaysOn.setOnPreferenceChangeListener(this);
            mVoiceOptiReenroll = getPreferenceScreen().findPreference("voice_opti_reenroll");
            mPrivacyCategory = getPreferenceScreen().findPreference(KEY_VOIP_PRIVACY_CATEGORY);

            // When instructions are supported the privacy entry stays and is given the change
            // listener, though its clicks are handled in onPreferenceTreeClick; otherwise its
            // whole category is removed.
            if (Utils.supportPermissionInstruction(mContext)) {
                mPrivacy = getPreferenceScreen().findPreference("voip_privacy");
                mPrivacy.setOnPreferenceChangeListener(this);
            } else {
                Log.d(TAG, "initView: not supportPermissionInstruction");
                PreferenceScreen ps = getPreferenceScreen();
                ps.removePreference(mPrivacyCategory);
            }


            getPreferenceScreen().addPreference(mVOIPRecordSetting);
            getPreferenceScreen().addPreference(mVoiceOptiSetting);
            getPreferenceScreen().addPreference(mVOIPSetting);
            // For each package, both checkboxes get the listener and the package is added to
            // mVoipRecordApps before setIcon may remove it again.
            for (int i = 0; i < mPakages.length; i++) {
                // 初始化不同的APP选项框
                CheckBoxPreference cbVOIPRecord = findPreference(KEY_VOIP_RECORD_APPS[i]);
                CheckBoxPreference cbVoiceOpti = findPreference(KEY_VOICE_OPTI_APPS[i]);
                mVoipRecordApps.add(mPakages[i]);
                cbVOIPRecord.setOnPreferenceChangeListener(this);
                cbVoiceOpti.setOnPreferenceChangeListener(this);

                setIcon(cbVOIPRecord, mPakages[i]);
                setIcon(cbVoiceOpti, mPakages[i]);
            }
        }


        /**
         * 修改不同通讯APP图标，如果APP没有安装，或者APP在黑名单中，则隐藏该选项并从列表中移除
         */
        private void setIcon(CheckBoxPreference mCheckBox, String packageName) {
            Drawable drawable = null;
            boolean isInstalled = true;
            // getApplicationIcon throws NameNotFoundException for a package that is not installed,
            // which is how isInstalled becomes false.
            try {
                drawable = mPackageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
                Log.d(TAG, "package not found ...");
            }
            // setIcon runs twice per package. If the first call removes a package, the second call
            // finds it already gone but still hides its own checkbox.
            if (isBlockAPP(packageName) || !isInstalled) {
                if (mVoipRecordApps.contains(packageName)) {
                    mVoipRecordApps.remove(packageName);
                }
                mCheckBox.setVisible(false);
            } else {
                mCheckBox.setIcon(drawable);
            }
        }

        /**
         * 设置选项框可见和赋值
         *
         * @param keyFlag :".record", ".voiceopti"
         * @param APPsArray :KEY_VOIP_RECORD_APPS,KEY_VOICE_OPTI_APPS
         * @param flag :true, false
         */
        private void setAPPsVisibleAndValue(String keyFlag, String[] APPsArray, boolean flag) {
            // When flag is false, each listed box is unchecked and package plus keyFlag is stored
            // as "false". When flag is true, only visibility changes, leaving existing checks and
            // stored values alone.
            for (String s : mVoipRecordApps) {
                CheckBoxPreference cb = findPreference(APPsArray[findIndexOfAppFromPackageName(s)]);
                cb.setVisible(flag);
                if (!flag) {
                    cb.setChecked(flag);
                    editor.putString(s + keyFlag, "false");
                }
            }
            editor.commit();
        }

        /**
         * 设置不同APP选项的可见，这里要提前检测APP的安装
         *
         * @param APPsArray : KEY_VOIP_RECORD_APPS,KEY_VOICE_OPTI_APPS
         * @param flag true,false
         */
        private void setAPPsVisible(String[] APPsArray, boolean flag) {
            // Changes visibility only and writes nothing; it walks the pruned list, so boxes
            // hidden by setIcon are never shown.
            for (String s : mVoipRecordApps) {
                CheckBoxPreference cb = findPreference(APPsArray[findIndexOfAppFromPackageName(s)]);
                cb.setVisible(flag);
            }
        }

        /**
         * 判断APP是否在黑名单，如果在黑名单中将不会显示
         */
        private boolean isBlockAPP(String pakage) {
            Log.i(TAG, "isBlockAPP");
            // A fresh helper is built on every call, which happens twice per package while
            // initView runs.
            BlockListHelper blocklist = new BlockListHelper(mContext);
            return blocklist.checkBlockList(pakage);
        }

        /**
         * Enabling or disabling a category greys out all of its children. The master checkbox is
         * set to match.
         */
        private void voipAssistantOn(boolean show) {
            mVoipOPen.setChecked(show);
            mVOIPRecordSetting.setEnabled(show);
            mVoiceOptiSetting.setEnabled(show);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            Log.i(TAG, "onPreferenceChange: " + key);
            // The cast assumes checkbox preferences, which report Boolean new values.
            boolean value = (boolean) newValue;
            String valueStr = value ? "true" : "false";
            switch (key) {
                //总开关，设置总开关状态，同时更新子项选项状态
                case "voip_assistant_open_key":
                    setVoipOpen(value);
                    break;
                //设置录音规则的状态
                case "voip_record_always_on_key":
                    setRecordOpen(value);
                    break;
                //设置声音优化的状态
                case "voice_opti_always_on_key":
                    setVoiceOptiOpen(value);
                    break;
                // 修改录音规则或声音优化中各APP子选项状态
                default:
                    // For example, key "voip_open_QQ" is found at index 1 of KEY_VOIP_RECORD_APPS,
                    // so "com.tencent.mobileqq.record" is stored. Any key not starting with
                    // "voip_open" falls to the voice-opti branch, and an unmatched key maps to
                    // index 0.
                    if (key.startsWith("voip_open")) {
                        String flag = ".record";
                        editor.putString(mPakages[findIndexOfApp(key, KEY_VOIP_RECORD_APPS)] + flag, valueStr);
                    } else {
                        String flag = ".voiceopti";
                        editor.putString(mPakages[findIndexOfApp(key, KEY_VOICE_OPTI_APPS)] + flag, valueStr);
                    }
                    break;
            }
            editor.commit();
            // Returning true keeps the new checkbox state. The dialog paths may still reset it
            // later, through exit() or through the voice-opti dialog's dismiss listener.
            return true;
        }

        /**
         * 设置录音规则选项的总开关状态
         *
         * @param value true, false
         */
        private void setRecordOpen(boolean value) {
            // Turning this on checks the first two eligible app boxes before the app list is
            // shown. Turning it off hides every listed box and stores "false" for each.
            editor.putString("persist.sys.voip_record.always_on", value ? "true" : "false");
            Settings.Global.putInt(mContext.getContentResolver(), "persist.sys.voip_record.always_on", value ? 1 : 0);
            setDefaultAPPOn(value);
            setAPPsVisibleAndValue(".record", KEY_VOIP_RECORD_APPS, value);
        }

        /**
         * 设置声音优化选项的总开关状态
         *
         * @param value true, false
         */
        private void setVoiceOptiOpen(boolean value) {
            // A value of 1 means a voiceprint is already enrolled; the default is 0.
            int check = Settings.Global.getInt(mContext.getContentResolver(), "settings_system_voice_opti_enroll", 0);
            boolean voiceIsEnroll = check == 1;
            if (value) {
                // When no voiceprint exists, nothing is stored and the dialog opens. Dismissing
                // the dialog unchecks the switch that onPreferenceChange has just accepted.
                if (!voiceIsEnroll)
                    showRecordingPermissionDialog();
                else {
                    Settings.Global.putInt(mContext.getContentResolver(), "settings_system_voice_opti_enable", 1);
                    mVoiceOptiReenroll.setVisible(true);
                    setAPPsVisible(KEY_VOICE_OPTI_APPS, true);
                }
            } else {
                Settings.Global.putInt(mContext.getContentResolver(), "settings_system_voice_opti_enable", 0);
                mVoiceOptiReenroll.setVisible(false);
                setAPPsVisibleAndValue(".voiceopti", KEY_VOICE_OPTI_APPS, false);
            }
        }

        /**
         * 查询所有受控选项在表中所在的位置
         *
         * @param key  选项的key
         * @param APPs 选项所在的列表
         * @return 选项的位置，找不到时返回0
         */
        private int findIndexOfApp(String key, String[] APPs) {
            // A missing key yields 0, so the caller falls back to the first package.
            for (int i = 0; i < APPs.length; i++) {
                if (APPs[i].equals(key))
                    return i;
            }
            return 0;
        }

        /**
         * 根据包名查询在mPakages中的位置，找不到时返回0
         */
        private int findIndexOfAppFromPackageName(String key) {
            int i = 0;
            // Callers pass entries of mVoipRecordApps, which all come from mPakages, so a match is
            // found before the fallback of 0.
            for (i = 0; i < mPakages.length; i++) {
                if (mPakages[i].equals(key)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Log.i(TAG, "onPreferenceTreeClick");
            // The privacy entry opens the permission editor in the package set on the intent for
            // this app, and returning true marks the click as handled. Every other click is left
            // to the default handling.
            if ("voip_privacy".equals(preference.getKey())) {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                intent.putExtra("extra_pkgname", "com.miui.audiomonitor");
                intent.setPackage("com.miui.securitycenter");
                startActivity(intent);
                Log.i(TAG, "onPreferenceTreeClick startActivity");
                return true;
            }
            return false;
        }

        /**
         * 设置总开关外显，同时需要检测是否提示用户寻找权限
         * 需要联动设置子项选项是否可选
         *
         * @param isChecked true,false
         */
        private void setVoipOpen(boolean isChecked) {
            String open = settings.getString("persist.sys.voip_record.open", "");
            // The switch and sections follow the new value at once, even on the first-use path
            // that stores nothing.
            voipAssistantOn(isChecked);
            if (isChecked) {
                // For example, on first use with open "" and isChecked true, the permission dialog
                // is launched and the method returns without storing anything. agree() or exit()
                // then finishes the job.
                if (open.equals("")) {
                    creatWarning();
                    return;
                } else
                    editor.putString("persist.sys.voip_record.open", "true");
            } else {
                // Turning the switch off before ever agreeing writes nothing, though
                // voipAssistantOn(false) has already unchecked it and disabled the sections.
                if (open.equals("")) return;
                editor.putString("persist.sys.voip_record.open", "false");
                mVOIPRecordAlwyasOn.setChecked(false);
                mVoiceOptiAlwaysOn.setChecked(false);
                // Switching off also resets recording and, where supported, voice optimisation.
                // Each of these stores "false" for every listed app.
                setRecordOpen(false);
                if (mVoiceOptiEnable) {
                    setVoiceOptiOpen(false);
                }
            }

            editor.commit();
            Settings.Global.putInt(mContext.getContentResolver(), "persist.sys.voip_record.open", isChecked ? 1 : 0);
        }

        /**
         * 打开录音规则时，默认勾选列表中前两个APP（已安装且不在黑名单中时）的录音选项
         *
         * @param isChecked true,false
         */
        private void setDefaultAPPOn(boolean isChecked) {
            // Only the first two record keys are candidates, and each is checked only while its
            // package is still in mVoipRecordApps. With isChecked false the method only commits.
            String[] APPArrayToChange = {KEY_VOIP_RECORD_APPS[0], KEY_VOIP_RECORD_APPS[1]};
            if (isChecked) {
                for (String s : APPArrayToChange) {
                    CheckBoxPreference checkBox = findPreference(s);
                    String packageStr = mPakages[findIndexOfApp(s, KEY_VOIP_RECORD_APPS)];
                    if (mVoipRecordApps.contains(packageStr)) {
                        checkBox.setChecked(true);
                        editor.putString(packageStr + ".record", "true");
                    }
                }
            }
            editor.commit();
        }

        /**
         * 如果第一次打开VoipAssistant，则需要提醒获取录音权限
         */
        private void creatWarning() {
            // The permission dialog requests the microphone group as mandatory. It is started from
            // the host activity, so the result arrives in its onActivityResult rather than in this
            // fragment.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.SystemAppPermissionDialogActivity"));
            intent.putExtra("all_purpose", getResources().getString(R.string.voip_assistant_purpose));
            intent.putExtra("mandatory_permission", true);
            intent.putExtra("use_network", false);
            intent.putExtra("runtime_perm", new String[]{"android.permission-group.MICROPHONE"});
            intent.putExtra("runtime_perm_desc", new String[]{getResources().getString(R.string.cta_HIPS_Perm_Location_Desc)});
            getActivity().startActivityForResult(intent, REQUEST_CODE);
        }

        /**
         * 声音优化弹出窗口，提示用户录制自己的声纹
         */
        private void showRecordingPermissionDialog() {
            // Choosing Record now starts the recording activity in another package. Either button
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.record_prompt)
                    .setMessage(R.string.record_prompt_str)
                    .setPositiveButton(R.string.record_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setClassName("com.miui.mivoiceopti", "com.miui.mivoiceopti.gui.RecordingContentSwitchActivity");
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.record_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissal follows every button, so the switch is unchecked even
                            // after Record now. Enabling it later requires the enroll flag to be 1
                            // and another toggle by the user.
                            mVoiceOptiAlwaysOn.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog mRecordingPermissionDialog = builder.create();
            mRecordingPermissionDialog.show();
        }

    }
}

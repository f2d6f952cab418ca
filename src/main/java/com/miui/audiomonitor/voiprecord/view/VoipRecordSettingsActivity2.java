/*
 * Provides the settings screen for VoIP call recording. The activity sets up the window and action
 * bar and hosts SettingsFragment, which mirrors a master switch, an always-on switch and one
 * checkbox per app into the private SharedPreferences file "data". The fragment loads one of two
 * preference XML files and registers itself as the change listener. On every resume it rebuilds
 * the app list from the parallel CloudControlUtil arrays, adding only packages that are installed
 * and not on the block list. Turning the master switch off stores "false" for both switches and
 * hides the always-on row and the app category; turning it on shows them again. All values are
 * stored as the strings "true" or "false", not as booleans.
 */
package com.miui.audiomonitor.voiprecord.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.utils.Utils;
import com.miui.audiomonitor.voiprecord.utils.BlockListHelper;
import com.miui.audiomonitor.voiprecord.utils.CloudControlUtil;

import java.util.Locale;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.LayoutUiModeHelper;
import miuix.preference.PreferenceFragment;

public class VoipRecordSettingsActivity2 extends AppCompatActivity {
    private static final String TAG = "VoipRecordSettingsActivity2";

    private static final String KEY_VOIP_SETTING_CATEGORY = "voip_setting_key";
    private static final String KEY_VOIP_APP_CATEGORY = "voip_app_key";
    private static final String KEY_VOIP_PRIVACY_CATEGORY = "voiprecord_privacy";
    private static final String KEY_VOIP_OPEN = "voip_open_key";
    private static final String KEY_VOIP_ALWAYS_ON = "voip_always_on_key";
    private static final String KEY_VOIP_PRIVACY = "voip_privacy";

    /**
     * Here these serve only as keys into the "data" SharedPreferences file, holding the strings
     * "true" or "false".
     */
    public static final String VOIP_OPEN = "persist.sys.voip_record.open";
    public static final String VOIP_ALWAYS_ON = "persist.sys.voip_record.always_on";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate enter");
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lets the window extend into the display cutout area on every edge.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(lp);
        // On tablets and foldables the orientation follows the user's rotation, and the action bar
        // is collapsed and fixed in size.
        if (Utils.isMipadDevice() || Utils.isFoldDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            ActionBar actionBar = getAppCompatActionBar();
            if (actionBar != null) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
        // The title depends on the same check that picks the island preference XML in
        // SettingsFragment, so the screen title matches the layout shown.
        if (Utils.isSupportIsLand(getApplicationContext())) {
            getAppCompatActionBar().setTitle(getResources().getString(R.string.record_meeting_privacy_policy_title));
        }else {
            getAppCompatActionBar().setTitle(getResources().getString(R.string.record_name));
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A new SettingsFragment replaces the activity's content root each time onCreate runs.
        transaction.replace(android.R.id.content, onCreateFragment()).commit();
        Log.i(TAG, "onCreate exit");
    }

    @Override
   protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // The layout mode is applied again on resume and on each configuration change, because the
        // window size can change while the activity is paused or resized.
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }

    @Override
   protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }
    private Fragment onCreateFragment() {
        return new VoipRecordSettingsActivity2.SettingsFragment();
    }

    @Override
   public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {
        public static final String TAG = "SettingsFragment";
        /**
         * These category handles are kept so showAllPerfernce and refreshAppList can detach and
         * reattach them. Each category keeps its children while it is removed.
         */
        PreferenceCategory mVoipSettingCategory;
        PreferenceCategory mAPPCategory;
        PreferenceCategory mPrivacyCategory;
        private CheckBoxPreference mVoipOPen;
        private CheckBoxPreference mVoipAlwyasOn;
        private Preference mPrivacy;
        /**
         * A single editor is shared by every write path, and each write finishes with commit(),
         * which saves synchronously.
         */
        private SharedPreferences mSettings;
        private SharedPreferences.Editor mEditor;
        private Context mContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.i(TAG, "onCreatePreferences");
            // Both XML variants must define every key that initPreferenceView looks up, because
            // the lookups are used without null checks.
            if (Utils.isSupportIsLand(getContext())) {
                setPreferencesFromResource(R.xml.voip_settings_island, rootKey);
            } else {
                setPreferencesFromResource(R.xml.voip_settings, rootKey);
            }
            // mContext is the hosting activity and must be set before initPreferenceView and
            // before any refresh, since setIcon and isBlockAPP use it.
            mContext = getActivity();
            mSettings = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
            mEditor = mSettings.edit();
            initPreferenceView();
        }
        @Override
        public void onResume() {
            super.onResume();
            // The list is rebuilt on each resume, so apps installed or removed while the screen
            // was hidden are picked up.
            refreshAppList();
        }

        private void refreshAppList() {
            // Clearing the category first keeps repeated resumes from adding duplicate checkboxes.
            mAPPCategory.removeAll();
            // sPakages, sTitleName, sTitleName_en and KAY_VOIP_APPS are indexed in parallel, so
            // each must have at least sPakages.length entries.
            if (CloudControlUtil.sPakages != null && CloudControlUtil.sPakages.length > 0) {
                for (int i = 0; i < CloudControlUtil.sPakages.length; i++) {
                    CheckBoxPreference checkbox = new CheckBoxPreference(getPreferenceManager().getContext());
                    // Any language other than "zh" gets the English title array.
                    if (!Locale.getDefault().getLanguage().equals("zh")) {
                        checkbox.setTitle(CloudControlUtil.sTitleName_en[i]);
                    } else {
                        checkbox.setTitle(CloudControlUtil.sTitleName[i]);
                    }
                    // The checkbox key is a KAY_VOIP_APPS entry, but its checked state is stored
                    // under the package name at the same index; onPreferenceChange writes it the
                    // same way.
                    checkbox.setKey(CloudControlUtil.KAY_VOIP_APPS[i]);
                    checkbox.setDefaultValue(false);
                    checkbox.setEnabled(true);
                    checkbox.setLayoutResource(R.layout.miuix_preference_app_layout);
                    checkbox.setOnPreferenceChangeListener(this);
                    // setIcon decides whether the checkbox is added to the category; it is the
                    // only place the checkbox is added.
                    setIcon(checkbox, CloudControlUtil.sPakages[i]);

                    // A missing entry defaults to "false", and Boolean.valueOf is true only for
                    // "true" in any letter case, so any other stored text shows as unchecked.
                    boolean isopen = Boolean.valueOf(mSettings.getString(CloudControlUtil.sPakages[i], "false"));
                    checkbox.setChecked(isopen);
                    Log.d(TAG, "initView:  addPreference i = " + i + ", key "
                            + CloudControlUtil.KAY_VOIP_APPS[i] + ", title is "
                            + CloudControlUtil.sTitleName[i] + ", check status is " + isopen);
                }
            } else {
                Log.d(TAG, "no voip record package info ...");
            }
        }

        // Shows the app entry only when it is installed and not on the block list
        private void setIcon(CheckBoxPreference checkbox, String pakage) {
            // A NameNotFoundException marks the package as not installed. apkIcon then stays null,
            // and that branch never uses it.
            Drawable apkIcon = null;
            boolean installapp = true;
            try {
                apkIcon = mContext.getPackageManager().getApplicationIcon(pakage);
            } catch (PackageManager.NameNotFoundException e) {
                installapp = false;
                Log.d(TAG, "package not found ...");
            }

            if (!isBlockAPP(pakage) && installapp) {
                checkbox.setIcon(apkIcon);
                mAPPCategory.addPreference(checkbox);
            } else {
                // The checkbox was never added, so an app that is blocked or not installed is
                // simply left out of the list.
                mAPPCategory.removePreference(checkbox);
            }

        }

        private boolean isBlockAPP(String pakage) {
           Log.i(TAG,"isBlockAPP");
           // A new BlockListHelper is built for each package checked, once per package on every
           // refresh.
           BlockListHelper blocklist = new BlockListHelper(mContext);
           return blocklist.checkBlockList(pakage);
        }

        private void initPreferenceView( ) {
            mVoipSettingCategory = getPreferenceScreen().
                    findPreference(KEY_VOIP_SETTING_CATEGORY);
            mAPPCategory = getPreferenceScreen().
                    findPreference(KEY_VOIP_APP_CATEGORY);
            mPrivacyCategory = getPreferenceScreen().
                    findPreference(KEY_VOIP_PRIVACY_CATEGORY);

            // The switch lookups are used right away, so a missing key in the loaded XML fails
            // here.
            mVoipOPen = findPreference(KEY_VOIP_OPEN);
            mVoipOPen.setOnPreferenceChangeListener(this);
            mVoipAlwyasOn = findPreference(KEY_VOIP_ALWAYS_ON);
            mVoipAlwyasOn.setOnPreferenceChangeListener(this);
            mPrivacy = getPreferenceScreen().
                    findPreference(KEY_VOIP_PRIVACY);

            // If permission instructions are not supported, the whole privacy category is removed.
            // Clicks on the privacy row are handled in onPreferenceTreeClick.
            if (Utils.supportPermissionInstruction(mContext)) {
                mPrivacy.setOnPreferenceChangeListener(this);
            } else {
                Log.d(TAG,"initPreferenceView: not support PermissionInstruction");
                getPreferenceScreen().removePreference(mPrivacyCategory);
            }
            // A missing key reads as "", so on first launch the else branch runs and the always-on
            // row and app list start hidden. Always-on is restored only when the master switch is
            // "true".
            String open = mSettings.getString(VOIP_OPEN, "");
            String always_on = mSettings.getString(VOIP_ALWAYS_ON, "");
            if (open.equals("true")) {
                mVoipOPen.setChecked(true);
                if (always_on.equals("true")) mVoipAlwyasOn.setChecked(true);
            } else {
                showAllPerfernce(false);
            }
        }
        /**
         * show=true re-adds the always-on row and the app category. show=false unchecks both
         * switches and removes them; it only changes the view, and setVoipOpen saves the values.
         */
        private void showAllPerfernce(boolean show) {
            if (show) {
                mVoipOPen.setChecked(true);
                mVoipSettingCategory.addPreference(mVoipAlwyasOn);
                getPreferenceScreen().addPreference(mAPPCategory);
            } else {
                mVoipOPen.setChecked(false);
                mVoipAlwyasOn.setChecked(false);
                mVoipSettingCategory.removePreference(mVoipAlwyasOn);
                getPreferenceScreen().removePreference(mAPPCategory);
            }
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Every preference routed here is expected to send a Boolean; any other value type
            // throws a ClassCastException on this cast.
            boolean value = (boolean) newValue;
            Log.i(TAG, "onPreferenceChange: " + key +",value " + value);
            if (KEY_VOIP_OPEN.equals(key)) {
                setVoipOpen(value);
                return true;
            }
            if (KEY_VOIP_ALWAYS_ON.equals(key)) {
                setVoipAlwaysOn(value);
                return true;
            }

            // App checkboxes are matched by their KAY_VOIP_APPS key, and the value is saved under
            // the package at the same index. Returning true accepts the new state; an unknown key
            // returns false, which rejects it.
            for (int i = 0; i < CloudControlUtil.sPakages.length; i++) {
                   if (CloudControlUtil.KAY_VOIP_APPS [i].equals(key)) {
                       mEditor.putString(CloudControlUtil.sPakages[i], value ? "true" :"false");
                       mEditor.commit();
                       return true;
                   }
            }
            return false;
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Log.i(TAG, "onPreferenceTreeClick");
            // The privacy row sends an explicit intent to the security center's permission editor
            // for this app's package.
            if (KEY_VOIP_PRIVACY.equals(preference.getKey())) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
            intent.putExtra("extra_pkgname", "com.miui.audiomonitor");
            intent.setPackage("com.miui.securitycenter");
            startActivity(intent);
            Log.i(TAG, "onPreferenceTreeClick startActivity");
            return true;
            }
            return false;
        }
        private void setVoipOpen(boolean v) {
            // Example: with nothing stored (""), switching off returns early and writes nothing.
            // Switching on stores "true" and shows the rows, and a later switch-off stores "false"
            // for both keys and hides them.
            String open = mSettings.getString(VOIP_OPEN, "");
            if (v) {
                mEditor.putString(VOIP_OPEN, "true");
                showAllPerfernce(true);
            } else {
                if (open.equals("")) return;
                mEditor.putString(VOIP_OPEN, "false");
                mEditor.putString(VOIP_ALWAYS_ON, "false");
                showAllPerfernce(false);
            }
            mEditor.commit();
        }

        /**
         * This only saves the value; unlike setVoipOpen it does not change which rows are shown.
         */
        private void setVoipAlwaysOn(boolean v) {
            if (v) {
                mEditor.putString(VOIP_ALWAYS_ON, "true");
            } else {
                mEditor.putString(VOIP_ALWAYS_ON, "false");
            }
            mEditor.commit();
        }
    }
}

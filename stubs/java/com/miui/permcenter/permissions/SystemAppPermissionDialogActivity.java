/*
 * Stand-in for the securitycenter app's permission declaration page (package
 * com.miui.securitycenter; also the page of miui.intent.action.SYSTEM_PERMISSION_DECLARE). It
 * shows the purpose and the permissions that a system app declares, and returns 1 when the user
 * agrees and 0 when the user leaves.
 */
package com.miui.permcenter.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class SystemAppPermissionDialogActivity extends Activity {
    public static final int RESULT_AGREE = 1;
    public static final int RESULT_EXIT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder(String.valueOf(getIntent().getStringExtra("all_purpose")));
        String[] descriptions = getIntent().getStringArrayExtra("runtime_perm_desc");
        for (int i = 0; descriptions != null && i < descriptions.length; i++) {
            text.append('\n').append(descriptions[i]);
        }
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> leave(RESULT_AGREE))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> leave(RESULT_EXIT))
                .setOnCancelListener(dialog -> leave(RESULT_EXIT))
                .show();
    }

    private void leave(int result) {
        setResult(result);
        finish();
    }
}

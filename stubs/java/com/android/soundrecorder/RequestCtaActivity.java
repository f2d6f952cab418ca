/*
 * Stand-in for the SoundRecorder app's consent page (action com.android.soundrecorder.action.REQUEST_CTA):
 * the user accepts at once; the consent is kept in soundrecorder.cta_accept and the page returns
 * RESULT_OK with request_result and notification_request_result set to Code.RESULT_CODE_SUCCESS.
 */
package com.android.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

import com.android.soundrecorder.ai.base.constants.BaseConstants;
import com.android.soundrecorder.ai.base.constants.Code;

public class RequestCtaActivity extends Activity {
    public static final String ACTION = "com.android.soundrecorder.action.REQUEST_CTA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemProperties.set(CloudServicesProvider.CTA_ACCEPT, "true");
        setResult(RESULT_OK, new Intent()
                .putExtra(BaseConstants.REQUEST_RESULT, Code.RESULT_CODE_SUCCESS)
                .putExtra("notification_request_result", Code.RESULT_CODE_SUCCESS));
        finish();
    }
}

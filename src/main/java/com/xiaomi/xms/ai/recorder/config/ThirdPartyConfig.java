/*
 * Recording settings for the third-party caller source: 16000 Hz mono 16-bit PCM, AAC output to a
 * fixed file, and an amplitude notify period of 1000 returned as a Long.
 */
package com.xiaomi.xms.ai.recorder.config;

import android.media.AudioFormat;
import android.os.Environment;

import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.android.soundrecorder.ai.base.constants.OutputMimeType;
import com.android.soundrecorder.ai.base.constants.RecordSource;

public class ThirdPartyConfig extends RecordConfig {

    @Override
    public int getCallerSource() {
        return RecordSource.THIRD_PARTY;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    @Override
    public String getOutputMimeType() {
        return OutputMimeType.AAC;
    }

    @Override
    public String getOutputFilePath() {
        // The file name is fixed, so every call returns the same path in the external storage
        // root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/test333.aac";
    }

    @Override
    public Long getAmplitudeNotifyPeriod() {
        return 1000l;
    }
}

package com.xiaomi.xms.ai.recorder.config;

import android.media.AudioFormat;
import android.os.Environment;

import com.android.soundrecorder.ai.base.config.RecordConfig;

/**
 * Caller source 50 captures 16 kHz mono 16-bit PCM (256 kbit/s raw), saved as AAC to a fixed file
 * on external storage.
 */
public class ThirdPartyConfig extends RecordConfig {

    @Override
    public int getCallerSource() {
        return 50;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    @Override
    public String getOutputMimeType() {
        return "audio/mp4a-latm";
    }

    @Override
    public String getOutputFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/test333.aac";
    }

    @Override
    public Long getAmplitudeNotifyPeriod() {
        return 1000l;
    }
}

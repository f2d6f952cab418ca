package com.xiaomi.xms.ai.recorder.config;

import android.media.AudioFormat;

import com.android.soundrecorder.ai.base.config.RecordConfig;

/**
 * Caller source 0 captures 8 kHz mono 16-bit PCM, which is 8000 × 16 = 128 kbit/s raw, compressed
 * to 3gpp at 7400.
 */
public class RecorderConfig extends RecordConfig {

    @Override
    public int getCallerSource() {
        return 0;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return new AudioFormat.Builder().setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    @Override
    public String getOutputMimeType() {
        return "audio/3gpp";
    }

    @Override
    public int getOutputFormat() {
        return 1;
    }

    @Override
    public int getAudioEncoder() {
        return 3;
    }

    @Override
    public int getAudioEncodingBitRate() {
        return 7400;
    }

    @Override
    public Boolean needRecordStereoWhenMonoMode() {
        return true;
    }
}

/*
 * Recording settings for the recorder caller source: 8000 Hz mono 16-bit PCM, AMR output, fixed
 * output format, encoder and bit-rate values, and stereo capture requested in mono mode. The
 * output path is left to RecordConfig.
 */
package com.xiaomi.xms.ai.recorder.config;

import android.media.AudioFormat;

import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.android.soundrecorder.ai.base.constants.OutputMimeType;
import com.android.soundrecorder.ai.base.constants.RecordSource;

public class RecorderConfig extends RecordConfig {

    @Override
    public int getCallerSource() {
        return RecordSource.REOCRDER;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return new AudioFormat.Builder().setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    @Override
    public String getOutputMimeType() {
        return OutputMimeType.AMR;
    }

    /**
     * Unlike the other two configs, this one also overrides the output format and the audio
     * encoder.
     */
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

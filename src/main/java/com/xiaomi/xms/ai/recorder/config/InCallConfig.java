/*
 * Recording settings for the in-call caller source: microphone input, MP3 output and a fixed
 * output path, with the audio format and bit rate chosen by Build.DEVICE.
 */
package com.xiaomi.xms.ai.recorder.config;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.android.soundrecorder.ai.base.config.RecordConfig;
import com.android.soundrecorder.ai.base.constants.OutputMimeType;
import com.android.soundrecorder.ai.base.constants.RecordSource;

public class InCallConfig extends RecordConfig {

    @Override
    public int getCallerSource() {
        return RecordSource.IN_CALL;
    }

    @Override
    public int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    @Override
    public AudioFormat getAudioFormat() {
        // Two device names get 16000 Hz stereo and every other device gets 48000 Hz mono, both as
        // 16-bit PCM. getAudioEncodingBitRate checks the same two names, so change both lists
        // together.
        if (Build.DEVICE.equals("omega") || Build.DEVICE.equals("nikel")) {
            return new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        }
        return new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    @Override
    public String getOutputMimeType() {
        return OutputMimeType.MP3;
    }

    @Override
    public int getAudioEncodingBitRate() {
        if (Build.DEVICE.equals("omega") || Build.DEVICE.equals("nikel")) {
            return 24;
        }
        return 32;
    }

    @Override
    public int getQuality() {
        return 2;
    }

    @Override
    public String getOutputFilePath() {
        // The file name is fixed, so every call returns the same path in the external storage
        // root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/call.mp3";
    }
}

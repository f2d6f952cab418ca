package com.android.soundrecorder.ai.base.config;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.android.soundrecorder.ai.base.constants.OutputMimeType;
import com.android.soundrecorder.ai.base.constants.RecordSource;
import com.android.soundrecorder.ai.base.utils.SensitiveInfoUtils;

/**
 * Parcelable settings for one recording. writeToParcel and CREATOR must handle the same fields in
 * the same order; changing one side alone shifts every later field.
 */
public class RecordConfig implements Parcelable {
    /**
     * The caller source
     */
    @RecordSource.Source
    private int callerSource = RecordSource.INVALID;
    /**
     * The audio format of the output file
     */
    private AudioFormat mAudioFormat = null;
    /**
     * The mime type of the output file
     */
    private String mOutputMimeType = null;
    /**
     * The absolute path of the output file
     */
    private String mOutputFilePath = null;
    /**
     * Extra parameters
     */
    private String mExtraParameters = "";
    /**
     * Amplitude  notify period
     */
    private long mAmplitudeNotifyPeriod = 1000;
    /**
     * Output media format
     */
    private int mOutputFormat = -1;
    /**
     * Audio encoder
     */
    private int mAudioEncoder = -1;
    /**
     * Audio source
     */
    private int mAudioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Audio Encoding Bit Rate
     */
    private int mAudioEncodingBitRate = 0;

    /**
     * Plain int carried through parcelling and toString; no range is checked here.
     */
    private int mQuality = 0;
    /**
     * The output pfd from other api
     */
    private ParcelFileDescriptor mOutputPfd = null;
    /**
     * Do you need to record stereo audio when record mode is mono
     */
    private boolean needRecordStereoWhenMonoMode = false;
    /**
     * The max file size of the recorded file
     */
    private long maxOutputFileSize = 0L;
    /**
     * The aac recording quality
     */
    private boolean isHighQuality = true;
    /**
     * Extra info bundle
     */
    private Bundle mExtraBundle = new Bundle();

    public int getCallerSource() {
        return callerSource;
    }

    /**
     * Unset or unknown sources, including the INVALID default, give "invalid".
     */
    public String getCallerName() {
        return RecordSource.getSourceName(callerSource);
    }

    /**
     * The annotation is kept in source only, so any int is stored without a check.
     */
    public void setCallerSource(@RecordSource.Source int callerSource) {
        this.callerSource = callerSource;
    }

    public void setAudioFormat(AudioFormat audioFormat) {
        mAudioFormat = audioFormat;
    }

    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * Set mime type
     *
     * @param outputMimeType The string value of mime type
     */
    public void setOutputMimeType(String outputMimeType) {
        this.mOutputMimeType = outputMimeType;
    }

    /**
     * Get the file suffix depend on the mime type
     *
     * @return The suffix of the output file
     */
    public String getOutputFileSuffix() {
        // The mime type must be set first, because a switch on a null String throws
        // NullPointerException. Matching is by exact string; M4A and any other unlisted type get
        // ".aac".
        switch (mOutputMimeType) {
            case OutputMimeType.AMR:
                return ".amr";
            case OutputMimeType.THREE_GPP:
                return ".3gp";
            case OutputMimeType.AAC:
                return ".aac";
            case OutputMimeType.MP3:
                return ".mp3";
            case OutputMimeType.WAV:
                return ".wav";
            default:
                return ".aac";
        }
    }

    /**
     * Get output mime type
     *
     * @return The mime type of the output file
     */
    public String getOutputMimeType() {
        return mOutputMimeType;
    }

    /**
     * Set outpath for recorded audio file
     *
     * @param outputFilePath The absolute path for output
     */
    public void setOutputFilePath(String outputFilePath) {
        this.mOutputFilePath = outputFilePath;
    }

    /**
     * Get the absolute path of output file
     *
     * @return The absolute path of mOutputFilePath
     */
    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    /**
     * Set extra parameters
     *
     * @param extraParameters The extra parametes string
     */
    public void setExtraParameters(String extraParameters) {
        this.mExtraParameters = extraParameters;
    }

    /**
     * Get extra parameters
     *
     * @return The extra string parameters
     */
    public String getExtraParameters() {
        return mExtraParameters;
    }

    /**
     * Set amplitude notify period
     *
     * @param amplitudeNotifyPeriod ms
     */
    public void setAmplitudeNotifyPeriod(long amplitudeNotifyPeriod) {
        // Milliseconds. The default 1000 gives one amplitude notification per second; no bound is
        // checked.
        this.mAmplitudeNotifyPeriod = amplitudeNotifyPeriod;
    }

    /**
     * Get the value of amplitude notify period
     *
     * @return The value of the period to notify amplitude change
     */
    public Long getAmplitudeNotifyPeriod() {
        // Boxed from a primitive field, so it is never null.
        return mAmplitudeNotifyPeriod;
    }

    /**
     * Set output format
     *
     * @param outputFormat The output format of the file.
     */
    public void setOutputFormat(int outputFormat) {
        // Defaults to -1 until set; the value is passed on unchecked.
        this.mOutputFormat = outputFormat;
    }

    /**
     * Get output format
     *
     * @return The output format.
     */
    public int getOutputFormat() {
        return mOutputFormat;
    }

    /**
     * Set audio encoder
     *
     * @param audioEncoder The audio encoder of the concrete format.
     */
    public void setAudioEncoder(int audioEncoder) {
        // Also defaults to -1 until set.
        this.mAudioEncoder = audioEncoder;
    }

    /**
     * Get audio encoder
     *
     * @return The audio encoder.
     */
    public int getAudioEncoder() {
        return mAudioEncoder;
    }

    /**
     * Set audio source
     *
     * @param audioSource The audio source when recording.
     */
    public void setAudioSource(int audioSource) {
        // Defaults to MediaRecorder.AudioSource.MIC.
        this.mAudioSource = audioSource;
    }

    /**
     * Get audio source
     *
     * @return The audio source.
     */
    public int getAudioSource() {
        return mAudioSource;
    }

    /**
     * Set audio encoding bit rate
     *
     * @param audioEncodingBitRate Rate
     */
    public void setAudioEncodingBitRate(int audioEncodingBitRate) {
        this.mAudioEncodingBitRate = audioEncodingBitRate;
    }

    /**
     * Get audio encoding bit rate
     *
     * @return Rate
     */
    public int getAudioEncodingBitRate() {
        return mAudioEncodingBitRate;
    }

    public void setQuality(int quality) {
        this.mQuality = quality;
    }

    public int getQuality() {
        return mQuality;
    }

    /**
     * Set output pfd
     *
     * @param outputPfd The pfd which used to set data_source when mediaRecorder
     */
    public void setOutputPfd(ParcelFileDescriptor outputPfd) {
        // The descriptor is stored as given and this class never closes it. While one is set,
        // describeContents reports a file descriptor.
        this.mOutputPfd = outputPfd;
    }

    /**
     * Get output pfd
     *
     * @return The output pfd
     */
    public ParcelFileDescriptor getOutputPfd() {
        return mOutputPfd;
    }

    /**
     * Get extra info bundle
     *
     * @return The extra info
     */
    public Bundle getExtraBundle() {
        // Returns the held instance, not a copy, so changes made through it are included when
        // parcelled.
        return mExtraBundle;
    }

    /**
     * Set the extra info bundle
     *
     * @param extraBundle The extra info
     */
    public void setExtraBundle(Bundle extraBundle) {
        this.mExtraBundle = extraBundle;
    }

    /**
     * Set if need record stereo when record mode is mono
     *
     * @param recordStereo true to record stereo audio when record mode is mono
     */
    public void setNeedRecordStereoWhenMonoMode(boolean recordStereo) {
        needRecordStereoWhenMonoMode = recordStereo;
    }

    /**
     * @return boolean: true if stereo audio is recorded when record mode is mono
     */
    public Boolean needRecordStereoWhenMonoMode() {
        // Boxed from a primitive field, so never null.
        return needRecordStereoWhenMonoMode;
    }

    /**
     * Set recorded file max size
     *
     * @param maxFileSize The max file size
     */
    public void setMaxFileSize(long maxFileSize) {
        // Defaults to 0L; no range is checked here.
        maxOutputFileSize = maxFileSize;
    }

    /**
     * Get recorded file max size
     *
     * @return The max file size
     */
    public long getMaxFileSize() {
        return maxOutputFileSize;
    }

    /**
     * Set aac recorded file quality
     *
     * @param isHighQuality {@code true} if is high and {@code false} if is mid quality
     */
    public void setIsHighQuality(boolean isHighQuality) {
        // Defaults to true, meaning high quality.
        this.isHighQuality = isHighQuality;
    }

    /**
     * Whether record aac file is high quality
     *
     * @return {@code true} if is high and {@code false} if is mid quality
     */
    public Boolean isHighQuality() {
        return isHighQuality;
    }

    @Override
    public String toString() {
        // Only the output path goes through SensitiveInfoUtils.sensitiveInfo; every other field,
        // including extra parameters and the bundle, is printed as is.
        return "RecordConfig{" +
                "callerSource=" + callerSource +
                ", " + mAudioFormat +
                ", mOutputMimeType='" + mOutputMimeType +
                "', mOutputFilePath='" + SensitiveInfoUtils.sensitiveInfo(mOutputFilePath) +
                "', mExtraParameters='" + mExtraParameters +
                "', mAmplitudeNotifyPeriod=" + mAmplitudeNotifyPeriod +
                ", mOutputFormat=" + mOutputFormat +
                ", mAudioEncoder=" + mAudioEncoder +
                ", mAudioSource=" + mAudioSource +
                ", mAudioEncodingBitRate=" + mAudioEncodingBitRate +
                ", maxOutputFileSize=" + maxOutputFileSize +
                ", mQuality=" + mQuality +
                ", mOutputPfd=" + mOutputPfd +
                ", needRecordStereoWhenMonoMode=" + needRecordStereoWhenMonoMode +
                ", isHighQuality=" + isHighQuality +
                ", mExtraBundle=" + mExtraBundle +
                '}';
    }

    @Override
    public int describeContents() {
        // 1 equals Parcelable.CONTENTS_FILE_DESCRIPTOR, which marks this parcel as carrying a file
        // descriptor.
        if (mOutputPfd != null) {
            return CONTENTS_FILE_DESCRIPTOR;
        } else {
            return 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format that CREATOR.createFromParcel reads back.
        dest.writeInt(getCallerSource());
        dest.writeInt(getOutputFormat());
        dest.writeInt(getAudioEncoder());
        dest.writeInt(getAudioSource());
        dest.writeInt(getAudioEncodingBitRate());
        dest.writeInt(getQuality());
        dest.writeString(getOutputMimeType());
        dest.writeString(getOutputFilePath());
        dest.writeString(getExtraParameters());
        dest.writeLong(getAmplitudeNotifyPeriod());
        dest.writeBoolean(needRecordStereoWhenMonoMode());
        dest.writeBoolean(isHighQuality());
        // An audio format must be set before parcelling; it is written with no null marker and
        // always read back.
        getAudioFormat().writeToParcel(dest, flags);
        if (getOutputPfd() != null) {
            getOutputPfd().writeToParcel(dest, flags);
        }
        dest.writeLong(getMaxFileSize());
        dest.writeBundle(getExtraBundle());
    }

    public static final Parcelable.Creator<RecordConfig> CREATOR
            = new Parcelable.Creator<RecordConfig>() {

        @Override
        public RecordConfig createFromParcel(Parcel source) {
            RecordConfig config = new RecordConfig();
            // Reads must mirror writeToParcel field for field.
            config.callerSource = source.readInt();
            config.mOutputFormat = source.readInt();
            config.mAudioEncoder = source.readInt();
            config.mAudioSource = source.readInt();
            config.mAudioEncodingBitRate = source.readInt();
            config.mQuality = source.readInt();
            config.mOutputMimeType = source.readString();
            config.mOutputFilePath = source.readString();
            config.mExtraParameters = source.readString();
            config.mAmplitudeNotifyPeriod = source.readLong();
            config.needRecordStereoWhenMonoMode = source.readBoolean();
            config.isHighQuality = source.readBoolean();
            config.mAudioFormat = AudioFormat.CREATOR.createFromParcel(source);
            // writeToParcel writes no descriptor when there is none, so a failed read leaves
            // mOutputPfd null and reads the later fields from where the descriptor would start.
            int descriptorPosition = source.dataPosition();
            try {
                config.mOutputPfd =
                        ParcelFileDescriptor.CREATOR.createFromParcel(source);
            } catch (Exception e) {
                config.mOutputPfd = null;
                source.setDataPosition(descriptorPosition);
            }
            config.maxOutputFileSize = source.readLong();
            config.mExtraBundle = source.readBundle(Bundle.class.getClassLoader());
            return config;
        }

        @Override
        public RecordConfig[] newArray(int size) {
            return new RecordConfig[size];
        }
    };
}

/*
 * Recognition events arrive as a numeric code plus text or as the current sentence list. Result
 * updates also say whether the text is final, whether recognition is complete and whether the
 * recording has ended, and carry a sha1 string.
 */
package com.xiaomi.xms.ai.recorder.callback;

import com.android.soundrecorder.ai.base.bean.AISentence;

import java.util.List;

/**
 * Receives the recognition engine's results and its final signal (interrupt or release).
 */
public interface AIRecognizeCallback {
    void onError(int errorCode, String errorMsg);

    void onEvent(int eventId, String msg);

    void onRecognizeStatusChange(int status, List<AISentence> sentenceList);

    void onRecognizeResultUpdate(List<AISentence> sentenceList, boolean isFinal, boolean isComplete,
            boolean isRecordEnd, String sha1);

    void onInterrupt();

    void onRelease();
}

/*
 * Binder stub that forwards recognition callbacks to a local AIRecognizeCallback and skips each
 * call once that callback is null. resetCallback sends one last onInterrupt or onRelease and then
 * drops the reference, so binder calls that arrive afterwards do nothing.
 */
package com.xiaomi.xms.ai.recorder.callback;

import android.os.RemoteException;

import com.android.soundrecorder.ai.base.IAIRecognizeCallback;
import com.android.soundrecorder.ai.base.bean.AISentence;
import com.xiaomi.xms.ai.recorder.AIRecorderManager;

import java.util.List;
import java.util.Optional;

public class AIRecognizeCallbackStubImpl extends IAIRecognizeCallback.Stub {
    private AIRecognizeCallback mAIRecognizeCallback;

    public AIRecognizeCallbackStubImpl(AIRecognizeCallback callback) {
        mAIRecognizeCallback = callback;
    }

    @Override
    public void onRecognizeError(int errorCode, String errorMsg) throws RemoteException {
        Optional.ofNullable(mAIRecognizeCallback).ifPresent(it -> it.onError(errorCode, errorMsg));
    }

    @Override
    public void onRecognizeEvent(int eventId, String errorMsg) throws RemoteException {
        Optional.ofNullable(mAIRecognizeCallback).ifPresent(it -> it.onEvent(eventId, errorMsg));
    }

    @Override
    public void onRecognizeStatusChange(int status, List<AISentence> sentenceList) throws RemoteException {
        Optional.ofNullable(mAIRecognizeCallback).ifPresent(it -> it.onRecognizeStatusChange(status, sentenceList));
    }

    @Override
    public void onRecognizeResultUpdate(List<AISentence> sentenceList, boolean isFinal, boolean isComplete, boolean isRecordEnd) throws RemoteException {
        // The file hash is only known once recording has ended
        String currentSha1 = (isRecordEnd) ? AIRecorderManager.instance.getCurrentFileSha1() : "";
        // The sha1 is read before the null check, so on record end the manager is queried even
        // when there is no callback. Before the end, the callback gets an empty string.
        Optional.ofNullable(mAIRecognizeCallback).ifPresent(it -> it.onRecognizeResultUpdate(sentenceList, isFinal, isComplete, isRecordEnd, currentSha1));
    }

    /**
     * isInterrupt selects onInterrupt over onRelease. A second call finds the field null and
     * notifies no one.
     */
    public void resetCallback(boolean isInterrupt) {
        if (isInterrupt) {
            Optional.ofNullable(mAIRecognizeCallback).ifPresent(AIRecognizeCallback::onInterrupt);
        } else {
            Optional.ofNullable(mAIRecognizeCallback).ifPresent(AIRecognizeCallback::onRelease);
        }
        mAIRecognizeCallback = null;
    }
}

package com.xiaomi.miplay.mediacastio.client;

import com.xiaomi.miplay.mediacastio.common.MediaData;
import com.xiaomi.miplay.mediacastio.common.MiplayCastListener;

/**
 * A {@link MiplayCastClientListener} listens for events during the life of a MiplayCastClient.
 */
public abstract class MiplayCastClientListener extends MiplayCastListener {

  /** Called when the client is connected. */
  @Override
  public void onConnected() {}

  /** Called when the client is disconnected. */
  @Override
  public void onDisconnected() {}

  /** Called when the client is started successfully. */
  @Override
  public void onStarted(int castStopType) {}

  /**
   * Called when player has handled audio/video data.
   *
   * @param data the audio/video data handled. @see {@link MediaData}
   */
  @Override
  public void onReceiveData(MediaData data) {}

  /**
   * Called when an error occurs.
   *
   * @param what the type of error that has occurred
   * @param extra an extra code, specific to the error. Typically implementation dependant
   */
  @Override
  public void onError(int what, int extra) {}

  /**
   * Called when an info occurs.
   *
   * @param infoName information name
   * @param infoValue information value depending on information type
   */
  @Override
  public void onInfo(String infoName, String infoValue) {}
}

/*
 * Generic in the service type, so one interface serves any bound service.
 */
package com.xiaomi.xms.ai.recorder.callback;

/**
 * Hands over the connected service after checkOrReconnectService.
 */
public interface ReconnectCallback<T> {
    void onReconnect(T service);
}

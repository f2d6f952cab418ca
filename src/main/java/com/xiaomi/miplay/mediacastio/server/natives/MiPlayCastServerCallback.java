package com.xiaomi.miplay.mediacastio.server.natives;

/**
 * Marker type with no methods. The proxy casts it to CastSdk before use, so any other
 * implementation fails with ClassCastException on the first event.
 */
public interface MiPlayCastServerCallback {
}

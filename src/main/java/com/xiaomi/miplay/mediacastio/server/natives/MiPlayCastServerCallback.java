package com.xiaomi.miplay.mediacastio.server.natives;

/**
 * Marker type with no methods. The proxy casts it to daldemex_2 before use, so any other
 * implementation fails with ClassCastException on the first event.
 */
public interface MiPlayCastServerCallback {
}

/*
 * Declares an empty public interface with no methods.
 */
package com.xiaomi.miplay.mediacastio;

public interface CastSdkApi {
}

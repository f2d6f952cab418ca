/*
 * Holds one constant name string, computed once when the class is initialized.
 */
package com.xiaomi.miplay.mediacastio;

final public class SdkInfo {
    final public static String NAME = StringBuilderUtil.newBuilder("Miplay_CastSDK ")
            .append(SdkInfo.class.getSimpleName()).toString();
}

package com.xiaomi.dist.hardware.kit;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.xiaomi.dist.hardware.kit";

    private BuildConfig() {
    }
}

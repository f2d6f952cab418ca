/*
 * Reads build-type and region flags from system properties and computes a SHA-1 content digest for
 * an open file descriptor.
 */
package com.android.soundrecorder.ai.base.utils;

import android.os.SystemProperties;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Utils {
    private static final String TAG = "AIRecorderUtils";

    /**
     * Global builds carry a "_global" suffix in ro.product.mod_device.
     */
    public static boolean isGlobal() {
        return SystemProperties.get("ro.product.mod_device", "").endsWith("_global");
    }

    public static boolean isKoreaRegion() {
        return "KR".equals(SystemProperties.get("ro.miui.region", ""));
    }

    /**
     * Lower-case hex SHA-1 of the file's content from its start; null when it cannot be read.
     */
    public static String generateFileSha1(FileDescriptor fd) {
        try {
            FileInputStream in = new FileInputStream(fd);
            // A stream built on a descriptor shares that descriptor's file offset, so it is
            // rewound first; otherwise earlier reads would leave the hash covering only the tail.
            // Afterwards the offset is left at the end of the file.
            in.getChannel().position(0);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            // The loop ends when read returns -1 at end of file.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two hex digits, so the 20-byte SHA-1 yields a
                // 40-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "generateFileSha1", e);
            return null;
        }
    }
}

/*
 * Computes the uppercase hex SHA-1 digest of an installed app's first signing certificate.
 * getSignature asks the PackageManager for signing info, takes the first APK content signer,
 * hashes its bytes with SHA-1 and encodes the digest through the HEX table. It returns null when
 * the package is not found, there is no signer, the certificate bytes are empty, or SHA-1 is
 * unavailable.
 */
package com.xiaomi.dist.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * 签名工具类
 */
public final class SignatureUtils {

    /**
     * Uppercase digits indexed by nibble value 0 to 15.
     */
    private static final String[] HEX = new String[]{
            "0", "1", "2", "3",
            "4", "5", "6", "7",
            "8", "9", "A", "B",
            "C", "D", "E", "F"
    };

    private SignatureUtils() {
    }

    /**
     * Bytes To HexString
     *
     * @param bytes 源
     * @return destination
     */
    public static String toHexString(byte[] bytes) {
        // Two characters per byte, high nibble first: {0x0F, (byte) 0xA0} gives "0FA0"; an empty
        // array gives "".
        Objects.requireNonNull(bytes);
        final StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(toHexString(aByte));
        }
        return sb.toString();
    }

    /**
     * 获取某个应用签名的 SHA-1 值
     *
     * @param context     context
     * @param packageName packageName
     * @return 签名 SHA-1 的十六进制字符串，失败时为 null
     */
    public static String getSignature(Context context, String packageName) {
        String pkg = Objects.requireNonNull(packageName);
        // A null context throws NullPointerException here.
        final PackageManager pkgManager = context.getPackageManager();
        try {
            final Signature[] signs = getSignatureAndroidP(pkg, pkgManager);
            if (signs == null || signs.length < 1) {
                return null;
            }
            // Only the first signer is used; any further signers are ignored.
            Signature sign = signs[0];
            return getStringSignatures(sign.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String toHexString(byte bt) {
        // Java bytes are signed, so negative values are shifted into 0..255: (byte) -1 becomes
        // 255, giving d1 = 15 and d2 = 15, which is "FF".
        int n = bt;
        if (n < 0) {
            n += 256;
        }
        final int d1 = n / 16;
        final int d2 = n % 16;
        return HEX[d1] + HEX[d2];
    }

    private static Signature[] getSignatureDefault(String pkgName, PackageManager pkgManager) throws PackageManager.NameNotFoundException {
        final PackageInfo packageInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    private static Signature[] getSignatureAndroidP(String pkgName, PackageManager pkgManager) throws PackageManager.NameNotFoundException {
        // GET_SIGNING_CERTIFICATES and signingInfo need Android P (API 28) or later.
        final PackageInfo packageInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
        return packageInfo.signingInfo.getApkContentsSigners();
    }

    private static String getStringSignatures(byte[] buff) {
        if (buff == null || buff.length == 0) {
            return null;
        }
        try {
            // A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return toHexString(md.digest(buff));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

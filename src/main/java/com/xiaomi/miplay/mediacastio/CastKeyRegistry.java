package com.xiaomi.miplay.mediacastio;

import java.util.HashSet;

/**
 * Keys are never removed, so each key/flag pair can register only once per process.
 */
public final class CastKeyRegistry {
    public static HashSet<String> keys = new HashSet<>();

    /**
     * Registers the key combined with the flag; returns false if it was already registered.
     */
    public static synchronized boolean addKey(String key, boolean flag) {
        // The flag is appended as text, e.g. ("cast", true) is stored as "casttrue".
        String combinedKey = key + flag;
        if (keys.contains(combinedKey)) {
            return false;
        }
        keys.add(combinedKey);
        return true;
    }

}

/*
 * Combines three hash codes as ((h1 * 31) + h2) * 31 + h3, where a null value counts as 0.
 */
package com.xiaomi.json.rpc;

import java.util.Objects;

public final class JsonRpcInvoker$ServiceCallbackCache$CacheKey$$ExternalSyntheticRecord0 {
    public static int combineHashes(Object obj, Object obj2, Object obj3) {
        return (((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }
}

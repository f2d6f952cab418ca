/*
 * Builds text such as Name[a=1, b=2] by pairing the semicolon-separated field names with the
 * values at the same positions.
 */
package com.xiaomi.json.rpc;

public final class JsonRpcInvoker$ServiceCallbackCache$CacheKey$$ExternalSyntheticRecord1 {
    public static String toRecordString(Object[] objArr, Class cls, String str) {
        String[] strArr;
        int i = 0;
        // An empty name string gives no fields and so just Name[], because splitting "" would
        // yield one empty name; objArr must hold at least one value per name.
        if (str.length() == 0) {
            strArr = new String[0];
        } else {
            strArr = str.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        while (i < strArr.length) {
            sb.append(strArr[i]).append("=").append(objArr[i]);
            if (i != strArr.length - 1) {
                sb.append(", ");
            }
            i++;
        }
        return sb.append("]").toString();
    }
}

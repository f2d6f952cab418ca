/*
 * Invokes a static method looked up by name and parameter types through reflection, and casts the
 * result to the requested type.
 */
package com.miui.audiomonitor;

import java.lang.reflect.Method;

/**
 * Calls framework members that the SDK does not publish.
 */
public class ReflectUtil {
    private ReflectUtil() {
    }

    public static <T> T callStaticObjectMethod(Class<?> cls, Class<T> returnType, String name,
            Class<?>[] parameterTypes, Object[] args) throws ReflectiveOperationException {
        // getDeclaredMethod finds only methods declared by cls itself, not inherited ones. The
        // null receiver in invoke works only for static methods, and the cast throws
        // ClassCastException on a type mismatch.
        Method method = cls.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return returnType.cast(method.invoke(null, args));
    }
}

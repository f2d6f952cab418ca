/*
 * Checks by reflection that an interface's method signatures use only types that can travel over
 * JSON-RPC, and throws InvalidTypeException at the first type that cannot. isValidInterface checks
 * each method, isValidMethod checks the return and parameter types, and isValidType walks arrays
 * and the fields of plain classes recursively. A visited set, created on first use, stops cycles.
 * Each level wraps the inner exception as its cause, so the exception chain shows the method and
 * type where the check failed. A parameterized Future return type is accepted without further
 * checks through the whitelist.
 */
package com.xiaomi.json.rpc.common;

import com.xiaomi.json.rpc.RpcCore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Utilities to check whether a given type conforms to Json-RPC protocol. Note that
 * ONLY application specific types are checked.
 * TypeCheckers#isValid* will throw {@link InvalidTypeException} if type error found.
 */
public final class TypeCheckers {

    /**
     * Some services can pass types that can not be checked by our rules,
     * but is allowed to use. We handle it here.
     */
    private static final ClassChecker[] sWhiteLists = {
        new FutureClassChecker(),
    };

    private TypeCheckers() {
    }

    /**
     * Check if the interface type is accepted and conforms to the rules. Every non-static
     * declared method of the interface is checked.
     */
    public static void isValidInterface(Class<?> clazz) {
        if (!clazz.isInterface()) {
            throw new InvalidTypeException("not an interface : " + clazz);
        }
        // Static methods are skipped. Default methods are not static, so they are checked like
        // abstract ones.
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                isValidMethod(method);
            } catch (RuntimeException e) {
                throw new InvalidTypeException("invalid method : " + method, e);
            }
        }
    }

    public static void isValidMethod(Method method) {
        Type genericReturnType = method.getGenericReturnType();
        // A whitelisted generic return type, such as Future<String>, is accepted as a whole. A raw
        // Future return type is a plain Class, not a ParameterizedType, so it reaches isValidType
        // and is rejected there as an interface.
        if (!Arrays.stream(sWhiteLists).anyMatch(checker -> checker.check(genericReturnType))) {
            Class<?> returnType = method.getReturnType();
            try {
                isValidType(returnType, null);
            } catch (RuntimeException e) {
                throw new InvalidTypeException("invalid return type : " + returnType, e);
            }
        }
        // Only erased parameter classes are checked, so the element type of a List<Foo> parameter
        // is not examined.
        for (Class<?> paramType : method.getParameterTypes()) {
            try {
                isValidType(paramType, null);
            } catch (RuntimeException e) {
                throw new InvalidTypeException("invalid parameter type : " + paramType, e);
            }
        }
    }

    private static void isValidType(Class<?> clazz, Set<Class<?>> visited) {
        // Number.class.isAssignableFrom accepts every Number subclass, such as Integer or
        // BigDecimal. List is accepted only as exactly List.class. ArrayList has type parameters,
        // so it fails the check further down.
        if (clazz.isPrimitive() ||
                clazz == Boolean.class ||
                Number.class.isAssignableFrom(clazz) ||
                clazz == String.class ||
                clazz == Character.class ||
                clazz == Date.class ||
                clazz == List.class ||
                isService(clazz)) {
            return;
        }
        if (clazz.isArray()) {
            isValidType(clazz.getComponentType(), visited);
            return;
        }
        if (clazz.isAnonymousClass()) {
            throw new InvalidTypeException("anonymous class not allowed : " + clazz);
        }
        if (Modifier.isInterface(clazz.getModifiers()) || Modifier.isAbstract(clazz.getModifiers())) {
            throw new InvalidTypeException("abstract class or interface not allowed : " + clazz);
        }
        if (clazz.getTypeParameters().length > 0) {
            throw new InvalidTypeException("parametrized classes not allowed : " + clazz);
        }
        // getConstructors returns only public constructors. A class with none passes this test,
        // and a class with public constructors needs one that takes no arguments.
        boolean zeroArgConstructor = clazz.getConstructors().length == 0 ||
                Arrays.stream(clazz.getConstructors()).anyMatch(c -> c.getParameterTypes().length == 0);
        if (!zeroArgConstructor) {
            throw new InvalidTypeException("no zero-arg constructor found : " + clazz);
        }
        if (visited == null) {
            visited = new HashSet<>();
        }
        // This is reached only after the class passed the structural checks. For class Node { Node
        // next; }, the second visit of Node returns here instead of recursing forever.
        if (visited.contains(clazz)) {
            return;
        } else {
            visited.add(clazz);
        }
        for (Field f : clazz.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m)) {
                continue;
            }
            // Static and transient fields were skipped above, so this applies only to fields that
            // take part in serialization.
            if(Modifier.isFinal(m)) {
                throw new InvalidTypeException("final field found : " + f);
            }
            isValidType(f.getType(), visited);
        }
    }

    private static boolean isService(Class<?> clazz) {
        return RpcCore.getServiceType(clazz) != null;
    }

    private interface ClassChecker {
        boolean check(Type type);
    }

    private static class FutureClassChecker implements ClassChecker {
        @Override
        public boolean check(Type type) {
            // This returns true only for a Future subtype with at least one type argument. Any
            // other Type returns false and falls back to normal checking.
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                if (parameterizedType.getActualTypeArguments().length == 0) {
                    return false;
                }
                return Future.class.isAssignableFrom((Class<?>) parameterizedType.getRawType());
            }
            return false;
        }
    }


    public final static class InvalidTypeException extends RuntimeException {

        public InvalidTypeException(String message) {
            super(message);
        }

        public InvalidTypeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

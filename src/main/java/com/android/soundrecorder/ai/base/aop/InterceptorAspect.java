/*
 * Marks a method whose calls first go through the interceptor classes it lists; runtime retention
 * lets reflection read it.
 */
package com.android.soundrecorder.ai.base.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InterceptorAspect {

    Class<? extends BaseInterceptor>[] interceptors();

}

/*
 * Intercepts every executed method that carries InterceptorAspect. It reads the annotation and
 * builds a fresh interceptor chain from the listed classes. It then either returns the chain's
 * value or runs the method.
 */
package com.android.soundrecorder.ai.base.aop;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class InterceptorPointHandler {

    @Pointcut("execution(@InterceptorAspect * *(..))")
    public void interceptPointcut() {

    }

    @Around("interceptPointcut()")
    public Object intercept(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method methodAspect = methodSignature.getMethod();
        InterceptorAspect interceptorAspect = methodAspect.getAnnotation(InterceptorAspect.class);

        if (interceptorAspect != null) {
            // A new chain is built for each call, so no chain state carries over between calls.
            InterceptorChain interceptorChain = new InterceptorChain().buildChain(interceptorAspect.interceptors());

            // True means the call is intercepted, and the method body never runs.
            if (interceptorChain.process()) {
                return interceptorChain.interceptReturnValue();
            }

        }

        return proceedingJoinPoint.proceed();
    }

}

/*
 * Holds an ordered list of interceptor classes and runs them by reflection. buildChain fills it.
 * process then makes a fresh instance of each class through its no-argument constructor and calls
 * its process. interceptReturnValue asks a new instance of the first class for the value to
 * return.
 */
package com.android.soundrecorder.ai.base.aop

import java.lang.reflect.InvocationTargetException

class InterceptorChain {
    private var head: Class<out BaseInterceptor>? = null
    private var next: Class<out BaseInterceptor>? = null
    private val rest = ArrayList<Class<out BaseInterceptor>>()

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun buildChain(interceptors: Array<Class<out BaseInterceptor>>): InterceptorChain {
        if (interceptors.isEmpty()) {
            return this
        }
        // The first class seen becomes head and the rest keep their order; a second buildChain
        // call appends to rest and leaves head unchanged.
        for (interceptor in interceptors) {
            if (head == null) {
                head = interceptor
            } else {
                rest.add(interceptor)
            }
        }
        return this
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Runs steps from the head in the order given to buildChain and stops at the first one that
     * returns true.
     */
    fun process(): Boolean {
        var curr = head
        var i = 0
        while (curr != null) {
            if (curr.getDeclaredConstructor()?.newInstance()?.process() == true) {
                return true
            }
            curr = rest.getOrNull(i++)
        }
        return false
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Takes the value from the first class only, whichever step stopped the chain; with no head
     * the result is null.
     */
    fun interceptReturnValue(): Any? {
        return head?.getDeclaredConstructor()?.newInstance()?.interceptReturnValue()
    }
}

/*
 * Checks that a chain built from interceptor classes runs them in the given order. It stops at the
 * first step whose process returns true, and the chain returns that same true or false.
 */
package com.android.soundrecorder.ai.base.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterceptorChainTest {
    /**
     * Static because buildChain receives classes and creates the instances itself, so the steps
     * cannot be handed a list. run clears it before each chain.
     */
    static final List<String> RAN = new ArrayList<>();

    public static class Allow extends BaseInterceptor {
        @Override
        public boolean process() {
            RAN.add("allow");
            return false;
        }
    }

    public static class Refuse extends BaseInterceptor {
        @Override
        public boolean process() {
            RAN.add("refuse");
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean run(Class<?>... steps) throws Exception {
        RAN.clear();
        return new InterceptorChain().buildChain((Class<? extends BaseInterceptor>[]) steps).process();
    }

    @Test
    public void stepsRunInOrderUntilOneRefuses() throws Exception {
        assertFalse(run(Allow.class, Allow.class));
        assertEquals(Arrays.asList("allow", "allow"), RAN);
        // The third Allow is missing from RAN, showing that Refuse ended the chain before that
        // step ran.
        assertTrue(run(Allow.class, Refuse.class, Allow.class));
        assertEquals(Arrays.asList("allow", "refuse"), RAN);
    }
}

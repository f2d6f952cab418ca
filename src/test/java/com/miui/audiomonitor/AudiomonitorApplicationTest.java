/*
 * Confirms Robolectric creates the manifest's Application subclass and that the static
 * getAppContext returns that same instance. Code reaching the context statically therefore sees
 * the running application.
 */
package com.miui.audiomonitor;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudiomonitorApplicationTest {
    @Test
    public void hostCreatesTheManifestApplication() {
        AudiomonitorApplication app = (AudiomonitorApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AudiomonitorApplication.getAppContext());
    }
}

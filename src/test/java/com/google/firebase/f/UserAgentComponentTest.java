/*
 * Builds a component runtime with no registrars and three components passed in, then checks that
 * the published user agent joins each library as name/version, separated by a space.
 */
package com.google.firebase.f;

import static org.junit.Assert.assertTrue;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The user-agent component, built by firebase-components' runtime, names each library version. */
public class UserAgentComponentTest {

    @Test
    public void userAgentJoinsEachLibraryVersion() {
        // Runnable::run as the executor runs any task the runtime hands off at once, on the test
        // thread.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                c_2.b(), f_2.a("fire-core", "19.3.0"), f_2.a("kotlin", "1.4"));

        String userAgent = runtime.get(UserAgentPublisher.class).getUserAgent();

        // Both orders of the two entries are accepted, and the actual user agent is the failure
        // message.
        assertTrue(userAgent, Arrays.asList("fire-core/19.3.0 kotlin/1.4", "kotlin/1.4 fire-core/19.3.0")
                .contains(userAgent));
    }
}

/*
 * Checks the rules behind every API call: request headers after a registration, a per-method
 * @Timeouts override on a Retrofit interface, and the Moshi qualifiers for unknown enum values,
 * skipped fields and null numbers. The header test reads every request the backend recorded. The
 * timeout test points the API base URL at a socket that never answers. The qualifier test parses
 * JSON through the app's shared Moshi instance.
 */
package com.lanmezo.universal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmezo.stub.backend.RecordedRequest;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.AgentCase;
import com.squareup.moshi.Json;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The rules every API call rests on: headers, per-method timeouts, the JSON qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest extends AgentCase {

    @Test
    public void everyRequestCarriesAFreshIdTheUserAgentAndItsBearer() {
        Agent agent = register();
        List<RecordedRequest> requests = backend.requests();
        Set<String> ids = new HashSet<>();
        for (RecordedRequest request : requests) {
            // UUID.fromString throws on a malformed id. Collecting the ids in a set and comparing
            // its size with the request count shows that no two requests share an id.
            ids.add(UUID.fromString(request.header("X-Request-ID")).toString());
            // Every request carries this one fixed User-Agent string.
            assertEquals("com.lanmezo.isoplexis/10000000 Universal/4.3.9 Rtcc/2.3.4 Mucl/260788915 Android/35",
                    request.header("User-Agent"));
        }
        assertEquals(requests.size(), ids.size());
        // The identity fetch carries the agent's token in X-Authorization-Token, with a Bearer
        // prefix.
        assertEquals("Bearer " + agent.getToken(),
                backend.lastRequest("GET", "v2/identity").header("X-Authorization-Token"));
    }

    interface Slow {
        @Timeouts(read = 300, unit = TimeUnit.MILLISECONDS)
        @GET("v2/identity")
        Call<String> identity();
    }

    @Test
    public void aMethodsTimeoutsReplaceTheClientsOwn() throws Exception {
        // With a backlog of 1 on loopback, the connection completes but is never accepted or
        // written to, so only a read timeout can end the call.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Universal.getSettings().apiBaseUrl().set("http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            long start = System.nanoTime();
            try {
                ApiProvider.create(Slow.class, Environment.PROD).identity().execute();
                fail("answered");
            } catch (SocketTimeoutException expected) {
                // Failing within 5 s shows that the 300 ms read timeout from @Timeouts was applied
                // to this method.
                assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            }
        }
    }

    enum Color { @Json(name = "red") RED, NONE }

    @ReflectionFactory(name = "NONE")
    enum Shade { @Json(name = "dark") DARK, NONE }

    static class Sample {
        @EnumQualifier("") Color named;
        @EnumQualifier("NONE") Color fallback;
        Shade shade;
        @SkipValue String skipped;
        @Fallback(fallbackInt = 7) int count;
    }

    @Test
    public void qualifiersReadUnknownEnumsSkippedValuesAndNulls() throws Exception {
        Sample sample = ApiProvider.getMoshi().get().adapter(Sample.class).fromJson(
                "{\"named\":\"blue\",\"fallback\":\"blue\",\"shade\":\"light\",\"skipped\":\"x\",\"count\":null}");
        assertNull(sample.named);
        assertEquals(Color.NONE, sample.fallback);
        assertEquals(Shade.NONE, sample.shade);
        assertNull(sample.skipped);
        assertEquals(7, sample.count);
        sample = ApiProvider.getMoshi().get().adapter(Sample.class).fromJson(
                "{\"named\":\"red\",\"shade\":\"dark\",\"count\":3}");
        // Known values map by their @Json names: "red" to RED and "dark" to DARK.
        assertEquals(Color.RED, sample.named);
        assertEquals(Shade.DARK, sample.shade);
        assertEquals(3, sample.count);
    }
}

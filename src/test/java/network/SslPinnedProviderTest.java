/*
 * Robolectric tests that check four things. SslPinnedProvider keeps one instance per key prefix.
 * Its initialize setup runs only once, and its socket factory creation returns null and logs an
 * error on failure. Providers.memoize calls its source only once. Log checks count ShadowLog
 * entries recorded under the provider's tag, grouped by priority.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import util.Provider;
import util.Providers;

@RunWith(RobolectricTestRunner.class)
public class SslPinnedProviderTest {

    /**
     * Counts the entries of one priority, such as Log.WARN, recorded under SslPinnedProvider.TAG.
     */
    private static long count(int type) {
        return ShadowLog.getLogsForTag(SslPinnedProvider.TAG).stream().filter(item -> item.type == type).count();
    }

    @Test
    public void sharesOneInstancePerKeyPrefix() {
        SslPinnedProvider first = SslPinnedProvider.getInstance("shared");
        assertSame(first, SslPinnedProvider.getInstance("shared"));
        // Instances are stored under the resolved prefix, so getInstance("shared") is found at
        // KeyPrefixes.resolve("shared"), which is the library prefix followed by "shared".
        assertSame(first, SslPinnedProvider.INSTANCES.get(KeyPrefixes.resolve("shared")));
        // A null prefix resolves to the library prefix alone, and the no-argument getInstance must
        // give that same instance.
        assertSame(SslPinnedProvider.getInstance(), SslPinnedProvider.getInstance(null));
        assertNotSame(first, SslPinnedProvider.getInstance("other"));
    }

    @Test
    public void initializeRunsSetupOnceAndMakesCalls() throws Exception {
        SslPinnedProvider provider = SslPinnedProvider.getInstance("initialize");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello"));
            provider.initialize(RuntimeEnvironment.getApplication(), server.getHostName(), "app-key");
            // Waits on an empty task so that earlier scheduled work has finished before the
            // asserts.
            provider.schedule(() -> { }).get();

            assertTrue(provider.initialized);
            assertEquals(server.getHostName(), provider.host);
            // The first setup is expected to log exactly one warning.
            assertEquals(1, count(Log.WARN));
            try (Response response = provider.callFactory.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
                assertEquals("hello", response.body().string());
            }

            // A second init on an already initialized instance must not repeat the setup, so the
            // warning count checked below stays at 1.
            provider.init(RuntimeEnvironment.getApplication(), server.getHostName(), "app-key", OkHttpClient::new);
            provider.schedule(() -> { }).get();
            assertEquals(1, count(Log.WARN));
        }
    }

    @Test
    public void socketFactoryIsNullAndLoggedWhenContextFails() {
        SslPinnedProvider provider = SslPinnedProvider.getInstance("socket");
        // Under Robolectric, creating the socket factory from the default certificates yields null
        // and logs at least one error.
        assertNull(provider.createSocketFactory(SslPinnedProvider.DEFAULT_CERTIFICATES));
        assertTrue(count(Log.ERROR) > 0);
        assertNull(provider.createSocketFactory(null));
    }

    @Test
    public void memoizeCallsItsProviderOnce() {
        AtomicInteger calls = new AtomicInteger();
        // The first get returns 1 from incrementAndGet. A second call to the source would make the
        // next get return 2 and the count 2.
        Provider<Integer> memoized = Providers.memoize(calls::incrementAndGet);
        assertEquals(1, (int) memoized.get());
        assertEquals(1, (int) memoized.get());
        assertEquals(1, calls.get());
    }
}

/*
 * Walks through a caller's use of the library: take the default SslPinnedProvider, initialize it
 * with a local MockWebServer's host and an app key, and wait for scheduled work. It then sends one
 * request through the provider's call factory and prints the response and the log entries under
 * the provider's tag.
 */
package network;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** README's example: a caller's use of the library; a local MockWebServer stands in for the API server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleUsage {

    @Test
    public void run() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello from " + server.getHostName()));

            SslPinnedProvider provider = SslPinnedProvider.getInstance();
            provider.initialize(RuntimeEnvironment.getApplication(), server.getHostName(), "example-app-key");
            // Waiting on the Future of an empty task blocks until the work scheduled before it has
            // run, so the call factory is used only after setup.
            provider.schedule(() -> { }).get();

            Request request = new Request.Builder().url(server.url("/")).build();
            try (Response response = provider.callFactory.newCall(request).execute()) {
                System.out.println("response: " + response.code() + " " + response.body().string());
            }
            // Prints each entry logged under the provider's tag, with its priority and any
            // attached throwable.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SslPinnedProvider.TAG)) {
                System.out.println("log, priority " + item.type + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
            }
        }
    }
}

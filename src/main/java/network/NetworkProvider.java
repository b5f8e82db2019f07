/*
 * Holds a caller's settings (context, host, app key) and an HTTP call factory, and runs submitted
 * tasks on a private single-thread executor.
 */
package network;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class NetworkProvider {

    public final String keyPrefix;
    public Context context;
    public String host;
    public String appKey;
    public Call.Factory callFactory = new OkHttpClient();

    /**
     * With one worker thread, scheduled tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public NetworkProvider(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    /**
     * Only stores the three values and returns this for chaining; it neither validates them nor
     * schedules anything.
     */
    public NetworkProvider initialize(Context context, String host, String appKey) {
        this.context = context;
        this.host = host;
        this.appKey = appKey;
        return this;
    }

    /** Runs {@code task} on this provider's background thread, after the tasks scheduled before it. */
    public Future<?> schedule(Runnable task) {
        return executor.submit(task);
    }
}

/*
 * Builds pinned-certificate TLS setups for network providers and keeps one provider per resolved
 * key prefix. getInstance resolves the prefix and returns the cached or new instance.
 * initWithProvider runs the base initialization right away, then schedules work that loads the
 * bundled certificate into a key store, gets an X509 trust manager and swaps callFactory for one
 * backed by an OkHttp client using the pinned socket factory. The socket factory is built once
 * from DEFAULT_CERTIFICATES and cached in socketFactory.
 */
package network;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import okio.Buffer;
import okio.ByteString;

import text.StringDecoder;
import util.Provider;
import util.Providers;

public class SslPinnedProvider extends NetworkProvider {

    public static final String KEY_PREFIX = StringDecoder.decode("", "");

    public static final String TAG = SslPinnedProvider.class.getName();

    public static final AppLogger LOGGER = AppLogger.getDefault();

    /**
     * Holds the single encoded certificate used by getDefaultSocketFactory for the socket factory.
     */
    public static final CertificateBundle DEFAULT_CERTIFICATES = new CertificateBundle()
            .addCertificate(StringDecoder.decode("", ""));

    /**
     * One provider per resolved prefix; reads and writes go through the class-synchronized
     * getInstance.
     */
    public static Map<String, SslPinnedProvider> INSTANCES = new HashMap<>();

    /**
     * Cached after the first successful build; stays null after a failed build, so the next call
     * tries again.
     */
    public SSLSocketFactory socketFactory;
    /**
     * Set by the scheduled task whether setup worked or not, so later scheduled runs skip setup.
     */
    public boolean initialized = false;

    public SslPinnedProvider(String keyPrefix) {
        super(keyPrefix);
    }

    /**
     * Resolving before the lookup makes any two inputs that resolve to the same prefix share one
     * instance.
     */
    public static synchronized SslPinnedProvider getInstance(String keyPrefix) {
        String fullKeyPrefix = KeyPrefixes.resolve(keyPrefix);
        SslPinnedProvider ret = INSTANCES.get(fullKeyPrefix);
        if (ret == null) {
            ret = new SslPinnedProvider(fullKeyPrefix);
            INSTANCES.put(fullKeyPrefix, ret);
        }
        return ret;
    }

    public static SslPinnedProvider getInstance() {
        return getInstance(null);
    }

    /**
     * A null bundle returns null and leaves the cache alone. Once a factory is cached, the bundle
     * passed in is ignored. If buildSslContext returns null, getSocketFactory throws; the error is
     * caught and logged, and the field stays null.
     */
    public SSLSocketFactory createSocketFactory(CertificateBundle certificates) {
        if (certificates != null) {
            if (socketFactory == null) {
                try {
                    socketFactory = certificates.buildSslContext().getSocketFactory();
                    LOGGER.debug(TAG, StringDecoder.decode("", ""));
                } catch (Exception e) {
                    LOGGER.error(TAG, e.getMessage(), e);
                }
            }
            return socketFactory;
        }
        return null;
    }

    public synchronized NetworkProvider init(Context context, String host, String appKey, Provider<OkHttpClient> okHttpClientProvider) {
        return initWithProvider(context, host, appKey, okHttpClientProvider);
    }

    @Override
    public synchronized NetworkProvider initialize(Context context, String host, String appKey) {
        return initWithProvider(context, host, appKey, null);
    }

    /**
     * Returns this before the scheduled setup has run, so callFactory may still hold the base
     * value when the caller gets it.
     */
    public synchronized NetworkProvider initWithProvider(Context context, String host, String appKey, Provider<OkHttpClient> okHttpClientProvider) {
        super.initialize(context, host, appKey);

        schedule(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    // With no pinned socket factory, setup only logs a warning. initialized is
                    // still set.
                    SSLSocketFactory sslSocketFactory = getDefaultSocketFactory();
                    if (sslSocketFactory != null) {
                        try {
                            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode("", ""));
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            // Loading with null creates an empty in-memory store, which must be
                            // done before entries can be added.
                            keyStore.load(null, null);
                            List<String> rawCerts = new ArrayList<>();
                            rawCerts.add(StringDecoder.decode("", ""));
                            // Aliases start at "1" and go up, so each certificate gets its own
                            // entry and none is overwritten.
                            int index = 1;
                            for (String certStr : rawCerts) {
                                // Turns the Base64 text into bytes and wraps them in an okio
                                // Buffer to get the InputStream that CertificateFactory reads.
                                X509Certificate cert = (X509Certificate) cf.generateCertificate(new Buffer().write(ByteString.decodeBase64(certStr)).inputStream());
                                keyStore.setCertificateEntry(Integer.toString(index), cert);
                                index++;
                            }
                            tmf.init(keyStore);
                            TrustManager[] trustManagers = tmf.getTrustManagers();
                            // OkHttp's sslSocketFactory(factory, trustManager) needs one
                            // X509TrustManager, so any other result stops setup here.
                            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                                throw new IllegalStateException(StringDecoder.decode("", "") + Arrays.toString(trustManagers));
                            }
                            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                            // The client is built inside the lambda, only when this provider's get
                            // is called, not during setup.
                            Provider<OkHttpClient> okHttpProvider = Providers.memoize(() -> {
                                // Starting from the caller's client keeps its settings and
                                // replaces only the TLS socket factory and trust manager.
                                OkHttpClient.Builder builder = (okHttpClientProvider != null) ? okHttpClientProvider.get().newBuilder() : new OkHttpClient.Builder();
                                return builder.sslSocketFactory(sslSocketFactory, trustManager).build();
                            });
                            // Set only when every step above succeeds; on an exception callFactory
                            // keeps its earlier value.
                            callFactory = request -> okHttpProvider.get().newCall(request);
                        } catch (GeneralSecurityException | IOException e) {
                            getLogger().error(getTag(), e.getMessage(), e);
                        }
                    } else {
                        getLogger().warn(getTag(), StringDecoder.decode("", ""));
                    }
                    initialized = true;
                }
            }
        });

        return this;
    }

    public SSLSocketFactory getDefaultSocketFactory() {
        return createSocketFactory(DEFAULT_CERTIFICATES);
    }

    /**
     * Keeps Base64 certificate strings in the order they were added. addCertificate returns this
     * so calls can be chained.
     */
    public static class CertificateBundle {

        public final List<String> certificates = new ArrayList<>();

        /**
         * Fills a fresh key store the same way initWithProvider does. It then starts the context
         * with no key managers, so no client certificate is sent, and with the default random
         * source. Logs the error and returns null on a security or I/O failure.
         */
        public SSLContext buildSslContext() {
            try {
                CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode("", ""));

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                int index = 1;
                for (String certStr : certificates) {
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(new Buffer()
                            .write(ByteString.decodeBase64(certStr)).inputStream());
                    keyStore.setCertificateEntry(Integer.toString(index), cert);
                    index++;
                }
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance(StringDecoder.decode("", ""));
                sslContext.init(null, tmf.getTrustManagers(), null);
                return sslContext;

            } catch (GeneralSecurityException | IOException e) {
                getLogger().error(getTag(), e.getMessage(), e);
            }
            return null;
        }

        /**
         * Duplicates are kept, and each one gets its own alias when the key store is built.
         */
        public CertificateBundle addCertificate(String certificate) {
            certificates.add(certificate);
            return this;
        }
    }

    /**
     * Static so the static nested CertificateBundle can log with this tag and logger.
     */
    public static String getTag() {
        return TAG;
    }

    public static AppLogger getLogger() {
        return LOGGER;
    }
}

package network;

public final class KeyPrefixes {

    private KeyPrefixes() {
    }

    /** The full key prefix: the library's own prefix, followed by {@code keyPrefix} when one is given. */
    public static String resolve(String keyPrefix) {
        return keyPrefix == null ? SslPinnedProvider.KEY_PREFIX : SslPinnedProvider.KEY_PREFIX + keyPrefix;
    }
}
